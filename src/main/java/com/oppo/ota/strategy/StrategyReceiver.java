/*
 * Routes each incoming broadcast, by its action string, to update handling: it schedules install,
 * download and idle self-kill alarms through OTAStrategy, posts notifications or dialogs, starts
 * OTAService with action intents, and edits preferences, settings and system properties. Most
 * branches first read the stored update status and the two-element silence-update array from
 * DbHelper, then gate their work on those values. Boot broadcasts restore alarms and notifications
 * for the stored status. Connectivity changes go to ConnectivityChangeRunnable on a new thread,
 * which compares the stored previous network state with the current one before checking for a
 * version, starting a download or arming the self-kill alarm. Branches share state only through
 * the database, preference stores and settings, never through receiver fields.
 */
package com.oppo.ota.strategy;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;

import com.oppo.ota.compability.CompabilityUtil;
import com.oppo.ota.db.AbstractSharePref;
import com.oppo.ota.db.DbHelper;
import com.oppo.ota.db.SharedPrefHelper;
import com.oppo.ota.otaTracker.NearmeUpdateUtil;
import com.oppo.ota.otaTracker.OtaStateTracker;
import com.oppo.ota.push.OtaPushHelper;
import com.oppo.ota.util.CommonUtil;
import com.oppo.ota.util.ConfigUpdateUtil;
import com.oppo.ota.util.NotificationHelper;
import com.oppo.ota.util.OTADialogHelper;
import com.oppo.ota.util.OppoLog;
import com.oppo.ota.util.StorageCheckUtil;

import java.util.ArrayList;

/**
 * The receiver keeps no per-instance state, so each onReceive call works only from its intent and
 * from persisted values.
 */
public class StrategyReceiver extends BroadcastReceiver {
    private static final String TAG = "StrategyReceiver";
    /**
     * These constants are matched with equals against intent.getAction(); several other actions
     * are matched against string literals inside onReceive instead.
     */
    public static final String ACTION_ANDROID_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";

    public static final String ACTION_ROM_OTA_SHOW_WARNING_DIALOG = "oppo.intent.action.OTA_SHOW_WARNING_DIALOG";
    public static final String ACTION_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
    public static final String ACTION_ROM_UPDATE_CONFIG_SUCCESS = "oppo.intent.action.ROM_UPDATE_CONFIG_SUCCESS";
    public static final String ACTION_OPPO_START_CUSTOMIZE = "oppo.intent.action.OPPO_START_CUSTOMIZE";
    public static final String ACTION_OTA_SHOW_DOWNLOAD_DIALOG = "oppo.intent.action.OTA_SHOW_DOWNLOAD_DIALOG";

    /**
     * 4 × 60 × 60 × 1000 = 14,400,000 ms. It serves as the self-kill alarm delay when the network
     * is lost with status at most 1, and as the minimum gap between deferred version checks.
     */
    public static final int WAIT_NETWORK_TIME = 4 * 60 * 60 * 1000;    //4h

    /**
     * Status sets used by the Wi-Fi branch: a status in the first list qualifies for auto download
     * at once, while a status in the DIFF list qualifies only after the interval since the stored
     * auto-download timestamp has passed. Contains is called with an autoboxed int status.
     */
    private static final ArrayList<Integer> OTA_AUTO_DOWNLOAD_STATUS = new ArrayList<>();
    private static final ArrayList<Integer> OTA_AUTO_DOWNLOAD_STATUS_DIFF = new ArrayList<>();
    private static final ArrayList<Integer> OTA_PUSH_DOWNLOAD_STATUS_LIST = new ArrayList<>();

