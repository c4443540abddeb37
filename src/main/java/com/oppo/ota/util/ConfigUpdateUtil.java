/*
 * Holds OTA tuning values and refreshes them from versioned XML supplied by the rom update
 * provider. These values cover alarm delays, check counts, auto-download and auto-install windows,
 * space limits, odex settings, data-network notify intervals and report limits. A caller starts
 * one of two background threads, and each thread asks getDataFromProvider for one filter's XML,
 * which comes back only when its version is higher than the one last stored in shared preferences.
 * parserConfigXmlValue then walks that XML; for each known element it either sets a field through
 * an update method or writes a preference at once. For the alarm-time filter, writeDelayTimeList
 * afterwards copies every field into the default and status preference stores, while the getters
 * return only the in-memory fields of the single lazily created instance.
 */
package com.oppo.ota.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.oppo.ota.db.AbstractSharePref;
import com.oppo.ota.db.SharedPrefHelper;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Every field starts at a built-in default, so until a newer config has been parsed in this
 * process the getters and writeDelayTimeList report those defaults.
 */
public class ConfigUpdateUtil {
    private static final String TAG = "ConfigUpdateUtil";
    /**
     * Because this is true, writeDelayTimeList logs every value it is about to persist on each
     * run.
     */
    private static final boolean DEBUG = true;

    /**
     * Rows of this table are selected by a filtername column, and each row supplies a version
     * number and an XML payload through the two column names below.
     */
    private static final Uri CONTENT_URI = Uri.parse("content://com.nearme.romupdate.provider.db/update_list");
    private static final String COLUMN_NAME_VERSION = "version";
    private static final String COLUMN_NAME_XML = "xml";

    /**
     * The two list element names are matched but their text is never read; any child elements
     * inside them are still visited by the parser loop on its own.
     */
    private static final String TAG_DOWNLOAD_DELAY_ALARM_LIST = "DownloadDelayAlarm";
    private static final String TAG_INSTALL_DELAY_ALARM_LIST = "InstallDelayAlarm";
    /**
     * Each single-alarm element carries one integer that is parsed inside parserConfigXmlValue
     * itself, so non-numeric text there stops the rest of the parse.
     */
    private static final String TAG_DOWNLOAD_DELAY_ALARM = "DownloadDelaySingleAlarm";
    private static final String TAG_INSTALL_DELAY_ALARM = "InstallDelaySingleAlarm";
    private static final String TAG_QUERY_CHECK_UPDATE_TIME = "QueryUpdateTime";
    private static final String TAG_WX_BBS_SWITCH = "WxBbsSwitch";
    private static final String TAG_OTA_STATE_TRACK_BEGIN_DELAY_TIME = "otaStateTrackTime";
    private static final String TAG_UPGRADE_SWITCH = "UpgradeSwitch";
    /**
     * Besides naming an XML element, this is the status-preference key under which the force-show
     * interval is stored in milliseconds.
     */
    public static final String FORCE_SHOW_MARK_TIME_TAG = "force_show_mark_time";
    /**
     * These disable tags, together with the private low-storage one below, hold integers that are
     * written straight to default preferences during parsing instead of being kept in fields.
     */
    public static final String DISABLE_OTA_INSTALL_CHECK_TAG = "disable_ota_install_check_tag";
    public static final String DISABLE_COMPABILITY_DIALOG_TAG = "disable_compability_dialog_tag";
    private static final String DISABLE_LOW_STORAGE_STRATEGY_TAG = "disable_low_storage_strategy_tag";
    /**
     * Volatile lets the unsynchronized first check in getInstance see a fully built instance
     * published by another thread.
     */
    private static volatile ConfigUpdateUtil sConfigUpdateUtil = null;
    /**
     * Separates the auto-install "start#end" pair and the entries of the special odex list;
     * String.split reads it as a regex, where '#' has no special meaning.
     */
    public static final String STR_SPLIT = "#";

    /**
     * These are element names of the upgrade-testing notify XML; the title and content ones are
     * suffixes appended to a locale string or to "en", for example "en" + "-title" gives
     * "en-title".
     */
    public static final String OTA_UPGRADE_TESTING_NOTIFY_VERSION = "notify-version";
    public static final String OTA_UPGRADE_TESTING_NOTIFY_DATE_BEGIN = "date-begin";
    public static final String OTA_UPGRADE_TESTING_NOTIFY_DATE_END = "date-end";
    public static final String OTA_UPGRADE_TESTING_NOTIFY_TITLE = "-title";
    public static final String OTA_UPGRADE_TESTING_NOTIFY_CONTENT = "-content";
    public static final String OTA_UPGRADE_TESTING_NOTIFY_RED_DOT = "red-dot";

    /**
     * The single delay values start at 1, the same value as the NOTIFY_*_TIME_DEFAULT constants
     * below.
     */
    private int mDownloadDelayAlarm = 1;
    private int mInstallDelayAlarm = 1;
    private Context mContext = null;
    /**
     * These are comma-separated delay lists kept as plain strings and written unchanged to the
     * default preference store.
     */
    private String mDownloadDelayAlarmList = "1,3,9,15,30";
    private String mInstallDelayAlarmList = "1,2,4,8,15";
    /**
     * This starts at 3, matching DEFAULT_OTA_CHECK_UPDATE_COUNT, which is the fallback used when
     * the config text does not parse.
     */
    private int mUpdateTime = 3;
    /**
     * 3 * 86,400,000 = 259,200,000 ms; the product is computed in int arithmetic but stays within
     * the int range.
     */
    private long mForceShowMarkTime = 3 * (24 * 60 * 60 * 1000);// 3 days

    public static final String NOTIFY_DOWNLOAD_ALARM_TIME_LIST = "1,3,9,15,30";
    public static final int NOTIFY_DOWNLOAD_ALARM_TIME_DEFAULT = 1;
    public static final String NOTIFY_INSTALL_ALARM_TIME_LIST = "1,2,4,8,15";
    public static final int NOTIFY_INSTALL_ALARM_TIME_DEFAULT = 1;

    /**
     * The two list keys go to the default preference store and the two single-time keys go to the
     * status store, as writeDelayTimeList shows.
     */
    public static final String DOWNLOAD_DELAY_TIME = "com.oppo.ota.download_delay_single_time";
    public static final String INSTALL_DELAY_TIME = "com.oppo.ota.install_delay_single_time";
    public static final String DOWNLOAD_DELAY_TIME_LISTS = "com.oppo.ota.download_delay_time_lists";
    public static final String INSTALL_DELAY_TIME_LISTS = "com.oppo.ota.install_delay_time_lists";
    /**
     * The update-count key is written by writeDelayTimeList, while the bbs-switch key is written
     * directly while parsing and read back by getBbsSwitch.
     */
    public static final String QUERY_OTA_CHECK_UPDATE_TIME = "ota_check_update_time";
    public static final String QUERY_OTA_CHECK_BBS_SWITCH = "ota_check_bbs_switch";

    /**
     * These are the two filter names passed to getDataFromProvider; each one also becomes part of
     * its own stored version key, so the two configs advance their versions separately.
     */
    public static final String OTA_UPGRADE_TESTING_NOTIFY = "sys_ota_upgrade_testing_notify";
    public static final String OTA_ALARM_TIME_LIST_KEY = "sys_ota_alarmtime_list";

