/*
 * Base class for background work. run calls the subclass's doWork and catches every Throwable, so
 * nothing propagates to the executor. reportError logs the exception, then a line combining SDK
 * version, device model, OS version and error text. run discards the int that doWork returns.
 */
package com.qihoo.antispam.holmes.core;

import com.qihoo.antispam.holmes.config.ServerConfig;
import com.qihoo.antispam.util.Logger;
import com.qihoo.antispam.util.SystemInfo;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;

/**
 * 실행 중 발생한 예외를 잡아 기록하는 Runnable 입니다
 *
 */
public abstract class SafeRunnable implements Runnable {
	
	@Override
	public void run() {
		try { 
			doWork();
        } catch (Throwable th) {
        	// Protected, so subclasses can replace this default logging.
        	reportError(th);
        }
	}
	
	/**
	 * thread run  function
	 * 
	 */
	protected abstract int doWork() throws IOException, InterruptedException, ExecutionException, JSONException;

	protected void reportError(Throwable th)
	{
		Logger.error(th, "execute runnable error.");
		String model = SystemInfo.getModel();
		String osversion = SystemInfo.getOsVersion();

		String errorInfo = th.toString();

		String className = "SafeRunnable";
		String logMsg = className + "error:" + "sdkver:" + ServerConfig.sdkVersionName + ":Devicemodel:" + model
				+ ":OsVersion:" + osversion
				+ ":error:" + errorInfo;
		Logger.error(null, className + "error：%s", logMsg);
	}
}
