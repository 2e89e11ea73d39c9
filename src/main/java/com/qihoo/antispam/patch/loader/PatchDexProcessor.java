package com.qihoo.antispam.patch.loader;

import com.qihoo.antispam.patch.config.PatchContextHolder;

/**
 * Loader for dex patches: applies the patch's redirects.
 */
public class PatchDexProcessor extends PatchContextHolder {

    public PatchDexProcessor() {
        addStep(new RobustPatchStep(getLoaderContext()));
    }
}
