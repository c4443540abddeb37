/*
 * Runs the over-the-air update workflow as an Android service: start intents, binder calls from
 * the UI, download progress and A/B install events are turned into numbered messages that
 * OTAHandler handles one at a time on a single background HandlerThread. Blocking work such as
 * server queries, package copies, verification and install runs on a cached thread pool through
 * addNewRunnableToPool, and most of those runnables get the handler so they can post their results
 * back. Progress from the download manager arrives through mListener into processUpdateDownload,
 * and A/B engine events through mABUpdateStateListener, both on the caller's thread. All these
 * paths share the update status kept through DbHelper, many shared-preference flags and one
 * registered IStatusObserver that mirrors each step to the UI. onCreate must run before anything
 * else, because it starts the worker thread and creates the handler that every other entry point
 * posts to.
 */
package com.oppo.ota.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArrayMap;

import androidx.core.app.NotificationCompat;

import com.oppo.ota.OTAApplication;
import com.oppo.ota.abupdate.ABConstants;
import com.oppo.ota.abupdate.ABUpdateManager;
import com.oppo.ota.abupdate.ABUpdateUtils;
import com.oppo.ota.db.AbstractSharePref;
import com.oppo.ota.db.DbHelper;
import com.oppo.ota.db.SharedPrefHelper;
import com.oppo.ota.download.DownloadInfo;
import com.oppo.ota.download.DownloadManager;
import com.oppo.ota.download.DownloadResultFeedbackRunnable;
import com.oppo.ota.download.IProgressObserver;
import com.oppo.ota.download.VerifyDownloadedPackageRunnable;
import com.oppo.ota.install.OTAInstallRunnable;
import com.oppo.ota.install.PackageInstallInfo;
import com.oppo.ota.localUpdate.CopyLocalPackageRunnable;
import com.oppo.ota.localUpdate.VerifyLocalPackageRunnable;
import com.oppo.ota.otaTracker.NearmeUpdateUtil;
import com.oppo.ota.otaTracker.OppoTrackUtil;
import com.oppo.ota.otaTracker.OtaStateTracker;
import com.oppo.ota.preodex.OTAPreOdexRunnable;
import com.oppo.ota.preodex.ThirdAppDex2OatService;
import com.oppo.ota.push.OtaPushHelper;
import com.oppo.ota.query.CheckNewVersionDownRunnable;
import com.oppo.ota.query.QueryOTAUpdateRunnable;
import com.oppo.ota.query.RequestBuilder;
import com.oppo.ota.query.RequestHttpUrl;
import com.oppo.ota.query.ResponseParser;
import com.oppo.ota.strategy.OTAStrategy;
import com.oppo.ota.strategy.SettingsDBObserver;
import com.oppo.ota.strategy.StrategyReceiver;
import com.oppo.ota.util.CommonUtil;
import com.oppo.ota.util.ConfigUpdateUtil;
import com.oppo.ota.util.FileManager;
import com.oppo.ota.util.NetworkHelper;
import com.oppo.ota.util.NotificationHelper;
import com.oppo.ota.util.OppoLog;
import com.oppo.ota.util.SimCardUtil;
import com.oppo.ota.util.VerifyOTAPackageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Response;

/**
 * OTA service class
 */
public class OTAService extends Service {

     private static final String TAG = "OTAService";

     private static final int MAX_KILL_TIMES = 3;
     /**
      * Eight hours in milliseconds (8 × 3600 × 1000 = 28,800,000); used as the next-check interval
      * when the status is below 1 in the idle kill path, and when a check is skipped while roaming
      * on the named operator.
      */
     public static final long IDLE_CHECK_INTERVAL_TIME = 8L * 3600L * 1000L;

     /**
      * One day in milliseconds (86,400,000); the idle kill path uses it as the next-check interval
      * once an update exists, and message 1001 uses it to decide that a status-2 download has
      * stalled.
      */
     public static final long ONE_DAY_INTERVAL_TIME = 3600L * 24L * 1000L;
     /**
      * Debounce window for message 1001: a query within 1000 ms of the last recorded check time is
      * refused and the observer is told -1.
      */
     private static final long TIME_OUT = 1 * 1000L;
     /**
      * The two second constants are unused here; ONE_SECOND_TO_MIL is both the 1 s sleep in
      * message 3001 and the divisor that turns TIME_OUT into seconds for the log.
      */
     private static final long ONE_MINUTE_SECONDS = 60;//秒
     private static final long ONE_HOURS_SECONDS = 60 * ONE_MINUTE_SECONDS;//秒
     private static final long ONE_SECOND_TO_MIL = 1000;

     // update states during which no new query is started
     private static final ArrayList<Integer> OTA_RUNNING_STATUS = new ArrayList<Integer>();
     static {
          // Matched with contains() on the autoboxed status; in this file 2 is written after a
          // download starts, 10 after A/B verification or low memory, 11 by prepareABUpdate, 12
          // and 14 by the engine listener during apply, and 15 on engine success.
          OTA_RUNNING_STATUS.add(2);
          OTA_RUNNING_STATUS.add(10);
          OTA_RUNNING_STATUS.add(11);
          OTA_RUNNING_STATUS.add(12);
          OTA_RUNNING_STATUS.add(14);
          OTA_RUNNING_STATUS.add(15);
     };

     /**
      * Minimum gap in milliseconds between two download-progress notifications in
      * processUpdateDownload; the UI observer is still told on every update.
      */
     private static final int NOTIFY_DOWNLOADING_PROGRESS_INTERVAL = 3000;

     public static final String IS_AUTO_UPDATE = "is_auto_update";

     /**
      * Final, because a Thread can be started only once: onCreate starts it and builds OTAHandler
      * on its looper, and onDestroy quits it, so a new service instance gets a new thread.
      */
     private final HandlerThread mOTAWorkThread = new HandlerThread("OTAService",
               android.os.Process.THREAD_PRIORITY_BACKGROUND);
     /**
      * Null until onCreate; every intent, binder call and runnable result reaches the handler
      * through this field.
      */
     private OTAHandler mOTAHandler;
     /**
      * Cached pool for blocking work; after onDestroy shuts it down, addNewRunnableToPool silently
      * drops new tasks.
      */
     private ExecutorService mExecutor;
     private DownloadManager mDownLoadManager;
     private Context mContext;
     /**
      * Created on the first bind and returned to every later bind, so all clients share one stub.
      */
     private OTAUICtr mUICtrlStub;
     private PowerManager mPowerManager;
     private AbstractSharePref mSpDefault = null;
     /**
      * -1 when no download has been started by this instance; 0 for the automatic paths of message
      * 3001 and 1 for user-started or recovered downloads. pauseDownload reads it to tell whether
      * the paused download had started on its own.
      */
     private int mStartType = -1;
     private boolean mPatchProtect = false;
     private StrategyReceiver mStrategyReceiver;
     /**
      * Set by onUnbind when the status is below 1; onDestroy consumes it and schedules the
      * kill-self-when-idle alarm with delay 0.
      */
     private boolean mStopSelf = false;
     /**
      * Set by startInstall(true) after posting 6001; message 10005 reads and clears it to pick
      * install over the same-version display.
      */
     private boolean mInstallFromNotify = false;
     private NotificationHelper mNotify = null;
     private SettingsDBObserver mSettingsDBObserver;
     /**
      * The single UI observer; a new registration replaces the old one and unregister sets it back
      * to null, so every use here checks for null first.
      */
     private IStatusObserver mEntryObserver = null;
     /**
      * Receives only the appointment query result; null when no client registered one.
      */
     private IAppointmentObserver mAppointmentObserver = null;
     private OtaStateTracker mTracker = null;

     private ABUpdateManager mABUpdateManager;

     /**
      * Time of the last progress notification; reset to 0 by prepareStartDownload so the first
      * progress update after any start notifies at once, since now minus 0 is far above 3000 ms.
      */
     private long mDownloadStartTime = 0;

     /**
      * Called once from onCreate, after the handler exists, to resume whatever the stored status
      * shows was interrupted by the last process death, then to check the install flag.
      */
     private void updateLastUnexpectedState(Context context) {
          final int lastState = DbHelper.getOTAUpdateStatus(context);
          final AbstractSharePref statusSharedPref = SharedPrefHelper.getHelper().getStatusSharedPref();
          // Both consent flags are read up front but only the status-2 case uses them, to resume a
          // download on a mobile network.
          Boolean isDataManualSure = statusSharedPref.readBoolean("ota_user_agree_download_in_mobile_flag", false);
          Boolean isDataAutoSure = statusSharedPref.readBoolean("data_network_notify_user_agree_auto_download", false);

          OppoLog.d(TAG, "updateLastUnexpectedState lastState = " + lastState);
          switch (lastState) {
          // With no recorded update (-1 or 0) any leftover install record is cleared so it cannot
          // be mistaken for a pending install.
          case -1:
          case 0:
               ABUpdateUtils.clearInstallRecord(context, true);
               break;
          // Statuses 1000 and 1001 restart the step run by message 5001, the runnable that message
          // 5002 later answers.
          case 1000:
          case 1001:
               mOTAHandler.sendEmptyMessage(5001);
               break;
          // Statuses written while the A/B engine prepares or applies a payload; this work runs on
          // its own thread, so checkInstallFlag below may run before it. A local package on an A/B
          // device is dropped and re-queried through 7003; a cloud package on a non-streaming
          // device is retried without clearing the payload, parked at 10 while the engine merges,
          // or dropped through 7003 once retries run out. Other device cases do nothing.
          case 11:
          case 12:
          case 14:
               new Thread(new Runnable() {
                    @Override
                    public void run() {
                         boolean isLocalUpdate = SharedPrefHelper.getHelper().getStatusSharedPref()
                                 .readBoolean("is_local_update");
                         if (isLocalUpdate) {
                              if (ABUpdateUtils.isDeviceSupportABUpdate()) {
                                   mOTAHandler.sendEmptyMessage(7003);
                              }
                         } else {
                              if (ABUpdateUtils.isSupportNoneStreamingUpdate()) {
                                   if (OTAStrategy.canRetry()) {
                                        if (!ABUpdateUtils.isUpdateEngineMerging()) {
                                             OppoLog.i(TAG, "try restore AB Install");
                                             prepareABUpdate(false, false);
                                        } else {
                                             OppoLog.i(TAG, "Merging, set waiting");
                                             DbHelper.changeUpdateStatus(mContext, 10);
                                        }
                                   } else {
                                        OppoLog.i(TAG, "can not retry");
                                        mOTAHandler.sendEmptyMessage(7003);
                                   }
                              }
                         }
                    }
               }).start();
                break;
          // A download was running when the process died: it resumes on Wi-Fi (network state 3)
          // when the auto-download setting is 0 or 1, or on mobile data (state 2) when either
          // consent flag is set. Example: mobile data with both flags false writes status 5 and
          // pause reason -6 instead.
          case 2:
               int networkState = OTAStrategy.getNetworkState(mContext);
               if (networkState == 3 && isSelectedWifiAutoDownload()) {
                   OppoLog.i(TAG, "wifi connected, and user agree download!");
                    DownloadInfo downloadInfo = DbHelper.getOTADownloadInfo(mContext);
                    // Resumes count as user-started (startType 1, copied into mStartType), so a
                    // later pauseDownload does not set origin_download_way; only the Wi-Fi branch
                    // sets speedMode 1 and supportMobile 1.
                    downloadInfo.speedMode = 1;
                    downloadInfo.startType = 1;
                    mStartType = downloadInfo.startType;
                    downloadInfo.supportMobile = 1;
                    prepareStartDownload(downloadInfo, true);
               } else {
                   if (networkState == 2 &&
                           (isDataManualSure || isDataAutoSure)){
                       OppoLog.i(TAG, "mobile connected, and user agree download!");
                       OppoLog.i(TAG, "isDataManualSure: " + isDataManualSure + "isDataAutoSure: " + isDataAutoSure);
                       DownloadInfo downloadInfo = DbHelper.getOTADownloadInfo(mContext);
                       downloadInfo.startType = 1;
                       mStartType = downloadInfo.startType;
                       downloadInfo.supportMobile = 0;
                       prepareStartDownload(downloadInfo, true);
                   } else {
                       DbHelper.changeUpdateStatus(mContext, 5);
                       DbHelper.setDownloadPauseReason(mContext, -6);
                   }
               }
               break;
          default:
               break;
          }
          // Runs after every branch, including the default and before the status-11/12/14 thread
          // has finished.
          ABUpdateUtils.checkInstallFlag(mContext);
     }

     /**
      * State machine for the whole update flow: each case reads the stored status, decides the
      * next step and posts further messages or starts runnables, and since it runs on one looper
      * thread no two cases overlap. Early returns only end the current case.
      */
     private class OTAHandler extends Handler {

          public OTAHandler(Looper looper) {
               super(looper);
          }

