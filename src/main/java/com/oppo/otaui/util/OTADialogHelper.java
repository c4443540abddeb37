/*
 * Builds, shows and dismisses the update flow's dialogs through one process-wide instance reached
 * by getInstance. Spinners come from createRotatingDialog, and alerts come from createAlertDialog
 * or the dedicated create methods, each keyed by an integer id. Each result is stored in a field
 * so that a later remove call, or a button handler, can dismiss it. Button handlers are inner
 * listener classes that receive the same id and branch on it together with the clicked button. In
 * those branches they start activities, write preferences or settings, and dismiss the stored
 * dialog. The id given at creation must match a case in the listener's switch, or a click does
 * nothing more than log.
 */
package com.oppo.otaui.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import color.support.v7.app.AlertDialog;

import com.color.support.dialog.app.ColorRotatingSpinnerDialog;
import com.color.support.util.ColorUnitConversionUtils;
import com.heytap.compat.view.WindowManagerNative;
import com.oppo.ota.R;
import com.oppo.ota.db.DbHelper;
import com.oppo.ota.db.SharedPrefHelper;
import com.oppo.ota.util.OppoLog;
import com.oppo.otaui.activity.EntryActivity;

/**
 * 对话框帮助类，负责生成所有的OTA对话框。<br>
 * 提供的方法如下：<br>
 * <ul>
 * <li>{@link #showVerifyRotatingDialog} 显示数据校验对话框</li>
 * <li>{@link #showUpdateRotatingDialog} 显示版本更新对话框</li>
 * <li>{@link #removeLoadingDialog} 去除正在加载对话框</li>
 * <li>{@link #removeUpdateRotatingDialog} 去除正在加载更新对话框</li>
 * <li>{@link #showCouldNotDownloadUnder2GNetwork} 显示2G网络不允许显示对话框</li>
 * <li>{@link #showCouldNotDownloadUnderRoaming} 显示流窜状态对话框</li>
 * <li>{@link #showNotInWifiDialog} 显示WIFI未连接状态对话框</li>
 * <li>{@link #showAlertDialog} 显示提示对话框</li>
 * <li>{@link #removeRotatingDialog} 去除网络请求对话框</li>
 * <li>{@link #getOTADialogBuilder} 获取AlertDialog.Builder</li>
 * </ul>
 *
 */
public class OTADialogHelper {



    public static final String TAG = "OTA_NoticeAlertDialog";
    /**
     * Boolean extra set on the wireless settings intent that the network-disabled dialog's
     * positive button starts.
     */
    private static final String OPEN_FROM_DIALOG="open_from_dialog";
    public static final String CLICK_QUERY_INFO_BUTTON = "click_query_info_button";


    /**
     * Spinner from showLoadingDialog; removeLoadingDialog resets it to null so the next show
     * builds a fresh one.
     */
    private Dialog mLoadingDialog = null;
    /**
     * Spinner from showVerifyRotatingDialog, dismissed and cleared by removeRotatingDialog.
     */
    private Dialog mRotatingDialog = null;
    /**
     * Spinner from showUpdateRotatingDialog, dismissed and cleared by removeUpdateRotatingDialog.
     */
    private Dialog mUpdateRotatingDialog = null;
    /**
     * Shared by showAlertDialog, showNotInWifiDialog and the roaming and 2G dialogs, and each show
     * replaces it. OtaDialogOnClickListener dismisses whatever it holds at the moment a button is
     * clicked.
     */
    private AlertDialog mAlertDialog = null;
    private AlertDialog mTypeAlertDialog = null;
    /**
     * Set by showDataNetworkForMovistarAlertDialog and dismissed by the operator listener's 123484
     * branch.
     */
    private AlertDialog mMovistarAlertDialog = null;
    /**
     * Set by showOpenFlagsForMovistarAlertDialog and dismissed by the operator listener's 123485
     * branch.
     */
    private AlertDialog mMovistarOpenFlagsDialog = null;

    /**
     * Volatile, so a thread that sees a non-null reference in the unlocked check also sees the
     * fully constructed object.
     */
    private volatile static OTADialogHelper sOtaDialogHelper = null;

