/*
 * Posts, replaces and cancels the update app's status bar notifications for finding, downloading,
 * installing and rebooting into a new version, through one process-wide instance that owns the
 * NotificationManager. The constructor creates three channels if they are missing. Most posting
 * methods start a new Notification.Builder and use the default-importance channel when
 * CommonUtil.isOTAinFront() is true, otherwise the high-importance one. They resolve the main
 * entry action to an explicit activity intent and post under NOTIFY_SHARE_ID, so each new state
 * replaces the last. Download progress, AB install progress and AB finalizing reuse cached
 * builders between calls. cancelNotify clears the download and finalizing builders.
 */
package com.oppo.ota.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.oppo.ota.R;
import com.oppo.ota.db.AbstractSharePref;
import com.oppo.ota.db.DbHelper;
import com.oppo.ota.db.SharedPrefHelper;
import com.oppo.ota.otaTracker.NearmeUpdateUtil;
import com.oppo.ota.strategy.OTAStrategy;

/**
 * Singleton reached through getHelper. Every notification that reflects the update's state shares
 * NOTIFY_SHARE_ID, so only one of them is visible at a time. NOTIFY_UPGRADE_ID and
 * NOTIFY_SYSTEM_OPTIMIZATION_ID are used for notices that must sit beside it.
 */
public class NotificationHelper {
    private static final String TAG = "NotificationHelper";
    public static final int NOTIFY_ID = 88766;
    /**
     * Flag values for notifyAction. Its switch handles only FLAG_UPDATE_FAILED, FLAG_DOWNLOADING,
     * FLAG_DOWNLOAD_NETWORK_ERROR, FLAG_DOWNLOAD_FAILED, FLAG_DOWNLOAD_FAILED_NO_SPACE and
     * FLAG_UPDATE_FAILED_FILE_DEL. Passing any other constant here to it throws
     * IllegalArgumentException.
     */
    public static final int FLAG_DOWNLOAD_SUCCESS = 0;
    public static final int FLAG_DOWNLOAD_PAUSE = 2;
    public static final int FLAG_UPDATE_SUCCESS = 3;
    public static final int FLAG_UPDATE_FAILED = 4;
    public static final int FLAG_EXIST_NEW_VERSION = 5;
    public static final int FLAG_UNCOMMPLEMENT_TASK = 6;
    public static final int FLAG_DOWNLOADING = 7;
    public static final int FLAG_DOWNLOAD_NETWORK_ERROR = 8;
    public static final int FLAG_DOWNLOAD_FAILED = 9;
    public static final int FLAG_DOWNLOAD_FAILED_NO_SPACE = 10;
    public static final int FLAG_UPDATE_FAILED_NO_SPACE = 41;
    public static final int FLAG_UPDATE_FAILED_FILE_DEL = 42;
    /**
     * Maximum value passed to setProgress, so every percent shown on a progress bar runs from 0 to
     * this value.
     */
    private static final int ONE_HUNDRED = 100;
    /**
     * Request codes that keep PendingIntents apart. Android matches PendingIntents by request code
     * plus Intent.filterEquals, which ignores extras. Content and button intents aimed at the same
     * activity therefore need different codes, or FLAG_CANCEL_CURRENT would cancel one when the
     * other is created.
     */
    private static final int REQUEST_CODE_ONE = 1;
    private static final int REQUEST_CODE_TWO = 2;
    private static final int REQUEST_CODE_THREE = 3;
    private static final int REQUEST_CODE_FOUR = 4;

    /**
     * NOTIFY_SHARE_ID is used by nearly every state notification below. NOTIFY_UPGRADE_ID is used
     * only by notifyAppointmentEntry, so that notice can coexist with the state notification.
     */
    public static final int NOTIFY_SHARE_ID = 1987922;
    public static final int NOTIFY_UPGRADE_ID = 1987923;
    /**
     * Values of the BUTTON_CLICK extra put on action intents, so the opened activity can tell
     * which button was pressed.
     */
    private static final String DOWNLOAD_STOP = "download_stop";
    /**
     * Channel ids. The constructor creates them with high, default and none importance, in that
     * order.
     */
    public static final String OTA_NOTIFY_CHANNEL_ID = "ota_notify_new_channel_id";
    public static final String OTA_NOTIFY_CHANNEL_DEFAULT_ID = "ota_notify_new_channel_default_id";
    public static final String OTA_NOTIFY_CHANNEL_NONE_ID = "ota_notify_new_channel_none_id";
    private static final String START_DOWNLOAD = "download_right_now";
    private static final String START_INSTALL = "install_right_now";
    private static final String DOWNLOAD_RETRY = "download_retry";
    public static final String FROM_NOTI_INSTALL_FLAG = "flagInstall";
    /**
     * Boolean extra set on some content intents: the update-found notifications and the
     * FLAG_UPDATE_FAILED case of notifyAction.
     */
    private static final String NOTIFY_EXTRA = "notify_extra";
    private static final String BUTTON_CLICK = "button_click";
    /**
     * Context given to the first getHelper call. It is kept for the whole life of the singleton.
     */
    private Context mContext;
    private NotificationManager mNotificationManager;
    private Notification mNotification;
    /**
     * Volatile so that double-checked locking in getHelper never shows another thread a partly
     * built instance.
     */
    private static volatile NotificationHelper sHelper = null;
    private Bitmap mLargeicon;
    /**
     * Cached builder for the downloading notification. notifyProgress creates it lazily and only
     * updates its progress afterwards, and cancelNotify sets it back to null.
     */
    private Notification.Builder mDownloadingNotifyBuilder;
    /**
     * Separate id so the five-minute system optimization notice does not replace the shared update
     * notification.
     */
    public static final int NOTIFY_SYSTEM_OPTIMIZATION_ID = 138;
    public static final String LOCAL_UPDATE_VIEW_DETAILS = "local_update_view_details";

    public static final String LOCAL_UPDATE_LOW_MEMORY_VIEW_DETAILS =
            "local_update_low_memory_view_details";
    public static final String AB_UPDATE_RETRY = "ab_update_retry";
    /**
     * Cached builders for AB install progress and finalizing. Like the download builder, each is
     * created on first use and then reused.
     */
    private Notification.Builder mABUpdateNotifyBuilder;
    private Notification.Builder mABUpdateFinalizingBuilder;

    /**
     * Double-checked locking: the unsynchronized read keeps later calls cheap, and the second
     * check inside the lock stops two threads from each building an instance. Only the context
     * passed on the very first call is used. Later arguments are ignored.
     */
    public static NotificationHelper getHelper(Context context) {
        if (null == sHelper) {
            synchronized (NotificationHelper.class) {
                if (null == sHelper) {
                    sHelper = new NotificationHelper(context);
                }
            }
        }
        return sHelper;
    }

