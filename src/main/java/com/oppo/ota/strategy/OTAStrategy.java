/*
 * Static helpers that decide and schedule each step of the system update client. Gate checks
 * decide whether the server may be queried and whether a download or install may start
 * automatically or by hand; they weigh battery, screen, calls, storage and version codes and
 * record the blocking reason in the state tracker. Alarm helpers arm and cancel AlarmManager
 * PendingIntents for update checks, delayed auto download, night-time install, reminders and
 * deferred result reports. Each setter cancels the matching PendingIntent (same action, package
 * and request code 0) before arming, so re-arming replaces the old alarm instead of adding one.
 * State is shared through the default and status preference wrappers, the update database and
 * system settings; for example, install_entry is written by the install setters, read by
 * isSilenceUpdate and removed by cancelDelayAutoInstall. Other helpers schedule the background
 * jobs, wrap and unwrap encrypted JSON, and wipe update state.
 */
package com.oppo.ota.strategy;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdatePolicy;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.heytap.compat.app.job.JobInfoNative;
import com.oppo.ota.R;
import com.oppo.ota.abupdate.ABUpdateManager;
import com.oppo.ota.abupdate.ABUpdateUtils;
import com.oppo.ota.db.AbstractSharePref;
import com.oppo.ota.db.DbHelper;
import com.oppo.ota.db.SharedPrefHelper;
import com.oppo.ota.download.AutoDownloadJobService;
import com.oppo.ota.download.DownloadInfo;
import com.oppo.ota.otaTracker.NearmeUpdateUtil;
import com.oppo.ota.otaTracker.OtaStateTracker;
import com.oppo.ota.preodex.OdexJobService;
import com.oppo.ota.util.CommonUtil;
import com.oppo.ota.util.EncrypTools.AesEncryptUtils;
import com.oppo.ota.util.FileManager;
import com.oppo.ota.util.NotificationHelper;
import com.oppo.ota.util.OTAConstants;
import com.oppo.ota.util.OTADialogHelper;
import com.oppo.ota.util.OppoLog;
import com.oppo.ota.util.SimCardUtil;
import com.oppo.ota.util.StorageCheckUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state: every member is static, and each call reads the clock, preferences or
 * system services again, so two calls moments apart can give different answers.
 */
public class OTAStrategy {
    /**
     * Hour bounds for isInCheckNewVersionTime. An end of 24 on a lenient Calendar rolls to the
     * midnight that starts the next day, giving a window from 08:00 to 24:00 with both ends
     * excluded.
     */
    public static final int CHECK_NEW_VERSION_START_TIME = 8;
    public static final int CHECK_NEW_VERSION_END_TIME = 24;
    /**
     * Fallback battery percentage for isPowerLow when no threshold is stored under
     * ota_low_power_thresh: 19 counts as low, 20 does not.
     */
    public static final int DEFAULT_BATTERY_LOW_LEVEL = 20;
    /**
     * One day in milliseconds (86,400,000). The int product fits before widening to long. It is
     * the long wait in delayAutoInstall and the unit of the seven-day default in
     * calculateTheNextDataShow.
     */
    public static final long UNIT_REMINDE_ME_LATER_TIME = 24 * 60 * 60 * 1000;
    /**
     * Ten-minute wait that delayAutoInstall uses when the current time is inside the delay window.
     */
    public static final long AUTO_INSTALL_DELAY_TIME = 10 * 60 * 1000;
    /**
     * Five-minute screen-off span that isZipSetupScreenOn requires before it stops treating the
     * screen as effectively on.
     */
    public static final long AUTO_INSTALL_SCREENOFF_TIME = 5 * 60 * 1000;

    /**
     * Results of getNetworkState, ordered so that isNetworkAvailable can treat any value above
     * zero as connected.
     */
    public static final int NO_NETWORK = 0;
    public static final int MOBILE_CONNECTED = 2;
    public static final int WIFI_CONNECTED = 3;

    private static final int FIVE_CLOCK_AM = 5;
    private static final int TWO_CLOCK_AM = 2;
    private static final int RTC_POWERUP_MTK = 7;

    /**
     * Two-hour override deadline in milliseconds for both scheduled jobs; JobScheduler runs a job
     * by its deadline even if its other constraints are unmet.
     */
    private static final int JOB_DEADLINE_TIME = 2 * 60 * 60 * 1000;

    private static final int REPORT_DATA_DELAY_TIME = 16 * 60 * 60 * 1000;

    /**
     * Calendar days added by setForceDownloadTwoDaysAlarm.
     */
    private static final int OTA_FORCE_DOWNLOAD_TIME = 2;
    /**
     * Target package, actions and extra key for the broadcasts in setShutDownRebootAlarm; the
     * extra carries the trigger time in epoch milliseconds.
     */
    private static final String POWER_OFF_ALARM_PACKAGE = "com.qualcomm.qti.poweroffalarm";
    private static final String ACTION_SET_POWEROFF_ALARM = "org.codeaurora.poweroffalarm.action.SET_ALARM";
    private static final String ACTION_CANCEL_POWEROFF_ALARM = "org.codeaurora.poweroffalarm.action.CANCEL_ALARM";
    private static final String POWER_OFF_ALARM_EXTRA_TIME = "time";

    /**
     * Extra string attached through the compat builder to the job built in schedulePreOdexJob.
     */
    private static final String PRE_ODEX_EXTRA_STR = "ota_third_app_Odex2oat";
    private static final long TIME_DELAY_MTK = 4 * 1000;
    /**
     * Selectors for the switch in setOtaDataResultReportAlarm; checkDownloadAndInstallResultReport
     * passes one for each kind of pending report.
     */
    private static final String DOWNLOAD_TYPE = "download";
    private static final String INSTALL_TYPE = "install";
    private static final String ROOT_TYPE = "root";
    /**
     * Cap shared by the download retry chain in setRetryDownloadAlarm and by the A/B retry counter
     * tested in canRetry.
     */
    private static final int MAX_RETRY_TIME = 3;

    /**
     * Result codes of isAllowManualInstall (LOW_POWER, FILE_SYSTEM_ERROR, DATA_SPACE_NO_ENOUGH,
     * CAN_MANUAL_INSTALL) and of isAllowManualDownload (the two download codes). LOW_POWER and
     * ALLOW_MANUAL_DOWNLOAD are both 1, so a code means something only against the method that
     * returned it.
     */
    public static final int LOW_POWER = 1;
    public static final int NOALLOW_MANUAL_DOWNLOAD = 0;
    public static final int ALLOW_MANUAL_DOWNLOAD = 1;
    public static final int FILE_SYSTEM_ERROR = 2;
    public static final int DATA_SPACE_NO_ENOUGH = 3;
    public static final int CAN_MANUAL_INSTALL = 4;

    /**
     * One hour between setPreDex2OatWaitAlarm and its retry.
     */
    private static final long OTA_WAIT_PREODEX_TIME = 60 * 60 * 1000;
    /**
     * System feature names tested by isOperatorRejectAuto and isOperatorSpecialMovistarNotify.
     */
    private static final String SPECIAL_ORANGE_FEATURE = "oppo.ota.specialneeds.orange";
    private static final String SPECIAL_MOVISTAR_FEATURE = "oppo.ota.specialneeds.movistar";

    /**
     * Floor for the space isDownLoadSpaceEnough asks for: 500 × 1024 × 1024 = 524,288,000 bytes,
     * which fits an int without overflow.
     */
    private static final long OTA_LIMITED_DATA_SIZE = 500 * 1024 * 1024;
    private static final String SPECIAL_JP_GOTA_FEATURE = "coloros.customize.settings.gota.update.support";

    public static final String TAG = "OTAStrategy";

    /**
     * Gate before contacting the update server. The CTA switch is checked in every build. The
     * rooted and test-build checks apply only when CommonUtil.isOTADebug is false, so a debug
     * build with the switch on always passes.
     */
    public static boolean isAllowQueryOTAInfo(Context context) {
        if (!getCtaUpdateSwitch(context)) {
            OppoLog.d(TAG, "CTA switch is off");
            return false;
        }
        if (!CommonUtil.isOTADebug()) {
            if (CommonUtil.hasRooted()) {
                OppoLog.e(TAG, "ota root, skip query!");
                return false;
            }
            if (CommonUtil.isTestModeVersion()) {
                OppoLog.e(TAG, "ota is TestModeVersion, skip query!");
                return false;
            }
        }
        return true;
    }

    /**
     * Gate for starting a download without the user. A null info blocks it. The version check runs
     * unless newVer is empty or contains custom; a failed check also deletes the stored item
     * inside isDownloadRightVersion. In non-debug builds, low battery, the failure-count check and
     * the user's disabled-remind flag each block the download. Wrong-version and low-battery
     * outcomes are recorded under has_update_download_no_finish.
     */
    public static boolean isAllowAutoDownload(Context context, DownloadInfo info) {
        if (info == null) {
            return false;
        }
        OtaStateTracker otaStateTracker = OtaStateTracker.getInstance(context);
        if (!TextUtils.isEmpty(info.newVer) && !info.newVer.contains("custom")) {
            if (!isDownloadRightVersion(context, info)) {
                otaStateTracker.recordOtaStateInSp("has_update_download_no_finish", "wrong_version");
                return false;
            }
        }
        if (!CommonUtil.isOTADebug()) {
            if (isPowerLow(context)) {
                OppoLog.i(TAG, "ota low power, skip download");
                otaStateTracker.recordOtaStateInSp("has_update_download_no_finish", "low_power");
                return false;
            }
            if (isDownLoadFailedCountOver(context, info.name)) {
                OppoLog.i(TAG, "ota download count is over!");
                return false;
            }
            if (isDownloadAndInstallRemindDisabled(context)) {
                OppoLog.d(TAG ,"isAllowAutoDownload, return false, has disable download and install remind");
                return false;
            }
        }
        return true;
    }

    private static boolean isDownLoadFailedCountOver(Context context, String name) {
        return false;
    }

    /**
     * Decides whether free space on the download path is strictly greater than both the package
     * need and the data need reported by the database.
     */
    public static boolean isDownLoadSpaceEnough(Context context, long size) {
        int downloadType;
        long spaceSize;
        long dataFreeSpace;
        long needDataSpace;
        long zipSize = size;
        // statusInfo[1] selects which server-supplied space figure applies: 1 reads the
        // full-package figure, and any other value reads the patch figure.
        int[] statusInfo = DbHelper.getOTAPackageTypeAndStatus(context);
        // Without a server figure, the need is the size plus 20% with a 500 MiB floor. A
        // 300,000,000-byte package gives 360,000,000, which is raised to 524,288,000; a
        // 1,000,000,000-byte package gives 1,200,000,000. The compound assignment truncates the
        // double back to long.
        zipSize *= 1.2;
        long limitSize = OTA_LIMITED_DATA_SIZE;
        if (zipSize < limitSize) {
            zipSize = limitSize;
        }
        downloadType = statusInfo[1];
        if (downloadType == 1) {
            spaceSize = CommonUtil.getOtaAllDownloadSpace(context);
        } else {
            spaceSize = CommonUtil.getOtaPatchDownloadSpace(context);
        }
        boolean isOutOfSpace = false;
        // A space value of -1 means the server gave none. Any other value replaces the computed
        // estimate outright, even if it is smaller than the package.
        isOutOfSpace = (spaceSize == -1);
        if (!isOutOfSpace) {
            zipSize = spaceSize;
        }
        // A null or empty download path falls back to the general storage path, so free space is
        // always measured somewhere.
        String downloadPath = FileManager.getDownloadStoragePath(context);
        if (downloadPath == null || downloadPath.equals("")) {
            downloadPath = FileManager.getStoragePath();
            dataFreeSpace = FileManager.getAvailableSize(downloadPath);
        } else {
            dataFreeSpace = FileManager.getAvailableSize(downloadPath);
        }
        needDataSpace = DbHelper.getOTADataUpdateSize(context);
        OppoLog.d(TAG, "spaceSize: "+ zipSize + " needDataSpace: " + needDataSpace + " dataFreeSpace: " + dataFreeSpace);
        // Equal is not enough: free space exactly equal to the larger requirement still fails.
        if (dataFreeSpace > Math.max(zipSize, needDataSpace)) {
            return true;
        }
        return false;
    }

    /**
     * Uses the bytes still to fetch (total size minus downloaded size) for the space check, so a
     * partly finished download needs less room. On refusal it records space_not_enough and returns
     * NOALLOW_MANUAL_DOWNLOAD.
     */
    public static int isAllowManualDownload(Context context) {
        OtaStateTracker otaStateTracker = OtaStateTracker.getInstance(context);
        DownloadInfo info = DbHelper.getOTADownloadInfo(context);
        long spaceSize;
        spaceSize = info.size - info.downloadedSize;
        if (!isDownLoadSpaceEnough(context, spaceSize)) {
            int[] silenceInfo = DbHelper.getOTASilenceUpdate(context);
            if (silenceInfo[0] != 0 && silenceInfo[0] == 1) {
                int temp = silenceInfo[1];
            }
            otaStateTracker.recordOtaStateInSp("has_update_download_no_finish", "space_not_enough");
            return NOALLOW_MANUAL_DOWNLOAD;
        }
        return ALLOW_MANUAL_DOWNLOAD;
    }

