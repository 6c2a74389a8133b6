package jp.co.evvatec.util;

import android.util.Log;

/**
 * アプリ共通のユーティリティ
 */
public class Util {

	/**
	 * 呼び出し元のクラス名をタグに、メソッド名をデバッグログに出す
	 */
	public static void logd() {
		StackTraceElement caller = new Throwable().getStackTrace()[1];
		String className = caller.getClassName();
		Log.d(className.substring(className.lastIndexOf('.') + 1), caller.getMethodName());
	}
}
