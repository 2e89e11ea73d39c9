/*
 * Process-wide mutable statics hold the SDK version, cached identifiers and counters, and endpoint
 * URLs with their defaults. RuntimeConfig overwrites deviceConfigUrl, pstatLogUrl, pstatLogUrlHttp
 * and elogUrl when custom URLs are configured.
 */
package com.qihoo.antispam.holmes.config;

public class ServerConfig {
    // SDK version info
    public static boolean debugEnabled = false;
    public static String sdkVersionName = "1.3.4.0";
    public static String sdkVersionCode = "1340";

    public static String cachedDeviceId = "";
    public static int sessionCount = 0;
    public static String cachedAppKey = "";
    public static String deviceConfigUrl = "http://config.service.example/su/deviceconf";
    /**
     * 0x36EE80 is 3,600,000, which is 60 × 60 × 1000 milliseconds.
     */
    public static int deviceConfigIntervalMillis = 0x36EE80; // 1 hour in milliseconds

    // Upload
    public static String pstatLogUrl = "https://stats.service.example/pstat/plog.php";
    public static String elogUrl = "https://stats.service.example/pstat/elog.php";
    public static String pstatLogUrlSecondary = "https://stats.service.example/pstat/plog.php";
    public static String pstatLogUrlHttp = "http://stats.service.example/pstat/plog.php";
    public static String deviceInfoUrl = "https://config.service.example/su/deviceinfo";
    public static String exceptionUrl = "https://config.service.example/pstat/exception";

    /**
     * Uses the same 3,600,000 ms value as deviceConfigIntervalMillis.
     */
    public static int uploadIntervalMillis = 0x36EE80; // 1 hour
    public static int uploadCount = 0;
    public static boolean uploadPending = false;
}
