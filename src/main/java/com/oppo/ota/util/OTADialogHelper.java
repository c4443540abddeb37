/*
 * Builds and shows the OTA update's system-level dialogs from one process-wide instance. These are
 * the install and root-repair prompts, progress spinners, error and network alerts, night-update
 * and data-download consent prompts, and a list of incompatible apps shown before install. Each
 * show method builds a dialog and stores it in a field. It then makes the window a system alert or
 * overlay, tells the window to ignore home and menu keys, and shows it. Button taps go to listener
 * classes keyed by an integer id, and most of them dismiss the dialog held in the matching field,
 * so that field must hold the shown dialog. Taps report a click id through NearmeUpdateUtil and
 * hand off to OTAStrategy to install, schedule alarms or open the main activity.
 */
package com.oppo.ota.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import color.support.dialog.ColorListDialog;
import color.support.v7.app.AlertDialog;

import com.color.support.dialog.app.ColorRotatingSpinnerDialog;
import com.color.support.util.ColorUnitConversionUtils;
import com.heytap.compat.view.WindowManagerNative;
import com.oppo.ota.R;
import com.oppo.ota.compability.AppInfo;
import com.oppo.ota.compability.CompabilityUtil;
import com.oppo.ota.compability.CompatibilityAdapter;
import com.oppo.ota.compability.CompatibilityListView;
import com.oppo.ota.db.AbstractSharePref;
import com.oppo.ota.db.DbHelper;
import com.oppo.ota.db.SharedPrefHelper;
import com.oppo.ota.otaTracker.NearmeUpdateUtil;
import com.oppo.ota.strategy.OTAStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds one shared instance, so every caller reads and replaces the same dialog fields; a second
 * show call cancels or overwrites what the first one stored.
 */
public class OTADialogHelper {
    /**
     * Click ids reported through NearmeUpdateUtil.uploadButtonClickData; enterOtaEntryActivity
     * also writes the query-info ids to the status preferences under CLICK_QUERY_INFO_BUTTON
     * before it starts the main activity.
     */
    public static final String INSTALL_NOW_ID = "11";
    public static final String INSTALL_DELAY_ID = "12";
    public static final String INSTALL_QUERY_VERSION_INFO_ID = "13";
    public static final String REPAIR_NOW_ID = "15";
    public static final String REPAIR_DELAY_ID = "16";
    public static final String REPAIR_QUERY_VERSION_INFO_ID = "17";
    /**
     * Besides being reported, this id is written under CLICK_QUERY_INFO_BUTTON by the
     * auto-download dialog's positive button.
     */
    public static final String DOWNLOAD_NOW_ID = "18";
    public static final String DOWNLOAD_QUERY_VERSION_INFO_ID = "19";
    /**
     * Extra key put on the main-activity intent by the auto-download dialog's positive button,
     * with START_DOWNLOAD as its value.
     */
    private static final String BUTTON_CLICK = "button_click";
    /**
     * Status-preference key holding the id of the last dialog button that opened the main
     * activity.
     */
    public static final String CLICK_QUERY_INFO_BUTTON = "click_query_info_button";
    private static final String START_DOWNLOAD = "download_right_now";
    /**
     * Boolean extra added to the wireless-settings intent opened from the no-network dialog.
     */
    private static final String OPEN_FROM_DIALOG = "open_from_dialog";
    /**
     * Click ids reported by the compatibility dialog's continue and cancel buttons.
     */
    private static final String COMPABILITY_CONTINUE_ID = "51";
    private static final String COMPABILITY_CANCEL_ID = "52";
    public static final String TAG = "OTA_NoticeAlertDialog";
    // Update states in which the package is not downloaded yet, so no install dialog is shown
    private static final List<Integer> NOSHOW_GLOBAL_DIALOG_ITEMS = Arrays.asList(
            -1, 0, 1, 2, 3, 4, 5
    );
    /**
     * Last install dialog built; a repeat call to showGlobalInstallOrRootDialog cancels it before
     * building a replacement.
     */
    private AlertDialog mInstallDialog = null;
    /**
     * Last root-repair dialog built, replaced the same way as mInstallDialog.
     */
    private AlertDialog mRootDialog = null;
    /**
     * Replaced on each GetAppListTask completion; the previous one is cancelled first.
     */
    private AlertDialog mCompatibilityDialog = null;
    private LinearLayout mCompatibilityLoadingLl = null;
    /**
     * Set from the newest compatibility content view by getCompatibilityListView and filled by
     * updateListView, so the dialog must be built before the list is filled.
     */
    private CompatibilityListView mCompatibilityListView = null;
    /**
     * Verify spinner stored by showVerifyRotatingDialog; removeRotatingDialog dismisses whatever
     * this field holds and clears it.
     */
    private Dialog mRotatingDialog = null;
    /**
     * Update-checking spinner, paired the same way with removeUpdateRotatingDialog.
     */
    private Dialog mUpdateRotatingDialog = null;

    /**
     * Shared by showAlertDialog and showAtNightAlerDialog. OtaDialogOnClickListener dismisses this
     * field for the ids it handles, so the dialog stored last is the one it closes.
     */
    private AlertDialog mAlertDialog = null;
    /**
     * Dismissed by the 123482 listener branch, which reads this field directly.
     */
    private AlertDialog mDataNotifyAlertDialog = null;
    /**
     * Dismissed by the 20200818 listener branch, which reads this field directly.
     */
    private AlertDialog mAutoDownloadAlertDialog = null;
    /**
     * Dismissed by the 123483 listener branch, which reads this field directly.
     */
    private AlertDialog mTypeAlertDialog = null;
    /**
     * Dismissed by the 123484 branch of OtaOperatorDialogOnClickListener.
     */
    private AlertDialog mMovistarAlertDialog = null;
    /**
     * Dismissed by the 123485 branch of OtaOperatorDialogOnClickListener.
     */
    private AlertDialog mMovistarOpenFlagsDialog = null;

    /**
     * volatile so that a thread seeing a non-null value in the unlocked check also sees a fully
     * built instance.
     */
    private static volatile OTADialogHelper sOtaDialogHelper = null;

    /**
     * Double-checked locking. The outer check skips the lock once the instance exists, and the
     * inner check under the class lock stops two racing threads from each creating one.
     */
    public static OTADialogHelper getInstance() {
        if (sOtaDialogHelper == null) {
            synchronized (OTADialogHelper.class) {
                if (sOtaDialogHelper == null) {
                    sOtaDialogHelper = new OTADialogHelper();
                }
            }
        }
        return sOtaDialogHelper;
    }

    /**
     * Private so that getInstance is the only way to get the shared instance.
     */
    private OTADialogHelper() {

    }

