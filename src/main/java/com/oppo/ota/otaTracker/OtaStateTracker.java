/*
 * Tracks how far an OTA update has progressed and reports it through OplusTrack on an alarm-driven
 * schedule. One process-wide instance keeps progress markers in a preference store obtained from
 * SharedPrefHelper. recordOtaStateInSp and removeOtaStateInSp write and clear those markers,
 * trackOtaStateInDiffProcess turns them into a map, and reportOtaStateTrackResult adds device and
 * OTA-table data to that map before sending it. The two alarm-setting methods and the cancel
 * method build the same service PendingIntent, so a later set or cancel replaces whatever alarm
 * was queued before. After boot, recoveryTrackAlarmWhenBoot either starts the reporting service at
 * once or queues an alarm for later that day.
 */
package com.oppo.ota.otaTracker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.oplus.statistics.OplusTrack;
import com.oppo.ota.db.AbstractSharePref;
import com.oppo.ota.db.DbHelper;
import com.oppo.ota.db.SharedPrefHelper;
import com.oppo.ota.util.CommonUtil;
import com.oppo.ota.util.OppoLog;

import java.util.Calendar;

public class OtaStateTracker {

    private static final String TAG = "OtaStateTracker";

    private static final String SYSTEM_ROOT_STATE = "system-root-state";
    private static final String LAST_UPDATE_FAILED = "last-update-failed";

    /**
     * Last millisecond of a second, used to close the report window at 23:59:59.999.
     */
    private static final int MOST_MILLISECOND = 999;
    /**
     * One hour, 60 × 60 × 1000 = 3,600,000 ms.
     */
    private static final int HOUR_IN_MILLS = 60 * 60 * 1000;

    // 上报时间区间判断
    private static final int BEGIN_TIME = 12;
    /**
     * The window end is END_TIME - 1 = hour 23, taken to its last millisecond, so the window runs
     * from noon up to midnight.
     */
    private static final int END_TIME = 24;
    /**
     * Width of the random hour range: BEGIN_TIME plus (int)(random × 12) gives hours 12 through
     * 23, never 24.
     */
    private static final int HOUR_INTERAL = 12;
    /**
     * The random minute and the random second are each drawn from 0 to 59.
     */
    private static final int MINUTE_SECOND_INTERAL = 60;

    /**
     * Values for mTrackInHour: 0 selects the daily alarm at a random time, 1 selects the
     * fixed-delay alarm counted in hours.
     */
    private static final int TIME_UNIT_DAY = 0;
    private static final int TIME_UNIT_HOUR = 1;

    public static final int FIRST_SET_TYPE = 1; // first set alarm
    public static final int NEXT_SET_TYPE = 2; // set the alarm of the next day
    public static final int RECOVERY_SET_TYPE = 3; // set the alarm manager when boot

    private static final String OTA_STATE = "ota_state";
    private static final String PACKAGE_TYPE = "package_type";
    private static final String OTA_STATE_TACKER_EVEN_ID = "ota_state_track_update";
    private static final String TRACKER_TAG = "ota_report";

    // 记录升级状态SharePreference里的Key
    public static final String HAS_UPDATE_DOWNLOAD_NO_FINISH = "has_update_download_no_finish"; // 已经查询到包但还在下载中
    public static final String DOWNLOAD_FINISH_NO_INSTALL = "download_finish_no_install"; // 下载完成，但还没有触发安装
    public static final String DOWNLOAD_FINISH_NO_PATCH = "download_finish_no_patch"; // 全量包下载完成，但是差分没有开始
    public static final String PATCH_FINISH_NO_ODEX = "patch_finish_no_odex"; // 差分完成， 但还没有开始odex

    // 记录信息的Key-Value
    private static final String DOWNLOAD_OR_INSTALL_STATE_KEY = "download_or_install_state_key";
    private static final String DOWNLOAD_OR_INSTALL_STATE_VALUE = "download_or_install_state_value";
    private static final String PATCH_OR_ODEX_STATE_KEY = "patch_or_odex_state_key";
    private static final String PATCH_OR_ODEX_STATE_VALUE = "patch_or_odex_state_value";

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private volatile static OtaStateTracker sStateTracker;

