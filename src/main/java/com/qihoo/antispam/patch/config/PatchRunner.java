package com.qihoo.antispam.patch.config;

/**
 * A patch loader as PatchManager runs it, and the patch facts its steps read.
 */
public interface PatchRunner {
    boolean run();

    boolean isTempFileExists();

    String getTempFilePath();

    String getName();

    String getImplClassName();

    /**
     * Throws when the file at path is not a usable patch.
     */
    void verifyPatchFile(String path);

    void preparePatch(String path);
}
