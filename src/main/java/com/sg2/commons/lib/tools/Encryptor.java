package com.sg2.commons.lib.tools;

import com.google.crypto.tink.Aead;
import com.google.crypto.tink.KeysetHandle;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

/**
 * Encrypts text with the AEAD primitive of a Tink keyset. The result is Base64, one line of text,
 * so it survives files that are read back line by line.
 */
public final class Encryptor {
    /**
     * Empty associated data; decrypt must pass the same, or authentication fails.
     */
    private static final byte[] ASSOCIATED_DATA = new byte[0];

    private Encryptor() {
    }

    public static String encrypt(String plain, KeysetHandle keysetHandle) {
        try {
            // The keyset must hold an AEAD key, or getPrimitive throws.
            byte[] cipher = keysetHandle.getPrimitive(Aead.class).encrypt(plain.getBytes(StandardCharsets.UTF_8), ASSOCIATED_DATA);
            return Base64.getEncoder().encodeToString(cipher);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not encrypt", e);
        }
    }

    public static String decrypt(String cipher, KeysetHandle keysetHandle) {
        try {
            // trim() drops a line end or spaces left from reading the text back. Invalid Base64
            // throws IllegalArgumentException, not the IllegalStateException below.
            byte[] plain = keysetHandle.getPrimitive(Aead.class).decrypt(Base64.getDecoder().decode(cipher.trim()), ASSOCIATED_DATA);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not decrypt", e);
        }
    }
}