          @Override
          public void handleMessage(Message msg) {
               super.handleMessage(msg);
               int otaState;
               switch (msg.what) {
               case 1000: {
                    // Wake-up alarm: with no known update (below 1) an automatic query is posted;
                    // statuses 1, 2, 4 and 5 try the automatic download of 3001; status 13 resets
                    // all update state; any other status is left alone.
                    otaState = DbHelper.getOTAUpdateStatus(mContext);
                    OppoLog.i(TAG, "MSG_OTA_AT_LEAST_WAKE_UP otaState = " + otaState);
                    if (otaState < 1) {
                         // createAutoUpdateStateMsg stores the auto flag in the message so the
                         // 1001 case can read it back with getAutoUpdateStateFormMsg.
                         Message message = CommonUtil.createAutoUpdateStateMsg(mOTAHandler, 1001, true);
                         mOTAHandler.sendMessage(message);
                    } else if (otaState == 1 || otaState == 2 || otaState == 4 || otaState == 5) {
                         mOTAHandler.sendEmptyMessage(3001);
                    } else if (otaState == 13) {
                         CommonUtil.resetOtaAllStatus(OTAService.this);
                    }
                    break;
               }
               case 1001: {
                    OppoLog.i(TAG, "MSG_OTA_START_QUERY_UPDATE");

                    // Opens network use in deep sleep under the "query_job" tag; the closing calls
                    // are in cases 2003, 2004 and 2006.
                    CommonUtil.useOrCloseNetworkInDeepSleep(mContext, true, "query_job");
                    long currentQueryTime = System.currentTimeMillis();
                    OTAStrategy.judgeTimeAndTryToReportData(mContext);
                    // Debounce against the last check time. Example: last check at 10,000 ms and
                    // now at 10,800 ms gives 800, within 0..1000, so the observer gets -1 and the
                    // case returns; a negative interval after a clock change is not refused.
                    long queryInterval = currentQueryTime - mSpDefault.readLong("ota_last_check_time", 0L);
                    if (queryInterval >= 0 && queryInterval <= TIME_OUT) {
                         OppoLog.d(TAG, "The new update distance is " + TIME_OUT / ONE_SECOND_TO_MIL + " seconds less than last check, return!");
                         if (mEntryObserver != null) {
                              try {
                                   mEntryObserver.hasUpdate(-1);
                              } catch (RemoteException e) {
                                   e.printStackTrace();
                              }
                         }
                         return;
                    }

                    // Written before the permission check, so a refused query still starts a new
                    // debounce window.
                    mSpDefault.writePref("ota_last_check_time", currentQueryTime);

                    boolean allowQeury = OTAStrategy.isAllowQueryOTAInfo(mContext);
                    if (allowQeury) {
                         otaState = DbHelper.getOTAUpdateStatus(mContext);
                         // A status in OTA_RUNNING_STATUS blocks the query even when the strategy
                         // allowed it.
                         if (OTA_RUNNING_STATUS.contains(otaState)) {
                              OppoLog.d(TAG, "ota status is : " + otaState + " no need to querry!");
                              allowQeury = false;
                         }
                         AbstractSharePref statusSharedPref = SharedPrefHelper.getHelper().getStatusSharedPref();
                         long lastNotificationTime = statusSharedPref.readLong(
                                 "ota_version_last_notify_install_time", 0L);

                         // While status is 10, the install reminder is shown again once more than
                         // 14,400,000 ms (four hours) have passed since the last one, and the time
                         // is saved; this runs only when the strategy allowed the query.
                         if (otaState == 10
                                 && (System.currentTimeMillis() - lastNotificationTime) > 14400000L) {
                              NotificationHelper.getHelper(OTAService.this).notifyInstallNewVersion(false);

                              statusSharedPref.writePref(
                                      "ota_version_last_notify_install_time",
                                      System.currentTimeMillis());
                         }
                    }
                    if (allowQeury) {
                         boolean isAutoUpdate = CommonUtil.getAutoUpdateStateFormMsg(msg);
                         // Refuses when the recorded reboot time lies 0 to 5000 ms before now.
                         // Example: reboot time 100,000 and now 103,000 gives 3000, so no query
                         // runs.
                         long rebootUltimiIntervalTime = currentQueryTime - CommonUtil.getRebootTime();
                         if (rebootUltimiIntervalTime >= 0 && rebootUltimiIntervalTime <= 5000L) {
                              OppoLog.d(TAG, "The device will reboot in 5 seconds, return");
                              return;
                         }
                         // The runnable gets this handler so it can post its outcome back; the
                         // auto flag travels with it.
                         QueryOTAUpdateRunnable queryUpdateRunnable = new QueryOTAUpdateRunnable(
                                 OTAService.this.mContext, this, "query_version_update",
                                 isAutoUpdate);
                         addNewRunnableToPool(queryUpdateRunnable);
                    } else {
                         if (mEntryObserver != null) {
                              try {
                                   mEntryObserver.hasUpdate(-1);
                              } catch (RemoteException e) {
                                   e.printStackTrace();
                              }
                         } else {
                              OppoLog.d(TAG, "mUiObserver is empty , can`t deal with the msg " + msg.what);
                         }
                         final AbstractSharePref statusSharedPref = SharedPrefHelper.getHelper().getStatusSharedPref();
                         // The default is the current time, so with no stored download time the
                         // interval is near 0 and the stalled-download retry never starts.
                         long downloadTime = statusSharedPref.readLong("ota_version_download_time", System.currentTimeMillis());
                         long interval = System.currentTimeMillis() - downloadTime;
                         otaState = DbHelper.getOTAUpdateStatus(mContext);
                         // A status-2 download whose start is over a day old is retried through
                         // the automatic-download path of 3001.
                         if (otaState == 2 && interval > ONE_DAY_INTERVAL_TIME) {
                              OppoLog.d(TAG, "check new version status is downloading but download time is more than one day, try download again");
                              mOTAHandler.sendEmptyMessage(3001);
                         }
                    }
                    break;
               }
               case 1002: {
                    OppoLog.d(TAG, "start update new description!");
                    // Description refresh, always run as a non-automatic query.
                    QueryOTAUpdateRunnable queryOTAUpdateRunnable = new QueryOTAUpdateRunnable(OTAService.this.mContext,
                            this, "query_decription", false);
                    addNewRunnableToPool(queryOTAUpdateRunnable);
                    break;
               }
               case 1003: {
                    // The appointment request blocks on the network, so it runs on the pool, not
                    // on the handler thread.
                    addNewRunnableToPool(new Runnable() {
                         @Override
                         public void run() {
                              queryAppointment();
                         }
                    });
                    break;
               }
               case 2001: {
                    otaState = DbHelper.getOTAUpdateStatus(OTAService.this.mContext);
                    // Any status from 1 through 1003 counts as a known update and leads to a
                    // check-down with type 1 through message 10003; below 1 the notification,
                    // corner mark and observer are cleared to "no update" and the description is
                    // refreshed.
                    if (otaState >= 1 && otaState <= 1003) {
                         // has update, so check down the update
                         Message message = new Message();
                         message.what = 10003;
                         Bundle bundle = new Bundle();
                         bundle.putInt("checkDownType", 1);
                         message.setData(bundle);
                         sendMessage(message);
                    } else {
                         OppoLog.d(TAG, "ota never query the update or after install wait for report!");
                         mNotify.cancelNotify();
                         CommonUtil.setCornerMark(0, mContext);
                         if (null != mEntryObserver) {
                              try {
                                   mEntryObserver.hasUpdate(0);
                              } catch (RemoteException exception) {
                                   exception.printStackTrace();
                              }
                         } else {
                              OppoLog.d(TAG, "mUiObserver is empty , can`t deal with the msg " + msg.what);
                         }
                         sendEmptyMessage(1002);
                    }
                    // remove the push action status
                    AbstractSharePref sharePref = SharedPrefHelper.getHelper().getStatusSharedPref();
                    // Push flags are removed in both branches, so a push only affects the query it
                    // started.
                    sharePref.remove("ota_push_action_flags");
                    sharePref.remove("ota_push_expect_version_code");
                    break;
               }
               case 2003: {
                    // A new version was found; the check result is reported with whether Wi-Fi is
                    // the current network.
                    int networkState = OTAStrategy.getNetworkState(mContext);
                    NearmeUpdateUtil.sendNearmeUpdateCheck(mContext, networkState == 3);
                    ConfigUpdateUtil.getInstance(mContext).updateDelayTimeList();
                    boolean isAutoQuery = CommonUtil.getAutoUpdateStateFormMsg(msg);
                    AbstractSharePref refshSp = SharedPrefHelper.getHelper().getStatusSharedPref();
                    // Only automatic queries hide the share notification and record
                    // force_show_mark_begin_time, which message 3002 removes once the download
                    // ends.
                    if (isAutoQuery) {
                         mNotify.dispearNotifyShare();
                         refshSp.writePref("force_show_mark_begin_time", System.currentTimeMillis());
                    }
                    CommonUtil.setCornerMark(1, mContext);
                    if (mEntryObserver != null) {
                         try {
                              mEntryObserver.hasUpdate(1);
                         } catch (RemoteException e) {
                              e.printStackTrace();
                         }
                    } else {
                         OppoLog.d(TAG, "mUiObserver is empty , can`t deal with the msg " + msg.what);
                    }

                    boolean isPushed = refshSp.readBoolean("ota_push_action_flags", false);

                    // A pushed query on Wi-Fi uses the push-specific delay alarm only when the
                    // pushed version code equals the one parsed from the stored newVer; the
                    // default Integer.MAX_VALUE makes a missing pushed code fail that test. Push
                    // flags are then removed.
                    if (OTAStrategy.getNetworkState(mContext) == 3 && isPushed) {
                         OppoLog.d(TAG, "the push update action flags is true, we wait 10 mins to download!");
                         int pushedNewVersion = refshSp.readInt("ota_push_expect_version_code", Integer.MAX_VALUE);
                         DownloadInfo downloadInfo = DbHelper.getOTADownloadInfo(mContext);
                         int actualVersion = OtaPushHelper.returnOtaVersionCodeNumber(downloadInfo.newVer);
                         if (pushedNewVersion == actualVersion) {
                              OTAStrategy.setSpecialDelayAutoDownloadAlarmForPush(mContext);
                         }
                         refshSp.remove("ota_push_action_flags");
                         refshSp.remove("ota_push_expect_version_code");
                    } else if (!SystemProperties.getBoolean("oppo.device.firstboot", false)) {
                         // If first boot, do NOT update immediately
                         OTAStrategy.setDelayAutoDownloadAlarm(mContext, System.currentTimeMillis());
                    }
                    NotificationHelper.getHelper(OTAService.this).notifyNewVersionUpdate(5);
                    OtaStateTracker.getInstance(mContext).setOtaStateTrackAlarm(mContext, 1);
                    refshSp.readLong("dataNetworkFirstNotifyTag", 604800000L);

                    // Each new version resets the stored check time, the data notify count and the
                    // data-network consent, so consent must be given again per version; 3001
                    // clamps this check time against the clock.
                    refshSp.writePref("ota_check_new_version_time", System.currentTimeMillis());
                    refshSp.writePref("data_network_notify_count", 0);
                    refshSp.writePref("data_network_notify_user_agree_auto_download", false);

                    CommonUtil.useOrCloseNetworkInDeepSleep(mContext, false, "query_job");
                    break;
               }
               case 2004: {
                    // The same version is already known. silence[0] is the silence mode and
                    // silence[1] a bit set; in mode 1 with bit 0x02 clear the mark and
                    // notification are removed, otherwise a manual query shows the mark when mode
                    // is 0 or bit 0x20 is set.
                    boolean isAutoSilent = CommonUtil.getAutoUpdateStateFormMsg(msg);
                    int[] silenceUpdate;
                    silenceUpdate = DbHelper.getOTASilenceUpdate(mContext);
                    if (silenceUpdate[0] == 1 && (silenceUpdate[1] & 0x02) != 0x02) {
                         CommonUtil.setCornerMark(0, mContext);
                         mNotify.cancelNotify();
                    } else if (!isAutoSilent) {
                         if (silenceUpdate[0] == 0 || ((silenceUpdate[0] == 1) && ((silenceUpdate[1] & 0x20) == 0x20))) {
                              CommonUtil.setCornerMark(1, mContext);
                         }
                    }
                    if (mEntryObserver != null) {
                         try {
                              mEntryObserver.hasUpdate(2);
                         } catch (RemoteException e) {
                              e.printStackTrace();
                         }
                    } else {
                         OppoLog.d(TAG, "mUiObserver is empty , can`t deal with the msg " + msg.what);
                    }

                    AbstractSharePref sp = SharedPrefHelper.getHelper().getStatusSharedPref();
                    boolean isPush = sp.readBoolean("ota_push_action_flags", false);
                    // Same push handling as 2003 but without a fallback alarm, so a pushed query
                    // off Wi-Fi leaves nothing scheduled.
                    if (OTAStrategy.getNetworkState(mContext) == 3 && isPush) {
                         OppoLog.d(TAG, "the push update action flags is true, we wait 10 mins to download!");
                         int pushedNewVersion = sp.readInt("ota_push_expect_version_code", Integer.MAX_VALUE);
                         DownloadInfo downloadInfo = DbHelper.getOTADownloadInfo(mContext);
                         int actualVersion = OtaPushHelper.returnOtaVersionCodeNumber(downloadInfo.newVer);
                         if (pushedNewVersion == actualVersion) {
                              OTAStrategy.setSpecialDelayAutoDownloadAlarmForPush(mContext);
                         }
                         sp.remove("ota_push_action_flags");
                         sp.remove("ota_push_expect_version_code");
                    }

                    CommonUtil.useOrCloseNetworkInDeepSleep(mContext, false, "query_job");

                    AbstractSharePref statusSharedPref = SharedPrefHelper.getHelper().getStatusSharedPref();
                    boolean isUiRunning = statusSharedPref.readBoolean("ota_ui_is_running", false);
                    // This status comes from the shared preference, not from DbHelper like the
                    // other cases.
                    otaState = statusSharedPref.readInt("ota_update_status");

                    OppoLog.d(TAG, "MSG_OTA_HAS_SAME_UPDATE otaState = " + otaState);
                    // For status 1 or 13: if the running version already equals the downloaded
                    // newVer, or the status is 13, all state is reset and the kill-self alarm is
                    // set with delay 0. Example: status 13 with a different version still resets.
                    if (otaState == 1 || otaState == 13) {
                         String otaVer = CommonUtil.getOtaVersion(mContext);
                         DownloadInfo downloadInfo = DbHelper.getOTADownloadInfo(mContext);
                         if (!TextUtils.isEmpty(otaVer) && otaVer.equals(downloadInfo.newVer)) {
                              CommonUtil.resetOtaAllStatus(mContext);
                              OTAStrategy.setOtaKillSelfWhenIdleAlarm(OTAService.this, 0);
                              OppoLog.i(TAG, "ota version is same with download version return otaVer = " + otaVer);
                              return;
                         }
                         if (13 == otaState) {
                              CommonUtil.resetOtaAllStatus(mContext);
                              OTAStrategy.setOtaKillSelfWhenIdleAlarm(OTAService.this, 0);
                              OppoLog.i(TAG, "ota install error return otaVer = " + otaVer);
                              return;
                         }
                    }

                    // Reminders are shown only when no UI is running: the new-version notification
                    // for status 1, the install one for 10.
                    if (!isUiRunning) {
                         if (otaState == 1) {
                              NotificationHelper.getHelper(OTAService.this).notifyNewVersionUpdate(5);
                         } else if (otaState == 10) {
                              NotificationHelper.getHelper(OTAService.this).notifyInstallNewVersion(false);
                         }
                    } else {
                         OppoLog.d(TAG, "MSG_OTA_HAS_SAME_UPDATE isUiRunning = true");
                    }
                    break;
               }
               case 2005:
               // Same check-down as 2001 for statuses 1 through 1003, plus hasUpdate(2) to the
               // observer; unlike 2001 the push flags stay and notifications are not cleared when
               // there is no update.
               case 2007: {
                    otaState = DbHelper.getOTAUpdateStatus(mContext);
                    if (1 <= otaState && otaState <= 1003) {
                         OppoLog.d(TAG, "has the update, so we just check down!");
                         Message message = new Message();
                         message.what = 10003;
                         Bundle bundle = new Bundle();
                         bundle.putInt("checkDownType", 1);
                         message.setData(bundle);
                         sendMessage(message);
                         if (mEntryObserver != null) {
                              try {
                                   mEntryObserver.hasUpdate(2);
                              } catch (RemoteException e) {
                                   e.printStackTrace();
                              }
                         }
                         break;
                    }
                    OppoLog.d(TAG, "no update, so we query the update!!");
                    if (mEntryObserver != null) {
                         try {
                              mEntryObserver.hasUpdate(0);
                         } catch (RemoteException e) {
                              e.printStackTrace();
                         }
                    }
                    sendEmptyMessage(1002);
                    break;
               }
               // Query failure path: after hasUpdate(3) the query network use is closed, and the
               // idle kill alarm fires at once on mobile or Wi-Fi, otherwise after 14,400,000 ms
               // (four hours).
               case 2006: {
                    if (mEntryObserver != null) {
                         try {
                              mEntryObserver.hasUpdate(3);
                         } catch (RemoteException e) {
                              e.printStackTrace();
                         }
                    } else {
                         OppoLog.d(TAG, "mUiObserver is empty , can`t deal with the msg " + msg.what);
                    }
                    CommonUtil.useOrCloseNetworkInDeepSleep(mContext, false, "query_job");
                    int networkState = OTAStrategy.getNetworkState(mContext);
                    if (networkState == 2 || networkState == 3) {
                         OTAStrategy.setOtaKillSelfWhenIdleAlarm(mContext, 0);
                    } else {
                         OTAStrategy.setOtaKillSelfWhenIdleAlarm(mContext, 14400000);
                    }
                    break;
               }
               case 3001: {
                    // Automatic download decision: test builds skip it, and the 1 s sleep blocks
                    // this handler thread, so every other message waits with it.
                    if (CommonUtil.isTestModeVersion()) {
                         OppoLog.e(TAG, "ota is TestModeVersion, skip download");
                         return;
                    }
                    CommonUtil.useOrCloseNetworkInDeepSleep(mContext, true, "download_job");
                    try {
                         Thread.sleep(ONE_SECOND_TO_MIL);
                    } catch (InterruptedException e) {
                         e.printStackTrace();
                    }
                    // cancel the auto download job
                    OTAStrategy.cancelAutoDownload(mContext);
                    // A rooted device whose stored update type is 0 re-queries automatically and
                    // does not download.
                    if (CommonUtil.hasRooted() && (DbHelper.getOTAUpdateType(mContext) == 0)) {
                         OppoLog.d(TAG, "system has been rooted, if packageType is 0, must to query the 1");
                         Message message = CommonUtil.createAutoUpdateStateMsg(mOTAHandler, 1001, true);
                         mOTAHandler.sendMessage(message);
                         mTracker.recordOtaStateInSp("has_update_download_no_finish",
                                 "update_patch_but_root");
                         return;
                    }

                    otaState = DbHelper.getOTAUpdateStatus(mContext);
                    // if the last download failed, then re-download it
                    if (otaState == 3) {
                         OppoLog.d(TAG, "already download failed ,need reset download record and re-download");
                         DbHelper.setDownloadProcess(mContext, null, true);
                         DbHelper.changeUpdateStatus(mContext, 1);
                         mDownLoadManager.cancelDownload(true);
                    }

                    DownloadInfo downloadInfo = DbHelper.getOTADownloadInfo(mContext);
                    long size = downloadInfo.size;
                    // Not enough space posts 7004 and records space_not_enough.
                    boolean isDownLoad = OTAStrategy.isDownLoadSpaceEnough(mContext, size);

                    if (!isDownLoad) {
                         OppoLog.d(TAG, "ota download space not enough!");
                         OTAService.this.mOTAHandler.sendEmptyMessage(7004);
                         mTracker.recordOtaStateInSp("has_update_download_no_finish", "space_not_enough");
                         return;
                    }
                    boolean isAllowAutoDowndload = OTAStrategy.isAllowAutoDownload(mContext, downloadInfo);
                    if (!isAllowAutoDowndload) {
                         OppoLog.d(TAG, "ota auto download not allow!");
                         return;
                    }
                    int networkState = OTAStrategy.getNetworkState(mContext);
                    AbstractSharePref statusSharedPref = SharedPrefHelper.getHelper().getStatusSharedPref();
                    boolean isMobileManualSure = statusSharedPref.readBoolean("ota_user_agree_download_in_mobile_flag", false);
                    boolean isDataAutoSure = statusSharedPref.readBoolean(
                            "data_network_notify_user_agree_auto_download", false);
                    // When the operator-specific notify rule applies, the stored consent is used
                    // as it is and none of the recomputation below runs.
                    boolean isOperatorSpecialMovistarNotify = OTAStrategy.isOperatorSpecialMovistarNotify(mContext);

                    boolean isCloseDataNotifyFeature = CommonUtil.isCloseDataNotifyFeature(mContext);
                    int dataTypeChooseItem = Settings.Global.getInt(mContext.getContentResolver(),
                            "auto_download_network_type", 1);
                    OppoLog.d(TAG, "data type choose item: " + dataTypeChooseItem);
                    if (!isOperatorSpecialMovistarNotify) {
                         // With the data-notify feature closed, consent is forced to false and
                         // saved.
                         if (isCloseDataNotifyFeature) {
                              OppoLog.d(TAG, "Ota close the data notify feature!");
                              statusSharedPref.writePref(
                                      "data_network_notify_user_agree_auto_download",
                                      false);
                              isDataAutoSure = false;
                         } else {
                              OppoLog.d(TAG, "Ota not close the data notify feature!");
                              // Consent not yet given is derived from the
                              // auto_download_network_type setting (default 1): 0 and 2 give true,
                              // 1 and 3 give false, other values keep false; the result is saved.
                              // A stored check time in the future is pulled back to now first.
                              if (!isDataAutoSure) {
                                   CommonUtil.getOtaDataNetworkDownloadInterval(mContext);
                                   long checkNewVersionTime = statusSharedPref.readLong(
                                           "ota_check_new_version_time", System.currentTimeMillis());
                                   long currentTime = System.currentTimeMillis();
                                   if (currentTime < checkNewVersionTime) {
                                        checkNewVersionTime = currentTime;
                                   }
                                   statusSharedPref.writePref("ota_check_new_version_time", checkNewVersionTime);
                                   DbHelper.getOTADownloadInfo(mContext);

                                   switch (dataTypeChooseItem) {
                                   case 0:
                                        isDataAutoSure = true;
                                        break;
                                   case 1:
                                        isDataAutoSure = false;
                                        break;
                                   case 2:
                                        isDataAutoSure = true;
                                        break;
                                   case 3:
                                        isDataAutoSure = false;
                                        break;
                                   default:
                                        break;
                                   }
                                   statusSharedPref.writePref(
                                           "data_network_notify_user_agree_auto_download",
                                           isDataAutoSure);

                                   OppoLog.d(TAG, "can we auto download? isDataAutoSure: "
                                            + isDataAutoSure + " currentTimeMillis: "
                                            + CommonUtil.updateFormatTime(currentTime)
                                            + " checkNewVersionTime: "
                                            + CommonUtil.updateFormatTime(checkNewVersionTime));
                              }
                         }
                    }

                    // Wi-Fi path: setting 2 or 3 refuses Wi-Fi, so overall 0 allows Wi-Fi and
                    // data, 1 Wi-Fi only, 2 data only, 3 neither. Operator refusal and missing
                    // space for a big version also stop it, the latter reporting low storage with
                    // 4.
                    if (networkState == 3) {
                         if (dataTypeChooseItem == 3 || dataTypeChooseItem == 2) {
                              OppoLog.d(TAG,
                                       "Network type is Wifi, but user not agree auto download at wifi.");
                              return;
                         }
                         if (OTAStrategy.isOperatorRejectAuto(mContext)) {
                              OppoLog.d(TAG, "ota auto download reject for Operator!");
                              return;
                         }
                         if (OTAStrategy.isBigVersionNotHasEnoughSpace(mContext)) {
                              OppoLog.d(TAG,
                                        "wifi auto download, return false, big version upgrade and not has enough space");
                              NearmeUpdateUtil.sendNearmeLowStorageStrategy(mContext, 4);
                              return;
                         }
                         // Automatic Wi-Fi download: speedMode 0, supportMobile 1, startType 0, so
                         // a later user pause records origin_download_way.
                         downloadInfo.speedMode = 0;
                         downloadInfo.supportMobile = 1;
                         downloadInfo.startType = 0;
                         mStartType = downloadInfo.startType;
                         prepareStartDownload(downloadInfo, true);
                    } else if (networkState == 2 && isMobileManualSure) {
                         if (OTAStrategy.isBigVersionNotHasEnoughSpace(mContext)) {
                              OppoLog.d(TAG, "mobile auto download and user has manual downloaded, return false, "
                                        + "big version upgrade and not has enough space");
                              NearmeUpdateUtil.sendNearmeLowStorageStrategy(mContext, 4);
                              return;
                         }
                         OppoLog.d(TAG, "network is mobile, and user has manual downloaded, so begin to download");
                         downloadInfo.speedMode = 1;
                         downloadInfo.supportMobile = 0;
                         downloadInfo.startType = 0;
                         mStartType = downloadInfo.startType;
                         prepareStartDownload(downloadInfo, true);
                    } else if (networkState == 2 && isDataAutoSure) {
                         if (OTAStrategy.isBigVersionNotHasEnoughSpace(mContext)) {
                              OppoLog.d(TAG, "mobile auto download and auto sure, return false, "
                                      + "big version upgrade and not has enough space");
                              NearmeUpdateUtil.sendNearmeLowStorageStrategy(mContext, 4);
                              return;
                         }
                         OppoLog.i(TAG, "the user agree this time auto download, so begin to download");
                         downloadInfo.speedMode = 0;
                         downloadInfo.supportMobile = 0;
                         downloadInfo.startType = 0;
                         mStartType = downloadInfo.startType;
                         prepareStartDownload(downloadInfo, true);
                    } else {
                         OppoLog.d(TAG, "NetWork is not wifi, and user never manual download!");
                         // Only with no network (state 0) is the delayed auto-download alarm set
                         // again; on an unconsented mobile network nothing is rescheduled.
                         if (networkState == 0) {
                              OTAStrategy.setDelayAutoDownloadAlarm(mContext,
                                        System.currentTimeMillis());
                         }
                         mTracker.recordOtaStateInSp("has_update_download_no_finish", "no_in_wifi");
                    }
                    break;
               }
               case 3002: {
                    // Final download result, posted directly by processUpdateDownload on non-A/B
                    // devices or forwarded by 3004 after package verification; data cleared
                    // meanwhile drops it.
                    boolean isDBException = checkDataCleanException(mContext);
                    if (isDBException) {
                         return;
                    }
                    Bundle data = msg.getData();
                    boolean result = data.getBoolean("result");
                    boolean isAutoDownload = data.getBoolean("autoDownload");
                    if (result) {
                         // Success also updates the mark or silent install path through
                         // showTheMarkOrSilenceUpdate, which may start installing at once.
                         processDownloadSuccess(isAutoDownload);
                         mTracker.recordOtaStateInSp("download_finish_no_install",
                                 "download_finish_wait_trigger_install");
                         showTheMarkOrSilenceUpdate(mContext);
                         mTracker.removeOtaStateInSp("has_update_download_no_finish");
                    } else {
                         processDownloadFailed(data.getString("failedReason"));
                    }
                    // Cleanup done for success and failure alike, then the two-day forced-download
                    // alarm is cancelled.
                    SharedPrefHelper.getHelper().getDefaultSharedPref().remove("odex_ota_time");
                    AbstractSharePref sharedPref = SharedPrefHelper.getHelper().getStatusSharedPref();
                    sharedPref.remove("origin_download_way");
                    sharedPref.remove("force_show_mark_begin_time");

                    OTAStrategy.cancelForceDownloadTwoDaysAlarm(mContext);
                    break;
               }
               case 3003: {
                    // Two-day alarm: the auto job is cancelled; nothing follows when the info is
                    // missing, its size is 0 or the regular package is complete, otherwise the
                    // user-pause resume alarm is set and origin_download_way marked.
                    OppoLog.d(TAG, "oh, two days are over, so cancel the job!");
                    OTAStrategy.cancelAutoDownloadJob(mContext);
                    DownloadInfo downloadInfo = DbHelper.getOTADownloadInfo(mContext);
                    if (downloadInfo == null)
                         return;
                    long size = downloadInfo.size;
                    if (0 == size || downloadInfo.downloadedSize == size) {
                         return;
                    }
                    OTAStrategy.setUserPauseChangedToBeginAutoDownloadAlarm(mContext);
                    SharedPrefHelper.getHelper().getStatusSharedPref().writePref("origin_download_way", true);
                    break;
               }
               case 3004: {
                    // Result of the A/B package verification. Success goes to status 10 and resets
                    // the retry count; failure goes to status 3 with the reason string from the
                    // verify util, a notification unless silent, and the observer's
                    // downloadFailed.
                    Bundle data = msg.getData();
                    boolean result = data.getBoolean("result");
                    int failReason = data.getInt("failedReason");
                    boolean isAutoDownload = data.getBoolean("autoDownload");
                    String downloadState;
                    if (result) {
                         DbHelper.changeUpdateStatus(mContext, 10);
                         // reset retry times
                         OTAStrategy.resetABUpdateRetryTimes();
                         if (mEntryObserver != null) {
                              try {
                                   mEntryObserver.abUpdateWaiting();
                              } catch (RemoteException e) {
                                   OppoLog.e(TAG, "download finish error!");
                              }
                         }
                         downloadState = "1#success";
                    } else {
                         downloadState = VerifyOTAPackageUtil.getVerifyReasonString(failReason);
                         DbHelper.changeUpdateStatus(mContext, 3);
                         if (!OTAStrategy.isSilenceUpdate()) {
                              mNotify.notifyAction(9);
                         }
                         mTracker.recordOtaStateInSp("has_update_download_no_finish", downloadState);
                         if (mEntryObserver != null) {
                              try {
                                   mEntryObserver.downloadFailed();
                              } catch (RemoteException e) {
                                   OppoLog.e(TAG, "download finish error!");
                              }
                         }
                    }
                    // The result string is stored, sent by a feedback runnable, and forwarded to
                    // 3002 in place of the integer reason.
                    SharedPrefHelper.getHelper().getDefaultSharedPref().writePref(
                            "download_result_feedback", downloadState);
                    DownloadResultFeedbackRunnable downloadResultFeedbackRunnable = new DownloadResultFeedbackRunnable(
                            mContext, "download_feedback", downloadState);
                    addNewRunnableToPool(downloadResultFeedbackRunnable);

                    Message message = mOTAHandler.obtainMessage(3002);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("result", result);
                    bundle.putString("failedReason", downloadState);
                    bundle.putBoolean("autoDownload", isAutoDownload);
                    message.setData(bundle);
                    mOTAHandler.sendMessage(message);
                    break;
               }
               case 5001: {
                    // Recorded before the data-clean check, so the tracking entry is written even
                    // if the step is dropped.
                    mTracker.recordOtaStateInSp("download_finish_no_install",
                          "patch_success_and_start_odex");
                    boolean isDBException = checkDataCleanException(mContext);
                    if (isDBException) {
                        return;
                    }
                    OTAPreOdexRunnable otaPreOdexRunnable = new OTAPreOdexRunnable(OTAService.this.mContext, this);
                    addNewRunnableToPool(otaPreOdexRunnable);
                    break;
               }
               case 5002: {
                    // Result of the 5001 step: success stores 1003 in the database and in
                    // odex_ota_state and cancels the retry alarm; failure stores 1002; either way
                    // the mark or silent install is set up and the observer gets
                    // preProcessResult(2, result).
                    boolean isDBException = checkDataCleanException(mContext);
                    if (isDBException) {
                         return;
                    }

                    Bundle data = msg.getData();
                    boolean preodexResult = data.getBoolean("preodexResult");
                    OppoLog.d(TAG, "preodexResult = " + preodexResult);
                    AbstractSharePref defaultSharedPref = SharedPrefHelper.getHelper().getDefaultSharedPref();
                    if (preodexResult) {
                         DbHelper.changeUpdateStatus(mContext, 1003);
                         defaultSharedPref.writePref("odex_ota_state", 1003);
                         OTAStrategy.cancelPreDex2OatAlarm(mContext);
                         mTracker.removeOtaStateInSp("patch_finish_no_odex");
                         mTracker.recordOtaStateInSp("download_finish_no_install",
                                   "odex_success_wait_trigger_install");
                    } else {
                         DbHelper.changeUpdateStatus(mContext, 1002);
                         defaultSharedPref.writePref("odex_ota_state", 1002);
                         mTracker.recordOtaStateInSp("download_finish_no_install",
                                   "odex_fail_wait_trigger_install");
                    }
                    showTheMarkOrSilenceUpdate(mContext);
                    if (mEntryObserver != null) {
                         try {
                              mEntryObserver.preProcessResult(2, preodexResult);
                         } catch (RemoteException e) {
                              e.printStackTrace();
                         }
                    } else {
                         OppoLog.d(TAG, "mUiObserver is empty , can`t deal with the msg " + msg.what);
                    }
                    break;
               }
               case 6001: {
                    // Install requests that go through 6001 are dropped when data was cleared;
                    // 6002 itself does not check.
                    boolean isDBException = checkDataCleanException(mContext);
                    if (isDBException) {
                         return;
                    }
                    sendEmptyMessage(6002);
                    break;
               }
               case 6002: {
                    // A partial wake lock covers this case and is released on the early return and
                    // at the end.
                    PowerManager.WakeLock wakeLock = mPowerManager.newWakeLock(
                            PowerManager.PARTIAL_WAKE_LOCK, "ota_start_install");
                    wakeLock.acquire();
                    OppoLog.d(TAG, "MSG_OTA_START_INSTALL");
                    AbstractSharePref statusSharedPref = SharedPrefHelper.getHelper()
                              .getStatusSharedPref();
                    AbstractSharePref lastToVersionSharedPref = SharedPrefHelper.getHelper()
                              .getToVersionSharedPref();
                    otaState = DbHelper.getOTAUpdateStatus(mContext);
                    // Records the status at install start in the to-version preference.
                    lastToVersionSharedPref.writePref("ota_install_status", otaState);

                    // The button value is captured for the report before being reset to "0".
                    String clkQueryBt = statusSharedPref.readString("click_query_info_button", "0");
                    if (!"0".equals(clkQueryBt)) {
                         statusSharedPref.writePref("click_query_info_button", "0");
                    }
                    statusSharedPref.remove("time_to_auto_install");

                    String entry = statusSharedPref.readString("install_entry", "");
                    int silence[] = DbHelper.getOTASilenceUpdate(mContext);

                    // A silent install is refused when silence mode is 1, bit 0x40 is clear and a
                    // PIN lock is set.
                    if (entry.equalsIgnoreCase("silence_update")
                              && silence[0] == 1 && (silence[1] & 0x40) != 0x40
                              && CommonUtil.isPinLocked(mContext)) {
                         OppoLog.d(TAG, "user set pin number, but can`t silence update in this case, so don`t update!");
                         wakeLock.release();
                         return;
                    }

                    ArrayMap<String, String> maps = new ArrayMap<String, String>();

                    maps.put("has_rooted", String.valueOf(CommonUtil.hasRooted()));
                    maps.put("click_query_info_button", clkQueryBt);
                    maps.put("ota_status", String.valueOf(otaState));

                    NearmeUpdateUtil.sendNearmeInstallActionStart(mContext, maps);
                    // On A/B devices the stored status picks the step: 15 reboots into the applied
                    // slot, 10 or 13 starts the engine when retries remain, 11, 12 and 14 are left
                    // running, and any other status is sent to 7002 with reason 7005.
                    if (ABUpdateUtils.isDeviceSupportABUpdate()) {
                        // AB update
                        if (otaState == 15) {
                            OppoLog.d(TAG, "reboot to install...");
                            ABUpdateUtils.rebootToUpdate(mContext);
                        } else if (otaState == 10 || otaState == 13) {
                            OppoLog.d(TAG, "start ab update...");
                            if (OTAStrategy.canRetry()) {
                                prepareABUpdate(false, false);
                            }
                        } else if (otaState == 11 || otaState == 12 || otaState == 14) {
                            OppoLog.d(TAG, "current is installing...");
                        } else {
                            OppoLog.d(TAG, "other un-catch state...");
                            Message message = OTAService.this.mOTAHandler.obtainMessage(7002);
                            Bundle bundle = new Bundle();
                            bundle.putInt("reason", 7005);
                            message.setData(bundle);
                            sendMessage(message);
                        }
                    } else {
                        // Devices without A/B support install through OTAInstallRunnable on the
                        // pool.
                        OTAInstallRunnable otaInstallRunnable = new OTAInstallRunnable(OTAService.this.mContext,
                                this);
                        addNewRunnableToPool(otaInstallRunnable);
                    }
                    wakeLock.release();
                    break;
               }
               case 6010: {
                    OppoLog.d(TAG, "reboot to install...");
                    ABUpdateUtils.rebootToUpdate(mContext);
                    break;
               }
               case 7002: {
                    // Verification result: reason defaults to 7002 when absent. Any other reason
                    // is reported; for a silent install the error state is processed and a new
                    // check intent is started with no UI callback. Example: reason 7005 from 6002
                    // with a non-silent entry reaches the observer as (7002, 7005).
                    Bundle data = msg.getData();
                    if (data == null) {
                         OppoLog.d(TAG, "bundle is empty");
                         data = new Bundle();
                    }
                    int reason = data.getInt("reason", 7002);
                    String installEntry = data.getString("install_entry", "");
                    if (7002 != reason) {
                         ArrayMap<String, String> maps = new ArrayMap<String, String>();

                         maps.put("install_verify_failed_reason", String.valueOf(reason));
                         NearmeUpdateUtil.sendNearmeInstallVerifyFailed(mContext, maps);

                         if (installEntry.equalsIgnoreCase("silence_update")) {
                              CommonUtil.processExceptionStatus(mContext);
                              // query again to check down the update info
                              Intent queryUpdate = new Intent("oppo.intent.action.OTA_CHECK_NEW_VERSION_UPDATE");
                              queryUpdate.setPackage("com.oppo.ota");
                              startService(queryUpdate);
                              return;
                         }
                    } else {
                         // Reason 7002 itself cancels the install delay alarm before the observer
                         // is told.
                         OTAStrategy.cancelInstallDelayTimeAlarm(mContext);
                    }

                    if (mEntryObserver != null) {
                         try {
                              mEntryObserver.showVerifyResult(msg.what, reason);
                         } catch (RemoteException e) {
                              e.printStackTrace();
                         }
                    } else {
                         OppoLog.d(TAG, "mUiObserver is empty , can`t deal with the msg " + msg.what);
                    }
                    break;
               }
               case 7003: {
                    // Resets all state and clears the notification before a plain 1001, which
                    // carries no auto-flag bundle unlike createAutoUpdateStateMsg.
                    CommonUtil.resetOtaAllStatus(mContext);
                    mNotify.cancelNotify();
                    sendEmptyMessage(1001);
                    break;
               }
               case 8001: {
                    OppoLog.d(TAG, "start query root info!");
                    // Same runnable as the version query, run with the "find_right" tag and no
                    // auto flag.
                    QueryOTAUpdateRunnable queryOTAUpdateRunnable = new QueryOTAUpdateRunnable(OTAService.this.mContext,
                            this, "find_right", false);
                    addNewRunnableToPool(queryOTAUpdateRunnable);
                    break;
               }
               case 8002: {
                    OppoLog.d(TAG, "finish root!");
                    // Announces to the system package that the system was modified.
                    Intent intent = new Intent("oppo.intent.action.SYSTEM_HAVE_BEEN_BROKEN");
                    intent.setPackage("android");
                    mContext.sendBroadcast(intent);
                    break;
               }
               case 10001: {
                    // The tracker alarm is rearmed with type 2 before collecting; an empty result
                    // ends the case before the report and the kill-self alarm.
                    OtaStateTracker otaStateTracker = OtaStateTracker.getInstance(mContext);
                    otaStateTracker.setOtaStateTrackAlarm(mContext, 2);
                    ArrayMap<String, String> result = otaStateTracker.trackOtaStateInDiffProcess(mContext);
                    if (result.isEmpty()) {
                         OppoLog.d(TAG, "we don`t track anything");
                         return;
                    }
                    otaStateTracker.reportOtaStateTrackResult(mContext, result);
                    OTAStrategy.setOtaKillSelfWhenIdleAlarm(mContext, 0);
                    break;
               }
               case 10002: {
                    AbstractSharePref sharedPref = SharedPrefHelper.getHelper().getStatusSharedPref();
                    // Resends the stored download result string; an empty value sends nothing.
                    String downloadState = sharedPref.readString("download_state_key_and_value", "");
                    if (!TextUtils.isEmpty(downloadState)) {
                         DownloadResultFeedbackRunnable downloadResultFeedbackRunnable = new DownloadResultFeedbackRunnable(mContext, "download_feedback", downloadState);
                         addNewRunnableToPool(downloadResultFeedbackRunnable);
                    }
                    break;
               }
               case 10003: {
                    Bundle bundle = msg.getData();
                    if (null != bundle) {
                         // checkDownType defaults to -1 when the bundle lacks it; 2001 and 2005
                         // pass 1.
                         int type = bundle.getInt("checkDownType", -1);
                         CheckNewVersionDownRunnable runnable = new CheckNewVersionDownRunnable(
                                 OTAService.this.mContext, this, type);
                         addNewRunnableToPool(runnable);
                    }
                    break;
               }
               case 10004: {
                    // No update after check-down: a local update keeps its status; otherwise
                    // status -1, no mark, hasUpdate(0) and a description refresh.
                    if (!SharedPrefHelper.getHelper().getStatusSharedPref()
                            .readBoolean("is_local_update")) {
                         DbHelper.changeUpdateStatus(mContext, -1);
                    }
                    CommonUtil.setCornerMark(0, mContext);
                    if (null != mEntryObserver) {
                         try {
                              mEntryObserver.hasUpdate(0);
                         } catch (RemoteException e) {
                              e.printStackTrace();
                         }
                    } else {
                         OppoLog.d(TAG, "mUiObserver is empty , can`t deal with the msg " + msg.what);
                    }
                    sendEmptyMessage(1002);
                    break;
               }
               case 10005: {
                    // The new version is still offered after check-down: checkDownType 2 installs
                    // through 6002, any other value shows the same version through 2004. The
                    // null-bundle branches use mInstallFromNotify to choose install, clearing it,
                    // or the same-version display.
                    Bundle data = msg.getData();
                    if (data == null && mInstallFromNotify) {
                         OppoLog.d(TAG, "new version still there, start install new package!");
                         mOTAHandler.sendEmptyMessage(6002);
                         mInstallFromNotify = false;
                         return;
                    }
                    if (data == null) {
                         OppoLog.d(TAG, "new version still there, start install new package!");
                         mOTAHandler.sendEmptyMessage(2004);
                         return;
                    }
                    if (data.getInt("checkDownType", 1) == 2) {
                         OppoLog.d(TAG, "new version still there, start install new package!");
                         mOTAHandler.sendEmptyMessage(6002);
                         break;
                    }
                    OppoLog.d(TAG, "new version still there, so show same version!");
                    mOTAHandler.sendEmptyMessage(2004);
                    break;
               }
               case 10006: {
                    // Kills the process only when idle: a registered observer, a running UI, or a
                    // download state above 1 other than 10 returns first, the last also resetting
                    // the kill count.
                    OppoLog.d(TAG, "try to kill self if idle!");
                    AbstractSharePref sharePref = SharedPrefHelper.getHelper().getStatusSharedPref();
                    if (mEntryObserver != null) {
                         OppoLog.d(TAG, "mUiObserver is not empty, user is in ota activity return!!");
                         return;
                    }
                    boolean isUiRunning = sharePref.readBoolean("ota_ui_is_running", false);
                    if (isUiRunning) {
                         OppoLog.d(TAG, "isUiRunning = true, so return!!");
                         return;
                    }
                    DownloadInfo downInfo = DbHelper.getOTADownloadInfo(OTAService.this.mContext);
                    if (downInfo.state > 1 && downInfo.state != 10) {
                         sharePref.writePref("ota_kill_self_times", 0);
                         OppoLog.d(TAG, "ota is in process, so return!!");
                         return;
                    } else if (downInfo.state == 10) {
                         // Status 10 uses the night-install alarm when the setting and the server
                         // flag give 1 with a bitwise AND. Example: setting 1 and flag 3 give 1;
                         // setting 0 gives 0 and a one-day check.
                         if ((Settings.Global.getInt(getContentResolver(),
                                 "can_update_at_night", 0) & (CommonUtil.getAutoInstallFlagFromServer(OTAService.this))) == 1) {
                              OTAStrategy.setGlobalAutoInstallPowerOnAlarm(OTAService.this,
                                      "at_night_install_entry");
                         } else {
                              OTAStrategy.setNextCheckOTAUpdateAlarm(OTAService.this, System.currentTimeMillis(), ONE_DAY_INTERVAL_TIME);
                         }
                    } else {
                         // Below status 1 the next check is eight hours away, otherwise one day.
                         long checkInterval = (DbHelper.getOTAUpdateStatus(OTAService.this.mContext) < 1) ? OTAService.IDLE_CHECK_INTERVAL_TIME : OTAService.ONE_DAY_INTERVAL_TIME;
                         OTAStrategy.setNextCheckOTAUpdateAlarm(OTAService.this, System.currentTimeMillis(), checkInterval);
                    }
                    OTAStrategy.cancelAtLeastWakeupOtaAlarm(mContext);
                    OppoLog.d(TAG, "Process.killProcess(Process.myPid())");
                    // Ends the process without onDestroy, so the alarms set above are what bring
                    // the service back.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    break;
               }
               case 10007: {
                    OppoLog.d(TAG, "try to delete ota item!");
                    // An active download (state 2) is paused before the recruit reset and the
                    // package files are deleted.
                    DownloadInfo downloadInfo = DbHelper.getOTADownloadInfo(mContext);
                    if (2 == downloadInfo.state) {
                         OppoLog.d(TAG, "ota is downloading");
                         mDownLoadManager.pauseDownload();
                    }
                    CommonUtil.resetAllStatus4Recruit(mContext, true);
                    FileManager.deleteOTAFile(mContext);
                    break;
               }
               case 10008: {
                    OppoLog.d(TAG, "Forbidden system ota update by enterprise, force clear all data");
                    // Same pause as 10007, then all data is cleared; onCreate also posts this when
                    // the custom setting closes updates.
                    DownloadInfo downloadInfo = DbHelper.getOTADownloadInfo(mContext);
                    if (2 == downloadInfo.state) {
                         OppoLog.d(TAG, "ota is downloading");
                         mDownLoadManager.pauseDownload();
                    }
                    OTAStrategy.clearAllData(mContext);
                    break;
               }
               case 11001: {
                    // Posted by processUpdateDownload when a download is cancelled while roaming
                    // on the named operator; reports the failure, then hasUpdate(1).
                    processDownloadFailed(msg.getData().getString("failedReason"));
                    if (mEntryObserver != null) {
                         try {
                              mEntryObserver.hasUpdate(1);
                         } catch (RemoteException e) {
                              e.printStackTrace();
                         }
                    } else {
                         OppoLog.d(TAG, "mUiObserver is empty , can`t deal with the msg " + msg.what);
                    }
                    break;
               }
               case 11100: {
                    // Local package verification result. Result 0 is accepted only when the
                    // package type fits the device: an A/B device needs "AB" and goes to status
                    // 10; a non-A/B device needs "BLOCK" and keeps its status. Example: an A/B
                    // device given "BLOCK" gets -101.
                    int result = msg.getData().getInt("result");
                    OppoLog.d(TAG, "MSG_OTA_LOCAL_PKG_CHECK_RESULT result = " + result);
                    final AbstractSharePref statusSharedPref = SharedPrefHelper.getHelper().getStatusSharedPref();
                    if (result == 0) {
                         String otaType = statusSharedPref.readString("local_pkg_ota_type");
                         if (ABUpdateUtils.isDeviceSupportABUpdate() && otaType.equalsIgnoreCase("AB")) {
                             OppoLog.d(TAG, "file is AB package");
                             DbHelper.changeUpdateStatus(OTAService.this, 10);
                         } else if (!ABUpdateUtils.isDeviceSupportABUpdate() && otaType.equalsIgnoreCase("BLOCK")) {
                             OppoLog.d(TAG, "file is NONE AB package");
                         } else {
                             result = -101;
                         }
                    }
                    if (result == 0) {
                         if (mEntryObserver != null) {
                              try {
                                   mEntryObserver.localPackageMatched();
                              } catch (RemoteException exception) {
                                   exception.printStackTrace();
                              }
                         }
                    } else {
                         // Failure shows the fail notification unless the UI is in front, where it
                         // is cancelled, then status 18 and the error code are stored.
                         if (!CommonUtil.isOTAinFront()) {
                              NotificationHelper.getHelper(mContext).notifyABUpdateFail();
                         } else {
                              NotificationHelper.getHelper(mContext).cancelNotify();
                         }
                         DbHelper.changeUpdateStatus(OTAService.this, 18);
                         statusSharedPref.writePref("local_update_failed_error_code", result);
                         if (mEntryObserver != null) {
                              try {
                                   mEntryObserver.localUpdateFailed(result);
                              } catch (RemoteException exception) {
                                   exception.printStackTrace();
                              }
                         }
                    }
                    break;
               }
               case 11101: {
                    // Copy result for a local package: 1 on an A/B device with "AB" starts the
                    // local A/B install; 1 with a mismatched type deletes the file with status 19
                    // and -101; a non-A/B device with "BLOCK" does nothing here.
                    int copyResult = msg.getData().getInt("result");
                    OppoLog.d(TAG, "MSG_OTA_LOCAL_PKG_COPY_RESULT copyResult = " + copyResult);
                    final AbstractSharePref statusSharedPref = SharedPrefHelper.getHelper().getStatusSharedPref();
                    if (copyResult == 1) {
                         String otaType = statusSharedPref.readString("local_pkg_ota_type");
                         if (ABUpdateUtils.isDeviceSupportABUpdate() && "AB".equalsIgnoreCase(otaType)) {
                             prepareLocalABUpdate();
                         } else if (ABUpdateUtils.isDeviceSupportABUpdate() || !"BLOCK".equalsIgnoreCase(otaType)) {
                             // the package cannot be installed on this device
                             FileManager.deleteLocalFile(mContext);
                             if (!CommonUtil.isOTAinFront()) {
                                 NotificationHelper.getHelper(mContext).notifyABUpdateFail();
                             } else {
                                 NotificationHelper.getHelper(mContext).cancelNotify();
                             }
                             DbHelper.changeUpdateStatus(OTAService.this, 19);
                             statusSharedPref.writePref("local_update_failed_error_code", -101);
                             if (mEntryObserver != null) {
                                 try {
                                     mEntryObserver.localUpdateFailed(-101);
                                 } catch (RemoteException e) {
                                     e.printStackTrace();
                                 }
                             } else {
                                 OppoLog.d(TAG, "mUiObserver is empty , can`t deal with the msg " + msg.what);
                             }
                         }
                    } else if (copyResult == -104) {
                        // -104 from the copy keeps status 10 and shows low-storage instead of
                        // failure; any other code is a failure with status 19 and that code.
                        DbHelper.changeUpdateStatus(OTAService.this, 10);
                        if (!CommonUtil.isOTAinFront()) {
                              NotificationHelper.getHelper(mContext).notifyABUpdateLowMemory();
                        } else {
                              NotificationHelper.getHelper(mContext).cancelNotify();
                        }
                        if (mEntryObserver != null) {
                              try {
                                   mEntryObserver.abUpdateLowMemory();
                              } catch (RemoteException e) {
                                   OppoLog.e(TAG, "RemoteException error");
                              }
                        }
                    } else {
                         if (!CommonUtil.isOTAinFront()) {
                              NotificationHelper.getHelper(mContext).notifyABUpdateFail();
                         } else {
                              NotificationHelper.getHelper(mContext).cancelNotify();
                         }
                         DbHelper.changeUpdateStatus(OTAService.this, 19);
                         statusSharedPref.writePref("local_update_failed_error_code", copyResult);
                         if (mEntryObserver != null) {
                              try {
                                   mEntryObserver.localUpdateFailed(copyResult);
                              } catch (RemoteException e) {
                                   e.printStackTrace();
                              }
                         } else {
                              OppoLog.d(TAG, "mUiObserver is empty , can`t deal with the msg " + msg.what);
                         }
                    }
                    break;
               }
               default: {
                    break;
               }
               }
          }

