/*
 * Wraps an optional file path so callers can test for existence and read the path without their
 * own null checks; a null path reports absent and a null path string.
 */
package com.qihoo.antispam.file.util;

import java.io.File;

public class FileHolder {
    private File file;

    public FileHolder(String filePath) {
        if (filePath != null)
            file = new File(filePath);
    }

    public FileHolder(File file) {
        this.file = file;
    }

    public boolean isPresent() {
        return file == null ? false : file.exists();
    }

    public String getPath() {
        return file == null ? null : file.getPath();
    }
}
