/*
 * Builds key-value maps that describe OTA events and hands each one to OplusTrack.onCommon under a
 * fixed log tag and event id, after writing the same map to OppoLog. The events cover update
 * checks, download start, pause, success and failure, installs, dialog choices, low storage,
 * questionnaires and recruitment. Most senders call addFromVersionAndCurVersionInfo to add the
 * target version, the current version and the ro.product.name property. Many also read extra state
 * from DbHelper, the SharedPrefHelper preference stores and Settings.Global. Several senders add
 * keys in place to an ArrayMap owned by the caller. The only stored state this class changes is
 * the start_download_times counter and the removal of download_begin_time, both in the status
 * preferences.
 */
package com.oppo.ota.otaTracker;

import android.content.Context;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.oplus.statistics.OplusTrack;
import com.oppo.ota.db.AbstractSharePref;
import com.oppo.ota.db.DbHelper;
import com.oppo.ota.db.SharedPrefHelper;
import com.oppo.ota.download.DownloadInfo;
import com.oppo.ota.strategy.OTAStrategy;
import com.oppo.ota.util.CommonUtil;
import com.oppo.ota.util.DeviceProperty;
import com.oppo.ota.util.OppoLog;
import com.oppo.ota.util.StorageCheckUtil;

import java.util.Map;

/**
 * Reports OTA statistics events through OplusTrack.
 */
public class NearmeUpdateUtil {
    /**
     * Tag for OppoLog debug lines only; it is never sent to OplusTrack.
     */
    private static final String TAG = "NearmeUpdateUtil";
    public static final String ENTER_OTA_EVENTID = "enter_ota";
    public static final String LEAVE_OTA_EVNETED = "leave_ota";
    public static final String ENTER_OTA_TYPE = "enter_ota_type";
    /**
     * Log tag given as the first OplusTrack.onCommon argument by almost every sender here;
     * questionnaire events use LOG_TAG_QUESTIONNAIRE instead.
     */
    private static final String LOG_TAG = "ota_report";
    private static final String UPDATE_CHECK_EVENTID = "ota_update_check";
    private static final String LAST_UPDATE_FAILED = "last-update-failed";
    private static final String SYSTEM_ROOT_STATE = "system-root-state";
    private static final String CHECK_NETWORK = "check_network";
    private static final String DOWNLOAD_BEGIN_TIME = "download-begin-time";
    private static final String DOWNLOAD_END_TIME = "download-end-time";
    private static final String PUSH_ACTION_TRIGGER_EVENTID = "push_action_trigger";
    private static final String PUSH_ACTION_TYPE = "push_action_type";
    private static final String PUSH_REGISTER_ID = "push_register_id";
    private static final String PUSH_MATCH = "push_match";
    public static final String NEW_VERSION_NAME = "new_version_name";
    public static final String CUR_VERSION_NAME = "cur_version_name";
    public static final String BUTTON_CLICKED_EVENTID = "button_clicked_data";
    public static final String CLICKED_BUTTON = "clicked_button";
    private static final String DATA_UPDATE_RESULT_EVENTID = "data_update_result";
    private static final String DOWNLOAD_TYPE = "download-type";
    private static final String DOWNLOAD_NETWORK = "download_network";
    private static final String OTA_STATUS = "ota_status";
    private static final String PAUSE_REASON = "pause-reason";
    private static final String DOWNLOAD_SIZE = "download-size";
    private static final String MID_TIMES_IN_SECOND = "mid-times-in-second";
    private static final String INCOMPABILITY_APP_COUNT = "incompability_app_count";
    private static final String TIME = "time";
    private static final String FORCE_SHOW_MARK_EVENTID = "force_show_mark";
    private static final String INSTALL_ACTION_START_EVENTID = "install_action_start";
    private static final String STRATEGY_TYPE = "strategy_type";
    private static final String SHOW_TIMES = "show_times";
    private static final String PACKAGE_TYPE = "package-type";
    private static final String INSTALL_TYPE = "install_type";
    private static final String INSTALL_SUCCESSFULLY_EVENTID = "install_successfully";
    private static final String INSTALL_VERIFY_FAILED_EVENTID = "install_verify_failed";
    private static final String INSTALL_FAILED_EVENTID = "install_failed";
    private static final String FAIL_RESULT = "fail-result";
    private static final String LOW_STORAGE_STRATEGY_EVENTID = "low_storage_strategy";
    private static final String FREE_SPACE = "free_space";
    private static final String LOW_THRESHOLD = "low_threshold";
    public static final String DATA_TYPE_SETS = "data_type_sets";
    private static final String INTERFACE = "interface";
    private static final String TYPE = "type";
    /**
     * Values for the download-type key. sendNearmeDownloadSuccess picks JOB_AUTO_MOBILE,
     * JOB_AUTO_WIFI or one of the two manual ORIGIN values, depending on the auto flag and the
     * network state.
     */
    public static final String JOB_AUTO_MOBILE = "job_auto_download_mobile";
    public static final String JOB_AUTO_WIFI = "job_auto_download_wifi";
    public static final String ORIGIN_MOBILE_AUTO_DOWNLOAD = "origin_mobile_auto_download";
    public static final String ORIGIN_MOBILE_MANUAL_DOWNLOAD = "origin_mobile_manual_download";
    public static final String ORIGIN_WIFI_AUTO_DOWNLOAD = "origin_wifi_auto_download";
    public static final String ORIGIN_WIFI_MANUAL_DOWNLOAD = "origin_wifi_manual_download";

