/*
 * Application that runs once per process and stores the application context for the static
 * getContext. In a secondary user it kills its own process. Otherwise it sets a daily wake-up
 * alarm, initialises feature flags, shared preferences and tracking, and starts OTAService in the
 * foreground, but only in the main process. It also runs a one-time preference migration, may
 * register for push, and initialises the AB update manager. SharedPrefHelper.init runs before the
 * status preferences are read through getHelper(). One OkHttpClient is held for the whole process
 * and shared through getsOkHttpClient.
 */
package com.oppo.ota;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.oppo.ota.abupdate.ABUpdateManager;
import com.oppo.ota.db.AbstractSharePref;
import com.oppo.ota.db.SharedPrefHelper;
import com.oppo.ota.otaTracker.NearmeUpdateUtil;
import com.oppo.ota.otaTracker.OppoTrackUtil;
import com.oppo.ota.push.OtaPushHelper;
import com.oppo.ota.service.OTAService;
import com.oppo.ota.strategy.OTAStrategy;
import com.oppo.ota.util.AppFeature;
import com.oppo.ota.util.CommonUtil;
import com.oppo.ota.util.ConfigUpdateUtil;
import com.oppo.ota.util.OppoLog;
import com.oppo.ota.util.StorageCheckUtil;
import com.oppo.ota.util.nvutil.ExternFunction;

import java.util.List;

import okhttp3.OkHttpClient;

public class OTAApplication extends Application {
    public static final String TAG = "OTAApplication";
    public final static Object NET_OBJ = new Object();
    public static final boolean TEST_APP = false;//app正式使用的时候需要修改为false！！！
    public static final boolean TEST_UPDATE = false;
    private static final int REPORT_DELAY = 5 * 1000;
    /**
     * Created once when the class loads, so every caller of getsOkHttpClient shares this client
     * and its connection pool.
     */
    private static OkHttpClient sOkHttpClient = new OkHttpClient();
    /**
     * Assigned first in onCreate, before the secondary-user check, so getContext returns null only
     * before the Application is created.
     */
    private static Context sContext;

    public OTAApplication() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        // killProcess ends the process, so nothing below runs in a secondary user, not even the
        // alarm.
        if(CommonUtil.isPhoneInSecondaryUser()){//若存在其他用户，杀掉ota进程
            OppoLog.d(TAG,"isPhoneInSecondaryUser,killMyProcess!! ");
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }
        //在application创建时设置alarm
        OTAStrategy.setAtLeastWakeupOtaAlarm(sContext,System.currentTimeMillis(),
                AlarmManager.INTERVAL_DAY);

        if(OppoLog.IS_LOG_ON){
            NearmeUpdateUtil.sendNearmeDebugOpen(sContext);
        }

        CommonUtil.initMarkExp(sContext);
        CommonUtil.initMarkEurope(sContext);
        AppFeature.init(sContext);
        SharedPrefHelper.init(sContext);
        ExternFunction.storeCarrierToSp(sContext);
        // Application.onCreate runs in every process of the app. The service is started only when
        // this process name equals the package name, and a null name skips it.
        String curProcessName = getCurProcessName(sContext);
        if(curProcessName != null && curProcessName.equals("com.oppo.ota")) {
            OppoLog.i(TAG, "process init = " + curProcessName);
            Intent intentOTAService = new Intent(this,OTAService.class);
            // Android expects a service started this way to call startForeground soon after it
            // starts.
            startForegroundService(intentOTAService);
        }

        // 仅执行一次：旧的关闭数据提醒标记为1时重置为0
        AbstractSharePref statusPref = SharedPrefHelper.getHelper().getStatusSharedPref();
        // The marker defaults to false, so the check runs on the first launch. Writing true
        // afterwards makes it run only once for this stored data.
        boolean hasCheckOldCloseDataNotifyExp = statusPref.readBoolean("has_check_old_close_data_notify_exp", false);
        if(!hasCheckOldCloseDataNotifyExp) {
            int oldValue = statusPref.readInt("close_data_notify_feature_exp_tag");
            // Only a stored 1 is reset to 0. Any other value, including the default from readInt,
            // is left alone.
            if(oldValue == 1) {
                statusPref.writePref("close_data_notify_feature_exp_tag", 0);
            }
            statusPref.writePref("has_check_old_close_data_notify_exp", true);
        }

        //从cota配置文件中更新是否获取公测升级和公测升级提示项到本地
        ConfigUpdateUtil.getInstance(sContext).updateUpgradeTestingNotify();
        //更新不同网络环境下的延时list到本地
        ConfigUpdateUtil.getInstance(sContext).updateDelayTimeList();
        // update data storage threshold from cota apk
        StorageCheckUtil.getInstance(sContext).updateDataThreshold();

        // 第二数据通路初始化
        NearmeUpdateUtil.oplusTrackInit(this);

        OppoTrackUtil.init(sContext);
        // Push registration is tried on every launch until a non-empty trigger id is stored.
        if (TextUtils.isEmpty(statusPref.readString("ota_register_trigger_id", ""))) {
            OtaPushHelper pushHelper = new OtaPushHelper(sContext);
            pushHelper.registerOtaPushService();
        }

        //初始化AB升级框架数据
        ABUpdateManager.getInstance().init(sContext);
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * Finds the name of this process by matching its pid in the running-process list. It returns
     * null when the list is null or no entry matches.
     */
    String getCurProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager
                .getRunningAppProcesses();
        if (runningAppProcesses == null) {
            return null;
        } else {
            for (ActivityManager.RunningAppProcessInfo appProcess :
                    runningAppProcesses) {
                if (appProcess.pid == pid) {
                    return appProcess.processName;
                }
            }
        }
        return null;
    }

    public static OkHttpClient getsOkHttpClient() {
        return sOkHttpClient;
    }
}
