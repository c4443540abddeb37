/*
 * Lazily created singleton that reports an update's install result after it finishes.
 * onUpdateInstallResult skips enterprise updates, cancels the update notification and chooses
 * between an OTA path and a local path. Both paths build an ArrayMap of install fields and hand it
 * to NearmeUpdateUtil. Each then queues an InstallResultFeedbackRunnable on a shared cached thread
 * pool, which the OTA path does only for certain network states. init must be called before
 * getInstance, which returns null until then.
 */
package com.oppo.ota.otaTracker;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.oppo.ota.db.AbstractSharePref;
import com.oppo.ota.db.DbHelper;
import com.oppo.ota.db.SharedPrefHelper;
import com.oppo.ota.query.InstallResultFeedbackRunnable;
import com.oppo.ota.strategy.OTAStrategy;
import com.oppo.ota.util.CommonUtil;
import com.oppo.ota.util.NotificationHelper;
import com.oppo.ota.util.OppoLog;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OppoTrackUtil {
    private Context mContext;
    public static final String NO_KNOW_VALUE = "unKnow";
    public static final String LOCAL_PACKAGE_NAME = "local_package_name";
    public static final String NO_KNOW_PACKAGE_NAME = "unKnowPkgName";
    public static final String LOCAL_PACKAGE_INSTALL_PATH = "local_install";
    /**
     * The field is volatile so that the double-checked locking in init publishes a fully built
     * instance to other threads.
     */
    private static volatile OppoTrackUtil sOppoTrackUtil = null;
    private static String TAG = "OppoTrackUtil";
    private ExecutorService mExecutor = null;
    private static final int SLEEP_TIME = 500;

    private OppoTrackUtil(Context context) {
        mContext = context;
        // A cached pool starts threads as tasks arrive and reuses idle ones, so feedback tasks
        // never wait behind each other.
        mExecutor = Executors.newCachedThreadPool();
    }

    /**
     * The second null check inside the lock ensures that racing callers create only one instance.
     * After that, init calls are ignored, including their context.
     */
    public static void init(Context context) {
        if (sOppoTrackUtil == null) {
            synchronized (OppoTrackUtil.class) {
                if (sOppoTrackUtil == null) {
                    sOppoTrackUtil = new OppoTrackUtil(context);
                }
            }
        }
    }

    public static OppoTrackUtil getInstance() {
        return sOppoTrackUtil;
    }

    public void onUpdateInstallResult(boolean isFFUUpgrade) {
        Context context = mContext;
        // The FFU flag becomes "success" or "failed" and is sent as ffuresult on both paths.
        String ffuResult = isFFUUpgrade? "success" : "failed";
        // 企业升级不做反馈
        AbstractSharePref defaultSharePref = SharedPrefHelper.getHelper().getDefaultSharedPref();
        boolean isEnterpriseUpdate = defaultSharePref.readBoolean(
                "is_enterprise_update", false);
        // For enterprise updates nothing is reported and the notification is left in place.
        if (isEnterpriseUpdate) {
            return;
        }
        boolean isLocalInstall = CommonUtil.isLocalInstall(context);
        NotificationHelper.getHelper(context).cancelNotify();
        if (isLocalInstall) {
            feedbackLocalInstallSuccessResult(context, ffuResult);
        } else {
            feedbackInstallSuccess(context, ffuResult);
            try {
                // Blocks the calling thread for SLEEP_TIME (500 ms) after the OTA report is handed
                // off; the local path does not wait.
                Thread.sleep(SLEEP_TIME);
            } catch (InterruptedException e) {
                OppoLog.d(TAG,e.getMessage());
            }
        }
    }

    /**
     * Stores the current wall-clock time as last_finish_install_time and sets
     * install_status_failed to the opposite of installSuccess.
     */
    private void recordInstallResult(boolean installSuccess) {
        AbstractSharePref prefStatus = SharedPrefHelper.getHelper().getStatusSharedPref();
        // 记录安装结果和完成时间。
        prefStatus.writePref("last_finish_install_time", System.currentTimeMillis());
        if (installSuccess) {
            prefStatus.writePref("install_status_failed", false);
        } else {
            prefStatus.writePref("install_status_failed", true);
        }
    }

    private void feedbackInstallSuccess(Context context, String ffuResult) {
        AbstractSharePref prefToVersion = SharedPrefHelper.getHelper().getToVersionSharedPref();
        int otaStatus = prefToVersion.readInt("ota_install_status");

        // Seconds since boot, as a string; 125400 ms of uptime gives "125".
        String powerOnTime = "" + SystemClock.elapsedRealtime()/1000;
        ArrayMap<String, String> arrayMap = new ArrayMap<>();
        arrayMap.put("installType", "ota");
        arrayMap.put("ota_status", String.valueOf(otaStatus));
        arrayMap.put("power_on_time", powerOnTime);
        arrayMap.put("recovery_power_off", String.valueOf(1));

        // The upload data is added after the fixed entries, so its keys replace those of the same
        // name. ffuresult is added last, and because onUpdateInstallResult always passes a
        // non-empty value, it is always present.
        Map<String, String> map = CommonUtil.getDataUpdateUpLoad();
        if (map != null) {
            OppoLog.d(TAG,"update data upate result to dcs!!");
            arrayMap.putAll(map);
        }
        if (!TextUtils.isEmpty(ffuResult)) {
            OppoLog.d(TAG,"ffu update result: " + ffuResult);
            arrayMap.put("ffuresult", ffuResult);
        }

        NearmeUpdateUtil.sendNearmeOtaInstallSuccess(context, arrayMap);
        int netStatus = OTAStrategy.getNetworkState(context);
        // Server feedback is queued only when getNetworkState returns 2 or 3. For any other value
        // it is logged and skipped, although the NearmeUpdateUtil report above has already been
        // sent.
        if (netStatus == 2 || netStatus == 3) {
            AbstractSharePref prefCurrentInfo = SharedPrefHelper.getHelper().getDefaultSharedPref();
            AbstractSharePref prefCurrentVersion = SharedPrefHelper.getHelper().getCurrentVersionSharedPref();
            String swName = prefCurrentInfo.readString("ota_update_name");
            String fromVersion = prefCurrentVersion.readString("ota_from_version");
            String newVersion = prefToVersion.readString("ota_to_version");
            String installPath = prefCurrentInfo.readString("ota_install_path");
            OppoLog.d(TAG, "report success name = " + swName + " fromVer = " + fromVersion + " toVer = " + newVersion + " installPath = " + installPath);

            InstallResultFeedbackRunnable task = new InstallResultFeedbackRunnable(context, swName, fromVersion, newVersion, 1, 0, installPath, "");
            mExecutor.execute(task);
        } else {
            OppoLog.d(TAG, "feedbackInstallSuccess, but network do not connect");
        }
    }

    private void feedbackLocalInstallSuccessResult(Context context, String ffuResult) {
        OppoLog.d(TAG,"feedback local install success result!");
        // Fixed placeholder values for a local install. installPath is replaced below when a
        // recovery package path is recorded.
        String installPath = LOCAL_PACKAGE_INSTALL_PATH;
        String newVersion = CommonUtil.getOtaVersion(context);
        String curVersion = NO_KNOW_PACKAGE_NAME;
        String logName = LOCAL_PACKAGE_NAME;
        OppoLog.d(TAG, "report success name = " + logName + " fromVer = " + curVersion + " toVer = " + newVersion + " installPath = " + installPath);
        AbstractSharePref statusSharePref = SharedPrefHelper.getHelper().getStatusSharedPref();
        String recovery_package_path = statusSharePref.readString("recovery_package_path", "");
        // Sets record_install_or_root_result to 1 before anything is reported.
        statusSharePref.writePref("record_install_or_root_result", 1);
        String powerOnTime = "" + SystemClock.elapsedRealtime()/1000;

        // Here the upload data goes in first and the branch entries after it, so on this path the
        // branch's fixed fields win over same-named upload keys.
        ArrayMap<String, String> arrayMap = new ArrayMap<>();
        Map<String, String> map = CommonUtil.getDataUpdateUpLoad();
        if (map != null) {
            OppoLog.d(TAG,"update data update result to dcs!!");
            arrayMap.putAll(map);
        }
        if (!TextUtils.isEmpty(ffuResult)) {
            OppoLog.d(TAG,"ffu update result: " + ffuResult);
            arrayMap.put("ffuresult", ffuResult);
        }

        // A recorded recovery_package_path makes this a recovery-repair report and becomes the
        // install path sent to the server. Otherwise a local-install report is sent, carrying the
        // update status from DbHelper.
        if(!TextUtils.isEmpty(recovery_package_path)){
            installPath = recovery_package_path;
            arrayMap.put("installType", "recovery_repair");
            arrayMap.put("power_on_time", powerOnTime);
            arrayMap.put("recovery_power_off", String.valueOf(1));
            arrayMap.put("recovery_package_path", recovery_package_path);
            NearmeUpdateUtil.sendNearmeRecoveryRepairSuccess(context, arrayMap);
        }else{
            int otaStatus = DbHelper.getOTAUpdateStatus(context);
            arrayMap.put("installType", "local");
            arrayMap.put("ota_status", String.valueOf(otaStatus));
            arrayMap.put("power_on_time", powerOnTime);
            arrayMap.put("recovery_power_off", String.valueOf(1));
            arrayMap.put("new_version_name", newVersion);
            arrayMap.put("cur_version_name", curVersion);
            NearmeUpdateUtil.sendNearmeLocalInstallSuccess(context, arrayMap);
        }

        // Queued regardless of network state, unlike the OTA path.
        InstallResultFeedbackRunnable task = new InstallResultFeedbackRunnable(context, logName, curVersion, newVersion, 1, 0, installPath, "");
        mExecutor.execute(task);
    }
}