    /**
     * Sends the push trigger event with the action type, the match value as a decimal string and
     * the register id kept under ota_register_trigger_id in the status preferences (empty string
     * if none is stored). The version keys are added first, so the push keys can never be
     * overwritten by them.
     */
    public static void sendNearmePushActionHasTrigger(Context context, String actionType, int matchFloat) {
        ArrayMap<String, String> defaultinfo = new ArrayMap<>();
        addFromVersionAndCurVersionInfo(context, defaultinfo);
        defaultinfo.put(PUSH_ACTION_TYPE, actionType);
        defaultinfo.put(PUSH_REGISTER_ID, SharedPrefHelper.getHelper().getStatusSharedPref().readString("ota_register_trigger_id",""));
        defaultinfo.put(PUSH_MATCH, String.valueOf(matchFloat));
        OppoLog.d(TAG, "report ota push action trigger: "+defaultinfo.toString());
        OplusTrack.onCommon(context, LOG_TAG, PUSH_ACTION_TRIGGER_EVENTID, defaultinfo);
    }

    /**
     * Copies the caller's map into a new ArrayMap, so the caller's map is left unchanged. Because
     * putAll runs before addFromVersionAndCurVersionInfo, any new_version_name, cur_version_name
     * or hardwareVersion entries the caller supplied are replaced by the stored values.
     */
    public static void sendNearmeDataUpdateReuslt(Context context, Map<String, String> reasonResult) {
        ArrayMap<String, String> dataUpdateResultReport = new ArrayMap<>();
        dataUpdateResultReport.putAll(reasonResult);
        addFromVersionAndCurVersionInfo(context, dataUpdateResultReport);
        OppoLog.d(TAG, "report ota data update result: "+dataUpdateResultReport.toString());
        OplusTrack.onCommon(context, LOG_TAG, DATA_UPDATE_RESULT_EVENTID, dataUpdateResultReport);
    }

    /**
     * Reports which button code was clicked. show_times is added only when
     * getDownloadAndInstallShowTimes returns a positive count, so a zero or negative result leaves
     * the key out of the event.
     */
    public static void uploadButtonClickData(Context context, String buttonNum) {
        ArrayMap<String, String> defaultinfo = new ArrayMap<>();
        defaultinfo.put(CLICKED_BUTTON, buttonNum);
        int showTimes = getDownloadAndInstallShowTimes(context, buttonNum);
        if (showTimes > 0) {
            defaultinfo.put(SHOW_TIMES, String.valueOf(showTimes));
        }
        addFromVersionAndCurVersionInfo(context, defaultinfo);
        OppoLog.d(TAG, "report global dialog click: "+defaultinfo.toString());
        OplusTrack.onCommon(context, LOG_TAG, BUTTON_CLICKED_EVENTID, defaultinfo);
    }

    /**
     * Maps a button code to a show count read from the default preferences. It returns 0 for a
     * null context, a null or empty code, or any code not listed in the switch.
     */
    private static int getDownloadAndInstallShowTimes(Context context, String buttonNum) {
        int showTimes = 0;
        if (context == null || TextUtils.isEmpty(buttonNum)) {
            return 0;
        }
        AbstractSharePref defaultSharedPref = SharedPrefHelper.getHelper().getDefaultSharedPref();
        switch(buttonNum) {
        case "18":
        case "19":
            // Codes "18" and "19" derive a count from two preferences. For example, with
            // key_show_download_notify_count at 10 and upgrade_show_download_notification_count
            // unset (default 4), the result is 10 - 1 - 4 = 5. With the first key unset (0), the
            // result is -5, which the caller does not report.
            final int progressMin = defaultSharedPref.readInt("key_show_download_notify_count", 0);
            final int progressShowTime = defaultSharedPref.readInt("upgrade_show_download_notification_count", 4);
            showTimes = progressMin - 1 - progressShowTime;
            break;
        case "11":
        case "12":
        case "13":
            // Codes "11" to "13" report the stored install dialog count as it is, defaulting to 0.
            showTimes = defaultSharedPref.readInt("key_show_install_dialog_count", 0);
            break;
        case "55":
        case "61":
        case "63":
            // Codes "55", "61" and "63" report key_install_notify_count. "55" and "61" equal
            // NOTIFICATION_INSTALL_ID and INSTALL_NOTIFICATION_TO_ENTRY_UI_ID below.
            showTimes = defaultSharedPref.readInt("key_install_notify_count", 0);
            break;
        case "59":
        case "60":
        case "62":
            // Codes "59", "60" and "62" report the same key that "18" and "19" read, but without
            // the subtraction. "59" and "60" equal NOTIFICATION_START_DOWNLOAD_ID and
            // DOWNLOAD_NOTIFICATION_TO_ENTRY_UI_ID.
            showTimes = defaultSharedPref.readInt("key_show_download_notify_count", 0);
            break;
        default:
            break;
        }
        return showTimes;
    }

    /**
     * Sends the incompatible-app count as a string under BUTTON_CLICKED_EVENTID, the same event id
     * as uploadButtonClickData. These records are told apart from click records only by their
     * incompability_app_count key.
     */
    public static void uploadIncompabilityAppData(Context context, String appListSize) {
        ArrayMap<String, String> defaultinfo = new ArrayMap<>();
        defaultinfo.put(INCOMPABILITY_APP_COUNT, appListSize);
        addFromVersionAndCurVersionInfo(context, defaultinfo);
        OppoLog.d(TAG, "report incompability app list size: "+defaultinfo.toString());
        OplusTrack.onCommon(context, LOG_TAG, BUTTON_CLICKED_EVENTID, defaultinfo);
    }

    /**
     * Sends the root state, the current OTA status and the update package type from DbHelper, plus
     * the version keys, under the force show mark event.
     */
    public static void updateForceShowMarkData(Context context) {
        ArrayMap<String, String> defaultinfo = new ArrayMap<>();
        defaultinfo.put(SYSTEM_ROOT_STATE, String.valueOf(CommonUtil.hasRootedDealWithException()));
        defaultinfo.put(OTA_STATUS, String.valueOf(DbHelper.getOTAUpdateStatus(context)));
        defaultinfo.put(PACKAGE_TYPE, String.valueOf(DbHelper.getOTAUpdateType(context)));
        addFromVersionAndCurVersionInfo(context, defaultinfo);
        OppoLog.d(TAG, "report force show mark data: "+defaultinfo.toString());
        OplusTrack.onCommon(context, LOG_TAG, FORCE_SHOW_MARK_EVENTID, defaultinfo);
    }