    private AbstractSharePref mTracker = null;
    /**
     * Mode switch read by setOtaStateTrackAlarm and recoveryTrackAlarmWhenBoot; it starts at
     * TIME_UNIT_DAY, and a value other than 0 or 1 makes setOtaStateTrackAlarm set no alarm.
     */
    private int mTrackInHour = 0;

    private OtaStateTracker(Context context) {
        // 记录升级状态信息
        mTracker = SharedPrefHelper.getHelper().getOtaStatusTrackerSharedPref();
    }

    /**
     * The first caller's context creates the instance; later calls return the same object and
     * ignore their context.
     */
    public static OtaStateTracker getInstance(Context context) {
        if (sStateTracker == null) {
            synchronized (OtaStateTracker.class) {
                if (sStateTracker == null) {
                    sStateTracker = new OtaStateTracker(context.getApplicationContext());
                }
            }
        }
        return sStateTracker;
    }

    // 查询保存在SP中的升级状态 进行上报
    public ArrayMap<String, String> trackOtaStateInDiffProcess(Context context) {
        ArrayMap<String, String> map = new ArrayMap<>();
        // Element 0 gates the download check and must be at least 1; the patch/odex check also
        // needs element 0 above 1 and element 1 equal to 0.
        int[] packageTypeAndStatus = DbHelper.getOTAPackageTypeAndStatus(context);

        // 当前OTA表中无update包
        if (packageTypeAndStatus[0] < 1) {
            OppoLog.d(TAG, "ota don`t have udpate");
            return map;
        }

        // 下载升级状态查询
        String hasUpdateDownloadNoFinish = readOtaStateInSp(HAS_UPDATE_DOWNLOAD_NO_FINISH, "");
        String downloadFinishNoInstall = readOtaStateInSp(DOWNLOAD_FINISH_NO_INSTALL, "");
        // When both download markers hold text, the not-finished marker wins and the finished one
        // is not reported; when neither does, no download entries are added.
        if (!TextUtils.isEmpty(hasUpdateDownloadNoFinish)) {
            OppoLog.d(TAG, "the package has been query but still don`t finish downloaded: "
                    + hasUpdateDownloadNoFinish);
            map.put(DOWNLOAD_OR_INSTALL_STATE_KEY, HAS_UPDATE_DOWNLOAD_NO_FINISH);
            map.put(DOWNLOAD_OR_INSTALL_STATE_VALUE, hasUpdateDownloadNoFinish);
        } else if (!TextUtils.isEmpty(downloadFinishNoInstall)) {
            OppoLog.d(TAG, "the package has been download but still don`t finish install: "
                    + downloadFinishNoInstall);
            map.put(DOWNLOAD_OR_INSTALL_STATE_KEY, DOWNLOAD_FINISH_NO_INSTALL);
            map.put(DOWNLOAD_OR_INSTALL_STATE_VALUE, downloadFinishNoInstall);
        }

        // 差分状态查询
        if (packageTypeAndStatus[0] > 1) {
            // Example: elements {2, 0} enable this check, while {1, 0} or {2, 3} skip it, leaving
            // at most the two download entries.
            if (packageTypeAndStatus[1] == 0) {
                String downFinishNoPatch = readOtaStateInSp(DOWNLOAD_FINISH_NO_PATCH, "");
                String patchFiinishNoOdex = readOtaStateInSp(PATCH_FINISH_NO_ODEX, "");
                // Same precedence as above: a pending patch outranks a pending odex, so the map
                // carries at most one patch/odex pair.
                if (!TextUtils.isEmpty(downFinishNoPatch)) {
                    OppoLog.d(TAG, "the package has been download but still don`t finish patch: "
                            + downFinishNoPatch);
                    map.put(PATCH_OR_ODEX_STATE_KEY, DOWNLOAD_FINISH_NO_PATCH);
                    map.put(PATCH_OR_ODEX_STATE_VALUE, downFinishNoPatch);
                } else if (!TextUtils.isEmpty(patchFiinishNoOdex)) {
                    OppoLog.d(TAG, "the package has been patch but still don`t finish odex: "
                            + patchFiinishNoOdex);
                    map.put(PATCH_OR_ODEX_STATE_KEY, PATCH_FINISH_NO_ODEX);
                    map.put(PATCH_OR_ODEX_STATE_VALUE, patchFiinishNoOdex);
                }
            }
        }
        // The map holds 0, 2 or 4 entries.
        return map;
    }