    public static final int DEFAULT_OTA_CHECK_UPDATE_COUNT = 3;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000; the L suffix makes every product with this constant long
     * arithmetic.
     */
    public static final long ONE_DAY_TIME_IN_MILLS = 24 * 60 * 60 * 1000L;
    public static final long DEFAULT_FORCE_SHOW_MARK_TIME = 3 * ONE_DAY_TIME_IN_MILLS;
    public static final String OTA_STATE_TRACK_BEGIN_DELAY_TIME = "ota_state_track_begin_delay_time";
    public static final int DEFAULT_OTA_STATE_TRACK_BEGIN_DELAY_TIME = 3;
    public static final int DEFAULT_BBS_SWITCH = 0;
    public static final int DEFAULT_ENABLE_OTA_INSTALL_CHECK = 0;
    public static final int DEFAULT_ENABLE_COMPABILITY_DIALOG = 0;

    public static final String DATA_NETWORK_FIRST_NOTIFY_INTERVAL_TAG = "dataNetworkFirstNotifyTag";
    /**
     * 7 * 86,400,000 = 604,800,000 ms, and the same value is used for the next-notify and
     * auto-download defaults.
     */
    public static final long DEFAULT_NETWORK_FIRST_NOTIFY_INTERVAL = 7 * ONE_DAY_TIME_IN_MILLS;
    public static final String DATA_NETWORK_NEXT_NOTIFY_INTERVAL_TAG = "dataNetworkNextNotifyTimeTag";
    public static final long DEFAULT_NETWORK_NEXT_NOTIFY_INTERVAL = 7 * ONE_DAY_TIME_IN_MILLS;
    public static final long DEFAULT_NETWORK_AUTO_DOWNLOAD_INTERVAL = 7 * ONE_DAY_TIME_IN_MILLS;
    public static final String DATA_NETWORK_NOTIFY_COUNT_TAG = "dataNetworkNextCountTag";
    public static final int DEFAULT_NETWORK_NOTIFY_COUNT = 1;
    public static final String CLOSE_DATA_NOTIFY_FEATURE_TAG = "close_data_notify_feature_tag";
    public static final int DEFAULT_CLOSE_DATA_NOTIFY_FEATURE = 0;
    public static final String CLOSE_DATA_NOTIFY_FEATURE_EXP_TAG = "close_data_notify_feature_exp_tag";
    public static final int DEFAULT_CLOSE_DATA_NOTIFY_EXP_FEATURE = 0;
    public static final String DATA_NETWORK_AUTO_DOWNLOAD_INTERVAL_TAG = "data_network_auto_download_interval_tag";
    public static final String OTA_AUTO_DOWNLOAD_INTERVAL_TAG = "ota_auto_download_interval_tag";
    /**
     * 8 * 3,600,000 = 28,800,000 ms, which is the unit updateOtaAutoDownloadInterval produces from
     * an hour count.
     */
    public static final long DEFAULT_OTA_AUTO_DOWNLOAD_INTERVAL = 8 * 60 * 60 * 1000L;
    public static final String OTA_AUTO_DOWNLOAD_USE_HTTP_TAG = "ota_auto_download_use_http_tag";
    public static final int DEFAULT_OTA_AUTO_DOWNLOAD_USE_HTTP = 0;
    public static final String OTA_CLOSE_PATCH_TAG = "ota_close_patch_tag";
    public static final int DEFAULT_OTA_CLOSE_PATCH_TAG = 0;
    public static final String OTA_CLOSE_ODEX_TAG = "ota_close_odex_tag";
    /**
     * Unlike the close-patch default of 0, the close-odex default is 1, and the update methods
     * fall back to these two values when their text does not parse.
     */
    public static final int DEFAULT_OTA_CLOSE_ODEX_TAG = 1;
    public static final String OTA_AUTO_INSTALL_TIME_TAG = "ota_auto_install_time_tag";
    public static final int DEFAULT_OTA_AUTO_INSTALL_START_TIME = 2;
    public static final int DEFAULT_OTA_AUTO_INSTALL_END_TIME = 4;
    /**
     * This is the string form of the 2 and 4 defaults, in the same "start#end" shape that
     * writeDelayTimeList stores.
     */
    public static final String DEFAULT_OTA_AUTO_INSTALL_TIME = "2#4";
    public static final String OTA_USE_TEST_SERVER_TAG = "ota_use_test_server_tag";
    public static final int DEFAULT_OTA_USE_TEST_SERVER = 0;
    public static final String OTA_ALL_DOWNLOAD_SPACE_TAG = "ota_all_download_space_tag";
    /**
     * Both download-space fields fall back to -1 whenever the config value is zero, negative or
     * not a number.
     */
    public static final int DEFAULT_OTA_DOWNLOAD_SPACE = -1;
    public static final String OTA_PATCH_DOWNLOAD_SPACE_TAG = "ota_patch_download_space_tag";
    public static final String OTA_PATCH_SPACE_TAG = "ota_patch_space_tag";
    /**
     * 500 * 1024 * 1024 = 524,288,000, evaluated as int before widening to long, and it fits in
     * the int range.
     */
    public static final long DEFAULT_OTA_PATCH_SPACE = 500 * 1024 * 1024;
    public static final String OTA_ODEX_SPACE_TAG = "ota_odex_space_tag";
    public static final long DEFAULT_OTA_ODEX_SPACE = 500 * 1024 * 1024;
    public static final String OTA_SPECIAL_ODEX_LIST_TAG = "ota_special_odex_list_tag";
    /**
     * This holds two package names joined by '#', a shape that updateOtaSpecialOdexList also
     * requires of any replacement value.
     */
    public static final String DEFAULT_OTA_SPECIAL_ODEX_LIST = "com.tencent.mm#com.tencent.mobileqq";
    public static final String OTA_SPECIAL_ODEX_TYPE_TAG = "ota_special_odex_type_tag";
    public static final String DEFAULT_OTA_SPECIAL_ODEX_TYPE = "speed";
    public static final String OTA_COMMON_ODEX_TYPE_TAG = "ota_common_odex_type_tag";
    public static final String DEFAULT_OTA_COMMON_ODEX_TYPE = "interpret-only";

    /**
     * These intervals are held in milliseconds, while the config supplies them as day counts that
     * the update methods convert.
     */
    private long mDataNetWorkFirstNotifyInterval = DEFAULT_NETWORK_FIRST_NOTIFY_INTERVAL;
    private long mDataNetWorkNextNotifyInterval = DEFAULT_NETWORK_NEXT_NOTIFY_INTERVAL;
    private int mDataNetWorkNotifyCount = DEFAULT_NETWORK_NOTIFY_COUNT;
    private int mCloseDataNotifyFeature = DEFAULT_CLOSE_DATA_NOTIFY_FEATURE;
    private int mCloseDataNotifyExpFeature = DEFAULT_CLOSE_DATA_NOTIFY_EXP_FEATURE;
    private long mDataNetWorkAutoDownloadInterval = DEFAULT_NETWORK_AUTO_DOWNLOAD_INTERVAL;

