/*
 * Wraps one Android SharedPreferences file, chosen by an integer type, and gives subclasses typed
 * read and write helpers that log each access. The constructor maps the type to a named private
 * preferences file or to the app's default preferences. Every later read, write, removal or clear
 * goes through that single stored instance. The log tag is static, so every instance of every
 * subclass shares it.
 */
package com.oppo.ota.db;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.oppo.ota.util.OppoLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses pass one of the type constants to the protected constructor and usually call setTAG
 * so that log lines carry their own name.
 */
public abstract class AbstractSharePref {

    public static final int SP_DEFAULT = 0;
    public static final int SP_UPDATE_STATUS = 1;
    public static final int SP_PKG_CUR_VER = 2;
    public static final int SP_PKG_TO_VER = 3;
    public static final int SP_OTA_STATE_TRACKER = 4;
    public static final int SP_COMPABILITY = 5;

    /**
     * Holds the six type constants in ascending order, 0 through 5, and is filled once when the
     * class loads.
     */
    public static final ArrayList<Integer> sTypeList;
    static {
        sTypeList = new ArrayList<Integer>();
        sTypeList.add(SP_DEFAULT);
        sTypeList.add(SP_UPDATE_STATUS);
        sTypeList.add(SP_PKG_CUR_VER);
        sTypeList.add(SP_PKG_TO_VER);
        sTypeList.add(SP_OTA_STATE_TRACKER);
        sTypeList.add(SP_COMPABILITY);
    }

    /**
     * This field is static and not final, so setTAG changes it for all instances at once. The tag
     * in the logs is therefore that of whichever subclass was constructed most recently.
     */
    private static String TAG = "AbstractSharePref";

    private static final String SP_NAME_PKG_CUR_VER = "cur_ver";
    private static final String SP_NAME_PKG_TO_VER = "new_ver";
    private static final String SP_NAME_PKG_UPDATE_STATUS = "update_status";
    private static final String SP_NAME_OTA_STATE_TRACKER = "state_tracker";
    private static final String SP_NAME_COMPABILITY = "compability";

    private final Context mContext;
    private SharedPreferences mPref = null;

    private final int mSpType;

    static public void setTAG(String tag) {
        TAG = tag;
    }

    /**
     * Picks the backing file once and never changes it afterwards. For example, type 2 opens the
     * private file "cur_ver", while 0 or any value the switch does not list, such as 7, falls to
     * the default preferences.
     */
    protected AbstractSharePref(Context context, int spType) {
        mContext = context;
        mSpType = spType;
        switch (mSpType) {
        case SP_PKG_CUR_VER:
            mPref = context.getSharedPreferences(SP_NAME_PKG_CUR_VER, Activity.MODE_PRIVATE);
            break;
        case SP_PKG_TO_VER:
            mPref = context.getSharedPreferences(SP_NAME_PKG_TO_VER, Activity.MODE_PRIVATE);
            break;
        case SP_UPDATE_STATUS:
            mPref = context.getSharedPreferences(SP_NAME_PKG_UPDATE_STATUS, Activity.MODE_PRIVATE);
            break;
        case SP_OTA_STATE_TRACKER:
            mPref = context.getSharedPreferences(SP_NAME_OTA_STATE_TRACKER, Activity.MODE_PRIVATE);
            break;
        case SP_COMPABILITY:
            mPref = context.getSharedPreferences(SP_NAME_COMPABILITY, Activity.MODE_PRIVATE);
            break;
        default:
            mPref = PreferenceManager.getDefaultSharedPreferences(context);
            break;
        }
    }

