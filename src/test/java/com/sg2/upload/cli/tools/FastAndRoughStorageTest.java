/*
 * Tests FastAndRoughStorage in a fresh temporary folder. The first test checks that
 * keysets_check_and_create writes keysets.json once and leaves it unchanged when a new instance
 * calls it again. It also checks that data written with data_write does not hold the token as
 * plain text in client_data.conf, yet reads back intact through another instance. The second test
 * renames the data file to client_data.bin and checks that the next keysets_check_and_create
 * removes that file while its contents stay readable.
 */
package com.sg2.upload.cli.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.crypto.tink.aead.AeadConfig;
import com.sg2.upload.cli.to.LocalClientData;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FastAndRoughStorageTest {
    /**
     * JUnit gives each test its own empty folder, so keysets.json and the data files never carry
     * over between the two tests.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void tink() throws Exception {
        // Tink's AEAD key types must be registered before any keyset is made or used, and doing it
        // once per class covers both tests.
        AeadConfig.register();
    }

    @Test
    void theKeysetIsMadeOnceAndClientDataRoundTripsEncrypted() throws Exception {
        FastAndRoughStorage storage = new FastAndRoughStorage(dir);
        storage.keysets_check_and_create();
        String keyset = Files.readString(dir.resolve("keysets.json"));

        LocalClientData data = new LocalClientData();
        data.token_sga = "secret-token";
        data.client_id = 42;
        storage.data_write(data);
        // A new instance over the same folder must reuse the keyset already there, so the file
        // text must match what was read before.
        new FastAndRoughStorage(dir).keysets_check_and_create();

        assertEquals(keyset, Files.readString(dir.resolve("keysets.json")));
        // The token must not appear in the stored file, which checks that the data is not written
        // as plain text.
        assertFalse(Files.readString(dir.resolve("client_data.conf")).contains("secret-token"));
        LocalClientData read = new FastAndRoughStorage(dir).data_read();
        assertEquals("secret-token", read.token_sga);
        assertEquals(42, read.client_id);
    }

    @Test
    void anOldDataFileIsMigrated() throws Exception {
        FastAndRoughStorage storage = new FastAndRoughStorage(dir);
        storage.keysets_check_and_create();
        LocalClientData data = new LocalClientData();
        data.ddmHost = "https://old.example";
        storage.data_write(data);
        // The file written under the current name is renamed to client_data.bin so the next call
        // finds it only under that name.
        Files.move(dir.resolve("client_data.conf"), dir.resolve("client_data.bin"));

        // The same instance is called again; afterwards client_data.bin must be gone and data_read
        // must still return the old host.
        storage.keysets_check_and_create();

        assertFalse(Files.exists(dir.resolve("client_data.bin")));
        assertEquals("https://old.example", storage.data_read().ddmHost);
    }
}