    private int mClosePatch = DEFAULT_OTA_CLOSE_PATCH_TAG;
    private int mCloseOdex = DEFAULT_OTA_CLOSE_ODEX_TAG;
    private long mAutoDownloadInterval = DEFAULT_OTA_AUTO_DOWNLOAD_INTERVAL;
    private int mAutoDownloadUseHttp = DEFAULT_OTA_AUTO_DOWNLOAD_USE_HTTP;
    private int mAutoInstallStart = DEFAULT_OTA_AUTO_INSTALL_START_TIME;
    private int mAutoInstallend = DEFAULT_OTA_AUTO_INSTALL_END_TIME;
    private int mOtaUseTestServer = DEFAULT_OTA_USE_TEST_SERVER;
    private long mOtaAllDownloadSpace = DEFAULT_OTA_DOWNLOAD_SPACE;
    private long mOtaPatchDownloadSpace = DEFAULT_OTA_DOWNLOAD_SPACE;
    private long mOtaPatchSpace = DEFAULT_OTA_PATCH_SPACE;
    private long mOtaOdexSpace = DEFAULT_OTA_ODEX_SPACE;
    private int mOtaStateTrackBeginDelayTime = DEFAULT_OTA_STATE_TRACK_BEGIN_DELAY_TIME;

    /**
     * These three are static, so the instance update methods change class-wide values that
     * writeDelayTimeList later reads.
     */
    private static String mOtaSpeicalOdexList = DEFAULT_OTA_SPECIAL_ODEX_LIST;
    private static String mOtaSpeicalOdexType = DEFAULT_OTA_SPECIAL_ODEX_TYPE;
    private static String mOtaCommonOdexType = DEFAULT_OTA_COMMON_ODEX_TYPE;

    /**
     * Scan repair config tags
     */
    public static final String OTA_TRIGGER_REPORT_DATA_TAG = "ota_trigger_report_data_tag";
    /**
     * Element names for the scan-repair values, each of which is parsed inside
     * parserConfigXmlValue.
     */
    public static final String OTA_MIDDLE_DATA_TYPE_LIMIT_TAG = "ota_middle_data_type_limit_tag";
    public static final String OTA_SMALL_DATA_TYPE_LIMIT_TAG = "ota_small_data_type_limit_tag";
    public static final long DEFAULT_TRIGGER_REPORT_DATA_INTERVAL = 7 * ONE_DAY_TIME_IN_MILLS;
    public static final long DEFAULT_OTA_MIDDLE_DATA_TYPE_LIMIT = 200L;
    public static final long DEFAULT_OTA_SMALL_DATA_TYPE_LIMIT = 100L;

    /**
     * This is held in milliseconds, while the config element supplies a day count.
     */
    private static long mOtaTriggerReport = DEFAULT_TRIGGER_REPORT_DATA_INTERVAL;
    private static long mMiddleDataTypeLimit = 200L;
    private static long mSmallDataTypeLimit = 100L;
    /**
     * The constructor is private, so getInstance is the only place an instance is created.
     */
    private ConfigUpdateUtil(Context context) {
        mContext = context;
    }

    /**
     * This stores the value as given; the text was already run through Long.parseLong in the
     * parser, where bad input throws to the parser's outer catch.
     */
    private void updateMiddleDataTypeLimit(long value) {
        mMiddleDataTypeLimit = value;
    }

    private void updateSmallDataTypeLimit(long value) {
        mSmallDataTypeLimit = value;
    }

    /**
     * An int day count times a long constant gives a long, so 7 becomes 604,800,000 with no int
     * overflow for large counts.
     */
    private void updateOtaTriggerReport(int value) {
        try {
            mOtaTriggerReport = value * ONE_DAY_TIME_IN_MILLS;
        } catch (NumberFormatException nfe) {
            mOtaTriggerReport = DEFAULT_TRIGGER_REPORT_DATA_INTERVAL;
            OppoLog.i(TAG, "failed parsing value " + nfe);
        }
    }

    /**
     * This uses double-checked locking, so only the first caller's Context is kept and the Context
     * passed by any later call is ignored.
     */
    public static ConfigUpdateUtil getInstance(Context context) {
        if (sConfigUpdateUtil == null) {
            synchronized (ConfigUpdateUtil.class) {
                if (sConfigUpdateUtil == null) {
                    sConfigUpdateUtil = new ConfigUpdateUtil(context);
                }
            }
        }
        return sConfigUpdateUtil;
    }

    /**
     * A new thread starts on every call, so the fields and preferences change asynchronously, and
     * this method returns before the provider has been read.
     */
    public void updateDelayTimeList() {
        UpdateDelayTimeListRunnable pUpdateDelayTimeListRunnable = new UpdateDelayTimeListRunnable();
        Thread thread = new Thread(pUpdateDelayTimeListRunnable);
        thread.start();
    }

    /**
     * Like the other getters, this returns the in-memory field, which holds its default until a
     * parse in this process has replaced it.
     */
    public String getDownloadDelayAlarmList() {
        return mDownloadDelayAlarmList;
    }

    public int getDownloadDelayAlarm() {
        return mDownloadDelayAlarm;
    }

    public String getInstallDelayAlarmList() {
        return mInstallDelayAlarmList;
    }

    public int getInstallDelayAlarm() {
        return mInstallDelayAlarm;
    }

    public int getUpdateTime() {
        return mUpdateTime;
    }

    /*
     * Reads the config xml for the given filter name from the rom update provider;
     * returns null unless its version is newer than the last one seen.
     */
    private String getDataFromProvider(String applicationPackageName) {
        String strXml = null;
        Cursor cursor = null;
        try {
            String projection[] = { COLUMN_NAME_VERSION, COLUMN_NAME_XML };
            // The selection binds the filter name as an argument, and the sort order is left to
            // the provider.
            cursor = mContext.getContentResolver().query(CONTENT_URI, projection,
                    "filtername=?", new String[] { applicationPackageName }, null);

            // A null or empty cursor is logged, and strXml stays null, so the method returns null.
            if (cursor != null && cursor.getCount() > 0) {
                // Store the current version got from the provider
                int iVersionCode = 0;

                int iVersionIndex = cursor.getColumnIndex(COLUMN_NAME_VERSION);
                int iStrXmlindex = cursor.getColumnIndex(COLUMN_NAME_XML);
                // This moves from before the first row to the first row; if several rows match the
                // filter, only the first one is read.
                cursor.moveToNext();
                strXml = cursor.getString(iStrXmlindex);
                iVersionCode = cursor.getInt(iVersionIndex);
                AbstractSharePref sharedPref = SharedPrefHelper.getHelper().getDefaultSharedPref();
                // The key combines the Android version, the OS version and the filter name, so
                // after either version changes the stored value starts at 0 and any positive
                // provider version is accepted.
                String savekey = CommonUtil.getAndroidVerison() + "_" + CommonUtil.getColorOSVersion()
                        + "_romupdate_xml_version_" + applicationPackageName;
                int lastVersion = sharedPref.readInt(savekey, 0);
                // For example, with 5 stored, a provider version of 6 is written and its XML
                // returned, while a provider version of 5 returns null.
                if (iVersionCode > lastVersion) {
                    // The version is recorded before the caller parses the XML, so this same
                    // version is not returned again even if parsing later stops part way.
                    sharedPref.writePref(savekey, iVersionCode);
                } else {
                    return null;
                }
            } else {
                OppoLog.w(TAG, "The Filtrate app cursor is null !!!");
            }
        } catch (Exception e) {
            OppoLog.w(TAG, "We can not get Filtrate app data from provider,because of " + e);
            return null;
        } finally {
            // Finally closes the cursor on every exit path, including the early null return for an
            // old version.
            if (cursor != null) {
                cursor.close();
            }
        }

        return strXml;
    }

