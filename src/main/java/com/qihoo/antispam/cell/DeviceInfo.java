/*
 * Gathers device identifiers and state for the collectors in this package: per-slot IMEIs, the SIM
 * slot count, indexes of granted permissions, ID strings from system settings and shared storage,
 * the kernel boot ID, and the output of a shell command. Every method that calls PatchProxy.proxy
 * passes its arguments with a fixed index and returns the proxy's result whenever that result
 * reports isSupported; the local body runs only otherwise. The methods are static and independent
 * of each other, except that getCuidList reads through getSystemSetting. Failures are mostly
 * logged and turned into empty results, but execCommand rethrows them.
 */
package com.qihoo.antispam.cell;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.qihoo.antispam.holmes.config.FeatureNames;
import com.qihoo.antispam.robust.ChangeQuickRedirect;
import com.qihoo.antispam.robust.PatchProxy;
import com.qihoo.antispam.robust.PatchProxyResult;
import com.qihoo.antispam.util.FileUtils;
import com.qihoo.antispam.util.Logger;
import com.qihoo.antispam.util.PermissionUtils;
import com.qihoo.antispam.util.SystemInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;

public class DeviceInfo {
    /**
     * This class only reads this field, passing it to each PatchProxy.proxy call.
     */
    public static ChangeQuickRedirect changeQuickRedirect;

    /**
     * 得到手机IMEI
     *
     * @param context
     * @return
     */
    public static String getImei(Context context) {
        return "";
    }

    /**
     * 获取IMSI号
     *
     * @param context
     * @return
     */
    public static String getImsi(Context context) {
        return "";
    }