    // 遍历每个要上报的信息, uploadInfo保存上报信息
    public void trackOtaDataInCommon(Context context, ArrayMap<String, String> uploadInfo) {
        // 加入from_version 和 cur_version
        NearmeUpdateUtil.addFromVersionAndCurVersionInfo(context, uploadInfo);

        // 添加ota的type状态
        uploadInfo.put(PACKAGE_TYPE, String.valueOf(DbHelper.getOTAUpdateType(context)));
        // Writes into the caller's map in place, so keys such as package_type or ota_state that
        // are already present get replaced.
        uploadInfo.put(OTA_STATE, String.valueOf(DbHelper.getOTAUpdateStatus(context)));

        // 查询OTA表，增加升级管控的信息
        int[] silenceUpdate = DbHelper.getOTASilenceUpdate(context);
        // Example: array values 1 and 2 produce the text "[silenceUpdate: 1 noticeType: 2]"; only
        // the first two elements are read.
        uploadInfo.put("silence_update", "[silenceUpdate: " + silenceUpdate[0] + " noticeType: "
                + silenceUpdate[1] + "]");

        // 上次升级结果
        uploadInfo.put(LAST_UPDATE_FAILED,
                String.valueOf(SharedPrefHelper.getHelper().getStatusSharedPref().readBoolean(
                        "install_status_failed", false)));

        // 是否有root权限
        uploadInfo.put(SYSTEM_ROOT_STATE, String.valueOf(CommonUtil.hasRootedDealWithException()));

        // 安装入口埋点
        uploadInfo.put("install_entry",
                SharedPrefHelper.getHelper().getStatusSharedPref().readString("install_entry", ""));

        // 增加硬件版本信息
        uploadInfo.put("hardwareVersion", SystemProperties.get("ro.product.name", ""));
    }

    // 以eventId记录升级状态到Sp中
    public void recordOtaStateInSp(String eventId, String eventValue) {
        OppoLog.d(TAG, "record InSp eventType: " + eventId + " eventValue: " + eventValue);
        mTracker.writePref(eventId, eventValue);
    }

    // 从sp中读出升级状态，以eventId取到Sp中读
    public String readOtaStateInSp(String eventId, String dftValue) {
        // dftValue comes back when the key is absent; trackOtaStateInDiffProcess passes "", so
        // TextUtils.isEmpty treats a missing marker the same as an empty one.
        String eventValue = mTracker.readString(eventId, dftValue);
        OppoLog.d(TAG, "read fromSp eventType: " + eventId + " eventValue: " + eventValue);
        return eventValue;
    }

    // 从sp中移除升级状态， 以eventId取到Sp中移除
    public void removeOtaStateInSp(String eventId) {
        OppoLog.d(TAG, "remove ota state InSp event Type: " + eventId);
        mTracker.remove(eventId);
    }

    // 全部移除
    public void removeAllInSp() {
        // Clears exactly the four markers that trackOtaStateInDiffProcess reads, so a later report
        // carries no download or patch state.
        removeOtaStateInSp(HAS_UPDATE_DOWNLOAD_NO_FINISH);
        removeOtaStateInSp(DOWNLOAD_FINISH_NO_INSTALL);

        removeOtaStateInSp(DOWNLOAD_FINISH_NO_PATCH);
        removeOtaStateInSp(PATCH_FINISH_NO_ODEX);
    }

    // 上报升级状态
    public void reportOtaStateTrackResult(Context context, ArrayMap<String, String> uploadInfo) {
        // 增加通用的上报
        trackOtaDataInCommon(context, uploadInfo);

        // The common fields are added first, so the log line and the OplusTrack event carry the
        // same full map; the caller's map is modified.
        OppoLog.d(TAG, "report ota state track result: " + uploadInfo.toString());

        OplusTrack.onCommon(context, TRACKER_TAG, OTA_STATE_TACKER_EVEN_ID, uploadInfo);
    }

