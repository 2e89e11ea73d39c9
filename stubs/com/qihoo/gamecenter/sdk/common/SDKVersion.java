// Stand-in for the host SDK's version constants.
package com.qihoo.gamecenter.sdk.common;

public class SDKVersion {
    public static final int SDK_NEW_VERSION_CODE = 752;
}