    /**
     * This is an inner class, so it reads and writes the enclosing singleton's fields and Context.
     */
    public class UpdateDelayTimeListRunnable implements Runnable {
        @Override
        public void run() {
            OppoLog.d(TAG, "update delay time list");
            String strXml = getDataFromProvider(OTA_ALARM_TIME_LIST_KEY);
            if (strXml != null) {
                parserConfigXmlValue(strXml);
                // Preferences are written only when newer XML arrived; writeDelayTimeList runs
                // even if parsing stopped early, so any values applied before the stop are stored.
                writeDelayTimeList(mContext);
            }
        }

    }

    /**
     * This parses the notify filter's XML but does not call writeDelayTimeList, so any fields it
     * changes are not persisted by this runnable; its notify values are written to preferences
     * during parsing.
     */
    public class UpdateNotifyRunnable implements Runnable {
        @Override
        public void run() {
            OppoLog.d(TAG, "update upgrade testing notify!");
            String strXml = getDataFromProvider(OTA_UPGRADE_TESTING_NOTIFY);
            if (strXml != null) {
                parserConfigXmlValue(strXml);
            }
        }

    }

    /**
     * The list string is stored without any check of its format.
     */
    private void updateDownloadDelayAlarmList(String value) {
        try {
            mDownloadDelayAlarmList = value;
        } catch (NumberFormatException nfe) {
            mDownloadDelayAlarmList = NOTIFY_DOWNLOAD_ALARM_TIME_LIST;
            OppoLog.i(TAG, "failed parsing value " + nfe);
        }
    }

    /**
     * This receives an int the parser has already converted, so non-numeric text fails before
     * reaching it.
     */
    private void updateDownloadDelayAlarm(int value) {
        try {
            mDownloadDelayAlarm = value;
        } catch (NumberFormatException nfe) {
            mDownloadDelayAlarm = NOTIFY_DOWNLOAD_ALARM_TIME_DEFAULT;
            OppoLog.i(TAG, "failed parsing value " + nfe);
        }
    }

    private void updateInstallDelayAlarmList(String value) {
        try {
            mInstallDelayAlarmList = value;
        } catch (NumberFormatException nfe) {
            mInstallDelayAlarmList = NOTIFY_INSTALL_ALARM_TIME_LIST;
            OppoLog.i(TAG, "failed parsing value " + nfe);
        }
    }

    private void updateInstallDelayAlarm(int value) {
        try {
            mInstallDelayAlarm = value;
        } catch (NumberFormatException nfe) {
            mInstallDelayAlarm = NOTIFY_INSTALL_ALARM_TIME_DEFAULT;
            OppoLog.i(TAG, "failed parsing value " + nfe);
        }
    }

    /**
     * For example, "5" gives 5, while "x" or an empty string gives the default of 3.
     */
    private void updateQueryOtaUpdateTime(String value) {
        try {
            mUpdateTime = Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            mUpdateTime = DEFAULT_OTA_CHECK_UPDATE_COUNT;
            OppoLog.i(TAG, "failed parsing value " + nfe);
        }
    }

    /**
     * Converts a day count to milliseconds, so "2" gives 2 * 86,400,000 = 172,800,000 and
     * unparseable text gives the three-day default.
     */
    private void updateForceShowMarkTime(String value) {
        try {
            mForceShowMarkTime = Integer.parseInt(value) * ONE_DAY_TIME_IN_MILLS;
        } catch (NumberFormatException nfe) {
            mForceShowMarkTime = DEFAULT_FORCE_SHOW_MARK_TIME;
            OppoLog.i(TAG, "failed parsing value " + nfe);
        }
    }

    /**
     * This starts a thread for the notify filter, and like updateDelayTimeList it returns before
     * the provider is read.
     */
    public void updateUpgradeTestingNotify() {
        UpdateNotifyRunnable pUpdateNotifyRunnable = new UpdateNotifyRunnable();
        Thread thread = new Thread(pUpdateNotifyRunnable);
        thread.start();
    }

    /**
     * The parsed integer is stored as given, for example "1" or "0", and unparseable text falls
     * back to 0.
     */
    private void updateOpenOtaPatchValue(String value) {
        try {
            mClosePatch = Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            mClosePatch = DEFAULT_OTA_CLOSE_PATCH_TAG;
            OppoLog.d(TAG, "failed parsing value " + nfe);
        }
    }

    /**
     * Unparseable text falls back to 1 here, unlike the patch value, which falls back to 0.
     */
    private void updateOpenOtaOdexValue(String value) {
        try {
            mCloseOdex = Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            mCloseOdex = DEFAULT_OTA_CLOSE_ODEX_TAG;
            OppoLog.d(TAG, "failed parsing value " + nfe);
        }
    }

    /**
     * Converts an hour count to milliseconds, so "12" gives 43,200,000; the 60L factor keeps the
     * product long.
     */
    private void updateOtaAutoDownloadInterval(String value) {
        try {
            mAutoDownloadInterval = Integer.parseInt(value) * 60L * 60L * 1000L;
        } catch (NumberFormatException nfe) {
            mAutoDownloadInterval = DEFAULT_OTA_AUTO_DOWNLOAD_INTERVAL;
            OppoLog.d(TAG, "failed parsing value " + nfe);
        }
    }

    private void updateOtaAutoDownloadUseHttp(String value) {
        try {
            mAutoDownloadUseHttp = Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            mAutoDownloadUseHttp = DEFAULT_OTA_AUTO_DOWNLOAD_USE_HTTP;
            OppoLog.d(TAG, "failed parsing value " + nfe);
        }
    }

    /**
     * For example, "2#4" gives 2 and 4, "5#3" fails the range check, "3" fails the format check,
     * and "a#4" fails to parse; every failure restores both defaults of 2 and 4.
     */
    private void updateAutoInstallRange(String value) {
        try {
            if (value.contains(STR_SPLIT)) {
                // Only the first two parts are used, so "1#3#9" gives 1 and 3, while "#4" fails
                // because the empty first part does not parse.
                String[] str_time = value.split(STR_SPLIT);
                mAutoInstallStart = Integer.parseInt(str_time[0]);
                mAutoInstallend = Integer.parseInt(str_time[1]);
                // Both fields have already been assigned by this point, so the catch must reset
                // both of them rather than leave a rejected pair in place.
                if (mAutoInstallStart < 0 || mAutoInstallend < 0) {
                    throw new Exception("negative error!");
                } else if (mAutoInstallStart >= mAutoInstallend) {
                    throw new Exception("range error!");
                } else if (mAutoInstallend - mAutoInstallStart < 1) {
                    throw new Exception("differ error!");
                }
            } else {
                throw new Exception("format error");
            }
        } catch (Exception e) {
            OppoLog.d(TAG, "failed parsing value " + e);
            mAutoInstallStart = DEFAULT_OTA_AUTO_INSTALL_START_TIME;
            mAutoInstallend = DEFAULT_OTA_AUTO_INSTALL_END_TIME;
        }
    }

    /**
     * The parsed integer is stored as given, and unparseable text falls back to 0.
     */
    private void updateOtaUseTestServer(String value) {
        try {
            mOtaUseTestServer = Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            OppoLog.d(TAG, "failed parsing value " + nfe);
            mOtaUseTestServer = DEFAULT_OTA_USE_TEST_SERVER;
        }
    }

    /**
     * For example, "0", "-5" and "abc" all end as -1, while "1024" is kept.
     */
    private void updateOtaAllDownloadSpace(String value) {
        try {
            mOtaAllDownloadSpace = Long.parseLong(value);
            if (mOtaAllDownloadSpace <= 0) {
                throw new Exception("error all number!");
            }
        } catch (Exception e) {
            OppoLog.d(TAG, "failed parsing value " + e);
            mOtaAllDownloadSpace = DEFAULT_OTA_DOWNLOAD_SPACE;
        }
    }

