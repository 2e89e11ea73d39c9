// Stand-in for the device-identifier SDK: reads the ids from the running application itself.
package com.qihoo360.ld.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Each getter finds the current Application through ActivityThread by reflection and turns a null
 * id or any exception into "", except getSerial, which falls back to Build.SERIAL.
 */
public class LDSdk {

    private static Context context() throws Exception {
        return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
    }

    private static boolean canReadPhoneState(Context context) {
        return context.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE")
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * "" without READ_PHONE_STATE or when the platform refuses.
     */
    @SuppressLint("MissingPermission")
    public static String getDeviceId() {
        try {
            Context context = context();
            if (!canReadPhoneState(context)) {
                return "";
            }
            String id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAndroidId() {
        try {
            String id = Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Build.getSerial() where READ_PHONE_STATE allows it, else the value that Build.SERIAL gives.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getSerial() {
        try {
            if (Build.VERSION.SDK_INT >= 26 && canReadPhoneState(context())) {
                return Build.getSerial();
            }
        } catch (Exception e) {
        }
        return Build.SERIAL;
    }
}