    /**
     * Checks battery, screen, active call, big-version storage and data space in that order and
     * returns at the first one that blocks. The first three record their reason under
     * download_finish_no_install; the storage case sends a low-storage report with code 5 instead.
     * Success needs free space strictly above the database's data update size.
     */
    public static boolean isAllowAutoInstall(Context context) {
        OtaStateTracker otaStateTracker = OtaStateTracker.getInstance(context);

        long dataFreeSpace;
        long needDataSpace;
        boolean isLowPower = false;
        isLowPower = isPowerLow(context);
        if (isLowPower) {
            OppoLog.i(TAG, "ota low power, skip setup");
            otaStateTracker.recordOtaStateInSp("download_finish_no_install", "low_power");
            return false;
        }

        if (isZipSetupScreenOn(context)) {
            OppoLog.i(TAG, "ota screen on, skip setup");
            otaStateTracker.recordOtaStateInSp("download_finish_no_install", "screen_off_no_enough_time");
            return false;
        }

        if (isPhoneInCall(context)) {
            OppoLog.i(TAG, "ota phone in call, skip setup");
            otaStateTracker.recordOtaStateInSp("download_finish_no_install", "phone_calling");
            return false;
        }

        if (isBigVersionNotHasEnoughSpace(context)) {
            OppoLog.d(TAG, "isAllowAutoInstall false, big version upgrade and not has enough space");
            NearmeUpdateUtil.sendNearmeLowStorageStrategy(context, 5);
            return false;
        }

        String downloadPath = FileManager.getDownloadStoragePath(context);
        if (downloadPath == null || downloadPath.equals("")) {
            downloadPath = FileManager.getStoragePath();
            dataFreeSpace = FileManager.getAvailableSize(downloadPath);
        } else {
            dataFreeSpace = FileManager.getAvailableSize(downloadPath);
        }
        needDataSpace = DbHelper.getOTADataUpdateSize(context);
        OppoLog.d(TAG, "needDataSpace: " + needDataSpace + " dataFreeSpace: " + dataFreeSpace);
        if (dataFreeSpace > needDataSpace) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when the device declares the first operator feature, or when the operator system
     * property exactly matches an entry of the operator_reject_auto_wifi array. An empty property
     * returns false without reading the array.
     */
    public static boolean isOperatorRejectAuto(Context pContext) {
        if (pContext.getPackageManager().hasSystemFeature(SPECIAL_ORANGE_FEATURE)) {
            OppoLog.d(TAG, "SPECIAL_ORANGE_FEATURE is true!");
            return true;
        }
        String curOperator = SystemProperties.get("ro.oppo.operator");
        OppoLog.d(TAG, "curOperator: " + curOperator);
        if (TextUtils.isEmpty(curOperator)) {
            return false;
        }
        String[] operatorArray = pContext.getResources().getStringArray(R.array.operator_reject_auto_wifi);
        boolean isRejectFlag = false;
        for (String str : operatorArray) {
            if (TextUtils.equals(curOperator, str)) {
                isRejectFlag = true;
                break;
            }
        }
        return isRejectFlag;
    }

    /**
     * Same exact-match lookup as isOperatorRejectAuto, against the operator_reject_special_ui
     * array and with no feature-flag shortcut.
     */
    public static boolean isOperatorSpecialUi(Context pContext) {
        String curOperator = SystemProperties.get("ro.oppo.operator");
        OppoLog.d(TAG, "curOperator: " + curOperator);
        if (TextUtils.isEmpty(curOperator)) {
            return false;
        }
        String[] operatorArray = pContext.getResources().getStringArray(R.array.operator_reject_special_ui);
        boolean isRejectFlag = false;
        for (String str : operatorArray) {
            if (TextUtils.equals(curOperator, str)) {
                isRejectFlag = true;
                break;
            }
        }
        return isRejectFlag;
    }

    public static boolean isOperatorSpecialMovistarNotify(Context pContext) {
        if (pContext.getPackageManager().hasSystemFeature(SPECIAL_MOVISTAR_FEATURE)) {
            OppoLog.d(TAG, "SPECIAL_MOVISTAR_FEATURE is true!");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks battery, then storage mount, then data space, and returns the code of the first that
     * fails; the first two also record their reason in the tracker. Unlike isAllowAutoInstall, it
     * ignores the screen, calls and big-version storage.
     */
    public static int isAllowManualInstall(Context context) {
        OtaStateTracker otaStateTracker = OtaStateTracker.getInstance(context);
        if (isPowerLow(context)) {
            OppoLog.i(TAG, "ota low power, skip install");
            otaStateTracker.recordOtaStateInSp("download_finish_no_install", "low_power");
            return LOW_POWER;
        }
        if (!FileManager.mounted()) {
            OppoLog.d(TAG, "install condition:mounted failure");
            otaStateTracker.recordOtaStateInSp("download_finish_no_install", "file_system_not_mount");
            return FILE_SYSTEM_ERROR;
        }

        long dataFreeSpace;
        long needDataSpace;
        String downloadPath = FileManager.getDownloadStoragePath(context);
        if (downloadPath == null || downloadPath.equals("")) {
            downloadPath = FileManager.getStoragePath();
            dataFreeSpace = FileManager.getAvailableSize(downloadPath);
        } else {
            dataFreeSpace = FileManager.getAvailableSize(downloadPath);
        }

        needDataSpace = DbHelper.getOTADataUpdateSize(context);
        OppoLog.d(TAG, "needDataSpace: " + needDataSpace + " dataFreeSpace: " + dataFreeSpace);
        if (dataFreeSpace > needDataSpace) {
            return CAN_MANUAL_INSTALL;
        } else {
            return DATA_SPACE_NO_ENOUGH;
        }
    }

    /**
     * Treats the screen as on while it is lit, and for five minutes after the screen-off time
     * stored in persist.sys.ota.last_screenoff. With no stored value the default 0 makes the
     * elapsed time huge, so an unlit screen counts as off. A non-numeric stored value makes
     * Long.parseLong throw.
     */
    private static boolean isZipSetupScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager.isScreenOn()) {
            return true;
        } else {
            long currentTime = System.currentTimeMillis();
            String lastScreenOff = SystemProperties.get("persist.sys.ota.last_screenoff", "0");
            long screenOffTime = Long.parseLong(lastScreenOff);
            if ((currentTime - screenOffTime) < AUTO_INSTALL_SCREENOFF_TIME) {
                OppoLog.i(TAG, "zip screen off time less than 5 minutes!!!");
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the codes from getOtaVersionCode. Only a current code strictly greater than the
     * offered one fails, and that case also deletes the stored update item. Equal codes pass,
     * including both being -1 for unparsable strings.
     */
    private static boolean isDownloadRightVersion(Context context, DownloadInfo info) {
        String currentVer = CommonUtil.getOtaVersion(context);
        int curVer = getOtaVersionCode(currentVer);
        int updateVer = getOtaVersionCode(info.newVer);
        if (curVer > updateVer) {
            OppoLog.i(TAG, "curVer = " + curVer + " updateVer= " + updateVer);
            DbHelper.deleteOTAItem(context);
            return false;
        }
        return true;
    }

    /**
     * Takes the second-to-last underscore-separated field as the version number: x_y_42_z splits
     * into four parts and yields 42. Null input, two or fewer parts, or an empty field give -1. A
     * non-numeric field makes Integer.parseInt throw NumberFormatException.
     */
    public static int getOtaVersionCode(String version) {
        String[] array;
        int index;
        if (version == null) return -1;
        array = version.split("_");
        if(array.length > 2 ) {
            index = array.length-2;
            if(array[index] != null && !"".equals(array[index])) {
                return Integer.parseInt(array[index]);
            }
        }
        return -1;
    }

    /**
     * Any call state other than CALL_STATE_IDLE counts as in a call, ringing included.
     */
    public static boolean isPhoneInCall(Context context) {
        TelecomManager telecom = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        if (telecom.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean isSingleSimcardSlotDevice(Context context) {
        return SimCardUtil.isMultiSimEnabled(context);
    }

    public static boolean isBasedOnQcom(Context context) {
        return context.getPackageManager().hasSystemFeature("oppo.hw.manufacturer.qualcomm");
    }

    public static boolean isBasedOnMtk(Context context) {
        return context.getPackageManager().hasSystemFeature("oppo.hw.manufacturer.mtk");
    }

    public static boolean isMtkGeminiSupport(Context context) {
        return context.getPackageManager().hasSystemFeature("mtk.gemini.support");
    }

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm.isScreenOn()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares the current level with the stored threshold (default 20) using a strict less-than.
     * getBatteryLevel returns 0 when no battery intent is available, so an unknown level counts as
     * low unless the threshold is 0 or less.
     */
    public static boolean isPowerLow(Context context) {
        int level = getBatteryLevel(context);
        AbstractSharePref pref = SharedPrefHelper.getHelper().getDefaultSharedPref();
        int powerSetLevel = pref.readInt("ota_low_power_thresh", DEFAULT_BATTERY_LOW_LEVEL);
        if (level < powerSetLevel) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the sticky ACTION_BATTERY_CHANGED intent by registering a null receiver, which returns
     * the last broadcast without keeping a registration. EXTRA_LEVEL is used directly as a
     * percentage and is not divided by EXTRA_SCALE.
     */
    public static int getBatteryLevel(Context context) {
        Intent batteryIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent != null) {
            return batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        } else {
            return 0;
        }
    }

    /**
     * Uses the same sticky-intent read. Charging and full both count; a missing intent gives
     * BATTERY_STATUS_UNKNOWN and so false.
     */
    private static boolean isBatteryChargingOrFull(Context context) {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.getApplicationContext().registerReceiver(null, intentFilter);
        int status = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN) : BatteryManager.BATTERY_STATUS_UNKNOWN;
        boolean isCharging = ((status == BatteryManager.BATTERY_STATUS_CHARGING) ||
                (status == BatteryManager.BATTERY_STATUS_FULL));
        return isCharging;
    }

    /**
     * Only a stored value of -1 turns the switch off. Any other value, and a missing setting (the
     * caught SettingNotFoundException), leave it on.
     */
    public static boolean getCtaUpdateSwitch(Context context) {
        try {
            int state = Settings.System.getInt(context.getContentResolver(), "oppo_cta_update_service");
            if (state == -1) {
                return false;
            } else {
                return true;
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Requires an available active network, then prefers Wi-Fi over mobile by their per-type
     * states, counting CONNECTING as connected. If neither state is connected or connecting (a
     * null type info reads as UNKNOWN), the result falls through to NO_NETWORK.
     */
    public static int getNetworkState(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            NetworkInfo.State wifiState = null;
            NetworkInfo wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            wifiState = wifiInfo == null ? NetworkInfo.State.UNKNOWN : wifiInfo.getState();
            NetworkInfo.State mobileState = null;
            NetworkInfo mobileInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            mobileState = mobileInfo == null ? NetworkInfo.State.UNKNOWN
                    : mobileInfo.getState();
            if (wifiState == NetworkInfo.State.CONNECTED
                    || wifiState == NetworkInfo.State.CONNECTING) {
                return WIFI_CONNECTED;
            } else if (mobileState == NetworkInfo.State.CONNECTED
                    || mobileState == NetworkInfo.State.CONNECTING) {
                return MOBILE_CONNECTED;
            }
        } else {
            return NO_NETWORK;
        }
        return NO_NETWORK;
    }

    public static boolean isNetworkAvailable(Context context) {
        int nState = getNetworkState(context);
        return nState > 0 ? true : false;
    }

    /**
     * Builds the same PendingIntent as setNextCheckOTAUpdateAlarm (action, package, request code
     * 0, matching flags), which is what lets cancel find the armed alarm.
     */
    public static void cancelNetCheckUpdateAlarm(Context context) {
        PendingIntent alarmIntent;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent netAlarmIntent = new Intent("oppo.intent.action.OTA_CHECK_NEW_VERSION_UPDATE");
        netAlarmIntent.setPackage("com.oppo.ota");
        alarmIntent = PendingIntent.getForegroundService(context, 0, netAlarmIntent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_IMMUTABLE : 0);
        alarmManager.cancel(alarmIntent);
    }

    /**
     * The last check time defaults to 0, so a device with no stored time checks at once. A
     * negative difference means the clock now reads earlier than the stored time; then no check
     * runs, and the next alarm is re-armed from now with the default interval. Otherwise the
     * service is started directly with an explicit component.
     */
    public static void checkVersionUpdate(Context context) {
        SharedPrefHelper prefhelper = SharedPrefHelper.getHelper();
        AbstractSharePref defPref = prefhelper.getDefaultSharedPref();
        long lastCheckTime = defPref.readLong("ota_last_check_time", 0);
        long timeDiff = System.currentTimeMillis() - lastCheckTime;
        if (timeDiff < 0) {
            OppoLog.i(TAG, "ota timeDiff < 0, setNextCheckApkUpdateAlarm");
            setNextCheckOTAUpdateAlarm(context, System.currentTimeMillis(), 0);
        } else {
            OppoLog.d(TAG, "network connect checkVersionUpdate");

            Intent intent = new Intent("oppo.intent.action.OTA_CHECK_NEW_VERSION_UPDATE");
            ComponentName componentName = new ComponentName("com.oppo.ota", "com.oppo.ota.service.OTAService");
            intent.setComponent(componentName);
            context.startService(intent);
        }
    }

    /**
     * Cancels the periodic check alarm, then re-arms it as an exact wakeup at currentMs + delay. A
     * delay of zero or less is replaced by 24 divided by the stored number of checks per day, in
     * whole hours.
     */
    public static void setNextCheckOTAUpdateAlarm(Context context, long currentMs, long delay) {
        AlarmManager am;
        SharedPrefHelper pref = SharedPrefHelper.getHelper();
        AbstractSharePref defPref = pref.getDefaultSharedPref();
        PendingIntent op = null;
        Intent intent = new Intent("oppo.intent.action.OTA_CHECK_NEW_VERSION_UPDATE");
        intent.setPackage("com.oppo.ota");
        op = PendingIntent.getForegroundService(context, 0, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_IMMUTABLE : 0);
        am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(op);
        if (delay <= 0) {
            // number of checks per day, kept within 1..24
            int checkTime = defPref.readInt("ota_check_update_time", 3);
            if (checkTime <= 0 || checkTime > 24) {
                checkTime = 3;
            }
            // Integer division: 3 checks give 8 hours, 5 give 4 hours (24/5 = 4), 7 give 3 hours,
            // and 24 give 1 hour.
            delay = (24 / checkTime) * 60 * 60 * 1000;
        }

        am.setExact(AlarmManager.RTC_WAKEUP, currentMs + delay, op);
        // Hours and leftover minutes are for the log only: a delay of 5,400,000 ms gives 1 h 30
        // min.
        int hour = (int) (delay / 1000 / 60 / 60);
        int min = (int) ((delay - hour * 3600 * 1000L) / 1000 / 60);
        OppoLog.i(TAG, "setNextCheckUpdateAlarm after " + hour + "h " + min + "min");
    }

    /**
     * Separate wake-up alarm with its own action, so it never replaces the update-check alarm. A
     * non-positive delay becomes 28,800,000 ms, which is eight hours.
     */
    public static void setAtLeastWakeupOtaAlarm(Context context, long currentMs, long delay) {
        AlarmManager am;
        PendingIntent op;
        Intent intent = new Intent("oppo.intent.action.OTA_AT_LEAST_WAKEUP");
        intent.setPackage("com.oppo.ota");
        op = PendingIntent.getForegroundService(context, 0, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_IMMUTABLE : 0);
        am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(op);
        if (delay <= 0) {
            delay = 28800 * 1000;
        }

        am.setExact(AlarmManager.RTC_WAKEUP, currentMs + delay, op);
        int hour = (int) (delay / 1000 / 60 / 60);
        int min = (int) ((delay - hour * 3600 * 1000L) / 1000 / 60);
        OppoLog.i(TAG, "setAtLeastWakeupOTA after " + hour + "h " + min + "min");
    }

    /**
     * Matches the PendingIntent built in setAtLeastWakeupOtaAlarm.
     */
    public static void cancelAtLeastWakeupOtaAlarm(Context context) {
        PendingIntent alarmIntent;
        AlarmManager alarmManager;
        Intent atLeastWakeupIntent = new Intent("oppo.intent.action.OTA_AT_LEAST_WAKEUP");
        atLeastWakeupIntent.setPackage("com.oppo.ota");
        alarmIntent = PendingIntent.getForegroundService(context, 0, atLeastWakeupIntent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_IMMUTABLE : 0);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);
        OppoLog.i(TAG, "cancelAtLeastWakeupOtaAlarm");
    }

    /**
     * Sends or defers up to three pending reports read from the status preferences. A
     * record_install_or_root_result of 0 or 1 means an install result, and 2 a root-ignore result
     * as written by setReportRootIgnoreInfo. A non-empty download_state_key_and_value means a
     * download result. Right after a deep-sleep wake, each report goes to a random alarm instead
     * of being sent now. This method does not clear any of those stored values.
     */
    public static void checkDownloadAndInstallResultReport(Context context, boolean wakeFromDeepSleep) {
        SharedPrefHelper prefHelper = SharedPrefHelper.getHelper();
        AbstractSharePref statusSharePref = prefHelper.getStatusSharedPref();
        Intent reportIntentService = null;
        int installResult = statusSharePref.readInt("record_install_or_root_result", -1);
        OppoLog.d(TAG ,"get installResult = "+installResult);
        if((0 == installResult) || (1 == installResult)) {
            if (wakeFromDeepSleep) {
                OppoLog.d(TAG, "wake up from the deep sleep, we delay report install result!");
                setOtaDataResultReportAlarm(context, INSTALL_TYPE);
            } else {
                OppoLog.d(TAG, "normal, we report install result now!");
                Intent reportStateIntent = new Intent("oppo.intent.action.OPPO_REPROT_INSTALL_RESULT");
                reportStateIntent.setPackage("com.oppo.ota");
                reportStateIntent.putExtra("installResult", installResult);
                context.sendBroadcast(reportStateIntent);
            }
        }

        if (2 == installResult) {
            if (wakeFromDeepSleep) {
                OppoLog.d(TAG, "wake up from the deep sleep, we delay report root ignore!");
                setOtaDataResultReportAlarm(context, ROOT_TYPE);
            } else {
                OppoLog.d(TAG, "normal, we report report root ignore now!");
                CommonUtil.reportAbandonRepair(context);
            }
        }

        String downloadFlag = statusSharePref.readString("download_state_key_and_value", "");
        if (!TextUtils.isEmpty(downloadFlag)) {
            if (wakeFromDeepSleep) {
                OppoLog.d(TAG, "wake up from the deep sleep, we delay report download result!");
                setOtaDataResultReportAlarm(context, DOWNLOAD_TYPE);
            } else {
                OppoLog.d(TAG, "normal, we report report download result now!");
                reportIntentService = new Intent("oppo.intent.action.OTA_REPORT_DOWNLOAD_RESULT");
                // A null explicit intent means no download report is started on this call.
                reportIntentService = CommonUtil.getServiceExplicitIntent(context, reportIntentService);
                if (reportIntentService != null) {
                    context.startService(reportIntentService);
                }
            }
        }
    }

    /**
     * Arms a one-shot RTC alarm at a random point in the next four hours. RTC is not a wakeup
     * type, so a sleeping device fires it on its next wake. The three kinds use different actions,
     * so their PendingIntents, all with request code 0, do not replace each other. An unknown
     * resultCode arms nothing.
     */
    private static void setOtaDataResultReportAlarm(Context context, String resultCode) {
        AlarmManager alarm;
        Intent intent;
        long curTime = System.currentTimeMillis();
        // random delay of up to four hours
        double randomHour = Math.random() * 4;
        // Math.random() of 0.5 gives 2.0 hours, which adds 7,200,000 ms to the current time.
        long triggerTime = curTime + (long) (randomHour * 60 * 60 * 1000);
        alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (alarm == null) return;

        switch (resultCode) {
            case DOWNLOAD_TYPE:
                OppoLog.d(TAG ,"set download report alarm!");
                intent = new Intent("oppo.intent.action.OTA_REPORT_DOWNLOAD_RESULT");
                intent.setPackage("com.oppo.ota");
                alarm.setExact(
                        AlarmManager.RTC,
                        triggerTime,
                        PendingIntent.getForegroundService(context, 0, intent,  (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) ? 0 : PendingIntent.FLAG_IMMUTABLE));
                break;
            // The install result is read again here and put into the intent extra when the alarm
            // is set, not when it fires.
            case INSTALL_TYPE:
                OppoLog.d(TAG ,"set install result report alarm!");
                SharedPrefHelper prefHelper = SharedPrefHelper.getHelper();
                AbstractSharePref statusSharePref = prefHelper.getStatusSharedPref();
                int installResult = statusSharePref.readInt("record_install_or_root_result", -1);
                intent = new Intent("oppo.intent.action.OPPO_REPROT_INSTALL_RESULT");
                intent.setPackage("com.oppo.ota");
                intent.putExtra("installResult", installResult);
                alarm.setExact(
                        AlarmManager.RTC,
                        triggerTime,
                        PendingIntent.getBroadcast(context, 0, intent, (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) ? 0 : PendingIntent.FLAG_IMMUTABLE));
                break;
            case ROOT_TYPE:
                OppoLog.d(TAG ,"set root repair alarm!");
                intent = new Intent("oppo.intent.action.OPPO_REPORT_ABANDON_REPAIR");
                intent.setPackage("com.oppo.ota");
                alarm.setExact(
                        AlarmManager.RTC,
                        triggerTime,
                        PendingIntent.getBroadcast(context, 0, intent, (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) ? 0 : PendingIntent.FLAG_IMMUTABLE));
                break;
            default:
                break;
        }
    }

    /**
     * Arms the pre-odex retry one hour out, replacing any earlier one. The intent targets this
     * app's own package name rather than a fixed string.
     */
    public static void setPreDex2OatWaitAlarm(Context context) {
        PendingIntent op = null;
        AlarmManager am;
        Intent intent = new Intent("oppo.intent.action.OTA_RETRY_PRE_DEX2OAT");
        intent.setPackage(context.getPackageName());
        op = PendingIntent.getForegroundService(context, 0, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_IMMUTABLE : 0);
        am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(op);
        long delay = OTA_WAIT_PREODEX_TIME;
        am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, op);
        OppoLog.i(TAG, "setPreDex2OATWaitAlarm");
    }

    public static void cancelPreDex2OatAlarm(Context context) {
        PendingIntent alarmIntent;
        AlarmManager alarmManager;
        Intent atLeastWakeupIntent = new Intent("oppo.intent.action.OTA_RETRY_PRE_DEX2OAT");
        atLeastWakeupIntent.setPackage(context.getPackageName());
        alarmIntent = PendingIntent.getForegroundService(context, 0, atLeastWakeupIntent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_IMMUTABLE : 0);
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);
    }

    /**
     * Arms the auto-download alarm at trigger plus a random share of the configured interval, and
     * stores that time under ota_auto_download_flag. It shares one PendingIntent with
     * setSpecialDelayAutoDownloadAlarmForPush and cancelAutoDownload, so arming either setter
     * replaces the other's alarm.
     */
    public static void setDelayAutoDownloadAlarm(Context context, long trigger) {
        PendingIntent alarmIntent = null;
        AlarmManager am;
        OtaStateTracker otaStateTracker = OtaStateTracker.getInstance(context);
        Intent newIntent = new Intent("oppo.intent.action.OTA_AUTO_DOWNLOAD");
        newIntent.setPackage(context.getPackageName());
        alarmIntent = PendingIntent.getForegroundService(context, 0, newIntent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_IMMUTABLE : 0);
        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE) ;
        am.cancel(alarmIntent);
        otaStateTracker.recordOtaStateInSp("has_update_download_no_finish", "set_alarm_not_trigger");
        OppoLog.d(TAG ,"setDelayAutoDownloadAlarm!");

        SharedPrefHelper pref = SharedPrefHelper.getHelper();
        AbstractSharePref pref0 = pref.getStatusSharedPref();
        // An interval of 3,600,000 ms and Math.random() of 0.25 give a delay of 900,000 ms, so the
        // alarm fires 15 minutes after trigger.
        long delayTime = (long) (CommonUtil.getOtaAutoDownloadInterval(context) * Math.random());
        long flag = trigger + delayTime;
        pref0.writePref("ota_auto_download_flag", flag);

        am.setExact(AlarmManager.RTC_WAKEUP, flag, alarmIntent);
    }

    /**
     * Push-triggered variant: a fixed ten minutes from now instead of a random share, recorded
     * with its own tracker reason.
     */
    public static void setSpecialDelayAutoDownloadAlarmForPush(Context context) {
        PendingIntent alarmIntent = null;
        AlarmManager am;
        OtaStateTracker otaStateTracker = OtaStateTracker.getInstance(context);
        Intent newIntent = new Intent("oppo.intent.action.OTA_AUTO_DOWNLOAD");
        newIntent.setPackage(context.getPackageName());
        alarmIntent = PendingIntent.getForegroundService(context, 0, newIntent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_IMMUTABLE : 0);
        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE) ;
        am.cancel(alarmIntent);
        otaStateTracker.recordOtaStateInSp("has_update_download_no_finish", "set_push_alarm_not_trigger");
        OppoLog.d(TAG ,"setDelayAutoDownloadAlarm!");

        SharedPrefHelper pref = SharedPrefHelper.getHelper();
        AbstractSharePref pref0 = pref.getStatusSharedPref();
        long delayTime = 10 * 60 * 1000L;
        long flag = System.currentTimeMillis() + delayTime;
        pref0.writePref("ota_auto_download_flag", flag);

        am.setExact(AlarmManager.RTC_WAKEUP, flag, alarmIntent);
    }

    /**
     * Arms the forced global-notice broadcast. CommonUtil.getTriggerTime receives the current time
     * in milliseconds and the delay in seconds, here 172,800.
     */
    public static void setGlobalNoticeDialogForceShowAlarm(Context context) {
        PendingIntent alarmIntent;
        AlarmManager alarmManager;
        Intent intent = new Intent("oppo.intent.action.OTA_FORCE_SHOW_GLOBAL_DIALOG");
        intent.setPackage("com.oppo.ota");
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_IMMUTABLE : 0);
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);
        // two days, in seconds
        int otaShowTime = 48 * 60 * 60;
        OppoLog.d(TAG ,"show global time: " + otaShowTime);
        long triggerTime = CommonUtil.getTriggerTime(System.currentTimeMillis(), otaShowTime);
        alarmManager.setExact(
                AlarmManager.RTC_WAKEUP,
                triggerTime,
                alarmIntent
        );
    }

