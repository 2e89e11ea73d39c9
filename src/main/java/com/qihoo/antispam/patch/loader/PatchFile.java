package com.qihoo.antispam.patch.loader;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * A patch file carries its version as the ASCII text "version=N" at its very end: for a dex or jar
 * patch that is the archive comment, for a native library trailing bytes that the loader ignores.
 */
public class PatchFile {
    private static final String MARK = "version=";
    private final File file;
    private final boolean strict;

    /**
     * strict: getVersion throws instead of giving 0 when the file is missing or carries no version.
     */
    public PatchFile(String path, boolean strict) {
        this.file = new File(path);
        this.strict = strict;
    }

    public int getVersion() {
        int version = 0;
        try {
            RandomAccessFile in = new RandomAccessFile(file, "r");
            try {
                int length = (int) Math.min(64, in.length());
                byte[] tail = new byte[length];
                in.seek(in.length() - length);
                in.readFully(tail);
                String text = new String(tail, "US-ASCII");
                int mark = text.lastIndexOf(MARK);
                if (mark >= 0) {
                    version = Integer.parseInt(text.substring(mark + MARK.length()).trim());
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            version = 0;
        }
        if (strict && version <= 0) {
            throw new IllegalStateException("not a patch: " + file);
        }
        return version;
    }
}