    private void updateOtaPatchDownloadSpace(String value) {
        try {
            mOtaPatchDownloadSpace = Long.parseLong(value);
            if (mOtaPatchDownloadSpace <= 0) {
                throw new Exception("error patch number!");
            }
        } catch (Exception e) {
            OppoLog.d(TAG, "failed parsing value " + e);
            mOtaPatchDownloadSpace = DEFAULT_OTA_DOWNLOAD_SPACE;
        }
    }

    /**
     * Any parsed long is kept here, including zero or a negative number; only text that does not
     * parse falls back to 524,288,000.
     */
    private void updateOtaPatchSpace(String value) {
        try {
            mOtaPatchSpace = Long.parseLong(value);
        } catch (NumberFormatException nfe) {
            OppoLog.d(TAG, "failed parsing value " + nfe);
            mOtaPatchSpace = DEFAULT_OTA_PATCH_SPACE;
        }
    }

    /**
     * This works like updateOtaPatchSpace: any parsed long is kept, and unparseable text falls
     * back to the 500 * 1024 * 1024 default.
     */
    private void updateOtaOdexSpace(String value) {
        try {
            mOtaOdexSpace = Long.parseLong(value);
        } catch (NumberFormatException nfe) {
            OppoLog.d(TAG, "failed parsing value " + nfe);
            mOtaOdexSpace = DEFAULT_OTA_ODEX_SPACE;
        }
    }

    /**
     * For example, "a#b" is kept, while a single name with no '#' is replaced by the two-entry
     * default.
     */
    private void updateOtaSpecialOdexList(String value) {
        try {
            if (value.contains(STR_SPLIT)) {
                mOtaSpeicalOdexList = value;
            } else {
                throw new Exception("format error");
            }
        } catch (Exception e) {
            OppoLog.d(TAG, "failed parsing value " + e);
            mOtaSpeicalOdexList = DEFAULT_OTA_SPECIAL_ODEX_LIST;
        }
    }

    /**
     * The string is stored as given, so an empty element sets an empty type.
     */
    private void updateOtaSpecialOdexType(String value) {
        try {
            mOtaSpeicalOdexType = value;
        } catch (Exception e) {
            OppoLog.d(TAG, "failed parsing value " + e);
            mOtaSpeicalOdexType = DEFAULT_OTA_SPECIAL_ODEX_TYPE;
        }
    }

    /**
     * This behaves like updateOtaSpecialOdexType, storing any string, including an empty one, for
     * the common odex type.
     */
    private void udpateOtaCommonOdexType(String value) {
        try {
            mOtaCommonOdexType = value;
        } catch (Exception e) {
            OppoLog.d(TAG, "failed parsing value " + e);
            mOtaCommonOdexType = DEFAULT_OTA_COMMON_ODEX_TYPE;
        }
    }

    /**
     * Reads from the default preference store and returns 0 if no switch value has ever been
     * written.
     */
    public int getBbsSwitch() {
        AbstractSharePref sharedPref = SharedPrefHelper.getHelper().getDefaultSharedPref();
        int BbsSwitch = sharedPref.readInt(QUERY_OTA_CHECK_BBS_SWITCH, DEFAULT_BBS_SWITCH);
        return BbsSwitch;
    }

    /**
     * Writes the preference at once instead of a field; unparseable text is only logged, so any
     * earlier stored value stays.
     */
    private void updateBbsSwitchValue(String value) {
        try {
            OppoLog.d(TAG, "set wx bbs switch " + value);
            int iBbsSwitch = Integer.parseInt(value);
            AbstractSharePref sharedPref = SharedPrefHelper.getHelper().getDefaultSharedPref();
            sharedPref.writePref(QUERY_OTA_CHECK_BBS_SWITCH, iBbsSwitch);
        } catch (NumberFormatException nfe) {
            OppoLog.d(TAG, "failed parsing bbs value " + nfe);
        }
    }