    /**
     * Key listener for the spinners. It consumes the first press of search or back, where the
     * repeat count is 0, so neither key can close a spinner. Repeats return false and pass through
     * to the default handling.
     */
    static class OtaDialogOnKeyListener implements DialogInterface.OnKeyListener {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (KeyEvent.KEYCODE_SEARCH == keyCode || keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getRepeatCount() == 0) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Maps an id to a spinner: 123470 gives the data-verify spinner and 123471 the update-checking
     * spinner. Any other id logs and returns null, which the show methods check before calling
     * show. Both spinners ignore outside touches and cannot be cancelled.
     */
    private ColorRotatingSpinnerDialog createRotatingDialog(int id, Context context) {
        switch (id) {
            case 123470:
                ColorRotatingSpinnerDialog pDialog = new ColorRotatingSpinnerDialog(context);
                pDialog.setTitle(R.string.verify_data);
                pDialog.setCancelable(false);
                pDialog.setCanceledOnTouchOutside(false);
                pDialog.create();
                pDialog.setOnKeyListener(new OtaDialogOnKeyListener());
                return pDialog;
            case 123471:
                ColorRotatingSpinnerDialog updateDialog = new ColorRotatingSpinnerDialog(context);
                updateDialog.setTitle(R.string.upgrade_update_checking);
                updateDialog.setCancelable(false);
                updateDialog.setCanceledOnTouchOutside(false);
                updateDialog.create();
                updateDialog.setOnKeyListener(new OtaDialogOnKeyListener());
                return updateDialog;
            default:
                OppoLog.d(TAG, "Id does not belong to RotaingDialog !!");
                return null;
        }
    }

    /**
     * Entry point for the install prompt. It returns early while the update status is in
     * NOSHOW_GLOBAL_DIALOG_ITEMS, on devices whose mobile name ends in "PRE", and during a call.
     * Otherwise it shows the root-repair dialog on a rooted device, or the install dialog once the
     * remind, space and strategy checks pass.
     */
    public void showGlobalInstallOrRootDialog(Context context, Boolean silenceUpdate) {
        // For a status in the list (-1 to 5), the downloaded flag is also cleared, so later logic
        // does not treat the package as downloaded.
        if (NOSHOW_GLOBAL_DIALOG_ITEMS.contains(DbHelper.getOTAUpdateStatus(context))) {
            OppoLog.d(TAG, "get show dialog broadcast, but not downloaded");
            CommonUtil.setDownloadedFlag(false, context);
            return;
        }
        // On these devices no dialog is shown; an install alarm is scheduled instead. A silent
        // update sets the silence alarm only if bit 0x40 of resValue[1] is set or no PIN lock is
        // active. For example, resValue[1] = 0x50 gives 0x50 & 0x40 = 0x40, so the alarm is set
        // even with a PIN lock.
        if (CommonUtil.getMobile(context).endsWith("PRE")) {
            if (silenceUpdate) {
                int[] resValue = DbHelper.getOTASilenceUpdate(context);
                if ((resValue[1] & 0x40) == 0x40
                        || !CommonUtil.isPinLocked(context)) {
                    OTAStrategy.setGlobalAutoSilenceInstallAlarm(context);
                }
            } else {
                OTAStrategy.setGlobalAutoInstallPowerOnAlarm(context,
                        "global_dialog_install_delay");
            }
            return;
        }
        // Returns during a call without scheduling anything, so no prompt or alarm comes from this
        // call.
        if (OTAStrategy.isPhoneInCall(context)) {
            return;
        }
        // A rooted device always gets the root dialog; the remind-disabled, space and strategy
        // checks apply only to the unrooted branch.
        if (CommonUtil.hasRooted()) {
            // Cancels any root dialog still held before replacing the field, so two root prompts
            // are not stacked.
            if (mRootDialog != null) {
                OppoLog.d(TAG, "create root warning dialog");
                mRootDialog.cancel();
            }
            mRootDialog = createRootWarningDialog(context);
            OppoLog.d(TAG, "show root warning dialog");
            if (mRootDialog.isShowing()) {
                OppoLog.d(TAG, "dismiss root warning dialog");
                mRootDialog.dismiss();
            }
            OppoLog.d(TAG, "show root warning dialogs");
            mRootDialog.show();
        } else {
            // The user has turned off download and install reminders, so nothing is shown.
            if (OTAStrategy.isDownloadAndInstallRemindDisabled(context)) {
                OppoLog.d(TAG, "showGlobalInstallOrRootDialog false, has " +
                        "disable download and install remind");
                return;
            }

            // When a major-version package lacks space, no dialog is shown. The low-storage
            // strategy is reported only while the stored count is below the stored maximum, with
            // defaults of 0 and 6. For example, count 6 with max 6 sends nothing, and count 2
            // sends code 8.
            if (OTAStrategy.isBigVersionNotHasEnoughSpace(context)) {
                OppoLog.d(TAG, "showGlobalInstallOrRootDialog false, big version upgrade and not has enough space");
                AbstractSharePref abstractSharePref
                        = SharedPrefHelper.getHelper().getDefaultSharedPref();
                int downloadNum = abstractSharePref.readInt(
                        "key_show_install_dialog_count", 0);
                int downloadMaxNum = abstractSharePref.readInt(
                        "upgrade_show_install_dialog_max_count", 6);
                if (downloadNum < downloadMaxNum) {
                    NearmeUpdateUtil.sendNearmeLowStorageStrategy(context, 8);
                }
                return;
            }

            // OTAStrategy has the final say on whether the install prompt is due now.
            if (!OTAStrategy.isShowOtaInstallDialog(context)) {
                OppoLog.d(TAG, "don't need show notification dialog");
                return;
            }

            // Same replace-then-show pattern as the root dialog: cancel the old instance, build a
            // fresh one, then show it.
            if (mInstallDialog != null) {
                OppoLog.d(TAG, "create install warning dialog");
                mInstallDialog.cancel();
            }
            mInstallDialog = createInstallWarningDialog(context);
            OppoLog.d(TAG, "show install warning dialog");
            if (mInstallDialog.isShowing()) {
                OppoLog.d(TAG, "dismiss install warning dialog");
                mInstallDialog.dismiss();
            }
            OppoLog.d(TAG, "show install warning dialogs");
            mInstallDialog.show();
        }
    }