    /**
     * Private, so getInstance is the only way to obtain the helper.
     */
    private OTADialogHelper() {

    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists. The inner
     * check stops two threads that both passed the outer check from each creating an instance.
     */
    public static OTADialogHelper getInstance() {
        if (null == sOtaDialogHelper) {
            synchronized (OTADialogHelper.class) {
                if (null == sOtaDialogHelper) {
                    sOtaDialogHelper = new OTADialogHelper();
                }
            }
        }
        return sOtaDialogHelper;
    }

    /**
     * Both buttons go to the caller's listener, which must branch on its which argument to tell
     * them apart. The dialog is kept in no field, so no remove method can dismiss it. It cannot be
     * canceled with back or an outside touch.
     */
    public void showCloseAutoDownloadDialog(Context context, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.close_auto_download_show)
                .setMessage(R.string.choose_close_auto_download_show)
                .setPositiveButton(R.string.download_none_size, listener)
                .setNegativeButton(R.string.cancel, listener).setCancelable(false);
        builder.create().show();

    }

    /**
     * Attached only to the verify and update spinners, where returning true consumes the key.
     * Search presses are always swallowed, and back events are swallowed while their repeat count
     * is 0. Holding back produces repeats with a count above 0, which return false and fall to the
     * dialog's own handling. Every other key returns false.
     */
    static class OtaDialogOnKeyListener implements DialogInterface.OnKeyListener {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_SEARCH:
                    return true;
                case KeyEvent.KEYCODE_BACK:
                    return event.getRepeatCount() == 0;// 实现按返回键不消失
                default:
                    return false;
            }
        }
    }

        /**
         * Ids 123470 and 123471 give non-cancelable spinners with the key listener, differing only
         * in title. Any other id, such as the 0 passed by showLoadingDialog, reaches the default
         * branch. That spinner ignores outside touches but keeps the dialog's default
         * cancelability and has no key listener, so back can close it. No branch returns null,
         * though callers still check for it.
         */
        private ColorRotatingSpinnerDialog createRotatingDialog(int id, Context context) {
            switch (id) {
                case 123470: { // verify rotating dialog
                    ColorRotatingSpinnerDialog pd = new ColorRotatingSpinnerDialog(context);
                    pd.setTitle(R.string.verify_data);
                    pd.setCancelable(false);
                    pd.setCanceledOnTouchOutside(false);
                    pd.create();
                    pd.setOnKeyListener(new OtaDialogOnKeyListener());
                    return pd;
                }
                case 123471: { // update rotating dialog
                    ColorRotatingSpinnerDialog pd = new ColorRotatingSpinnerDialog(context);
                    pd.setTitle(R.string.upgrade_update_checking);
                    pd.setCancelable(false);
                    pd.setCanceledOnTouchOutside(false);
                    pd.create();
                    pd.setOnKeyListener(new OtaDialogOnKeyListener());
                    return pd;
                }
                default: {
                    ColorRotatingSpinnerDialog progressDialog = new ColorRotatingSpinnerDialog(context);
                    progressDialog.setTitle(R.string.main_card_tip_loading);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.create();
                    return progressDialog;
                }
            }
        }

        /**
         * Sets a flag on the window's layout params through a compatibility wrapper, asking it to
         * ignore home and menu keys, then reapplies the params. A null window is only logged. Any
         * exception from the wrapper is swallowed and setAttributes is then skipped.
         */
        private void ignoreMenuHomeKey(Window window) {
            if (window == null) {
                OppoLog.i(TAG, "ignoreMenuHOmeKey: window is null!");
                return;
            }
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            try {
                WindowManagerNative.LayoutParamsNative.setHomeAndMenuKeyState(layoutParams,
                        WindowManagerNative.LayoutParamsNative.IGNORE_HOME_MENU_KEY);
                window.setAttributes(layoutParams);
            } catch (Exception e) {

            }
        }

    /**
     * Returns null when the context is null or the id has no case, and showAlertDialog logs either
     * outcome. Each case attaches an OtaDialogOnClickListener with the same id, so every id added
     * here needs a matching branch in that listener. Id 123480 has no case here, because
     * createNotInWifiDialog builds that dialog.
     */
    private AlertDialog createAlertDialog(int dialogId, Context context) {
        AlertDialog.Builder builder = getOTADialogBuilder(context);
        if (builder == null) {
            OppoLog.d(TAG, "builder is null, so return null!");
            return null;
        }
        AlertDialog dialog = null;
        switch (dialogId) {
            case 123472: { // package broken
                builder.setTitle(R.string.package_broken_title)
                        .setPositiveButton(R.string.OK, new OtaDialogOnClickListener(dialogId, context));
                dialog = builder.create();
                break;
            }
            case 123473: { // package removed
                builder.setTitle(R.string.package_removed_title)
                        .setPositiveButton(R.string.OK, new OtaDialogOnClickListener(dialogId, context));
                dialog = builder.create();
                break;
            }
            case 123474: { // install check failure
                builder.setTitle(R.string.install_check_failure_title)
                        .setPositiveButton(R.string.OK, new OtaDialogOnClickListener(dialogId, context));
                dialog = builder.create();
                break;
            }
            case 123479: { // network disabled
                builder.setTitle(R.string.no_available_network)
                        .setPositiveButton(R.string.network_setting, new OtaDialogOnClickListener(dialogId, context))
                        .setNegativeButton(R.string.btn_txt_cancel, new OtaDialogOnClickListener(dialogId, context));
                dialog = builder.create();
                break;
            }
            case 123476: { // not enough space
                // The positive clean-up button is offered only if some activity resolves the
                // action string below. resolveActivity returns null when nothing handles it.
                boolean hasCleanApp = false;
                Intent intent = new Intent("com.oppo.cleandroid.ui.ClearMainActivity");
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    hasCleanApp = true;
                }

                // Without a handler the only button is a negative OK. A click then reaches the
                // listener's non-positive branch, which only logs before dismissing.
                if (!hasCleanApp) {
                    builder.setTitle(R.string.download_notice_no_space)
                            .setNegativeButton(R.string.OK,
                                    new OtaDialogOnClickListener(dialogId, context));
                    dialog = builder.create();
                } else {
                    // With a handler, the positive button launches the activity through the
                    // listener and the negative one just dismisses.
                    builder.setTitle(R.string.download_notice_no_space)
                            .setPositiveButton(R.string.dialog_notice_clean_up_directly,
                                    new OtaDialogOnClickListener(dialogId, context))
                            .setNegativeButton(R.string.cancel,
                                    new OtaDialogOnClickListener(dialogId, context));
                    dialog = builder.create();
                }
                break;
            }
            case 123478: { // root information
                // In the listener, the positive button reopens EntryActivity with an immediate
                // query and the negative only logs; both then dismiss mAlertDialog.
                builder.setMessage(R.string.root_notice_download_full_package)
                       .setDialogType(1)
                       .setPositiveButton(R.string.root_notice_download_full_package_positive_button,
                                          new OtaDialogOnClickListener(dialogId, context))
                       .setNegativeButton(R.string.root_notice_download_full_package_negative_button,
                                          new OtaDialogOnClickListener(dialogId, context));
                dialog  = builder.create();
                break;
            }
            case 20201217: { // low storage notification
                // Byte count saved under this status preference key. When nothing is saved the
                // default 0 is used, so the title shows a zero size.
                long freeMemorySize = SharedPrefHelper.getHelper()
                        .getStatusSharedPref()
                        .readLong("ab_update_free_memory_size", 0);
                String title = context.getResources()
                        .getString(R.string.notify_at_low_storage_one);
                // String.format fills the resource's text with the size from
                // Formatter.formatFileSize, a localized short form of the byte count rather than
                // the raw number.
                title = String.format(title, Formatter.formatFileSize(context, freeMemorySize));

                boolean hasCleanApp = false;
                Intent intent = new Intent("com.oppo.cleandroid.ui.ClearMainActivity");
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    hasCleanApp = true;
                }

                // The negative OK is always present, and the positive clean-up button is added
                // only when the action resolves. Both buttons use the listener branch this id
                // shares with 123476.
                builder.setTitle(title)
                        .setNegativeButton(R.string.OK,
                                new OtaDialogOnClickListener(dialogId, context));

                if (hasCleanApp) {
                    builder.setPositiveButton(R.string.button_at_low_storage,
                            new OtaDialogOnClickListener(dialogId, context));
                }

                dialog = builder.create();
                break;
            }
            // An unmatched id leaves dialog null, and showAlertDialog reports that in its log.
            default:
                OppoLog.d(TAG, "Id does not belong to AlertDialog !!");
                break;
        }
        return dialog;
    }

    /**
     * Each call builds a new spinner and replaces mRotatingDialog, so removeRotatingDialog
     * dismisses only the most recent one.
     */
    public void showVerifyRotatingDialog(Context context) {
        mRotatingDialog = createRotatingDialog(123470, context);
        if (mRotatingDialog != null) {
            OppoLog.d(TAG, "show rotating dialog!");
            mRotatingDialog.show();
        }
    }

    /**
     * Same pattern as showVerifyRotatingDialog, with the result stored in mUpdateRotatingDialog
     * for removeUpdateRotatingDialog.
     */
    public void showUpdateRotatingDialog(Context context) {
        mUpdateRotatingDialog = createRotatingDialog(123471, context);
        if (mUpdateRotatingDialog != null) {
            OppoLog.d(TAG, "show update rotating dialog!");
            mUpdateRotatingDialog.show();
        }
    }

    /**
     * Creates a spinner only when none is stored or the stored one is no longer showing, so
     * repeated calls are no-ops while a spinner is up.
     */
    public void showLoadingDialog(Context context) {
        if (mLoadingDialog == null || !mLoadingDialog.isShowing()) {
            // Id 0 has no case in createRotatingDialog, so the default spinner, which back can
            // cancel, is built.
            mLoadingDialog = createRotatingDialog(0, context);
            if (mLoadingDialog != null) {
                OppoLog.d(TAG, "show rotating dialog!");
                mLoadingDialog.show();
            }
        }
    }

    /**
     * Dismisses the spinner and clears the reference, so a second call does nothing and the next
     * showLoadingDialog creates a new spinner.
     */
    public void removeLoadingDialog() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    public void removeUpdateRotatingDialog() {
        if (mUpdateRotatingDialog != null) {
            OppoLog.d(TAG, "show update rotating dialog!");
            mUpdateRotatingDialog.dismiss();
            mUpdateRotatingDialog = null;
        }
    }

    /**
     * Stores the result in mAlertDialog, replacing any earlier reference; the dialog's confirm
     * button only dismisses it.
     */
    public void showCouldNotDownloadUnder2GNetwork(Context context) {
        mAlertDialog = createUnder2GNetworkDialog(context);
        if (mAlertDialog != null) {
            mAlertDialog.show();
        } else {
            OppoLog.d(TAG, "Alert Dialog is null");
        }
    }

    /**
     * The caller's listener handles the positive button. The negative button goes to
     * OtaDialogOnClickListener under id 123480, which logs and dismisses mAlertDialog.
     */
    public void showNotInWifiDialog(Context context, DialogInterface.OnClickListener listener) {
        mAlertDialog = createNotInWifiDialog(123480, context, listener);
        if (mAlertDialog != null) {
            mAlertDialog.show();
            // Styling runs after show because the alert's message view and buttons exist only once
            // its content has been set up. Both lookups are null-checked.
            TextView textView = (TextView) mAlertDialog.findViewById(android.R.id.message);
            if (textView != null) {
                textView.setGravity(Gravity.CENTER);
            }
            Button leftBtn = mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (leftBtn != null) {
                leftBtn.setTextColor(context.getResources().getColor(R.color.color_preference_red));
            }
        }
    }

    public void showCouldNotDownloadUnderRoaming(Context context) {
        mAlertDialog = createRoamingDialog(context);
        if (mAlertDialog != null) {
            mAlertDialog.show();
        } else {
            OppoLog.d(TAG, "Alert Dialog is null");
        }
    }

    /**
     * Needs a non-null context: getOTADialogBuilder returns null otherwise, and the chain calls it
     * without a check.
     */
    private AlertDialog createRoamingDialog(Context context) {
        AlertDialog dialog = getOTADialogBuilder(context)
                .setTitle(R.string.altice_can_not_update)
                .setMessage(R.string.altice_can_not_update_under_roaming)
                .setPositiveButton(R.string.altice_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();

        return dialog;
    }

    /**
     * Same shape as createRoamingDialog, differing only in message; the confirm button just
     * dismisses.
     */
    private AlertDialog createUnder2GNetworkDialog(Context context) {
        AlertDialog dialog = getOTADialogBuilder(context)
                .setTitle(R.string.altice_can_not_update)
                .setMessage(R.string.altice_can_not_update_under_2g)
                .setPositiveButton(R.string.altice_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();

        return dialog;
    }

    private AlertDialog createNotInWifiDialog(int dialogId, Context context, DialogInterface.OnClickListener listener) {
        // Default title text, swapped when CommonUtil.getOperator() equals the compared constant.
        // It is used only if the property check below reaches its last branch.
        String wifidesc = context.getString(R.string.download_in_nowifi_with_nosize);

        boolean isAlticeNeed = "ALTICE".equals(CommonUtil.getOperator());
        if (isAlticeNeed) {
        	wifidesc = context.getString(R.string.altice_download_in_nowifi);
        }

        AlertDialog.Builder builder = getOTADialogBuilder(context);
        builder.setPositiveButton(R.string.upgrade_download_resume, listener)
               .setNegativeButton(R.string.btn_txt_cancel, new OtaDialogOnClickListener(dialogId, context));
        // Reads a system property with "" as the default, so an unset property takes the else
        // branch. For "DE" or "NL" the dialog gets the shared title and one message line. For "PL"
        // it gets the same title and two strings joined by a newline. Any other value, such as "",
        // uses wifidesc as the title with no message.
        String cust = SystemProperties.get("persist.sys.oppo_optb","");
        OppoLog.d(TAG, "Dialog_Not_In_Wifi feature : "+cust);
        if(cust.equals("DE") || cust.equals("NL")){
            builder.setMessage(context.getString(R.string.dtmobile_notify_one))
            .setTitle(context.getString(R.string.dtmobile_notify_title));
        }else if(cust.equals("PL")){
            builder.setMessage(context.getString(R.string.dtmobile_notify_one) + "\n" + context.getString(R.string.dtmobile_notify_two))
            .setTitle(context.getString(R.string.dtmobile_notify_title));
        }else{
            builder.setTitle(wifidesc);
        }
        return builder.create();
    }

    /**
     * Only ids with a case in createAlertDialog produce a dialog; other ids are logged and leave
     * mAlertDialog null. The message view is centered after show, once it exists.
     */
    public void showAlertDialog(int dialogId, Context context) {
        mAlertDialog = createAlertDialog(dialogId, context);
        if (mAlertDialog != null) {
            mAlertDialog.show();
            TextView textView = (TextView) mAlertDialog.findViewById(android.R.id.message);
            if (textView != null) {
                textView.setGravity(Gravity.CENTER);
            }
        } else {
            OppoLog.d(TAG, "Alert Dialog is null");
        }
    }

    /**
     * remove rotating dialog
     */
    public void removeRotatingDialog() {
        // Pairs with showVerifyRotatingDialog: dismisses the stored spinner and clears the field,
        // so a second call does nothing.
        if (mRotatingDialog != null) {
            mRotatingDialog.dismiss();
            mRotatingDialog = null;
        }
    }

    /*
     * Creates AlertDialog.Builder by context
     *
     * @param context The context
     */
    public static AlertDialog.Builder getOTADialogBuilder(Context context) {
        if (context != null) {
            return new AlertDialog.Builder(context);
        }
        return null;
    }

    /**
     * An inner class, not a static one, so each branch can dismiss the outer helper's
     * mAlertDialog. mButtonId holds the dialog id given at creation, while which tells the
     * positive button from the negative one.
     */
    class OtaDialogOnClickListener implements DialogInterface.OnClickListener {
        private int mButtonId = 0;
        private Context mContext = null;

        public OtaDialogOnClickListener(int id, Context context) {
            mButtonId = id;
            mContext = context;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (mButtonId) {
                case 123472:
                case 123473:
                case 123474: {
                    // Ids 123472, 123473 and 123474 ignore which. Any button restarts
                    // EntryActivity in a new task with query_again_immediately set, then dismisses
                    // the dialog.
                    Intent intent = new Intent(mContext, EntryActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("query_again_immediately", true);
                    mContext.startActivity(intent);
                    if (mAlertDialog != null) {
                        mAlertDialog.dismiss();
                    }
                    break;
                }
                case 123479: {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        OppoLog.d(TAG, "Click Dialog: DIALOG_NETWORK_DISABLE Positive Button");
                        // Opens the system wireless settings screen, with the OPEN_FROM_DIALOG
                        // extra on the intent.
                        Intent intent = new Intent();
                        intent.putExtra(OPEN_FROM_DIALOG, true);
                        intent.setAction(Settings.ACTION_WIRELESS_SETTINGS);
                        mContext.startActivity(intent);
                    } else {
                        OppoLog.d(TAG, "Click Dialog: DIALOG_NETWORK_DISABLE Negative Button");
                    }
                    if (mAlertDialog != null) {
                        mAlertDialog.dismiss();
                    }
                    break;
                }
                case 123476:
                case 20201217: {
                    // Shared by the not-enough-space and low-storage dialogs; only the positive
                    // clean-up button launches the activity.
                    if (DialogInterface.BUTTON_POSITIVE == which) {
                        try {
                            OppoLog.d(TAG, "Click Dialog: FAILURE_NO_ENOUGH_SPACE Positive Button");
                            Intent intent = new Intent("com.oppo.cleandroid.ui.ClearMainActivity");
                            intent.putExtra("enter_from", "StorageMonitor");
                            intent.putExtra("DEEP_CLEAN", 2);
                            // NEW_TASK lets a non-activity context start the activity. CLEAR_TOP
                            // closes activities above an already running instance in its task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Started for the current user. Any exception, such as no matching
                            // activity, is logged and the dialog is still dismissed below.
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
                    break;
                }
                case 123480: {
                    // Only the negative button can reach this branch, since createNotInWifiDialog
                    // gives the positive button the caller's listener.
                    if (DialogInterface.BUTTON_NEGATIVE == which) {
                        OppoLog.d(TAG, "Click Dialog: DIALOG_NETWORK_IS_NOT_WIFI Negative Button");
                    }
                    if (mAlertDialog != null) {
                        mAlertDialog.dismiss();
                    }

                    break;
                }
                case 123478: {
                   // Unlike ids 123472 to 123474, only the positive button restarts EntryActivity,
                   // and the negative one only logs.
                   if (DialogInterface.BUTTON_POSITIVE == which) {
                       OppoLog.d(TAG, "Click Dialog: DIALOG_ROOT_INFORMATION Positive Button");
                           Intent intent = new Intent(mContext, EntryActivity.class);
                           intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                           intent.putExtra("query_again_immediately", true);
                           mContext.startActivity(intent);
                   } else {
                       OppoLog.d(TAG, "Click Dialog: DIALOG_ROOT_INFORMATION Negative Button");
                   }
                   if (mAlertDialog != null) {
                       mAlertDialog.dismiss();
                   }
                   break;
               }
                default:
                    OppoLog.d(TAG, "the dialog id is not exist!");
                    break;
            }
        }
    }

    /**
     * Handles the two operator data dialogs. It dismisses their own fields rather than
     * mAlertDialog, so these dialogs don't disturb the shared alert reference.
     */
    class OtaOperatorDialogOnClickListener implements DialogInterface.OnClickListener {
        private int mButtonId = 0;
        private Context mContext = null;

        public OtaOperatorDialogOnClickListener(int id, Context context) {
            mButtonId = id;
            mContext = context;
        }


        @Override
        public void onClick(DialogInterface dialog, int which) {

            switch (mButtonId) {

                case 123484: { // movistar data network notify
                    if (DialogInterface.BUTTON_POSITIVE == which) {
                        OppoLog.d(TAG, "Click Dialog: DIALOG_DATA_MOVISTAR_NOTIFY Positive Button");
                        // The agreement flag is written first. The download starts only when the
                        // context given at creation is EntryActivity; from any other context the
                        // flag is saved and nothing else happens.
                        SharedPrefHelper.getHelper().getStatusSharedPref()
                                .writePref("ota_user_agree_download_in_mobile_flag", true);
                        if (mContext instanceof EntryActivity) {
                            ((EntryActivity) mContext).startDownload(0);
                        }
                    } else {
                        OppoLog.d(TAG, "Click Dialog: DIALOG_DATA_MOVISTAR_NOTIFY Negative Button");
                    }
                    if (mMovistarAlertDialog != null) {
                        mMovistarAlertDialog.dismiss();
                    }
                    break;

                }
                case 123485: { // movistar open switch notify
                    if (DialogInterface.BUTTON_POSITIVE == which) {
                        OppoLog.d(TAG, "Click Dialog: DIALOG_DATA_MOVISTAR_OPEN_SWITCH_NOTIFY Positive Button");
                        // Writes 1 to this global setting, then at once shows the data network
                        // dialog with the patch row hidden and the third line shown. The
                        // open-flags dialog is dismissed afterwards.
                        Settings.Global.putInt(mContext.getContentResolver(), "data_download_notify_movistar_switch", 1);
                        showDataNetworkForMovistarAlertDialog(mContext, false, true);
                    } else {
                        OppoLog.d(TAG, "Click Dialog: DIALOG_DATA_MOVISTAR_OPEN_SWITCH_NOTIFY Negative Button");
                    }
                    if (mMovistarOpenFlagsDialog != null) {
                        mMovistarOpenFlagsDialog.dismiss();
                    }
                    break;
                }
                default:
                    OppoLog.d(TAG, "the dialog id is not exist!");
                    break;
            }
        }
    }

    /**
     * Does nothing for a null context. The themed wrapper gives the builder and the inflated
     * layout the app theme. isVisibleFirst toggles the patch row and isVisibleThree the third text
     * line, and GONE also removes their space. Both buttons share id 123484. The listener gets the
     * raw context rather than the wrapper, so its EntryActivity check sees the caller.
     */
    public void showDataNetworkForMovistarAlertDialog(Context context, boolean isVisibleFirst, boolean isVisibleThree) {
        if (context != null) {
            Context builderContext = new ContextThemeWrapper(context, R.style.AppTheme);
            AlertDialog.Builder builder = new AlertDialog.Builder(builderContext);
            View view = LayoutInflater.from(builderContext).inflate(R.layout.data_network_nofity_user_for_movistar, null);

            // Total size read through DbHelper, turned by ColorUnitConversionUtils into a unit
            // string for the first line's format text.
            long packageSize = DbHelper.getTotalSize(builderContext);
            TextView first = (TextView)view.findViewById(R.id.tv_one);
            String sizeOne=String.format(builderContext.getResources().getString(R.string.data_network_I),new ColorUnitConversionUtils(builderContext).getUnitValue(packageSize));
            first.setText(sizeOne);
            View dataNetwordPatch = view.findViewById(R.id.data_network_patch);
            if (isVisibleFirst) {
                dataNetwordPatch.setVisibility(View.VISIBLE);
            } else {
                dataNetwordPatch.setVisibility(View.GONE);
            }
            TextView three = (TextView)view.findViewById(R.id.tv_three);
            if (isVisibleThree) {
                three.setVisibility(View.VISIBLE);
            } else {
                three.setVisibility(View.GONE);
            }

            builder.setTitle(R.string.new_app_label)
                    .setView(view)
                    .setPositiveButton(R.string.data_network_button, new OtaOperatorDialogOnClickListener(123484, context))
                    .setNegativeButton(R.string.cancel, new OtaOperatorDialogOnClickListener(123484, context))
                    .setCancelable(false);
            // Replaces any earlier reference, so the listener dismisses only the latest dialog of
            // this kind.
            mMovistarAlertDialog = builder.create();
            mMovistarAlertDialog.show();
        }
    }

    /**
     * Does nothing for a null context. Through the 123485 listener, confirming leads to
     * showDataNetworkForMovistarAlertDialog, while canceling only logs. Neither back nor an
     * outside touch closes it.
     */
    public void showOpenFlagsForMovistarAlertDialog(Context context) {
        if (context != null) {
            Context builderContext = new ContextThemeWrapper(context, R.style.AppTheme);
            AlertDialog.Builder builder = new AlertDialog.Builder(builderContext);
            View view = LayoutInflater.from(context).inflate(R.layout.data_network_open_flag_movistar, null);

            TextView messageView = (TextView) view.findViewById(R.id.tv_one);
            TextView footView = (TextView) view.findViewById(R.id.tv_three);
            messageView.setText(R.string.ota_movistar_data_open_message);
            footView.setText(R.string.ota_movistar_data_open_footer);
            
            builder.setTitle(R.string.ota_movistar_data_open_title)
                    .setView(view)
                    .setPositiveButton(R.string.at_night_udpate_sure, new OtaOperatorDialogOnClickListener(123485, context))
                    .setNegativeButton(R.string.cancel, new OtaOperatorDialogOnClickListener(123485, context))
                    .setCancelable(false);
            mMovistarOpenFlagsDialog = builder.create();
            mMovistarOpenFlagsDialog.show();
        }
    }
}
