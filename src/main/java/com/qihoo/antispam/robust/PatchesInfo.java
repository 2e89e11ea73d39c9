package com.qihoo.antispam.robust;

import java.util.Map;

/**
 * Implemented by the class that a patch file names as patchesInfoImplClassFullName.
 */
public interface PatchesInfo {
    /**
     * Maps each patched class name to the name of its ChangeQuickRedirect patch class.
     */
    Map<String, String> getPatchedClasses();
}