    private void parserConfigXmlValue(String xml) {
        // Null or empty input leaves every field and preference untouched.
        if (xml == null || xml.isEmpty()) {
            return;
        }
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            StringReader reader = new StringReader(xml);
            parser.setInput(reader);
            String value = null;
            // Moves to the root start tag, so the loop's first next() steps past the root and its
            // name is never dispatched.
            parser.nextTag();
            while (true) {
                // nextText in a branch consumes the element's text up to its end tag, so the
                // following next() continues with the next sibling or child.
                int event = parser.next();
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (TAG_DOWNLOAD_DELAY_ALARM_LIST.equals(name)) {
                        // list tags are ignored
                    } else if (TAG_INSTALL_DELAY_ALARM_LIST.equals(name)) {
                        // list tags are ignored
                    } else if (TAG_DOWNLOAD_DELAY_ALARM.equals(name)) {
                        // An empty element yields an empty string rather than null, and
                        // Integer.parseInt rejects it, which ends the parse.
                        value = parser.nextText();
                        if (value != null) {
                            // A NumberFormatException here jumps to the outer catch, so later
                            // elements are skipped while elements already handled keep their
                            // values.
                            updateDownloadDelayAlarm(Integer.parseInt(value));
                        } else {
                            updateDownloadDelayAlarm(1);
                        }
                    } else if (TAG_INSTALL_DELAY_ALARM.equals(name)) {
                        value = parser.nextText();
                        if (value != null) {
                            updateInstallDelayAlarm(Integer.parseInt(value));
                        } else {
                            updateInstallDelayAlarm(1);
                        }
                    } else if (TAG_QUERY_CHECK_UPDATE_TIME.equals(name)) {
                        value = parser.nextText();
                        if (value != null) {
                            // String-taking update methods such as this one catch bad text
                            // themselves and fall back to a default, so parsing continues.
                            updateQueryOtaUpdateTime(value);
                        }
                    } else if (TAG_WX_BBS_SWITCH.equals(name)) {
                        value = parser.nextText();
                        if (value != null) {
                            // Writes the bbs switch to preferences immediately, during parsing.
                            updateBbsSwitchValue(value);
                        }
                    } else if (FORCE_SHOW_MARK_TIME_TAG.equals(name)) {
                        value = parser.nextText();
                        if (value != null) {
                            updateForceShowMarkTime(value);
                        }
                    } else if (TAG_OTA_STATE_TRACK_BEGIN_DELAY_TIME.equals(name)) {
                        value = parser.nextText();
                        if (value != null) {
                            updateOtaStateTrackTime(value);
                        }
                    } else if (DATA_NETWORK_FIRST_NOTIFY_INTERVAL_TAG.equals(name)) {
                        value = parser.nextText();
                        if (value != null) {
                            updateDataNetWorKFirstNotifyInterval(value);
                        }
                    } else if (DATA_NETWORK_NEXT_NOTIFY_INTERVAL_TAG.equals(name)) {
                        value = parser.nextText();
                        if (value != null) {
                            updateDataNetWorKNextNotifyInterval(value);
                        }
                    } else if (DATA_NETWORK_NOTIFY_COUNT_TAG.equals(name)) {
                        value = parser.nextText();
                        if (value != null) {
                            updateDataNetWorKNotifyCount(value);
                        }
                    } else if (CLOSE_DATA_NOTIFY_FEATURE_TAG.equals(name)) {
                        value = parser.nextText();
                        if (value != null) {
                            updateCloseDataNotifyFeature(value);
                        }
                    } else if (CLOSE_DATA_NOTIFY_FEATURE_EXP_TAG.equals(name)) {
                        value = parser.nextText();
                        if (value != null) {
                            updateCloseDataNotifyExpFeature(value);
                        }
                    } else if (DATA_NETWORK_AUTO_DOWNLOAD_INTERVAL_TAG.equals(name)) {
                        value = parser.nextText();
                        if (value != null) {
                            // Integer.valueOf throws out of the loop on bad text, unlike the
                            // string-based interval updates above it.
                            updateDataNetWorkAutoDownloadInterval(Integer.valueOf(value));
                        }
                    } else if (OTA_AUTO_DOWNLOAD_INTERVAL_TAG.equals(name)) {
                        value = parser.nextText();
                        if (value != null) {
                            updateOtaAutoDownloadInterval(value);
                        }
                    } else if (OTA_AUTO_DOWNLOAD_USE_HTTP_TAG.equals(name)) {
                        value = parser.nextText();
                        if (value != null) {
                            updateOtaAutoDownloadUseHttp(value);
                        }
                    } else if (OTA_CLOSE_PATCH_TAG.equals(name)) {
                        value = parser.nextText();
                        if (value != null) {
                            updateOpenOtaPatchValue(value);
                        }
                    } else if (OTA_CLOSE_ODEX_TAG.equals(name)) {
                        value = parser.nextText();
                        if (value != null) {
                            updateOpenOtaOdexValue(value);
                        }
                    } else if (OTA_AUTO_INSTALL_TIME_TAG.equals(name)) {
                        value = parser.nextText();
                        if (value != null) {
                            // An invalid range is handled inside updateAutoInstallRange, so a bad
                            // pair resets to 2 and 4 without stopping the parse.
                            updateAutoInstallRange(value);
                        }
                    } else if (OTA_USE_TEST_SERVER_TAG.equals(name)) {
                        value = parser.nextText();
                        if (value != null) {
                            updateOtaUseTestServer(value);
                        }
                    } else if (OTA_ALL_DOWNLOAD_SPACE_TAG.equals(name)) {
                        value = parser.nextText();
                        if (value != null) {
                            updateOtaAllDownloadSpace(value);
                        }
                    } else if (OTA_PATCH_DOWNLOAD_SPACE_TAG.equals(name)) {
                        value = parser.nextText();
                        if (value != null) {
                            updateOtaPatchDownloadSpace(value);
                        }
                    } else if (OTA_PATCH_SPACE_TAG.equals(name)) {
                        value = parser.nextText();
                        if (value != null) {
                            updateOtaPatchSpace(value);
                        }
                    } else if (OTA_ODEX_SPACE_TAG.equals(name)) {
                        value = parser.nextText();
                        if (value != null) {
                            updateOtaOdexSpace(value);
                        }
                    } else if (OTA_SPECIAL_ODEX_LIST_TAG.equals(name)) {
                        value = parser.nextText();
                        if (value != null) {
                            updateOtaSpecialOdexList(value);
                        }
                    } else if (OTA_SPECIAL_ODEX_TYPE_TAG.equals(name)) {
                        value = parser.nextText();
                        if (value != null) {
                            updateOtaSpecialOdexType(value);
                        }
                    } else if (OTA_COMMON_ODEX_TYPE_TAG.equals(name)) {
                        value = parser.nextText();
                        if (value != null) {
                            udpateOtaCommonOdexType(value);
                        }
                    } else if (OTA_TRIGGER_REPORT_DATA_TAG.equals(name)) {
                        value = parser.nextText();
                        if (value != null) {
                            // The day count is converted with Integer.valueOf, so bad text ends
                            // the parse here too.
                            updateOtaTriggerReport(Integer.valueOf(value));
                        }
                    } else if (OTA_MIDDLE_DATA_TYPE_LIMIT_TAG.equals(name)) {
                        value = parser.nextText();
                        if (value != null) {
                            // Long.parseLong runs in the parser, so bad text stops the remaining
                            // elements from being read.
                            updateMiddleDataTypeLimit(Long.parseLong(value));
                        }
                    } else if (OTA_SMALL_DATA_TYPE_LIMIT_TAG.equals(name)) {
                        value = parser.nextText();
                        if (value != null) {
                            updateSmallDataTypeLimit(Long.parseLong(value));
                        }
                    } else if (OTA_UPGRADE_TESTING_NOTIFY_VERSION.equals(name)) {
                        value = parser.nextText();
                        if (value != null) {
                            AbstractSharePref sharedPref = SharedPrefHelper.getHelper().getDefaultSharedPref();
                            // The last applied notify version is kept as a string, read back with
                            // a default of "0".
                            String lv = sharedPref.readString("upgrade_testing_notify_version", "0");
                            // stop parsing when the feature is present or the notify version is not newer
                            if (mContext.getPackageManager().hasSystemFeature("oppo.ota.postdomain.eu")
                                    || Integer.parseInt(value) <= Integer.parseInt(lv)) {
                                OppoLog.d(TAG, "notify nothing");
                                return;
                            }
                            sharedPref.writePref("upgrade_testing_notify_version", value);
                            // Raises the notify flag and clears the stored title and content so
                            // that the title and content elements that follow can refill them.
                            sharedPref.writePref("upgrade_testing_notify_flag", true);
                            sharedPref.writePref("upgrade_testing_notify_title", "");
                            sharedPref.writePref("upgrade_testing_notify_content", "");
                            // This also sets a persistent system property to "true" each time a
                            // newer notify version is accepted.
                            SystemProperties.set("persist.sys.ota.downloaded", String.valueOf(true));
                        }
                    } else if (OTA_UPGRADE_TESTING_NOTIFY_DATE_BEGIN.equals(name)) {
                        value = parser.nextText();
                        if (value != null) {
                            AbstractSharePref sharedPref = SharedPrefHelper.getHelper().getDefaultSharedPref();
                            sharedPref.writePref("upgrade_testing_notify_version_date_begin", value);
                        }
                    } else if (OTA_UPGRADE_TESTING_NOTIFY_DATE_END.equals(name)) {
                        value = parser.nextText();
                        if (value != null) {
                            AbstractSharePref sharedPref = SharedPrefHelper.getHelper().getDefaultSharedPref();
                            sharedPref.writePref("upgrade_testing_notify_version_date_end", value);
                        }
                    } else if ((CommonUtil.getLocale() + OTA_UPGRADE_TESTING_NOTIFY_TITLE).equals(name)) {
                        value = parser.nextText();
                        if (value != null) {
                            AbstractSharePref sharedPref = SharedPrefHelper.getHelper().getDefaultSharedPref();
                            sharedPref.writePref("upgrade_testing_notify_title", value);
                        }
                    } else if ((CommonUtil.getLocale() + OTA_UPGRADE_TESTING_NOTIFY_CONTENT).equals(name)) {
                        value = parser.nextText();
                        if (value != null) {
                            AbstractSharePref sharedPref = SharedPrefHelper.getHelper().getDefaultSharedPref();
                            sharedPref.writePref("upgrade_testing_notify_content", value);
                        }
                    } else if (("en" + OTA_UPGRADE_TESTING_NOTIFY_TITLE).equals(name)) {
                        value = parser.nextText();
                        if (value != null) {
                            AbstractSharePref sharedPref = SharedPrefHelper.getHelper().getDefaultSharedPref();
                            String lv = sharedPref.readString("upgrade_testing_notify_title");
                            // This is a fallback: if "en-title" comes first, it fills the empty
                            // title and the locale title then overwrites it; if the locale title
                            // comes first, this branch leaves it alone.
                            if (TextUtils.isEmpty(lv)) {
                                sharedPref.writePref("upgrade_testing_notify_title", value);
                            }
                        }
                    } else if (("en" + OTA_UPGRADE_TESTING_NOTIFY_CONTENT).equals(name)) {
                        value = parser.nextText();
                        if (value != null) {
                            AbstractSharePref sharedPref = SharedPrefHelper.getHelper().getDefaultSharedPref();
                            String lv = sharedPref.readString("upgrade_testing_notify_content");
                            // This follows the same rule as the title, so the locale content wins
                            // whichever order the two elements appear in.
                            if (TextUtils.isEmpty(lv)) {
                                sharedPref.writePref("upgrade_testing_notify_content", value);
                            }
                        }
                    } else if (OTA_UPGRADE_TESTING_NOTIFY_RED_DOT.equals(name)) {
                        value = parser.nextText();
                        if (value != null) {
                            AbstractSharePref sharedPref = SharedPrefHelper.getHelper().getDefaultSharedPref();
                            // Boolean.parseBoolean gives true only for "true" in any letter case;
                            // any other text, empty included, stores false.
                            sharedPref.writePref("sp_red_dot_flag", Boolean.parseBoolean(value));
                        }
                    } else if (DISABLE_OTA_INSTALL_CHECK_TAG.equals(name)) {
                        value = parser.nextText();
                        OppoLog.d(TAG, "disable_ota_install_check_tag -- value = " + value);
                        if (value != null) {
                            AbstractSharePref sharedPref = SharedPrefHelper.getHelper().getDefaultSharedPref();
                            // Integer.parseInt runs here, so non-numeric text stops the parse, and
                            // the value logged just above may be the only trace of it.
                            sharedPref.writePref("key_disable_ota_install_check", Integer.parseInt(value));
                        }
                    } else if (DISABLE_COMPABILITY_DIALOG_TAG.equals(name)) {
                        value = parser.nextText();
                        OppoLog.d(TAG, "disable_compability_dialog_tag -- value = " + value);

                        if (value != null) {
                            AbstractSharePref sharedPref = SharedPrefHelper.getHelper().getDefaultSharedPref();
                            // Works like the install-check flag above, writing the parsed integer
                            // under the compatibility-dialog key.
                            sharedPref.writePref("key_disable_compability_dialog", Integer.parseInt(value));
                        }
                    } else if (DISABLE_LOW_STORAGE_STRATEGY_TAG.equals(name)) {
                        value = parser.nextText();
                        OppoLog.d(TAG, "disable_low_storage_strategy_tag -- value = " + value);

                        if (value != null) {
                            AbstractSharePref sharedPref = SharedPrefHelper.getHelper().getDefaultSharedPref();
                            // Works like the two disable flags above, writing the parsed integer
                            // under the low-storage-strategy key.
                            sharedPref.writePref("key_disable_low_storage_strategy", Integer.parseInt(value));
                        }
                    }
                }
                // This is checked after dispatch, so the loop ends only when the parser reports
                // the end of input.
                if (event == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
        } catch (NullPointerException e) {
            OppoLog.e(TAG, "failed parsing ", e);
        } catch (NumberFormatException e) {
            OppoLog.e(TAG, "failed parsing ", e);
        } catch (XmlPullParserException e) {
            OppoLog.e(TAG, "failed parsing ", e);
        } catch (IOException e) {
            OppoLog.e(TAG, "failed parsing ", e);
        } catch (IndexOutOfBoundsException e) {
            OppoLog.e(TAG, "failed parsing ", e);
        }
    }