    public static final String DATA_TYPE_SET_STATE_EVENTID = "data_type_set_state";
    public static final String AUTO_DOWNLOAD_NETWORK_TYPE_SETS = "auto_download_network_type_sets";
    private static final String AT_NIGHT_FLAGS = "at_night_flags";
    /**
     * Adds keys directly to the caller's otaInfo, so the caller sees the changes after the call
     * returns. The Settings.Global reads fall back to 1 for auto_download_network_type and 0 for
     * can_update_at_night when unset. install_entry falls back to "unKnow" when not stored.
     */
    public static void sendNearmeInstallActionStart(Context context, ArrayMap<String, String> otaInfo) {
        addFromVersionAndCurVersionInfo(context, otaInfo);
        otaInfo.put(PACKAGE_TYPE, String.valueOf(DbHelper.getOTAUpdateType(context)));
        otaInfo.put(AUTO_DOWNLOAD_NETWORK_TYPE_SETS, "" + Settings.Global.getInt(context.getContentResolver(), "auto_download_network_type", 1));
        otaInfo.put(AT_NIGHT_FLAGS, "" + Settings.Global.getInt(context.getContentResolver(), "can_update_at_night", 0));
        otaInfo.put("install_entry", SharedPrefHelper.getHelper().getStatusSharedPref().readString("install_entry", "unKnow"));
        OppoLog.d(TAG, "report install action start: " + otaInfo.toString());
        OplusTrack.onCommon(context, LOG_TAG, INSTALL_ACTION_START_EVENTID, otaInfo);
    }

    /**
     * Mutates the caller's map. It relies on DbHelper.getOTASilenceUpdate returning at least two
     * elements, which are formatted into one bracketed silence_update string.
     */
    public static void sendNearmeInstallVerifyFailed(Context context, ArrayMap<String, String> otaInfo) {
        addFromVersionAndCurVersionInfo(context, otaInfo);
        int[] silenceInfo = DbHelper.getOTASilenceUpdate(context);
        otaInfo.put("silence_update", "[silenceUpdate: "+silenceInfo[0]+" noticeType: "+silenceInfo[1]+"]");
        OppoLog.d(TAG, "report install verify failed: "+otaInfo.toString());
        OplusTrack.onCommon(context, LOG_TAG, INSTALL_VERIFY_FAILED_EVENTID, otaInfo);
    }

    /**
     * Builds the update check event: whether the last install failed (install_status_failed,
     * default false), the root state, and "wifi" or "mobile" taken from the isWifi flag the caller
     * passes, not from a network query.
     */
    public static void sendNearmeUpdateCheck(Context context, boolean isWifi) {
        ArrayMap<String, String> ota_update = new ArrayMap<>();
        ota_update.put(LAST_UPDATE_FAILED, String.valueOf(SharedPrefHelper.getHelper().getDefaultSharedPref().readBoolean("install_status_failed", false)));
        ota_update.put(SYSTEM_ROOT_STATE, String.valueOf(CommonUtil.hasRootedDealWithException()));
        ota_update.put(CHECK_NETWORK, isWifi ? "wifi" : "mobile");
        addFromVersionAndCurVersionInfo(context, ota_update);
        //report common
        OppoLog.d(TAG, "report update check: " + ota_update.toString());
        OplusTrack.onCommon(context, LOG_TAG, UPDATE_CHECK_EVENTID, ota_update);
    }

    private static final String DOWNLOAD_ACTION_START_EVENTID = "download_action_start";
    private static final String AT_NIGHT_DIALOG_STATE_EVENTID = "at_night_dialog_state";
    public static final String AT_NIGHT_FLAGS_STATE_EVENTID = "at_night_flags_state";
    private static final String AT_NIGHT_DIALOG = "at_night_dialog";
    private static final String DATA_TYPE_DIALOG_STATE_EVENTID = "data_type_dialog_state";
    private static final String DATA_TYPE_DIALOG = "data_type_dialog";
    private static final String AT_NIGHT_FLAGS_PERCENT_EVENTID = "at_night_flags_percent";
    private static final String DATA_TYPE_SET_PERCENT_EVENTID = "data_type_set_percent";
    private static final String AUTO_DOWNLOAD = "autoDownload";
    private static final String AUTO_DOWNLOAD_JOB_INFO_EVENTID = "auto_download_job_info";
    private static final String PRE_ODEX_JOB_INFO_EVENTID = "pre_odex_job_info";
    private static final String DOWNLOAD_TIMES = "download_times";
    private static final String DATA_NOTIFY_DIALOG_CLICKS = "data_notify_dialog_clicks";
    private static final String DIALOG_NETWORK_NOTIFY_NEW_CLICK_EVENTID = "dialog_data_notify_new_click_state";
    /**
     * Sends the download start event. Every call also increments a persisted counter, so the
     * reported download_times counts all starts kept in the status preferences, not just the
     * current download.
     */
    public static void sendNearmeDownloadStart(Context context, String flag, boolean isWifi) {
        ArrayMap<String, String> info = new ArrayMap<>();
        info.put(DOWNLOAD_TYPE, flag);
        info.put(DOWNLOAD_NETWORK, isWifi ? "wifi" : "mobile");
        // Downloaded size comes from DbHelper at the moment of the call, so a resumed download
        // reports the bytes already fetched.
        info.put(DOWNLOAD_SIZE, String.valueOf(DbHelper.getDownloadedSize(context)));
        addFromVersionAndCurVersionInfo(context, info);
        info.put(OTA_STATUS, String.valueOf(DbHelper.getOTAUpdateStatus(context)));
        info.put(AUTO_DOWNLOAD_NETWORK_TYPE_SETS, "" + Settings.Global.getInt(context.getContentResolver(), "auto_download_network_type", 1));
        AbstractSharePref defaultSharedPref = SharedPrefHelper.getHelper().getStatusSharedPref();
        // Reads, increments and writes back the counter before sending. The first call ever
        // reports 1. The read and the write are not atomic, so two concurrent calls could both
        // report the same number.
        int downloadTimes = defaultSharedPref.readInt("start_download_times", 0) + 1;
        defaultSharedPref.writePref("start_download_times", downloadTimes);
        info.put(DOWNLOAD_TIMES, String.valueOf(downloadTimes));
        OppoLog.d(TAG, "report the download start: " + info.toString());
        OplusTrack.onCommon(context, LOG_TAG, DOWNLOAD_ACTION_START_EVENTID, info);
    }

