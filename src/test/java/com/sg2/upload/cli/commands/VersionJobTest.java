/*
 * Runs the version command twice in one temporary home. The first run must print the build version
 * from the project.version system property with no INFO log lines. Both runs share the client data
 * directory, where keysets.json and client_data.conf must be created. A second run with -j -v must
 * print JSON plus log lines and leave the keyset unchanged.
 */
package com.sg2.upload.cli.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sg2.upload.cli.ProgramRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

class VersionJobTest {
    @Test
    void versionPrintsTheBuildVersionAndStartsTheStorage() throws Exception {
        ProgramRun program = new ProgramRun(ProgramRun.tempHome(), null);
        ProgramRun.Result flat = program.run("version");
        assertEquals(0, flat.exitCode, flat.toString());
        // The plain output must contain the Implementation-Version entry equal to the build's
        // version.
        assertTrue(flat.out.contains("Implementation-Version=" + System.getProperty("project.version")), flat.toString());
        assertFalse(flat.out.contains("INFO"), "no log lines without -v: " + flat);

        Path data = program.home.resolve(".sg-upload-client");
        // The keyset written by the first run is saved here to compare after the second run.
        String keyset = Files.readString(data.resolve("keysets.json"));
        assertTrue(Files.exists(data.resolve("client_data.conf")));

        ProgramRun.Result json = program.run("version", "-j", "-v");
        assertEquals(0, json.exitCode, json.toString());
        assertTrue(json.out.contains("INFO"), "log lines with -v: " + json);
        // With -v, log lines surround the JSON, so the body is cut from the first "{" to the last
        // "}".
        String body = json.out.substring(json.out.indexOf("{"), json.out.lastIndexOf("}") + 1);
        Map<?, ?> props = new ObjectMapper().readValue(body, Map.class);
        assertEquals(System.getProperty("project.version"), props.get("Implementation-Version"));
        // Equal contents show the second start reused the stored keyset.
        assertEquals(keyset, Files.readString(data.resolve("keysets.json")), "a second start keeps the keyset");
    }
}
