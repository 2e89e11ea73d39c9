package com.qihoo.antispam.robust;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import dalvik.system.DexClassLoader;

/**
 * Says which patches there are and whether each may be applied; applyPatches does the applying.
 */
public abstract class PatchManipulate {

    protected abstract List fetchPatchList(Context context);

    protected abstract boolean verifyPatch(Context context, Patch patch);

    protected abstract boolean ensurePatchExist(Patch patch);

    /**
     * Applies every listed patch that exists and verifies, reporting each step to callBack. True
     * only when the list is not empty and every patch was applied.
     */
    public boolean applyPatches(Context context, RobustCallBack callBack) {
        List patches = fetchPatchList(context);
        boolean listed = patches != null && !patches.isEmpty();
        callBack.onPatchListFetched(listed, false, patches);
        if (!listed) {
            return false;
        }
        boolean result = true;
        for (Object item : patches) {
            Patch patch = (Patch) item;
            boolean applied = false;
            try {
                boolean exists = ensurePatchExist(patch);
                callBack.onPatchFetched(exists, false, patch);
                applied = exists && verifyPatch(context, patch) && install(context, patch);
            } catch (Throwable t) {
                callBack.exceptionNotify(t, patch.getName());
            }
            callBack.onPatchApplied(applied, patch);
            result &= applied;
        }
        return result;
    }

    /**
     * Loads the patch file and sets each patched class's changeQuickRedirect to a new instance of
     * its patch class.
     */
    private boolean install(Context context, Patch patch) throws Exception {
        DexClassLoader loader = new DexClassLoader(patch.getTempPath(), context.getCacheDir().getAbsolutePath(),
                null, PatchManipulate.class.getClassLoader());
        PatchesInfo info = (PatchesInfo) loader.loadClass(patch.getPatchesInfoImplClassFullName()).newInstance();
        for (Map.Entry<String, String> entry : info.getPatchedClasses().entrySet()) {
            Field field = loader.loadClass(entry.getKey()).getDeclaredField("changeQuickRedirect");
            field.setAccessible(true);
            field.set(null, loader.loadClass(entry.getValue()).newInstance());
        }
        return true;
    }
}
