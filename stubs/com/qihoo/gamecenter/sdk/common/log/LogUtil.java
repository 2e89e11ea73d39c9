// Stand-in for the host SDK's logger: writes to android.util.Log.
package com.qihoo.gamecenter.sdk.common.log;

import android.util.Log;

public class LogUtil {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
