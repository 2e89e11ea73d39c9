package com.qihoo.antispam.util;

import java.io.File;

public class PathValidator {

    /**
     * True when path is an existing folder that the app can read and write.
     */
    public static boolean isValidPath(String path) {
        if (path == null) {
            return false;
        }
        File folder = new File(path);
        return folder.isDirectory() && folder.canRead() && folder.canWrite();
    }
}
