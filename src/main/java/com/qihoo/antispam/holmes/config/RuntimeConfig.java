/*
 * Gathers device identity, app identity, caller settings and persisted values into one
 * process-wide object, built once through getInstance. The constructor hashes device identifiers
 * and copies fields from HolmesConfig and InitParams. It also overrides the static ServerConfig
 * endpoints when custom URLs are given, and reads and writes the "holmes" SharedPreferences. Later
 * getInstance calls return the cached object and ignore their arguments.
 */
package com.qihoo.antispam.holmes.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.qihoo.antispam.util.AppInfoUtil;
import com.qihoo.antispam.util.HashUtils;
import com.qihoo.antispam.util.SystemInfo;
import com.qihoo360.ld.sdk.LDSdk;

import java.util.UUID;

public class RuntimeConfig {

    /**
     * Assigned only after a successful construction; if the constructor throws, it stays null and
     * the next getInstance call tries again.
     */
    private static RuntimeConfig instance = null;

    public final Context appContext;
    public final String packageName;
    public final String signature;
    public String deviceIdHash;
    public final String fingerprint;
    public final String channel;
    public final String appKey;
    public final boolean debugMode;
    public final boolean waitCloudConfig;
    /**
     * Volatile fields let a write from one thread be seen by others without locking.
     */
    public volatile boolean offlineMode;
    public final String sdkName;
    public String appVersionCode = "";
    public String organization = "";
    public String productId = "";
    public String deviceModel = "";
    public String systemVersion = "";
    public int logLevel = 0;
    public String userTag = "";
    public boolean cloudEnabled;
    public int pollMode = 1;
    public long lastUploadTime = 0;
    public volatile boolean flushEnabled = true;
    public volatile Integer sessionLimit = 3;
    public long lastCheckTime = 0;
    public long lastSyncTime = 0;
    public int failureCount = 0;
    public long timeoutMillis = 5000;
    public Integer storedSequence;
    public int retryCount;
    public final String instanceId;
    public final String userAgent;
    public boolean localConfig;

    public final boolean testServerMode;

    public final String testServerUrl;

    public final String testServerElogUrl;

    public final String cloudServerUrl;

    public final String logServerUrl;

    public final String elogServerUrl;

    public RuntimeConfig(Context context, HolmesConfig config, InitParams initParams) throws PackageManager.NameNotFoundException {
        this.appContext = context;
        this.deviceIdHash = "";

        String androidId = SystemInfo.getAndroidId(context);
        String imei = LDSdk.getDeviceId();
        String serial = SystemInfo.getSerial(context);

        // Null sanitization
        if (TextUtils.isEmpty(androidId)) androidId = "";
        if (TextUtils.isEmpty(imei)) imei = "";
        if (TextUtils.isEmpty(serial)) serial = "";

        // Only imei feeds deviceIdHash, whereas fingerprint uses all three identifiers.
        this.deviceIdHash = HashUtils.md5(imei);
// imei+androidid+serial 算md5
        this.fingerprint = HashUtils.md5(imei + androidId + serial);
// packageName
        this.packageName = AppInfoUtil.getPackageName(context);
// signature
        this.signature = AppInfoUtil.getSignature(context);

        this.appVersionCode = config.mAppVersionCode;
        AppInfoUtil.recordAppVersion(context, this.appVersionCode);

        this.debugMode = config.mDebugMode;
        this.appKey = config.mAppkey;
        this.channel = config.mChannel;
        this.waitCloudConfig = config.mWaitCloudConfig;
        this.offlineMode = config.mOfflineMode;
        this.sdkName = initParams.sdkName;
        // Normalising here writes into the caller's HolmesConfig itself, so the caller sees the
        // change too.
        if (TextUtils.isEmpty(config.mGorganization)) {
            config.mGorganization = "";
        }

        if (TextUtils.isEmpty(config.mProductId)) {
            config.mProductId = "";
        }

        this.organization = config.mGorganization;
        this.productId = config.mProductId;

        this.deviceModel = SystemInfo.getModel();
        this.systemVersion = SystemInfo.getOsVersion();
        this.localConfig = config.mLocalConfig;
        this.localConfig = true;
// 是否应用程序测试服务器。
        this.testServerMode = config.mTestServerMode;
// 测试服服务器地址。
        this.testServerUrl = config.mTestServerUrl;
// 测试日志服务Urle。
        this.testServerElogUrl = config.mTestServerUrl_elog;
        this.cloudServerUrl = config.mcloudserverUrl;
        this.logServerUrl = config.mlogserverUrl;
        this.elogServerUrl = config.melog_Server_url;

        // Both the cloud and log URLs must be set for either to take effect; one alone leaves all
        // three statics at their defaults. The log URL fills both the HTTPS and HTTP upload slots.
        // The statics are process-wide, so every later reader sees the override.
        if (!TextUtils.isEmpty(this.cloudServerUrl) && !TextUtils.isEmpty(this.logServerUrl)) {
            ServerConfig.deviceConfigUrl = this.cloudServerUrl;
            ServerConfig.pstatLogUrl = this.logServerUrl;
            ServerConfig.pstatLogUrlHttp = this.logServerUrl;
        }

        // The elog override is independent of the pair above.
        if (!TextUtils.isEmpty(this.elogServerUrl)) {
            ServerConfig.elogUrl = this.elogServerUrl;
        }
// 本地保存
        SharedPreferences prefs = context.getSharedPreferences("holmes", Context.MODE_PRIVATE);
        // The default -1 means absent; only positive values are kept, so 0 or a missing entry
        // leaves storedSequence null.
        int seq = prefs.getInt("", -1);
        if (seq > 0) {
            this.storedSequence = seq;
        }

        String stored = prefs.getString("instanceId", null);
        // A random UUID is created once and persisted with apply, which writes asynchronously.
        // Later constructions read the same id until the app data is cleared.
        if (TextUtils.isEmpty(stored)) {
            stored = UUID.randomUUID().toString();
            prefs.edit().putString("instanceId", stored).apply();
        }
        this.instanceId = stored;

        String uid = prefs.getString("", null);
        // When a uid is stored, it is joined with a dash, so "agent" and "42" give "agent-42". A
        // null initParams.userAgent is appended as the text "null".
        StringBuilder ua = new StringBuilder();
        ua.append(initParams.userAgent);
        if (!TextUtils.isEmpty(uid)) {
            ua.append("-").append(uid);
        }
        this.userAgent = ua.toString();
    }

    public static RuntimeConfig getInstance(Context context, HolmesConfig config, InitParams initParams) {
        // Null arguments return null without caching anything.
        if (context == null) return null;
        if (config == null || initParams == null) return null;
        if (instance == null) {
            try {
                // A constructor failure, such as NameNotFoundException, is printed, and the method
                // returns null.
                instance = new RuntimeConfig(context, config, initParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return instance;
    }
}
