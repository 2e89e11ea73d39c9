package com.qihoo.antispam.holmes.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 네트워크 통계 관련 클라스
 */
public class NetExpStats {

	/**
	 * Cached on first use by getPrefs; all six values live in the "netexp" preferences file.
	 */
	private static SharedPreferences prefs;
	
	private static SharedPreferences.Editor prefsEditor;
	
	/**
	 * post 요청 에러 카운터
	 */
	private static long errorIndexPost;
	
	/**
	 * 마지막 post 요청 에러 시간 
	 */
	private static long timePost;
	
	/**
	 * 마지막 post 요청 에러 코드
	 */
	private static long codePost;
	
	/**
	 * 마지막 get 요청 에러 시간
	 */
	private static long timeGet;
	
	/**
	 * 마지막 get 요청 에러 코드
	 */
	private static long codeGet;
	
	/**
	 * get 요청 에러 카운터 
	 */
	private static long errorIndexGet;
	
	private static Context appContext = null;
	
	/**
	 * 시작할 때 자원을 초기화
	 */
	public static void init(Context ctx)
	{
		// Must run before any other method, because getPrefs dereferences appContext.
		appContext = ctx;
		// Restores values saved by an earlier process so counters survive restarts; missing keys
		// read as 0.
		timePost = readLong("post_time");
		codePost = readLong("post_code");
		errorIndexPost = readLong("post_errorindex");
		timeGet = readLong("get_time");
		codeGet = readLong("get_code");
		errorIndexGet = readLong("get_errorindex");
	}
	private static long readLong(String key)
	{
		long result = 0;
		SharedPreferences prefs = getPrefs();
		if (prefs!=null) {
			result = prefs.getLong(key, 0);
		}
		else {
			result = 0;
		}
		return result;
	}
	private static void writeLong(String key, long value)
	{
		SharedPreferences.Editor editor = getPrefsEditor();
		if (editor!=null) {
			editor.putLong(key, value);
			// apply() writes asynchronously; the one cached editor is reused for every key.
			editor.apply();
		}
	}
	private static SharedPreferences getPrefs()
	{
		if (null!=prefs) {
			return prefs;
		}
		prefs = appContext.getSharedPreferences("netexp", Context.MODE_PRIVATE);
		return prefs;
	}
	private static SharedPreferences.Editor getPrefsEditor()
	{
		// A single editor is kept for the life of the class.
		if (prefsEditor!=null) {
			return prefsEditor;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs!=null) {
			prefsEditor = prefs.edit();
		}
		return prefsEditor;
	}
	/**
	 * get 요청 실패를 기록합니다.
	 */
	public static void recordGet(long errorCode) {
		timeGet = System.currentTimeMillis();
		codeGet = errorCode;
		// Counts failures since the last reset; three failures in a row give get_errorindex 3.
		errorIndexGet += 1;
		
		saveGetStats();
	}
	/**
	 * post 요청 실패를 기록합니다.
	 */
	public static void recordPost(long errorCode) {
		timePost = System.currentTimeMillis();
		codePost = errorCode;
		errorIndexPost += 1;
		
		savePostStats();
	}
	/**
	 * get 요청 실패 기록을 초기화합니다. 
	 */
	public static void resetGet()
	{
		// 에러 카운터가 초기화되여있지 않으면 초기화합니다
		if (timeGet!=0)
		{
			// A time of 0 means already reset, so the check avoids a needless write.
			errorIndexGet = 0;
			timeGet = 0;
			codeGet = 0;
			
			saveGetStats();
		}
	}
	/**
	 * post 요청 실패 기록을 초기화합니다.
	 */
	public static void resetPost()
	{
		// 에러 카운터가 초기화되여있지 않으면 초기화합니다
		if (timePost!=0)
		{
			errorIndexPost = 0;
			timePost = 0;
			codePost = 0;
			
			savePostStats();
		}
	}
	/**
	 * post 요청 관련 통계를 json 로 변환합니다.
	 */
	public static String getPostJson()
	{
		Map<String, Long> mapPostStats = new HashMap<String, Long>();
		
		// A time of 0 means no failure since the last reset, and the JSON is then "{}" rather than
		// zeros.
		if (timePost!=0) {
			mapPostStats.put("post_time", timePost);
			mapPostStats.put("post_code", codePost);
			mapPostStats.put("post_errorindex", errorIndexPost);
		}
		
		return new JSONObject(mapPostStats).toString();
	}
	/**
	 * get 요청 관련 통계를 json 로 변환합니다.
	 */
	public static String getGetJson()
	{
		Map<String, Long> mapGetStats = new HashMap<String, Long>();
		
		if (timeGet!=0) {
			mapGetStats.put("get_time", timeGet);
			mapGetStats.put("get_code", codeGet);
			mapGetStats.put("get_errorindex", errorIndexGet);
		}
		
		return new JSONObject(mapGetStats).toString();
	}
	
	/**
	 * 영속화
	 */
	private static void saveGetStats()
	{
		writeLong("get_time", timeGet);
		writeLong("get_code", codeGet);
		writeLong("get_errorindex", errorIndexGet);
	}
	/**
	 * 영속화
	 */
	private static void savePostStats()
	{
		writeLong("post_time", timePost);
		writeLong("post_code", codePost);
		writeLong("post_errorindex", errorIndexPost);
	}
}
