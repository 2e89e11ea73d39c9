package com.qihoo.antispam.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtils {

    /**
     * True when the permission is granted to the app; false for a null context.
     */
    public static boolean hasPermission(Context context, String permission) {
        return context != null
                && context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