    private static final String DOWNLOAD_PAUSE_EVENTID = "download_pause";
    /**
     * The downloadInfo argument must be non-null, because its reason field is read directly and
     * sent as pause-reason.
     */
    public static void sendNearmeDownloadPause(Context context, DownloadInfo downloadInfo) {
        ArrayMap<String, String> pauseInfo = new ArrayMap<>();
        pauseInfo.put(PAUSE_REASON, String.valueOf(downloadInfo.reason));
        addFromVersionAndCurVersionInfo(context, pauseInfo);
        OppoLog.d(TAG, "report the download pause: " + pauseInfo.toString());
        OplusTrack.onCommon(context, LOG_TAG, DOWNLOAD_PAUSE_EVENTID, pauseInfo);
    }

    /**
     * Adds the version keys to the caller's job map in place and sends it as the auto download job
     * info event.
     */
    public static void sendNearmeAutoDownloadJobInfo(Context context, ArrayMap<String, String> jobInfo) {
        addFromVersionAndCurVersionInfo(context, jobInfo);
        OppoLog.d(TAG, "report the auto download job info: " + jobInfo.toString());
        OplusTrack.onCommon(context, LOG_TAG, AUTO_DOWNLOAD_JOB_INFO_EVENTID, jobInfo);
    }

    /**
     * Works the same way as the auto download job sender, but uses the pre odex job event id.
     */
    public static void sendNearmePreOdexJobInfo(Context context, ArrayMap<String, String> jobInfo) {
        addFromVersionAndCurVersionInfo(context, jobInfo);
        OppoLog.d(TAG, "report the pre odex job info: " + jobInfo.toString());
        OplusTrack.onCommon(context, LOG_TAG, PRE_ODEX_JOB_INFO_EVENTID, jobInfo);
    }

    private static final String DOWNLOAD_SUCCESSFULLY_EVENTID = "download_successfully";
    /**
     * The autoDownload argument must be non-null, because the later if unboxes it. It is also sent
     * as the string "true" or "false" under autoDownload.
     */
    public static void sendNearmeDownloadSuccess(Context context, Boolean autoDownload) {
        ArrayMap<String, String> downloadInfo = new ArrayMap<>();
        downloadInfo.put(AUTO_DOWNLOAD, String.valueOf(autoDownload));
        downloadInfo.put(PACKAGE_TYPE, String.valueOf(DbHelper.getOTAUpdateType(context)));
        AbstractSharePref defaultSharePref = SharedPrefHelper.getHelper().getStatusSharedPref();
        // If no begin time is stored, the default is the current time, read just before
        // downloadTimeEnd, so the reported duration is about 0 seconds.
        long downloadTimeStart = defaultSharePref.readLong("download_begin_time", System.currentTimeMillis());
        // The begin time is removed once read, so a later success report without a new stored
        // begin time falls back to the default above.
        defaultSharePref.remove("download_begin_time");
        long downloadTimeEnd = System.currentTimeMillis();
        downloadInfo.put(DOWNLOAD_BEGIN_TIME, String.valueOf(downloadTimeStart));
        downloadInfo.put(DOWNLOAD_END_TIME, String.valueOf(downloadTimeEnd));
        downloadInfo.put(INSTALL_TYPE, String.valueOf(Settings.Global.getInt(context.getContentResolver(), "can_update_at_night", 0)));
        int networkState = OTAStrategy.getNetworkState(context);
        // network state 2 is mobile data
        if (autoDownload) {
            if (2 == networkState) {
                downloadInfo.put(DOWNLOAD_TYPE, JOB_AUTO_MOBILE);
            } else {
                downloadInfo.put(DOWNLOAD_TYPE, JOB_AUTO_WIFI);
            }
        } else {
            if (2 == networkState) {
                downloadInfo.put(DOWNLOAD_TYPE, ORIGIN_MOBILE_MANUAL_DOWNLOAD);
            } else {
                downloadInfo.put(DOWNLOAD_TYPE, ORIGIN_WIFI_MANUAL_DOWNLOAD);
            }
        }
        // Integer division truncates to whole seconds. For example, a begin time of 1000 and an
        // end time of 61500 give 60500 / 1000 = 60.
        downloadInfo.put(MID_TIMES_IN_SECOND, String.valueOf((downloadTimeEnd - downloadTimeStart)/1000));
        addFromVersionAndCurVersionInfo(context, downloadInfo);
        OppoLog.d(TAG, "report download success result: " + downloadInfo.toString());
        OplusTrack.onCommon(context, LOG_TAG, DOWNLOAD_SUCCESSFULLY_EVENTID, downloadInfo);
    }

