/*
 * Keeps one 0/1 flag for each entry of FeatureNames.names, set to 1 when PermissionUtils reports
 * that permission as granted. Also converts the flags to and from a comma-separated string. init
 * must run first so that refreshFlags has a context.
 */
package com.qihoo.antispam.holmes.core;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.antispam.holmes.config.FeatureNames;
import com.qihoo.antispam.util.PermissionUtils;

import java.util.ArrayList;

/**
 * 권한별 기능 플래그를 관리합니다
 */
public class FeatureFlags {
	
	static int[] flags = new int[FeatureNames.names.length];
	private static boolean initialized = false;
	private static Context appContext;
	
	public static void init(Context ctx)
	{
		if (!initialized)
		{
			appContext = ctx;
			for (int i = 0; i < flags.length; i++)
				flags[i] = 0;
		}
	}
	
	public static ArrayList refreshFlags() {
		ArrayList increaseFlags = new ArrayList();
		boolean hasPermission = false;
		for (int i = 0; i < flags.length; i++) {
			hasPermission = PermissionUtils.hasPermission(appContext,
					FeatureNames.names[i]);
			// Only a 0-to-1 change is reported. For example, flags 0,1,0 with all three
			// permissions granted yield the list [0, 2] and leave the flags at 1,1,1.
			if (hasPermission && 1 != flags[i]) {
				flags[i] = 1;
				increaseFlags.add(i);
			} else if (!hasPermission) {
				flags[i] = 0;
			} 
		} 
		return increaseFlags;
	} 

	public static void parseFlags(String flagsString)
	{
		if (!TextUtils.isEmpty(flagsString))
		{
			String[] fs = flagsString.split(",");
			
			int index = 0;
			for (int i = 0; i < fs.length && index<flags.length; i++)
			{
				// Any token other than "0" counts as 1. Tokens beyond the array length are
				// ignored, and missing ones keep their old values, so "0,x" on three flags sets
				// 0,1 and leaves the third unchanged.
				flags[index++] = fs[i].equalsIgnoreCase("0")?0:1;
			}
		}
	}
	
	
	
	public static String serializeFlags()
	{
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < flags.length; i++)
		{
			s.append(flags[i]);
			if (i+1<flags.length)
				s.append(",");
		}
		return s.toString();
	}
	
	
}