    /**
     * Resolves the main action to an explicit intent through CommonUtil and returns quietly if no
     * activity matches. The button id is written to the status preferences before the start, so it
     * is stored by the time the activity launches. NEW_TASK is required because the context passed
     * in need not be an activity.
     */
    private void enterOtaEntryActivity(Context context, String button_id) {
        Intent startupIntent = new Intent("com.oppo.ota.MAIN");
        Intent mainintent = CommonUtil.getActivityExplicitIntent(context, startupIntent);
        if (mainintent == null) {
            OppoLog.d(TAG, "entry ui is not exist!!");
            return;
        }
        Intent intent = new Intent(mainintent);
        SharedPrefHelper.getHelper().getStatusSharedPref().writePref(CLICK_QUERY_INFO_BUTTON, button_id);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Sets the ignore-home-and-menu state on the window's layout params and writes them back with
     * setAttributes, since edits to the returned params take effect only when set again. Any
     * exception from the native call is logged and swallowed, and the dialog then keeps the
     * default key handling.
     */
    private void ignoreMenuHomeKey(Window window) {
        if (window == null) {
            OppoLog.i(TAG, "ignoreMenuHOmeKey: window is null!");
            return;
        }
        WindowManager.LayoutParams attrs = window.getAttributes();
        try {
            WindowManagerNative.LayoutParamsNative.setHomeAndMenuKeyState(
                    attrs, WindowManagerNative.LayoutParamsNative.IGNORE_HOME_MENU_KEY);
            window.setAttributes(attrs);
        } catch (Exception e) {
            OppoLog.d(TAG, "Have some exception");
        }
    }

    /**
     * Builds the root-repair prompt as a list dialog with custom header text and three actions:
     * repair now, repair later and view version info. It cannot be cancelled, so one of the three
     * items must be chosen to close it.
     */
    private AlertDialog createRootWarningDialog(Context context) {
        View contentView = LayoutInflater.from(context).inflate(
                R.layout.root_warn_dialog_message, null);
        TextView messageTextViewUp = (TextView) contentView.findViewById(R.id.text_view_up);
        TextView messageTextViewDown = (TextView) contentView.findViewById(R.id.text_view_down);
        messageTextViewUp.setIncludeFontPadding(false);
        messageTextViewDown.setIncludeFontPadding(false);
        messageTextViewUp.setText(context.getResources().getString(R.string.dialog_warning_repair_message_up));
        messageTextViewDown.setText(context.getResources().getString(R.string.dialog_warning_repair_message_down));
        View patch_layout = contentView.findViewById(R.id.google_patch_show);
        int[] otaStatusAndPatchLevel = DbHelper.getOtaUpdateStatusAndPatchLevel(context);
        // Element 1 of the status/patch-level pair controls the patch notice: any value above 0
        // shows it, and 0 or a negative value hides it.
        if (otaStatusAndPatchLevel[1] > 0) {
            patch_layout.setVisibility(View.VISIBLE);
        } else {
            patch_layout.setVisibility(View.GONE);
        }
        TextView dialogTextView = (TextView) contentView.findViewById(R.id.title);
        dialogTextView.setText(context.getString(R.string.root_notice_middle));
        String[] rootListItem = context.getResources().getStringArray(R.array.notice_root_install);
        final ColorListDialog listDialog = new ColorListDialog(
                new ContextThemeWrapper(context, R.style.AppTheme));
        // Styles match the item array by index: the first item gets the emphasised button style
        // and the other two the normal one. The switch below expects the string array to have
        // exactly these three entries.
        int[] itemStyles = {R.style.ListDialogButton,
                R.style.ListDialogButtonNormal,
                R.style.ListDialogButtonNormal};
        listDialog.setCustomView(contentView)
                .setItems(rootListItem, itemStyles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped item's index. Each branch reports its click id
                        // first, then acts, then dismisses the list dialog.
                        switch (which) {
                            case 0:
                                NearmeUpdateUtil.uploadButtonClickData(context, REPAIR_NOW_ID);
                                // Installs at once, tagged with the root-repair source string.
                                OTAStrategy.installPackageImmediately(context,
                                        "global_dialog_root_repair");
                                listDialog.dismiss();
                                break;
                            case 1:
                                NearmeUpdateUtil.uploadButtonClickData(context, REPAIR_DELAY_ID);
                                // Schedules the power-on install alarm, then checks whether the
                                // night-update opt-in should be offered.
                                OTAStrategy.setGlobalAutoInstallPowerOnAlarm(context,
                                        "global_dialog_root_repair_delay");
                                judgeShowAtNightAutoUpdateDialog(context);
                                listDialog.dismiss();
                                break;
                            case 2:
                                NearmeUpdateUtil.uploadButtonClickData(context,
                                        REPAIR_QUERY_VERSION_INFO_ID);
                                // May set the silence install alarm before the main activity
                                // opens; see setSilenceUpdateInstallAlarmIfNeed for the bit test.
                                setSilenceUpdateInstallAlarmIfNeed(context);
                                enterOtaEntryActivity(context, REPAIR_QUERY_VERSION_INFO_ID);
                                listDialog.dismiss();
                                break;
                        }
                    }
                });
        AlertDialog dialog = listDialog.getDialog();
        // Not cancelable, so back does not close the prompt. TYPE_SYSTEM_ALERT lets the window
        // show over other apps from a non-activity context.
        dialog.setCancelable(false);
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        ignoreMenuHomeKey(dialog.getWindow());
        return dialog;
    }

    /**
     * Builds the install prompt with the same three-item layout as the root dialog. The title and
     * body switch to the important-update text when the server auto-install flag is 0 and a
     * night-update description is stored.
     */
    private AlertDialog createInstallWarningDialog(Context context) {
        int textViewTitle;
        View contentView = LayoutInflater.from(context).inflate(
                R.layout.install_warn_dialog_message, null);
        TextView messageTextViewUp = (TextView) contentView.findViewById(R.id.text_view_up);
        TextView messageTextViewDown = (TextView) contentView.findViewById(R.id.text_view_down);
        messageTextViewUp.setIncludeFontPadding(false);
        messageTextViewDown.setIncludeFontPadding(false);
        messageTextViewUp.setText(context.getResources().getString(R.string.dialog_warning_install_message_up));
        messageTextViewDown.setText(context.getResources().getString(R.string.dialog_warning_install_message_down));
        String TextViewTitle = context.getString(R.string.install_notice_middle);
        AbstractSharePref abstractSharePref = SharedPrefHelper.getHelper().getDefaultSharedPref();
        String updateContext = abstractSharePref.readString("night_update_content");
        int autoInstallFlag = CommonUtil.getAutoInstallFlagFromServer(context);
        // Both conditions are required. With flag 0 and stored content "X", the title becomes the
        // important-update string and the upper text shows "X". With flag 1, or with empty
        // content, the default install text stays.
        if (autoInstallFlag == 0 && !TextUtils.isEmpty(updateContext)) {
            textViewTitle = R.string.dialog_warning_install_important_update;
            TextViewTitle = context.getString(textViewTitle);
            messageTextViewUp.setText(updateContext);
            messageTextViewDown.setText(R.string.dialog_warning_install_important_update_supplement);
        }
        View patch_layout = contentView.findViewById(R.id.google_patch_show);
        final TextView dialogTextView = (TextView) contentView.findViewById(R.id.title);
        dialogTextView.setText(TextViewTitle);
        // Patch notice visibility follows element 1 of the pair, as in the root dialog.
        int[] otaStatusAndPatchLevel = DbHelper.getOtaUpdateStatusAndPatchLevel(context);
        if (otaStatusAndPatchLevel[1] > 0) {
            patch_layout.setVisibility(View.VISIBLE);
        } else {
            patch_layout.setVisibility(View.GONE);
        }
        String[] installListItem = context.getResources().getStringArray(R.array.notice_install);
        final ColorListDialog listDialog = new ColorListDialog(
                new ContextThemeWrapper(context, R.style.AppTheme));
        int[] itemStyles = {R.style.ListDialogButton,
                R.style.ListDialogButtonNormal,
                R.style.ListDialogButtonNormal};
        listDialog.setCustomView(contentView)
                .setItems(installListItem, itemStyles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Items 0 and 1 use the same priority order: the compatibility dialog
                        // first, then the OTA check page, and only then the direct action. The
                        // index is passed on as launchDialogFrom, so the compatibility dialog's
                        // continue button repeats the chosen action.
                        switch (which) {
                            case 0:
                                NearmeUpdateUtil.uploadButtonClickData(context, INSTALL_NOW_ID);
                                if (CommonUtil.needShowCompatibilityDialog(context)) {
                                    showCompatibilityDialog(context, 0);
                                } else if (CommonUtil.needJumpToOtaCheckPage(context)) {
                                    OTAStrategy.jumpToOtaCheckPage(context, 0);
                                } else {
                                    OTAStrategy.installPackageImmediately(context,
                                            "global_dialog_install");
                                }
                                listDialog.dismiss();
                                break;
                            case 1:
                                NearmeUpdateUtil.uploadButtonClickData(context, INSTALL_DELAY_ID);
                                if (CommonUtil.needShowCompatibilityDialog(context)) {
                                    showCompatibilityDialog(context, 1);
                                } else if (CommonUtil.needJumpToOtaCheckPage(context)) {
                                    OTAStrategy.jumpToOtaCheckPage(context, 1);
                                } else {
                                    OTAStrategy.setGlobalAutoInstallPowerOnAlarm(context,
                                            "global_dialog_install_delay");
                                    // The toast about updating at night appears only for an
                                    // Android version upgrade, but the power-on alarm is set in
                                    // every case.
                                    if (CommonUtil.isAndroidVersionUpdate(context)) {
                                        Toast.makeText(context, R.string.will_update_at_night_msg,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                    judgeShowAtNightAutoUpdateDialog(context);
                                }
                                listDialog.dismiss();
                                break;
                            case 2:
                                NearmeUpdateUtil.uploadButtonClickData(context,
                                        INSTALL_QUERY_VERSION_INFO_ID);
                                // Same as the root dialog's third item: maybe set the silence
                                // alarm, then open the main activity with this button id stored.
                                setSilenceUpdateInstallAlarmIfNeed(context);
                                enterOtaEntryActivity(context, INSTALL_QUERY_VERSION_INFO_ID);
                                listDialog.dismiss();
                                break;
                        }
                    }
                });
        AlertDialog dialog = listDialog.getDialog();
        dialog.setCancelable(false);
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        ignoreMenuHomeKey(dialog.getWindow());
        return dialog;
    }