    /**
     * Gets the NotificationManager and makes sure all three channels exist. Channels are looked up
     * first and created only when absent. Once the app has created a channel, its importance
     * cannot be raised again by code, so recreating it would not change anything.
     */
    private NotificationHelper(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Legacy Notification object given the system download icon. The posting methods below
        // build their own notifications with Notification.Builder.
        mNotification = new Notification();
        mNotification.icon = android.R.drawable.stat_sys_download;
        NotificationChannel oppoNewChannel = mNotificationManager.getNotificationChannel(OTA_NOTIFY_CHANNEL_ID);
        NotificationChannel oppoNewChannelDefault = mNotificationManager.getNotificationChannel(OTA_NOTIFY_CHANNEL_DEFAULT_ID);
        NotificationChannel oppoNewChannelNone = mNotificationManager.getNotificationChannel(OTA_NOTIFY_CHANNEL_NONE_ID);
        if (oppoNewChannel == null) {
            CharSequence name = mContext.getResources().getText(R.string.channel_name);
            // High importance for the main channel, used when the update UI is not in front so the
            // notice can pop up.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(OTA_NOTIFY_CHANNEL_ID, name, importance);
            mNotificationManager.createNotificationChannel(channel);
        }
        if (oppoNewChannelDefault == null) {
            CharSequence name = mContext.getResources().getText(R.string.install_notice_middle);
            // Default importance, used while the update UI is in front so the notice appears
            // without a heads-up.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(OTA_NOTIFY_CHANNEL_DEFAULT_ID, name, importance);
            mNotificationManager.createNotificationChannel(channel);
        }
        if (oppoNewChannelNone == null) {
            CharSequence name = mContext.getResources().getText(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_NONE;
            NotificationChannel channel = new NotificationChannel(OTA_NOTIFY_CHANNEL_NONE_ID, name, importance);
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Announces that a new version is available and offers a download button. It returns silently,
     * with no alarm set, when reminders are disabled, when a big version lacks space, or when the
     * entry activity cannot be resolved. The flag argument is not read.
     */
    public void notifyNewVersionUpdate(int flag) {
        if (OTAStrategy.isDownloadAndInstallRemindDisabled(mContext)) {
            OppoLog.d(TAG, "notifyNewVersionUpdate false, has disable download and install remind");
            return;
        }

        // Checked before anything is built, so a low-space big version posts nothing and cancels
        // nothing.
        if (OTAStrategy.isBigVersionNotHasEnoughSpace(mContext)) {
            OppoLog.d(TAG, "notifyNewVersionUpdate false, "
                    + "big version upgrade and not has enough space");
            return;
        }

        OppoLog.d(TAG, "notify New Version Update!");
        Notification.Builder mBuilder = new Notification.Builder(mContext);
        String newVersionName = getNewVersionName(mContext);
        // Turns the stored version name into display text with the current build's prefix. For
        // example, a DISPLAY of "Foo_1.0" and a new name of "Bar_2.0" give "Foo_2.0".
        newVersionName = getNewVersionShowStr(newVersionName);
        mBuilder.setSmallIcon(R.drawable.notice_logo)
                .setContentTitle(mContext.getResources().getText(R.string.notice_string_update))
                .setContentText(newVersionName);
        mBuilder.setPriority(Notification.PRIORITY_HIGH);
        // The same channel choice appears in almost every method: the default channel while the
        // update UI is in front, the high channel otherwise.
        if (CommonUtil.isOTAinFront()) {
            mBuilder.setChannelId(OTA_NOTIFY_CHANNEL_DEFAULT_ID);
        } else {
            mBuilder.setChannelId(OTA_NOTIFY_CHANNEL_ID);
        }
        Intent intent = new Intent("com.oppo.ota.MAIN");
        // Resolves the implicit main action to an explicit component. A null result means there is
        // no entry activity, and the method stops before posting.
        intent = CommonUtil.getActivityExplicitIntent(mContext, intent);
        if (null == intent) {
            OppoLog.d(TAG, "entry ui is not exist!!");
            return;
        }

        // Copied so the flags and extras added here do not leak into the button intent built from
        // the same base below.
        Intent notifyIntent = new Intent(intent);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        notifyIntent.putExtra(NOTIFY_EXTRA, true);
        notifyIntent.putExtra("launch_from", 4);
        // From Android 12 (S) on, every PendingIntent must state its mutability, so FLAG_IMMUTABLE
        // is added there. FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same key,
        // so stale extras are never delivered.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                mContext,
                REQUEST_CODE_ONE,
                notifyIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                        (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
                        PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
        // Broadcast sent when the user swipes the notification away. setPackage keeps delivery
        // inside this app, and it carries the same launch_from value as the content intent.
        final Intent onDeleteIntent = new Intent("oppo.intent.action.OTA_NOTIFICATION_DELETED");
        onDeleteIntent.setPackage("com.oppo.ota");
        onDeleteIntent.putExtra("launch_from", 4);
        // Reuses REQUEST_CODE_ONE without clashing with the content intent, because broadcast and
        // activity PendingIntents are kept separately.
        PendingIntent onDeletePendingIntent = PendingIntent.getBroadcast(
                mContext,
                REQUEST_CODE_ONE,
                onDeleteIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                        (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
                        PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setDeleteIntent(onDeletePendingIntent);

        // CLEAR_TOP with SINGLE_TOP delivers the tap to an existing instance of the entry activity
        // through onNewIntent, instead of stacking a new one. Request code 0 keeps this intent
        // apart from the content intent's code 1.
        Intent startDownloadIntent = new Intent(intent);
        startDownloadIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startDownloadIntent.putExtra(BUTTON_CLICK, START_DOWNLOAD);
        PendingIntent startDownloadPendingIntent = PendingIntent.getActivity(
                mContext,
                0,
                startDownloadIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                        (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
                        PendingIntent.FLAG_CANCEL_CURRENT);
        Notification.Action.Builder notifyActionBuilder = new Notification.Action.Builder(null,
                mContext.getResources().getText(R.string.notice_button_update),
                startDownloadPendingIntent);
        mBuilder.addAction(notifyActionBuilder.build());
        Notification notification =  mBuilder.build();
        OppoLog.d(TAG, "notifyNewVersionUpdate notification.flags = " + notification.flags);
        // Added after build() so tapping the body removes the notification. The logs before and
        // after show the flag word changing.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        OppoLog.d(TAG, "notifyNewVersionUpdate add FLAG_AUTO_CANCEL notification.flags = " + notification.flags);
        mNotificationManager.notify(NOTIFY_SHARE_ID, notification);
        // Scheduled only after a successful post, so every early return above leaves the download
        // reminder alarm untouched.
        OTAStrategy.setDownloadDelayTimeAlarm(mContext);
    }

    /**
     * Same notification as notifyNewVersionUpdate, but with no swipe-away broadcast, no
     * launch_from extra and no delay alarm. Reminder and space checks still apply.
     */
    public void forceNotifyNewVersionUpdate() {
        if (OTAStrategy.isDownloadAndInstallRemindDisabled(mContext)) {
            OppoLog.d(TAG, "forceNotifyNewVersionUpdate false,"
                                    + " has disable download and install remind");
            return;
        }

        if (OTAStrategy.isBigVersionNotHasEnoughSpace(mContext)) {
            OppoLog.d(TAG, "forceNotifyNewVersionUpdate false, "
                    + "big version upgrade and not has enough space");
            return;
        }

        OppoLog.d(TAG, "force notify NewVersion Update!");
        Notification.Builder mBuilder = new Notification.Builder(mContext);
        String newVersionName = getNewVersionName(mContext);
        newVersionName = getNewVersionShowStr(newVersionName);
        mBuilder.setSmallIcon(R.drawable.notice_logo)
                .setContentTitle(mContext.getResources().getText(R.string.notice_string_update))
                .setContentText(newVersionName);
        mBuilder.setPriority(Notification.PRIORITY_HIGH);
        if (CommonUtil.isOTAinFront()) {
            mBuilder.setChannelId(OTA_NOTIFY_CHANNEL_DEFAULT_ID);
        } else {
            mBuilder.setChannelId(OTA_NOTIFY_CHANNEL_ID);
        }
        Intent intent = new Intent("com.oppo.ota.MAIN");
        intent = CommonUtil.getActivityExplicitIntent(mContext, intent);
        if (null == intent) {
            OppoLog.d(TAG, "entry ui is not exist!!");
            return;
        }

        Intent notifyIntent = new Intent(intent);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        notifyIntent.putExtra(NOTIFY_EXTRA, true);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                mContext,
                REQUEST_CODE_ONE,
                notifyIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                        (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
                        PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
        Intent startDownloadIntent = new Intent(intent);
        startDownloadIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startDownloadIntent.putExtra(BUTTON_CLICK, START_DOWNLOAD);
        PendingIntent startDownloadPendingIntent = PendingIntent.getActivity(
                mContext,
                0,
                startDownloadIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                        (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
                        PendingIntent.FLAG_CANCEL_CURRENT);
        Notification.Action.Builder notifyActionBuilder = new Notification.Action.Builder(null,
                mContext.getResources().getText(R.string.notice_button_update),
                startDownloadPendingIntent);
        mBuilder.addAction(notifyActionBuilder.build());
        Notification notification =  mBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(NOTIFY_SHARE_ID, notification);
    }

    /**
     * Posts or withdraws the install-now notice and, in most paths, reschedules the next reminder.
     * isAlarmTriggered tells a periodic reminder apart from a direct call.
     */
    public void notifyInstallNewVersion(boolean isAlarmTriggered) {
        ContentResolver contentResolver = mContext.getContentResolver();
        int nightUpdateValue = Settings.Global.getInt(contentResolver, "can_update_at_night", 0);
        int serverFlag = CommonUtil.getAutoInstallFlagFromServer(mContext);
        // Bitwise AND of the night-update setting and the server flag. For example, 1 & 1 = 1
        // cancels the notice, and 1 & 0 = 0 falls through to the strategy check. A value such as 2
        // & 3 = 2 matches neither 1 nor 0, so strategyAllowNotify stays false.
        int flag = nightUpdateValue & serverFlag;
        OppoLog.d(TAG, "notifyInstallNewVersion alarmTriggered:"
                          + isAlarmTriggered + ", nightUpdateFlags:" + flag);

        boolean strategyAllowNotify = false;
        // Each suppressing branch also cancels NOTIFY_SHARE_ID, so no earlier install or update
        // notice is left on screen.
        if (flag == 1) {
            OppoLog.d(TAG, "notifyInstallNewVersion false, night update switch is on");
            mNotificationManager.cancel(NOTIFY_SHARE_ID);
        } else if (OTAStrategy.isDownloadAndInstallRemindDisabled(mContext)) {
            OppoLog.d(TAG, "notifyInstallNewVersion false, "
                            + " has disable download and install remind");
            mNotificationManager.cancel(NOTIFY_SHARE_ID);
        } else if (OTAStrategy.isBigVersionNotHasEnoughSpace(mContext)) {
            OppoLog.d(TAG, "notifyInstallNewVersion false, "
                            + "big version upgrade and not has enough space");
            mNotificationManager.cancel(NOTIFY_SHARE_ID);
            // The low-storage report goes out only while the install reminder count is below its
            // maximum, so it is not repeated without end.
            if (!OTAStrategy.reachInstallNotifyMaxCount(mContext)) {
                NearmeUpdateUtil.sendNearmeLowStorageStrategy(mContext,7);
            }
        } else {
            if (flag == 0) {
                strategyAllowNotify = OTAStrategy.checkShowOtaInstallNotification(mContext);
            }
            OppoLog.d(TAG, "notifyInstallNewVersion "
                                + "strategyAllowNotify:" + strategyAllowNotify);

            // Direct calls always post. Alarm-driven calls post only when the strategy allowed it,
            // which happens only when the combined flag is 0.
            if (!isAlarmTriggered || strategyAllowNotify) {
                Notification notification = buildInstallNewVersionNotification();
                if (null == notification) {
                    // Returning here skips the alarm rescheduling below, so a missing entry
                    // activity ends the reminder cycle for this call.
                    return;
                }
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                mNotificationManager.notify(NOTIFY_SHARE_ID, notification);
            }
        }
        // Runs after every branch, including the cancelling ones. Direct calls always reschedule.
        // Alarm calls reschedule until the install notify count reaches its maximum.
        if (!isAlarmTriggered || !OTAStrategy.reachInstallNotifyMaxCount(mContext)) {
            OTAStrategy.setInstallDelayTimeAlarm(mContext);
        }
    }

    /**
     * Builds the install-now notification without posting it. It returns null when the entry
     * activity cannot be resolved, and the caller treats that as "post nothing".
     */
    private Notification buildInstallNewVersionNotification() {
        Notification.Builder mBuilder = new Notification.Builder(mContext);
        String newVersionName = getNewVersionName(mContext);
        newVersionName = getNewVersionShowStr(newVersionName);
        mBuilder.setSmallIcon(R.drawable.notice_logo)
                .setContentTitle(mContext.getResources().getText(R.string.notice_string_install))
                .setContentText(newVersionName);
        mBuilder.setPriority(Notification.PRIORITY_HIGH);
        if (CommonUtil.isOTAinFront()) {
            mBuilder.setChannelId(OTA_NOTIFY_CHANNEL_DEFAULT_ID);
        } else {
            mBuilder.setChannelId(OTA_NOTIFY_CHANNEL_ID);
        }
        Intent intent = new Intent("com.oppo.ota.MAIN");
        intent = CommonUtil.getActivityExplicitIntent(mContext, intent);
        if (null == intent) {
            OppoLog.d(TAG, "buildInstallNewVersionNotification entry ui is not exist!!");
            return null;
        }

        Intent notifyIntent = new Intent(intent);
        // NEW_TASK with launch_from 2 marks install-notice launches. The content intent uses
        // REQUEST_CODE_THREE, the install button uses REQUEST_CODE_TWO, so their extras do not
        // overwrite each other.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notifyIntent.putExtra("launch_from", 2);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                mContext,
                REQUEST_CODE_THREE,
                notifyIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                        (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
                        PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(pendingIntent);

        final Intent onDeleteIntent = new Intent("oppo.intent.action.OTA_NOTIFICATION_DELETED");
        onDeleteIntent.setPackage("com.oppo.ota");
        onDeleteIntent.putExtra("launch_from", 2);
        PendingIntent onDeletePendingIntent = PendingIntent.getBroadcast(
                mContext,
                REQUEST_CODE_THREE,
                onDeleteIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                        (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
                        PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setDeleteIntent(onDeletePendingIntent);

        Intent startInstallIntent = new Intent(intent);
        startInstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startInstallIntent.putExtra(BUTTON_CLICK, START_INSTALL);
        PendingIntent startInstallPendingIntent = PendingIntent.getActivity(
                mContext,
                REQUEST_CODE_TWO,
                startInstallIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                        (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
                        PendingIntent.FLAG_CANCEL_CURRENT);
        Notification.Action.Builder notifyActionBuilder = new Notification.Action.Builder(null,
                mContext.getResources().getText(R.string.notice_button_install),
                startInstallPendingIntent);
        mBuilder.addAction(notifyActionBuilder.build());
        return mBuilder.build();
    }

    /**
     * Shows a text-only notice with no tap action under its own id. setTimeoutAfter(300000) makes
     * the system remove it after 300000 ms, which is five minutes.
     */
    public void notifySystemOptimization() {
        OppoLog.d(TAG, "CrossVersion NotificationHelper::notifySystemOptimization");
        Notification.Builder mBuilder = new Notification.Builder(mContext);
        mBuilder.setSmallIcon(R.drawable.notice_logo)
            .setContentText(mContext.getString(R.string.notify_system_optimization))
            .setPriority(Notification.PRIORITY_HIGH)
            .setTimeoutAfter(300000);
        if (CommonUtil.isOTAinFront()) {
            mBuilder.setChannelId(OTA_NOTIFY_CHANNEL_DEFAULT_ID);
        } else {
            mBuilder.setChannelId(OTA_NOTIFY_CHANNEL_ID);
        }
        Notification notification = mBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(NOTIFY_SYSTEM_OPTIMIZATION_ID, notification);
    }

    /**
     * Removes only the optimization notice. The shared update notification is left alone.
     */
    public void cancelSystemOptimization() {
        OppoLog.d(TAG, "CrossVersion NotificationHelper::cancelSystemOptimization");
        if(mNotificationManager != null)
            mNotificationManager.cancel(NOTIFY_SYSTEM_OPTIMIZATION_ID);
    }

    /**
     * Posts the congratulation notice after an upgrade. The body is the success prefix string
     * followed by upgradedVersion. If upgradedVersion is null or empty, the current display
     * version is used instead.
     */
    public void notifyInstallSuccess(String upgradedVersion) {
        OppoLog.d(TAG, "NotificationHelper notifyInstallSuccess version name = " + upgradedVersion);
        Notification.Builder mBuilder = new Notification.Builder(mContext);
        mBuilder.setSmallIcon(R.drawable.notice_logo);
        mBuilder.setContentTitle(mContext.getString(R.string.notify_success_congrate));
        if (!TextUtils.isEmpty(upgradedVersion)) {
            String prefixName = Build.DISPLAY;
            if (prefixName.indexOf('_') >= 0) {
                prefixName = prefixName.substring(0, prefixName.indexOf('_'));
            }
            // For example, an upgradedVersion of "X_2.0" shows the prefix string directly followed
            // by "X_2.0", with nothing between them.
            mBuilder.setContentText(mContext.getString(R.string.notify_success_pre) + upgradedVersion);
        } else {
            mBuilder.setContentText(mContext.getString(R.string.notify_success_pre) + getCurrentColorOsVersionString());
        }
        mBuilder.setPriority(Notification.PRIORITY_HIGH);
        if (CommonUtil.isOTAinFront()) {
            mBuilder.setChannelId(OTA_NOTIFY_CHANNEL_DEFAULT_ID);
        } else {
            mBuilder.setChannelId(OTA_NOTIFY_CHANNEL_ID);
        }
        Intent intent = new Intent("com.oppo.ota.MAIN");
        intent = CommonUtil.getActivityExplicitIntent(mContext, intent);
        if (null == intent) {
            OppoLog.d(TAG, "entry ui is not exist!!");
            return;
        }

        Intent notifyIntent = new Intent(intent);
        // SINGLE_TOP reuses the entry activity if it is already on top. Request code 0 with
        // FLAG_CANCEL_CURRENT replaces any earlier code-0 content intent.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                mContext,
                0,
                notifyIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                        (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
                        PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
        Notification notification =  mBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(NOTIFY_SHARE_ID, notification);
    }

    /**
     * Asks the user to reboot into the installed version, with a button that starts the reboot
     * service. FLAG_NO_CLEAR keeps it through "clear all", and it has no auto-cancel.
     */
    public void notifyRebootNewVersion() {
        String title = mContext.getString(R.string.vab_notification_notify_reboot);
        String buttonText = mContext.getString(R.string.vab_notification_notify_reboot_button);

        Notification.Builder mBuilder = new Notification.Builder(mContext);
        mBuilder.setSmallIcon(R.drawable.notice_logo)
                .setContentTitle(title)
                .setContentText(null);


        mBuilder.setPriority(Notification.PRIORITY_HIGH);
        if (CommonUtil.isOTAinFront()) {
            mBuilder.setChannelId(OTA_NOTIFY_CHANNEL_DEFAULT_ID);
        } else {
            mBuilder.setChannelId(OTA_NOTIFY_CHANNEL_ID);
        }
        Intent intent = new Intent("com.oppo.ota.MAIN");
        intent = CommonUtil.getActivityExplicitIntent(mContext, intent);
        if (null == intent) {
            OppoLog.d(TAG, "buildInstallNewVersionNotification entry ui is not exist!!");
            return;
        }

        Intent notifyIntent = new Intent(intent);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notifyIntent.setPackage("com.oppo.ota");
        PendingIntent pendingIntent = PendingIntent.getActivity(
                mContext,
                REQUEST_CODE_THREE,
                notifyIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                        (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
                        PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
        // The reboot button is added only when its label string was found.
        if (null != buttonText) {
            Intent rebootIntent = new Intent("oppo.intent.action.OTA_REBOOT_NOW");
            rebootIntent = CommonUtil.getServiceExplicitIntent(mContext, rebootIntent);
            // A service PendingIntent, so pressing the button starts the reboot action without
            // opening UI. Before Android 12 it passes flags 0, which lets an existing matching
            // PendingIntent be reused as is.
            PendingIntent actionPendingIntent = PendingIntent.getService(
                    mContext,
                    0,
                    rebootIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                            (PendingIntent.FLAG_IMMUTABLE) :
                            0);

            Notification.Action.Builder notifyActionBuilder =
                new Notification.Action.Builder(null, buttonText, actionPendingIntent);

            mBuilder.addAction(notifyActionBuilder.build());
        }

        Notification notification =  mBuilder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR;
        mNotificationManager.notify(NOTIFY_SHARE_ID, notification);
    }

    /**
     * Joins the current build's product prefix with the new version's suffix. For example, DISPLAY
     * "Foo_1.0" and new name "Bar_2.0" give "Foo" + "_2.0" = "Foo_2.0". A DISPLAY with no
     * underscore gives "_2.0", and a new name with no underscore gives just "Foo". A null or empty
     * name returns "".
     */
    private String getNewVersionShowStr(String newVersionName) {
        String newVersionPrefix = "";
        if (newVersionName == null || newVersionName.isEmpty()) {
            return newVersionPrefix;
        } else {
            // The prefix is everything before the first underscore of Build.DISPLAY. It stays
            // empty when there is none.
            if (Build.DISPLAY.indexOf('_') >= 0) {
                newVersionPrefix = Build.DISPLAY.substring(0, Build.DISPLAY.indexOf('_'));
            }
            // On exp builds the prefix is passed through CommonUtil.changeProductNameExp before
            // the suffix is appended.
            if (CommonUtil.isExp()) {
                newVersionPrefix = CommonUtil.changeProductNameExp(newVersionPrefix);
            }
            // The suffix starts at the new name's first underscore and keeps that underscore.
            if (newVersionName.indexOf('_') > -1) {
                newVersionPrefix = newVersionPrefix + newVersionName.substring(
                        newVersionName.indexOf('_'));
            }
        }
        return newVersionPrefix;
    }

    /**
     * Full Build.DISPLAY, converted by CommonUtil.changeCurrentVersionExp on exp builds. It is
     * used when no upgraded version name is given.
     */
    private String getCurrentColorOsVersionString() {
        String mDisplayText = Build.DISPLAY;
        if (CommonUtil.isExp()) {
            mDisplayText = CommonUtil.changeCurrentVersionExp(mDisplayText);
        }
        return mDisplayText;
    }

    /**
     * Reads the version name of the stored update info from DbHelper. The result may be null or
     * empty, which getNewVersionShowStr turns into "".
     */
    private String getNewVersionName(Context context) {
        String newVersionName;
        newVersionName = DbHelper.getOTAUpdateInfo(context).versionName;
        return newVersionName;
    }

    /**
     * Fills the cached downloading builder once: ongoing, alert once, stop button. The title and
     * version text are fixed here, so a new version name appears only after cancelNotify clears
     * the cache. If the entry activity is missing, the builder stays with only icon, ticker and
     * channel.
     */
    private void initDownloadingNotificationBuilder() {
        mDownloadingNotifyBuilder = new Notification.Builder(mContext);
        OppoLog.d(TAG, "NotificationHelper initDownloadingNotification");
        mDownloadingNotifyBuilder.setSmallIcon(R.drawable.notice_logo)
                .setTicker(mContext.getString(R.string.update_package));
        if (CommonUtil.isOTAinFront()) {
            mDownloadingNotifyBuilder.setChannelId(OTA_NOTIFY_CHANNEL_DEFAULT_ID);
        } else {
            mDownloadingNotifyBuilder.setChannelId(OTA_NOTIFY_CHANNEL_ID);
        }
        Intent intent = new Intent("com.oppo.ota.MAIN");
        intent = CommonUtil.getActivityExplicitIntent(mContext, intent);
        if (null == intent) {
            OppoLog.d(TAG, "entry ui is not exist!!");
            return;
        }

        Intent notifyIntent = new Intent(intent);
        // The timestamp is captured once at init, so the shown time stays at the start of the
        // download rather than following each progress update.
        mDownloadingNotifyBuilder.setWhen(System.currentTimeMillis());
        mDownloadingNotifyBuilder.setOngoing(true);
        // setOnlyAlertOnce stops each progress update from sounding or popping up again.
        mDownloadingNotifyBuilder.setOnlyAlertOnce(true);
        mDownloadingNotifyBuilder.setPriority(Notification.PRIORITY_HIGH);
        mDownloadingNotifyBuilder.setContentIntent(PendingIntent.getActivity(
                    mContext,
                    0,
                    notifyIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                    (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
                    PendingIntent.FLAG_CANCEL_CURRENT))
               .setContentTitle(mContext.getString(R.string.notice_string_downloading))
               .setContentText(getNewVersionShowStr(getNewVersionName(mContext)));
        Intent intentStop = new Intent(intent);
        intentStop.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentStop.putExtra(BUTTON_CLICK, DOWNLOAD_STOP);
        // REQUEST_CODE_TWO keeps the stop button's DOWNLOAD_STOP extra apart from the content
        // intent on code 0.
        PendingIntent pendingIntentStop = PendingIntent.getActivity(
                mContext,
                REQUEST_CODE_TWO,
                intentStop,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                        (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
                        PendingIntent.FLAG_CANCEL_CURRENT);
        Notification.Action.Builder notifyActionBuilder = new Notification.Action.Builder(null,
                mContext.getResources().getText(R.string.button_stop),
                pendingIntentStop);
        mDownloadingNotifyBuilder.addAction(notifyActionBuilder.build());
    }

    /**
     * Updates the shared notification with the current download percent, building the cached
     * builder on the first call. When totalSize is 0 the progress bar is left as it was, or absent
     * on the first call, and the notification is still posted.
     */
    public void notifyProgress() {
        OppoLog.d(TAG, "NotificationHelper notifyProgress");
        if (mDownloadingNotifyBuilder == null) {
            initDownloadingNotificationBuilder();
        }
        long downloadSize = DbHelper.getDownloadedSize(mContext);
        long totalSize = DbHelper.getTotalSize(mContext);

        if (totalSize != 0) {
            // Multiplying by 1.0f makes this float division; long division would give 0 for any
            // partial download. The cast truncates. For example, 30 of 120 gives 0.25 × 100 = 25,
            // and 999 of 1000 gives 99.
            int percent = (int)(100 * (downloadSize * 1.0f / totalSize));
            try {
                OppoLog.d(TAG, "[" + downloadSize + "] / ["
                                    + totalSize + "] updateProgress percent=" + percent);
                mDownloadingNotifyBuilder.setProgress(ONE_HUNDRED, percent, false);
                mDownloadingNotifyBuilder.setOnlyAlertOnce(true);
            } catch (Exception e) {
                OppoLog.i(TAG, "updateProgress percent= " + e.toString());
            }
        }
        Notification notification =  mDownloadingNotifyBuilder.build();
        // FLAG_NO_CLEAR together with setOngoing keeps the progress visible until code replaces or
        // cancels it.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        mNotificationManager.notify(NOTIFY_SHARE_ID, notification);
    }

    /**
     * Replaces the progress notice with a paused one carrying a continue button. It is built fresh
     * each time and does not touch mDownloadingNotifyBuilder, so a later notifyProgress call swaps
     * the cached progress notice back in under the same id.
     */
    public void notifyDownloadStop() {
        OppoLog.d(TAG, "NotificationHelper notifyDownloadStop");
        Notification.Builder mBuilder = new Notification.Builder(mContext);
        mBuilder.setSmallIcon(R.drawable.notice_logo);

        if (CommonUtil.isOTAinFront()) {
            mBuilder.setChannelId(OTA_NOTIFY_CHANNEL_DEFAULT_ID);
        } else {
            mBuilder.setChannelId(OTA_NOTIFY_CHANNEL_ID);
        }
        Intent intent = new Intent("com.oppo.ota.MAIN");
        intent = CommonUtil.getActivityExplicitIntent(mContext, intent);
        if (null == intent) {
            OppoLog.d(TAG, "entry ui is not exist!!");
            return;
        }

        Intent notifyIntent = new Intent(intent);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setOngoing(true);
        mBuilder.setPriority(Notification.PRIORITY_HIGH);
        mBuilder.setContentIntent(PendingIntent.getActivity(
                    mContext,
                    0,
                    notifyIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                            (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
                            PendingIntent.FLAG_CANCEL_CURRENT))
                .setContentTitle(mContext.getString(R.string.notice_string_second_download_pause));
        long downloadSize = DbHelper.getDownloadedSize(mContext);
        long totalSize = DbHelper.getTotalSize(mContext);

        if (totalSize != 0) {
            // Same percent formula as notifyProgress. With totalSize 0 the paused notice shows no
            // bar at all.
            int percent = (int) (100 * (downloadSize * 1.0f / totalSize));
            try {
                OppoLog.d(TAG, "[" + downloadSize + "] / ["
                        + totalSize + "] updateProgress percent=" + percent);
                mBuilder.setProgress(ONE_HUNDRED, percent, false);
            } catch (Exception e) {
                OppoLog.i(TAG, "updateProgress percent= " + e.toString());
            }
        }
        Intent intentRight = new Intent(intent);
        intentRight.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The continue button sends START_DOWNLOAD on REQUEST_CODE_TWO. FLAG_CANCEL_CURRENT
        // replaces any earlier code-2 intent, such as the stop button's.
        intentRight.putExtra(BUTTON_CLICK, START_DOWNLOAD);
        PendingIntent pendingIntentRight = PendingIntent.getActivity(
                mContext,
                REQUEST_CODE_TWO,
                intentRight,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                        (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
                        PendingIntent.FLAG_CANCEL_CURRENT);
        Notification.Action.Builder notifyActionBuilder = new Notification.Action.Builder(null,
                mContext.getResources().getText(R.string.button_continue),
                pendingIntentRight);
        mBuilder.addAction(notifyActionBuilder.build());
        Notification notification =  mBuilder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR;
        mNotificationManager.notify(NOTIFY_SHARE_ID, notification);
    }

    /**
     * Shows a one-time notice whose title and text come from the default shared preferences. It
     * only shows while the build's version date lies within a stored begin/end range.
     */
    public void notifyAppointmentEntry() {
        AbstractSharePref defaultPref = SharedPrefHelper.getHelper().getDefaultSharedPref();
        String versionDate = CommonUtil.getVersionDate(mContext);
        String beginVersionDate = defaultPref.readString("upgrade_testing_notify_version_date_begin", "0");
        // The defaults "0" and the build's own date let the check pass when either bound is
        // missing. For example, date 150 with begin 100 and end 200 posts, while date 250 returns
        // early.
        String endVersionDate = defaultPref.readString("upgrade_testing_notify_version_date_end", versionDate);
        if(Integer.parseInt(versionDate) < Integer.parseInt(beginVersionDate) || Integer.parseInt(versionDate) > Integer.parseInt(endVersionDate)) {
            OppoLog.d(TAG, "dataBegin: " + beginVersionDate + " and dataEnd: " + endVersionDate + " but versionDate: " + versionDate);
            return;
        }
        OppoLog.d(TAG, "notifyAppointmentEntry");
        String notify_title = defaultPref.readString("upgrade_testing_notify_title");
        String notify_content = defaultPref.readString("upgrade_testing_notify_content");
        // Only the title is required. The content may be empty.
        if(TextUtils.isEmpty(notify_title)){
            OppoLog.d(TAG, "title is null!!!");
            return;
        }
        Notification.Builder mBuilder = new Notification.Builder(mContext);
        mBuilder.setSmallIcon(R.drawable.notice_logo);
        mBuilder.setContentTitle(notify_title);
        mBuilder.setContentText(notify_content);
        mBuilder.setOngoing(true);
        mBuilder.setPriority(Notification.PRIORITY_HIGH);
        // Always the high-importance channel, whether or not the update UI is in front.
        mBuilder.setChannelId(OTA_NOTIFY_CHANNEL_ID);
        final String action = "oppo.intent.action.Ota_Feature_Select";
        Intent intent = new Intent(action);
        intent = CommonUtil.getActivityExplicitIntent(mContext, intent);
        if (null == intent) {
            OppoLog.d(TAG, "entry ui is not exist!!");
            return;
        }

        Intent notifyIntent = new Intent(intent);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // REQUEST_CODE_FOUR keeps this content intent apart from the other activity
        // PendingIntents, though its target comes from a different action.
        mBuilder.setContentIntent(PendingIntent.getActivity(
                mContext,
                REQUEST_CODE_FOUR,
                notifyIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                        (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
                        PendingIntent.FLAG_CANCEL_CURRENT));

        Notification notification = mBuilder.build();
        // Both ongoing and auto-cancel, so a tap dismisses it, while a swipe or "clear all" does
        // not.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(NOTIFY_UPGRADE_ID, notification);

        // The title and content are removed only after a successful post, so the notice appears
        // once per stored title. Every early return above keeps them for a later attempt.
        defaultPref.remove("upgrade_testing_notify_title");
        defaultPref.remove("upgrade_testing_notify_content");
    }

    /**
     * Cancels the shared notification but keeps the cached builders, unlike cancelNotify.
     */
    public void dispearNotifyShare() {
        if(mNotificationManager != null)
            mNotificationManager.cancel(NOTIFY_SHARE_ID);
    }

    /**
     * Posts one of several download or update outcome notices chosen by flag, each opening the
     * entry activity. Flags without a case throw IllegalArgumentException before anything is
     * posted. The channel is chosen after the switch, and every case gets FLAG_AUTO_CANCEL.
     */
    public void notifyAction(int flag) {
        Notification.Builder mBuilder = new Notification.Builder(mContext)
                .setTicker(mContext.getString(R.string.update_package))
                .setSmallIcon(R.drawable.notice_logo);

        Intent mainTabIntent = new Intent("com.oppo.ota.MAIN");
        mainTabIntent = CommonUtil.getActivityExplicitIntent(mContext, mainTabIntent);
        if (null == mainTabIntent) {
            OppoLog.d(TAG, "entry ui is not exist!!");
            return;
        }

        Intent notifyIntent = new Intent(mainTabIntent);
        String title = mContext.getString(R.string.update_package);
        String newVersionName = getNewVersionName(mContext);
        newVersionName = getNewVersionShowStr(newVersionName);
        PendingIntent pendingIntent;
        OppoLog.d(TAG, "notifyAction flag = " + flag);
        switch (flag) {
        // Only this case adds NOTIFY_EXTRA, and its text is a fixed failure message rather than
        // the version name.
        case FLAG_UPDATE_FAILED:
            notifyIntent.putExtra(NOTIFY_EXTRA, true);
            pendingIntent = PendingIntent.getActivity(
                    mContext,
                    0,
                    notifyIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                            (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
                            PendingIntent.FLAG_CANCEL_CURRENT);
            mBuilder.setContentIntent(pendingIntent).setContentTitle(title)
                    .setContentText(mContext.getString(R.string.update_failed))
                    .setAutoCancel(true);
            break;
        // A one-off ongoing downloading notice without a progress bar or stop button. The
        // auto-cancel added below still lets a tap dismiss it.
        case FLAG_DOWNLOADING:
            mBuilder.setWhen(System.currentTimeMillis());
            mBuilder.setOngoing(true);
            mBuilder.setPriority(Notification.PRIORITY_HIGH);
            mBuilder.setContentIntent(PendingIntent.getActivity(
                    mContext,
                    0,
                    notifyIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                            (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
                            PendingIntent.FLAG_CANCEL_CURRENT))
                    .setContentTitle(mContext.getString(R.string.notice_string_downloading))
                    .setContentText(newVersionName);
            break;

        case FLAG_DOWNLOAD_NETWORK_ERROR:
            mBuilder.setWhen(System.currentTimeMillis());
            mBuilder.setPriority(Notification.PRIORITY_HIGH);
            mBuilder.setContentIntent(PendingIntent.getActivity(
                    mContext,
                    0,
                    notifyIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                            (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
                            PendingIntent.FLAG_CANCEL_CURRENT))
                    .setContentTitle(mContext.getString(R.string.notice_string_network_error))
                    .setContentText(mContext.getString(R.string.notice_string_second_download_pause));
            break;

        case FLAG_DOWNLOAD_FAILED:
            mBuilder.setWhen(System.currentTimeMillis());
            mBuilder.setPriority(Notification.PRIORITY_HIGH);
            mBuilder.setContentIntent(PendingIntent.getActivity(
                    mContext,
                    0,
                    notifyIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                            (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
                            PendingIntent.FLAG_CANCEL_CURRENT))
                    .setContentTitle(mContext.getString(R.string.notice_string_download_fail))
                    .setContentText(newVersionName);

            // The retry button uses REQUEST_CODE_TWO so its DOWNLOAD_RETRY extra is not lost to
            // the content intent on code 0.
            final Intent startDownloadIntent = new Intent(mainTabIntent);
            startDownloadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startDownloadIntent.putExtra(BUTTON_CLICK, DOWNLOAD_RETRY);
            PendingIntent startDownloadPendingIntent = PendingIntent.getActivity(
                    mContext,
                    REQUEST_CODE_TWO,
                    startDownloadIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                            (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
                            PendingIntent.FLAG_CANCEL_CURRENT);

            Notification.Action.Builder notifyActionBuilder = new Notification.Action.Builder(null,
                    mContext.getResources().getText(R.string.button_error),
                    startDownloadPendingIntent);
            mBuilder.addAction(notifyActionBuilder.build());
            break;
        case FLAG_DOWNLOAD_FAILED_NO_SPACE:
            mBuilder.setWhen(System.currentTimeMillis());
            mBuilder.setPriority(Notification.PRIORITY_HIGH);
            mBuilder.setContentIntent(PendingIntent.getActivity(
                    mContext,
                    0,
                    notifyIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                            (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
                            PendingIntent.FLAG_CANCEL_CURRENT))
                    .setContentTitle(mContext.getString(R.string.notice_string_no_enough_space))
                    .setContentText(mContext.getString(R.string.notice_string_second_download_pause));
            break;
        // Uses the same download-fail title and version text as FLAG_DOWNLOAD_FAILED, but has no
        // retry button.
        case FLAG_UPDATE_FAILED_FILE_DEL:
            mBuilder.setWhen(System.currentTimeMillis());
            mBuilder.setPriority(Notification.PRIORITY_HIGH);
            mBuilder.setContentIntent(PendingIntent.getActivity(
                    mContext,
                    0,
                    notifyIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                            (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
                            PendingIntent.FLAG_CANCEL_CURRENT))
                    .setContentTitle(mContext.getString(R.string.notice_string_download_fail))
                    .setContentText(newVersionName);
            break;
        default:
            throw new IllegalArgumentException("Unknown flag " + flag);
        }
        if (CommonUtil.isOTAinFront()) {
            mBuilder.setChannelId(OTA_NOTIFY_CHANNEL_DEFAULT_ID);
        } else {
            mBuilder.setChannelId(OTA_NOTIFY_CHANNEL_ID);
        }
        Notification notification =  mBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(NOTIFY_SHARE_ID, notification);
    }

    /**
     * Clears the download and finalizing builder caches before cancelling, so the next progress or
     * finalizing call rebuilds them with fresh text and time. mABUpdateNotifyBuilder is not reset
     * here.
     */
    public void cancelNotify() {
        OppoLog.d(TAG, "cancel the Notification");
        mDownloadingNotifyBuilder = null;
        mABUpdateFinalizingBuilder = null;
        mNotificationManager.cancel(NOTIFY_SHARE_ID);
    }
    
    /**
     * Posts a questionnaire notice once, when a secure setting is positive. getInt without a
     * default throws SettingNotFoundException when the key is absent. That is caught and the
     * method returns without posting.
     */
    public void notifyStartOtaQuestionnaire() {
        int temp = 0;
        try {
            temp = Settings.Secure.getInt(mContext.getContentResolver(),
                    "settings_need_start_ota_questionnaire");
        } catch (Exception e) {
            OppoLog.d(TAG, "notifyStartOtaQuestionnaire get settings_need_start_ota_questionnaire failed");
            return;
        }
        
        if (temp <= 0) {
            return;
        }
        
        // Reset to 0 before the notice is built, so the setting is consumed even if the entry
        // activity is missing below and nothing is posted.
        Settings.Secure.putInt(mContext.getContentResolver(), "settings_need_start_ota_questionnaire", 0);
    
        Notification.Builder mBuilder = new Notification.Builder(mContext);
        mBuilder.setSmallIcon(R.drawable.notice_logo)
                .setContentText(mContext.getResources().getText(R.string.questionnaire_notification_content));
        mBuilder.setPriority(Notification.PRIORITY_HIGH);
        mBuilder.setChannelId(OTA_NOTIFY_CHANNEL_ID);
        
        Intent actionIntent = new Intent("oppo.intent.action.START_OTA_QUESTIONNAIRE");
        actionIntent = CommonUtil.getActivityExplicitIntent(mContext, actionIntent);
        if (null == actionIntent) {
            OppoLog.d(TAG, "notifyStartOtaQuestionnaire entry ui is not exist!!");
            return;
        }
        
        Intent notifyIntent = new Intent(actionIntent);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Before Android 12 this passes flags 0 rather than FLAG_CANCEL_CURRENT, so an existing
        // matching PendingIntent is reused.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                mContext,
                0,
                notifyIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                        (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
                        0);
        mBuilder.setContentIntent(pendingIntent);
        Notification notification =  mBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(NOTIFY_SHARE_ID, notification);
        OppoLog.d(TAG, "notifyStartOtaQuestionnaire success!!");
    }

    /**
     * Shows AB install progress from the percent stored under "ab_update_progress" in the status
     * preferences, which defaults to 0. The title is set again on every call because the builder
     * is cached, and the notice is posted with FLAG_NO_CLEAR.
     */
    public void notifyABUpdateProgress() {
        OppoLog.d(TAG, "NotificationHelper notifyABUpdateProgress");

        if (mABUpdateNotifyBuilder == null) {
            initABUpdateNotificationBuilder();
        }

        String contentTitle = mContext.getString(R.string.vab_notification_installing_notice);
        mABUpdateNotifyBuilder.setContentTitle(contentTitle);

        int percent = SharedPrefHelper.getHelper().getStatusSharedPref().readInt("ab_update_progress", 0);

        OppoLog.d(TAG, " notifyABUpdateProgress percent=" + percent);
        mABUpdateNotifyBuilder.setProgress(ONE_HUNDRED, percent, false);
        Notification notification =  mABUpdateNotifyBuilder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR;

        mNotificationManager.notify(NOTIFY_SHARE_ID, notification);
    }

    /**
     * Creates the cached AB progress builder: ongoing, alert once, and tap opens the entry
     * activity. It is never cleared in this class, so its timestamp and content intent stay from
     * the first call.
     */
    private void initABUpdateNotificationBuilder() {
        mABUpdateNotifyBuilder = new Notification.Builder(mContext);
        OppoLog.d(TAG, "NotificationHelper initABUpdateNotificationBuilder");
        mABUpdateNotifyBuilder.setSmallIcon(R.drawable.notice_logo)
                .setTicker(mContext.getString(R.string.update_package));
        if (CommonUtil.isOTAinFront()) {
            mABUpdateNotifyBuilder.setChannelId(OTA_NOTIFY_CHANNEL_DEFAULT_ID);
        } else {
            mABUpdateNotifyBuilder.setChannelId(OTA_NOTIFY_CHANNEL_ID);
        }
        Intent intent = new Intent("com.oppo.ota.MAIN");
        intent = CommonUtil.getActivityExplicitIntent(mContext, intent);
        if (null == intent) {
            OppoLog.d(TAG, "entry ui is not exist!!");
            return;
        }

        Intent notifyIntent = new Intent(intent);
        notifyIntent.setPackage("com.oppo.ota");
        mABUpdateNotifyBuilder.setWhen(System.currentTimeMillis());
        mABUpdateNotifyBuilder.setOngoing(true);
        mABUpdateNotifyBuilder.setOnlyAlertOnce(true);
        mABUpdateNotifyBuilder.setPriority(Notification.PRIORITY_HIGH);
        mABUpdateNotifyBuilder.setContentIntent(PendingIntent.getActivity(
                mContext,
                0,
                notifyIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                        (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
                        PendingIntent.FLAG_CANCEL_CURRENT));
    }

    /**
     * Creates the cached finalizing builder with a fixed loading title and empty text. It is
     * ongoing and alerts only once. cancelNotify drops it so the next call rebuilds it.
     */
    private void initUpdateFinalizingBuilder() {
        mABUpdateFinalizingBuilder = new Notification.Builder(mContext);
        mABUpdateFinalizingBuilder.setSmallIcon(R.drawable.notice_logo);
        if (CommonUtil.isOTAinFront()) {
            mABUpdateFinalizingBuilder.setChannelId(OTA_NOTIFY_CHANNEL_DEFAULT_ID);
        } else {
            mABUpdateFinalizingBuilder.setChannelId(OTA_NOTIFY_CHANNEL_ID);
        }

        Intent intent = new Intent("com.oppo.ota.MAIN");
        intent = CommonUtil.getActivityExplicitIntent(mContext, intent);
        if (null == intent) {
            OppoLog.d(TAG, "entry ui is not exist!!");
            return;
        }

        Intent notifyIntent = new Intent(intent);
        notifyIntent.setPackage("com.oppo.ota");

        mABUpdateFinalizingBuilder.setWhen(System.currentTimeMillis());
        mABUpdateFinalizingBuilder.setOnlyAlertOnce(true);
        mABUpdateFinalizingBuilder.setOngoing(true);
        mABUpdateFinalizingBuilder.setPriority(Notification.PRIORITY_HIGH);
        mABUpdateFinalizingBuilder.setContentIntent(PendingIntent.getActivity(
                mContext,
                0,
                notifyIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                        (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
                        0))
                .setContentTitle(mContext.getString(R.string.vab_notification_loading_notice))
                .setContentText("");

    }


    /**
     * Posts the finalizing notice from the cached builder, creating it on first use. It has no
     * progress bar.
     */
    public void notifyABUpdateFinalizing() {

        OppoLog.d(TAG, "NotificationHelper notifyABUpdateFinalizing");

        if (mABUpdateFinalizingBuilder == null) {
            initUpdateFinalizingBuilder();
        }

        Notification notification =  mABUpdateFinalizingBuilder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR;

        mNotificationManager.notify(NOTIFY_SHARE_ID, notification);
    }

    /**
     * Reports a failed AB install. The button depends on the "is_local_update" status flag: local
     * updates get a view-details button, others get a retry button. Both use REQUEST_CODE_TWO with
     * NEW_TASK, and a tap dismisses the notice.
     */
    public void notifyABUpdateFail() {
        OppoLog.d(TAG, "NotificationHelper notifyABUpdateFail");
        Notification.Builder mBuilder = new Notification.Builder(mContext);
        mBuilder.setSmallIcon(R.drawable.notice_logo);

        if (CommonUtil.isOTAinFront()) {
            mBuilder.setChannelId(OTA_NOTIFY_CHANNEL_DEFAULT_ID);
        } else {
            mBuilder.setChannelId(OTA_NOTIFY_CHANNEL_ID);
        }
        Intent intent = new Intent("com.oppo.ota.MAIN");
        intent = CommonUtil.getActivityExplicitIntent(mContext, intent);
        if (null == intent) {
            OppoLog.d(TAG, "entry ui is not exist!!");
            return;
        }

        Intent notifyIntent = new Intent(intent);
        notifyIntent.setPackage("com.oppo.ota");
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setPriority(Notification.PRIORITY_HIGH);
        mBuilder.setContentIntent(PendingIntent.getActivity(
                    mContext,
                    0,
                    notifyIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                            (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
                            0))
                .setContentTitle(mContext.getString(
                                R.string.vab_notification_install_fail_notice))
                .setContentText(mContext.getString(
                                R.string.vab_notification_install_fail_content));


        // Only one of the two actions is ever attached, so REQUEST_CODE_TWO never has to serve
        // both buttons in one notification.
        if (SharedPrefHelper.getHelper().getStatusSharedPref().readBoolean("is_local_update")) {
            Intent intentStop = new Intent(intent);
            intentStop.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentStop.putExtra(BUTTON_CLICK, LOCAL_UPDATE_VIEW_DETAILS);
            intentStop.setPackage("com.oppo.ota");
            PendingIntent pendingIntentStop = PendingIntent.getActivity(
                    mContext,
                    REQUEST_CODE_TWO,
                    intentStop,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                            (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
                            PendingIntent.FLAG_CANCEL_CURRENT);
            Notification.Action.Builder notifyActionBuilder = new Notification.Action.Builder(
                null,
                mContext.getResources().getText(R.string.local_update_view_now),
                pendingIntentStop);
            mBuilder.addAction(notifyActionBuilder.build());
        } else {
            Intent intentRetry = new Intent(intent);
            intentRetry.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentRetry.putExtra(BUTTON_CLICK, AB_UPDATE_RETRY);
            intentRetry.setPackage("com.oppo.ota");
            PendingIntent pendingIntentRetry = PendingIntent.getActivity(
                    mContext,
                    REQUEST_CODE_TWO,
                    intentRetry,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                            (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
                            PendingIntent.FLAG_CANCEL_CURRENT);
            Notification.Action.Builder notifyActionBuilder = new Notification.Action.Builder(
                null,
                mContext.getResources().getText(R.string.vab_notification_install_fail_button_retry),
                pendingIntentRetry);
            mBuilder.addAction(notifyActionBuilder.build());
        }
        Notification notification =  mBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(NOTIFY_SHARE_ID, notification);
    }

    /**
     * Reports low memory for a local update. The body tap and the button both carry
     * LOCAL_UPDATE_LOW_MEMORY_VIEW_DETAILS, on request codes 0 and 2, so both open the same
     * details.
     */
    public void notifyABUpdateLowMemory() {
        OppoLog.d(TAG, "NotificationHelper notifyABUpdateLowMemory");
        Notification.Builder mBuilder = new Notification.Builder(mContext);
        mBuilder.setSmallIcon(R.drawable.notice_logo);

        if (CommonUtil.isOTAinFront()) {
            mBuilder.setChannelId(OTA_NOTIFY_CHANNEL_DEFAULT_ID);
        } else {
            mBuilder.setChannelId(OTA_NOTIFY_CHANNEL_ID);
        }
        Intent intent = new Intent("com.oppo.ota.MAIN");
        intent = CommonUtil.getActivityExplicitIntent(mContext, intent);
        if (null == intent) {
            OppoLog.d(TAG, "entry ui is not exist!!");
            return;
        }

        Intent notifyIntent = new Intent(intent);
        notifyIntent.setPackage("com.oppo.ota");
        notifyIntent.putExtra(BUTTON_CLICK, LOCAL_UPDATE_LOW_MEMORY_VIEW_DETAILS);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setPriority(Notification.PRIORITY_HIGH);
        mBuilder.setContentIntent(PendingIntent.getActivity(
                    mContext,
                    0,
                    notifyIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                            (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
                            0))
                .setContentTitle(mContext.getString(
                                R.string.local_update_low_memory));

        Intent intentStop = new Intent(intent);
        intentStop.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentStop.putExtra(BUTTON_CLICK, LOCAL_UPDATE_LOW_MEMORY_VIEW_DETAILS);
        intentStop.setPackage("com.oppo.ota");
        PendingIntent pendingIntentStop = PendingIntent.getActivity(
                mContext,
                REQUEST_CODE_TWO,
                intentStop,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                        (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
                        PendingIntent.FLAG_CANCEL_CURRENT);
        Notification.Action.Builder notifyActionBuilder = new Notification.Action.Builder(
            null,
            mContext.getResources().getText(R.string.local_update_view_now),
            pendingIntentStop);
        mBuilder.addAction(notifyActionBuilder.build());
        Notification notification =  mBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(NOTIFY_SHARE_ID, notification);
    }

    /**
     * Posts an ongoing, non-clearable loading notice built fresh on each call. It replaces
     * whatever is under NOTIFY_SHARE_ID and leaves the cached builders as they are.
     */
    public void notifyUpdateLoading() {
        OppoLog.d(TAG, "NotificationHelper notifyUpdateLoading");
        Notification.Builder mBuilder = new Notification.Builder(mContext);
        mBuilder.setSmallIcon(R.drawable.notice_logo);
        if (CommonUtil.isOTAinFront()) {
            mBuilder.setChannelId(OTA_NOTIFY_CHANNEL_DEFAULT_ID);
        } else {
            mBuilder.setChannelId(OTA_NOTIFY_CHANNEL_ID);
        }
        Intent intent = new Intent("com.oppo.ota.MAIN");
        intent = CommonUtil.getActivityExplicitIntent(mContext, intent);
        if (null == intent) {
            OppoLog.d(TAG, "entry ui is not exist!!");
            return;
        }

        Intent notifyIntent = new Intent(intent);
        notifyIntent.setPackage("com.oppo.ota");
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setOngoing(true);
        mBuilder.setPriority(Notification.PRIORITY_HIGH);
        mBuilder.setContentIntent(PendingIntent.getActivity(
                    mContext,
                    0,
                    notifyIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                            (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
                            (PendingIntent.FLAG_CANCEL_CURRENT)))
                .setContentTitle(mContext.getString(R.string.vab_install_loading));

        Notification notification =  mBuilder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR;
        mNotificationManager.notify(NOTIFY_SHARE_ID, notification);
    }
}
