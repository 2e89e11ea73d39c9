package com.qihoo.pushsdk;

import android.content.Context;

/**
 * Holds the application context that the push receiver was last started with.
 */
public class PushSdkWorker {
    private static Context context = null;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context appContext) {
        context = appContext;
    }
}
