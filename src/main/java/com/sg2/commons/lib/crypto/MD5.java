package com.sg2.commons.lib.crypto;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;

/**
 * MD5 sums of files. The one implementation behind every MD5 of the program (MD5Utils and
 * HashUtil call it too).
 */
public final class MD5 {
    private static final int BUFFER_SIZE = 64 * 1024;

    private MD5() {
    }

    /**
     * The MD5 of the file's bytes.
     */
    public static byte[] getHash(File file) throws IOException {
        MessageDigest md = newDigest();
        // DigestInputStream adds every byte read to md. Draining the stream through transferTo
        // makes the digest cover the whole file.
        try (InputStream in = new DigestInputStream(new FileInputStream(file), md)) {
            in.transferTo(OutputStream.nullOutputStream());
        }
        // digest() resets md, so it is called once, after the stream is drained.
        return md.digest();
    }

    /**
     * Reads the file once and gives the MD5 of its bytes and the MD5 of its content. The content of
     * a gzip file (first bytes 1f 8b, BGZF files such as BAM included) is its uncompressed data,
     * all members one after the other; the content of any other file is the file itself.
     */
    public static MD5FileAndContent getHashAndContentHash(File file) throws IOException {
        MessageDigest fileMd = newDigest();
        try (InputStream raw = new BufferedInputStream(new DigestInputStream(new FileInputStream(file), fileMd), BUFFER_SIZE)) {
            // The magic is read from the buffer, so the file digest still sees every byte once.
            raw.mark(2);
            // A file shorter than 2 bytes reads -1 and counts as not gzip. If the first byte is
            // not 1f, the second read is skipped, and reset rewinds in either case.
            boolean gzip = raw.read() == 0x1f && raw.read() == 0x8b;
            raw.reset();
            if (!gzip) {
                raw.transferTo(OutputStream.nullOutputStream());
                byte[] fileMD5 = fileMd.digest();
                // Two separate arrays, so a change to one leaves the other alone.
                return new MD5FileAndContent(fileMD5, fileMD5.clone());
            }
            MessageDigest contentMd = newDigest();
            // A file that starts with the magic but is not valid gzip throws a ZipException, an
            // IOException, out of this method.
            new DigestInputStream(new GZIPInputStream(raw, BUFFER_SIZE), contentMd).transferTo(OutputStream.nullOutputStream());
            // Bytes the gzip reader left after the last member still belong to the file.
            raw.transferTo(OutputStream.nullOutputStream());
            // fileMd is read only after the raw stream is drained to its end.
            return new MD5FileAndContent(fileMd.digest(), contentMd.digest());
        }
    }

    /**
     * Lower-case hex, 32 digits for an MD5.
     */
    public static String asHex(byte[] md5) {
        return CipherUtils.bytesToHex(md5);
    }

    /**
     * A new digest on each call, because MessageDigest is stateful and not for sharing between
     * threads.
     */
    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5.
            throw new IllegalStateException(e);
        }
    }

    public static class MD5FileAndContent {
        public final byte[] fileMD5;
        public final byte[] contentMD5;

        public MD5FileAndContent(byte[] fileMD5, byte[] contentMD5) {
            this.fileMD5 = fileMD5;
            this.contentMD5 = contentMD5;
        }
    }
}
