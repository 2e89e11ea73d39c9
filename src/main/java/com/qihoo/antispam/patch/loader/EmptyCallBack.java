/*
 * Implements every RobustCallBack method with an empty body, for use where patch list, fetch,
 * apply, log and exception notifications need no handling.
 */
package com.qihoo.antispam.patch.loader;

import com.qihoo.antispam.robust.Patch;
import com.qihoo.antispam.robust.RobustCallBack;

import java.util.List;

public class EmptyCallBack implements RobustCallBack {
    @Override
    public void onPatchListFetched(boolean result, boolean isNet, List patches) {

    }

    @Override
    public void onPatchFetched(boolean result, boolean isNet, Patch patch) {

    }

    @Override
    public void onPatchApplied(boolean result, Patch patch) {

    }

    @Override
    public void logNotify(String log, String where) {

    }

    @Override
    public void exceptionNotify(Throwable t, String where) {

    }
}