    /**
     * Sets the silence install alarm only when all of these hold: element 0 equals 1, bit 0x10 of
     * element 1 is set, and either bit 0x40 of element 1 is set or no PIN lock is active. For
     * example, [1, 0x10] with a PIN lock fails the last test, while [1, 0x50] passes.
     */
    private void setSilenceUpdateInstallAlarmIfNeed(Context context) {
        int[] silenceUpdate = DbHelper.getOTASilenceUpdate(context);
        if (silenceUpdate[0] == 1
                && (silenceUpdate[1] & 0x10) == 0x10
                && ((silenceUpdate[1] & 0x40) == 0x40
                || !CommonUtil.isPinLocked(context))) {
            OTAStrategy.setGlobalAutoSilenceInstallAlarm(context);
        }
    }

    /**
     * Reads the global setting with a default of 0 and shows the night-update dialog only while it
     * is 0. That dialog's positive button writes 1, so after opting in this path no longer shows
     * it.
     */
    public void judgeShowAtNightAutoUpdateDialog(Context aContext) {
        int secureUpdateNow = Settings.Global.getInt(aContext.getContentResolver(),
                "can_update_at_night", 0);
        OppoLog.d(TAG, "show at night udpate flags: " + secureUpdateNow);
        if (secureUpdateNow == 0) {
            showAtNightAlerDialog(aContext);
        }
    }