    /**
     * Each overload opens its own editor and commits it synchronously, so every call is a separate
     * write that has finished before the method returns. The key and value are logged before the
     * write.
     */
    public void writePref(String key, String value) {
        OppoLog.d(TAG, "write " + key + ": " + value);
        Editor editor = mPref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void writePref(String key, int value) {
        OppoLog.d(TAG, "write " + key + ": " + value);
        Editor editor = mPref.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void writePref(String key, boolean value) {
        OppoLog.d(TAG, "write " + key + ": " + value);
        Editor editor = mPref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void writePref(String key, long value) {
        OppoLog.d(TAG, "write " + key + ": " + value);
        Editor editor = mPref.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public void writePref(String key, float value) {
        OppoLog.d(TAG, "write " + key + ": " + value);
        Editor editor = mPref.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    public void writePref(String key, Set<String> value) {
        OppoLog.d(TAG, "write " + key + ": " + value);
        Editor editor = mPref.edit();
        editor.putStringSet(key, value);
        editor.commit();
    }
    
    /**
     * A missing key reads as false.
     */
    public boolean readBoolean(String key) {
        OppoLog.d(TAG, "read: " + key);
        boolean value = mPref.getBoolean(key, false);
        return value;
    }

    /**
     * Every two-argument reader passes its fallback straight to SharedPreferences, which returns
     * that fallback only when the key is absent.
     */
    public boolean readBoolean(String key, boolean defaultValue) {
        OppoLog.d(TAG, "read: " + key);
        boolean value = mPref.getBoolean(key, defaultValue);
        return value;
    }

    /**
     * A missing key reads as -1, so a stored -1 cannot be told apart from an absent key. Use the
     * overload below to pick another fallback.
     */
    public float readFloat(String key) {
        OppoLog.d(TAG, "read: " + key);
        float value = mPref.getFloat(key, -1);
        return value;
    }

    public float readFloat(String key, float defaultValue) {
        OppoLog.d(TAG, "read: " + key);
        float value = mPref.getFloat(key, defaultValue);
        return value;
    }

    public String readString(String key) {
        OppoLog.d(TAG, "read: " + key);
        String value = mPref.getString(key, "");
        return value;
    }

    public String readString(String key, String defaultValue) {
        OppoLog.d(TAG, "read: " + key);
        String value = mPref.getString(key, defaultValue);
        return value;
    }

    /**
     * Uses the same -1 fallback as readFloat.
     */
    public int readInt(String key) {
        OppoLog.d(TAG, "read: " + key);
        int value = mPref.getInt(key, -1);
        return value;
    }

    public int readInt(String key, int defaultValue) {
        OppoLog.d(TAG, "read: " + key);
        int value = mPref.getInt(key, defaultValue);
        return value;
    }

    /**
     * Unlike readInt and readFloat, a missing key here reads as 0.
     */
    public long readLong(String key) {
        OppoLog.d(TAG, "read: " + key);
        long value = mPref.getLong(key, 0);
        return value;
    }

    public long readLong(String key, long defaultValue) {
        OppoLog.d(TAG, "read: " + key);
        long value = mPref.getLong(key, defaultValue);
        return value;
    }

    /**
     * There is no one-argument form, so the caller always supplies the value returned for a
     * missing key.
     */
    public Set<String> readStringSet(String key, Set<String> defaultValue) {
        OppoLog.d(TAG, "read: " + key);
        Set<String> value = mPref.getStringSet(key, defaultValue);
        return value;
    }
    
    /**
     * Commits synchronously like writePref, but unlike the other accessors it writes nothing to
     * the log.
     */
    public void remove(String key) {
        Editor editor = mPref.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Empties the whole backing file for this type, not only the keys written through this object.
     */
    public void clearAll() {
        OppoLog.d(TAG, "clearAll");
        Editor e = mPref.edit();
        e.clear();
        e.commit();
    }

    /**
     * Despite its name, this returns nothing; it logs each stored key and value at debug level,
     * one line per entry, in the map's iteration order.
     */
    public void toStringForTest() {
        Map<String, ?> map = mPref.getAll();
        Iterator<String> keys = map.keySet().iterator();
        OppoLog.d(TAG, "toString: ");
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = map.get(key);
            OppoLog.d(TAG, key + " : " + value.toString());
        }
    }
}
