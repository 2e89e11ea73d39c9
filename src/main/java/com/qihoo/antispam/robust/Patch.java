/*
 * A mutable holder for one patch: its name, the full name of its PatchesInfo class and the path of
 * its file, all null until set. PatchManipulate.applyPatches uses the name in exception reports
 * and the other two for its DexClassLoader.
 */
package com.qihoo.antispam.robust;

/**
 * One patch to apply: its file (tempPath) and the PatchesInfo class inside it.
 */
public class Patch {
    private String name;
    private String patchesInfoImplClassFullName;
    private String tempPath;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPatchesInfoImplClassFullName() {
        return patchesInfoImplClassFullName;
    }

    public void setPatchesInfoImplClassFullName(String patchesInfoImplClassFullName) {
        this.patchesInfoImplClassFullName = patchesInfoImplClassFullName;
    }

    public String getTempPath() {
        return tempPath;
    }

    public void setTempPath(String tempPath) {
        this.tempPath = tempPath;
    }
}
