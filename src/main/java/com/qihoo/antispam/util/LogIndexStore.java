/*
 * Keeps, for each key, the last sent log index as decimal text in two files named key plus
 * "_holmes_logindex". One copy is under external storage in a folder named after the real package
 * name; the other is in the app's files directory. getLogIndex reads both copies and takes the
 * larger. When they differ it calls saveLogIndex so both copies end up with the same number.
 * Missing or empty files count as 0.
 */
package com.qihoo.antispam.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.qihoo.antispam.robust.ChangeQuickRedirect;
import com.qihoo.antispam.robust.PatchProxy;
import com.qihoo.antispam.robust.PatchProxyResult;

public class LogIndexStore {

	/** 基准文件 */
	public static final String BASELINE_FILE_SUFFIX = "_holmes_logindex";

	/**
	 * 获取最后发送编号
	 */
	public static long getLogIndex(Context context, String key) {
		PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{context, key}, null, changeQuickRedirect, true, 302, new Class[]{Context.class, String.class}, long.class);
		if (proxyResult.isSupported) {
            return ((Long) proxyResult.result).longValue();
        }
		// A null context or empty key gives 0 before any file is touched.
		if (context == null || TextUtils.isEmpty(key)) {
			return 0;
		}

		long externalIndex = 0;
		long internalIndex = 0;
		long result = 0;
		try {
			// 获取app名称
			String realPackName = AppInfoUtil.getRealPackageName(context);
			// Without a package name neither copy is read, not even the internal one, so 0 comes
			// back. saveLogIndex in the same case still writes the internal copy.
			if (TextUtils.isEmpty(realPackName)) {
				return 0;
			}

			// Without read permission the external copy is skipped and externalIndex stays 0.
			if (PermissionUtils.hasPermission(context, "android.permission.READ_EXTERNAL_STORAGE")) {
				String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
				// When the storage root fails PathValidator, the app-specific external files
				// directory is used instead. The file still sits under realPackName/key plus the
				// suffix.
				if (!PathValidator.isValidPath(sdCardPath)) {
					sdCardPath = context.getExternalFilesDir(null).getAbsolutePath();
				}
				String path = sdCardPath + "/" + realPackName + "/" + key + BASELINE_FILE_SUFFIX;
				String content = FileUtils.readFileContent(path);
				if (!TextUtils.isEmpty(content)) {
					// Non-numeric content throws NumberFormatException into the catch below. That
					// returns result, which is still 0 even if the other copy held a valid number.
					externalIndex = Long.parseLong(content);
				}
			}
			
			String internalPath = context.getFilesDir().getAbsolutePath() + "/" + key + BASELINE_FILE_SUFFIX;
			if (!TextUtils.isEmpty(internalPath)) {
				String internalContent = FileUtils.readFileContent(internalPath);
				if (!TextUtils.isEmpty(internalContent)) {
					internalIndex = Long.parseLong(internalContent);
				}
			}
			
			// the larger index wins and is written back to both places
			if (externalIndex == internalIndex) {
				// Equal values, including both 0, return without writing anything.
				return externalIndex;
			} else if (externalIndex > internalIndex) {
				result = externalIndex;
				LogIndexStore.saveLogIndex(context, key, externalIndex);
			} else if (externalIndex < internalIndex) {
				result = internalIndex;
				LogIndexStore.saveLogIndex(context, key, internalIndex);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 保存最后编号
	 * @param context 上下文
	 * @param lastIndex 最后编号
	 * @return 布尔值
	 */
	public static boolean saveLogIndex(Context context, String key, long lastIndex) {
		PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{context, key, new Long(lastIndex)}, null, changeQuickRedirect, true, 303, new Class[]{Context.class, String.class, long.class}, boolean.class);
		if (proxyResult.isSupported) {
            return ((Boolean) proxyResult.result).booleanValue();
        }
		if(context == null || TextUtils.isEmpty(key)){
			return false;
		}
		boolean result = false;
		try {
			// 获取app名称
			String realPackName = AppInfoUtil.getRealPackageName(context);
			// 要写入的索引
			String indexText = String.valueOf(lastIndex);

			// The external copy is written only when the package name is known and write
			// permission is held.
			if (!TextUtils.isEmpty(realPackName)&&PermissionUtils.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
				if (!PathValidator.isValidPath(sdCardPath)) {
					sdCardPath = context.getExternalFilesDir(null).getAbsolutePath();
				}
				String path = sdCardPath + "/" + realPackName + "/" + key + BASELINE_FILE_SUFFIX;
				result = FileUtils.writeFileAtomically(path, indexText.getBytes());
			}
			String internalPath = context.getFilesDir().getAbsolutePath() + "/" + key + BASELINE_FILE_SUFFIX;
			if (!TextUtils.isEmpty(internalPath)) {
				// The internal path always contains the suffix and so is never empty. This write
				// therefore always runs and replaces result, which means the return value reflects
				// the internal write alone.
				result = FileUtils.writeFileAtomically(internalPath, indexText.getBytes());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static ChangeQuickRedirect changeQuickRedirect;
}
