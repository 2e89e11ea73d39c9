/*
 * Holds one patch's settings: the patch class, implementation class name, patch name, Android
 * context and two file locations. Instances come only from create, which passes every argument
 * through unchanged. The file queries forward to the FileHolder objects, so a FileHolder built
 * from a null path reports the temp file as absent and its path as null.
 */
package com.qihoo.antispam.patch.config;

import android.content.Context;

import com.qihoo.antispam.file.util.FileHolder;

public class PatchConfig {
    private String name = "";
    public final Class patchClass;
    private FileHolder patchFile;
    private FileHolder tempFile;
    public String implClassName;
    private Context context;

    /**
     * tempfile and patchFile are stored as given and dereferenced by the accessors below without a
     * null check, so both must be non-null.
     */
    private PatchConfig(Class patchClass, String patchClassName, String patchName, FileHolder tempfile, FileHolder patchFile,
                        Context context) {
        this.patchClass = patchClass;
        name = patchName;
        this.patchFile = patchFile;
        this.tempFile = tempfile;
        implClassName = patchClassName;
        this.context = context;
    }

    public static PatchConfig create(Class patchClass, String patchClassName, String patchName, FileHolder tempfile, FileHolder patchFile,
                                     Context context) {
        return new PatchConfig(patchClass, patchClassName, patchName, tempfile, patchFile, context);
    }

    public boolean isTempFileExists() {
        return tempFile.isPresent();
    }

    public String getPatchFilePath() {
        return patchFile.getPath();
    }

    public String getTempFilePath() {
        return tempFile.getPath();
    }

    public String getName() {
        return name;
    }

    public String getImplClassName() {
        return implClassName;
    }

    public Context getContext() {
        return context;
    }
}
