package com.qihoo.antispam.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

public class AppInfoUtil {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * The package of the application that owns the app's files, also when context belongs to
     * another package's code running in it.
     */
    public static String getRealPackageName(Context context) {
        return context.getApplicationInfo().packageName;
    }

    /**
     * MD5 of the app's first signing certificate in hex, "" when it has none.
     */
    public static String getSignature(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return HashUtils.toHex(digest.digest(signatures[0].toByteArray()));
        } catch (Exception e) {
            Logger.error(e, "getSignature");
            return "";
        }
    }

    public static void recordAppVersion(Context context, String appVersion) {
        context.getSharedPreferences("holmes", Context.MODE_PRIVATE).edit()
                .putString("appVersion", appVersion).apply();
    }
}
