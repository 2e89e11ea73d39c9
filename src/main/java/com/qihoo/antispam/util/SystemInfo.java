/*
 * Gathers device and runtime readings: identifiers passed through from DeviceIdentifier or LDSdk,
 * screen size and brightness, external storage totals, CPU hardware name, count and usage, memory
 * usage, and a roaming flag parsed from text. All methods are static and keep no state of their
 * own. Most begin with the same PatchProxy check, which returns a patch's result when a patch
 * handles the call. Most failures are caught and turned into a neutral value such as "", "0", -1
 * or 0 rather than thrown. getStorageInfo joins the two storage getters, getCpuUsage rounds
 * through formatDouble, and getMemoryUsage relies on getAvailableMemory, which goes through
 * getActivityManager.
 */
package com.qihoo.antispam.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.qihoo.antispam.robust.ChangeQuickRedirect;
import com.qihoo.antispam.robust.PatchProxy;
import com.qihoo.antispam.robust.PatchProxyResult;
import com.qihoo360.ld.sdk.LDSdk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemInfo {
    /**
     * Read by each PatchProxy.proxy call in this class. When a patch claims a call, its result
     * replaces the method body.
     */
    public static ChangeQuickRedirect changeQuickRedirect;

    public static String getImei(Context argContext) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{argContext}, null, changeQuickRedirect, true, 257, new Class[]{Context.class}, String.class);
        if (proxyResult.isSupported) {
            return (String) proxyResult.result;
        }
        return DeviceIdentifier.getImei(argContext);
    }

    @SuppressLint(value = {"MissingPermission", "NewApi"})
    public static String getDeviceId(Context argContext) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{argContext}, null, changeQuickRedirect, true, 258, new Class[]{Context.class}, String.class);
        if (proxyResult.isSupported) {
            return (String) proxyResult.result;
        }
        return LDSdk.getDeviceId();
    }

    public static String getDeviceIdForSlot(Context argContext, int argSimId) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{argContext, new Integer(argSimId)}, null, changeQuickRedirect, true, 259, new Class[]{Context.class, int.class}, String.class);
        if (proxyResult.isSupported) {
            return (String) proxyResult.result;
        }
        return LDSdk.getDeviceId();
    }

    public static String getImeiForSlot(Context argContext, int argSimId) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{argContext, new Integer(argSimId)}, null, changeQuickRedirect, true, 260, new Class[]{Context.class, int.class}, String.class);
        if (proxyResult.isSupported) {
            return (String) proxyResult.result;
        }
        return DeviceIdentifier.getImeiBySlot(argContext, argSimId);
    }

    @SuppressLint(value = {"MissingPermission"})
    public static String getSlotDeviceId(Context argContext, int argSimId) {
        // This "" is what a null context or a missing READ_PHONE_STATE permission returns.
        String deviceId = "";
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{argContext, new Integer(argSimId)}, null, changeQuickRedirect, true, 261, new Class[]{Context.class, int.class}, String.class);
        if (proxyResult.isSupported) {
            return (String) proxyResult.result;
        }
        if (argContext == null) {
            return deviceId;
        }
        if (!PermissionUtils.hasPermission(argContext, "android.permission.READ_PHONE_STATE")) {
            return deviceId;
        }
        deviceId = getDeviceIdForSlot(argContext, argSimId);
        // The second lookup runs only when the first gave null or "" and the slot is 0 or higher.
        // A Throwable from it is logged, and the first result is returned unchanged.
        if (TextUtils.isEmpty(deviceId) && -1 < argSimId) {
            try {
                deviceId = getDeviceIdBySdk(argContext, argSimId);
            } catch (Throwable e) {
                Log.e("holmes", "", e);
            }
        }
        return deviceId;
    }

    private static String getDeviceIdBySdk(Context argContext, int argSimId) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{argContext, new Integer(argSimId)}, null, changeQuickRedirect, true, 265, new Class[]{Context.class, int.class}, String.class);
        if (proxyResult.isSupported) {
            return (String) proxyResult.result;
        }
        return LDSdk.getDeviceId();
    }

    public static String getImsi(Context context) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, 266, new Class[]{Context.class}, String.class);
        if (proxyResult.isSupported) {
            return (String) proxyResult.result;
        }
        return DeviceIdentifier.getImei(context);
    }

    /**
     * Returns "" when READ_PHONE_STATE is not granted or the platform refuses.
     */
    @SuppressLint(value = {"MissingPermission", "NewApi"})
    public static String getMeid(Context context) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, 267, new Class[]{Context.class}, String.class);
        if (proxyResult.isSupported) {
            return (String) proxyResult.result;
        }
        if (!PermissionUtils.hasPermission(context, "android.permission.READ_PHONE_STATE")) {
            return "";
        }
        try {
            // Catching Throwable also covers errors such as NoSuchMethodError on platforms without
            // TelephonyManager.getMeid, as well as a refused permission. Both give "".
            String meid = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getMeid();
            return meid == null ? "" : meid;
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getMacAddress(Context context) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, 268, new Class[]{Context.class}, String.class);
        if (proxyResult.isSupported) {
            return (String) proxyResult.result;
        }
        return DeviceIdentifier.getMeid(context);
    }

    @SuppressLint(value = {"MissingPermission"})
    public static String getEmptyId(Context context) {
        return "";
    }

    public static String getAndroidId(Context context) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, 269, new Class[]{Context.class}, String.class);
        if (proxyResult.isSupported) {
            return (String) proxyResult.result;
        }
        return LDSdk.getAndroidId();
    }

    public static String getScreenResolution(Context context) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, 270, new Class[]{Context.class}, String.class);
        if (proxyResult.isSupported) {
            return (String) proxyResult.result;
        }
        try {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics dm = new DisplayMetrics();
			// getRealMetrics, available from API 17, reports the full display including system
			// bars. Below 17 the freshly made metrics keep a width of 0.
			if (Build.VERSION.SDK_INT >= 17) {
				wm.getDefaultDisplay().getRealMetrics(dm);
			}
			// A width of 0 means the real metrics were not filled, so getMetrics supplies the
			// app-visible size instead.
			if (dm.widthPixels == 0) {
				wm.getDefaultDisplay().getMetrics(dm);
			}
			// The result is width "x" height in the current orientation, for example "1080x2340".
			// Any Throwable, such as a null WindowManager, gives "".
			return dm.widthPixels + "x" + dm.heightPixels;
        }catch (Throwable e) {
            Logger.d(e, e.toString());
            return "";
		}
    }

    @SuppressLint(value = {"MissingPermission"})
    public static String getSerial(Context argContext) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{argContext}, null, changeQuickRedirect, true, 272, new Class[]{Context.class}, String.class);
        if (proxyResult.isSupported) {
            return (String) proxyResult.result;
        }
        return LDSdk.getSerial();
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getScreenBrightness(Context context) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, 275, new Class[]{Context.class}, int.class);
        if (proxyResult.isSupported) {
            return ((Integer) proxyResult.result).intValue();
        }
        // -1 stays when the setting cannot be read. Otherwise the system's stored brightness value
        // is returned.
        int bright = -1;
        try {
            bright = Settings.System.getInt(context.getContentResolver(), "screen_brightness");
        } catch (Throwable th) {
        }
        return bright;
    }

    public static String getNoValue() {

        return "";

    }

    /**
     * Returns 1 only when the text after the match reads "true" (any case), and 0 for everything
     * else. The skip after the match is always the length of "[gsm.operator.isroaming]: " (26
     * characters), whatever key is passed. A match at position 0, or no match, returns 0. Fewer than five
     * characters after the skip make substring(0, 5) throw, so even "true" there ends in the catch
     * and gives 0.
     */
    public static int isRoaming(String str, String key) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{str, key}, null, changeQuickRedirect, true, 276, new Class[]{String.class, String.class}, int.class);
        if (proxyResult.isSupported) {
            return ((Integer) proxyResult.result).intValue();
        }
        int ret = 0;
        try {
            if (TextUtils.isEmpty(str)) {
                return 0;
            }
            int index = str.indexOf(key);
            // Because index 0 also returns 0, a key at the very start of str is treated as absent.
            if (index <= 0) {
                return 0;
            }
            // Example: str "\n[gsm.operator.isroaming]: true\n" with that bracketed key gives
            // index 1. The skip starts at 27, leaving "true\n". That is five characters, not
            // "false", and its first four read "true", so the result is 1.
            String tmp = str.substring(("[gsm.operator.isroaming]: ".length() + index));
            if (TextUtils.isEmpty(tmp)) {
                return 0;
            }
            String sub = tmp.substring(0, 5);
            if (TextUtils.isEmpty(sub)) {
                return 0;
            }
            if (sub.equalsIgnoreCase("false")) {
                ret = 0;
            } else {
                sub = tmp.substring(0, 4);
                if (TextUtils.isEmpty(sub)) {
                    return 0;
                }
                if (sub.equalsIgnoreCase("true")) {
                    ret = 1;
                }
            }
            return ret;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getTotalStorage(Context argContext) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{argContext}, null, changeQuickRedirect, true, 277, new Class[]{Context.class}, String.class);
        if (proxyResult.isSupported) {
            return (String) proxyResult.result;
        }
        String result = "0";
        try {
            // The external storage volume size in bytes, as decimal text. For example, 4096-byte
            // blocks times 1,000,000 blocks give "4096000000". Below API 18 both factors are set
            // to 0, so the result is "0".
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockCount;
            long blockSize;
            if (Build.VERSION.SDK_INT >= 18) {
                blockSize = stat.getBlockSizeLong();
            } else {
                blockSize = 0;
            }
            if (Build.VERSION.SDK_INT >= 18) {
                blockCount = stat.getBlockCountLong();
            } else {
                blockCount = 0;
            }
            return Long.toString(blockSize * blockCount);
        } catch (Exception e) {
            return result;
        }
    }

    public static String getAvailableStorage(Context argContext) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{argContext}, null, changeQuickRedirect, true, 278, new Class[]{Context.class}, String.class);
        if (proxyResult.isSupported) {
            return (String) proxyResult.result;
        }
        String result = "0";
        try {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize;
            long availableBlocks;
            if (Build.VERSION.SDK_INT >= 18) {
                // Counts only blocks free for apps, not the volume's whole free space. Below API
                // 18 the product is forced to 0.
                availableBlocks = stat.getAvailableBlocksLong();
            } else {
                availableBlocks = 0;
            }
            if (Build.VERSION.SDK_INT >= 18) {
                blockSize = stat.getBlockSizeLong();
            } else {
                blockSize = 0;
            }
            return Long.toString(availableBlocks * blockSize);
        } catch (Exception e) {
            return result;
        }
    }

    public static String getStorageInfo(Context argContext) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{argContext}, null, changeQuickRedirect, true, 280, new Class[]{Context.class}, String.class);
        if (proxyResult.isSupported) {
            return (String) proxyResult.result;
        }
        String result = null;
        try {
            // Both getters catch their own exceptions and fall back to "0", so the text is always
            // built, for example "totalSize:4096000000,available:1024000000".
            return "totalSize:" + getTotalStorage(argContext) + ",available:" + getAvailableStorage(argContext);
        } catch (Exception e) {
            return result;
        }
    }

    public static String getCpuHardware() {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[0], null, changeQuickRedirect, true, 281, new Class[0], String.class);
        if (proxyResult.isSupported) {
            return (String) proxyResult.result;
        }
        String hardware = "";
        try {
            // Takes the first line of /proc/cpuinfo that contains "Hardware", and returns the text
            // after its first colon with the leading space kept. For example, "Hardware : abc"
            // gives " abc". If no line matches, the result is "".
            FileReader fr = new FileReader("/proc/cpuinfo");
            BufferedReader br = new BufferedReader(fr);
            while (true) {
                String readString = br.readLine();
                if (readString == null) {
                    br.close();
                    return hardware;
                } else if (readString.contains("Hardware")) {
                    hardware = readString.split(":")[1];
                    br.close();
                    return hardware;
                }
            }
        } catch (IOException e) {
        }
        return hardware;
    }

    public static int getCpuCount() {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[0], null, changeQuickRedirect, true, 282, new Class[0], int.class);
        if (proxyResult.isSupported) {
            return ((Integer) proxyResult.result).intValue();
        }
        // Processors available to the Java runtime right now, which can be fewer than the cores
        // present.
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Rounds to six decimals, half up. Going through Double.toString keeps the short
     * decimal form rather than the full binary expansion: 12.3456789 becomes "12.345679". NaN or
     * infinity makes BigDecimal throw, which gives "".
     */
    public static String formatDouble(double a) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{new Double(a)}, null, changeQuickRedirect, true, 283, new Class[]{double.class}, String.class);
        if (proxyResult.isSupported) {
            return (String) proxyResult.result;
        }
        String str = "";
        try {
			return new BigDecimal(Double.toString(a)).divide(BigDecimal.ONE, 6, RoundingMode.HALF_UP).toString();
		} catch(Exception e) {
			return str;
		}
    }

    public static double getCpuUsage() {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[0], null, changeQuickRedirect, true, 285, new Class[0], double.class);
        if (proxyResult.isSupported) {
            return ((Double) proxyResult.result).doubleValue();
        }
        double total = 0.0d;
        // Index 0 holds the first sample and index 1 the second. cur sums every number on the cpu
        // lines, and cur_cpu_cost sums only their idle column.
        long[] cur = new long[2];
        long[] cur_cpu_cost = new long[2];
		int nCurProcs = 0;
		// number of cpu lines seen in the first sample; the second sample reads no more than that
		int nTotalProcs = 0;
        // A number must follow a space, so the digit in a name such as "cpu0" is not counted. Only
        // the time columns after it are summed.
        Pattern opPattern = Pattern.compile(" [0-9]+");
        try {
            // two samples of /proc/stat; the fourth number of each cpu line is the idle time
            for (int num = 0; num < 2; num++) {
				nCurProcs = 0;
                cur[num] = 0;
                cur_cpu_cost[num] = 0;
                BufferedReader reader = null;
                try {
					reader = new BufferedReader(new FileReader("/proc/stat"), 8192);
                    // The first pass reads the whole file. The second stops once it has seen as
                    // many cpu lines as the first, so both samples cover the same lines.
                    for (String line = reader.readLine(); line != null && (num == 0 || nCurProcs < nTotalProcs); line = reader.readLine()) {
                        if (line.toLowerCase().startsWith("cpu")) {
                            nCurProcs++;
                            int i = 0;
							Matcher m = opPattern.matcher(line);
    
							while (m.find()) {
								try {
									long temp = Long.parseLong(m.group(0).trim());
									cur[num] = cur[num] + temp;
									// The fourth number on each line, i == 3, is the idle time.
									// Because the aggregate "cpu" line is summed along with every
									// per-core line in both samples, the doubling cancels out in
									// the ratio.
									if (i == 3) {
										cur_cpu_cost[num] = cur_cpu_cost[num] + temp;
								}
								i++;
								} catch (NumberFormatException e) {
								}
							}
                        }
                        // In the first pass the 50 ms pause follows every line read, not only cpu
                        // lines. That pause is the gap between the two samples, and nTotalProcs
                        // tracks the running cpu-line count.
                        if (num == 0) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException ex) {
                            }
                            nTotalProcs = nCurProcs;
                        }
                    }
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                } catch (IOException e) {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException closeError) {
                        }
                    }
                } catch (Throwable th) {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException closeError) {
                        }
                    }
                    throw th;
                }
            }
            // Zero or unchanged totals leave total at 0, which avoids dividing by zero.
            if (cur[0] > 0 && cur[1] > 0 && cur[0] != cur[1]) {
                // Busy share of the interval, from the rise in non-idle time over the rise in
                // total time. Example: totals 1000 then 1100 with idle 800 then 860 give non-idle
                // 200 then 240, so 100 × 40 / 100 = 40.0.
                total = (100.0d * ((double) ((cur[1] - cur_cpu_cost[1]) - (cur[0] - cur_cpu_cost[0])))) / ((double) (cur[1] - cur[0]));
            }
        } catch (Exception e) {
        } 
		
        if (total < 0.0d) {
            total = 0.0d;
        }
        // A value above 100 is reset to 0, not capped at 100.
        if (total > 100.0d) {
            total = 0.0d;
        }
        String result = formatDouble(total == 0.0d ? 0.0d : total);
        // Rounds to six decimals through formatDouble and parses the text back. An empty result
        // would give 0.
        return !TextUtils.isEmpty(result) ? Double.valueOf(result).doubleValue() : 0.0d;
    }

    /**
     * Locks on SystemInfo.class twice over, through the synchronized method and the inner block.
     * activityManager is a local that starts null, so each call asks the context for the service
     * again and nothing is cached.
     */
    public static synchronized ActivityManager getActivityManager(Context context) {
        ActivityManager activityManager = null;
        synchronized (SystemInfo.class) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, 286, new Class[]{Context.class}, ActivityManager.class);
            if (proxyResult.isSupported) {
                activityManager = (ActivityManager) proxyResult.result;
            } else {
                if (activityManager == null) {
					activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                }
			}
        }
        return activityManager;
    }

    public static float getMemoryUsage(Context context) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, 287, new Class[]{Context.class}, float.class);
        if (proxyResult.isSupported) {
            return ((Float) proxyResult.result).floatValue();
        }
        float f = 0.0f;
        try {
			FileReader fileReader = new FileReader("/proc/meminfo");
			BufferedReader bufferedReader = new BufferedReader(fileReader, 2048);
			String totalMemorySize = bufferedReader.readLine();
			// Only the first line of /proc/meminfo is read and must hold "MemTotal:". Stripping
			// all non-digits turns "MemTotal:  3809124 kB" into 3809124, in kB.
			totalMemorySize = totalMemorySize.substring(totalMemorySize.indexOf("MemTotal:"));
			bufferedReader.close();
            long totalMemorySizeNum = Integer.parseInt(totalMemorySize.replaceAll("\\D+", ""));
            // availMem is in bytes, so dividing by 1024 matches the kB total. Example: total
            // 4,000,000 kB and available 1,000,000 kB give (3,000,000 / 4,000,000) × 100 = 75.0.
            long availableSize = getAvailableMemory(context) / 1024;
            f = ((float) (totalMemorySizeNum - availableSize)) / ((float) totalMemorySizeNum);
			f = f * 100.0f;
        } catch (IOException e) {
            e.printStackTrace();
            f = 0.0f;
        }
        // Negative results are clamped to 0. There is no upper clamp, unlike getCpuUsage.
        if (0.0f > f) {
            f = 0.0f;
        }
        return f;
    }

    private static long getAvailableMemory(Context context) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, 288, new Class[]{Context.class}, long.class);
        if (proxyResult.isSupported) {
            return ((Long) proxyResult.result).longValue();
        }
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills mi in place. availMem is the memory the system reports as available,
        // in bytes.
        getActivityManager(context).getMemoryInfo(mi);
        return mi.availMem;
    }
}