          private void processDownloadSuccess(Boolean autoDownload) {
               // Closes the "download_job" network use opened by 3001 and the binder download
               // calls.
               NearmeUpdateUtil.sendNearmeDownloadSuccess(mContext, autoDownload);
               CommonUtil.useOrCloseNetworkInDeepSleep(mContext, false,
                         "download_job");
          }

          private void processDownloadFailed(String failedReason) {
               NearmeUpdateUtil.sendNearmeDownloadFail(mContext, failedReason);
               CommonUtil.useOrCloseNetworkInDeepSleep(mContext, false,
                       "download_job");
          }
     }

    /**
     * Tasks are dropped with no message when the executor is missing or shut down, that is before
     * onCreate or after onDestroy.
     */
    private void addNewRunnableToPool(Runnable runnable) {
        if (mExecutor == null || mExecutor.isTerminated() || mExecutor.isShutdown()) {
            // executor is not available, drop the task
        } else {
            OppoLog.d(TAG, "the executor is not shut down. do it!");
            mExecutor.execute(runnable);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        OppoLog.i(TAG, "otaService onCreate...");

        // The application context is kept so it outlives this service for helpers and listeners.
        mContext = getApplicationContext();

        // A secondary user kills the process before the thread, handler or executor exist.
        if (CommonUtil.isPhoneInSecondaryUser()) {
            OppoLog.d(TAG, "isPhoneInSecondaryUser,killMyProcess!! ");
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }

        mNotify = NotificationHelper.getHelper(mContext);
        // The thread must start before getLooper(), which waits for the looper to be ready.
        mOTAWorkThread.start();
        mOTAHandler = new OTAHandler(mOTAWorkThread.getLooper());
        mExecutor = Executors.newCachedThreadPool();
        mSpDefault = SharedPrefHelper.getHelper().getDefaultSharedPref();
        mDownLoadManager = DownloadManager.getInstance();
        // Registers mListener, so download progress arrives in processUpdateDownload.
        mDownLoadManager.init(mContext, mListener);

        mABUpdateManager = ABUpdateManager.getInstance();
        mABUpdateManager.bind();

        mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mPatchProtect = mContext.getPackageManager().hasSystemFeature("oppo.selfprotect.support");
        mTracker = OtaStateTracker.getInstance(mContext);

        if (OTAStrategy.hasCustomFeature(mContext)) {
            if (OTAStrategy.isCustomSetOtaClose(mContext)) {
                // Posted to the worker thread, which is already running, so it may run while
                // onCreate continues.
                mOTAHandler.sendEmptyMessage(10008);
            }
            // register observer for system update settings
            mSettingsDBObserver = new SettingsDBObserver(mContext);
            OTAService.this.getContentResolver().registerContentObserver(
                     Settings.Secure.getUriFor("ota_enable_config_custom"), true,
                     mSettingsDBObserver);
        }

        // Needs mOTAHandler, so it must come after the handler is built.
        updateLastUnexpectedState(mContext);

        // From API 26 the service runs in the foreground with notification id 88766 on a channel,
        // set to auto-cancel and alert only once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getPackageName());
            builder.setChannelId("ota_notify_new_channel_none_id");

            Notification notification = builder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

            startForeground(88766, notification);
        }

        // register to receive connectivity change broadcast
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        // Connectivity changes go to StrategyReceiver; onDestroy unregisters it.
        mStrategyReceiver = new StrategyReceiver();
        registerReceiver(mStrategyReceiver, filter);

        // Entry is reported as a background entry only when no UI is running.
        if (!SharedPrefHelper.getHelper().getStatusSharedPref().readBoolean("ota_ui_is_running", false)) {
            NearmeUpdateUtil.sendEnterOtaApplication(this, "background_enter_ota");
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // With no known update, the destroy that may follow arms the idle kill alarm.
        if (DbHelper.getOTAUpdateStatus(mContext) < 1) {
            mStopSelf = true;
        }
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and every path returns START_NOT_STICKY, so the system never
        // restarts the service just to redeliver one.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        OppoLog.i(TAG, "ota onStartCommand action=" + action);

        // Intent actions are interned, so reference comparison matches the literals
        if (action == "oppo.intent.action.OTA_AT_LEAST_WAKEUP") {
            // Every action below becomes a handler message, so onStartCommand never blocks.
            Message msg = mOTAHandler.obtainMessage(1000);
            mOTAHandler.sendMessage(msg);
        } else if (action == "oppo.intent.action.OTA_CHECK_NEW_VERSION_UPDATE") {
            // On the named operator's roaming network the check is skipped and rescheduled eight
            // hours out.
            if ("ALTICE".equals(CommonUtil.getOperator()) && SimCardUtil.isMainSimRoaming(mContext)) {
                OppoLog.d(TAG, "ALTICE Operator, under roaming do not trigger DI");
                OTAStrategy.setNextCheckOTAUpdateAlarm(mContext,
                         System.currentTimeMillis(),
                         IDLE_CHECK_INTERVAL_TIME);
                return START_NOT_STICKY;
            }
            Message message = CommonUtil.createAutoUpdateStateMsg(mOTAHandler, 1001, true);
            mOTAHandler.sendMessage(message);
        } else if (action == "oppo.intent.ota.PUSH_CHECK_NEW_VERSION_UPDATE") {
            AbstractSharePref pushSp = SharedPrefHelper.getHelper().getStatusSharedPref();
            // The push flag makes 2003 or 2004 use the push-specific download delay.
            pushSp.writePref("ota_push_action_flags", true);
            Message message = CommonUtil.createAutoUpdateStateMsg(mOTAHandler, 1001, true);
            mOTAHandler.sendMessage(message);
        } else if (action == "oppo.intent.ota.CURRENT_VERSION_DESCRIPTION_QUERY") {
            mOTAHandler.sendEmptyMessage(1002);
        } else if (action == "oppo.intent.action.OTA_AUTO_DOWNLOAD"
                || action == "oppo.intent.action.OTA_PUSH_AUTO_DOWNLOAD") {
              // Both automatic-download actions are ignored when service is out; otherwise 3001
              // decides.
              if (CommonUtil.isServiceOut()){
                  OppoLog.d(TAG, "service out, never auto download");
                  return START_NOT_STICKY;
              }
              mOTAHandler.sendEmptyMessage(3001);
        } else if (action == "oppo.intent.action.OTA_RETRY_PRE_DEX2OAT") {
            mOTAHandler.sendEmptyMessage(5001);
        } else if (action == "oppo.intent.action.OTA_PREODEX_SUCCESS") {
            // A success intent feeds 5002 the same way the 5001 step's result would.
            Message msg = mOTAHandler.obtainMessage(5002);
            Bundle bundle = new Bundle();
            bundle.putBoolean("preodexResult", true);
            msg.setData(bundle);
            mOTAHandler.sendMessage(msg);
        } else if (action == "oppo.intent.action.OTA_DELAY_AUTO_INSTALL") {
            if (CommonUtil.isServiceOut()){
                OppoLog.d(TAG, "service out, never auto install");
                return START_NOT_STICKY;
            }
            // An allowed automatic install sets ab_update_auto_update to true, which the engine
            // listener reads to hide progress notifications and pick the reboot handling; a
            // refused one is delayed again.
            if (OTAStrategy.isAllowAutoInstall(mContext)) {
                AbstractSharePref statusSharedPref = SharedPrefHelper.getHelper()
                        .getStatusSharedPref();
                statusSharedPref.writePref("ab_update_auto_update", true);
                mOTAHandler.sendEmptyMessage(6001);
            } else {
                OTAStrategy.delayAutoInstall(mContext);
            }
        } else if (action == "oppo.intent.action.OTA_CLEAR_DATA_QUERY_AGAIN") {
            mOTAHandler.sendEmptyMessage(7003);
        } else if (action == "oppo.intent.action.OTA_QUERY_ROOT_INFO") {
            mOTAHandler.sendEmptyMessage(8001);
        } else if (action == "oppo.intent.action.FORCE_DOWNLOAD_TWO_DAYS_ALARM") {
            mOTAHandler.sendEmptyMessage(3003);
       } else if (action == "oppo.intent.ota.STATE_TRACKER_ACTION") {
            mOTAHandler.sendEmptyMessage(10001);
       } else if (action == "oppo.intent.action.OTA_REPORT_DOWNLOAD_RESULT") {
            mOTAHandler.sendEmptyMessage(10002);
       } else if (action == "oppo.intent.action.OTA_KILL_SELF_WHEN_IDLE") {
            mOTAHandler.sendEmptyMessage(10006);
       } else if (action == "oppo.intent.action.DELETE_OTA_ITEM_BECAUSE_OF_APPOINTMENT") {
            mOTAHandler.sendEmptyMessage(10007);
       } else if (action == "oppo.intent.action.OTA_DISABLE_SYSTEM_UPADTE") {
            mOTAHandler.sendEmptyMessage(10008);
       } else if (action == "oppo.intent.action.OTA_REBOOT_NOW") {
            mOTAHandler.sendEmptyMessage(6010);
       }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Executor shutdown lets queued tasks finish but later addNewRunnableToPool calls drop
        // theirs; quitSafely lets messages already due run and drops delayed ones.
        super.onDestroy();
        OppoLog.w(TAG, "onDestroy");
        if (mExecutor != null) {
             mExecutor.shutdown();
        }
        mOTAWorkThread.quitSafely();
        mStartType = -1;
        mDownLoadManager.exit();
        // Consumes the flag set in onUnbind and arms the idle kill alarm with delay 0.
        if (mStopSelf) {
             mStopSelf = false;
             OTAStrategy.setOtaKillSelfWhenIdleAlarm(mContext, 0);
        }
        // unregister the system update settings observer
        if (OTAStrategy.hasCustomFeature(mContext)) {
            if (mSettingsDBObserver != null) {
                OTAService.this.getContentResolver().unregisterContentObserver(mSettingsDBObserver);
            }
        }

        unregisterReceiver(mStrategyReceiver);
        // Leaving is reported only when no UI is running, matching the entry report in onCreate.
        if (!SharedPrefHelper.getHelper().getStatusSharedPref().readBoolean("ota_ui_is_running", false)) {
            NearmeUpdateUtil.sendLeaveOta(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The stub is created once and shared by all binds.
        if (mUICtrlStub == null) {
            mUICtrlStub = new OTAUICtr();
        }
        return mUICtrlStub;
    }

    private void prepareCopyFile() {
        // Status 11 and a loading notification are set before the copy; the runnable reports
        // through message 11101.
        DbHelper.changeUpdateStatus(this, 11);
        NotificationHelper.getHelper(mContext).notifyUpdateLoading();

        CopyLocalPackageRunnable copyLocalPackageRunnable = new CopyLocalPackageRunnable(
                mContext, SharedPrefHelper.getHelper().getStatusSharedPref().readString("local_pkg_uri"),
                mOTAHandler);
        addNewRunnableToPool(copyLocalPackageRunnable);
    }

    private void prepareLocalABUpdate() {
        // Asks the engine users with value 160; -1 stops here with the status untouched.
        final int interruptUpdateEngineUserState = ABUpdateUtils.getInterruptUpdateEngineUserResult(
                mContext, 160);
        if (interruptUpdateEngineUserState == -1) {
            OppoLog.e(TAG, "shouldn't happen!!! prepareABUpdate interruptUpdateEngineUserState = " + interruptUpdateEngineUserState);
            return;
        }

        ABUpdateUtils.writeInstallFlag(mContext, 160);
        DbHelper.changeUpdateStatus(OTAService.this, 11);

        final String filePath = SharedPrefHelper.getHelper().getStatusSharedPref().readString(
                "local_pkg_path");
        OppoLog.e(TAG, "prepareLocalABUpdate file = " + filePath);

        SharedPrefHelper.getHelper().getStatusSharedPref().writePref("ab_update_progress", 0);

        // The engine is always cleared on the new thread before the payload starts, unlike
        // prepareABUpdate where clearing is optional and synchronous.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mABUpdateManager.clearUpdateEngine();
                mABUpdateManager.startPayload(filePath, mABUpdateStateListener);
            }
        }).start();
    }