    // 设置上报状态的Alarm
    public void setOtaStateTrackAlarm(Context context, int whichStage) {
        // whichStage is ignored in hourly mode.
        if (mTrackInHour == TIME_UNIT_DAY) {
            setOtaStateTrackAlarmAtDay(context, whichStage);
        } else if (mTrackInHour == TIME_UNIT_HOUR) {
            setOtaStateTrackAlarmAtHour(context);
        }
    }

    public void setOtaStateTrackAlarmAtHour(Context context) {
        OppoLog.d(TAG, "setOtaStateTrackerAlarm at hour!");

        // 定义一个PendingIntent，到时候启动Service, 用于上报
        Intent otaTrackerIntent = new Intent("oppo.intent.ota.STATE_TRACKER_ACTION");
        otaTrackerIntent.setPackage("com.oppo.ota");
        // From Android 12 (S) a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
        // added there; older releases get 0.
        int dftFlagsIfS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;
        // Action, package and request code 0 match the other two alarm methods, so all three
        // resolve to one PendingIntent, and a cancel in any of them removes an alarm set by
        // another.
        PendingIntent otaTrackerPending = PendingIntent.getService(context, 0, otaTrackerIntent,
                dftFlagsIfS);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first keeps only one report alarm queued.
        alarmManager.cancel(otaTrackerPending);

        // The same preference gives the delay in hours here and in days in
        // setOtaStateTrackAlarmAtDay; it defaults to 3.
        int trackBeginAlarm = SharedPrefHelper.getHelper().getStatusSharedPref().readInt(
                "ota_state_track_begin_delay_time", 3);
        // 设置Alarm启动Service
        long triggerTime = System.currentTimeMillis() + trackBeginAlarm * HOUR_IN_MILLS;
        OppoLog.d(TAG, "Qta state tracker alarm, trackBeginAlarm: " + trackBeginAlarm + " triggerTime: "
                + triggerTime);
        // Example: a delay of 3 gives now + 3 × 3,600,000 = now + 10,800,000 ms. RTC uses
        // wall-clock time and does not wake the device, so delivery can wait until the device is
        // awake.
        alarmManager.setExact(AlarmManager.RTC, triggerTime, otaTrackerPending);
    }

    public void setOtaStateTrackAlarmAtDay(Context context, int whichStage) {
        OppoLog.d(TAG, "setOtaStateTrackerAlarm at day!");

        // 定义一个PendingIntent，到时候启动Service, 用于上报
        Intent otaTrackerIntent = new Intent("oppo.intent.ota.STATE_TRACKER_ACTION");
        otaTrackerIntent.setPackage("com.oppo.ota");

        int dftFlagsIfS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent otaTrackerPending = PendingIntent.getService(context, 0, otaTrackerIntent,
                dftFlagsIfS);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(otaTrackerPending);

        int trackBeginAlarm = SharedPrefHelper.getHelper().getStatusSharedPref().readInt(
                "ota_state_track_begin_delay_time", 3);

        // 在12点到24点之间随机选取上报时间点
        Calendar trackCalendar = Calendar.getInstance();
        // The stage only picks the day: FIRST adds the stored delay in days, NEXT adds one day,
        // and RECOVERY or an unknown value keeps today.
        switch (whichStage) {
            case FIRST_SET_TYPE:
                trackCalendar.add(Calendar.DAY_OF_MONTH, trackBeginAlarm);
                break;
            case NEXT_SET_TYPE:
                trackCalendar.add(Calendar.DAY_OF_MONTH, 1);
                // Reset only so the log below shows a one-day offset.
                trackBeginAlarm = 1;
                break;
            case RECOVERY_SET_TYPE:
                // This is the same moment getInstance already set, so today stays the target day.
                trackCalendar.setTimeInMillis(System.currentTimeMillis());
                break;
            default:
                break;
        }

        // Example: a random draw of 0.5 gives hour 6 + 12 = 18; the milliseconds field keeps its
        // value from when the Calendar was created.
        trackCalendar.set(Calendar.HOUR_OF_DAY,
                (int) (Math.random() * HOUR_INTERAL) + BEGIN_TIME);
        trackCalendar.set(Calendar.MINUTE, (int) (Math.random() * MINUTE_SECOND_INTERAL));
        trackCalendar.set(Calendar.SECOND, (int) (Math.random() * MINUTE_SECOND_INTERAL));
        long triggerTime = trackCalendar.getTimeInMillis();
        // For RECOVERY, the boot path calls this only before noon, so an hour from 12 to 23 today
        // is still ahead; for FIRST and NEXT, an offset of at least one day keeps the time in the
        // future.
        alarmManager.setExact(AlarmManager.RTC, triggerTime, otaTrackerPending);
        OppoLog.d(TAG, "tracker alarm, trackBeginAlarm: " + trackBeginAlarm
                + " triggerTime: " + triggerTime + " alarmType: " + whichStage);
    }