    private void updateOtaStateTrackTime(String value) {
        try {
            // The integer is stored as given, with no unit conversion, and unparseable text falls
            // back to 3.
            mOtaStateTrackBeginDelayTime = Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            mOtaStateTrackBeginDelayTime = DEFAULT_OTA_STATE_TRACK_BEGIN_DELAY_TIME;
            OppoLog.i(TAG, "failed parsing value " + nfe);
        }
    }

    private void updateDataNetWorKFirstNotifyInterval(String value) {
        try {
            // Converts days to milliseconds in long arithmetic, so "7" gives 604,800,000; any
            // exception restores the seven-day default.
            mDataNetWorkFirstNotifyInterval = Integer.parseInt(value) * 24L * 60L * 60L * 1000L;
        } catch (Exception nfe) {
            mDataNetWorkFirstNotifyInterval = DEFAULT_NETWORK_FIRST_NOTIFY_INTERVAL;
            OppoLog.i(TAG, "failed parsing value " + nfe);
        }
    }

    /**
     * Works like the first-notify interval: the day count becomes milliseconds, and failure
     * restores seven days.
     */
    private void updateDataNetWorKNextNotifyInterval(String value) {
        try {
            mDataNetWorkNextNotifyInterval = Integer.parseInt(value) * 24L * 60L * 60L * 1000L;
        } catch (Exception nfe) {
            mDataNetWorkNextNotifyInterval = DEFAULT_NETWORK_NEXT_NOTIFY_INTERVAL;
            OppoLog.i(TAG, "failed parsing value " + nfe);
        }
    }

    private void updateDataNetWorkAutoDownloadInterval(int value) {// value in days, like
        // DEFAULT_NETWORK_AUTO_DOWNLOAD_INTERVAL
        try {
            // The 24L factor makes the product long, so 7 gives 604,800,000 without int overflow.
            mDataNetWorkAutoDownloadInterval = value * 24L * 60L * 60L * 1000L;
        } catch (NumberFormatException nfe) {
            mDataNetWorkAutoDownloadInterval = DEFAULT_NETWORK_AUTO_DOWNLOAD_INTERVAL;
            OppoLog.i(TAG, "failed parsing value " + nfe);
        }
    }

    private void updateDataNetWorKNotifyCount(String value) {
        try {
            // Unparseable text restores a count of 1.
            mDataNetWorkNotifyCount = Integer.parseInt(value);
        } catch (Exception e) {
            OppoLog.i(TAG, "failed parsing value " + e);
            mDataNetWorkNotifyCount = DEFAULT_NETWORK_NOTIFY_COUNT;
        }
    }

    /**
     * This is public, so it can be called outside parsing; it changes only the field, which
     * reaches preferences when writeDelayTimeList next runs.
     */
    public void updateCloseDataNotifyFeature(String value) {
        try {
            mCloseDataNotifyFeature = Integer.parseInt(value);
        } catch (Exception e) {
            OppoLog.i(TAG, "failed parsing value " + e);
            mCloseDataNotifyFeature = DEFAULT_CLOSE_DATA_NOTIFY_FEATURE;
        }
    }

    /**
     * Like updateCloseDataNotifyFeature, this changes only the in-memory field and falls back to 0
     * on bad text.
     */
    public void updateCloseDataNotifyExpFeature(String value) {
        try {
            mCloseDataNotifyExpFeature = Integer.parseInt(value);
        } catch (Exception e) {
            OppoLog.i(TAG, "failed parsing value " + e);
            mCloseDataNotifyExpFeature = DEFAULT_CLOSE_DATA_NOTIFY_EXP_FEATURE;
        }
    }

