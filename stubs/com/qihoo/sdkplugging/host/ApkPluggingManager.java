// Stand-in for the host's plugin framework: no plugin is loaded here, commands are only logged.
package com.qihoo.sdkplugging.host;

import android.util.Log;

import java.util.ArrayList;

public class ApkPluggingManager {
    private static final ApkPluggingManager instance = new ApkPluggingManager();

    public static ApkPluggingManager getInstance() {
        return instance;
    }

    public boolean isPluginCanWork() {
        return false;
    }

    public void sendCommandToHostHandler(int target, int module, int command, ArrayList params) {
        Log.d("ApkPluggingManager", "command " + target + "/" + module + "/" + command + " " + params);
    }
}