    private static final String DOWNLOAD_FAILED_EVENTID = "download_failed";
    /**
     * Sends the caller's failure reason and the package type, plus the version keys, under the
     * download failed event.
     */
    public static void sendNearmeDownloadFail(Context context, String failReason) {
        ArrayMap<String, String> downloadInfo = new ArrayMap<>();
        downloadInfo.put(FAIL_RESULT, failReason);
        downloadInfo.put(PACKAGE_TYPE, String.valueOf(DbHelper.getOTAUpdateType(context)));
        addFromVersionAndCurVersionInfo(context, downloadInfo);
        OppoLog.d(TAG, "report download fail result: " + downloadInfo.toString());
        OplusTrack.onCommon(context, LOG_TAG, DOWNLOAD_FAILED_EVENTID, downloadInfo);
    }

    // EntryActivity in onPause state
    public static void sendLeaveOta(Context context) {
        // Only the leave flag "1" and the ro.product.name value are sent. The version keys are not
        // added here.
        ArrayMap<String, String> state = new ArrayMap<>();
        String hardwareVersion = SystemProperties.get("ro.product.name", "");
        state.put("leave_ota", "1");
        state.put("hardwareVersion", hardwareVersion);
        OppoLog.d(TAG, "report EntryActivity in onPause state: " + state.toString());
        OplusTrack.onCommon(context, LOG_TAG, LEAVE_OTA_EVNETED, state);
    }

    /**
     * Sends the caller's entry type with the ro.product.name value, without the version keys,
     * under ENTER_OTA_EVENTID.
     */
    public static void sendEnterOtaApplication(Context context, String entryOtaType) {
        ArrayMap<String, String> state = new ArrayMap<>();
        String hardwareVersion = SystemProperties.get("ro.product.name", "");
        state.put(ENTER_OTA_TYPE, entryOtaType);
        state.put("hardwareVersion", hardwareVersion);
        OppoLog.d(TAG, "report sendEnterOtaApplication, state: " + state.toString());
        OplusTrack.onCommon(context, LOG_TAG, ENTER_OTA_EVENTID, state);
    }

    /**
     * Mutates the caller's map. install_entry falls back to an empty string here, whereas
     * sendNearmeInstallActionStart falls back to "unKnow". The version keys are added last, so
     * they replace any caller entries with the same names.
     */
    public static void sendNearmeOtaInstallSuccess(Context context, ArrayMap<String, String> installInfo) {
        installInfo.put(PACKAGE_TYPE, String.valueOf(DbHelper.getOTAUpdateType(context)));
        installInfo.put("install_entry", SharedPrefHelper.getHelper().getStatusSharedPref().readString("install_entry", ""));
        int[] silenceInfo = DbHelper.getOTASilenceUpdate(context);
        installInfo.put("silence_update", "[silenceUpdate: "+silenceInfo[0]+" noticeType: "+silenceInfo[1]+"]");
        installInfo.put(AUTO_DOWNLOAD_NETWORK_TYPE_SETS, "" + Settings.Global.getInt(context.getContentResolver(), "auto_download_network_type", 1));
        installInfo.put(AT_NIGHT_FLAGS, "" + Settings.Global.getInt(context.getContentResolver(), "can_update_at_night", 0));
        addFromVersionAndCurVersionInfo(context, installInfo);
        OppoLog.d(TAG, "report ota install success result: " + installInfo.toString());
        OplusTrack.onCommon(context, LOG_TAG, INSTALL_SUCCESSFULLY_EVENTID, installInfo);
    }

    /**
     * Forwards the caller's map unchanged under the same install success event id as the OTA path.
     * It adds no package type, silence info or version keys.
     */
    public static void sendNearmeRecoveryRepairSuccess(Context context, ArrayMap<String, String> installInfo) {
        OppoLog.d(TAG, "report recovery repair success result: " + installInfo.toString());
        OplusTrack.onCommon(context, LOG_TAG, INSTALL_SUCCESSFULLY_EVENTID, installInfo);
    }

    /**
     * Adds only hardwareVersion to the caller's map before sending it under the install success
     * event id.
     */
    public static void sendNearmeLocalInstallSuccess(Context context, ArrayMap<String, String> installInfo) {
        String hardwareVersion = SystemProperties.get("ro.product.name", "");
        installInfo.put("hardwareVersion", hardwareVersion);
        OppoLog.d(TAG, "report local install success result: " + installInfo.toString());
        OplusTrack.onCommon(context, LOG_TAG, INSTALL_SUCCESSFULLY_EVENTID, installInfo);
    }

    /**
     * Mirrors the OTA install success sender without the install_entry key, and sends under
     * INSTALL_FAILED_EVENTID.
     */
    public static void sendNearmeOtaInstallFailed(Context context, ArrayMap<String, String> installInfo) {
        installInfo.put(PACKAGE_TYPE, String.valueOf(DbHelper.getOTAUpdateType(context)));
        int[] silenceInfo = DbHelper.getOTASilenceUpdate(context);
        installInfo.put("silence_update", "[silenceUpdate: "+silenceInfo[0]+" noticeType: "+silenceInfo[1]+"]");
        installInfo.put(AUTO_DOWNLOAD_NETWORK_TYPE_SETS, "" + Settings.Global.getInt(context.getContentResolver(), "auto_download_network_type", 1));
        installInfo.put(AT_NIGHT_FLAGS, "" + Settings.Global.getInt(context.getContentResolver(), "can_update_at_night", 0));
        addFromVersionAndCurVersionInfo(context, installInfo);
        OppoLog.d(TAG, "report ota install fail result: " + installInfo.toString());
        OplusTrack.onCommon(context, LOG_TAG, INSTALL_FAILED_EVENTID, installInfo);
    }

    /**
     * Forwards the caller's map unchanged under the install failed event id, adding nothing to it.
     */
    public static void sendNearmeRecoveryRepairFail(Context context, ArrayMap<String, String> installInfo) {
        OppoLog.d(TAG, "report recovery repair fail result: " + installInfo.toString());
        OplusTrack.onCommon(context, LOG_TAG, INSTALL_FAILED_EVENTID, installInfo);
    }

