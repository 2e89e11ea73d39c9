/*
 * The only step that PatchDexProcessor adds. When the runner names a PatchesInfo class, it hands
 * the runner to a new PatchHandler and applies with a new EmptyCallBack, so progress goes to no
 * visible callback.
 */
package com.qihoo.antispam.patch.loader;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.antispam.patch.config.PatchLoadStep;
import com.qihoo.antispam.patch.config.PatchRunner;

public class RobustPatchStep implements PatchLoadStep {
    private final Context context;

    public RobustPatchStep(Context context) {
        this.context = context;
    }

    @Override
    public boolean loadPatch(PatchRunner infoSource) {
        if (TextUtils.isEmpty(infoSource.getImplClassName())) {
            return true; // no PatchesInfo class: no redirects to install
        }
        return new PatchHandler(infoSource).applyPatches(context, new EmptyCallBack());
    }
}
