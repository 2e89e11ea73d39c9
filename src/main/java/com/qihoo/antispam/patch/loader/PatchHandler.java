/*
 * Adapts a PatchRunner to the PatchManipulate hooks. The patch list holds exactly one patch built
 * from the runner's name and implementation class. Verification prepares and checks the runner's
 * temp file, and existence is that temp file's presence. Every hook reads from the single runner
 * supplied at construction.
 */
package com.qihoo.antispam.patch.loader;

import android.content.Context;

import com.qihoo.antispam.patch.config.PatchRunner;
import com.qihoo.antispam.robust.Patch;
import com.qihoo.antispam.robust.PatchManipulate;

import java.util.ArrayList;
import java.util.List;

public class PatchHandler extends PatchManipulate {
    private PatchRunner patchRunner;

    public PatchHandler(PatchRunner patchRunner) {
        this.patchRunner = patchRunner;
        assert patchRunner != null;
    }

    @Override
    protected List fetchPatchList(Context context) {
        Patch patch = new Patch();
        patch.setName(patchRunner.getName());
        patch.setPatchesInfoImplClassFullName(patchRunner.getImplClassName());
        List<Patch> patchList = new ArrayList<Patch>();
        patchList.add(patch);
        return patchList;
    }

    @Override
    protected boolean verifyPatch(Context context, Patch patch) {
        // The temp path is copied onto the patch first, so the later steps and any later use of
        // the patch read the runner's file from the patch itself.
        patch.setTempPath(patchRunner.getTempFilePath());
        boolean result = true;
        try {
            // Preparation runs before verification on the same path; an exception from either is
            // printed and turns the result to false.
            patchRunner.preparePatch(patch.getTempPath());
            patchRunner.verifyPatchFile(patch.getTempPath());
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    @Override
    protected boolean ensurePatchExist(Patch patch) {
        return patchRunner.isTempFileExists();
    }
}
