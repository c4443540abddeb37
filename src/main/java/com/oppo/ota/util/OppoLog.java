/*
 * Gates log messages and forwards them to android.util.Log under one fixed tag, writing the
 * caller's class name into the message text. Verbose and debug output appear only when the
 * persist.sys.assert.panic property was true when the class loaded, and segmentPrint splits their
 * messages when info is over 3072 characters. Info, warn and error also appear after
 * setRomUpdateLog(true) and are never split.
 */
package com.oppo.ota.util;

import android.os.SystemProperties;
import android.util.Log;

public class OppoLog {
    private static final String TAG = "OTAApplication";

    /**
     * Read once at class initialization, so a later change to the property has no effect in this
     * process.
     */
    public static final boolean IS_LOG_ON = SystemProperties.getBoolean("persist.sys.assert.panic", false);

    /**
     * Runtime switch set by setRomUpdateLog. It enables i, w and e, but not v or d.
     */
    private static boolean sRomUpdateLogOn = false;

    /**
     * Maximum characters per log call before splitting: 3 * 1024 = 3072.
     */
    private static final int SIZE_MAX = 3 * 1024;

    public static void setRomUpdateLog(boolean flag) {
        sRomUpdateLogOn = flag;
    }

    public static void v(String className, String info) {
        if (IS_LOG_ON) {
            // The length test uses info alone, while the logged string includes the className
            // prefix. So a 3072-character info is logged in one call even though the full message
            // is longer.
            if (info.length() > SIZE_MAX) {
                segmentPrint(Log.VERBOSE, className + ": " + info);
            } else {
                Log.v(TAG, className + ": " + info);
            }
        }
    }

    public static void v(String info) {
        if (IS_LOG_ON) {
            if (info.length() > SIZE_MAX) {
                segmentPrint(Log.VERBOSE, info);
            } else {
                Log.v(TAG, info);
            }
        }
    }

    public static void d(String className, String info) {
        if (IS_LOG_ON) {
            if (info.length() > SIZE_MAX) {
                segmentPrint(Log.DEBUG, className + ": " + info);
            } else {
                Log.d(TAG, className + ": " + info);
            }
        }
    }

    public static void d(String info) {
        if (IS_LOG_ON) {
            if (info.length() > SIZE_MAX) {
                segmentPrint(Log.DEBUG, info);
            } else {
                Log.d(TAG, info);
            }
        }
    }

    public static void i(String className, String info) {
        if (IS_LOG_ON || sRomUpdateLogOn) {
            Log.i(TAG, className + ": " + info);
        }
    }

    public static void i(String info) {
        if (IS_LOG_ON || sRomUpdateLogOn) {
            Log.i(TAG, info);
        }
    }

    public static void w(String className, String info) {
        if (IS_LOG_ON || sRomUpdateLogOn) {
            Log.w(TAG, className + ": " + info);
        }
    }

    public static void w(String info) {
        if (IS_LOG_ON || sRomUpdateLogOn) {
            Log.w(TAG, info);
        }
    }

    public static void e(String className, String info) {
        if (IS_LOG_ON || sRomUpdateLogOn) {
            Log.e(TAG, className + ": " + info);
        }
    }

    public static void e(String info) {
        if (IS_LOG_ON || sRomUpdateLogOn) {
            Log.e(TAG, info);
        }
    }

    public static void e(String className, String info, Throwable e) {
        if (IS_LOG_ON || sRomUpdateLogOn) {
            // This overload joins the class name and message with ":" and no space. It passes the
            // throwable so that its stack trace is logged.
            Log.e(TAG, className + ":" + info, e);
        }
    }

    /**
     * Print Info as type level, too long info will be cut as pieces
     * 
     * @param level: with Log.DEBUG/Info/Verbose..., as Log.i(), Log.d(),
     *            Log.v()
     * @param info: string need to print
     */
    public static void segmentPrint(int level, String info) {
        // Steps through info in 3072-character pieces, the last piece taking the remainder; for
        // example, 7000 characters print as 3072, 3072 and 856. An empty string prints nothing. A
        // level outside the five listed cases prints nothing, although the loop still runs.
        for (int index = 0; index < info.length();) {
            String subInfo;
            if (info.length() <= index + SIZE_MAX) {
                subInfo = info.substring(index);
            } else {
                subInfo = info.substring(index, index + SIZE_MAX);
            }
            switch (level) {
                case Log.VERBOSE:
                    Log.v(TAG, subInfo);
                    break;
                case Log.DEBUG:
                    Log.d(TAG, subInfo);
                    break;
                case Log.INFO:
                    Log.i(TAG, subInfo);
                    break;
                case Log.WARN:
                    Log.w(TAG, subInfo);
                    break;
                case Log.ERROR:
                    Log.e(TAG, subInfo);
                    break;
            }
            index += SIZE_MAX;
        }
    }
}
