package com.sg2.upload.cli.tools;

import com.sg2.upload.cli.gen2.md5.MD5Utils;

import java.io.File;

/**
 * Hashes of local files.
 */
public final class HashUtil {
    private HashUtil() {
    }

    /**
     * MD5 (hex) of the content of the file at path, so a relative and an absolute path to the same
     * file give the same value.
     */
    public static String getMD5(String path) {
        // A relative path is resolved against the working directory.
        return MD5Utils.computeMD5(new File(path));
    }
}