    public static JSONArray getSimInfoJson(Context ctx) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{ctx}, null, changeQuickRedirect, true, 16,
                new Class[]{Context.class}, JSONArray.class);
        if (result.isSupported) {
            return (JSONArray) result.result;
        }
        return new JSONArray();
    }

    /**
     * 获取meid号
     *
     * @return
     */
    public static String getMeid(Context context) {
        return "";
    }

    /**
     * 得到手机各SIM卡槽的设备号
     *
     * @param context
     * @return
     */
    public static ArrayList getSimIds(Context context) {
        // Builds the list of per-slot device IDs. On API 26 and above it asks TelephonyManager for
        // the slot count. On API 21 to 25 it probes slots 0 and 1. Below 21 it keeps the single
        // IMEI. Two equal non-empty slot IDs are stored once.
        PatchProxyResult result = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, 17,
                new Class[]{Context.class}, ArrayList.class);
        if (result.isSupported) {
            return (ArrayList) result.result;
        }
        ArrayList arrayList = new ArrayList();

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Java assertions are off unless enabled at run time, so a null manager passes here;
        // getPhoneCount would then throw NullPointerException, which the generic catch absorbs,
        // leaving the list to the fallback at the end.
        assert tm != null;
        try {
            // Below API 26 the single IMEI is added first; on API 21 to 25 the clear below
            // discards it again, so it survives only below API 21.
            if (Build.VERSION.SDK_INT < 26) {
                String imei = SystemInfo.getImei(context);
                if (!TextUtils.isEmpty(imei))
                    arrayList.add(imei);
            }
            if (Build.VERSION.SDK_INT >= 26) {
                int simCount = tm.getPhoneCount();
                // A count below 1 returns the empty list at once, so the fallback at the end is
                // skipped.
                if (simCount < 1) {
                    return arrayList;
                }

                Logger.d(null, "simCount " + simCount);
                // With two or more slots only slots 0 and 1 are read; any further slot is ignored.
                if (simCount > 1) {
                    String imeiSlot0 = SystemInfo.getImeiForSlot(context, 0);
                    String imeiSlot1 = SystemInfo.getImeiForSlot(context, 1);
                    // 双卡imei一样时，只取一个
                    if (!TextUtils.isEmpty(imeiSlot0) && !TextUtils.isEmpty(imeiSlot1)
                            && imeiSlot0.equals(imeiSlot1)) {
                        if (!TextUtils.isEmpty(imeiSlot0))
                            arrayList.add(imeiSlot0);
                    } else {
                        if (!TextUtils.isEmpty(imeiSlot0))
                            arrayList.add(imeiSlot0);
                        if (!TextUtils.isEmpty(imeiSlot1))
                            arrayList.add(imeiSlot1);
                    }
                } else {
                    // With exactly one slot, the value from SystemInfo.getImsi is stored instead
                    // of a slot IMEI.
                    String imsi = SystemInfo.getImsi(context);
                    if (!TextUtils.isEmpty(imsi))
                        arrayList.add(imsi);
                }
            } else if (Build.VERSION.SDK_INT >= 21) {
                if (!arrayList.isEmpty()) {
                    arrayList.clear();
                }
                String imeiSlot0 = SystemInfo.getImeiForSlot(context, 0);
                String imeiSlot1 = SystemInfo.getImeiForSlot(context, 1);
                // 双卡imei一样时，只取一个
                if (!TextUtils.isEmpty(imeiSlot0) && !TextUtils.isEmpty(imeiSlot1)
                        && imeiSlot0.equals(imeiSlot1)) {
                    if (!TextUtils.isEmpty(imeiSlot0))
                        arrayList.add(imeiSlot0);
                } else {
                    if (!TextUtils.isEmpty(imeiSlot0))
                        arrayList.add(imeiSlot0);
                    if (!TextUtils.isEmpty(imeiSlot1))
                        arrayList.add(imeiSlot1);
                }
            }
        } catch (SecurityException se) {
            Logger.d(se, se.toString());
        } catch (Exception e) {
            Logger.d(e, e.toString());
        }

        // This also runs after a caught exception, but only when nothing was stored yet. For
        // example, on API 23 with both slot reads empty, the result is [imei] when getImei returns
        // a value.
        if (arrayList.isEmpty()) {
            // 双卡手机获取不到双卡imei时，只取一个imei
            String imei = SystemInfo.getImei(context);
            if (!TextUtils.isEmpty(imei)) {
                arrayList.add(imei);
            }
        }

        return arrayList;
    }

    /**
     * 获取SIM卡槽个数
     * @return
     */
    public static int getSimCount(Context context) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, 18,
                new Class[]{Context.class}, int.class);
        if (result.isSupported) {
            return (Integer) result.result;
        }
        // Stays 0 when the lookup throws, including when the telephony manager is null.
        int ret = 0;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            ret = tm.getPhoneCount();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static String getIccid(Context context) {
        return "";
    }

    /**
     * 检查已授予的权限项
     *
     * @param ctx
     * @return
     */
    public static ArrayList getGrantedPermissions(Context ctx) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{ctx}, null, changeQuickRedirect, true, 21,
                new Class[]{Context.class}, ArrayList.class);
        if (result.isSupported) {
            return (ArrayList) result.result;
        }
        ArrayList<Integer> ret = new ArrayList<Integer>();

        String[] permissions = FeatureNames.names;

        // Collects indexes into FeatureNames.names, not permission strings. If entries 0 and 3 of
        // five are granted, the result is [0, 3], in ascending order.
        for (int i = 0; i < permissions.length; i++) {
            if (PermissionUtils.hasPermission(ctx, permissions[i])) {
                ret.add(i);
            }
        }
        return ret;
    }

    public static String getSystemSetting(Context context, String key) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{context, key}, null, changeQuickRedirect, true, 22,
                new Class[]{Context.class, String.class}, String.class);
        if (result.isSupported) {
            return (String) result.result;
        }
        // Settings.System.getString returns null for an absent key, so callers test the result
        // with TextUtils.isEmpty.
        return Settings.System.getString(context.getContentResolver(), key);
    }

    public static ArrayList getCuidList(Context ctx) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{ctx}, null, changeQuickRedirect, true, 25,
                new Class[]{Context.class}, ArrayList.class);
        if (result.isSupported) {
            return (ArrayList) result.result;
        }
        // Tries three settings keys and then three files under external storage, in order,
        // stopping at the first value that is not empty, "0" or the letter "O". That value goes
        // first in the list. Two further settings keys are then appended when they are non-empty,
        // so the list holds zero to three entries and may contain duplicates.
        ArrayList ret = new ArrayList();

        // fetch from SettingService
        try {
            String cuid = getSystemSetting(ctx, "bd_setting_i");
            if (TextUtils.isEmpty(cuid) || cuid.equals("0") || cuid.equals("O")) {
                cuid = getSystemSetting(ctx, "com.baidu.deviceid");
            }
            if (TextUtils.isEmpty(cuid) || cuid.equals("0") || cuid.equals("O")) {
                cuid = getSystemSetting(ctx, "com.baidu.deviceid.v2");
            }

            if (TextUtils.isEmpty(cuid) || cuid.equals("0") || cuid.equals("O")) {
                // A file is read only when it exists; its content replaces cuid even when empty,
                // and the next check then moves on to the following source.
                File file = new File(Environment.getExternalStorageDirectory(), "baidu/.cuid");
                if (file.exists()) {
                    cuid = FileUtils.readFileText(file);
                }
            }
            if (TextUtils.isEmpty(cuid) || cuid.equals("0") || cuid.equals("O")) {
                File file = new File(Environment.getExternalStorageDirectory(), "backups/.SystemConfig/.cuid");
                if (file.exists()) {
                    cuid = FileUtils.readFileText(file);
                }
            }
            if (TextUtils.isEmpty(cuid) || cuid.equals("0") || cuid.equals("O")) {
                File file = new File(Environment.getExternalStorageDirectory(), "backups/.SystemConfig/.cuid2");
                if (file.exists()) {
                    cuid = FileUtils.readFileText(file);
                }
            }
            if (!TextUtils.isEmpty(cuid)) {
                // The last file read is not rechecked by the chain, so values treated as missing,
                // and fifteen zeros, are dropped here before adding.
                if (cuid.equals("O") || cuid.equals("0") || cuid.equals("000000000000000")) {
                    cuid = "";
                }
                if (!TextUtils.isEmpty(cuid))
                    ret.add(cuid);
            }

            // These keys are read whatever the first lookup found, and are added without the
            // missing-value filter.
            cuid = getSystemSetting(ctx, "mqBRboGZkQPcAkyk");
            if (!TextUtils.isEmpty(cuid)) {
                ret.add(cuid);
            }

            cuid = getSystemSetting(ctx, "dxCRMxhQkdGePGnp");
            if (!TextUtils.isEmpty(cuid)) {
                ret.add(cuid);
            }
        } catch (Exception e) {
            // An exception keeps whatever entries were added before it.
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 执行linux命令
     *
     * @param command
     * @return
     */
    public static String execCommand(String command) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{command}, null, changeQuickRedirect, true, 28,
                new Class[]{String.class}, String.class);
        if (!result.isSupported) {
            try {
                // Runtime.exec(String) splits the command on whitespace and runs it without a
                // shell, so pipes and redirection are not interpreted.
                Process process = Runtime.getRuntime().exec(command);
                // get the output stream
                InputStream in = process.getInputStream();
                // "read in content"
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                // build content
                char[] buf = new char[4096];
                StringBuffer sb = new StringBuffer();
                while (true) {
                    // read returns -1 at end of stream, which ends the loop; only standard output
                    // is collected and standard error is never read.
                    int readed = reader.read(buf);
                    if (readed <= 0)
                        break;
                    sb.append(buf, 0, readed);
                }
                // close the stream
                reader.close();
                // Waiting only after draining the output keeps the child from blocking on a full
                // pipe; the exit code is not checked.
                process.waitFor();
                return sb.toString();
            } catch (IOException e) {
                // Unlike the rest of this class, I/O failures and interrupts reach the caller as a
                // RuntimeException.
                throw new RuntimeException(e);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return (String) result.result;
    }

    /**
     * 获取开机ID
     *
     * @return
     */
    public static String getBootId(Context ctx) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{ctx}, null, changeQuickRedirect, true, 29,
                new Class[]{Context.class}, String.class);
        if (result.isSupported) {
            return (String) result.result;
        }
        String ret = "";
        try {
            // The kernel creates a new boot ID at each boot. Line breaks are stripped so the value
            // is a bare string, and an exception leaves the empty default.
            ret = FileUtils.readFileContent("/proc/sys/kernel/random/boot_id");
            if (!TextUtils.isEmpty(ret)) {
                ret = ret.replaceAll("\r|\n", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}
