package com.sg2.upload.cli.gen2.md5;

import com.sg2.commons.lib.crypto.CipherUtils;
import com.sg2.commons.lib.crypto.MD5;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * MD5 of a file as lower-case hex, the form the platform stores (contentMd5).
 */
public final class MD5Utils {
    private MD5Utils() {
    }

    /**
     * @throws UncheckedIOException when the file cannot be read
     */
    public static String computeMD5(File file) {
        try {
            // Reads the whole file, so the cost grows with its size.
            return CipherUtils.bytesToHex(MD5.getHash(file));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot compute the MD5 of " + file, e);
        }
    }
}
