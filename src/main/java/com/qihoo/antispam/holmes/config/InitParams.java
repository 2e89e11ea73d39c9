/*
 * Two public strings, null until a caller assigns them.
 */
package com.qihoo.antispam.holmes.config;

public class InitParams {
    public String sdkName;
    public String userAgent;
}
