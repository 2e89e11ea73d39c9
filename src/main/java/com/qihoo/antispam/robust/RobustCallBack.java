/*
 * Hooks that PatchManipulate.applyPatches calls per list and per patch. There isNet is always
 * false, and exceptions arrive with the patch name.
 */
package com.qihoo.antispam.robust;

import java.util.List;

public interface RobustCallBack {
    void onPatchListFetched(boolean result, boolean isNet, List patches);

    void onPatchFetched(boolean result, boolean isNet, Patch patch);

    void onPatchApplied(boolean result, Patch patch);

    void logNotify(String log, String where);

    void exceptionNotify(Throwable t, String where);
}