    /**
     * prepare start download
     *
     * @param downloadInfo
     *                download info
     * @param isAutoSilent
     *                是否是自动静默
     */
    private void prepareStartDownload(DownloadInfo downloadInfo, boolean isAutoSilent) {
        // Nothing happens when the manager or the info is null; on the named operator roaming
        // blocks the start.
        if (mDownLoadManager != null && downloadInfo != null) {
            if ("ALTICE".equals(CommonUtil.getOperator())) {
                if (SimCardUtil.isMainSimRoaming(mContext)) {
                    OppoLog.e(TAG, "ALTICE Operator,can not download under Roaming");
                    return;
                } else if (OTAStrategy.getNetworkState(mContext) == 2
                        && SimCardUtil.isMainSimRoaming(mContext)) {
                    OppoLog.e(TAG, "ALTICE Operator,can not download under 2G network");
                    return;
                }
            }
            String otaVer = CommonUtil.getOtaVersion(mContext);
            // The running version equal to the offered newVer means the update is installed, so
            // all state resets instead of downloading.
            if (!TextUtils.isEmpty(otaVer) && otaVer.equals(downloadInfo.newVer)) {
                CommonUtil.resetOtaAllStatus(mContext);
                OppoLog.i(TAG, "ota version is same with download version return otaVer = " +
                        otaVer);
                return;
            }
            // A user start hides the share notification, shows progress when silence mode is 0 or
            // bit 0x04 is set, and drops ota_auto_download_flag. An automatic start shows progress
            // only with data consent and the same silence test, and a personal Wi-Fi refuses it.
            downloadInfo.autoDownload = isAutoSilent;
            if (!isAutoSilent) {
                mNotify.dispearNotifyShare();
                int silence[] = DbHelper.getOTASilenceUpdate(mContext);
                if ((silence[0] == 0) || ((silence[0] == 1) && (silence[1] & 0x04) == 0x04)) {
                    mNotify.notifyProgress();
                }
                SharedPrefHelper.getHelper().getStatusSharedPref().remove(
                           "ota_auto_download_flag");
            } else {
                int silence[] = DbHelper.getOTASilenceUpdate(mContext);
                AbstractSharePref sharedPrefReader = SharedPrefHelper.getHelper().getStatusSharedPref();
                boolean isDataAutoSure = sharedPrefReader.readBoolean(
                          "data_network_notify_user_agree_auto_download", false);
                if (isDataAutoSure) {
                    if ((silence[0] == 0) || ((silence[0] == 1) && (silence[1] & 0x04) == 0x04)) {
                        mNotify.notifyProgress();
                    } else {
                        mNotify.cancelNotify();
                    }
                } else {
                    mNotify.cancelNotify();
                }

                NetworkHelper networkHelper = new NetworkHelper(mContext);
                boolean isPersonalWifi = networkHelper.isPersonalWifi(mContext);

                if (isPersonalWifi) {
                    OppoLog.d(TAG, "personal wifi, do not auto download");
                    mTracker.recordOtaStateInSp("has_update_download_no_finish", "in_person_wifi");
                    return;
                }
            }

            if ("ALTICE".equals(CommonUtil.getOperator())
                        && OTAStrategy.getNetworkState(mContext) == 2
                        && SimCardUtil.isMainSimRoaming(mContext)) {
                    OppoLog.d(TAG, "ALTICE Operator,can not download under 2G network");
                    return;
            }
            OppoLog.d(TAG, "prepareStartDownload autoDownload = " + isAutoSilent);
            // Pending auto-download and resume alarms are cancelled so they cannot start a second
            // download.
            OTAStrategy.cancelAutoDownload(mContext);
            OTAStrategy.cancelUserPauseChangedToBeginAutoDownloadAlarm(mContext);
            mTracker.recordOtaStateInSp(
                    "has_update_download_no_finish",
                    "download_in_process");

            // Resets the throttle so the first progress update after this start notifies.
            mDownloadStartTime = 0;

            mDownLoadManager.startDownload(downloadInfo);
            // Status 2 and pause reason 0 are written after the manager call.
            DbHelper.changeUpdateStatus(mContext, 2);
            DbHelper.setDownloadPauseReason(mContext, 0);
        }
    }