    static {
        // The lists are filled once when the class loads and are never changed afterwards.
        OTA_AUTO_DOWNLOAD_STATUS.add(3);
        OTA_AUTO_DOWNLOAD_STATUS.add(5);

        OTA_AUTO_DOWNLOAD_STATUS_DIFF.add(1);

        OTA_PUSH_DOWNLOAD_STATUS_LIST.add(1);
        OTA_PUSH_DOWNLOAD_STATUS_LIST.add(3);
        OTA_PUSH_DOWNLOAD_STATUS_LIST.add(5);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is ignored before any database or preference access.
        if (intent == null) {
            return;
        }

        // The process is killed when running as a secondary user, so no branch below ever acts for
        // a secondary user.
        if (CommonUtil.isPhoneInSecondaryUser()) {
            OppoLog.d(TAG, "isPhoneInSecondaryUser,killMyProcess!! ");
            Process.killProcess(Process.myPid());
            return;
        }

        String action = intent.getAction();
        OppoLog.d(TAG, "ota get the action: " + action);

        // The connectivity work reads the database and preferences and may start services, so it
        // runs on a new thread and onReceive returns without waiting for it.
        if (ACTION_CONNECTIVITY_CHANGE.equals(action)) {
            new Thread(new ConnectivityChangeRunnable(context, intent)).start();
        } else if (ACTION_ANDROID_BOOT_COMPLETED.equals(action)) {
            // Only a stored status of 15 causes any work on the platform boot broadcast.
            processReboot(context);
        } else if (ACTION_ROM_UPDATE_CONFIG_SUCCESS.equals(action)) {
            // The extra is read inside try/catch. Any exception leaves the list null, and a null
            // list ends handling with no config update.
            ArrayList<String> configList = null;
            try {
                configList = intent.getStringArrayListExtra("ROM_UPDATE_CONFIG_LIST");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (configList == null) {
                return;
            } else {
                // Each config key is checked independently, so one broadcast can trigger the
                // delay-list, testing-notify and threshold updates together.
                if (configList.contains("sys_ota_alarmtime_list")) {
                    OppoLog.d(TAG, "OTA delay time list changed!");
                    ConfigUpdateUtil.getInstance(context).updateDelayTimeList();
                }

                // Only the testing-notify update depends on the OTA id check. The delay-list and
                // flash-threshold updates run even when getOtaVersion yields an id that
                // checkOtaIDValid rejects.
                if (!CommonUtil.checkOtaIDValid(CommonUtil.getOtaVersion(context))) {
                    OppoLog.d(TAG, "your phone can`t make a appointment, because of un-support!");
                } else if (configList.contains("sys_ota_upgrade_testing_notify")) {
                    OppoLog.d(TAG, "OTA update testing notify!");
                    ConfigUpdateUtil.getInstance(context).updateUpgradeTestingNotify();
                }

                if (configList.contains("sys_flash_threshold_config")) {
                    StorageCheckUtil.getInstance(context).updateDataThreshold();
                }
            }
        } else if ("com.oppo.ota.intent.action.DEX2OAT_FINISH".equals(action)) {
            OppoLog.i(TAG, action + " received!");
            Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }

            // getInt returns 0 when the key is missing, so only an explicit type 1 clears
            // "odex_ota_time" and starts OTAService with the preodex-success action; any other
            // type only logs.
            int type = extras.getInt("dex2oat_type");
            OppoLog.i(TAG, "dex2oat_type = " + type);
            if (1 == type) {
                SharedPrefHelper.getHelper().getDefaultSharedPref().remove("odex_ota_time");
                OppoLog.i(TAG, "preodex success, start service");
                Intent reUpdateRomIntent = new Intent("oppo.intent.action.OTA_PREODEX_SUCCESS");
                reUpdateRomIntent.setComponent(new ComponentName("com.oppo.ota", "com.oppo.ota.service.OTAService"));
                context.startService(reUpdateRomIntent);
            }
        } else if (ACTION_ROM_OTA_SHOW_WARNING_DIALOG.equals(action)) {
            // Checks run in priority order. A pending testing-notify flag wins: it posts the
            // appointment notification and is cleared, so the next broadcast falls through to the
            // install checks.
            AbstractSharePref pref = SharedPrefHelper.getHelper().getDefaultSharedPref();
            boolean flag = pref.readBoolean("upgrade_testing_notify_flag", false);
            if (flag) {
                NotificationHelper.getHelper(context).notifyAppointmentEntry();
                pref.writePref("upgrade_testing_notify_flag", false);
                return;
            }

            // Without download_flag, the only effect is setting persist.sys.ota.downloaded to
            // "false".
            boolean download_flag = SharedPrefHelper.getHelper().getStatusSharedPref().readBoolean("download_flag", false);
            if (!download_flag) {
                SystemProperties.set("persist.sys.ota.downloaded", String.valueOf(false));
                return;
            }

            // updateInfo[0] is compared with 0 and 1, and updateInfo[1] is tested as a bit mask.
            // Example: with data auto-download agreed and updateInfo {1, 0x02}, bit 0x02 is set,
            // so the data-network power-on install alarm is armed and no dialog appears.
            int[] updateInfo = DbHelper.getOTASilenceUpdate(context);
            boolean isDataAutoSure = SharedPrefHelper.getHelper().
                    getStatusSharedPref().readBoolean("data_network_notify_user_agree_auto_download", false);
            OppoLog.d(TAG, "show user agree data auto download: " + isDataAutoSure);
            if (isDataAutoSure &&
                    (updateInfo[0] == 0 ||
                            (updateInfo[0] == 1 &&
                                    (updateInfo[1] & 2) == 2))) {
                OppoLog.d(TAG, "don`t show dialog, just set alarm to install!");
                OTAStrategy.setGlobalAutoInstallPowerOnAlarm(context, "data_network_auto_install_entry");
                return;
            }

            // A bitwise AND of the global setting (default 0) and the server flag. Setting 1 with
            // server 1 gives 1; setting 1 with server 0 gives 0 and falls through to the dialog
            // path.
            int autoInstall = Settings.Global.getInt(context.getContentResolver(), "can_update_at_night", 0) &
                                CommonUtil.getAutoInstallFlagFromServer(context);

            OppoLog.d(TAG, "first check the at night flag: " + autoInstall);
            // In at-night mode, updateInfo[0] of 0 arms the power-on install alarm and 1 arms the
            // silence alarm. Any other value returns without scheduling anything.
            if (autoInstall == 1) {
                if (updateInfo[0] == 0) {
                    OTAStrategy.setGlobalAutoInstallPowerOnAlarm(context, "at_night_install_entry");
                } else if (updateInfo[0] == 1) {
                    OTAStrategy.setGlobalAutoSilenceInstallAlarm(context);
                }
                return;
            } else {
                OppoLog.d(TAG, "show the global dialog new, but second judge whether need to silence update!");
                // Case updateInfo[0] == 1 with bit 0x10 clear: the silence alarm is armed when bit
                // 0x40 is set or no PIN lock is reported; otherwise the dialog appears only if bit
                // 0x02 is set. Example: {1, 0x02} on a PIN-locked device has 0x40 clear, so it
                // shows the dialog with true.
                if (updateInfo[0] == 1 &&
                        (updateInfo[1] & 0x10) != 0x10) {
                    if ((updateInfo[1] & 0x40) == 0x40 ||
                            !CommonUtil.isPinLocked(context)) {
                        OTAStrategy.setGlobalAutoSilenceInstallAlarm(context);
                    } else if ((updateInfo[1] & 2) == 2) {
                        OTADialogHelper otaDialogHelper = OTADialogHelper.getInstance();
                        if (otaDialogHelper != null) {
                            otaDialogHelper.showGlobalInstallOrRootDialog(context,
                                    updateInfo[0] == 1);
                        }
                    }
                    return;
                } else if (updateInfo[0] == 0 ||
                        (updateInfo[0] == 1 &&
                                (updateInfo[1] & 0x10) == 0x10)) {
                    // Reached when updateInfo[0] is 0, or 1 with bit 0x10 set; the second dialog
                    // argument is true only in the latter case. Any other updateInfo[0] value
                    // shows nothing.
                    OTADialogHelper otaDialogHelper = OTADialogHelper.getInstance();
                    if (otaDialogHelper != null) {
                        otaDialogHelper.showGlobalInstallOrRootDialog(context,
                                updateInfo[0] == 1);
                    }
                }
            }
        } else if ("oppo.intent.action.OTA_FORCE_SHOW_GLOBAL_DIALOG".equals(action)) {
            OppoLog.d(TAG, "force the global dialog show !");
            // Only statuses 6 to 1003 inclusive are handled; for example 5 or 1004 returns at
            // once.
            int status = DbHelper.getOTAUpdateStatus(context);
            if (status < 6
                    || status > 1003) {
                return;
            }

            int[] retArray = DbHelper.getOTASilenceUpdate(context);
            // The corner mark is set only when updateInfo[0] is 0, or 1 with bit 0x20. The
            // downloaded flag below is set in every status-qualified case, with or without the
            // mark.
            if (retArray[0] == 0 || (retArray[0] == 1 && (retArray[1] & 0x20) == 0x20)) {
                CommonUtil.setCornerMark(1, context);
            }
            CommonUtil.setDownloadedFlag(true, context);
        } else if ("oppo.intent.action.reminder_download_alarm".equals(action)) {
            int[] retArray = DbHelper.getOTASilenceUpdate(context);
            // Visibility gate shared by the reminder branches: updateInfo[0] 0, or 1 with bit 0x4.
            // After it, only statuses 1, 4 and 5 post the new-version notification with argument
            // 5.
            if (retArray[0] == 0 || (retArray[0] == 1 && (retArray[1] & 0x4) == 0x4)) {
                int state = DbHelper.getOTAUpdateStatus(context);
                if ((state == 1)
                        || (state == 4)
                        || (state == 5)) {
                    OppoLog.d(TAG, "StrategyReceiver Receive reminder download broadcast," +
                            " match notice condition, send download noticy information");

                    NotificationHelper.getHelper(context).notifyNewVersionUpdate(5);
                }
            }
        } else if ("oppo.intent.action.reminder_install_alarm".equals(action)) {
            int[] retArray = DbHelper.getOTASilenceUpdate(context);
            // For type 0, statuses 1002 to 1004 inclusive post the install notification. For any
            // other type, only status 6 does.
            if (retArray[0] == 0 || (retArray[0] == 1 && (retArray[1] & 0x4) == 0x4)) {
                int state = DbHelper.getOTAUpdateStatus(context);
                int type = DbHelper.getOTAUpdateType(context);
                OppoLog.d(TAG, "package type: " + type + " state: " + state + " show notification");

                if (type == 0) {
                    if (state >= 1002
                            && state <= 1004) {
                        NotificationHelper.getHelper(context).notifyInstallNewVersion(true);
                    }
                } else if (state == 6) {
                    NotificationHelper.getHelper(context).notifyInstallNewVersion(true);
                }
            }
        } else if ("oppo.intent.action.BOOT_COMPLETED".equals(action)) {
            int status = DbHelper.getOTAUpdateStatus(context);
            OppoLog.d(TAG, "ota boot status is : " + status);

            // A version exception clears the corner mark, the downloaded flag and notifications,
            // then returns. This also skips alarm restoring and the idle self-kill alarm at the
            // end of this branch.
            if (CommonUtil.checkOTAVersionIsException(context)) {
                OppoLog.d(TAG, "User update the system by not clearing user data, so clear the update data!");
                CommonUtil.setCornerMark(0, context);
                CommonUtil.setDownloadedFlag(false, context);
                NotificationHelper.getHelper(context).cancelNotify();

                return;
            }

            // Order: status-specific notifications and alarms first, then root handling, then
            // install alarms restored from the stored install entry.
            processOTABootStatus(context, status);
            processOTABootRootStatus(context);

            // The entry is compared ignoring case, and status must be below 1004. The default
            // empty string matches no name, so nothing is restored when no entry is stored.
            String flags = SharedPrefHelper.getHelper().getStatusSharedPref().readString("install_entry", "");
            if (((flags.equalsIgnoreCase("global_dialog_install_delay")
                    || flags.equalsIgnoreCase("global_dialog_root_repair_delay")
                    || flags.equalsIgnoreCase("at_night_install_entry")
                    || flags.equalsIgnoreCase("data_network_auto_install_entry"))
                    && status < 1004)) {
                OppoLog.d(TAG, "set the no silence alarm, the alarm time may trigger!");
                OTAStrategy.restoreGlobalAutoInstallPowerOnAlarm(context);
            } else if (flags.equalsIgnoreCase("silence_update") && status < 1004) {
                OppoLog.d(TAG, "set the silence alarm, the alarm time may trigger!");
                // Restoring the silence alarm uses the same bit 0x40 or no-PIN-lock rule as the
                // warning-dialog branch. It does not look at retArray[0].
                int[] retArray = DbHelper.getOTASilenceUpdate(context);
                if ((retArray[1] & 0x40) == 0x40 ||
                        !CommonUtil.isPinLocked(context)) {
                    OTAStrategy.restoreGlobalAutoSilenceInstallAlarm(context);
                }
            }

            // Every boot that passes the version-exception check re-arms tracker and compatibility
            // alarms and sets the self-kill alarm with delay 0.
            OtaStateTracker.getInstance(context).recoveryTrackAlarmWhenBoot(context);
            CompabilityUtil.checkCompabilitySearchAlarm(context);
            OTAStrategy.setOtaKillSelfWhenIdleAlarm(context, 0);

        } else if (ACTION_OTA_SHOW_DOWNLOAD_DIALOG.equals(action)) {

            // Same visibility gate as the reminder branches. Only statuses 1, 4 and 5 go on to the
            // remind checks.
            int[] retArray = DbHelper.getOTASilenceUpdate(context);
            if (retArray[0] == 0 || (retArray[0] == 1 && (retArray[1] & 0x4) == 0x4)) {
                int state = DbHelper.getOTAUpdateStatus(context);
                if (state == 1
                        || state == 4
                        || state == 5) {

                    // A disabled remind setting returns before any count is read or any
                    // low-storage value is sent.
                    if (OTAStrategy.isDownloadAndInstallRemindDisabled(context)) {
                        OppoLog.d(TAG, "show download remind false,  has disable download and install remind");
                        return;
                    }
                    // check whether show download remind for big version upgrade
                    if (OTAStrategy.isBigVersionNotHasEnoughSpace(context)) {
                        OppoLog.d(TAG, "show download remind false, big version upgrade and not has enough space");
                        // The low-space path reads the shown count and two thresholds (defaults 4
                        // and 5) and always returns without a reminder. Example with defaults:
                        // count 4 gives 4 < 5 and 4 ≥ 4, so value 3 is sent; count 2 sends 2;
                        // count 5 or more sends nothing.
                        AbstractSharePref pref = SharedPrefHelper.getHelper().getDefaultSharedPref();
                        int noticeCount = pref.readInt("key_show_download_notify_count", 0);
                        int showMsgRemainCountLittle = pref.readInt("upgrade_show_download_notification_count", 4);
                        int showMsgRemainCountInTotal = pref.readInt("upgrade_show_download_notify_max_count", 5);
                        if (noticeCount < showMsgRemainCountInTotal) {
                            if (noticeCount >= showMsgRemainCountLittle) {
                                NearmeUpdateUtil.sendNearmeLowStorageStrategy(context, 3);
                            } else {
                                NearmeUpdateUtil.sendNearmeLowStorageStrategy(context, 2);
                            }
                        }
                        return;
                    }

                    // Even with enough space, the reminder waits until isShowOtaDownloadRemind
                    // allows it.
                    if (!OTAStrategy.isShowOtaDownloadRemind(context)) {
                        OppoLog.d(TAG, "It is not time to show download remind!");
                        return;
                    }
                    AbstractSharePref pref = SharedPrefHelper.getHelper().getDefaultSharedPref();
                    int noticeCount = pref.readInt("key_show_download_notify_count", 0);
                    // Reads the same key used as the lower threshold above, default 4. The count
                    // is only read here. With the default, counts 0 to 4 post a notification and 5
                    // or more show the alert dialog, because the test is strictly greater.
                    int maxNotificationCount = pref.readInt("upgrade_show_download_notification_count", 4);

                    OppoLog.d(TAG, "StrategyReceiver Receive reminder download broadcast," +
                            " match condition, maxNotificationCount = " + maxNotificationCount);

                    if (noticeCount > maxNotificationCount) {
                        OppoLog.d(TAG, "Already notification max count, so dialog remind user");
                        OTADialogHelper.getInstance().showNoAutoDownloadAlertDialog(context);
                    } else {
                        OppoLog.d(TAG, "Still not notification max count, so notification remind user");
                        NotificationHelper.getHelper(context).notifyNewVersionUpdate(5);
                    }
                }
            }
        } else if ("oppo.intent.action.OTA_NOTIFICATION_DELETED".equals(action)) {
            // launch_from defaults to 0. Only 2 and 4 upload click data, each with its own code;
            // any other value is only logged.
            int launchFrom = intent.getIntExtra("launch_from", 0);
            OppoLog.d(TAG, "OTA_NOTIFICATION_DELETED_ACTION launchFrom = " + launchFrom);
            if (launchFrom == 2) {
                NearmeUpdateUtil.uploadButtonClickData(context, "63");
            } else if (launchFrom == 4) {
                NearmeUpdateUtil.uploadButtonClickData(context, "62");
            }
        } else if ("oppo.intent.action.MANUAL_CHANGE_TO_AUTO_DOWNLOAD".equals(action)) {
            int status  = DbHelper.getOTAUpdateStatus(context);
            // Status 4 is rewritten to 5 only when isAndroidVersionUpdate reports false; every
            // other status is left unchanged.
            if (status == 4 && !CommonUtil.isAndroidVersionUpdate(context)) {
                DbHelper.changeUpdateStatus(context, 5);
            }
        } else if ("oppo.intent.action.OTA_RETRY_DOWNLOAD".equals(action)){
            // The whole retry decision is left to OTAStrategy.
            OTAStrategy.doRetryDownload(context);
        } else if ("oppo.intent.action.pay_security_install_tonight".equals(action)) {
            int status = DbHelper.getOTAUpdateStatus(context);
            // Statuses below 6 are refused, so the pay-security entry alarm is armed only from
            // status 6 upward.
            if (status < 6) {
                OppoLog.d(TAG, "not in correct state!");
                return;
            }
            OppoLog.d(TAG, "pay security install tonight!");
            OTAStrategy.setGlobalAutoInstallPowerOnAlarm(context, "pay_security_install_entry");
        } else if ("oppo.intent.action.CHANGE_OTA_VERSION_MANUALLY".equals(action)) {
            // The static id is cleared in both branches. A non-empty id is stored, and the delete
            // is started, only when it differs from the recorded id, so a repeated id does nothing
            // further. An empty or missing id removes the record and always starts the delete.
            com.oppo.otaui.util.CommonUtil.LAST_RECRUITED_ID = "";
            String recruitId = intent.getStringExtra("versionCode");
            OppoLog.d(TAG, "received recruitId = " + recruitId);
            AbstractSharePref defaultSp = SharedPrefHelper.getHelper().getDefaultSharedPref();
            if (!TextUtils.isEmpty(recruitId)) {
                String recordRecruitId = defaultSp.readString("record_recruitId", "");
                OppoLog.d(TAG, "new recordRecruitId = " + recordRecruitId);
                if (TextUtils.isEmpty(recordRecruitId) || !recruitId.equals(recordRecruitId)) {
                    defaultSp.writePref("record_recruitId", recruitId);
                    Intent deleteIntent = new Intent();
                    deleteIntent.setAction("oppo.intent.action.DELETE_OTA_ITEM_BECAUSE_OF_APPOINTMENT");
                    deleteIntent.setComponent(new ComponentName("com.oppo.ota",
                            "com.oppo.ota.service.OTAService"));
                    context.startService(deleteIntent);
                }
            } else {
                defaultSp.remove("record_recruitId");
                OppoLog.d(TAG, "cancel appointment!!!");
                Intent deleteIntent = new Intent();
                deleteIntent.setAction("oppo.intent.action.DELETE_OTA_ITEM_BECAUSE_OF_APPOINTMENT");
                deleteIntent.setComponent(new ComponentName("com.oppo.ota",
                        "com.oppo.ota.service.OTAService"));
                context.startService(deleteIntent);
            }
        } else if (ACTION_OPPO_START_CUSTOMIZE.equals(action)) {
            // Both extras must be present and equal the fixed operator and region strings exactly,
            // case included. Only then is the property set to "true"; nothing here ever sets it
            // back.
            String operator = null;
            String region = null;
            try {
                operator = intent.getStringExtra("operator");
                region = intent.getStringExtra("region");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (operator != null && region != null && operator.equals("TMOBILE") && region.equals("DE")) {
                OppoLog.d(TAG, "set persist.sys.ota.tmobile_dt is true");
                SystemProperties.set("persist.sys.ota.tmobile_dt", "true");
            }
        } else if ("oppo.intent.action.START_OTA_QUESTIONNAIRE".equals(action)){
            // Devices without questionnaire support ignore the action. A broadcast from the alarm
            // only writes the secure setting 1, while any other source posts the questionnaire
            // notification directly.
            if (CommonUtil.isSupportOtaQuestionnaire(context)) {
                boolean isFromAlarm = intent.getBooleanExtra("extra_questionnaire_from_alarm", false);
                OppoLog.d(TAG, "ACTION_START_OTA_QUESTIONNAIRE isFromAlarm = " + isFromAlarm);
                if (isFromAlarm) {
                    Settings.Secure.putInt(context.getContentResolver(), "settings_need_start_ota_questionnaire", 1);
                } else {
                    NotificationHelper.getHelper(context).notifyStartOtaQuestionnaire();
                }
            }
        }
    }

    /**
     * Called only for the platform boot broadcast; status 15 resets all OTA state and any other
     * status is left alone.
     */
    private void processReboot(Context context) {
        int status = DbHelper.getOTAUpdateStatus(context);

        if (status == 15) {
            OppoLog.d(TAG, "reboot complete ota status is 15 reset ota all status");

            CommonUtil.resetOtaAllStatus(context);
        }
    }

    /**
     * Acts only when the device reports root and the update type is 1. If either stored text
     * equals the empty string, the root info is requested from OTAService instead of sending the
     * broadcast. Both paths then call dispearNotifyShare.
     */
    private void processOTABootRootStatus(Context context) {
        int type = DbHelper.getOTAUpdateType(context);
        if (CommonUtil.hasRooted() && 1 == type) {
            AbstractSharePref filterPref = SharedPrefHelper.getHelper().getStatusSharedPref();
            String title = filterPref.readString("abandon_title");
            String summary = filterPref.readString("abandon_content");
            if ("".equals(title) || "".equals(summary)) {
                startQueryRootInfo(context);
                NotificationHelper.getHelper(context).dispearNotifyShare();
                return;
            }

            OppoLog.d(TAG, "boot root sendbroadcast to system, show notification");
            // setPackage limits delivery of the broadcast to the "android" package.
            Intent intent = new Intent("oppo.intent.action.SYSTEM_HAVE_BEEN_BROKEN");
            intent.setPackage("android");
            context.sendBroadcast(intent);
            NotificationHelper.getHelper(context).dispearNotifyShare();
        }
    }

    private void startQueryRootInfo(Context context) {
        OppoLog.d(TAG, "startQueryRootInfo");
        Intent queryRootIntent = new Intent("oppo.intent.action.OTA_QUERY_ROOT_INFO");
        queryRootIntent.setComponent(new ComponentName("com.oppo.ota", "com.oppo.ota.service.OTAService"));
        context.startService(queryRootIntent);
    }

    /**
     * retArray is read before the switch even for statuses that do not use it. Statuses without a
     * case do nothing. Boot notifications pass false to notifyInstallNewVersion, while the install
     * reminder branch passes true.
     */
    private void processOTABootStatus(Context context, int status) {
        int[] retArray = DbHelper.getOTASilenceUpdate(context);

        switch (status) {
            case 1:
            case 5:
                OTAStrategy.setDelayAutoDownloadAlarm(context, System.currentTimeMillis());
                break;
            case 6:
                int type = DbHelper.getOTAUpdateType(context);
                OppoLog.d(TAG, "boot download success, type is : " + type);
                if (1 == type) {
                    if (retArray[0] == 0 || (retArray[0] == 1 && (retArray[1] & 0x4) == 0x4)) {
                        NotificationHelper.getHelper(context).notifyInstallNewVersion(false);
                    }
                } else {
                    // For status 6 with a type other than 1, the preodex step is retried through
                    // OTAService instead of posting the install notification.
                    startPreOdex(context);
                }
                break;
            case 1002:
            case 1003:
                if (retArray[0] == 0 || (retArray[0] == 1 && (retArray[1] & 0x4) == 0x4)) {
                    NotificationHelper.getHelper(context).notifyInstallNewVersion(false);
                }
                break;
            case 4:
                OTAStrategy.setUserPauseChangedToBeginAutoDownloadAlarm(context);
                break;
        }
    }

    /**
     * Only starts OTAService with the preodex-retry action; the result comes back later as the
     * dex2oat-finish broadcast handled in onReceive.
     */
    private void startPreOdex(Context context) {
        OppoLog.d(TAG, "startPreOdex");
        Intent preodexIntent = new Intent("oppo.intent.action.OTA_RETRY_PRE_DEX2OAT");
        preodexIntent.setComponent(new ComponentName("com.oppo.ota", "com.oppo.ota.service.OTAService"));
        context.startService(preodexIntent);
    }

    /**
     * Static nested class, so it holds no receiver reference. It keeps the context and intent for
     * use on the worker thread.
     */
    private static class ConnectivityChangeRunnable implements Runnable {
        private Context mContext;
        private Intent mIntent;

        ConnectivityChangeRunnable(Context context, Intent intent) {
            super();
            mContext = context;
            mIntent = intent;
        }

        @Override
        public void run() {
            AbstractSharePref defaultSharepref = SharedPrefHelper.getHelper().getDefaultSharedPref();

            // The old state defaults to -1 when none is stored. The new state is written at once,
            // so even the deep-sleep early return records it.
            int oldNetState = defaultSharepref.readInt("network_state", -1);

            int networkState = OTAStrategy.getNetworkState(mContext);

            defaultSharepref.writePref("network_state", networkState);

            // Both extras default to false when absent.
            boolean deepSleepDisable = mIntent.getBooleanExtra("deepsleepdisable", false);
            boolean deepSleepWakeUp = mIntent.getBooleanExtra("deepsleeprestore", false);

            boolean isInDeepSleep = CommonUtil.isInDeepSleepMode(mContext);

            OppoLog.d(TAG, "deepSleepDisable: " + deepSleepDisable
                    + " deepSleepStore: " + deepSleepWakeUp
                    + " isInDeepSleep: " + isInDeepSleep);

            // A change during deep sleep is ignored unless one of the two deep-sleep extras is
            // set.
            if (!deepSleepDisable && !deepSleepWakeUp && isInDeepSleep) {
                OppoLog.d(TAG, "ignore the connectivity changed, because in the middle of deep sleep!");
                return;
            }

            // A state of 0 or less counts as no network. If deepSleepDisable is set and the old
            // state was 2, 3 or -1, it is only logged. Otherwise the self-kill alarm uses
            // 14,400,000 ms when status is at most 1 (else 0), and a deferred version check is
            // flagged.
            if (networkState <= 0) {
                if ((oldNetState == 2 || oldNetState == 3 || oldNetState == -1) && deepSleepDisable) {
                    OppoLog.d(TAG, "ignore the connectivity disable, close net because into deep sleep!");
                } else {
                    if (DbHelper.getOTAUpdateStatus(mContext) <= 1) {
                        OTAStrategy.setOtaKillSelfWhenIdleAlarm(mContext, WAIT_NETWORK_TIME);
                    } else {
                        OTAStrategy.setOtaKillSelfWhenIdleAlarm(mContext, 0);
                    }
                    SharedPrefHelper.getHelper().getStatusSharedPref().writePref("no_net_work_check_version_later", true);
                }
            } else {
                OppoLog.d(TAG, "isWakeFormDeepSleep: " + deepSleepWakeUp + " we connect network because quit deep sleep, need to reset update alarm!");
                // The result report is checked first. Status below 1 triggers a version check, and
                // the state captured here is the value the Wi-Fi and mobile branches below use.
                OTAStrategy.checkDownloadAndInstallResultReport(mContext, deepSleepWakeUp);
                int state = DbHelper.getOTAUpdateStatus(mContext);
                if (state < 1) {
                    OppoLog.d(TAG, "network connect and status is not has new version, check it");
                    OTAStrategy.checkVersionUpdate(mContext);
                }
                AbstractSharePref statusSharePref = SharedPrefHelper.getHelper().
                        getStatusSharedPref();

                // Duration defaults to 259,200,000 ms = 72 h, and the begin time defaults to now,
                // so with nothing stored the elapsed time is about 0 and nothing fires. Example: a
                // begin time stored 96 h ago is at least 72 h, so it fires. The key is removed
                // whenever it fires, whatever the status.
                long duration = statusSharePref.readLong("force_show_mark_time",
                        259200000L);
                long beginTime = statusSharePref.readLong("force_show_mark_begin_time",
                        System.currentTimeMillis());
                if ((System.currentTimeMillis() - beginTime) >= duration) {
                    OppoLog.d(TAG, "the time is more than " + duration + ", so force show the mark!");
                    int currentState = DbHelper.getOTAUpdateStatus(mContext);
                    // Only statuses 1 to 5 get marks. The notification needs status 1 and bit 0x4;
                    // the corner mark needs bit 0x20 at any of these statuses. Both can fire,
                    // calling updateForceShowMarkData twice.
                    if (currentState >= 1 && currentState < 6) {
                        int[] retArray = DbHelper.getOTASilenceUpdate(mContext);
                        if (currentState == 1 &&
                                (retArray[0] == 0 || (retArray[0] == 1 && (retArray[1] & 0x4) == 0x4))) {
                            NotificationHelper.getHelper(mContext).forceNotifyNewVersionUpdate();
                            NearmeUpdateUtil.updateForceShowMarkData(mContext);
                        }
                        if (retArray[0] == 0 || (retArray[0] == 1 && (retArray[1] & 0x20) == 0x20)) {
                            CommonUtil.setCornerMark(1, mContext);
                            NearmeUpdateUtil.updateForceShowMarkData(mContext);
                        }
                    }
                    statusSharePref.remove("force_show_mark_begin_time");
                }

                // State 3 is the branch the log calls Wi-Fi, and state 2 below is the one it calls
                // mobile.
                if (networkState == 3) {
                    OppoLog.i(TAG, "wifi connected, status = " + state);
                    // The auto-download timestamp defaults to 0, which makes diffTime the current
                    // epoch time in ms, so status 1 qualifies whenever the interval is smaller
                    // than that.
                    long beginTime1 = statusSharePref.readLong("ota_auto_download_flag", 0L);
                    long diffTime = System.currentTimeMillis() - beginTime1;
                    OppoLog.d(TAG, "auto download diffTime = " + diffTime);
                    long interval = CommonUtil.getOtaAutoDownloadInterval(mContext);
                    // auto_download_network_type defaults to 1. Values 0 and 1 allow Wi-Fi auto
                    // download; any other value is logged as the user declining.
                    int networkFlag = Settings.Global.getInt(mContext.getContentResolver(), "auto_download_network_type", 1);

                    boolean pushActionFlags = statusSharePref.readBoolean("ota_push_action_flags", false);

                    // The push path takes precedence and re-reads the network state. The expected
                    // code defaults to Integer.MAX_VALUE, so a missing code does not match a
                    // normal version. Both push keys are removed afterwards whether or not the
                    // versions matched, so one push request is tried only once.
                    if (OTAStrategy.getNetworkState(mContext) == 3 && pushActionFlags) {
                        OppoLog.d(TAG, "the push update action flags is true, we start download!");
                        int versionCode = statusSharePref.
                                readInt("ota_push_expect_version_code", Integer.MAX_VALUE);
                        int installingVersion = OtaPushHelper.returnOtaVersionCodeNumber(
                                DbHelper.getOTADownloadInfo(mContext).newVer);
                        if (versionCode == installingVersion) {
                            if (deepSleepWakeUp) {
                                OppoLog.d(TAG, "wifi connected because deep sleep auto quit, so set a random alarm!");
                                OTAStrategy.setDelayAutoDownloadAlarm(mContext, System.currentTimeMillis());
                            } else if (networkFlag == 0 || networkFlag == 1) {
                                OppoLog.d(TAG, "wifi normal connected, we auto download now!");
                                statusSharePref.remove("ota_auto_download_flag");
                                Intent pushDownloadIntent = new Intent("oppo.intent.action.OTA_PUSH_AUTO_DOWNLOAD");
                                pushDownloadIntent.setComponent(new ComponentName("com.oppo.ota", "com.oppo.ota.service.OTAService"));
                                mContext.startService(pushDownloadIntent);
                            } else {
                                OppoLog.d(TAG, "OTA wants to auto download, but user disagree auto download in wifi!");
                            }
                        }
                        statusSharePref.remove("ota_push_action_flags");
                        statusSharePref.remove("ota_push_expect_version_code");
                    } else if ((OTA_AUTO_DOWNLOAD_STATUS_DIFF.contains(state) && (diffTime > interval))
                            || OTA_AUTO_DOWNLOAD_STATUS.contains(state)) {
                        // Status 1 gets here only after its interval has passed, while 3 and 5 get
                        // here at once. A deep-sleep wake-up defers through the delay alarm from
                        // now instead of starting the service.
                        OppoLog.i(TAG, "wifi connected, start download in status: " + state + ", dataType =" + networkFlag);

                        if (deepSleepWakeUp) {
                            OppoLog.d(TAG, "wifi connected because deep sleep auto quit, so set a random alarm!");
                            OTAStrategy.setDelayAutoDownloadAlarm(mContext, System.currentTimeMillis());
                        } else if (networkFlag == 0 || networkFlag == 1) {
                            OppoLog.d(TAG, "wifi normal connected, we auto download now!");
                            statusSharePref.remove("ota_auto_download_flag");
                            Intent autoDownloadIntent = new Intent("oppo.intent.action.OTA_AUTO_DOWNLOAD");
                            autoDownloadIntent.setComponent(new ComponentName("com.oppo.ota", "com.oppo.ota.service.OTAService"));
                            mContext.startService(autoDownloadIntent);
                        } else {
                            OppoLog.d(TAG, "OTA wants to auto download, but user disagree auto download in wifi!");
                            AbstractSharePref otaSharePref = SharedPrefHelper.getHelper().getStatusSharedPref();
                            // Elapsed time since the last deferred check. The check runs only when
                            // state is at most 1, the deferred flag is true and more than
                            // 14,400,000 ms have passed. The new time is then stored, so the next
                            // check waits another 4 h; the flag itself stays set.
                            long dience = System.currentTimeMillis() - otaSharePref.readLong("no_net_work_check_version_time");

                            if (!(state > 1)
                                    && otaSharePref.readBoolean("no_net_work_check_version_later")
                                    && (dience > WAIT_NETWORK_TIME)) {
                                Intent downloadIntent = new Intent("oppo.intent.action.OTA_CHECK_NEW_VERSION_UPDATE");
                                downloadIntent.setComponent(new ComponentName("com.oppo.ota", "com.oppo.ota.service.OTAService"));
                                mContext.startService(downloadIntent);
                                otaSharePref.writePref("no_net_work_check_version_time", System.currentTimeMillis());
                            }
                        }
                    } else if (state == 4 || state == 1) {
                        // Status 4, or status 1 whose interval has not passed, arms the delay
                        // alarm. It records "download_user_pause" for 4 and
                        // "auto_download_no_to_time" for 1.
                        OppoLog.d(TAG, "wifi connected and status is download paused or has update, so set a random alarm!");
                        OTAStrategy.setDelayAutoDownloadAlarm(mContext, System.currentTimeMillis());
                        String reportStr = "download_user_pause";
                        if (state == 1) {
                            reportStr = "auto_download_no_to_time";
                        }
                        OtaStateTracker.getInstance(mContext).recordOtaStateInSp("has_update_download_no_finish", reportStr);
                    }
                } else if (networkState == 2) {
                    OppoLog.i(TAG, "mobile connected, ota status: " + state);
                    // The primitive results are autoboxed into Boolean and unboxed again in the
                    // conditions below.
                    Boolean isDataManualSure = statusSharePref.readBoolean("ota_user_agree_download_in_mobile_flag", false);
                    Boolean isDataAutoSure = statusSharePref.readBoolean("data_network_notify_user_agree_auto_download", false);

                    int networkFlag = Settings.Global.getInt(mContext.getContentResolver(), "auto_download_network_type", 1);
                    // When auto-data download is agreed, or networkFlag is neither 0 nor 2
                    // (default 1 passes), only the deferred version check is considered. Example:
                    // networkFlag 2 with no auto agreement takes the else path.
                    if (isDataAutoSure || (networkFlag != 0 && networkFlag != 2)) {
                        AbstractSharePref otaSharePref = SharedPrefHelper.getHelper().getStatusSharedPref();
                        long diense = System.currentTimeMillis() - otaSharePref.readLong("no_net_work_check_version_time");

                        if (!(state > 1)
                                && otaSharePref.readBoolean("no_net_work_check_version_later")
                                && (diense > WAIT_NETWORK_TIME)) {
                            Intent downloadIntent = new Intent("oppo.intent.action.OTA_CHECK_NEW_VERSION_UPDATE");
                            downloadIntent.setComponent(new ComponentName("com.oppo.ota",
                                    "com.oppo.ota.service.OTAService"));
                            mContext.startService(downloadIntent);
                            otaSharePref.writePref("no_net_work_check_version_time",
                                    System.currentTimeMillis());
                        }
                    } else {
                        // Status 1 needs both diff > interval and diffCheckNetTime > configTime,
                        // while status 5 needs only the latter. The check time defaults to now, so
                        // with no stored time diffCheckNetTime is about 0 and neither fires unless
                        // configTime is negative.
                        long beginTime1 = statusSharePref.readLong("ota_auto_download_flag", 0L);
                        long diff = System.currentTimeMillis() - beginTime1;

                        long checkNetTime = statusSharePref.readLong("ota_check_new_version_time", System.currentTimeMillis());
                        long interval = CommonUtil.getOtaAutoDownloadInterval(mContext);
                        long configTime = CommonUtil.getOtaDataNetworkDownloadInterval(mContext);
                        long diffCheckNetTime = System.currentTimeMillis() - checkNetTime;
                        OppoLog.d(TAG, "may data auto download diffTime= " + diff + " dataDiffTime= " + diffCheckNetTime);

                        if ((OTA_AUTO_DOWNLOAD_STATUS_DIFF.contains(state) && (diff > interval) && (diffCheckNetTime > configTime))) {
                            OppoLog.d(TAG, "mobile data auto connected, we auto download now!");
                            statusSharePref.remove("ota_auto_download_flag");

                            Intent autoDownloadIntent = new Intent("oppo.intent.action.OTA_AUTO_DOWNLOAD");
                            autoDownloadIntent.setComponent(new ComponentName("com.oppo.ota", "com.oppo.ota.service.OTAService"));
                            mContext.startService(autoDownloadIntent);
                        } else if (state == 5 && (diffCheckNetTime > configTime)) {
                            OppoLog.d(TAG, "mobile data auto connected, we auto download now!");
                            Intent autoDownloadIntent = new Intent("oppo.intent.action.OTA_AUTO_DOWNLOAD");
                            autoDownloadIntent.setComponent(new ComponentName("com.oppo.ota", "com.oppo.ota.service.OTAService"));
                            mContext.startService(autoDownloadIntent);
                        }
                    }

                    // Evaluated separately from the block above. Status 5 with manual or auto
                    // agreement starts the download here through startForegroundService. Any
                    // status other than 2 that reaches the last else records "no_in_wifi".
                    if (state == 2) {
                        OppoLog.d(TAG, "ota is downloading, so don`t do anything!");
                    } else if (state == 5 &&
                            (isDataManualSure || isDataAutoSure)) {
                        OppoLog.i(TAG, "mobile connected, and user agree download!");
                        OppoLog.i(TAG, "isDataManualSure: " + isDataManualSure
                                + "isDataAutoSure: " + isDataAutoSure);
                        if (deepSleepWakeUp) {
                            OppoLog.d(TAG, "mobile connected because deep sleep auto quit, so set a random alarm!");
                            OTAStrategy.setDelayAutoDownloadAlarm(mContext, System.currentTimeMillis());
                        } else {
                            OppoLog.d(TAG, "mobile normal connected, we auto download now!");
                            Intent autoDownloadIntent = new Intent("oppo.intent.action.OTA_AUTO_DOWNLOAD");
                            autoDownloadIntent.setComponent(new ComponentName("com.oppo.ota", "com.oppo.ota.service.OTAService"));
                            mContext.startForegroundService(autoDownloadIntent);
                        }
                    } else {
                        OtaStateTracker.getInstance(mContext).
                            recordOtaStateInSp("has_update_download_no_finish", "no_in_wifi");
                    }
                }

                // A stored compatibility search result of -2 re-arms the search alarm with delay
                // 0.
                if (SharedPrefHelper.getHelper().getCompabilityTrackerSharedPref()
                        .readInt("compability_search_result", 0) == -2) {
                    CompabilityUtil.setCompabilitySearchAlarm(mContext, 0L);
                }

                // Each connected path ends by arming the self-kill alarm with delay 0; the
                // no-network path arms its own, and the deep-sleep early return arms none.
                OTAStrategy.setOtaKillSelfWhenIdleAlarm(mContext, 0);
            }
        }
     }
}
