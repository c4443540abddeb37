/* Stand-in for the vendor statistics SDK's OplusTrack: instead of uploading, each event is
 * written with its map to the log (tag "OplusTrack"), so a run can read what was tracked. */
package com.oplus.statistics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class OplusTrack {
    private static final String TAG = "OplusTrack";
    private static boolean sDebug;

    public static void init(Context context) {
        Log.i(TAG, "init " + context.getPackageName());
    }

    public static void onDebug(Context context, boolean debug) {
        sDebug = debug;
        Log.i(TAG, "debug " + debug);
    }

    public static void onCommon(Context context, String logTag, String eventId, Map<String, String> map) {
        Log.i(TAG, "event " + logTag + "/" + eventId + (sDebug ? " [debug] " : " ") + map);
    }
}