    /**
     * Binder calls run on binder threads; most post handler messages, but the download calls run
     * prepareStartDownload on the binder thread.
     */
    final class OTAUICtr extends IOTAUICtrl.Stub {
        @Override
        public void startQueryUpdate() throws RemoteException {
            OppoLog.i(TAG, "startManualQueryUpdate");
            // A manual query passes false, so the query runnable gets isAutoUpdate false.
            Message message = CommonUtil.createAutoUpdateStateMsg(mOTAHandler, 1001, false);
            mOTAHandler.sendMessage(message);
        }

        @Override
        public void startQueryAppointment() throws RemoteException {
            OppoLog.i(TAG, "startQueryAppointment");
            Message message = mOTAHandler.obtainMessage(1003);
            mOTAHandler.sendMessage(message);
        }

        @Override
        public void startDownload(int supportMobile) throws RemoteException {
            // Test builds never download. A user start sets speedMode 1 and startType 1 and goes
            // through the non-automatic branch of prepareStartDownload.
            if (CommonUtil.isTestModeVersion()) {
                OppoLog.e(TAG, "ota is TestModeVersion, skip download");
                return;
            }
            // user click download
            DownloadInfo downloadInfo = DbHelper.getOTADownloadInfo(mContext);
            downloadInfo.speedMode = 1;
            downloadInfo.supportMobile = supportMobile;
            downloadInfo.startType = 1;
            mStartType = downloadInfo.startType;
            NotificationHelper.getHelper(mContext).cancelNotify();
            CommonUtil.useOrCloseNetworkInDeepSleep(mContext, true, "download_job");
            prepareStartDownload(downloadInfo, false);
        }

