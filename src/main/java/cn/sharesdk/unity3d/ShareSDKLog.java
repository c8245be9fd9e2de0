/*
 * Thin wrappers that send debug and error lines to the Android log under one fixed tag.
 */
package cn.sharesdk.unity3d;

import android.util.Log;

/**
 * 日志输出
 */
public class ShareSDKLog {
	private static final String TAG = "ShareSDK";

	public static void d(String message) {
		Log.d(TAG, message);
	}

	public static void e(String message, Throwable throwable) {
		Log.e(TAG, message, throwable);
	}
}