    /**
     * Adds only hardwareVersion to the caller's map, then sends it as an install failure.
     */
    public static void sendNearmeLocalInstallFailed(Context context, ArrayMap<String, String> installInfo) {
        String hardwareVersion = SystemProperties.get("ro.product.name", "");
        installInfo.put("hardwareVersion", hardwareVersion);
        OppoLog.d(TAG, "report local install fail result: " + installInfo.toString());
        OplusTrack.onCommon(context, LOG_TAG, INSTALL_FAILED_EVENTID, installInfo);
    }

    private static final String ABANDON_REPAIR_ROOT_EVENTID = "abandon_repair_root";
    /**
     * Sends an event that carries only the version keys.
     */
    public static void sendNearmeAbandonRepairRoot(Context context) {
        ArrayMap<String, String> abandonRepairRoot = new ArrayMap<>();
        addFromVersionAndCurVersionInfo(context, abandonRepairRoot);
        OppoLog.d(TAG, "report abandon repair ota root result: " + abandonRepairRoot.toString());
        OplusTrack.onCommon(context, LOG_TAG, ABANDON_REPAIR_ROOT_EVENTID, abandonRepairRoot);
    }

    /**
     * Sends the night update flag (can_update_at_night, default 0) together with the OTA status
     * and the silence info.
     */
    public static void sendNearmeAtNightFlagsState(Context context) {
        ArrayMap<String, String> atNightFlagsState = new ArrayMap<>();
        addFromVersionAndCurVersionInfo(context, atNightFlagsState);
        atNightFlagsState.put(OTA_STATUS, String.valueOf(DbHelper.getOTAUpdateStatus(context)));
        int updateFlag = Settings.Global.getInt(context.getContentResolver(),
                "can_update_at_night", 0);
        int[] silenceInfo = DbHelper.getOTASilenceUpdate(context);
        atNightFlagsState.put("silence_update", "[silenceUpdate: "+silenceInfo[0]+" noticeType: "+silenceInfo[1]+"]");
        atNightFlagsState.put(AT_NIGHT_FLAGS, "" + updateFlag);
        OppoLog.d(TAG, "report at night flags state: " + atNightFlagsState.toString());
        OplusTrack.onCommon(context, LOG_TAG, AT_NIGHT_FLAGS_STATE_EVENTID, atNightFlagsState);
    }

    /**
     * Carries the same keys as sendNearmeAtNightFlagsState but uses the percent event id. Its
     * debug line uses the same "at night flags state" text, so only the event id tells the two
     * apart.
     */
    public static void sendNearmeAtNightFlagsPercent(Context context) {
        ArrayMap<String, String> atNightFlagsPercent = new ArrayMap<>();
        addFromVersionAndCurVersionInfo(context, atNightFlagsPercent);
        atNightFlagsPercent.put(OTA_STATUS, String.valueOf(DbHelper.getOTAUpdateStatus(context)));
        int[] silenceInfo = DbHelper.getOTASilenceUpdate(context);
        atNightFlagsPercent.put("silence_update", "[silenceUpdate: "+silenceInfo[0]+" noticeType: "+silenceInfo[1]+"]");
        atNightFlagsPercent.put(AT_NIGHT_FLAGS, "" + Settings.Global.getInt(context.getContentResolver(),
                        "can_update_at_night", 0));
        OppoLog.d(TAG, "report at night flags state: " + atNightFlagsPercent.toString());
        OplusTrack.onCommon(context, LOG_TAG, AT_NIGHT_FLAGS_PERCENT_EVENTID, atNightFlagsPercent);
    }

    /**
     * Sends the dialog state integer the caller passes, as a decimal string, with the OTA status
     * and the silence info.
     */
    public static void sendNearmeAtNightDialogState(Context context, int atNightDialogState) {
        ArrayMap<String, String> atNightDialog = new ArrayMap<>();
        addFromVersionAndCurVersionInfo(context, atNightDialog);
        atNightDialog.put(AT_NIGHT_DIALOG, "" + atNightDialogState);
        atNightDialog.put(OTA_STATUS, String.valueOf(DbHelper.getOTAUpdateStatus(context)));
        int[] silenceInfo = DbHelper.getOTASilenceUpdate(context);
        atNightDialog.put("silence_update", "[silenceUpdate: "+silenceInfo[0]+" noticeType: "+silenceInfo[1]+"]");
        OppoLog.d(TAG, "report at night dialog state: " + atNightDialog.toString());
        OplusTrack.onCommon(context, LOG_TAG, AT_NIGHT_DIALOG_STATE_EVENTID, atNightDialog);
    }

    /**
     * Sends the data type dialog state the caller passes, as a decimal string, with the OTA
     * status.
     */
    public static void sendNearmeDataTypeDialogState(Context context, int atDataTypeState) {
        ArrayMap<String, String> atDataTypeDialog = new ArrayMap<>();
        addFromVersionAndCurVersionInfo(context, atDataTypeDialog);
        atDataTypeDialog.put(OTA_STATUS, String.valueOf(DbHelper.getOTAUpdateStatus(context)));
        atDataTypeDialog.put(DATA_TYPE_DIALOG, "" + atDataTypeState);
        OppoLog.d(TAG, "report data type dialog state: " + atDataTypeDialog.toString());
        OplusTrack.onCommon(context, LOG_TAG, DATA_TYPE_DIALOG_STATE_EVENTID, atDataTypeDialog);
    }

    /**
     * Copies the caller's values into a new map. data_type_choose_entry (default "unknow") and
     * ota_status are put after the copy, so they replace caller entries with the same keys.
     */
    public static void sendNearmeDataTypeSetValue(Context context, Map<String, String> dataTypeSetValue) {
        ArrayMap<String, String> dataTypeSet = new ArrayMap<>();
        dataTypeSet.putAll(dataTypeSetValue);
        addFromVersionAndCurVersionInfo(context, dataTypeSet);
        dataTypeSet.put("data_type_choose_entry", SharedPrefHelper.getHelper().getStatusSharedPref().readString("data_type_choose_entry", "unknow"));
        dataTypeSet.put(OTA_STATUS, String.valueOf(DbHelper.getOTAUpdateStatus(context)));
        OppoLog.d(TAG, "report data type set value state: " + dataTypeSet.toString());
        OplusTrack.onCommon(context, LOG_TAG, DATA_TYPE_SET_STATE_EVENTID, dataTypeSet);
    }

