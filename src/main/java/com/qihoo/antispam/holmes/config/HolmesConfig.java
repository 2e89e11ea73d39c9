/*
 * Plain public fields, all null or false until the host assigns them. Nothing here checks or
 * defaults them, so readers must cope with unset values.
 */
package com.qihoo.antispam.holmes.config;

/**
 * What the host app sets before RuntimeConfig.getInstance.
 */
public class HolmesConfig {
    public String mAppVersionCode;
    public boolean mDebugMode;
    public String mAppkey;
    public String mChannel;
    public boolean mWaitCloudConfig;
    public boolean mOfflineMode;
    public String mGorganization;
    public String mProductId;
    public boolean mLocalConfig;
    public boolean mTestServerMode;
    public String mTestServerUrl;
    public String mTestServerUrl_elog;
    public String mcloudserverUrl;
    public String mlogserverUrl;
    public String melog_Server_url;
}