    /**
     * Countdowns of zero or less become 180,000 ms. The countdown is in milliseconds and is added
     * to now directly, unlike the seconds passed to getTriggerTime elsewhere.
     */
    public static void setOtaKillSelfWhenIdleAlarm(Context context, int otaAbnormalCountdown) {
        OppoLog.d(TAG ,"set ota kill self when idle alarm!!");
        PendingIntent alarmIntent;
        AlarmManager alarmManager;
        Intent intent = new Intent("oppo.intent.action.OTA_KILL_SELF_WHEN_IDLE");
        intent.setPackage("com.oppo.ota");
        alarmIntent = PendingIntent.getService(context, 0, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)?PendingIntent.FLAG_IMMUTABLE:0);
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);
        if (otaAbnormalCountdown <= 0) {
            otaAbnormalCountdown = 3 * 60 * 1000;
        }
        OppoLog.d(TAG ,"show ota kill self when idle alarm time: " + otaAbnormalCountdown);
        alarmManager.setExact(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + otaAbnormalCountdown,
                alarmIntent
        );
    }

    /**
     * Matches the broadcast PendingIntent of setGlobalNoticeDialogForceShowAlarm.
     */
    public static void cancelGlobalNoticeDialogForceShowAlarm(Context context) {
        PendingIntent alarmIntent;
        AlarmManager alarmManager;
        Intent intent = new Intent("oppo.intent.action.OTA_FORCE_SHOW_GLOBAL_DIALOG");
        intent.setPackage("com.oppo.ota");
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)?PendingIntent.FLAG_IMMUTABLE:0);
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);
    }

    /**
     * Acts only when triggerStart is now or later. It sends the cancel action before the set
     * action, both carrying the same time extra, to the package that owns those actions.
     */
    private static void setShutDownRebootAlarm(Context context, long triggerStart) {
        long currentTime = System.currentTimeMillis();
        if (currentTime <= triggerStart) {
            OppoLog.d(TAG ,"currentTime: " + currentTime + " triggerTime: " + triggerStart);

            Intent intent_del = new Intent(ACTION_CANCEL_POWEROFF_ALARM);
            intent_del.setPackage(POWER_OFF_ALARM_PACKAGE);
            intent_del.putExtra(POWER_OFF_ALARM_EXTRA_TIME, triggerStart);
            context.sendBroadcast(intent_del);

            Intent intent_set = new Intent(ACTION_SET_POWEROFF_ALARM);
            intent_set.setPackage(POWER_OFF_ALARM_PACKAGE);
            intent_set.putExtra(POWER_OFF_ALARM_EXTRA_TIME, triggerStart);
            context.sendBroadcast(intent_set);
        }
    }

    /**
     * Arms the night install alarm and sets install_entry to silence_update, which is what
     * isSilenceUpdate tests. The computed time is saved under time_to_auto_install so the restore
     * method can re-arm the same moment instead of drawing a new random one. The install setters,
     * restorers, delayAutoInstall and cancelDelayAutoInstall all share one PendingIntent, so the
     * last call wins.
     */
    public static void setGlobalAutoSilenceInstallAlarm(Context context) {
        PendingIntent alarmIntent = null;
        AlarmManager am;
        OtaStateTracker otaStateTracker = OtaStateTracker.getInstance(context);
        Intent newIntent = new Intent("oppo.intent.action.OTA_DELAY_AUTO_INSTALL");
        newIntent.setPackage("com.oppo.ota");
        alarmIntent = PendingIntent.getForegroundService(context, 0, newIntent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)?PendingIntent.FLAG_IMMUTABLE:0);
        am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE) ;
        am.cancel(alarmIntent);
        otaStateTracker.recordOtaStateInSp("download_finish_no_install", "set_alarm_not_trigger");
        SharedPrefHelper pref = SharedPrefHelper.getHelper();
        AbstractSharePref pref0 = pref.getStatusSharedPref();
        pref0.writePref("install_entry", "silence_update");
        long triggerTime = calculateTheAutoInstallTriggerTime(context);
        pref0.writePref("time_to_auto_install", triggerTime);
        am.setExact(AlarmManager.RTC_WAKEUP, triggerTime, alarmIntent);
    }

    /**
     * Re-arms the install alarm at the stored time. The fallback argument is evaluated before
     * readLong runs, so a new random time is computed and logged even when a stored value exists;
     * it is used only when none does. A stored time already in the past is passed to setExact
     * unchanged.
     */
    public static void restoreGlobalAutoSilenceInstallAlarm(Context context){
        PendingIntent alarmIntent = null;
        AlarmManager am;
        Intent newIntent = new Intent("oppo.intent.action.OTA_DELAY_AUTO_INSTALL");
        newIntent.setPackage("com.oppo.ota");
        alarmIntent = PendingIntent.getForegroundService(context, 0, newIntent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)?PendingIntent.FLAG_IMMUTABLE:0);
        am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE) ;
        am.cancel(alarmIntent);
        SharedPrefHelper pref = SharedPrefHelper.getHelper();
        AbstractSharePref pref0 = pref.getStatusSharedPref();
        long triggerTime = pref0.readLong("time_to_auto_install", calculateTheAutoInstallTriggerTime(context));
        am.setExact(AlarmManager.RTC_WAKEUP, triggerTime, alarmIntent);
    }

    /**
     * Same as the silence setter, but stores the caller's path as install_entry, so
     * isSilenceUpdate is true afterwards only if path equals silence_update.
     */
    public static void setGlobalAutoInstallPowerOnAlarm(Context context, String path) {
        PendingIntent alarmIntent = null;
        AlarmManager am;
        OtaStateTracker otaStateTracker = OtaStateTracker.getInstance(context);
        Intent newIntent = new Intent("oppo.intent.action.OTA_DELAY_AUTO_INSTALL");
        newIntent.setPackage("com.oppo.ota");
        alarmIntent = PendingIntent.getForegroundService(context, 0,  newIntent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)?PendingIntent.FLAG_IMMUTABLE:0);
        am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE) ;
        am.cancel(alarmIntent);
        otaStateTracker.recordOtaStateInSp("download_finish_no_install", "set_alarm_not_trigger");
        SharedPrefHelper pref = SharedPrefHelper.getHelper();
        AbstractSharePref pref0 = pref.getStatusSharedPref();
        pref0.writePref("install_entry", path);
        long triggerTime = calculateTheAutoInstallTriggerTime(context);
        pref0.writePref("time_to_auto_install", triggerTime);
        am.setExact(
                AlarmManager.RTC_WAKEUP,
                triggerTime,
                alarmIntent
        );
    }

    /**
     * Same effect as restoreGlobalAutoSilenceInstallAlarm: both read the same key and arm the same
     * PendingIntent.
     */
    public static void restoreGlobalAutoInstallPowerOnAlarm(Context context) {
        PendingIntent alarmIntent = null;
        AlarmManager am;
        Intent newIntent = new Intent("oppo.intent.action.OTA_DELAY_AUTO_INSTALL");
        newIntent.setPackage("com.oppo.ota");
        alarmIntent = PendingIntent.getForegroundService(context, 0, newIntent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)?PendingIntent.FLAG_IMMUTABLE:0);
        am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE) ;
        am.cancel(alarmIntent);
        SharedPrefHelper pref = SharedPrefHelper.getHelper();
        AbstractSharePref pref0 = pref.getStatusSharedPref();
        long triggerTime = pref0.readLong("time_to_auto_install", calculateTheAutoInstallTriggerTime(context));
        am.setExact(
                AlarmManager.RTC_WAKEUP,
                triggerTime,
                alarmIntent
        );
    }

    /**
     * Picks a random hour in [start, end) of the install range and a random minute from 0 to 59,
     * then converts them to seconds for CommonUtil.getTriggerTime. With range 2..5 the hour is 2,
     * 3 or 4; hour 3 and minute 15 give (3×60+15)×60 = 11,700 seconds. An end not greater than the
     * start makes Random.nextInt throw IllegalArgumentException.
     */
    private static long calculateTheAutoInstallTriggerTime(Context context) {
        long triggerTime;
        int[] installTime = CommonUtil.getAutoInstallRange(context);
        int deltaTime = installTime[1] - installTime[0];
        Random random = new Random();
        int ramdomHour = random.nextInt(deltaTime) + installTime[0];
        int ramdomMinute = random.nextInt(60);
        OppoLog.i(TAG , "ramdomHour = "+ramdomHour+" ramdomMinute = "+ramdomMinute);
        Integer integerHour = Integer.valueOf(ramdomHour);
        Integer integerMinute = Integer.valueOf(ramdomMinute);
        // offset in seconds
        triggerTime = integerHour * 60 + integerMinute;
        triggerTime = triggerTime * 60;
        triggerTime = CommonUtil.getTriggerTime(System.currentTimeMillis(), triggerTime);
        OppoLog.i(TAG, "the triggerTime is : " + triggerTime);
        return triggerTime;
    }

    /**
     * True when now lies between the range's start and end hours on today's date, both ends
     * included. Minutes are zeroed, so range 2..5 covers 02:00:00.000 to 05:00:00.000. One
     * Calendar is reused, reset field by field for the end time.
     */
    public static boolean judgeIfNeedUpdateBetweenSpecificTime(Context context) {

        long currentTime = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        int[] installTime = CommonUtil.getAutoInstallRange(context);

        calendar.set(Calendar.HOUR_OF_DAY, installTime[0]);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long twoInAm = calendar.getTimeInMillis();

        calendar.set(Calendar.HOUR_OF_DAY, installTime[1]);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long fiveInAm = calendar.getTimeInMillis();
        OppoLog.d(TAG, "twoInAm: " + twoInAm + " and fiveInAm: " + fiveInAm + " and current time: " + currentTime);
        if (currentTime >= twoInAm && currentTime <= fiveInAm) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stores the flag as install_entry before launching, so the install screen can read which path
     * started it. The resolved intent is copied and given FLAG_ACTIVITY_NEW_TASK, which starting
     * an activity from a non-activity context requires. A null resolution stops quietly.
     */
    public static void installPackageImmediately(Context context, String flag) {
        SharedPrefHelper pref = SharedPrefHelper.getHelper();
        AbstractSharePref localAbstractSharePref = pref.getStatusSharedPref();
        localAbstractSharePref.writePref("install_entry", flag);
        Intent intent = new Intent("com.oppo.ota.MAIN");
        intent = CommonUtil.getActivityExplicitIntent(context, intent);
        if (intent == null) {
            OppoLog.d(TAG ,"entry ui is not exist!!");
            return;
        }
        intent = new Intent(intent);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("install_immediately", true);
        context.startActivity(intent);
    }

    /**
     * NEW_TASK together with CLEAR_TASK starts the check screen at the root of a fresh task,
     * dropping activities already in that task. launch_from carries the caller's from value.
     */
    public static void jumpToOtaCheckPage(Context context, int from) {
        Intent intent = new Intent("oplus.intent.action.START_OTA_INSTALL_CHECK");
        intent = CommonUtil.getActivityExplicitIntent(context, intent);
        if (intent == null) {
            OppoLog.d(TAG ,"entry ui is not exist!!");
            return;
        }
        intent = new Intent(intent);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("launch_from", from);
        context.startActivity(intent);
    }

    /**
     * Cancels the shared install alarm and removes install_entry, so isSilenceUpdate returns false
     * afterwards.
     */
    public static void cancelDelayAutoInstall(Context context) {
        OppoLog.d(TAG ,"cancel the delay auto install alarm!");
        PendingIntent alarmIntent;
        AlarmManager am;
        Intent newIntent = new Intent("oppo.intent.action.OTA_DELAY_AUTO_INSTALL");
        newIntent.setPackage("com.oppo.ota");
        alarmIntent = PendingIntent.getForegroundService(context, 0, newIntent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)?PendingIntent.FLAG_IMMUTABLE:0);
        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(alarmIntent);

        SharedPrefHelper pref = SharedPrefHelper.getHelper();
        AbstractSharePref pref0 = pref.getStatusSharedPref();
        pref0.remove("install_entry");
    }

    /**
     * Cancels only the shared auto-download alarm; the stored ota_auto_download_flag is left in
     * place.
     */
    public static void cancelAutoDownload(Context context) {
        PendingIntent alarmIntent = null;
        AlarmManager am;
        Intent newIntent = new Intent("oppo.intent.action.OTA_AUTO_DOWNLOAD");
        newIntent.setPackage(context.getPackageName());
        alarmIntent = PendingIntent.getForegroundService(context, 0, newIntent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)?PendingIntent.FLAG_IMMUTABLE:0);
        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE) ;
        OppoLog.d(TAG, "cancelAutoDownload alarm!");
        am.cancel(alarmIntent);
    }

    /**
     * Re-arms the shared install alarm ten minutes from now inside the window of
     * isInDelayInstallTime, or one day from now outside it.
     */
    public static void delayAutoInstall(Context context) {
        PendingIntent alarmIntent = null;
        AlarmManager am;
        Intent newIntent = new Intent("oppo.intent.action.OTA_DELAY_AUTO_INSTALL");
        newIntent.setPackage("com.oppo.ota");
        alarmIntent = PendingIntent.getForegroundService(context, 0, newIntent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)?PendingIntent.FLAG_IMMUTABLE:0);
        am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE) ;
        am.cancel(alarmIntent);
        if (!isInDelayInstallTime(context)) {
            OppoLog.d(TAG ,"not in install delay time");
            am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + UNIT_REMINDE_ME_LATER_TIME, alarmIntent);
        } else {
            am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AUTO_INSTALL_DELAY_TIME, alarmIntent);
        }
    }

    /**
     * Rebuilds the window on today's date from the install range on each call and compares with
     * strict bounds.
     */
    public static boolean isInDelayInstallTime(Context context) {

        int[] installTime = CommonUtil.getAutoInstallRange(context);

        // window from one minute before the start hour to 31 minutes after the end hour, in seconds of day
        int delayStart = 60*60*(installTime[0] - 1) + 59*60;
        int delayEnd = 60*60*installTime[1] + 31*60;
        long curTime = System.currentTimeMillis();

        Calendar calStart = Calendar.getInstance();
        calStart.setTimeInMillis(curTime);
        // For range 2..5, delayStart = 3600×1 + 3540 = 7140 seconds, split into 1 h, 59 min and 0
        // s; delayEnd = 18000 + 1860 = 19860, split into 5 h, 31 min and 0 s. The window is
        // therefore 01:59 to 05:31. A start hour of 0 gives delayStart = -60, that is hour 0 and
        // minute -1, which the lenient Calendar rolls to 23:59 of the previous day.
        int startHour = delayStart / 3600;
        calStart.set(Calendar.HOUR_OF_DAY, startHour);
        int startRemain = delayStart - startHour * 3600;
        int startMinute = startRemain / 60;
        calStart.set(Calendar.MINUTE, startMinute);
        calStart.set(Calendar.SECOND, startRemain - startMinute * 60);
        calStart.set(Calendar.MILLISECOND, 0);
        long startTime = calStart.getTimeInMillis();

        Calendar calEnd = Calendar.getInstance();
        calEnd.setTimeInMillis(curTime);
        int endHour = delayEnd / 3600;
        calEnd.set(Calendar.HOUR_OF_DAY, endHour);
        int endRemain = delayEnd - endHour * 3600;
        int endMinute = endRemain / 60;
        calEnd.set(Calendar.MINUTE, endMinute);
        calEnd.set(Calendar.SECOND, endRemain - endMinute * 60);
        calEnd.set(Calendar.MILLISECOND, 0);
        long endTime = calEnd.getTimeInMillis();

        if (startTime < curTime && curTime < endTime) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Arms the install reminder a stored number of days ahead (default 1) at the same wall-clock
     * time; adding DAY_OF_MONTH keeps the clock time across a daylight-saving change. As an RTC
     * alarm it waits for the device to wake.
     */
    public static void setInstallDelayTimeAlarm(Context context) {
        PendingIntent alarmIntent;
        AlarmManager alarmManager;
        Intent intent = new Intent("oppo.intent.action.reminder_install_alarm");
        intent.setPackage("com.oppo.ota");
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)?PendingIntent.FLAG_IMMUTABLE:0);
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);
        SharedPrefHelper pref = SharedPrefHelper.getHelper();
        AbstractSharePref localAbstractSharePref = pref.getStatusSharedPref();
        int splitTime = localAbstractSharePref.readInt("com.oppo.ota.install_delay_single_time", 1);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.DAY_OF_MONTH, splitTime);
        alarmManager.setExact(
                AlarmManager.RTC,
                calendar.getTimeInMillis(),
                alarmIntent
        );
    }

    /**
     * Download twin of setInstallDelayTimeAlarm, reading its own day count.
     */
    public static void setDownloadDelayTimeAlarm(Context context) {
        PendingIntent alarmIntent;
        AlarmManager alarmManager;
        Intent intent = new Intent("oppo.intent.action.reminder_download_alarm");
        intent.setPackage("com.oppo.ota");
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)?PendingIntent.FLAG_IMMUTABLE:0);
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);
        SharedPrefHelper pref = SharedPrefHelper.getHelper();
        AbstractSharePref localAbstractSharePref = pref.getStatusSharedPref();
        int splitTime = localAbstractSharePref.readInt("com.oppo.ota.download_delay_single_time", 1);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.DAY_OF_MONTH, splitTime);
        alarmManager.setExact(
                AlarmManager.RTC,
                calendar.getTimeInMillis(),
                alarmIntent
        );
    }

    /**
     * Matches the PendingIntent of setDownloadDelayTimeAlarm.
     */
    public static void cancelDownloadDelayTimeAlarm(Context context) {
        PendingIntent alarmIntent;
        AlarmManager alarmManager;
        Intent intent = new Intent("oppo.intent.action.reminder_download_alarm");
        intent.setPackage("com.oppo.ota");
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)?PendingIntent.FLAG_IMMUTABLE:0);
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);
    }

    /**
     * Matches the PendingIntent of setInstallDelayTimeAlarm.
     */
    public static void cancelInstallDelayTimeAlarm(Context context) {
        PendingIntent alarmIntent;
        AlarmManager alarmManager;
        Intent intent = new Intent("oppo.intent.action.reminder_install_alarm");
        intent.setPackage("com.oppo.ota");
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)?PendingIntent.FLAG_IMMUTABLE:0);
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);
    }

    /**
     * Skipped for big Android version updates. Otherwise it re-arms the manual-to-auto download
     * broadcast eight hours out (INTERVAL_HOUR × 8 = 28,800,000 ms).
     */
    public static void setUserPauseChangedToBeginAutoDownloadAlarm(Context context) {
        if(CommonUtil.isAndroidVersionUpdate(context)){
            OppoLog.d(TAG, "setUserPauseChangedToBeginAutoDownloadAlarm return, is big android version updata");
            return;
        }

        long currentTime = System.currentTimeMillis();
        long triggerTime = currentTime + AlarmManager.INTERVAL_HOUR * 8;

        Intent intent_delay = new Intent("oppo.intent.action.MANUAL_CHANGE_TO_AUTO_DOWNLOAD");
        intent_delay.setPackage("com.oppo.ota");
        PendingIntent alarmIntent4Download = PendingIntent.getBroadcast(context, 0, intent_delay, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)?PendingIntent.FLAG_IMMUTABLE:0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(alarmIntent4Download);
        am.setExact(AlarmManager.RTC_WAKEUP, triggerTime, alarmIntent4Download);
        OppoLog.d(TAG, "set UserPauseDownload ChangedTo Begin AutoDownload Alarm, time: " + triggerTime);
    }

    public static void cancelUserPauseChangedToBeginAutoDownloadAlarm(Context context) {
        PendingIntent alarmIntent;
        AlarmManager alarmManager;
        Intent intent = new Intent("oppo.intent.action.MANUAL_CHANGE_TO_AUTO_DOWNLOAD");
        intent.setPackage("com.oppo.ota");
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)?PendingIntent.FLAG_IMMUTABLE:0);
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);
        OppoLog.d(TAG, "cancel UserPauseDownload ChangedTo Begin AutoDownload Alarm, time!");
    }

    /**
     * Builds a job for the caller's id with the compat builder flags and a two-hour override
     * deadline. Returns JobScheduler's result: RESULT_SUCCESS (1) or RESULT_FAILURE (0). Any
     * exception also returns 0, so callers cannot tell the two failures apart.
     */
    public static int schedulePreOdexJob(int id, Context context) {
        try {
            JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            JobInfo.Builder builder = new JobInfo.Builder(id, new ComponentName(context.getPackageName(), OdexJobService.class.getName()));
            JobInfoNative.BuilderNative.setOplusJob(builder, true);
            JobInfoNative.BuilderNative.setRequiresProtectFore(builder, true);
            JobInfoNative.BuilderNative.setHasCpuConstraint(builder, true);
            builder.setOverrideDeadline(JOB_DEADLINE_TIME);
            JobInfoNative.BuilderNative.setOplusExtraStr(builder, PRE_ODEX_EXTRA_STR);
            return jobScheduler.schedule(builder.build());
        } catch (Exception ex) {
            OppoLog.d(TAG, "oppo schedulejob is not supported");
            return 0;
        }
    }

    /**
     * Starts the odex service directly with version as odex_ota_version. If no explicit intent
     * resolves, nothing starts.
     */
    public static void startOdexJobService(Context context, String version) {
        OppoLog.d(TAG, "startOdexJobService!");
        Intent intent = null;

        intent = new Intent(context, OdexJobService.class);
        intent = CommonUtil.getServiceExplicitIntent(context, intent);
        if (intent != null) {
            intent.putExtra("odex_ota_version", version);
            context.startService(intent);
        }
    }

    /**
     * Cancels only job id 2002100, so it affects a pre-odex job only if schedulePreOdexJob was
     * given that id.
     */
    public static void cancelPreOdexJob(Context context) {
        JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(2002100);
    }

    /**
     * Value 2 is what checkDownloadAndInstallResultReport treats as a pending root-ignore report.
     */
    public static void setReportRootIgnoreInfo(Context context) {
        SharedPrefHelper pref = SharedPrefHelper.getHelper();
        AbstractSharePref pref0 = pref.getStatusSharedPref();
        pref0.writePref("record_install_or_root_result", 2);
    }

    /**
     * Schedules the auto-download job under fixed id 2002101, which cancelAutoDownloadJob and
     * isAutoDownloadJobPending also use. Scheduling again with that id replaces the pending job.
     * The compat protection call here also passes the network type. Returns 0 on any exception.
     */
    public static int scheduleAutoDownloadJob(Context context) {
        try {
            JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            JobInfo.Builder builder = new JobInfo.Builder(2002101,
                    new ComponentName(context.getPackageName(), AutoDownloadJobService.class.getName()));
            JobInfoNative.BuilderNative.setOplusJob(builder, true);
            JobInfoNative.BuilderNative.setRequiresProtectFore(builder, true,
                    JobInfoNative.TYPE_PROTECT_FORE_NET);
            builder.setOverrideDeadline(JOB_DEADLINE_TIME);
            return jobScheduler.schedule(builder.build());
        } catch (Exception ex) {
            OppoLog.d(TAG, "oppo schedulejob is not supported");
            return 0;
        }
    }

    public static void cancelAutoDownloadJob(Context context) {
        JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(2002101);
    }

    /**
     * Scans this app's pending jobs for id 2002101; an empty list gives false.
     */
    public static boolean isAutoDownloadJobPending(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
        if (jobs.isEmpty()) {
            return false;
        } else {
            for (JobInfo info : jobs) {
                if (info.getId() == 2002101) {
                    return true;
                }
            }
            return false;
        }
    }

    private static boolean isCloseSpecialUpdate() {
        return true;
    }

    /**
     * Arms an exact wakeup service alarm two calendar days ahead. It and
     * cancelForceDownloadTwoDaysAlarm both use getService, so their PendingIntents match.
     */
    public static void setForceDownloadTwoDaysAlarm(Context context) {
        PendingIntent alarmIntent = null;
        AlarmManager am;
        Intent newIntent = new Intent("oppo.intent.action.FORCE_DOWNLOAD_TWO_DAYS_ALARM");
        newIntent.setPackage("com.oppo.ota");
        alarmIntent = PendingIntent.getService(context, 0, newIntent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)?PendingIntent.FLAG_IMMUTABLE:0);

        am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE) ;
        am.cancel(alarmIntent);

        Calendar calNow = Calendar.getInstance();
        calNow.setTimeInMillis(System.currentTimeMillis());
        calNow.add(Calendar.DAY_OF_MONTH, OTA_FORCE_DOWNLOAD_TIME);
        am.setExact(AlarmManager.RTC_WAKEUP, calNow.getTimeInMillis(), alarmIntent);
        OppoLog.i(TAG, "set auto download job pending alarm");
    }

    public static void cancelForceDownloadTwoDaysAlarm(Context context) {
        PendingIntent alarmIntent;
        AlarmManager alarmManager;
        Intent intent = new Intent("oppo.intent.action.FORCE_DOWNLOAD_TWO_DAYS_ALARM");
        intent.setPackage("com.oppo.ota");
        alarmIntent = PendingIntent.getService(context, 0, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)?PendingIntent.FLAG_IMMUTABLE:0);
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);
        OppoLog.i(TAG, "cancel auto download job pending alarm");
    }

    /**
     * Arms the retry broadcast with a growing delay and counts attempts in retry_download_times. A
     * first call starts a new chain at count 1 with two minutes. Later calls stop once the stored
     * count reaches 3; otherwise the delay is two minutes times 5 to the power of the count. The
     * chain runs 2 min (count 1), then 10 min (count 2), then 50 min (count 3), then no further
     * alarm.
     */
    public static void setRetryDownloadAlarm(Context context, boolean isFirstTime) {
        SharedPrefHelper pref = SharedPrefHelper.getHelper();
        AbstractSharePref def = pref.getDefaultSharedPref();
        long time = 2 * 60 * 1000L;
        int retryTimes = 0;
        if (isFirstTime) {
            time = 2 * 60 * 1000L;
        } else {
            retryTimes = def.readInt("retry_download_times", 0);
            if (retryTimes >= MAX_RETRY_TIME) {
                OppoLog.w(TAG , "has retried over 3 times, do not try anymore");
                return;
            }
            // each further retry waits five times longer
            if (retryTimes > 0) {
                for (int i=0; i<retryTimes; i++) {
                    time *= 5;
                }
            }
        }
        // The count is written before the alarm is set; a call that stops at the cap leaves it at
        // 3 until resetRetryDownloadStatus clears it.
        retryTimes++;
        def.writePref("retry_download_times", retryTimes);
        OppoLog.w(TAG, "setRetryDownloadAlarm after " + time + ", retryTimes=" + retryTimes + ", first=" + isFirstTime);
        PendingIntent alarmIntent;
        AlarmManager alarmManager;
        Intent intent = new Intent("oppo.intent.action.OTA_RETRY_DOWNLOAD");
        intent.setPackage("com.oppo.ota");
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)?PendingIntent.FLAG_IMMUTABLE:0);
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, alarmIntent);
    }

    /**
     * Retries only when the database shows status 5 with pause reason -8 and Wi-Fi is active. It
     * then starts the auto-download service and arms the next step of the retry chain. Any other
     * case resets the count so the next chain starts fresh. isWifiActive is called twice, once for
     * the log and once for the decision.
     */
    public static void doRetryDownload(Context context) {
        int status = DbHelper.getOTAUpdateStatus(context);
        int pauseReason = DbHelper.getDownloadPauseReason(context);
        boolean needRetry = (status == 5) && (pauseReason == -8);
        OppoLog.d(TAG, "doRetryDownload  status=" + status
                + ", reason=" + pauseReason
                + ", wifiActive=" + CommonUtil.isWifiActive(context));
        if (needRetry && CommonUtil.isWifiActive(context)) {
            Intent newIntent = new Intent("oppo.intent.action.OTA_AUTO_DOWNLOAD");
            newIntent.setPackage(context.getPackageName());
            context.startService(newIntent);
            setRetryDownloadAlarm(context, false);
        } else {
            resetRetryDownloadStatus(context);
        }
    }

    public static void resetRetryDownloadStatus(Context context) {
        OppoLog.d(TAG, "resetRetryDownloadStatus");
        SharedPrefHelper pref = SharedPrefHelper.getHelper();
        AbstractSharePref def = pref.getDefaultSharedPref();
        def.writePref("retry_download_times", 0);
    }

    /**
     * Splits the resps string into ciphertext and a trailing 15-character token, derives the key
     * from the token, and parses the decrypted text as JSON. A string shorter than 15 characters
     * makes substring throw, and a missing resps key throws JSONException.
     */
    public static JSONObject createDecryptJsonObject(JSONObject resultJson) throws JSONException {
        String responseParams = resultJson.getString("resps");
        // the last 15 characters carry the key token
        String tokenEncry = responseParams.substring(0, responseParams.length() - 15);
        String tokenKey = responseParams.substring(responseParams.length() - 15,responseParams.length());
        String decryptParams = AesEncryptUtils.decrypt(tokenEncry, AesEncryptUtils.generateKey(tokenKey));
        JSONObject decryptJson = null;
        OppoLog.d(TAG, "decryptParams: " + decryptParams);
        decryptJson = new JSONObject(decryptParams);
        return decryptJson;
    }

    /**
     * Encrypts the object's JSON text with a key derived from a fresh token, appends the token
     * after the ciphertext in params, and sets version to 4. The decrypt methods here read the
     * token as the last 15 characters, so the two layouts agree only when the generated token has
     * that length.
     */
    public static JSONObject createEncryptJsonObject(JSONObject object) throws JSONException {
        JSONObject encryptJson = null;
        String changeData = object.toString();
        String tokenGen = AesEncryptUtils.generateToken();
        String params = AesEncryptUtils.encrypt(changeData, AesEncryptUtils.generateKey(tokenGen));
        encryptJson = new JSONObject();
        encryptJson.put("params", params + tokenGen);
        encryptJson.put("version", "4");
        OppoLog.d(TAG, "encryptJson: " + encryptJson);
        return encryptJson;
    }

    /**
     * Any string containing { is taken as plain JSON and parsed directly. Otherwise it is decoded
     * like createDecryptJsonObject, but returns null instead of parsing when decryption yields an
     * empty result.
     */
    public static JSONObject createDecryptJsonFromString(String str) throws JSONException {
        if (str.contains("{")) {
            JSONObject decryJson = null;
            OppoLog.d(TAG, "oh, maybe it is a decrypt string, so return!");
            decryJson = new JSONObject(str);
            return decryJson;
        }

        JSONObject decryJson = null;
        String responseParams = str;
        String tokenEncry = responseParams.substring(0, responseParams.length() - 15);
        String tokenKey = responseParams.substring(responseParams.length() - 15,responseParams.length());
        String decryptParams = AesEncryptUtils.decrypt(tokenEncry, AesEncryptUtils.generateKey(tokenKey));
        if(TextUtils.isEmpty(decryptParams)) {
            return null;
        }
        OppoLog.d(TAG, "decryptParams: " + decryptParams);
        decryJson = new JSONObject(decryptParams);
        return decryJson;
    }

    /**
     * Wipes update state in this order: the database item, the shared preference data, the
     * downloaded files, then the download, pre-odex, install, global-notice, reminder and
     * force-download alarms and both jobs, and last the notification and both rotating dialogs.
     */
    public static void clearOtaData(Context context) {
        DbHelper.deleteOTAItem(context);
        CommonUtil.removeSharePreData(context);
        FileManager.deleteOTAFile(context);
        cancelAutoDownload(context);
        cancelUserPauseChangedToBeginAutoDownloadAlarm(context);
        cancelPreDex2OatAlarm(context);
        cancelDelayAutoInstall(context);
        CommonUtil.setDownloadedFlag(false, context);
        cancelGlobalNoticeDialogForceShowAlarm(context);
        cancelDownloadDelayTimeAlarm(context);
        cancelInstallDelayTimeAlarm(context);
        cancelForceDownloadTwoDaysAlarm(context);
        cancelAutoDownloadJob(context);
        cancelPreOdexJob(context);
        NotificationHelper.getHelper(context).cancelNotify();
        OTADialogHelper.getInstance().removeRotatingDialog();
        OTADialogHelper.getInstance().removeUpdateRotatingDialog();
    }

    /**
     * Reports two tracking percentages at most once per configured period. On first use the stored
     * trigger is set to now, so the check below passes at once. The next trigger is the old
     * trigger plus the period, not now plus it; after a long gap, each call reports and advances
     * one period until the trigger passes the current time.
     */
    public static void judgeTimeAndTryToReportData(Context context) {

        SharedPrefHelper prefhelper = SharedPrefHelper.getHelper();
        AbstractSharePref pref = prefhelper.getStatusSharedPref();
        long timeOfTriggerReport = pref.readLong("time_of_trigger_report_data", System.currentTimeMillis());
        pref.writePref("time_of_trigger_report_data", timeOfTriggerReport);

        long currentTime = System.currentTimeMillis();
        OppoLog.d(TAG , "System current time: " + CommonUtil.updateFormatTime(currentTime) + " report time: " + CommonUtil.updateFormatTime(timeOfTriggerReport));
        if (currentTime >= timeOfTriggerReport) {
            NearmeUpdateUtil.sendNearmeAtNightFlagsPercent(context);
            NearmeUpdateUtil.sendNearmeDataTypeSetPercent(context);
            long delayTime = CommonUtil.getOtaTriggerReportTime(context);
            pref.writePref("time_of_trigger_report_data", timeOfTriggerReport + delayTime);
        }
    }

    /**
     * Limits the data-network notice to dataNetworkNextCountTag showings (default 1). Below the
     * limit it publishes the next show time, now plus the stored interval (default 604,800,000 ms,
     * seven days), to a global setting and increments the count. At the limit it writes 0 to that
     * setting and returns false. With defaults, the first call returns true and the second false.
     */
    public static boolean calculateTheNextDataShow(Context context) {
        SharedPrefHelper pref = SharedPrefHelper.getHelper();
        AbstractSharePref localAbstractSharePref = pref.getStatusSharedPref();
        int dataNetWorkNotifyCount = localAbstractSharePref.readInt("data_network_notify_count", 0);
        int dataNetworkNextCountTag = localAbstractSharePref.readInt("dataNetworkNextCountTag", 1);

        if (dataNetWorkNotifyCount >= dataNetworkNextCountTag) {
            OppoLog.d(TAG, "the data network notify count is over!");
            Settings.Global.putLong(context.getContentResolver(),
                    "data_network_notify_dialog_time_global", 0);
            return false;
        }

        OppoLog.d(TAG, "we calculate the next notify time!");
        long nextNotifyTime = localAbstractSharePref.readLong("dataNetworkNextNotifyTimeTag", 7 * UNIT_REMINDE_ME_LATER_TIME);
        long nextShowTime = System.currentTimeMillis() + nextNotifyTime;

        Settings.Global.putLong(context.getContentResolver(),
                "data_network_notify_dialog_time_global", nextShowTime);

        localAbstractSharePref.writePref("data_network_notify_count", dataNetWorkNotifyCount + 1);
        return true;
    }

    /**
     * Sends the root-ignore tracking event and reports to the server only when connected. It then
     * wipes stored update data, sets status -1, clears the corner mark and cancels the install
     * alarm. Finally it records result 2, so checkDownloadAndInstallResultReport later sees a
     * pending root-ignore report, and sends a broadcast targeted at the android package.
     */
    public static void processAbandonRepair(Context mContext) {
        NearmeUpdateUtil.sendNearmeAbandonRepairRoot(mContext);
        int networkState = OTAStrategy.getNetworkState(mContext);
        if (networkState == OTAStrategy.MOBILE_CONNECTED || networkState == OTAStrategy.WIFI_CONNECTED) {
            CommonUtil.reportAbandonRepair(mContext);
        }

        CommonUtil.removeSharePreData(mContext);
        DbHelper.deleteOTAItem(mContext);
        DbHelper.changeUpdateStatus(mContext, -1);
        FileManager.deleteOTAFile(mContext);
        CommonUtil.setCornerMark(0, mContext);
        cancelDelayAutoInstall(mContext);
        setReportRootIgnoreInfo(mContext);
        Intent broadIntent = new Intent("oppo.intent.action.ABANDON_SYSTEM_REPAIR");
        broadIntent.setPackage("android");
        mContext.sendBroadcast(broadIntent);
    }

    /**
     * Needs both the custom feature and a close signal from isCustomSetOtaClose.
     */
    public static boolean isOtaCloseByCustom(Context context) {
        return hasCustomFeature(context) && isCustomSetOtaClose(context);
    }

    public static boolean hasCustomFeature(Context context) {
        return context != null && context.getPackageManager()
                .hasSystemFeature("oppo.business.custom");
    }

    /**
     * Closed when the secure setting ota_enable_config_custom is 0 (a missing setting reads -1),
     * or when the persist.sys.mdm_system_update_disable property equals 1. The property check runs
     * even with a null context.
     */
    public static boolean isCustomSetOtaClose(Context context) {
        return (context != null
                && Settings.Secure.getInt(
                    context.getContentResolver(), "ota_enable_config_custom", -1) == 0)
                || "1".equals(SystemProperties.get("persist.sys.mdm_system_update_disable", "-1"));
    }

    /**
     * Like clearOtaData, but it also sets status -1, clears the corner mark, cancels older alarms
     * and jobs through CommonUtil, and removes the shared notification. It does not touch the
     * rotating dialogs.
     */
    public static void clearAllData(Context mContext) {

        OppoLog.d(TAG, "Forbidden system ota update by enterprise, clearAllData");
        CommonUtil.removeSharePreData(mContext);
        DbHelper.deleteOTAItem(mContext);
        DbHelper.changeUpdateStatus(mContext, -1);
        FileManager.deleteOTAFile(mContext);
        CommonUtil.cancelTheOldAlarmAndJob(mContext);
        cancelDelayAutoInstall(mContext);
        CommonUtil.setDownloadedFlag(false, mContext);
        CommonUtil.setCornerMark(0, mContext);
        NotificationHelper.getHelper(mContext).cancelNotify();
        NotificationHelper.getHelper(mContext).dispearNotifyShare();
    }

    public static boolean haveGOTA(Context context){
        if (context.getPackageManager().hasSystemFeature(SPECIAL_JP_GOTA_FEATURE)){
            OppoLog.d(TAG, "SPECIAL_JP_GOTA_FEATURE is true!");
            return true;
        }
        return false;
    }

    /**
     * Arms the questionnaire broadcast seven days out: 7 × 24 × 3600 × 1000 = 604,800,000 stays
     * within int before being added to the long time. The extra marks the broadcast as coming from
     * this alarm.
     */
    public static void setOtaQuestionnaireAlarm(Context context){
        PendingIntent alarmIntent;
        AlarmManager alarmManager;
        Intent intent = new Intent("oppo.intent.action.START_OTA_QUESTIONNAIRE");
        intent.setPackage(context.getPackageName());
        intent.putExtra("extra_questionnaire_from_alarm", true);

        alarmIntent = PendingIntent.getBroadcast(context, 0, intent,(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)?PendingIntent.FLAG_IMMUTABLE:0);
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);

        alarmManager.setExact(AlarmManager.RTC, System.currentTimeMillis() + 7 * 24 * 3600 * 1000, alarmIntent);
    }

    /**
     * Shows the install dialog once the whole days since the last showing reach the next interval.
     * The last time defaults to now, so with no history the elapsed days are 0, and only the first
     * interval of 0 passes. Elapsed time is truncated, so 47 hours count as 1 day. A true result
     * stores now and increments the count, which moves getNextInstallDialogTimeInterval to its
     * next entry.
     */
    public static boolean isShowOtaInstallDialog(Context context) {
        SharedPrefHelper pref = SharedPrefHelper.getHelper();
        AbstractSharePref defPref = pref.getDefaultSharedPref();
        int showInstallDialogCount = defPref.readInt("key_show_install_dialog_count", 0);
        long timeLastShowInstallDialog = defPref.readLong("key_last_show_install_dialog_time", System.currentTimeMillis());
        int timeIntervalForLastShowInstallDialog = (int)((System.currentTimeMillis() - timeLastShowInstallDialog) / (24 * 60 * 60 * 1000));

        int nextTimeInterval = getNextInstallDialogTimeInterval(context);
        OppoLog.d(TAG, "showInstallDialogCount = " + showInstallDialogCount + ", timeIntervalForLastShowInstallDialog = " + timeIntervalForLastShowInstallDialog + ", nextTimeInterval = " + nextTimeInterval);
        if (nextTimeInterval > -1 && timeIntervalForLastShowInstallDialog >= nextTimeInterval) {
            defPref.writePref("key_last_show_install_dialog_time", System.currentTimeMillis());
            defPref.writePref("key_show_install_dialog_count", showInstallDialogCount + 1);
            return true;
        }

        return false;
    }

    /**
     * Maps the showing count to the required gap in days. It returns -1 once the count reaches the
     * max (default 6), 0 for count 0, and otherwise entry count − 1 of the comma list, reusing the
     * last entry when the list is shorter. With defaults, counts 1 to 5 need 1, 3, 5, 7 and 14
     * days, and count 6 stops. Empty items from consecutive commas are skipped; a value without
     * commas is a single entry; a non-numeric item throws NumberFormatException.
     */
    public static int getNextInstallDialogTimeInterval(Context context) {
        SharedPrefHelper pref = SharedPrefHelper.getHelper();
        AbstractSharePref defPref = pref.getDefaultSharedPref();

        int showInstallDialogCount = defPref.readInt("key_show_install_dialog_count", 0);
        int maxCount = defPref.readInt("upgrade_show_install_dialog_max_count", 6);
        if (showInstallDialogCount >= maxCount) {
            return -1;
        }

        if (showInstallDialogCount == 0) {
            OppoLog.d(TAG, "This is first show dialog, so the time interval is 0.");
            return 0;
        }

        String timeIntervalList = defPref.readString("upgrade_show_install_dialog_time_interval", "1,3,5,7,14");
        OppoLog.d(TAG, "Show install dialog time interval list is: " + timeIntervalList);
        if (TextUtils.isEmpty(timeIntervalList)) {
            return -1;
        }

        List<Integer> timeList = new ArrayList<>();
        if (timeIntervalList.contains(",")) {
            String[] arrayList = timeIntervalList.split(",");
            for (String str : arrayList) {
                if (!TextUtils.isEmpty(str)) {
                    timeList.add(Integer.parseInt(str.trim()));
                }
            }
        } else {
            timeList.add(Integer.parseInt(timeIntervalList.trim()));
        }

        if (showInstallDialogCount - 1 >= timeList.size()) {
            return timeList.get(timeList.size() - 1);
        }

        return timeList.get(showInstallDialogCount - 1);
    }

    /**
     * Removes the install dialog and install notification counters and times, so both sequences
     * restart at their first, zero-day interval.
     */
    public static void clearInstallNotifyCache() {
        SharedPrefHelper pref = SharedPrefHelper.getHelper();
        AbstractSharePref defPref = pref.getDefaultSharedPref();
        defPref.remove("key_show_install_dialog_count");
        defPref.remove("key_last_show_install_dialog_time");
        defPref.remove("key_install_notify_count");
        defPref.remove("key_last_install_notify_time");
    }

    /**
     * Compares epoch day numbers (milliseconds divided by one day, so days change at 00:00 UTC)
     * rather than elapsed time. A notification at 23:50 UTC and a check at 00:10 UTC the next day
     * give a delta of 1. With no stored time lastDay is 0, so the first check passes. A pass
     * increments the count and stores now.
     */
    public static boolean checkShowOtaInstallNotification(Context context) {
        int nextTimeInterval = getNextInstallNotifyDayInterval(context);
        if (nextTimeInterval <= -1) {
            return false;
        }
        int currentDay = (int)(System.currentTimeMillis() / (24 * 60 * 60 * 1000));

        SharedPrefHelper pref = SharedPrefHelper.getHelper();
        AbstractSharePref defPref = pref.getDefaultSharedPref();
        int lastDay = (int)(defPref.readLong("key_last_install_notify_time", 0) / (24 * 60 * 60 * 1000));
        int dayDelta = currentDay - lastDay;
        OppoLog.d(TAG, "checkShowOtaInstallNotification dayDelta:" + dayDelta + ", nextTimeInterval:" + nextTimeInterval);
        if (dayDelta >= nextTimeInterval) {
            defPref.writePref("key_install_notify_count", defPref.readInt("key_install_notify_count", 0) + 1);
            defPref.writePref("key_last_install_notify_time", System.currentTimeMillis());
            return true;
        }
        return false;
    }

    /**
     * Uses the same count and default max of 5 as getNextInstallNotifyDayInterval, which returns
     * -1 exactly when this returns true.
     */
    public static boolean reachInstallNotifyMaxCount(Context context) {
        SharedPrefHelper pref = SharedPrefHelper.getHelper();
        AbstractSharePref defPref = pref.getDefaultSharedPref();
        int installNotifyCount = defPref.readInt("key_install_notify_count", 0);
        int maxCount = defPref.readInt("upgrade_install_notify_max_count", 5);
        OppoLog.d(TAG, "reachInstallNotifyMaxCount installNotifyCount:" + installNotifyCount + ", maxCount:" + maxCount);
        if (installNotifyCount >= maxCount) {
            return true;
        }
        return false;
    }

    /**
     * Same mapping as getNextInstallDialogTimeInterval, for notifications: the max defaults to 5
     * and the list to 3,5,7,14, so counts 1 to 4 need 3, 5, 7 and 14 days, and count 5 stops.
     */
    public static int getNextInstallNotifyDayInterval(Context context) {
        SharedPrefHelper pref = SharedPrefHelper.getHelper();
        AbstractSharePref defPref = pref.getDefaultSharedPref();

        int installNotifyCount = defPref.readInt("key_install_notify_count", 0);
        int maxCount = defPref.readInt("upgrade_install_notify_max_count", 5);
        if (installNotifyCount >= maxCount) {
            return -1;
        }

        if (installNotifyCount == 0 ) {
            OppoLog.d(TAG, "getNextInstallNotifyDayInterval first show");
            return 0;
        }

        String intervalList = defPref.readString("upgrade_install_notify_time_interval", "3,5,7,14");
        OppoLog.d(TAG, "getNextInstallNotifyDayInterval installNotifyCount:" + installNotifyCount + ", maxCount:" + maxCount + ", time list is: " + intervalList);
        if (TextUtils.isEmpty(intervalList)) {
            return -1;
        }

        List<Integer> timeList = new ArrayList<>();
        if (intervalList.contains(",")) {
            String[] arrayList = intervalList.split(",");
            for (String str : arrayList) {
                if (!TextUtils.isEmpty(str)) {
                    timeList.add(Integer.parseInt(str.trim()));
                }
            }
        } else {
            timeList.add(Integer.parseInt(intervalList.trim()));
        }
        if (installNotifyCount - 1 >= timeList.size()) {
            return timeList.get(timeList.size() - 1);
        }
        return timeList.get(installNotifyCount - 1);
    }

    /**
     * Elapsed-day check like isShowOtaInstallDialog. The last time defaults to now, so the first
     * reminder needs interval 0, and each true result advances the count.
     */
    public static boolean isShowOtaDownloadRemind(Context context) {
        SharedPrefHelper pref = SharedPrefHelper.getHelper();
        AbstractSharePref defPref = pref.getDefaultSharedPref();
        int showDownloadNotifyCount = defPref.readInt("key_show_download_notify_count", 0);
        long timeLastShowDownloadNotify = defPref.readLong("key_last_show_download_notify_time", System.currentTimeMillis());
        int timeIntervalNotify = (int)((System.currentTimeMillis() - timeLastShowDownloadNotify) / (24 * 60 * 60 * 1000));

        int nextTimeInterval = getNextDownloadNotifyTimeInterval(context);
        OppoLog.d(TAG, "showDownloadNotifyCount = " + showDownloadNotifyCount + ", timeIntervalNotify = " + timeIntervalNotify + ", nextTimeInterval = " + nextTimeInterval);
        if (nextTimeInterval > -1 && timeIntervalNotify >= nextTimeInterval) {
            defPref.writePref("key_show_download_notify_count", showDownloadNotifyCount + 1);
            defPref.writePref("key_last_show_download_notify_time", System.currentTimeMillis());
            return true;
        }

        return false;
    }

    /**
     * With defaults, the max is 5 and each of the first four reminders is followed by a one-day
     * gap; count 5 returns -1.
     */
    public static int getNextDownloadNotifyTimeInterval(Context context) {
        SharedPrefHelper pref = SharedPrefHelper.getHelper();
        AbstractSharePref defPref = pref.getDefaultSharedPref();

        int showDownloadNotifyCount = defPref.readInt("key_show_download_notify_count", 0);
        int maxCount = defPref.readInt("upgrade_show_download_notify_max_count", 5);
        if (showDownloadNotifyCount >= maxCount) {
            return -1;
        }

        if (showDownloadNotifyCount == 0 ) {
            return 0;
        }

        String timeIntervalList = defPref.readString("upgrade_show_download_notify_time_interval", "1,1,1,1");
        OppoLog.d(TAG, "Show download notify time interval list is: " + timeIntervalList);
        if (TextUtils.isEmpty(timeIntervalList)) {
            return -1;
        }

        List<Integer> timeList = new ArrayList<>();
        if (timeIntervalList.contains(",")) {
            String[] arrayList = timeIntervalList.split(",");
            for (String str : arrayList) {
                if (!TextUtils.isEmpty(str)){
                    timeList.add(Integer.parseInt(str.trim()));
                }
            }
        } else {
            timeList.add(Integer.parseInt(timeIntervalList.trim()));
        }
        if (showDownloadNotifyCount - 1 >= timeList.size()) {
            return timeList.get(timeList.size() - 1);
        }
        return timeList.get(showDownloadNotifyCount - 1);
    }

    public static void clearDownloadNotifyCache(Context context) {
        OppoLog.d(TAG, "clearDownloadNotifyCache");
        SharedPrefHelper pref = SharedPrefHelper.getHelper();
        AbstractSharePref defPref = pref.getDefaultSharedPref();
        defPref.remove("key_show_download_notify_count");
        defPref.remove("key_last_show_download_notify_time");
    }

    /**
     * Removes the server-supplied download reminder settings, so getNextDownloadNotifyTimeInterval
     * falls back to its built-in max and list.
     */
    public static void clearDownloadNotifyFromServer(Context context) {
        OppoLog.d(TAG, "clearDownloadNotifyFromServer");
        SharedPrefHelper pref = SharedPrefHelper.getHelper();
        AbstractSharePref defPref = pref.getDefaultSharedPref();
        defPref.remove("upgrade_show_download_notify_time_interval");
        defPref.remove("upgrade_show_download_notify_max_count");
        defPref.remove("upgrade_show_download_notification_count");
    }

    /**
     * Removes the server-supplied install dialog and notification settings, returning both
     * interval getters to their defaults.
     */
    public static void clearInstallNotifyFromServer(Context context) {
        OppoLog.d(TAG, "clearInstallNotifyFromServer");
        SharedPrefHelper pref = SharedPrefHelper.getHelper();
        AbstractSharePref defPref = pref.getDefaultSharedPref();
        defPref.remove("upgrade_show_install_dialog_time_interval");
        defPref.remove("upgrade_show_install_dialog_max_count");
        defPref.remove("upgrade_install_notify_time_interval");
        defPref.remove("upgrade_install_notify_max_count");
    }

    public static void clearDownloadAndInstallRemindVersion(Context context) {
        OppoLog.d(TAG, "clearDownloadAndInstallRemindVersion");
        SharedPrefHelper pref = SharedPrefHelper.getHelper();
        AbstractSharePref defPref = pref.getDefaultSharedPref();
        defPref.remove("key_download_remind_version");
        defPref.remove("key_install_remind_version");
    }

    public static void clearDisableDownloadAndInstallRemind(Context context) {
        SharedPrefHelper pref = SharedPrefHelper.getHelper();
        AbstractSharePref defPref = pref.getDefaultSharedPref();
        defPref.remove("key_disable_download_install_remind");
    }

    public static void setDisableDownloadAndInstallRemind(Context context) {
        OppoLog.d(TAG, "setDisableDownloadAndInstallRemind");
        SharedPrefHelper pref = SharedPrefHelper.getHelper();
        AbstractSharePref defPref = pref.getDefaultSharedPref();
        defPref.writePref("key_disable_download_install_remind", 1);
    }

    /**
     * Only a stored value of 1, as written by setDisableDownloadAndInstallRemind, counts as
     * disabled. A null context returns false before preferences are read.
     */
    public static boolean isDownloadAndInstallRemindDisabled(Context context) {
        if (context == null) {
            return false;
        }
        SharedPrefHelper pref = SharedPrefHelper.getHelper();
        AbstractSharePref defPref = pref.getDefaultSharedPref();
        int remind = defPref.readInt("key_disable_download_install_remind", 0);
        return remind == 1;
    }

    /**
     * True only when low-storage handling is allowed, the update is a big Android version change,
     * and isVersionEnoughSpace fails. Evaluation stops at the first false term.
     */
    public static boolean isBigVersionNotHasEnoughSpace(Context context) {
        return CommonUtil.isLowStorageStrategyAllowed(context) && CommonUtil.isAndroidVersionUpdate(context) && !isVersionEnoughSpace(context);
    }

    /**
     * Needs free data space strictly above the update's expected footprint plus the low-storage
     * threshold. The footprint is 1.5 times the stored package size; 2,000,000,000 bytes gives
     * 3,000,000,000, computed in float. Without stored download info, the constant default
     * applies. A null context counts as not enough.
     */
    private static boolean isVersionEnoughSpace(Context context) {
        if (context == null) {
            return false;
        }

        long freeData = StorageCheckUtil.getInstance(context).getDataFreeSpace();
        long extraData = OTAConstants.DEFAULT_DATA_VERSION_UPDATE_IMG;

        DownloadInfo downloadInfo = DbHelper.getOTADownloadInfo(context);
        if (downloadInfo != null) {
            extraData = (long)(downloadInfo.size * 1.5F);
        }

        long lowStorageSpace = StorageCheckUtil.getInstance(context).getDataLowThreshold();
        OppoLog.d(TAG, "isVersionEnoughSpace: " + "extraSpace:" + CommonUtil.formatBytesLocked(freeData) + "  updateImgsize:" + CommonUtil.formatBytesLocked(extraData)
                + "  dataThreshold:" + CommonUtil.formatBytesLocked(lowStorageSpace));
        if (freeData > (extraData + lowStorageSpace)) {
            return true;
        }
        return false;
    }

    /**
     * True only when install_entry equals silence_update, which setGlobalAutoSilenceInstallAlarm
     * writes and cancelDelayAutoInstall removes.
     */
    public static boolean isSilenceUpdate() {
        SharedPrefHelper pref = SharedPrefHelper.getHelper();
        AbstractSharePref statusSharePref = pref.getStatusSharedPref();
        String entry = statusSharePref.readString("install_entry");
        return "silence_update".equals(entry);
    }

    /**
     * Writes the cap of 3, which makes canRetry false until the count drops below it.
     */
    public static void setMaxRetryTimes() {
        SharedPrefHelper pref = SharedPrefHelper.getHelper();
        AbstractSharePref statusSharePref = pref.getStatusSharedPref();
        statusSharePref.writePref("ab_update_retry_times", OTAStrategy.MAX_RETRY_TIME);
    }

    /**
     * Lowers the stored count by one with no floor applied.
     */
    public static void subtractionOneABUpdateTimes() {
        SharedPrefHelper pref = SharedPrefHelper.getHelper();
        AbstractSharePref statusSharePref = pref.getStatusSharedPref();
        int times = statusSharePref.readInt("ab_update_retry_times");
        statusSharePref.writePref("ab_update_retry_times", times - 1);
    }

    public static void resetABUpdateRetryTimes() {
        SharedPrefHelper pref = SharedPrefHelper.getHelper();
        AbstractSharePref statusSharePref = pref.getStatusSharedPref();
        statusSharePref.writePref("ab_update_retry_times", 0);
    }

    public static void addOneABUpdateTimes() {
        SharedPrefHelper pref = SharedPrefHelper.getHelper();
        AbstractSharePref statusSharePref = pref.getStatusSharedPref();
        int times = statusSharePref.readInt("ab_update_retry_times", 0);
        statusSharePref.writePref("ab_update_retry_times", times + 1);
    }

    /**
     * Allows a retry while the count is 0, 1 or 2.
     */
    public static boolean canRetry() {
        SharedPrefHelper pref = SharedPrefHelper.getHelper();
        AbstractSharePref statusSharePref = pref.getStatusSharedPref();
        int times = statusSharePref.readInt("ab_update_retry_times", 0);
        if (times < OTAStrategy.MAX_RETRY_TIME) {
            return true;
        }
        return false;
    }

    /**
     * Only a device policy of TYPE_INSTALL_AUTOMATIC counts; when no policy is set,
     * getSystemUpdatePolicy returns null and the result is false.
     */
    public static boolean isAutomaticInstallPolicy(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        SystemUpdatePolicy systemUpdatePolicy = dpm.getSystemUpdatePolicy();
        return systemUpdatePolicy != null && systemUpdatePolicy.getPolicyType() == SystemUpdatePolicy.TYPE_INSTALL_AUTOMATIC;
    }

    /**
     * An automatic-install device policy allows it outright. Otherwise the user setting and the
     * server flags are combined with bitwise AND and must equal exactly 1: 1 and 3 give 1
     * (allowed), 3 and 3 give 3 (refused), 1 and 0 give 0.
     */
    public static boolean canUpdateAtNight(Context context) {
        if(isAutomaticInstallPolicy(context)){
            return true;
        }
        int atNight = Settings.Global.getInt(context.getContentResolver(), "can_update_at_night", 0);
        int serverFlags = CommonUtil.getAutoInstallFlagFromServer(context);
        int canUpdate = atNight & serverFlags;
        OppoLog.d(TAG, "show at night udpate flags: " + canUpdate);
        return canUpdate == 1;
    }

    /**
     * The install window runs from the start to the end hour of the range. The reboot window
     * reaches one hour past the end, so with range 2..5 it runs to 06:00.
     */
    public static boolean isInInstallTime(Context context) {
        int[] range = CommonUtil.getAutoInstallRange(context);
        return inInTime(range[0], range[1]);
    }

    public static boolean isInRebootTime(Context context){
        int[] range = CommonUtil.getAutoInstallRange(context);
        return inInTime(range[0], range[1] + 1);
    }

    /**
     * Builds today's start and end on whole hours and tests the current time with strict bounds,
     * so exactly 02:00:00.000 is outside a window starting at 2. The window never spans midnight:
     * a start hour later than the end hour never matches.
     */
    private static boolean inInTime(int sTimeHour, int eTimeHour) {

        long curTime = System.currentTimeMillis();

        Calendar calSTime = Calendar.getInstance();
        calSTime.setTimeInMillis(curTime);
        calSTime.set(Calendar.HOUR_OF_DAY, sTimeHour);
        calSTime.set(Calendar.MINUTE, 0);
        calSTime.set(Calendar.SECOND, 0);
        calSTime.set(Calendar.MILLISECOND, 0);
        long sTime = calSTime.getTimeInMillis();

        Calendar calETime = Calendar.getInstance();
        calETime.setTimeInMillis(curTime);
        calETime.set(Calendar.HOUR_OF_DAY, eTimeHour);
        calETime.set(Calendar.MINUTE, 0);
        calETime.set(Calendar.SECOND, 0);
        calETime.set(Calendar.MILLISECOND, 0);

        long eTime = calETime.getTimeInMillis();

        OppoLog.d(TAG, "curTime = " + curTime);
        OppoLog.d(TAG, "sTime = " + sTime);
        OppoLog.d(TAG, "eTime = " + eTime);
        if (sTime < curTime && curTime < eTime) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same strict comparison as inInTime with fixed hours 8 and 24, so 08:00 exactly is outside
     * and any later time before midnight is inside.
     */
    public static boolean isInCheckNewVersionTime() {
        int sTimeHour = CHECK_NEW_VERSION_START_TIME;
        int eTimeHour = CHECK_NEW_VERSION_END_TIME;

        long curTime = System.currentTimeMillis();

        Calendar calSTime = Calendar.getInstance();
        calSTime.setTimeInMillis(curTime);
        calSTime.set(Calendar.HOUR_OF_DAY, sTimeHour);
        calSTime.set(Calendar.MINUTE, 0);
        calSTime.set(Calendar.SECOND, 0);
        calSTime.set(Calendar.MILLISECOND, 0);
        long sTime = calSTime.getTimeInMillis();

        Calendar calETime = Calendar.getInstance();
        calETime.setTimeInMillis(curTime);
        calETime.set(Calendar.HOUR_OF_DAY, eTimeHour);
        calETime.set(Calendar.MINUTE, 0);
        calETime.set(Calendar.SECOND, 0);
        calETime.set(Calendar.MILLISECOND, 0);
        long eTime = calETime.getTimeInMillis();
        OppoLog.d(TAG, "curTime = " + curTime);
        OppoLog.d(TAG, "sTime = " + sTime);
        OppoLog.d(TAG, "eTime = " + eTime);

        if (sTime < curTime && curTime < eTime) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Local update is disabled if any of these holds: the device lacks A/B support, the stored
     * status is not -1, 0, 18 or 19, the update engine is merging, the last install flag is
     * neither 20 nor 0, or the engine state is non-zero. All inputs are read before the combined
     * test, so every query runs even when an earlier one already decides the result.
     */
    public static boolean isLocalUpdateDisabled(Context context){
        int otaState = DbHelper.getOTAUpdateStatus(context);

        // states that still allow a local update
        List<Integer> otaStateList = new ArrayList<Integer>();
        otaStateList.add(-1);
        otaStateList.add(0);
        otaStateList.add(18);
        otaStateList.add(19);

        boolean isSupportABUpdate = ABUpdateUtils.isDeviceSupportABUpdate();
        int lastInstallFlag = ABUpdateUtils.readLastInstallFlag(context);
        boolean isUpdateEngineRunning = ABUpdateManager.getInstance().getUpdateEngineState() != 0;
        boolean isMerging = ABUpdateUtils.isUpdateEngineMerging();

        OppoLog.d(TAG ,"isLocalUpdateDisabled otaState = "+otaState+
                " ,lastInstallFlag = "+lastInstallFlag+
                " ,isSupportABUpdate = "+isSupportABUpdate+
                " ,isUpdateEngineRunning = "+isUpdateEngineRunning+
                " ,isMerging = "+isMerging);

        boolean ret = !isSupportABUpdate || !otaStateList.contains(otaState)
                || isMerging || (lastInstallFlag != 20 && lastInstallFlag != 0)
                || isUpdateEngineRunning;
        OppoLog.d(TAG ,"isLocalUpdateDisabled ret = "+ret);
        return ret;
    }

    /**
     * Allows a re-choice only when the stored is_local_update flag is true and the database status
     * equals 10.
     */
    public static boolean allowLocalUpdateReChoice(){
        boolean isLocalUpdate = SharedPrefHelper.getHelper().getStatusSharedPref().readBoolean("is_local_update");
        int otaState = DbHelper.getOTAUpdateStatus(null);
        boolean result = isLocalUpdate && otaState == 10;

        OppoLog.d(TAG ,"allowLocalUpdateReChoice isLocalUpdate = "+isLocalUpdate +
                " ,otaState = "+otaState);
        return result;
    }
}