    /**
     * Builds one of several simple alerts by id. It returns null when the context is null, because
     * the builder is then null, and also for any unknown id. Every button gets an
     * OtaDialogOnClickListener with the same id, so a click is routed to the matching case there.
     */
    private AlertDialog createAlertDialog(int id, Context context) {
        AlertDialog alertDialog = null;
        AlertDialog.Builder alertBuilder = getOTADialogBuilder(context);
        if (alertBuilder == null) {
            OppoLog.d(TAG, "builder is null, so return null!");
            return alertDialog;
        }
        switch (id) {
            case 123479:
                alertDialog = alertBuilder.setTitle(R.string.no_available_network)
                        .setPositiveButton(R.string.network_setting,
                                new OtaDialogOnClickListener(id, context))
                        .setNegativeButton(R.string.btn_txt_cancel,
                                new OtaDialogOnClickListener(id, context)).create();
                return alertDialog;
            case 123478:
                alertBuilder.setMessage(R.string.root_notice_download_full_package);
                alertBuilder.setDialogType(1);
                alertBuilder.setPositiveButton(R.string.root_notice_download_full_package_positive_button,
                        new OtaDialogOnClickListener(id, context));
                alertBuilder.setNegativeButton(R.string.root_notice_download_full_package_negative_button,
                        new OtaDialogOnClickListener(id, context));
                AlertDialog dialog = alertBuilder.create();
                // -2 is DialogInterface.BUTTON_NEGATIVE. Buttons exist only once the dialog is
                // shown, so the text color is set in onShow rather than right after create.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        dialog.getButton(-2).setTextColor(context.getColor(R.color.dialog_root_positive_btn));
                    }
                });
                return dialog;
            case 123476:
                // If no activity resolves the clean-up action, the dialog offers only an OK
                // button. Otherwise it offers clean-up as the positive button and cancel as the
                // negative one.
                if (new Intent("com.oppo.cleandroid.ui.ClearMainActivity").resolveActivity(context.getPackageManager()) == null) {
                    alertDialog = alertBuilder.setTitle(R.string.download_notice_no_space)
                        .setNegativeButton(R.string.OK,
                                new OtaDialogOnClickListener(id, context)).create();
                } else {
                    alertDialog = alertBuilder.setTitle(R.string.download_notice_no_space)
                        .setPositiveButton(R.string.dialog_notice_clean_up_directly,
                                new OtaDialogOnClickListener(id, context))
                        .setNegativeButton(R.string.cancel,
                                new OtaDialogOnClickListener(id, context)).create();
                }
                return alertDialog;
            case 123473:
                alertDialog = alertBuilder.setTitle(R.string.package_removed_title)
                        .setPositiveButton(R.string.OK,
                                new OtaDialogOnClickListener(id, context)).create();
                return alertDialog;
            case 123472:
                alertDialog = alertBuilder.setTitle(R.string.package_broken_title)
                        .setPositiveButton(R.string.OK,
                                new OtaDialogOnClickListener(id, context)).create();
                return alertDialog;
            case 123474:
                alertDialog = alertBuilder.setTitle(R.string.install_check_failure_title)
                        .setPositiveButton(R.string.OK,
                                new OtaDialogOnClickListener(id, context)).create();
                return alertDialog;
            default:
                OppoLog.d(TAG, "Id does not belong to AlertDialog !!");
                return alertDialog;
        }
    }

    /**
     * Builds the verify spinner, stores it and shows it; the null check covers the default branch
     * of createRotatingDialog.
     */
    public void showVerifyRotatingDialog(Context context) {
        mRotatingDialog = createRotatingDialog(123470, context);
        if (mRotatingDialog != null) {
            OppoLog.d(TAG, "show rotating dialog!");
            mRotatingDialog.show();
        }
    }

    /**
     * Builds, stores and shows the update-checking spinner in mUpdateRotatingDialog.
     */
    public void showUpdateRotatingDialog(Context context) {
        mUpdateRotatingDialog = createRotatingDialog(123471, context);
        if (mUpdateRotatingDialog != null) {
            OppoLog.d(TAG, "show update rotating dialog!");
            mUpdateRotatingDialog.show();
        }
    }

    /**
     * Dismisses and clears the update spinner, so a second call does nothing.
     */
    public void removeUpdateRotatingDialog() {
        if (mUpdateRotatingDialog != null) {
            OppoLog.d(TAG, "show update rotating dialog!");
            mUpdateRotatingDialog.dismiss();
            mUpdateRotatingDialog = null;
        }
    }


    /**
     * Offers night-time auto update. A null context leaves the builder null and nothing is shown.
     * The dialog is stored in mAlertDialog, which the 123481 listener dismisses after writing or
     * skipping the opt-in setting.
     */
    public void showAtNightAlerDialog(Context context) {
        AlertDialog.Builder builder = null;
        if (context != null) {
            builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppTheme));
        }
        if (builder != null) {
            View contentView = LayoutInflater.from(context).inflate(R.layout.at_night_open_item, null);
            TextView message = (TextView) contentView.findViewById(R.id.at_night_open);
            message.setText(R.string.at_night_udpate_messege);
            builder.setTitle(R.string.at_night_udpate_titile)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setView(contentView)
                    .setPositiveButton(R.string.at_night_udpate_sure, new OtaDialogOnClickListener(123481, context))
                    .setNegativeButton(R.string.cancel, new OtaDialogOnClickListener(123481, context));
            builder.create();
            mAlertDialog = builder.create();
            // System-alert type so the prompt can appear from a background context; home and menu
            // keys are ignored too.
            mAlertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            ignoreMenuHomeKey(mAlertDialog.getWindow());
            mAlertDialog.show();
        }
    }

    /**
     * Asks the user to start a download. The body shows the stored night-update description when
     * one exists, and the default layout text otherwise. This dialog uses an application-overlay
     * window type, unlike the system-alert type used elsewhere. It cannot be cancelled, so either
     * button must be tapped, and the 20200818 branch handles both.
     */
    public void showNoAutoDownloadAlertDialog(Context context) {
        AlertDialog.Builder builder;
        if (context != null) {
            ContextThemeWrapper contextStyle = new ContextThemeWrapper(context, R.style.AppTheme);
            builder = new AlertDialog.Builder(contextStyle);
            View autoDownloadView = LayoutInflater.from(contextStyle).inflate(R.layout.auto_download_dialog_view, null);
            TextView one = (TextView) autoDownloadView.findViewById(R.id.tv_one);
            AbstractSharePref abstractSharePref = SharedPrefHelper.getHelper().getDefaultSharedPref();
            String updateContext = abstractSharePref.readString("night_update_content");
            if (!TextUtils.isEmpty(updateContext)) {
                one.setText(updateContext);
            }
            builder.setTitle(R.string.notify_data_download_one)
                    .setView(autoDownloadView)
                    .setPositiveButton(R.string.button_start,
                            new OtaDialogOnClickListener(20200818, contextStyle))
                    .setNegativeButton(R.string.notify_install_read_more,
                            new OtaDialogOnClickListener(20200818, contextStyle))
                    .setCancelable(false);
            mAutoDownloadAlertDialog = builder.create();
            Window mWindow = mAutoDownloadAlertDialog.getWindow();
            if (mWindow != null) {
                mWindow.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                ignoreMenuHomeKey(mWindow);
            }
            mAutoDownloadAlertDialog.show();
        }
    }

    /**
     * Data-network download consent. The package size from DbHelper is converted to a unit string
     * by ColorUnitConversionUtils and put into the data_network_I format string. flag shows or
     * hides the patch notice.
     */
    public void showDataNetworkAlertDialog(Context context, boolean flag) {
        AlertDialog.Builder builder;
        if (context != null) {
            ContextThemeWrapper contextStyle = new ContextThemeWrapper(context, R.style.AppTheme);
            builder = new AlertDialog.Builder(contextStyle);
            View dataNetworkView = LayoutInflater.from(contextStyle).inflate(R.layout.data_network_dialog_view, null);
            TextView one = (TextView) dataNetworkView.findViewById(R.id.tv_one);
            String str = contextStyle.getResources().getString(R.string.data_network_I);
            ColorUnitConversionUtils unit = new ColorUnitConversionUtils(contextStyle);
            one.setText(String.format(str, unit.getUnitValue(DbHelper.getOTADownloadInfo(contextStyle).size)));
            View googlePatchView = dataNetworkView.findViewById(R.id.data_network_patch);
            if (flag) {
                googlePatchView.setVisibility(View.VISIBLE);
            } else {
                googlePatchView.setVisibility(View.GONE);
            }
            builder.setTitle(R.string.app_name)
                    .setView(dataNetworkView)
                    .setPositiveButton(R.string.data_network_button,
                            new OtaDialogOnClickListener(123482, contextStyle))
                    .setNegativeButton(R.string.cancel,
                            new OtaDialogOnClickListener(123482, contextStyle))
                    .setCancelable(false);
            // Stored before show because the 123482 listener dismisses through this field.
            mDataNotifyAlertDialog = builder.create();
            Window mWindow = mDataNotifyAlertDialog.getWindow();
            if (mWindow != null) {
                mWindow.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                ignoreMenuHomeKey(mWindow);
            }
            mDataNotifyAlertDialog.show();
        }
    }

    /**
     * Variant of the data-network prompt whose buttons go to OtaOperatorDialogOnClickListener with
     * id 123484. patchLevel toggles the patch notice and showFooter toggles the third text line.
     */
    public void showDataNetworkForMovistarAlertDialog(Context context, boolean patchLevel, boolean showFooter) {
        if (context != null) {
            Context contextTheme = new ContextThemeWrapper(context, R.style.AppTheme);
            AlertDialog.Builder builder = new AlertDialog.Builder(contextTheme);
            View dataNetworkContentView = LayoutInflater.from(contextTheme)
                    .inflate(R.layout.data_network_nofity_user_for_movistar, null);
            TextView message = (TextView) dataNetworkContentView.findViewById(R.id.tv_one);
            String size = contextTheme.getResources().getString(R.string.data_network_I);
            ColorUnitConversionUtils unit = new ColorUnitConversionUtils(contextTheme);
            message.setText(String.format(size, unit.getUnitValue(DbHelper.getOTADownloadInfo(contextTheme).size)));
            View patch_layout = dataNetworkContentView.findViewById(R.id.data_network_patch);
            if (patchLevel) {
                patch_layout.setVisibility(View.VISIBLE);
            } else {
                patch_layout.setVisibility(View.GONE);
            }
            TextView footer = (TextView) dataNetworkContentView.findViewById(R.id.tv_three);
            if (showFooter) {
                footer.setVisibility(View.VISIBLE);
            } else {
                footer.setVisibility(View.GONE);
            }

            builder.setTitle(R.string.app_name)
                    .setView(dataNetworkContentView)
                    .setPositiveButton(R.string.data_network_button,
                            new OtaOperatorDialogOnClickListener(123484, contextTheme))
                    .setNegativeButton(R.string.cancel,
                            new OtaOperatorDialogOnClickListener(123484, contextTheme))
                    .setCancelable(false);
            mMovistarAlertDialog = builder.create();
            Window window = mMovistarAlertDialog.getWindow();
            if (window != null) {
                window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                ignoreMenuHomeKey(window);
            }
            mMovistarAlertDialog.show();
        }
    }

    /**
     * Asks to turn on the download switch setting. It is shown by the 123484 branch when that
     * setting is not 1, and its 123485 positive button writes 1 and starts the auto-download
     * service.
     */
    public void showOpenFlagsForMovistarAlertDialog(Context context) {
        if (context != null) {
            ContextThemeWrapper strangeContext = new ContextThemeWrapper(context, R.style.AppTheme);
            AlertDialog.Builder builder = new AlertDialog.Builder(strangeContext);
            View messageView = LayoutInflater.from(context).inflate(R.layout.data_network_open_flag_movistar, null);
            TextView headView = (TextView) messageView.findViewById(R.id.tv_one);
            TextView footerView = (TextView) messageView.findViewById(R.id.tv_three);

            headView.setText(R.string.ota_movistar_data_open_message);
            footerView.setText(R.string.ota_movistar_data_open_footer);

            builder.setTitle(R.string.ota_movistar_data_open_title)
                    .setView(messageView)
                    .setPositiveButton(R.string.at_night_udpate_sure,
                            new OtaOperatorDialogOnClickListener(123485, context))
                    .setNegativeButton(R.string.cancel,
                            new OtaOperatorDialogOnClickListener(123485, context))
                    .setCancelable(false);
            mMovistarOpenFlagsDialog = builder.create();
            Window window = mMovistarOpenFlagsDialog.getWindow();
            if (window != null) {
                window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                ignoreMenuHomeKey(window);
            }
            mMovistarOpenFlagsDialog.show();
        }
    }

    /**
     * Title-only prompt for the download network type. The 123482 positive branch opens it when
     * the network-type setting equals 3 and the data notify feature is not closed. Both buttons
     * report state 1 or 0 through the 123483 branch.
     */
    public void showSetDataTypeAlertDialog(Context context) {
        AlertDialog.Builder builder;
        if (context != null) {
            ContextThemeWrapper contextStyle = new ContextThemeWrapper(context, R.style.AppTheme);
            builder = new AlertDialog.Builder(contextStyle);
            builder.setTitle(R.string.data_type_title)
                    .setPositiveButton(R.string.data_set,
                            new OtaDialogOnClickListener(123483, contextStyle))
                    .setNegativeButton(R.string.cancel,
                            new OtaDialogOnClickListener(123483, contextStyle))
                    .setCancelable(false);
            mTypeAlertDialog = builder.create();
            mTypeAlertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            ignoreMenuHomeKey(mTypeAlertDialog.getWindow());
            mTypeAlertDialog.show();
        }
    }

    /**
     * Stores the result in mAlertDialog so the listener can dismiss it. After showing, it centers
     * the framework message view; when the dialog has no message text, the lookup returns null and
     * is skipped.
     */
    public void showAlertDialog(int id, Context context) {
        mAlertDialog = createAlertDialog(id, context);
        if (mAlertDialog != null) {
            mAlertDialog.show();
            TextView message = (TextView) mAlertDialog.findViewById(android.R.id.message);
            if (message != null) {
                message.setGravity(Gravity.CENTER);
            }
        } else {
            OppoLog.d(TAG, "Alert Dialog is null");
        }
    }

    /**
     * Same build and show steps as showAlertDialog, but the dialog stays local and is not stored
     * in mAlertDialog.
     */
    public void showAlertDialogTest(int id, Context context) {
        AlertDialog alertDialog = createAlertDialog(id, context);
        if (alertDialog != null) {
            alertDialog.show();
            TextView message = (TextView) alertDialog.findViewById(android.R.id.message);
            if (message != null) {
                message.setGravity(Gravity.CENTER);
            }
        } else {
            OppoLog.d(TAG, "Alert Dialog is null");
        }
    }

    /**
     * Dismisses and clears the verify spinner; a second call does nothing.
     */
    public void removeRotatingDialog() {
        if (mRotatingDialog != null) {
            mRotatingDialog.dismiss();
            mRotatingDialog = null;
        }
    }

    /**
     * Returns null for a null context, which createAlertDialog checks before using the builder.
     */
    public static AlertDialog.Builder getOTADialogBuilder(Context context) {
        if (context != null) {
            return new AlertDialog.Builder(context, R.style.AppTheme);
        }
        return null;
    }

    /**
     * Inner, not static, so it can reach the helper's dialog fields and show methods. The id given
     * at construction picks the branch, and whichButton separates the positive button from any
     * other.
     */
    class OtaDialogOnClickListener implements DialogInterface.OnClickListener {
        private int mButtonId = 0;
        private Context mContext = null;

        public OtaDialogOnClickListener(int buttonId, Context context) {
            mButtonId = buttonId;
            mContext = context;
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            Intent intent;
            Intent mainintent;
            switch (mButtonId) {
                // Positive opens the main activity with query_again_immediately set; negative only
                // logs. Both then dismiss mAlertDialog.
                case 123478:
                    if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                        OppoLog.d(TAG, "Click Dialog: DIALOG_ROOT_INFORMATION Positive Button");
                        intent = new Intent("com.oppo.ota.MAIN");
                        mainintent = CommonUtil.getActivityExplicitIntent(mContext, intent);
                        if (mainintent == null) {
                            OppoLog.d(TAG, "entry ui is not exist!!");
                            return;
                        }
                        intent = new Intent(mainintent);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("query_again_immediately", true);
                        mContext.startActivity(intent);
                    } else {
                        OppoLog.d(TAG, "Click Dialog: DIALOG_ROOT_INFORMATION Negative Button");
                    }
                    if (mAlertDialog != null) {
                        mAlertDialog.dismiss();
                    }
                    return;
                // Positive opens the system wireless settings with OPEN_FROM_DIALOG set; then
                // mAlertDialog is dismissed.
                case 123479:
                    if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                        OppoLog.d(TAG, "Click Dialog: DIALOG_NETWORK_DISABLE Positive Button");
                        intent = new Intent();
                        intent.putExtra(OPEN_FROM_DIALOG, true);
                        intent.setAction(Settings.ACTION_WIRELESS_SETTINGS);
                        mContext.startActivity(intent);
                    } else {
                        OppoLog.d(TAG, "Click Dialog: DIALOG_NETWORK_DISABLE Negative Button");
                    }
                    if (mAlertDialog != null) {
                        mAlertDialog.dismiss();
                    }
                    return;
                // Logs a negative click and dismisses mAlertDialog.
                case 123480:
                    if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
                        OppoLog.d(TAG, "Click Dialog: DIALOG_NETWORK_IS_NOT_WIFI Negative Button");
                    }
                    if (mAlertDialog != null) {
                        mAlertDialog.dismiss();
                    }
                    return;
                // The three failure alerts share one action: reopen the main activity with
                // query_again_immediately. mAlertDialog is dismissed both when no main activity
                // resolves and after the start.
                case 123474:
                case 123472:
                case 123473:
                    intent = new Intent("com.oppo.ota.MAIN");
                    mainintent = CommonUtil.getActivityExplicitIntent(mContext, intent);
                    if (mainintent == null) {
                        OppoLog.d(TAG, "entry ui is not exist!!");
                        if (mAlertDialog != null) {
                            mAlertDialog.dismiss();
                        }
                        return;
                    }
                    intent = new Intent(mainintent);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("query_again_immediately", true);
                    mContext.startActivity(intent);
                    if (mAlertDialog != null) {
                        mAlertDialog.dismiss();
                    }
                    return;
                // Positive starts the clean-up activity for the current user with NEW_TASK and
                // CLEAR_TOP. The try block catches a failing start, such as an unresolved action,
                // logs it, and still dismisses the alert.
                case 123476:
                    if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                        try {
                            OppoLog.d(TAG, "Click Dialog: FAILURE_NO_ENOUGH_SPACE Positive Button");
                            intent = new Intent("com.oppo.cleandroid.ui.ClearMainActivity");
                            intent.putExtra("enter_from", "StorageMonitor");
                            intent.putExtra("DEEP_CLEAN", 2);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            mContext.startActivityAsUser(intent, UserHandle.CURRENT);
                        } catch (Exception e) {
                            OppoLog.d(TAG, "Click Dialog: FAILURE_NO_ENOUGH_SPACE Exception e = " + e.toString());
                        }
                    } else {
                        OppoLog.d(TAG, "Click Dialog: FAILURE_NO_ENOUGH_SPACE Negative Button");
                    }
                    if (mAlertDialog != null) {
                        mAlertDialog.dismiss();
                    }
                    return;
                // Positive reports DOWNLOAD_NOW_ID, stores it under CLICK_QUERY_INFO_BUTTON and
                // opens the main activity. The intent is limited to this package and carries
                // BUTTON_CLICK set to START_DOWNLOAD. Negative reports the query id and opens the
                // activity through enterOtaEntryActivity.
                case 20200818:
                    if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                        OppoLog.d(TAG, "click dialog: DIALOG_AUTODOWNLOAD_NOTIFY positive button");
                        NearmeUpdateUtil.uploadButtonClickData(mContext, DOWNLOAD_NOW_ID);
                        Intent startupIntent = new Intent("com.oppo.ota.MAIN");
                        Intent mainIntent = CommonUtil.getActivityExplicitIntent(mContext, startupIntent);
                        if (mainIntent == null) {
                            OppoLog.d(TAG, "entry ui is not exist!!");
                            return;
                        }
                        Intent intentStart = new Intent(mainIntent);
                        intentStart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intentStart.setPackage(mContext.getPackageName());
                        intentStart.putExtra(BUTTON_CLICK, START_DOWNLOAD);
                        SharedPrefHelper.getHelper().getStatusSharedPref()
                                .writePref(CLICK_QUERY_INFO_BUTTON, DOWNLOAD_NOW_ID);
                        mContext.startActivity(intentStart);
                    } else {
                        OppoLog.d(TAG, "click dialog: DIALOG_AUTODOWNLOAD_NOTIFY negative button");
                        NearmeUpdateUtil.uploadButtonClickData(mContext,
                                DOWNLOAD_QUERY_VERSION_INFO_ID);
                        enterOtaEntryActivity(mContext, DOWNLOAD_QUERY_VERSION_INFO_ID);
                    }
                    mAutoDownloadAlertDialog.dismiss();
                    return;
                // Positive writes can_update_at_night = 1, which makes
                // judgeShowAtNightAutoUpdateDialog skip this dialog later. Both buttons report the
                // choice as 1 or 0.
                case 123481:
                    if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                        OppoLog.d(TAG, "Click Dialog: DIALOG_UPDATE_AT_NIGHT POSITIVE Button");
                        Settings.Global.putInt(mContext.getContentResolver(),
                                "can_update_at_night", 1);
                        NearmeUpdateUtil.sendNearmeAtNightDialogState(mContext, 1);
                    } else {
                        OppoLog.d(TAG, "Click Dialog: DIALOG_UPDATE_AT_NIGHT Negative Button");
                        NearmeUpdateUtil.sendNearmeAtNightDialogState(mContext, 0);
                    }
                    if (mAlertDialog != null) {
                        mAlertDialog.dismiss();
                    }
                    return;
                // Positive records consent in the status preferences and starts the auto-download
                // service inside this package. With the setting auto_download_network_type at 3
                // (default 1) and the feature open, it then shows the data-type dialog. That
                // dialog lives in a different field, so the dismiss below closes only this one.
                case 123482:
                    if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                        OppoLog.d(TAG, "click dialog: DIALOG_DATA_NETWORK_NOTIFY positive button");
                        SharedPrefHelper.getHelper().getStatusSharedPref()
                                .writePref("data_network_notify_user_agree_auto_download", true);
                        Intent downloadIntent = new Intent("oppo.intent.action.OTA_AUTO_DOWNLOAD");
                        downloadIntent.setPackage(mContext.getPackageName());
                        mContext.startService(downloadIntent);
                        if (Settings.Global.getInt(mContext.getContentResolver(),
                                "auto_download_network_type", 1) == 3
                                && !CommonUtil.isCloseDataNotifyFeature(mContext)) {
                            showSetDataTypeAlertDialog(mContext);
                        }
                        NearmeUpdateUtil.sendNearmeDataNotifyDialogNewClick(mContext, 1);
                    } else {
                        OppoLog.d(TAG, "click dialog: DIALOG_DATA_NETWORK_NOTIFY negative button");
                        NearmeUpdateUtil.sendNearmeDataNotifyDialogNewClick(mContext, 0);
                    }

                    mDataNotifyAlertDialog.dismiss();

                    return;
                // Reports the data-type choice as 1 for positive and 0 otherwise, then dismisses
                // mTypeAlertDialog.
                case 123483:
                    if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                        OppoLog.d(TAG, "click dialog: DIALOG_DATA_TYPE_NOTIFY positive button");
                        NearmeUpdateUtil.sendNearmeDataTypeDialogState(mContext, 1);
                    } else {
                        OppoLog.d(TAG, "click dialog: DIALOG_DATA_TYPE_NOTIFY negative button");
                        NearmeUpdateUtil.sendNearmeDataTypeDialogState(mContext, 0);
                    }
                    mTypeAlertDialog.dismiss();
                    return;
                default:
                    OppoLog.d(TAG, "the dialog id is not exist!");
                    return;
            }
        }
    }

    /**
     * Click handler for the download-switch dialogs. Both of its positive paths end by recording
     * consent and starting the auto-download service.
     */
    class OtaOperatorDialogOnClickListener implements DialogInterface.OnClickListener {
        private int mButtonId = 0;
        private Context mContext = null;

        public OtaOperatorDialogOnClickListener(int buttonId, Context context) {
            mButtonId = buttonId;
            mContext = context;
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            switch (mButtonId) {
                // Positive checks the switch setting, default 0. When it is 1, it records consent
                // and starts the download service directly. Otherwise it shows the open-switch
                // dialog, whose positive button writes 1 and then does the same steps.
                case 123484:
                    if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                        OppoLog.d(TAG, "Click Dialog: DIALOG_DATA_MOVISTAR_NOTIFY Positive Button");
                        int connectNetworkType = Settings.Global.getInt(mContext.getContentResolver(),
                                "data_download_notify_movistar_switch", 0);
                        if (connectNetworkType == 1) {
                            SharedPrefHelper.getHelper().getStatusSharedPref()
                                    .writePref("data_network_notify_user_agree_auto_download", true);
                            Intent downloadIntent = new Intent("oppo.intent.action.OTA_AUTO_DOWNLOAD");
                            downloadIntent.setPackage(mContext.getPackageName());
                            mContext.startService(downloadIntent);
                        } else {
                            showOpenFlagsForMovistarAlertDialog(mContext);
                        }
                    } else {
                        OppoLog.d(TAG, "Click Dialog: DIALOG_DATA_MOVISTAR_NOTIFY Negative Button");
                    }
                    mMovistarAlertDialog.dismiss();
                    break;
                // Positive sets the switch setting to 1 before recording consent and starting the
                // service, so a later 123484 positive click goes straight to the download.
                case 123485:
                    if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                        OppoLog.d(TAG, "Click Dialog: DIALOG_DATA_MOVISTAR_OPEN_SWITCH_NOTIFY Positive Button");
                        Settings.Global.putInt(mContext.getContentResolver(),
                                "data_download_notify_movistar_switch", 1);
                        SharedPrefHelper.getHelper().getStatusSharedPref()
                                .writePref("data_network_notify_user_agree_auto_download", true);
                        Intent downloadIntent = new Intent("oppo.intent.action.OTA_AUTO_DOWNLOAD");
                        downloadIntent.setPackage(mContext.getPackageName());
                        mContext.startService(downloadIntent);
                    } else {
                        OppoLog.d(TAG, "Click Dialog: DIALOG_DATA_MOVISTAR_OPEN_SWITCH_NOTIFY Negative Button");
                    }
                    mMovistarOpenFlagsDialog.dismiss();
                    break;
                default:
                    OppoLog.d(TAG, "the dialog id is not exist!");
                    break;
            }
        }
    }

    /**
     * The dialog appears only after GetAppListTask finishes loading the app list in the
     * background. launchDialogFrom is 0 from install now and 1 from install later, and it selects
     * what the continue button does.
     */
    public void showCompatibilityDialog(Context context, int launchDialogFrom) {
        new GetAppListTask(context, launchDialogFrom).execute();
    }

    /**
     * Cancel only reports its click id. Continue reports its id, then opens the OTA check page
     * when needed, and otherwise schedules the delayed install (launchDialogFrom 1) or installs at
     * once (any other value). It skips the compatibility check, so continuing does not reopen this
     * dialog. Building the view also refreshes the list-view fields.
     */
    private AlertDialog createCompatibilityDialog(final Context context, final int launchDialogFrom) {
        final AlertDialog compatibilityDialog = new AlertDialog.Builder(context, R.style.AppTheme)
                .setTitle(R.string.compability_dialog_tile)
                .setView(getCompatibilityListView(context))
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NearmeUpdateUtil.uploadButtonClickData(context, COMPABILITY_CANCEL_ID);
                    }
                })
                .setPositiveButton(R.string.button_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NearmeUpdateUtil.uploadButtonClickData(context, COMPABILITY_CONTINUE_ID);
                        if (CommonUtil.needJumpToOtaCheckPage(context)) {
                            OTAStrategy.jumpToOtaCheckPage(context, launchDialogFrom);
                        } else {
                            if (launchDialogFrom == 1) {
                                OTAStrategy.setGlobalAutoInstallPowerOnAlarm(context,
                                        "global_dialog_install_delay");
                                if (CommonUtil.isAndroidVersionUpdate(context)) {
                                    Toast.makeText(context, R.string.will_update_at_night_msg,
                                            Toast.LENGTH_SHORT).show();
                                }
                                judgeShowAtNightAutoUpdateDialog(context);
                            } else {
                                OTAStrategy.installPackageImmediately(context,
                                        "global_dialog_install");
                            }
                        }
                    }
                })
                .create();

        // System-alert window that ignores outside touches, back, home and menu, so only the two
        // buttons close it.
        compatibilityDialog.getWindow()
                .setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        compatibilityDialog.setCanceledOnTouchOutside(false);
        compatibilityDialog.setCancelable(false);
        ignoreMenuHomeKey(compatibilityDialog.getWindow());
        compatibilityDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        return compatibilityDialog;
    }

    /**
     * Inflates a fresh content view each call and points the list and loading fields at it, so
     * they always refer to the newest dialog. The header is added here, before updateListView sets
     * the adapter.
     */
    private View getCompatibilityListView(Context context) {
        View contentView = LayoutInflater.from(context)
                .inflate(R.layout.compatibility_content, null);
        View headView = LayoutInflater.from(context)
                .inflate(R.layout.compatibility_listview_head, null);
        mCompatibilityListView = (CompatibilityListView) contentView
                .findViewById(R.id.lv_compatibility_list);
        mCompatibilityLoadingLl = (LinearLayout) contentView
                .findViewById(R.id.compatibility_loading);
        mCompatibilityListView.addHeaderView(headView);
        return contentView;
    }

    /**
     * Loads incompatible apps off the main thread, then builds and shows the compatibility dialog
     * from onPostExecute on the main thread.
     */
    private class GetAppListTask extends AsyncTask<Void, Void, List<AppInfo>> {

        private int mLaunchDialogFrom;
        private Context mContext;

        public GetAppListTask(Context context, int launchDialogFrom) {
            mContext = context;
            mLaunchDialogFrom = launchDialogFrom;
        }

        @Override
        protected List<AppInfo> doInBackground(Void... params) {
            List<AppInfo> tempAppInfoList = new ArrayList<>();
            List<String> packageList = CompabilityUtil.getIncompatibleAppList(mContext);
            if (packageList == null) {
                return tempAppInfoList;
            }
            NearmeUpdateUtil.uploadIncompabilityAppData(mContext,
                    String.valueOf(packageList.size()));
            AppInfo tempAppInfo;
            for (String pkg : packageList) {
                tempAppInfo = CommonUtil.getAppInfo(mContext, pkg);
                if (tempAppInfo != null)
                    tempAppInfoList.add(tempAppInfo);
            }
            return tempAppInfoList;
        }

        @Override
        protected void onPostExecute(List<AppInfo> appInfoList) {
            if (mCompatibilityDialog != null) {
                mCompatibilityDialog.cancel();
            }
            mCompatibilityDialog = createCompatibilityDialog(mContext, mLaunchDialogFrom);
            if (mCompatibilityDialog.isShowing()) {
                mCompatibilityDialog.dismiss();
            }
            updateListView(mContext, appInfoList);
            mCompatibilityDialog.show();
        }

    }

    /**
     * Uses the list view stored by the latest getCompatibilityListView call, so it must run after
     * createCompatibilityDialog. A new adapter replaces the old one on every call.
     */
    private void updateListView(Context context, List<AppInfo> appInfoList) {
        CompatibilityAdapter adapter = new CompatibilityAdapter(context, appInfoList);
        mCompatibilityListView.setAdapter(adapter);
    }

}
