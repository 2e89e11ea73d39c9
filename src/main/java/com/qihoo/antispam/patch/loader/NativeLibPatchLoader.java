/*
 * Registers two patch-loading steps at construction, in order: a native check that verifies the
 * temp file and loads it as a native library, then a patch step built from the loader context.
 * Library path settings are ignored.
 */
package com.qihoo.antispam.patch.loader;

import com.qihoo.antispam.patch.config.PatchContextHolder;
import com.qihoo.antispam.patch.config.PatchLoadStep;
import com.qihoo.antispam.patch.config.PatchRunner;

public class NativeLibPatchLoader extends PatchContextHolder {

    public NativeLibPatchLoader() {
        addStep(new NativeLoadChecker());
        addStep(new RobustPatchStep(getLoaderContext()));
    }

    @Override
    public void setLibraryPath(String path) {
        //ignore
    }

    private static class NativeLoadChecker implements PatchLoadStep {

        @Override
        public boolean loadPatch(PatchRunner infoSource) {
            // Any throwable, whether from preparation, verification or System.load such as an
            // UnsatisfiedLinkError, is caught and leaves the result false instead of escaping.
            boolean result = false;
            try {
                // Without a temp file nothing is prepared or loaded and the step reports false.
                if (infoSource.isTempFileExists()) {
                    infoSource.preparePatch("");
                    infoSource.verifyPatchFile(infoSource.getTempFilePath());
                    System.load(infoSource.getTempFilePath());
                    result = true;
                }
            } catch (Throwable e) {
                result = false;
            }
            return result;
        }
    }

}
