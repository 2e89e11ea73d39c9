package com.qihoo.antispam.holmes.config;

/**
 * The permissions whose grant FeatureFlags and DeviceInfo.getGrantedPermissions track. Both report
 * indices into this array, so new permissions go only at the end.
 */
public class FeatureNames {
    public static final String[] names = new String[]{
            "android.permission.READ_PHONE_STATE",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.BLUETOOTH",
            "android.permission.WRITE_CONTACTS",
            "android.permission.WRITE_SETTINGS",
            "android.permission.CHANGE_CONFIGURATION"
    };
}