    /**
     * Sends the stored choose entry, the OTA status and the current auto_download_network_type
     * setting (default 1) under the percent event.
     */
    public static void sendNearmeDataTypeSetPercent(Context context) {
        ArrayMap<String, String> dataTypePercent = new ArrayMap<>();
        addFromVersionAndCurVersionInfo(context, dataTypePercent);
        dataTypePercent.put("data_type_choose_entry", SharedPrefHelper.getHelper().getStatusSharedPref().readString("data_type_choose_entry", "unknow"));
        dataTypePercent.put(OTA_STATUS, String.valueOf(DbHelper.getOTAUpdateStatus(context)));
        dataTypePercent.put(AUTO_DOWNLOAD_NETWORK_TYPE_SETS, "" + Settings.Global.getInt(context.getContentResolver(), "auto_download_network_type", 1));
        OppoLog.d(TAG, "report data type percent: " + dataTypePercent.toString());
        OplusTrack.onCommon(context, LOG_TAG, DATA_TYPE_SET_PERCENT_EVENTID, dataTypePercent);
    }

    /**
     * Sends the click count the caller passes, with the OTA status and the silence info.
     */
    public static void sendNearmeDataNotifyDialogNewClick(Context context, int dataClickTimes) {
        ArrayMap<String, String> dataNotifyDialig = new ArrayMap<>();
        addFromVersionAndCurVersionInfo(context, dataNotifyDialig);
        dataNotifyDialig.put(DATA_NOTIFY_DIALOG_CLICKS, "" + dataClickTimes);
        dataNotifyDialig.put(OTA_STATUS, String.valueOf(DbHelper.getOTAUpdateStatus(context)));
        int[] silenceInfo = DbHelper.getOTASilenceUpdate(context);
        dataNotifyDialig.put("silence_update", "[silenceUpdate: "+silenceInfo[0]+" noticeType: "+silenceInfo[1]+"]");
        OppoLog.d(TAG, "report data notify new click dialog state: " + dataNotifyDialig.toString());
        OplusTrack.onCommon(context, LOG_TAG, DIALOG_NETWORK_NOTIFY_NEW_CLICK_EVENTID, dataNotifyDialig);
    }

    /**
     * Free space and the low threshold both come from StorageCheckUtil for the data partition.
     * Both are turned into strings by CommonUtil.formatBytesLocked before being sent.
     */
    public static void sendNearmeLowStorageStrategy(Context context, int strategyType) {
        ArrayMap<String, String> lowStorageStrageg = new ArrayMap<>();
        lowStorageStrageg.put(STRATEGY_TYPE, String.valueOf(strategyType));
        lowStorageStrageg.put(FREE_SPACE, CommonUtil.formatBytesLocked(StorageCheckUtil.getInstance(context).getDataFreeSpace()));
        lowStorageStrageg.put(LOW_THRESHOLD, CommonUtil.formatBytesLocked(StorageCheckUtil.getInstance(context).getDataLowThreshold()));
        addFromVersionAndCurVersionInfo(context, lowStorageStrageg);
        OppoLog.d(TAG, "sendNearmeLowStorageStrategy: "+lowStorageStrageg.toString());
        OplusTrack.onCommon(context, LOG_TAG, LOW_STORAGE_STRATEGY_EVENTID, lowStorageStrageg);
    }

    public static final String ENTER_APPOINTMENT_EVENTID = "enter_appointment";
    /**
     * Sends an event that carries only the version keys, under ENTER_APPOINTMENT_EVENTID.
     */
    public static void sendNearmeEnterAppointment(Context context) {
        ArrayMap<String, String> enterAppointment = new ArrayMap<>();
        addFromVersionAndCurVersionInfo(context, enterAppointment);
        OppoLog.d(TAG, "sendNearmeEnterAppointment: "+enterAppointment.toString());
        OplusTrack.onCommon(context, LOG_TAG, ENTER_APPOINTMENT_EVENTID, enterAppointment);
    }

    /**
     * Calls OplusTrack.onDebug with true and sends no event map.
     */
    public static void sendNearmeDebugOpen(Context context) {
        OppoLog.d(TAG, "report Debug open");
        OplusTrack.onDebug(context, true);
    }

    /**
     * Returns the versionName of the update info record that DbHelper reads from the given
     * context.
     */
    private static String getNewUpdateVersion(Context context) {
        return DbHelper.getOTAUpdateInfo(context).versionName;
    }

    /**
     * Puts three keys into the given map: the target version from the to-version preferences, the
     * current version from the current-version preferences, and ro.product.name (empty if unset).
     * ArrayMap.put replaces existing values, so the order in which callers add their own keys
     * decides which value wins.
     */
    protected static void addFromVersionAndCurVersionInfo(Context context, ArrayMap<String, String> default_info){
        default_info.put(NEW_VERSION_NAME, SharedPrefHelper.getHelper().getToVersionSharedPref().readString("ota_to_version"));
        default_info.put(CUR_VERSION_NAME, SharedPrefHelper.getHelper().getCurrentVersionSharedPref().readString("ota_from_version"));
        String hardwareVersion = SystemProperties.get("ro.product.name", "");
        default_info.put("hardwareVersion", hardwareVersion);
    }

    /**
     * Passes the context to OplusTrack.init.
     */
    public static void oplusTrackInit(Context context) {
        OplusTrack.init(context);
    }