        @Override
        public void pauseDownload() throws RemoteException {
            // Status 4 is written before the manager pauses and a resume alarm is set; a download
            // started automatically (mStartType 0) also marks origin_download_way, which 3002
            // removes.
            DbHelper.changeUpdateStatus(mContext, 4);
            OTAStrategy.setUserPauseChangedToBeginAutoDownloadAlarm(mContext);
            if (mStartType == 0) {
                SharedPrefHelper.getHelper().getStatusSharedPref().writePref(
                        "origin_download_way", true);
            }
            mTracker.recordOtaStateInSp("has_update_download_no_finish",
                    "download_user_pause");
            mDownLoadManager.pauseDownload();
        }

        @Override
        public void resumeDownload(int supportMobile) throws RemoteException {
            // Same body as restartDownload: a user start through prepareStartDownload with the
            // caller's supportMobile.
            DownloadInfo downloadInfo = DbHelper.getOTADownloadInfo(mContext);
            downloadInfo.speedMode = 1;
            downloadInfo.supportMobile = supportMobile;
            downloadInfo.startType = 1;
            mStartType = downloadInfo.startType;
            CommonUtil.useOrCloseNetworkInDeepSleep(mContext, true, "download_job");
            prepareStartDownload(downloadInfo, false);
        }

        @Override
        public void restartDownload(int supportMobile) throws RemoteException {
            DownloadInfo downloadInfo = DbHelper.getOTADownloadInfo(mContext);
            downloadInfo.speedMode = 1;
            downloadInfo.supportMobile = supportMobile;
            downloadInfo.startType = 1;
            mStartType = downloadInfo.startType;
            CommonUtil.useOrCloseNetworkInDeepSleep(mContext, true, "download_job");
            prepareStartDownload(downloadInfo, false);
        }

        @Override
        public void cancelDownload() throws RemoteException {
            DownloadInfo downloadInfo = DbHelper.getOTADownloadInfo(mContext);
            // The same reset 3001 uses after a failure, then status 1 and a cancel with true;
            // downloadCancel is called without a catch, so a RemoteException goes back to the
            // caller.
            DbHelper.setDownloadProcess(mContext, downloadInfo, true);
            DbHelper.changeUpdateStatus(mContext, 1);
            mDownLoadManager.cancelDownload(true);
            if (mEntryObserver != null) {
                mEntryObserver.downloadCancel();
            }
        }

        @Override
        public synchronized void unRegisterUpdateObserver() throws RemoteException {
            OppoLog.w(TAG, "mUiObservers remove! ");
            mEntryObserver = null;
        }

        @Override
        public synchronized boolean registerUpdateObserver(IStatusObserver ob) throws RemoteException {
            // A null observer is refused with false; any other replaces the current one.
            if (ob != null) {
                mEntryObserver = ob;
                OppoLog.w(TAG, "registerObserver: " + mEntryObserver.toString());
                return true;
            }
            return false;
        }

        @Override
        public void startInstall(boolean fromNotify) throws RemoteException {
            NotificationHelper.getHelper(mContext).cancelNotify();
            // From a notification the install goes through 6001's data-clean check and sets
            // mInstallFromNotify; otherwise 6002 runs directly.
            if (fromNotify) {
                mOTAHandler.sendEmptyMessage(6001);
                mInstallFromNotify = true;
            } else {
                mOTAHandler.sendEmptyMessage(6002);
            }
        }

        @Override
        public int getMainSimNetworkClass() throws RemoteException {
            return SimCardUtil.getMainSimNetworkClass(mContext);
        }

        @Override
        public boolean isMainSimRoaming() throws RemoteException {
            return SimCardUtil.isMainSimRoaming(mContext);
        }

        @Override
        public void startABUpdate() throws RemoteException {
            final AbstractSharePref statusSharedPref = SharedPrefHelper.getHelper().getStatusSharedPref();
            // A local package is copied first, and the copy result in 11101 starts the install. A
            // cloud update is marked user-started so progress notifications show, then runs
            // through 6001 while retries remain, else records last_install_failed and resets
            // through 7003.
            boolean isLocalUpdate = statusSharedPref.readBoolean("is_local_update");
            if (isLocalUpdate) {
                // copy file first then go to prepareLocalABUpdate
                prepareCopyFile();
            } else {
                statusSharedPref.writePref("ab_update_auto_update", false);

                if (OTAStrategy.canRetry()) {
                    NotificationHelper.getHelper(mContext).cancelNotify();
                    mOTAHandler.sendEmptyMessage(6001);
                } else {
                    SharedPrefHelper.getHelper().getStatusSharedPref().writePref("last_install_failed", true);
                    mOTAHandler.sendEmptyMessage(7003);
                }
            }
        }

        @Override
        public void rebootToSwitchSlot() throws RemoteException {
            // Both paths reach 6002, which reboots when the status is 15; the cloud path passes
            // the data-clean check of 6001 first.
            boolean isLocalUpdate = SharedPrefHelper.getHelper().getStatusSharedPref()
                    .readBoolean("is_local_update");
            if (isLocalUpdate) {
                mOTAHandler.sendEmptyMessage(6002);
            } else {
                mOTAHandler.sendEmptyMessage(6001);
            }
        }

        @Override
        public void checkLocalFile(String path) throws RemoteException {
            // Verification runs on the pool and reports through message 11100.
            VerifyLocalPackageRunnable verifyLocalPackageRunnable =
                    new VerifyLocalPackageRunnable(mContext, path, mOTAHandler);
            addNewRunnableToPool(verifyLocalPackageRunnable);
        }

        @Override
        public void cancelNotification(String notify) throws RemoteException {
        }

        @Override
        public void unRegisterAppointmentObserver() throws RemoteException {
            OppoLog.w(TAG, "mAppointmentObserver remove! ");
            // Later appointment results are then only logged.
            mAppointmentObserver = null;

        }

        @Override
        public boolean registerAppointmentObserver(IAppointmentObserver ob) throws RemoteException {
            if (ob != null) {
                mAppointmentObserver = ob;
                OppoLog.w(TAG, "registerObserver: " + mAppointmentObserver.toString());
                return true;
            }
            return false;
        }
    }

    /**
     * Only onDownloadUpdated acts; it calls processUpdateDownload on the caller's thread, not on
     * the handler thread.
     */
    private IProgressObserver mListener = new IProgressObserver() {

        @Override
        public void update(int state, long size, long downloaded) throws RemoteException {

        }

        @Override
        public void finished(boolean success, int finalProcess) throws RemoteException {

        }

        @Override
        public void reportHistory(int type, int value) throws RemoteException {

        }

        @Override
        public void onDownloadUpdated(DownloadInfo downloadInfo) throws RemoteException {
            processUpdateDownload(downloadInfo);
        }

        @Override
        public IBinder asBinder() {

            return null;
        }
    };