    /**
     * This writes the current fields, defaults included, so an entry the XML left out is stored
     * with its default or its earlier in-memory value.
     */
    public void writeDelayTimeList(Context context) {
        if (DEBUG) {
            OppoLog.d(TAG, "1.write delay time list");
            OppoLog.d(TAG, "mDownloadDelayAlarmList-->" + mDownloadDelayAlarmList);
            OppoLog.d(TAG, "mInstallDelayAlarmList-->" + mInstallDelayAlarmList);
            OppoLog.d(TAG, "mOtaStateTrackerTime-->" + mOtaStateTrackBeginDelayTime);
            OppoLog.d(TAG, "2.update data strategy control time list");
            OppoLog.d(TAG, "mAutoDownloadInterval-->" + mAutoDownloadInterval);
            OppoLog.d(TAG, "mAutoDownloadUseHttp-->" + mAutoDownloadUseHttp);
            OppoLog.d(TAG, "mClosePatch-->" + mClosePatch);
            OppoLog.d(TAG, "mCloseOdex-->" + mCloseOdex);
            OppoLog.d(TAG, "mAutoInstallStart-->" + mAutoInstallStart);
            OppoLog.d(TAG, "mAutoInstallend-->" + mAutoInstallend);
            OppoLog.d(TAG, "mOtaAllDownloadSpace-->" + mOtaAllDownloadSpace);
            OppoLog.d(TAG, "mOtaPatchDownloadSpace-->" + mOtaPatchDownloadSpace);
            OppoLog.d(TAG, "mOtaPatchSpace-->" + mOtaPatchSpace);
            OppoLog.d(TAG, "mOtaOdexSpace-->" + mOtaOdexSpace);
            OppoLog.d(TAG, "mOtaSpeicalOdexList-->" + mOtaSpeicalOdexList);
            OppoLog.d(TAG, "mOtaSpeicalOdexType-->" + mOtaSpeicalOdexType);
            OppoLog.d(TAG, "mOtaCommonOdexType-->" + mOtaCommonOdexType);
            OppoLog.d(TAG, "mOtaUseTestServer-->" + mOtaUseTestServer);
            OppoLog.d(TAG, "3. update data notify time list");
            OppoLog.d(TAG, "mDataNetWorkFirstNotifyInterval-->" + mDataNetWorkFirstNotifyInterval);
            OppoLog.d(TAG, "mDataNetWorkNextNotifyInterval-->" + mDataNetWorkNextNotifyInterval);
            OppoLog.d(TAG, "mDataNetWorkAutoDownloadInterval-->" + mDataNetWorkAutoDownloadInterval);
            OppoLog.d(TAG, "mDataNetWorkNotifyCount-->" + mDataNetWorkNotifyCount);
            OppoLog.d(TAG, "mCloseDataNotifyFeature-->" + mCloseDataNotifyFeature);
            OppoLog.d(TAG, "4. update ota scan repair list");
            OppoLog.d(TAG, "mOtaTriggerReport-->" + mOtaTriggerReport);
            OppoLog.d(TAG, "mMiddleDataTypeLimit--> " + mMiddleDataTypeLimit);
            OppoLog.d(TAG, "mSmallDataTypeLimit--> " + mSmallDataTypeLimit);
            OppoLog.d(TAG, "mCloseDataNotifyExpFeature--> " + mCloseDataNotifyExpFeature);
        }
        // The default store receives the two delay lists and the update-check count.
        AbstractSharePref defaultSharedPref = SharedPrefHelper.getHelper().getDefaultSharedPref();
        defaultSharedPref.writePref(DOWNLOAD_DELAY_TIME_LISTS, mDownloadDelayAlarmList);
        defaultSharedPref.writePref(INSTALL_DELAY_TIME_LISTS, mInstallDelayAlarmList);
        defaultSharedPref.writePref(QUERY_OTA_CHECK_UPDATE_TIME, mUpdateTime);
        // The status store receives every other field, with intervals in milliseconds and space
        // values as parsed or defaulted.
        AbstractSharePref statusSharedPref = SharedPrefHelper.getHelper().getStatusSharedPref();
        statusSharedPref.writePref(DOWNLOAD_DELAY_TIME, mDownloadDelayAlarm);
        statusSharedPref.writePref(INSTALL_DELAY_TIME, mInstallDelayAlarm);
        statusSharedPref.writePref(FORCE_SHOW_MARK_TIME_TAG, mForceShowMarkTime);
        statusSharedPref.writePref(OTA_STATE_TRACK_BEGIN_DELAY_TIME, mOtaStateTrackBeginDelayTime);
        statusSharedPref.writePref(OTA_AUTO_DOWNLOAD_INTERVAL_TAG, mAutoDownloadInterval);
        statusSharedPref.writePref(OTA_AUTO_DOWNLOAD_USE_HTTP_TAG, mAutoDownloadUseHttp);
        statusSharedPref.writePref(OTA_CLOSE_PATCH_TAG, mClosePatch);
        statusSharedPref.writePref(OTA_CLOSE_ODEX_TAG, mCloseOdex);
        // The window is joined back into "start#end", so the defaults store "2#4".
        statusSharedPref.writePref(OTA_AUTO_INSTALL_TIME_TAG, mAutoInstallStart + STR_SPLIT + mAutoInstallend);
        statusSharedPref.writePref(OTA_ALL_DOWNLOAD_SPACE_TAG, mOtaAllDownloadSpace);
        statusSharedPref.writePref(OTA_PATCH_DOWNLOAD_SPACE_TAG, mOtaPatchDownloadSpace);
        statusSharedPref.writePref(OTA_PATCH_SPACE_TAG, mOtaPatchSpace);
        statusSharedPref.writePref(OTA_ODEX_SPACE_TAG, mOtaOdexSpace);
        statusSharedPref.writePref(OTA_SPECIAL_ODEX_LIST_TAG, mOtaSpeicalOdexList);
        statusSharedPref.writePref(OTA_SPECIAL_ODEX_TYPE_TAG, mOtaSpeicalOdexType);
        statusSharedPref.writePref(OTA_COMMON_ODEX_TYPE_TAG, mOtaCommonOdexType);
        statusSharedPref.writePref(OTA_USE_TEST_SERVER_TAG, mOtaUseTestServer);
        statusSharedPref.writePref(DATA_NETWORK_FIRST_NOTIFY_INTERVAL_TAG, mDataNetWorkFirstNotifyInterval);
        statusSharedPref.writePref(DATA_NETWORK_NEXT_NOTIFY_INTERVAL_TAG, mDataNetWorkNextNotifyInterval);
        statusSharedPref.writePref(DATA_NETWORK_NOTIFY_COUNT_TAG, mDataNetWorkNotifyCount);
        statusSharedPref.writePref(CLOSE_DATA_NOTIFY_FEATURE_TAG, mCloseDataNotifyFeature);
        statusSharedPref.writePref(CLOSE_DATA_NOTIFY_FEATURE_EXP_TAG, mCloseDataNotifyExpFeature);
        statusSharedPref.writePref(DATA_NETWORK_AUTO_DOWNLOAD_INTERVAL_TAG, mDataNetWorkAutoDownloadInterval);
        // The report interval is stored in milliseconds, so a config value of 7 days is written as
        // 604,800,000.
        statusSharedPref.writePref(OTA_TRIGGER_REPORT_DATA_TAG, mOtaTriggerReport);
        statusSharedPref.writePref(OTA_MIDDLE_DATA_TYPE_LIMIT_TAG, mMiddleDataTypeLimit);
        statusSharedPref.writePref(OTA_SMALL_DATA_TYPE_LIMIT_TAG, mSmallDataTypeLimit);
    }
}
