package com.qihoo.antispam.patch.config;

public interface PatchLoadStep {
    /**
     * True when this step succeeded for the patch that infoSource describes.
     */
    boolean loadPatch(PatchRunner infoSource);
}