    // 按照上次的设置开始进行新一轮的的alarm
    public void recoveryTrackAlarmWhenBoot(Context context) {
        // A status below 1 or above 1004 leaves the alarm unset and starts nothing.
        int downloadStatus = DbHelper.getOTAUpdateStatus(context);
        if (downloadStatus < 1 || downloadStatus > 1004) {
            return;
        }
        // In hourly mode, or on a boot between 12:00:00.000 and 23:59:59.999, the report runs at
        // once instead of waiting.
        if (mTrackInHour == TIME_UNIT_HOUR || judgeIfNeedReportBetweenSpecificTime()) {
            OppoLog.d(TAG, "trigger the day track alarm now!");
            Intent i = CommonUtil.getServiceExplicitIntent(context, new Intent(
                    "oppo.intent.ota.STATE_TRACKER_ACTION"));
            // getServiceExplicitIntent may return null; in that case nothing is started and no
            // alarm is set either.
            if (i != null) {
                context.startService(i);
            }
        } else {
            OppoLog.d(TAG, "set the alarm at today!");
            // Reached only before noon in daily mode; RECOVERY keeps the alarm on today.
            setOtaStateTrackAlarm(context, RECOVERY_SET_TYPE);
        }
    }

    /**
     * Must build the PendingIntent exactly as the set methods do, or cancel would match nothing.
     */
    public void cancelOtaStateTrackerAlarm(Context context) {
        // 定义一个PendingIntent，到时候启动Service, 用于上报
        Intent otaTrackerIntent = new Intent("oppo.intent.ota.STATE_TRACKER_ACTION");
        otaTrackerIntent.setPackage("com.oppo.ota");

        int dftFlagsIfS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent otaTrackerPending = PendingIntent.getService(context, 0, otaTrackerIntent,
                dftFlagsIfS);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(otaTrackerPending);
    }

    private boolean judgeIfNeedReportBetweenSpecificTime() {

        long nowTime = System.currentTimeMillis();

        Calendar trackCalendar = Calendar.getInstance();
        // The bounds are today's 12:00:00.000 and 23:59:59.999 in the default time zone, and both
        // ends are inclusive.
        trackCalendar.set(Calendar.HOUR_OF_DAY, BEGIN_TIME);
        trackCalendar.set(Calendar.MINUTE, 0);
        trackCalendar.set(Calendar.SECOND, 0);
        trackCalendar.set(Calendar.MILLISECOND, 0);
        long beginTime = trackCalendar.getTimeInMillis();

        trackCalendar.set(Calendar.HOUR_OF_DAY, END_TIME - 1);
        trackCalendar.set(Calendar.MINUTE, 59);
        trackCalendar.set(Calendar.SECOND, 59);
        trackCalendar.set(Calendar.MILLISECOND, MOST_MILLISECOND);
        long endTime = trackCalendar.getTimeInMillis();
        OppoLog.d(TAG, "beginTime: " + beginTime + " and endTime: " + endTime
                + " and current time: " + nowTime);
        if (beginTime <= nowTime && nowTime <= endTime) {
            return true;
        } else {
            return false;
        }
    }
}