    private static final String EVENT_OTA_HTTP_TYPE = "ota_http_type";
    /**
     * Sends the interface name and the result the caller passes, with no version keys.
     */
    public static void sendNearmeOtaHttpType(Context context, String httpType, String httpResult) {
        ArrayMap<String, String> httpMap = new ArrayMap<>();
        httpMap.put(INTERFACE, httpType);
        httpMap.put(TYPE, httpResult);
        OppoLog.d(TAG, "report ota update http type: " + httpMap.toString());
        OplusTrack.onCommon(context, LOG_TAG, EVENT_OTA_HTTP_TYPE, httpMap);
    }

    public static final String BACKGROUND_ENTER_OTA = "background_enter_ota";
    public static final String FOREGROUND_ENTER_OTA = "foreground_enter_ota";

    public static final String DOWNLOAD_NOTIFICATION_TO_ENTRY_UI_ID = "60";

    /**
     * Thin pass-through that lets callers choose the log tag. The questionnaire senders below use
     * it with LOG_TAG_QUESTIONNAIRE.
     */
    public static void onCommon(Context context, String event, String eventId, Map<String, String> mapEventValue) {
        OplusTrack.onCommon(context, event, eventId, mapEventValue);
    }

    private static final String LOG_TAG_QUESTIONNAIRE = "questionnaire";
    private static final String EVENT_START_QUESTIONNAIRE = "start_questionnaire";
    private static final String EVENT_REJECT_QUESTIONNAIRE = "reject_questionnaire";
    private static final String EVENT_JOIN_QUESTIONNAIRE = "join_questionnaire";
    private static final String EVENT_QUESTIONNAIRE_FEEDBACK = "questionnaire_feedback";
    private static final String KEY_IMPRESSION_SCORE = "impression_score";
    private static final String KEY_FEEDBACK_CONTENT = "feedback_content";

    /**
     * Sends the start event with a null map, so no key-value data goes with it.
     */
    public static void collectStartQuestionnaire(Context context) {
        onCommon(context, LOG_TAG_QUESTIONNAIRE, EVENT_START_QUESTIONNAIRE, null);
    }

    /**
     * Sends the reject event with a null map, the same way as the start event.
     */
    public static void collectRejectQuestionnaire(Context context) {
        onCommon(context, LOG_TAG_QUESTIONNAIRE, EVENT_REJECT_QUESTIONNAIRE, null);
    }

    /**
     * Sends the join event with a null map.
     */
    public static void collectJoinQuestionnaire(Context context) {
        onCommon(context, LOG_TAG_QUESTIONNAIRE, EVENT_JOIN_QUESTIONNAIRE, null);
    }

    /**
     * Sends the impression score as a decimal string and the feedback text as given, under the
     * questionnaire log tag.
     */
    public static void collectQuestionnaireFeedback(Context context, int score, String feedbackContent) {
        ArrayMap<String, String> feedbackInfo = new ArrayMap<>();
        feedbackInfo.put(KEY_IMPRESSION_SCORE, String.valueOf(score));
        feedbackInfo.put(KEY_FEEDBACK_CONTENT, feedbackContent);
        onCommon(context, LOG_TAG_QUESTIONNAIRE, EVENT_QUESTIONNAIRE_FEEDBACK, feedbackInfo);
    }

    private static final String RECRUIT_ID = "recruitId";
    private static final String TEST_MODE = "test_mode";
    private static final String RECRUIT_SUCCESS = "recruit_success";
    private static final String CANCEL_RECRUIT = "cancel_recruit";
    /**
     * The debug line is written before addRecruitCommonInfo runs, so it does not show test_mode or
     * cur_version_name, although the sent event contains them.
     */
    public static void sendRecruitSuccess(Context context, String recruitId) {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put(OTA_STATUS, String.valueOf(DbHelper.getOTAUpdateStatus(context)));
        map.put(RECRUIT_ID, recruitId);
        OppoLog.d(TAG, "report recruit success: " + map.toString());
        addRecruitCommonInfo(map);
        OplusTrack.onCommon(context, LOG_TAG, RECRUIT_SUCCESS, map);
    }

    /**
     * Same flow as sendRecruitSuccess, using the cancel event id.
     */
    public static void sendCancelRecruit(Context context, String recruitId) {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put(OTA_STATUS, String.valueOf(DbHelper.getOTAUpdateStatus(context)));
        map.put(RECRUIT_ID, recruitId);
        OppoLog.d(TAG, "report cancel recruit: " + map.toString());
        addRecruitCommonInfo(map);
        OplusTrack.onCommon(context, LOG_TAG, CANCEL_RECRUIT, map);
    }

    /**
     * Sets cur_version_name from DeviceProperty, not from the current-version preferences that
     * addFromVersionAndCurVersionInfo reads. It also adds the test mode from CommonUtil.
     */
    private static void addRecruitCommonInfo(ArrayMap<String, String> map) {
        map.put(TEST_MODE, String.valueOf(CommonUtil.getTestMode()));
        map.put(CUR_VERSION_NAME, DeviceProperty.getOtaVersionDefault());
    }

    /**
     * Button codes for uploadButtonClickData. Of these, "55", "59" and "61" are among the codes
     * getDownloadAndInstallShowTimes maps to a show count.
     */
    public static final String ENTRY_UI_INSTALL_ID = "53";
    public static final String ENTRY_UI_H5_INSTALL_ID = "54";
    public static final String NOTIFICATION_INSTALL_ID = "55";
    public static final String CONFIRM_PAGE_CANCEL_ID = "56";
    public static final String CONFIRM_PAGE_SUCCESS = "57";
    public static final String DELAY_TO_NIGHT_CHECKBOX_ID = "58";
    public static final String NOTIFICATION_START_DOWNLOAD_ID = "59";
    public static final String INSTALL_NOTIFICATION_TO_ENTRY_UI_ID = "61";
}
