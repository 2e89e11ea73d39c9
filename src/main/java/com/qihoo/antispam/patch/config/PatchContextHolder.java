package com.qihoo.antispam.patch.config;

import android.content.Context;

import com.qihoo.antispam.patch.loader.PatchFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the patch loaders. It takes its PatchConfig from contextSlot, which PatchManager.runPatch
 * fills on this thread before it creates the loader, and runs the steps that the loader adds.
 */
public class PatchContextHolder implements PatchRunner {
    public static final ThreadLocal<PatchContextSlot> contextSlot = new ThreadLocal<PatchContextSlot>();

    public static class PatchContextSlot {
        final PatchConfig config;

        public PatchContextSlot(PatchConfig config) {
            this.config = config;
        }
    }

    private final PatchConfig config = contextSlot.get().config;
    private final List<PatchLoadStep> steps = new ArrayList<PatchLoadStep>();

    protected void addStep(PatchLoadStep step) {
        steps.add(step);
    }

    public Context getLoaderContext() {
        return config.getContext();
    }

    /**
     * For a loader that loads native libraries by path; the dex loader needs none.
     */
    public void setLibraryPath(String path) {
    }

    /**
     * Runs the steps in order and stops at the first that fails.
     */
    @Override
    public boolean run() {
        for (PatchLoadStep step : steps) {
            if (!step.loadPatch(this)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isTempFileExists() {
        return config.isTempFileExists();
    }

    @Override
    public String getTempFilePath() {
        return config.getTempFilePath();
    }

    @Override
    public String getName() {
        return config.getName();
    }

    @Override
    public String getImplClassName() {
        return config.getImplClassName();
    }

    @Override
    public void verifyPatchFile(String path) {
        new PatchFile(path, true).getVersion();
    }

    /**
     * Makes the folder that is to hold the patch.
     */
    @Override
    public void preparePatch(String path) {
        File folder = new File(path).getAbsoluteFile().getParentFile();
        if (folder != null) {
            folder.mkdirs();
        }
    }
}