    /**
     * Download state machine run for every update from the download manager.
     */
    private void processUpdateDownload(DownloadInfo downloadInfo) {
          int state = downloadInfo.state;

          // Sizes include the optional custom package. Example: 100 regular and 20 custom make a
          // total of 120, and 120 downloaded counts as complete.
          long downloadSize = downloadInfo.downloadedSize + downloadInfo.downloadedSizeCustom;
          long totalSize = downloadInfo.size + downloadInfo.sizeCustom;
          int reason = downloadInfo.reason;
          boolean mIsAutoDownload = downloadInfo.autoDownload;
          String path = downloadInfo.path;
          String pathCustom = downloadInfo.pathCustom;

          // A custom package is present only when its URL is non-empty and not the literal "NULL".
          boolean isCustomPatch = !TextUtils.isEmpty(downloadInfo.urlCustom)
                    && !downloadInfo.urlCustom.equals("NULL");
          OppoLog.d(TAG, "processUpdateDownload autoDownload=" + mIsAutoDownload + ", state=" + state);

          switch (state) {
          case 2: {
                OppoLog.d(TAG, "downloading size=" + totalSize + ", current=" + downloadSize);
                // Progress is stored on every update, before the operator check.
                DbHelper.setDownloadProcess(mContext, downloadInfo, false);

                if ("ALTICE".equals(CommonUtil.getOperator())) {
                    if (SimCardUtil.isMainSimRoaming(mContext)) {
                        OppoLog.d(TAG, "ALTICE Operator,Cancel download and delete temp file under roaming");
                        DownloadInfo downInfo = DbHelper.getOTADownloadInfo(mContext);
                        DbHelper.setDownloadProcess(mContext, downInfo, true);
                        DbHelper.changeUpdateStatus(mContext, 1);
                        mDownLoadManager.cancelDownload(true);
                        return;
                    } else if (OTAStrategy.getNetworkState(mContext) == 2
                            && SimCardUtil.isMainSimRoaming(mContext)) {
                        OppoLog.d(TAG, "ALTICE Operator,Pause download under 2G network");
                        mDownLoadManager.pauseDownload();
                        return;
                    }
                }

                long nowTime = System.currentTimeMillis();
                // Notifies at most every 3000 ms, and also when the clock went back. Example:
                // updates at 0, 1000, 2500 and 3100 ms after a notification notify again only at
                // 3100.
                if (nowTime - mDownloadStartTime >= NOTIFY_DOWNLOADING_PROGRESS_INTERVAL
                        || nowTime < mDownloadStartTime) {
                    mDownloadStartTime = nowTime;

                    if (canNotifyDownloadProcess(mIsAutoDownload)) {
                        mNotify.notifyProgress();
                    }
                }

                // A local copy is used so the null check and the call see the same observer even
                // if the UI unregisters meanwhile.
                IStatusObserver entryObserver = mEntryObserver;
                if (entryObserver != null) {
                    try {
                        entryObserver.update(2, downloadSize, totalSize);
                    } catch (RemoteException e) {
                        OppoLog.e(TAG, "downloading error!");
                    }
                }

                break;
          }
          case 3: {
                // Paused: progress notification replaced by a stop notification when allowed.
                mNotify.cancelNotify();
                if (canNotifyDownloadProcess(mIsAutoDownload)) {
                    mNotify.notifyDownloadStop();
                }
                OppoLog.d(TAG, "download paused!");
                DbHelper.setDownloadPauseReason(mContext, reason);

                // Reason -5 gives status 4 and removes both consent flags; any other reason gives
                // status 5, recorded as an automatic pause.
                if (reason == -5) {
                      DbHelper.changeUpdateStatus(mContext, 4);
                      AbstractSharePref refshSpDef = SharedPrefHelper.getHelper().getStatusSharedPref();
                      refshSpDef.remove("ota_user_agree_download_in_mobile_flag");
                      refshSpDef.remove("data_network_notify_user_agree_auto_download");
                } else {
                      DbHelper.changeUpdateStatus(mContext, 5);
                      mTracker.recordOtaStateInSp("has_update_download_no_finish",
                              "download_auto_pause");
                }
                if (mEntryObserver != null) {
                      try {
                            mEntryObserver.downloadPause(reason);
                      } catch (RemoteException e) {
                            OppoLog.e(TAG, "downloading error!");
                      }
                }
                // Reason -8 on Wi-Fi arms the retry alarm, then the download network use is
                // closed.
                if (-8 == reason && CommonUtil.isWifiActive(mContext)) {
                      OTAStrategy.setRetryDownloadAlarm(mContext, true);
                }
                NearmeUpdateUtil.sendNearmeDownloadPause(mContext, downloadInfo);
                CommonUtil.useOrCloseNetworkInDeepSleep(mContext, false, "download_job");
                break;
          }
          case 4: {
              // Finished: data cleared meanwhile ends it before the wake lock is taken.
              if (checkDataCleanException(mContext)) {
                  return;
              }
              PowerManager.WakeLock wakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                      "ota_download_finish");
              wakeLock.acquire();

              String verifyResult;
              DownloadInfo info;

              OppoLog.d(TAG, "download finished! path=" + path);
              if (isCustomPatch) {
                   OppoLog.d(TAG, "download finished! path=" + pathCustom);
              }

              // Alarms that would start the download again are cancelled before checking.
              OTAStrategy.cancelDownloadDelayTimeAlarm(mContext);
              OTAStrategy.cancelAutoDownloadJob(mContext);
              info = downloadInfo;
              DbHelper.setDownloadProcess(mContext, info, false);

              File regularPatch = new File(path);
              File customPatch = new File(pathCustom);

              // The custom file's hash is computed only when a custom package is present, so
              // realCustomMd5 stays null otherwise.
              String realRegularMd5 = FileManager.md5(regularPatch);
              String realCustomMd5 = null;
              if (isCustomPatch) {
                   realCustomMd5 = FileManager.md5(customPatch);
              }

              AbstractSharePref refshSp = SharedPrefHelper.getHelper().getStatusSharedPref();
              refshSp.remove("ota_user_agree_download_in_mobile_flag");

              boolean verifySuccess;
              AbstractSharePref refshSpDef = SharedPrefHelper.getHelper().getDefaultSharedPref();

              // Size check on the summed sizes; a mismatch in the regular part of a two-package
              // download also records double_package_public_success as false.
              if (downloadSize != totalSize) {
                   if (isCustomPatch && downloadInfo.downloadedSize != downloadInfo.size) {
                       refshSpDef.writePref("double_package_public_success", false);
                   }

                   OppoLog.i(TAG, "ota download success but size not rigth!");
                   DbHelper.changeUpdateStatus(mContext, 3);
                   int silence[] = DbHelper.getOTASilenceUpdate(mContext);
                   if ((silence[0] == 0) ||
                             ((silence[0] == 1) && ((silence[1] & 0x04) == 0x04))) {
                        mNotify.notifyAction(9);
                   }

                   mTracker.recordOtaStateInSp("has_update_download_no_finish",
                             "download_all_size_error");
                   verifyResult = "-4#size_not_match";
                   refshSp.writePref("download_state_key_and_value", "-4#size_not_match");
                   verifySuccess = false;
              } else {
                   verifyResult = "";
                   verifySuccess = true;
              }
              // The hash check runs even after a size failure, so when both fail the later -5
              // result overwrites -4; equalsIgnoreCase lets hex case differ.
              if (realRegularMd5 == null || !realRegularMd5.equalsIgnoreCase(downloadInfo.md5)
                        || (isCustomPatch && (realCustomMd5 == null
                        || !realCustomMd5.equalsIgnoreCase(downloadInfo.md5Custom)))) {
                   OppoLog.i(TAG, "ota download success but md5 verify fail, database md5="
                             + downloadInfo.md5 + " realMd5=" + realRegularMd5);
                   if (isCustomPatch) {
                       OppoLog.i(TAG, "ota download success but md5 verify fail, database md5="
                             + downloadInfo.md5Custom + " realMd5=" + realCustomMd5);
                       if (realRegularMd5 == null || !realRegularMd5.equalsIgnoreCase(downloadInfo.md5)) {
                           refshSpDef.writePref("double_package_public_success", false);
                       }
                   }
                   DbHelper.changeUpdateStatus(mContext, 3);
                   int silence[] = DbHelper.getOTASilenceUpdate(mContext);
                   if ((silence[0] == 0) ||
                             ((silence[0] == 1) && ((silence[1] & 0x04) == 0x04))) {
                        mNotify.notifyAction(9);
                   }

                   mTracker.recordOtaStateInSp("has_update_download_no_finish",
                             "download_all_md5_error");
                   verifyResult = "-5#md5_not_match";
                   refshSp.writePref("download_state_key_and_value", "-5#md5_not_match");
                   verifySuccess = false;
              }
              if (verifySuccess) {
                   OppoLog.i(TAG, "ota download success");
                   OppoLog.i(TAG, "info.path = " + info.path);
                   String localPath = info.path;
                   if (mEntryObserver != null) {
                        try {
                             mEntryObserver.downLoadFinished(true);
                        } catch (RemoteException e) {
                             OppoLog.e(TAG, "download finish error!");
                        }
                   }

                   OppoLog.i(TAG, "ota download success");

                   // Verified: status 6 and the install paths are stored before the next step.
                   DbHelper.changeUpdateStatus(mContext, 6);

                   DbHelper.setInstallPath(mContext, info.name, path, pathCustom);

                   verifyResult = "1#success";
                   refshSp.writePref("download_state_key_and_value", "1#success");

                   // On A/B devices the storage directories and file get permissions for the
                   // engine and the package is verified on the pool, reporting through 3004; other
                   // devices go straight to 3002.
                   if (ABUpdateUtils.isDeviceSupportABUpdate()) {
                       OppoLog.e(TAG, "chmodResult = "
                               + (ABUpdateUtils.chmod(new File(FileManager.getDownloadStoragePath(mContext)))
                               && ABUpdateUtils.chmod(FileManager.getDownloadDir(mContext))
                               && ABUpdateUtils.chmod(new File(localPath))));
                       addNewRunnableToPool(new VerifyDownloadedPackageRunnable(mContext,
                               localPath, mOTAHandler, mIsAutoDownload));
                   } else {
                       Message msg = mOTAHandler.obtainMessage(3002);
                       Bundle bundle = new Bundle();
                       bundle.putBoolean("result", verifySuccess);
                       bundle.putString("failedReason", "");
                       bundle.putBoolean("autoDownload", mIsAutoDownload);
                       msg.setData(bundle);
                       mOTAHandler.sendMessage(msg);
                   }
              } else {
                   if (mEntryObserver != null) {
                        try {
                             mEntryObserver.downloadFailed();
                        } catch (RemoteException e) {
                             OppoLog.e(TAG, "download finish error!");
                        }
                   }
              }
              // Written for every finished download, verified or not; a newVer containing "custom"
              // stores the regular path as the custom path too.
              refshSpDef.writePref("ota_install_path", path);
              refshSpDef.writePref("ota_install_path_custom", pathCustom);

              String newVer = downloadInfo.newVer;
              if (!TextUtils.isEmpty(newVer) && newVer.contains("custom")) {
                  refshSpDef.writePref("ota_install_path_custom", path);
              }

              // Third-party optimized files from a different stored version are deleted; an empty
              // stored version deletes nothing.
              String odexVersion = refshSpDef.readString("odex_ota_version");
              if (!"".equals(odexVersion) && !odexVersion.equals(downloadInfo.newVer)) {
                  OppoLog.w(TAG, "delete third app odex");
                  FileManager.deleteOdexFile(mContext);
              }
              DownloadResultFeedbackRunnable downloadResultFeedbackRunnable = new DownloadResultFeedbackRunnable(mContext, "download_feedback", verifyResult);
              addNewRunnableToPool(downloadResultFeedbackRunnable);
              // Released only at the end of this case; the early return above never acquired it.
              wakeLock.release();
              break;
          }
          case 5:
          case 7:
          case 8: {
				// Failed states map to result codes: 5 to "-1#other_failed", 7 to
				// "-2#file_delete", 8 to "-3#no_space". The notification for 5 and 7 is action 9
				// and for 8 action 10, the latter not on the named operator.
				boolean isDBException = checkDataCleanException(mContext);
				if (isDBException) {
					return;
				}
				OppoLog.d(TAG, "download finished! reason=" + reason);
				int silence[] = DbHelper.getOTASilenceUpdate(mContext);
				if ((silence[0] == 0) || ((silence[0] == 1) && ((silence[1] & 0x04) == 0x04))) {
				  if ((5 == state) || (7 == state)) {
					mNotify.notifyAction(9);
				  } else if (8 == state) {
					if (!"ALTICE".equals(CommonUtil.getOperator())) {
						mNotify.notifyAction(10);
					}
				  }
				}

				mTracker.recordOtaStateInSp("has_update_download_no_finish", "download_fail");

				AbstractSharePref refshSpDef = SharedPrefHelper.getHelper().getStatusSharedPref();
				refshSpDef.remove("ota_user_agree_download_in_mobile_flag");

				// Status 3, so the next 3001 resets progress and downloads again.
				DbHelper.changeUpdateStatus(mContext, 3);
				String verifyResult = "";
				if (5 == state) {
					verifyResult = "-1#other_failed";
				} else if (7 == state) {
					verifyResult = "-2#file_delete";
				} else if (8 == state) {
					verifyResult = "-3#no_space";
				}

				refshSpDef.writePref("download_state_key_and_value", verifyResult);
				DownloadResultFeedbackRunnable downloadResultFeedbackRunnable = new DownloadResultFeedbackRunnable(mContext, "download_feedback", verifyResult);
				addNewRunnableToPool(downloadResultFeedbackRunnable);

				if (mEntryObserver != null) {
					try {
						mEntryObserver.downloadFailed();
					} catch (RemoteException e) {
						OppoLog.e(TAG, "download finish error!");
					}
				}
				break;
          }
          case 9: {
              // Cancellation is reported as a failure through 11001 only when roaming on the named
              // operator.
              OppoLog.i(TAG, "ota download cancel");
              if ("ALTICE".equals(CommonUtil.getOperator()) && SimCardUtil.isMainSimRoaming(mContext)) {
                  Message complete = mOTAHandler.obtainMessage(11001);
                  Bundle bundle = new Bundle();
                  bundle.putString("failedReason", "Roaming can not download");
                  complete.setData(bundle);
                  mOTAHandler.sendMessage(complete);
              }
              break;
          }
          default: {
                break;
          }
          }
    }

    /**
     * A user download notifies when silence mode is 0 or bit 0x04 is set; an automatic one needs
     * data consent as well. Example: silence {1, 0x24} gives 0x24 & 0x04 = 0x04, so it notifies.
     */
    private boolean canNotifyDownloadProcess(boolean isAutoDownload) {
        int[] silence = DbHelper.getOTASilenceUpdate(mContext);
        OppoLog.d(TAG, "canNotifyDownloadProcess autoDownload=" + isAutoDownload
                + ", silence=" + Arrays.toString(silence));
        boolean isNotify = false;
        if (!isAutoDownload) {
            isNotify = (silence[0] == 0) || ((silence[0] == 1) && ((silence[1] & 0x04) == 0x04));
        } else {
            AbstractSharePref refshSp = SharedPrefHelper.getHelper().getStatusSharedPref();
            boolean isAuto = refshSp.readBoolean("data_network_notify_user_agree_auto_download", false);
            if (isAuto) {
                isNotify = (silence[0] == 0) || ((silence[0] == 1) && ((silence[1] & 0x04) == 0x04));
            }
        }
        return isNotify;
    }

    private boolean isSelectedWifiAutoDownload() {
        // Values 0 and 1 allow Wi-Fi auto download; an unset value defaults to 1.
        int dataTypeChooseItem = Settings.Global.getInt(mContext.getContentResolver(),
                "auto_download_network_type", 1);
        return dataTypeChooseItem == 0 || dataTypeChooseItem == 1;
    }

    /**
     * Called after a successful download and after the 5002 step; marks the version as downloaded
     * and, by silence mode, shows the mark or install entry and schedules or starts the install.
     * Other silence modes only set the downloaded flag.
     */
    private void showTheMarkOrSilenceUpdate(Context context) {
          // version download success!
          int silence[] = DbHelper.getOTASilenceUpdate(context);
          CommonUtil.setDownloadedFlag(true, context);
          if (silence[0] == 0) {
                CommonUtil.setCornerMark(1, context);
                mNotify.notifyInstallNewVersion(true);

                // The night flag is the setting ANDed with the server flag, so both must have bit
                // 1 set.
                int flag = Settings.Global.getInt(context.getContentResolver(),
                           "can_update_at_night", 0);
                flag = flag & CommonUtil.getAutoInstallFlagFromServer(mContext);

                AbstractSharePref refshSpDef = SharedPrefHelper.getHelper().getStatusSharedPref();
                boolean isDataAutoSure = refshSpDef.readBoolean("data_network_notify_user_agree_auto_download", false);

                OppoLog.d(TAG, "show at night udpate flags: " + flag);
                // Data consent wins over the night setting and uses its own power-on entry;
                // otherwise a night flag of 1 starts the install now when in the install window,
                // or sets the night alarm.
                if (isDataAutoSure) {
                    OTAStrategy.setGlobalAutoInstallPowerOnAlarm(context, "data_network_auto_install_entry");
                } else if (flag == 1) {
                    if (OTAStrategy.isInInstallTime(context)) {
                        OppoLog.d(TAG, "Time in 2:00~4:00 and install");
                        Intent intent = new Intent("oppo.intent.action.OTA_DELAY_AUTO_INSTALL");
                        intent.setPackage("com.oppo.ota");
                        startService(intent);
                    } else {
                        OTAStrategy.setGlobalAutoInstallPowerOnAlarm(context, "at_night_install_entry");
                    }
                }
          } else if (silence[0] == 1) { // silence install
                // show mark
                if ((silence[1] & 0x20) == 0x20) {
                      CommonUtil.setCornerMark(1, context);
                }
                // show install entry in notification bar
                if ((silence[1] & 0x04) == 0x04) {
                      mNotify.notifyInstallNewVersion(true);
                }
                // Inside the allowed window the silent install starts at once with install_entry
                // silence_update, which 6002 checks against the PIN lock.
                if (OTAStrategy.judgeIfNeedUpdateBetweenSpecificTime(context)) {
                    OppoLog.d(TAG, "the procession is over, and between the specific time, we install now");
                    SharedPrefHelper.getHelper().getStatusSharedPref().writePref(
                            "install_entry", "silence_update");

                    Intent intent = new Intent("oppo.intent.action.OTA_DELAY_AUTO_INSTALL");
                    intent.setPackage("com.oppo.ota");
                      startService(intent);
                } else {
                    // 锁屏问题，设置闹钟
                    if ((silence[1] & 0x40) == 0x40 || !CommonUtil.isPinLocked(context)) {
                        OTAStrategy.setGlobalAutoSilenceInstallAlarm(context);
                    }
                }
          }
    }

    /**
     * 用户在预处理过程中清除了数据，所有与之相关的任务都要停止
     */
    private boolean checkDataCleanException(Context context) {
          // The push check runs first, so when it is true the check-down cleanup below is skipped
          // for this call.
          if (OtaPushHelper.isPushClearDataHappen(context)) {
                OppoLog.d(TAG, "push clear happen!");
                return true;
          }
          if (isCheckDownClearDataHappen(context)) {
                OppoLog.d(TAG, "may be user clear the data or new version check down!");
                return true;
          }
          return false;
    }

    private boolean isCheckDownClearDataHappen(Context context) {
        AbstractSharePref sharedPref = SharedPrefHelper.getHelper().getStatusSharedPref();
        // Besides reporting, this resets the database row, files and preferences whenever the flag
        // is set.
        if (sharedPref.readBoolean("clearDown_clean_data", false)) {
            OppoLog.i(TAG, "check down clear data, stop now!");
            // reset the database and file data to initial state
            DbHelper.deleteOTAItem(context);
            FileManager.deleteOTAFile(context);
            CommonUtil.removeSharePreData(context);
            return true;
        }

        return false;
    }

    /**
     * Asks the server for the appointment status and hands it (null on failure) to the observer.
     */
    private void queryAppointment() {
        String result = null;
        synchronized (OTAApplication.NET_OBJ) {
            // try-with-resources closes the response; any exception leaves the result null, which
            // the observer receives as it is.
            try (Response response = OTAApplication.getsOkHttpClient().newCall(
                    RequestBuilder.buildAppointmentFeedbackRq(mContext, RequestHttpUrl.APPOINTMENT)).execute()) {
                result = ResponseParser.parseAppointmentFeedbackResponse(response.body(), "query_appointment", mContext);
            } catch (Exception e) {
                OppoLog.e(TAG, "queryAppointment: " + e);
            }
        }
        OppoLog.d(TAG, "appointment result = " + result);
        if (mAppointmentObserver != null) {
            try {
                mAppointmentObserver.appointmentResult(result);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts ThirdAppDex2OatService with the remove action and the given version as an extra.
     */
    private void startDeleteOdexServcie(Context context, String odexOtaVer) {
        OppoLog.e(TAG, "start delete odex service, version number is " + odexOtaVer);
        Intent intent = new Intent(context, ThirdAppDex2OatService.class);
        intent.setAction("com.oppo.ota.intent.action.REMOVE_THIRD_APP_ODEX");
        intent.putExtra("odex_ota_version", odexOtaVer);
        context.startService(intent);
    }

    /**
     * Called with (false, false) on recovery and from 6002, and with (true, true) as a retry after
     * an engine error.
     */
    private void prepareABUpdate(boolean isRetry, final boolean clearPayload) {
        // Status 11 and the loading callback come first, so the UI shows loading even when the
        // checks below stop.
        DbHelper.changeUpdateStatus(OTAService.this, 11);
        if (mEntryObserver != null) {
            try {
                mEntryObserver.updateLoading();
            } catch (RemoteException e) {
                OppoLog.e(TAG, "RemoteException error");
            }
        }

        PackageInstallInfo installInfo = DbHelper.getPackageInstallInfo(mContext);
        // Without an install path the attempt ends with status 13, retries set to the maximum,
        // error -1001 to the observer and a fail notification.
        if (installInfo == null || TextUtils.isEmpty(installInfo.path)) {
            OppoLog.e(TAG, "prepareABUpdate installInfo is null");
            DbHelper.changeUpdateStatus(OTAService.this, 13);
            OTAStrategy.setMaxRetryTimes();
            if (mEntryObserver != null) {
                try {
                    mEntryObserver.abUpdateError(-1001);
                } catch (RemoteException e) {
                   OppoLog.e(TAG, "RemoteException error");
                }
            }
            NotificationHelper.getHelper(mContext).notifyABUpdateFail();
            return;
        }
        final String filePath = installInfo.path;
        OppoLog.e(TAG, "prepareABUpdate file = " + filePath);
        // Silent updates use value 60, others 140, for both the engine-user check and the install
        // flag.
        int flag = (OTAStrategy.isSilenceUpdate() ? 60 : 140);
        final int interruptUpdateEngineUserState = ABUpdateUtils.getInterruptUpdateEngineUserResult(
                mContext, flag);
        if (interruptUpdateEngineUserState == -1) {
            OppoLog.e(TAG, "prepareABUpdate interruptUpdateEngineUserState = "
                    + interruptUpdateEngineUserState);
            // A refused retry gives back the attempt counted in onUpdateError; the status stays
            // 11.
            if (isRetry) {
                // false status should not make user loss the retry time
                OTAStrategy.subtractionOneABUpdateTimes();
            }
            return;
        }
        ABUpdateUtils.writeInstallFlag(mContext, flag);
        // Clearing happens synchronously on the calling thread, before the payload thread starts.
        if (clearPayload) {
            mABUpdateManager.clearUpdateEngine();
        }

        SharedPrefHelper.getHelper().getStatusSharedPref().writePref("ab_update_progress", 0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                mABUpdateManager.startPayload(filePath, mABUpdateStateListener);
            }
        }).start();
    }

    /**
     * Receives engine events: progress writes status 12, finalizing 14, success 15, a cloud error
     * 13, a local error 19 and low memory 10. Success, error and low memory unregister the
     * listener.
     */
    private ABUpdateManager.IABUpdateStateListener mABUpdateStateListener = new ABUpdateManager.IABUpdateStateListener() {
        @Override
        public void onProgressUpdated(int progress) {
            OppoLog.e(TAG, "IABUpdateStateListener onProgressUpdated ,progress=" + progress);
            final AbstractSharePref statusSharedPref = SharedPrefHelper.getHelper().getStatusSharedPref();
            // Status 12 and the progress are written on every progress event.
            DbHelper.changeUpdateStatus(OTAService.this, 12);
            statusSharedPref.writePref("ab_update_progress", progress);
            if (statusSharedPref.readBoolean("is_local_update")) {
                // show notification
                NotificationHelper.getHelper(mContext).notifyABUpdateProgress();
            } else {
                // is auto update from cloud
                final boolean isABUpdateAutoUpdate = statusSharedPref.readBoolean("ab_update_auto_update", false);
                OppoLog.e(TAG, "isABUpdateAutoUpdate = " + isABUpdateAutoUpdate);
                // Local installs always show progress; cloud installs only when user-started and
                // not silent.
                if (!isABUpdateAutoUpdate && !OTAStrategy.isSilenceUpdate()) {
                    NotificationHelper.getHelper(mContext).notifyABUpdateProgress();
                }
            }
            if (mEntryObserver != null) {
                try {
                    mEntryObserver.abUpdateProgress(progress);
                } catch (RemoteException e) {
                    OppoLog.e(TAG, "RemoteException error");
                }
            }
        }

        @Override
        public void onUpdateFinalizing(int progress, int status) {
            OppoLog.e(TAG, "IABUpdateStateListener onUpdateFinalizing ,progress=" + progress);
            final AbstractSharePref statusSharedPref = SharedPrefHelper.getHelper().getStatusSharedPref();
            DbHelper.changeUpdateStatus(OTAService.this, 14);
            statusSharedPref.writePref("ab_update_progress", progress);
            // 5: update engine status FINALIZING
            if (status == 5) {
                if (statusSharedPref.readBoolean("is_local_update")) {
                    // is local update
                    NotificationHelper.getHelper(mContext).notifyABUpdateFinalizing();
                } else {
                    // is auto update from cloud
                    final boolean isABUpdateAutoUpdate = statusSharedPref.readBoolean("ab_update_auto_update", false);
                    OppoLog.e(TAG, "isABUpdateAutoUpdate = " + isABUpdateAutoUpdate);
                    if (!isABUpdateAutoUpdate && !OTAStrategy.isSilenceUpdate()) {
                        NotificationHelper.getHelper(mContext).notifyABUpdateFinalizing();
                    }
                }
            }
            if (mEntryObserver != null) {
                try {
                    mEntryObserver.abUpdateFinalizing(progress);
                } catch (RemoteException e) {
                    OppoLog.e(TAG, "RemoteException error");
                }
            }
        }

        @Override
        public void onUpdateFinish(int exitCode) {

        }
        @Override
        public void onUpdateSuccess() {
            // Unregistering first stops further events for this attempt; status 15 makes 6002
            // reboot and blocks new queries.
            OppoLog.e(TAG, "IABUpdateStateListener onUpdateSuccess");
            mABUpdateManager.unRegisterUpdateStateListener(mABUpdateStateListener);
            final AbstractSharePref statusSharedPref = SharedPrefHelper.getHelper().getStatusSharedPref();
            final AbstractSharePref default_pref = SharedPrefHelper.getHelper().getDefaultSharedPref();
            DbHelper.changeUpdateStatus(OTAService.this, 15);
            OTAStrategy.clearInstallNotifyCache();
            boolean isNeedReboot = false;
            default_pref.writePref("is_enterprise_update", false);
            if (statusSharedPref.readBoolean("is_local_update")) {
                // is local update
                isNeedReboot = true;
            } else {
                // is auto update from cloud
                statusSharedPref.writePref("ota_update_type", "ota");
                final boolean isABUpdateAutoUpdate = statusSharedPref.readBoolean("ab_update_auto_update", false);
                OppoLog.e(TAG, "isABUpdateAutoUpdate = " + isABUpdateAutoUpdate);
                // An automatic cloud update reboots through the install intent in the reboot
                // window, which reaches 6002 through 6001 when the strategy allows; outside it, a
                // notification unless silent and a night alarm when allowed. Local and
                // user-started updates ask the user to reboot.
                if (isABUpdateAutoUpdate) {
                    // reboot alarm only if is auto update
                    if (OTAStrategy.isInRebootTime(mContext)) {
                        OppoLog.d(TAG, "Time in 2:00~5:00 send action again");
                        Intent intent = new Intent("oppo.intent.action.OTA_DELAY_AUTO_INSTALL");
                        intent.setPackage("com.oppo.ota");
                        startService(intent);
                    } else {
                        OppoLog.d(TAG, "Time NOT in 2:00~5:00, do not reboot");
                        if (!OTAStrategy.isSilenceUpdate()) {
                            NotificationHelper.getHelper(mContext).notifyInstallNewVersion(true);
                        }
                        // set alarm to trigger reboot
                        if (OTAStrategy.canUpdateAtNight(mContext)) {
                            OTAStrategy.setGlobalAutoInstallPowerOnAlarm(mContext,
                                    "at_night_install_entry");
                        }
                    }
                } else {
                    isNeedReboot = true;
                }
            }
            OppoTrackUtil.getInstance().onUpdateInstallResult(true);

            if (mEntryObserver != null) {
                try {
                    mEntryObserver.abUpdateSuccess();
                } catch (RemoteException e) {
                    OppoLog.e(TAG, "RemoteException error");
                }
            }
            if (isNeedReboot) {
                NotificationHelper.getHelper(mContext).notifyRebootNewVersion();
            }

        }

        @Override
        public void onUpdateError(int errorCode) {
            OppoLog.e(TAG, "IABUpdateStateListener onUpdateError ,errorCode = " + errorCode);
            // Every error stores the code, resets the install flag and reports a failed install.
            AbstractSharePref statusSharedPref = SharedPrefHelper.getHelper().getStatusSharedPref();
            mABUpdateManager.unRegisterUpdateStateListener(mABUpdateStateListener);
            statusSharedPref.writePref("ab_update_error_code", errorCode);
            ABUpdateUtils.resetLastInstallFlag(mContext,
                    ABConstants.UpdateEngineUser.LIST_UPDATE_ENGINE_USER_OTA_NONE_STREAMING);
            OppoTrackUtil.getInstance().onUpdateInstallResult(false);
            if (statusSharedPref.readBoolean("is_local_update")) {
                // is local update
                DbHelper.changeUpdateStatus(OTAService.this, 19);
                // Engine code 60 becomes -104, the code that 11101 handles as low storage, before
                // being stored and sent.
                if (errorCode == 60) {
                    errorCode = -104;
                }
                statusSharedPref.writePref("local_update_failed_error_code", errorCode);
                if (!CommonUtil.isOTAinFront()) {
                    NotificationHelper.getHelper(mContext).notifyABUpdateFail();
                } else {
                    NotificationHelper.getHelper(mContext).cancelNotify();
                }
                if (mEntryObserver != null) {
                    try {
                        mEntryObserver.localUpdateFailed(errorCode);
                    } catch (RemoteException e) {
                        OppoLog.e(TAG, "RemoteException error");
                    }
                }
            } else {
                // Each cloud error counts one attempt; -1001 to -1003 set the count to its maximum
                // before canRetry is checked, so those stop retrying.
                OTAStrategy.addOneABUpdateTimes();
                DbHelper.changeUpdateStatus(OTAService.this, 13);
                switch (errorCode) {
                    case -1003:
                    case -1002:
                    case -1001:
                        OTAStrategy.setMaxRetryTimes();
                        break;
                    default:
                        break;
                }
                if (OTAStrategy.canRetry()) {
                    // A retry clears the engine before starting the payload again.
                    prepareABUpdate(true, true);
                } else {
                    OppoLog.d(TAG, "retry times run out, notify user");
                    if (mEntryObserver != null) {
                        try {
                            mEntryObserver.abUpdateError(errorCode);
                        } catch (RemoteException e) {
                            OppoLog.e(TAG, "RemoteException error");
                        }
                    }
                    if (!OTAStrategy.isSilenceUpdate()) {
                        NotificationHelper.getHelper(mContext).notifyABUpdateFail();
                    }
                }
            }
        }

        @Override
        public void onLowMemory(long preNeedSize) {
            mABUpdateManager.unRegisterUpdateStateListener(mABUpdateStateListener);
            AbstractSharePref statusSharedPref = SharedPrefHelper.getHelper().getStatusSharedPref();
            ABUpdateUtils.resetLastInstallFlag(mContext,
                    ABConstants.UpdateEngineUser.LIST_UPDATE_ENGINE_USER_OTA_NONE_STREAMING);
            OppoLog.e(TAG, "IABUpdateStateListener onLowMemory ,needSpace = " + preNeedSize
                + ", availableSpace = " + FileManager.getAvailableSize(FileManager.getOtaDownloadPath()));
            // Local installs need the engine space plus the copied package. Example: 500 MB needed
            // and a 2,000 MB package store 2,500 MB; cloud installs store the engine figure only.
            if (statusSharedPref.readBoolean("is_local_update")) {
                long pkgSize = statusSharedPref.readLong("local_pkg_size");
                long needSpace = preNeedSize + pkgSize;
                statusSharedPref.writePref("ab_update_free_memory_size", needSpace);
                DbHelper.changeUpdateStatus(OTAService.this, 10);
                if (!CommonUtil.isOTAinFront()) {
                    NotificationHelper.getHelper(mContext).notifyABUpdateLowMemory();
                } else {
                    NotificationHelper.getHelper(mContext).cancelNotify();
                }
                if (mEntryObserver != null) {
                    try {
                        mEntryObserver.abUpdateLowMemory();
                    } catch (RemoteException e) {
                        OppoLog.e(TAG, "RemoteException error");
                    }
                }
            } else {
                statusSharedPref.writePref("ab_update_free_memory_size", preNeedSize);
                DbHelper.changeUpdateStatus(OTAService.this, 10);
                if (!CommonUtil.isOTAinFront()) {
                    NotificationHelper.getHelper(mContext).notifyABUpdateLowMemory();
                } else {
                    NotificationHelper.getHelper(mContext).cancelNotify();
                }
                if (mEntryObserver != null) {
                    try {
                        mEntryObserver.abUpdateLowMemory();
                    } catch (RemoteException e) {
                        OppoLog.e(TAG, "RemoteException error");
                    }
                }
            }
        }
    };

}
