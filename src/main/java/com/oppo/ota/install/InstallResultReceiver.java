/*
 * Handles broadcasts that report how a system update install ended, plus a follow-up report, an
 * abandon-repair report and an SAU-success notice. onReceive takes a timed wake lock, copies the
 * power-off extra into a field, creates a thread pool, then picks a branch by action. Each failure
 * or success branch clears the notification and flags, uses isLocalInstall to choose the local or
 * OTA reporting path, and deletes the package files. The feedback helpers build event maps from
 * shared preferences and queue InstallResultFeedbackRunnable or RootFeedbackRunnable tasks on the
 * pool, so they rely on onReceive having set mExecutor and mIsHappenPoweroff first. Failure codes
 * saved by the failure paths are read back later by feedbackInstallResult.
 */
package com.oppo.ota.install;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.oppo.ota.db.AbstractSharePref;
import com.oppo.ota.db.DbHelper;
import com.oppo.ota.db.SharedPrefHelper;
import com.oppo.ota.otaTracker.NearmeUpdateUtil;
import com.oppo.ota.query.InstallResultFeedbackRunnable;
import com.oppo.ota.query.RootFeedbackRunnable;
import com.oppo.ota.strategy.OTAStrategy;
import com.oppo.ota.util.CommonUtil;
import com.oppo.ota.util.CrossVersionService;
import com.oppo.ota.util.FileManager;
import com.oppo.ota.util.NotificationHelper;
import com.oppo.ota.util.OppoLog;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InstallResultReceiver extends BroadcastReceiver {
    private static final String TAG = "InstallResultReceiver";

    /**
     * The four OTA and recover result actions select the main branches of onReceive. The OTA
     * variants first check the is_enterprise_update flag; the recover variants have no such check.
     */
    public static final String ACTION_OPPO_OTA_UPDATE_SUCCESSED = "oppo.intent.action.OPPO_OTA_UPDATE_SUCCESSED";
    public static final String ACTION_OPPO_OTA_UPDATE_FAILED = "oppo.intent.action.OPPO_OTA_UPDATE_FAILED";
    public static final String ACTION_OPPO_RECOVER_UPDATE_SUCCESSED = "oppo.intent.action.OPPO_RECOVER_UPDATE_SUCCESSED";
    public static final String ACTION_OPPO_RECOVER_UPDATE_FAILED = "oppo.intent.action.OPPO_RECOVER_UPDATE_FAILED";
    /**
     * Fixed values that the local-install helpers report as package name, from-version and install
     * path. NO_KNOW_VALUE is the default for errLine and errKey when the extra or preference is
     * absent.
     */
    public static final String LOCAL_PACKAGE_NAME = "local_package_name";
    public static final String LOCAL_PACKAGE_INSTALL_PATH = "local_install";
    public static final String NO_KNOW_PACKAGE_NAME = "unKnowPkgName";
    public static final String NO_KNOW_VALUE = "unKnow";
    public static final String ACTION_SAU_UPDATE_SUCCESSED = "oppo.intent.action.OPPO_SAU_UPDATE_SUCCESSED";
    
    /**
     * Replaced with a new cached pool in each onReceive call before any branch runs. Every
     * feedback helper submits to it, so a helper must not be called before that assignment.
     */
    private ExecutorService mExecutor = null;
    /**
     * Milliseconds the receiving thread blocks after the non-local feedback work is queued and
     * before the package files are deleted.
     */
    private static final int SLEEP_TIME = 500;
    /**
     * Timeout in milliseconds for the partial wake lock in onReceive. The lock is acquired with
     * this timeout and lapses on its own.
     */
    private static final int WAKE_LOCK_TIME = 3000;
    private NotificationHelper mHelper = null;
    /**
     * Value of the isHappenPoweroff extra, 0 when the extra is absent. It is added as
     * recovery_power_off to the event maps built by the four success and failure helpers.
     */
    private int mIsHappenPoweroff = 0;
    @Override
    public void onReceive(final Context context, Intent intent) {

        if (intent == null) {
            OppoLog.i(TAG, "ota intent is null!");
            return;
        }
        // In a secondary user the process kills itself before the wake lock is taken, so no branch
        // below runs there.
        if (CommonUtil.isPhoneInSecondaryUser()) {
            OppoLog.d(TAG, "isPhoneInSecondaryUser,killMyProcess!! ");
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }

        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        wl.acquire(WAKE_LOCK_TIME);

        String action = intent.getAction();
        try{
             // Read before branching so every helper can include it. If reading throws, the
             // previous value stays.
             mIsHappenPoweroff = intent.getIntExtra("isHappenPoweroff",0);
        } catch(Exception e) {
            e.printStackTrace();
        }

        mExecutor = Executors.newCachedThreadPool();
        OppoLog.i(TAG, action + " received!");
        if (action.equals(ACTION_OPPO_OTA_UPDATE_FAILED)) {

            // While is_enterprise_update is true, this branch does nothing, so the notification,
            // flags and files are left unchanged.
            if (SharedPrefHelper.getHelper().getDefaultSharedPref().readBoolean("is_enterprise_update", false)) {
            } else {
                int errType = 0;
                String errLine = "";
                // Without extras, errType stays 0 and errLine stays empty. With extras but no
                // errLine key, errLine becomes NO_KNOW_VALUE.
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    errType = bundle.getInt("errType", 0);
                    errLine = bundle.getString("errLine", NO_KNOW_VALUE);
                    OppoLog.d(TAG, "errType:" + errType + " errLine: " + errLine);
                }
                // The local path reports with fixed version names and deletes the OTA database
                // item. The OTA path sets status 1005 and reports values read from stored
                // preferences.
                boolean isLocalInstall = isLocalInstall(context);
                mHelper = NotificationHelper.getHelper(context);
                mHelper.cancelNotify();
                int[] data = DbHelper.getOTASilenceUpdate(context);
                // The failure notification is shown when data[0] is 0, or when data[0] is 1 and
                // bit value 8 is set in data[1]. For example, {1, 12} shows it because 12 & 8 = 8,
                // while {1, 4} does not.
                if ((data[0] == 0) || ((data[0] == 1) && ((data[1] & 8) == 8))) {
                    mHelper.notifyAction(4);
                }
                // The corner mark and downloaded flag are reset whether or not the notification
                // was shown.
                CommonUtil.setCornerMark(0,context);
                CommonUtil.setDownloadedFlag(false,context);

                if (isLocalInstall) {
                    feedbackLocalInstallFailedResult(context,errType,errLine);
                    DbHelper.deleteOTAItem(context);
                } else {
                    DbHelper.changeUpdateStatus(context, 1005);
                    // recordInstallResult saves the finish time and failure flag.
                    // feedbackInstallFailed then saves install_failed_type and install_failed_key,
                    // which feedbackInstallResult reads when a REPROT broadcast arrives later.
                    recordInstallResult(context, false);
                    feedbackInstallFailed(context,errType,errLine);
                    try {
                        Thread.sleep(SLEEP_TIME);
                    }catch(InterruptedException ite) {
                        OppoLog.d(TAG, ite.getMessage());
                    }
                }
                // Runs on both paths, after the feedback tasks have been handed to the executor.
                deleteOtaFile(context);
                OTAStrategy.clearInstallNotifyCache();
                // Called with 0 at the end of every result branch and the REPROT branch, but not
                // in the abandon-repair or SAU branches.
                OTAStrategy.setOtaKillSelfWhenIdleAlarm(context,0);
            }
        } else if (action.equals(ACTION_OPPO_RECOVER_UPDATE_FAILED)) {

            // Same steps as the OTA failure branch, with no enterprise-update check before them.
            int errType = 0;
            String errLine = "";
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                errType = bundle.getInt("errType", 0);
                errLine = bundle.getString("errLine", NO_KNOW_VALUE);
                OppoLog.d(TAG, "errType:" + errType + " errLine: " + errLine);
            }
            boolean isLocalInstall = isLocalInstall(context);
            mHelper = NotificationHelper.getHelper(context);
            mHelper.cancelNotify();
            int[] data = DbHelper.getOTASilenceUpdate(context);
            if ((data[0] == 0) || ((data[0] == 1) && ((data[1] & 8) == 8))) {
                mHelper.notifyAction(4);
            }
            CommonUtil.setCornerMark(0,context);
            CommonUtil.setDownloadedFlag(false,context);

            if (isLocalInstall) {
                feedbackLocalInstallFailedResult(context,errType,errLine);
                DbHelper.deleteOTAItem(context);
            } else {
                DbHelper.changeUpdateStatus(context, 1005);
                recordInstallResult(context, false);
                feedbackInstallFailed(context,errType,errLine);
                try {
                    Thread.sleep(SLEEP_TIME);
                }catch(InterruptedException ite) {
                    ite.printStackTrace();
                }
            }
            deleteOtaFile(context);
            OTAStrategy.clearInstallNotifyCache();
            OTAStrategy.setOtaKillSelfWhenIdleAlarm(context,0);
        } else if (action.equals(ACTION_OPPO_OTA_UPDATE_SUCCESSED)) {
            // ffuresult may be null. The success helpers add it to the event map only when it is
            // non-empty.
            String ffuresult = intent.getStringExtra("ffuresult");

            if (SharedPrefHelper.getHelper().getDefaultSharedPref().readBoolean("is_enterprise_update", false)) {
            } else {
                boolean isLocalInstall = isLocalInstall(context);
                mHelper = NotificationHelper.getHelper(context);
                mHelper.cancelNotify();
                int[] data = DbHelper.getOTASilenceUpdate(context);
                // versionName comes from the stored update record and is read even when no
                // notification is shown.
                String versionName = DbHelper.getOTAUpdateInfo(context).versionName;
                if ((data[0] == 0) || ((data[0] == 1) && ((data[1] & 8) == 8))) {
                    mHelper.notifyInstallSuccess(versionName);

                    // CrossVersionService starts only when the success notification was shown and
                    // isCrossVersionUpgrade sees a change in the second version segment.
                    if(isCrossVersionUpgrade()){
                        Intent ie = new Intent(context,CrossVersionService.class);
                        context.startService(ie);
                     }
                }
                CommonUtil.setCornerMark(0,context);
                CommonUtil.setDownloadedFlag(false,context);
                CommonUtil.setOtaCheckMode();
                if (isLocalInstall) {
                    feedbackLocalInstallSuccessResult(context,ffuresult);
                    DbHelper.deleteOTAItem(context);

                } else {
                    DbHelper.changeUpdateStatus(context, 1006);
                    AbstractSharePref mAbstractSharePref = SharedPrefHelper.getHelper().getCurrentVersionSharedPref();
                    String descUrl = DbHelper.getOTAVersionDescritionUrl(context);
                    // A missing description URL or the literal "none" is saved as an empty string,
                    // so current_version_description_info never holds "none".
                    mAbstractSharePref.writePref("current_version_description_info", 
                        TextUtils.isEmpty(descUrl) || descUrl.equals("none") ? "" : descUrl);
                    recordInstallResult(context, true);
                    feedbackInstallSuccess(context,ffuresult);
                    try {
                        Thread.sleep(SLEEP_TIME);
                    }catch(InterruptedException ite) {
                        OppoLog.d(TAG, ite.getMessage());
                    }
                }
                // Only the OTA success branch cancels old alarms and jobs, calls deleteAllData and
                // may schedule the questionnaire. The recover success branch skips these steps.
                CommonUtil.cancelTheOldAlarmAndJob(context);
                CommonUtil.deleteAllData(context,false);
                deleteOtaFile(context);
                OTAStrategy.clearInstallNotifyCache();
                SharedPrefHelper.getHelper().getDefaultSharedPref().remove("record_recruitId");
                checkStartOtaQuestionnaire(context);
                OTAStrategy.setOtaKillSelfWhenIdleAlarm(context,0);
            }
        } else if (action.equals(ACTION_OPPO_RECOVER_UPDATE_SUCCESSED)) {
            // Mirrors the OTA success branch without the enterprise check, and without the alarm,
            // data and questionnaire steps.
            String ffuresult = intent.getStringExtra("ffuresult");
            boolean isLocalInstall = isLocalInstall(context);
            mHelper = NotificationHelper.getHelper(context);
            mHelper.cancelNotify();
            int[] data = DbHelper.getOTASilenceUpdate(context);
            String versionName = DbHelper.getOTAUpdateInfo(context).versionName;
            if ((data[0] == 0) || ((data[0] == 1) && ((data[1] & 8) == 8))) {
                mHelper.notifyInstallSuccess(versionName);

                if(isCrossVersionUpgrade()){
                    Intent ie = new Intent(context,CrossVersionService.class);
                    context.startService(ie);
                }
            }
            CommonUtil.setCornerMark(0,context);
            CommonUtil.setDownloadedFlag(false,context);
            CommonUtil.setOtaCheckMode();

            if (isLocalInstall) {
                feedbackLocalInstallSuccessResult(context,ffuresult);
                DbHelper.deleteOTAItem(context);

            } else {
                DbHelper.changeUpdateStatus(context, 1006);
                AbstractSharePref mAbstractSharePref = SharedPrefHelper.getHelper().getCurrentVersionSharedPref();
                String descUrl = DbHelper.getOTAVersionDescritionUrl(context);
                mAbstractSharePref.writePref("current_version_description_info", 
                    TextUtils.isEmpty(descUrl) || descUrl.equals("none") ? "" : descUrl);
                recordInstallResult(context, true);
                feedbackInstallSuccess(context,ffuresult);
                try {
                    Thread.sleep(SLEEP_TIME);
                }catch(InterruptedException ite) {
                    ite.printStackTrace();
                }
            }

            deleteOtaFile(context);
            OTAStrategy.clearInstallNotifyCache();
            SharedPrefHelper.getHelper().getDefaultSharedPref().remove("record_recruitId");
            OTAStrategy.setOtaKillSelfWhenIdleAlarm(context,0);
        } else if (intent.getAction().equals("oppo.intent.action.OPPO_REPROT_INSTALL_RESULT")) {
            Bundle bundle = intent.getExtras();
            // A report broadcast without extras returns here, and the kill-self alarm is not set.
            if (bundle == null) {
                return;
            }
            // installResult is 0 when the key is absent, and feedbackInstallResult treats any
            // value other than 1 as a failure.
            int installResult = bundle.getInt("installResult");
            OppoLog.d(TAG, "installResult = " + installResult);
            feedbackInstallResult(context, installResult);
            OTAStrategy.setOtaKillSelfWhenIdleAlarm(context,0);
        } else if (intent.getAction().equals("oppo.intent.action.OPPO_REPORT_ABANDON_REPAIR")) {
            // Only queues a RootFeedbackRunnable tagged "reback_abandon". No state is cleared.
            feedbackAbandonRepair(context);
        } else if(intent.getAction().equals(ACTION_SAU_UPDATE_SUCCESSED)) {
            // Cleanup runs only when checkOTAVersionIsException returns true. It removes the
            // pending update's notification, flags, alarms, preferences, file and database item,
            // and does not set the kill-self alarm.
            if(CommonUtil.checkOTAVersionIsException(context)){
                OppoLog.d(TAG, "User update the system by sau, so clear the ota update data!");
                NotificationHelper.getHelper(context).cancelNotify();
                CommonUtil.setCornerMark(0,context);
                CommonUtil.setDownloadedFlag(false,context);
                CommonUtil.cancelTheOldAlarmAndJob(context);
                CommonUtil.removeSharePreData(context);
                SharedPrefHelper.getHelper().getDefaultSharedPref().remove("record_recruitId");
                FileManager.deleteOTAFile(context);
                DbHelper.deleteOTAItem(context);
            }
        }
    }

    /**
     * Compares the second dot-separated segment of the previous and current OTA version
     * properties. If either property is empty, it returns false. For example, "X.1.0" against
     * "X.2.0" gives true, and "X.1.0" against "X.1.5" gives false.
     */
    private boolean isCrossVersionUpgrade(){
        String preVersion = SystemProperties.get("persist.sys.oppo.otaversion.last","");
        String curVersion = SystemProperties.get("ro.build.version.ota","");
        OppoLog.d(TAG, "isCrossVersionUpgrade::preVersion: " + preVersion + ", curVersion: " + curVersion);
        if(preVersion.equals("") || curVersion.equals("")){
            return false;
        } else {
            String[] strArray = preVersion.split("\\.");
            String[] strArray1 = curVersion.split("\\.");
            if(strArray[1] == null || strArray1[1] == null || strArray[1].equals(strArray1[1])){
                return false;
            }
        }
        return true;
    }
    
    /**
     * Local success path. It sends one event map, choosing the recovery-repair variant when a
     * recovery package path is stored and the local variant otherwise. It then queues a server
     * report with cleanResult 1, failedType 0 and an empty errKey.
     */
    private  void feedbackLocalInstallSuccessResult(Context context,String ffuresult) {
        OppoLog.d(TAG, "feedback local install success result!");
        String toVer =  CommonUtil.getOtaVersion(context);
        String name = LOCAL_PACKAGE_NAME;
        String fromVer = NO_KNOW_PACKAGE_NAME;
        int cleanResult = 1;
        int failedType = 0;
        String errKey = "";
        String installPath = LOCAL_PACKAGE_INSTALL_PATH;
        OppoLog.d(TAG, "report success name = " + name + " fromVer = " + fromVer + " toVer = " + toVer + " installPath = " + installPath);

        AbstractSharePref mAbstractSharePref = SharedPrefHelper.getHelper().getStatusSharedPref();
        String packagePath = mAbstractSharePref.readString("recovery_package_path","");
        // 1 marks success. The failure helpers write 0 to the same key.
        mAbstractSharePref.writePref("record_install_or_root_result", 1);

        // Whole seconds since boot. For example, an elapsedRealtime of 125400 ms gives "125".
        String runTime = String.valueOf(SystemClock.elapsedRealtime() / 1000);
        ArrayMap<String, String> resultInfo = new ArrayMap<String, String>();
        
        // These fields are added first, so any later put with the same key, such as installType,
        // overrides them.
        Map<String, String> info = CommonUtil.getDataUpdateUpLoad();
        if (info != null) {
            OppoLog.d(TAG, "update data update result to dcs!!");
            resultInfo.putAll(info);
        }
        if(ffuresult != null && !TextUtils.isEmpty(ffuresult)){
            OppoLog.d(TAG, "ffu update result: " + ffuresult);
            resultInfo.put("ffuresult", ffuresult);
        }
        // A non-empty recovery_package_path selects the recovery-repair event and also becomes the
        // installPath sent to the server. Otherwise the fixed LOCAL_PACKAGE_INSTALL_PATH is used.
        if (!TextUtils.isEmpty(packagePath)) {
            installPath = packagePath;
            resultInfo.put("installType", "recovery_repair");
            resultInfo.put("power_on_time", runTime);
            resultInfo.put("recovery_power_off", String.valueOf(mIsHappenPoweroff));
            resultInfo.put("recovery_package_path", packagePath);
            NearmeUpdateUtil.sendNearmeRecoveryRepairSuccess(context, resultInfo);
        } else {
            int status = DbHelper.getOTAUpdateStatus(context);
            installPath = LOCAL_PACKAGE_INSTALL_PATH;
            resultInfo.put("installType", "local");
            resultInfo.put("ota_status", String.valueOf(status));
            resultInfo.put("power_on_time", runTime);
            resultInfo.put("recovery_power_off", String.valueOf(mIsHappenPoweroff));
            resultInfo.put("new_version_name", toVer);
            resultInfo.put("cur_version_name", fromVer);
            NearmeUpdateUtil.sendNearmeLocalInstallSuccess(context, resultInfo);
        }
        InstallResultFeedbackRunnable runnable= new InstallResultFeedbackRunnable(context, name, fromVer, toVer, cleanResult, failedType, installPath,errKey);
        mExecutor.execute(runnable);
    }

    /**
     * Local failure path. It saves the error type and key for feedbackInstallResult, sends a
     * recovery-repair or local failure event depending on recovery_package_path, then queues a
     * server report with cleanResult 0 and the given errType and errkey.
     */
    private void feedbackLocalInstallFailedResult(Context context,int errType,String errkey) {
        OppoLog.d(TAG, "feedback local install failed result!");
        String toVer =  CommonUtil.getOtaVersion(context);
        String name = LOCAL_PACKAGE_NAME;
        String fromVer = NO_KNOW_PACKAGE_NAME;
        int cleanResult = 0;
        int failedType = errType;
        String errKey = errkey;
        String installPath = LOCAL_PACKAGE_INSTALL_PATH;

        OppoLog.d(TAG, "report failed name = " + name + " fromVer = " + fromVer + " toVer = " + toVer + " installPath = " + installPath);
        AbstractSharePref mAbstractSharePref = SharedPrefHelper.getHelper().getStatusSharedPref();
        String packagePath = mAbstractSharePref.readString("recovery_package_path","");
        mAbstractSharePref.writePref("record_install_or_root_result", 0);

        // Read back by feedbackInstallResult when a later report broadcast carries a result other
        // than 1.
        mAbstractSharePref.writePref("install_failed_type", errType);
        mAbstractSharePref.writePref("install_failed_key", errkey);

        ArrayMap<String, String> failedResult = new ArrayMap<String, String>();
        if (!TextUtils.isEmpty(packagePath)) {
            installPath = packagePath;
            failedResult.put("installType", "recovery_repair");
            failedResult.put("errType", String.valueOf(errType));
            failedResult.put("errKey", errkey);
            failedResult.put("recovery_power_off", String.valueOf(mIsHappenPoweroff));
            failedResult.put("recovery_package_path", packagePath);
            NearmeUpdateUtil.sendNearmeRecoveryRepairFail(context, failedResult);
        } else {
            int status = DbHelper.getOTAUpdateStatus(context);
            installPath = LOCAL_PACKAGE_INSTALL_PATH;
            failedResult.put("installType", "local");
            failedResult.put("errType", String.valueOf(errType));
            failedResult.put("errKey", errkey);
            failedResult.put("otaStatus", String.valueOf(status));
            failedResult.put("recovery_power_off", String.valueOf(mIsHappenPoweroff));
            failedResult.put("new_version_name", toVer);
            failedResult.put("cur_version_name", fromVer);
            NearmeUpdateUtil.sendNearmeLocalInstallFailed(context, failedResult);
        }
        InstallResultFeedbackRunnable runnable= new InstallResultFeedbackRunnable(context, name, fromVer, toVer, cleanResult, failedType, installPath,errKey);
        mExecutor.execute(runnable);
    }
    // An empty or unknown update type means the package was installed locally.
    private  boolean isLocalInstall(Context context) {
        AbstractSharePref mAbstractSharePref = SharedPrefHelper.getHelper().getStatusSharedPref();
        String type = mAbstractSharePref.readString("ota_update_type");
        if (!"".equals(type) && !"unknow".equals(type)) {
            return false;
        }
        OppoLog.d(TAG, "install mode is unknow");
        return true;
    }

    /**
     * OTA success path. The event map is sent whatever the network state, but the
     * InstallResultFeedbackRunnable is queued only when getNetworkState returns 2 or 3. Otherwise
     * the report is only logged.
     */
    private void feedbackInstallSuccess(Context context,String ffuresult) {
        int status;
        AbstractSharePref mToVersionSharedPref = SharedPrefHelper.getHelper().getToVersionSharedPref();
        status = mToVersionSharedPref.readInt("ota_install_status");

        String runTime = String.valueOf(SystemClock.elapsedRealtime() / 1000);
        ArrayMap<String, String> successResult = new ArrayMap<String, String>();
        // installType "ota" and ota_status are put before the getDataUpdateUpLoad fields, so
        // entries from that map with the same keys replace them.
        successResult.put("installType", "ota");
        successResult.put("ota_status", String.valueOf(status));
        successResult.put("power_on_time", runTime);
        successResult.put("recovery_power_off", String.valueOf(mIsHappenPoweroff));
        Map<String, String> info = CommonUtil.getDataUpdateUpLoad();
        if (info != null) {
            OppoLog.d(TAG, "update data upate result to dcs!!");
            successResult.putAll(info);
        }
        if(ffuresult != null && !TextUtils.isEmpty(ffuresult)){
            OppoLog.d(TAG, "ffu update result: " + ffuresult);
            successResult.put("ffuresult", ffuresult);
        }
        NearmeUpdateUtil.sendNearmeOtaInstallSuccess(context, successResult);

        AbstractSharePref mAbstractSharePref = SharedPrefHelper.getHelper().getStatusSharedPref();
        mAbstractSharePref.writePref("record_install_or_root_result", 1);
        // The push flags are removed on both success and failure.
        mAbstractSharePref.remove("ota_push_action_flags");
        mAbstractSharePref.remove("ota_push_expect_version_code");
        int networkStatus = OTAStrategy.getNetworkState(context);
        if(networkStatus == 2 || networkStatus == 3) {
            AbstractSharePref mDefaultSharedPref = SharedPrefHelper.getHelper().getDefaultSharedPref();
            AbstractSharePref mFromVersionSharePref = SharedPrefHelper.getHelper().getCurrentVersionSharedPref();
            String name = mDefaultSharedPref.readString("ota_update_name");
            // Name and install path come from the default preferences, the from-version from the
            // current-version preferences, and the to-version from the to-version preferences.
            String fromVer = mFromVersionSharePref.readString("ota_from_version");
            String toVer = mToVersionSharedPref.readString("ota_to_version");
            String installPath = mDefaultSharedPref.readString("ota_install_path");
            OppoLog.d(TAG, "report success name = " + name + " fromVer = " + fromVer
                    + " toVer = " + toVer + " installPath = " + installPath);
            int cleanResult = 1;
            int failedType = 0;
            String errKey = "";
            InstallResultFeedbackRunnable runnable= new InstallResultFeedbackRunnable(context, name, fromVer, toVer, cleanResult, failedType, installPath,errKey);
            mExecutor.execute(runnable);    
        } else {
            OppoLog.d(TAG, "feedbackInstallSuccess, but network do not connect");
        }
    }

    /**
     * OTA failure path. It sends the failure event, saves the error type and key, and clears the
     * push flags. The server report, with cleanResult 0 and errType as failedType, is queued only
     * for network state 2 or 3.
     */
    private void feedbackInstallFailed(Context context, int errType, String errKey) {
        int status;
        AbstractSharePref mToVersionSharedPref = SharedPrefHelper.getHelper().getToVersionSharedPref();
        status = mToVersionSharedPref.readInt("ota_install_status");

        ArrayMap<String, String> failedResult = new ArrayMap<String, String>();
        failedResult.put("installType", "ota");
        failedResult.put("errType", String.valueOf(errType));
        failedResult.put("errKey", errKey);
        failedResult.put("otaStatus", String.valueOf(status));
        failedResult.put("recovery_power_off", String.valueOf(mIsHappenPoweroff));
        NearmeUpdateUtil.sendNearmeOtaInstallFailed(context, failedResult);

        AbstractSharePref mAbstractSharePref = SharedPrefHelper.getHelper().getStatusSharedPref();
        mAbstractSharePref.writePref("record_install_or_root_result", 0);
        mAbstractSharePref.writePref("install_failed_type", errType);
        mAbstractSharePref.writePref("install_failed_key", errKey);
        mAbstractSharePref.remove("ota_push_action_flags");
        mAbstractSharePref.remove("ota_push_expect_version_code");
        int networkStatus = OTAStrategy.getNetworkState(context);
        if(networkStatus == 2 || networkStatus == 3) {
            AbstractSharePref mDefaultSharedPref = SharedPrefHelper.getHelper().getDefaultSharedPref();
            AbstractSharePref mFromVersionSharePref = SharedPrefHelper.getHelper().getCurrentVersionSharedPref();
            
            String name = mDefaultSharedPref.readString("ota_update_name");
            String fromVer = mFromVersionSharePref.readString("ota_from_version");
            String toVer = mToVersionSharedPref.readString("ota_to_version");
            String installPath = mDefaultSharedPref.readString("ota_install_path");
            OppoLog.d(TAG, "report failed name = " + name + " fromVer = " + fromVer
                + " toVer = " + toVer + " installPath = " + installPath);
            int cleanResult = 0;
            InstallResultFeedbackRunnable runnable= new InstallResultFeedbackRunnable(context, name, fromVer, toVer, cleanResult, errType, installPath,errKey);
            mExecutor.execute(runnable);
        } else {
            OppoLog.d(TAG, "feedbackInstallFailed, but network do not connect");
        }
    }

    /**
     * Stores the wall-clock finish time in milliseconds, and sets install_status_failed to the
     * opposite of result.
     */
    private void recordInstallResult(Context context, boolean result) {
        AbstractSharePref mAbstractSharePref = SharedPrefHelper.getHelper().getStatusSharedPref();
        mAbstractSharePref.writePref("last_finish_install_time", System.currentTimeMillis());
        if (result) {
            mAbstractSharePref.writePref("install_status_failed", false);
        } else {
            mAbstractSharePref.writePref("install_status_failed", true);
        }
    }
    /**
     * Deletes the odex file, then the OTA package file.
     */
    private void deleteOtaFile(Context context) {
        OppoLog.d(TAG, "deleteOtaFileAndData");
        FileManager.deleteOdexFile(context);
        FileManager.deleteOTAFile(context);
    }

    /**
     * Rebuilds a server report after the fact from stored preferences. An installResult of 1 is
     * reported as success. Any other value is reported as failure, using the type and key saved
     * earlier by the failure helpers.
     */
    private void feedbackInstallResult(Context context, int installResult) {
        AbstractSharePref mDefaultSharedPref = SharedPrefHelper.getHelper().getDefaultSharedPref();
        AbstractSharePref mFromVersionSharePref = SharedPrefHelper.getHelper().getCurrentVersionSharedPref();
        AbstractSharePref mToVersionSharedPref = SharedPrefHelper.getHelper().getToVersionSharedPref();

        String name = mDefaultSharedPref.readString("ota_update_name");
        String fromVer = mFromVersionSharePref.readString("ota_from_version");
        String toVer = mToVersionSharedPref.readString("ota_to_version");
        String installPath = mDefaultSharedPref.readString("ota_install_path");
        String packagePath = SharedPrefHelper.getHelper().getStatusSharedPref().readString("recovery_package_path","");
        // When no recovery package path is stored, the install path from the default preferences
        // is reported instead.
        if (TextUtils.isEmpty(packagePath)) {
            packagePath = installPath;
        }
        if (1 == installResult) {
            int cleanResult = 1;
            int failedType = 0;
            String errKey = "";
            InstallResultFeedbackRunnable runnable= new InstallResultFeedbackRunnable(context, name, fromVer, toVer, cleanResult, failedType, packagePath,errKey);
            mExecutor.execute(runnable);
        } else {
            AbstractSharePref mAbstractSharePref = SharedPrefHelper.getHelper().getStatusSharedPref();
            int errType = mAbstractSharePref.readInt("install_failed_type");
            // If no key was saved, errKey defaults to NO_KNOW_VALUE.
            String errKey = mAbstractSharePref.readString("install_failed_key", NO_KNOW_VALUE);
            OppoLog.d(TAG, "report errType = " + errType + " errKey = " + errKey);
            int cleanResult = 0;
            InstallResultFeedbackRunnable runnable= new InstallResultFeedbackRunnable(context, name, fromVer, toVer, cleanResult, errType, packagePath,errKey);
            mExecutor.execute(runnable);
        }
    }
    private void feedbackAbandonRepair(Context context) {
        RootFeedbackRunnable runnable = new RootFeedbackRunnable(context, "reback_abandon");
        mExecutor.execute(runnable);
    }
    /**
     * Schedules the questionnaire alarm only after an upgrade from SDK P or later to a newer SDK,
     * and only when the secure setting is absent (read as -1).
     */
    private void checkStartOtaQuestionnaire(Context context) {
        // Returns at once if questionnaires are unsupported, or if isExp is true and the region is
        // not India.
        if (!CommonUtil.isSupportOtaQuestionnaire(context) || (CommonUtil.isExp() && !CommonUtil.isIndiaRegion())) {
            return;
        }
        int preSdkVersion = 0;
        int startOtaQuestionnaireValue = -1;
        try {
            preSdkVersion = SystemProperties.getInt("persist.sys.preupgrade.sdk.version", 0);
            startOtaQuestionnaireValue = Settings.Secure.getInt(context.getContentResolver(), "settings_need_start_ota_questionnaire", -1);
        } catch (Exception ex) {
            // any failure disables the questionnaire check
            preSdkVersion = 0;
            startOtaQuestionnaireValue = -1;
        }
        OppoLog.d(TAG, "checkStartOtaQuestionnaire preSdkVersion =" + preSdkVersion + ", startOtaQuestionnaireValue =" + startOtaQuestionnaireValue);
        // P is API 28. For example, a previous SDK of 28 on a device now at 29 with the setting
        // unset schedules the alarm. A previous SDK of 0, or one equal to the current SDK, does
        // not.
        if (preSdkVersion >= Build.VERSION_CODES.P
                && preSdkVersion < Build.VERSION.SDK_INT
                && startOtaQuestionnaireValue == -1) {
            OTAStrategy.setOtaQuestionnaireAlarm(context);
        }
    }

}
