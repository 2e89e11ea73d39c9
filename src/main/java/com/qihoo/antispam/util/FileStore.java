/*
 * Reads, writes and deletes whole byte files named by an app key in one of two ".sdk/" folders:
 * one beside the app's files directory, the other at the root of external storage. initPaths sets
 * both static paths and has to run before the other methods. Each of those builds its File from
 * whichever folder the isInternal flag picks. Every method first asks PatchProxy whether a patch
 * handles the call, and if so returns the patch's result instead of running its own body.
 */
package com.qihoo.antispam.util;

import android.content.Context;
import android.os.Environment;

import com.qihoo.antispam.robust.ChangeQuickRedirect;
import com.qihoo.antispam.robust.PatchProxy;
import com.qihoo.antispam.robust.PatchProxyResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileStore {
	/**
	 * Null until initPaths runs. With a null parent, new File(path, appKey) resolves appKey on its
	 * own, relative to the working directory.
	 */
	public static String internalDir;
	public static String externalDir;

	/**
	 * 初始化路径
	 */
	public static void initPaths(Context context) {
		if (PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, 289, new Class[]{Context.class}, Void.TYPE).isSupported) {
			return;
		}
		// getParent of the files directory is the app's data directory, so the folder sits next to
		// "files" rather than inside it.
		internalDir = context.getFilesDir().getParent() + File.separator + ".sdk/";
		externalDir = Environment.getExternalStorageDirectory() + File.separator + ".sdk/";
	}
	
	/**
	 * 存储文件
	 */
	public static boolean writeFile(String appKey, byte[] content, boolean isInternal) {
		File file = null;
		FileOutputStream fos = null;
		String path;
		// The boolean reaches the proxy boxed as a Byte of 1 or 0, while the type array still
		// names Boolean.TYPE.
		PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{appKey, content, new Byte(isInternal ? (byte) 1 : (byte) 0)}, null, changeQuickRedirect, true, 290, new Class[]{String.class, byte[].class, Boolean.TYPE}, Boolean.TYPE);
		if (proxyResult.isSupported) {
            return ((Boolean) proxyResult.result).booleanValue();
        }
		if (isInternal) {
			path = internalDir;
		} else {
			path = externalDir;
		}
		try {
			file = new File(path, appKey);
			// An existing file is deleted and recreated, so the write replaces the old content
			// rather than appending to it. Parent folders are made only when the file did not
			// exist.
			if (file.exists()) {
				file.delete();
			}else{
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
			}
			file.createNewFile();
			fos = new FileOutputStream(file);
			fos.write(content);
			// Closing inside the try lets a failed flush return false. The close in finally covers
			// the path where an exception came earlier.
			fos.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			FileUtils.closeQuietly(fos);
		}
		return false;
	}
	
	/**
	 * 读取文档
	 */
	public static byte[] readFile(String appKey, boolean isInternal) {
		File file = null;
		FileInputStream fis = null;
		// Reading in 1024-byte chunks into a growing buffer returns a file of any size whole. A
		// missing file or read error leaves res null.
		byte[] buffer = new byte[1024];
		String path;
		PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{appKey, new Byte(isInternal ? (byte) 1 : (byte) 0)}, null, changeQuickRedirect, true, 291, new Class[]{String.class, Boolean.TYPE}, byte[].class);
		if (proxyResult.isSupported) {
            return (byte[]) proxyResult.result;
        }
		if(isInternal){
			path = internalDir;
		} else{
			path = externalDir;
		}
		byte[] res = null;
		try {
			file = new File(path, appKey);
			fis = new FileInputStream(file);
			
			int rd;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while ((rd = fis.read(buffer)) != -1) {
				baos.write(buffer, 0, rd);
			}
			res = baos.toByteArray();
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			FileUtils.closeQuietly(fis);
		}
		return res;
	}
	
	/**
	 * 删除文件
	 */
	public static boolean deleteFile(String appKey, boolean isInternal){
		String path;
		// A file that does not exist counts as deleted and gives true. False comes only from a
		// failed delete or an exception.
		boolean result = true;
		PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{appKey, new Byte(isInternal ? (byte) 1 : (byte) 0)}, null, changeQuickRedirect, true, 292, new Class[]{String.class, Boolean.TYPE}, Boolean.TYPE);
		if (proxyResult.isSupported) {
            return ((Boolean) proxyResult.result).booleanValue();
        }
		if(isInternal){
			path = internalDir;
		} else{
			path = externalDir;
		}
		try {
			File file = new File(path, appKey);
			if(file.exists()){
				result = file.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return result;
	}

	public static ChangeQuickRedirect changeQuickRedirect;
	
}
