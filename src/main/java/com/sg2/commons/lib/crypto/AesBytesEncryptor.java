package com.sg2.commons.lib.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of the run files stored in blob storage.
 * <p>
 * Format of a stored file: {@code IV (16 bytes) || AES/CTR/NoPadding(key, IV, plain file)}. The
 * cipher text has exactly the length of the plain file, so the blob is 16 bytes longer than the
 * file. The IV is the counter block of the file's first 16 plain bytes; CTR adds one to it, as a
 * 128-bit big-endian number, for each further 16 bytes. Hence the bytes of the plain file from
 * offset p on are encrypted by starting the counter at IV + p / 16 (and skipping p % 16 key
 * stream bytes): a file can be encrypted chunk by chunk, in separate runs of the program, and the
 * concatenation is the same as one pass over the whole file. Decryption needs only the key: the IV
 * is read from the start of the stream.
 * <p>
 * The key is given as hex text (32, 48 or 64 digits for AES-128/192/256) or as a SecretKey. The IV
 * of a file (its "first chunk IV") is chosen at random by the upload server when the file is first
 * announced, and handed out unchanged on every resume.
 */
public class AesBytesEncryptor {
    public static final String TRANSFORMATION = "AES/CTR/NoPadding";
    public static final int IV_LENGTH = 16;

    private final SecretKey key;

    public AesBytesEncryptor(String hexKey) {
        // Hex.decode rejects odd-length or non-hex text. SecretKeySpec accepts any length, so a
        // key that is not 16, 24 or 32 bytes only fails at cipher init.
        this(new SecretKeySpec(Hex.decode(hexKey), "AES"));
    }

    public AesBytesEncryptor(SecretKey key) {
        this.key = key;
    }

    /**
     * A cipher ready to encrypt the plain bytes of the file from offset position on, given the IV
     * of the file. Feed it the bytes in order with update().
     */
    public Cipher encryptorAt(byte[] firstChunkIv, long position) throws GeneralSecurityException {
        // A new Cipher on each call, because Cipher objects hold state and must not be shared
        // between threads.
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // Worked example: position 100 starts the counter at IV + 6 (100 / 16), and 4 key stream
        // bytes are then skipped.
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(counterAt(firstChunkIv, position / IV_LENGTH)));
        // Encrypting position % 16 zero bytes moves the key stream to the exact byte, and the
        // output is thrown away. At a chunk boundary nothing is fed.
        cipher.update(new byte[(int) (position % IV_LENGTH)]);
        return cipher;
    }

    /**
     * Reads the IV from the head of the stream and returns the plain bytes of the rest.
     */
    public InputStream decrypt(InputStream encrypted) throws IOException {
        // A stream shorter than 16 bytes gives a short IV. Init rejects it, and that surfaces as
        // the IOException below.
        byte[] iv = encrypted.readNBytes(IV_LENGTH);
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            // A wrong key is not detected here: CTR turns any input into output of the same
            // length.
            return new CipherInputStream(encrypted, cipher);
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot decrypt: " + e.getMessage(), e);
        }
    }

    /**
     * iv + blocks, modulo 2^128, big-endian: the same counter the CTR cipher reaches after that many
     * blocks.
     */
    static byte[] counterAt(byte[] iv, long blocks) {
        // Works on a clone, so the caller's array stays the file's first-chunk IV.
        byte[] counter = iv.clone();
        // carry holds what is still to add, plus the carry out of the previous byte.
        long carry = blocks;
        // Goes from the last (least significant) byte up. It stops once nothing is left, and a
        // carry out of byte 0 is dropped, which gives the wrap modulo 2^128. Example: an IV ending
        // in ff, plus 1 block, ends in 00 and carries 1 into the byte before.
        for (int i = counter.length - 1; i >= 0 && carry != 0; i--) {
            long sum = (counter[i] & 0xff) + (carry & 0xff);
            counter[i] = (byte) sum;
            carry = (carry >>> 8) + (sum >>> 8);
        }
        return counter;
    }
}
