/*
 * Static wrapper over android.util.Log that writes only when the global enable flag and the
 * per-level flag are both true. The global flag starts false, is set once at class load from the
 * ro.debuggable system property, and setDebugEnable can change it at runtime. Tags come from
 * getSimpleName: a String argument is used as is, any other object gives its class's simple name,
 * and the line overloads add ":line" when the line is above zero. The Context parameter of the
 * three-argument overloads is never read. The int-returning overloads return Android's result, or
 * 0 when output is suppressed.
 */
package com.almero.app.safebox.util;

import android.content.Context;
import android.os.SystemProperties;

public class Log {
	/**
	 * Per-level flags are all true and have no setter, so in practice only this flag decides
	 * output.
	 */
	private static boolean mLogEnable = false;
	private static boolean mVerbose = true;
	private static boolean mDebug = true;
	private static boolean mInfo = true;
	private static boolean mWarning = true;
	private static boolean mError = true;
	static{
		// Read once, when the class is loaded.
		if(SystemProperties.getBoolean("ro.debuggable", false))
		{
		mLogEnable = true;
		}
	}

	public static void setDebugEnable(boolean _enable) {
		mLogEnable = _enable;
	}

	public static void v(Object _obj, int _line, String msg) {
		if (mLogEnable && mVerbose) {
			// Example: v(this, 42, "x") inside class Foo logs with tag "Foo:42"; a line of 0 or
			// less leaves the suffix off.
			android.util.Log.v(getSimpleName(_obj) + (_line > 0 ? ":" + _line : ""), msg);
		}
	}

	public static void v(Object _obj, String msg) {
		if (mLogEnable && mVerbose) {
			android.util.Log.v(getSimpleName(_obj), msg);
		}
	}
	
	public static void v(Context context, Object _obj, String msg) {
		if (mLogEnable && mVerbose) {
			android.util.Log.v(getSimpleName(_obj), msg);
		}
	}	
	

	public static void d(Object _obj, int _line, String msg) {
		if (mLogEnable && mDebug) {
			// The built tag is a String, so this resolves to d(Object, String), which passes it
			// through getSimpleName unchanged and checks the flags again.
			d(getSimpleName(_obj)  + (_line > 0 ? ":" + _line : ""), msg);	
		}
	}

	public static void d(Object _obj, String msg) {
		if (mLogEnable && mDebug) {
			android.util.Log.d(getSimpleName(_obj), msg);	
		}
	}
	
	public static void d(Context context, Object _obj, String msg) {
		if (mLogEnable && mDebug) {
			android.util.Log.d(getSimpleName(_obj), msg);	
		}
	}	
	
	/**
	 * Returns 0 when suppressed, otherwise Android's return value.
	 */
	public static int d (String tag, String message, Throwable throwable) {
		if (mLogEnable && mDebug){
			return android.util.Log.d (tag, message, throwable);
		}
		return 0;
	}

	public static void i(Object _obj, int _line, String msg) {
		if (mLogEnable && mInfo) {
			android.util.Log.i(getSimpleName(_obj) + (_line > 0 ? ":" + _line : ""), msg);
		}
	}

	public static void i(Object _obj, String msg) {
		if (mLogEnable && mInfo) {
			android.util.Log.i(getSimpleName(_obj), msg);
		}
	}

	public static void i(Context context, Object _obj, String msg) {
		if (mLogEnable && mInfo) {
			android.util.Log.i(getSimpleName(_obj), msg);
		}
	}	
	
	public static void w(Object _obj, int _line, String msg) {
		if (mLogEnable && mWarning) {
			android.util.Log.w(getSimpleName(_obj) + (_line > 0 ? ":" + _line : ""), msg);
		}
	}

	public static void w(Object _obj, String msg) {
		if (mLogEnable && mWarning) {
			android.util.Log.w(getSimpleName(_obj), msg);
		}
	}

	public static void w(Context context, Object _obj, String msg) {
		if (mLogEnable && mWarning) {
			android.util.Log.w(getSimpleName(_obj), msg);	
		}
	}	
	
	
	public static int w (String tag, String message, Throwable throwable) {
		if (mLogEnable && mWarning){
			return android.util.Log.w (tag, message, throwable);
		}
		return 0;
	}
	
	public static void e(Object _obj, int _line, String msg) {
		if (mLogEnable && mError) {
			android.util.Log.e(getSimpleName(_obj) + (_line > 0 ? ":" + _line : ""), msg);
		}
	}

	public static void e(Object _obj, String msg) {
		if (mLogEnable && mError) {
			android.util.Log.e(getSimpleName(_obj), msg);	
		}
	}

	public static int e (String tag, String message, Throwable throwable) {
		if (mLogEnable && mError){
			return android.util.Log.e (tag, message, throwable);
		}
		return 0;
	}
	
	public static void e(Context context, Object _obj, String msg) {
		if (mLogEnable && mError) {
			android.util.Log.e(getSimpleName(_obj), msg);
		}
	}
	
	
    private static String getSimpleName(Object _obj)
    {
    	String simpleName ="";
    	// _obj must not be null, because getClass on null throws NullPointerException.
    	if(_obj.getClass() == String.class){
    		simpleName = (String)_obj;
    	}else{
    		simpleName = _obj.getClass().getSimpleName();
    	}
        // getSimpleName is empty for anonymous classes, so the last dot segment of the binary name
        // is used, e.g. "Foo$1". An empty String argument also lands here and yields "String".
        if(simpleName.length() < 1) { // 익명 클래스는 전체 이름에서 마지막 부분을 사용
            final String []arrayClass = _obj.getClass().getName().split("\\.");
            final int length = arrayClass.length;
            simpleName = arrayClass[length-1];
        }
        return simpleName;
    }	
	
	
}
