/*
 * Shows the pending system update and drives a single main button whose label, state and progress
 * follow an integer update status read from DbHelper. onAttach keeps the host EntryActivity,
 * onCreateView inflates the layout, and onStart runs initView to find the views and fill the
 * version texts before it applies the stored status through onStateChanged. onStateChanged routes
 * each status to one of the change-to helpers, and transactNetWorkSpeed refreshes the progress bar
 * while the last status was 2. The helpers do nothing until initView has set mDownloadView and
 * mRomSize, so initView must run first. Button clicks read the status from DbHelper again and call
 * into EntryActivity to download, pause, install or reboot.
 */
package com.oppo.otaui.activity.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import color.support.v7.app.AlertDialog;

import com.color.support.util.ColorUnitConversionUtils;
import com.color.support.widget.ColorInstallLoadProgress;
import com.coloros.anim.EffectiveAnimationView;
import com.oppo.ota.R;
import com.oppo.ota.db.DbHelper;
import com.oppo.ota.db.OtaConnectHelper;
import com.oppo.ota.db.SharedPrefHelper;
import com.oppo.ota.query.OtaUpdateInfo;
import com.oppo.ota.strategy.OTAStrategy;
import com.oppo.ota.util.OTADialogHelper;
import com.oppo.ota.util.OppoLog;
import com.oppo.otaui.activity.EntryActivity;
import com.oppo.otaui.activity.StateChangeListener;
import com.oppo.otaui.util.CommonUtil;
import com.oppo.otaui.viewAnimator.AnimatorUtils;
import com.oppo.otaui.viewAnimator.BaseUiView;

import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * Implements StateChangeListener so the host can push status changes and download-speed ticks into
 * this view.
 */
public class FragmentBusy extends Fragment implements StateChangeListener {
    private static final String TAG = "FragmentBusy";
    /**
     * Corner radius of the top-tip badge in dp; onResume converts it to pixels for the current
     * display density.
     */
    private static final float RED_DOT_SHAPE_RADIUS = 6.67f;
    /**
     * Fixed progress values pushed through updateProcess for the A/B install screens, where 100 is
     * used as the total.
     */
    private static final int NINETY_NINE = 99;
    private static final int ONE_HUNDRED = 100;
    private static final int ZERO = 0;
    private Context mContext = null;
    /**
     * Last status passed to onStateChanged; transactNetWorkSpeed uses it to decide whether
     * progress needs refreshing.
     */
    private int mState = 0;
    private OtaUpdateInfo mUpdateInfo = null;
    private ColorUnitConversionUtils mUtils = null;
    private View mRootView = null;
    /**
     * Main action button, looked up in initView; every change-to helper returns early while this
     * is still null.
     */
    private ColorInstallLoadProgress mDownloadView = null;
    /**
     * Second button, visible only under the operator special UI; onStateChanged hides it for any
     * status above 1.
     */
    private ColorInstallLoadProgress mLaterView = null;
    private View mPatchLevelView = null;
    private TextView mColorInfo = null;
    private TextView mAndroidInfo = null;
    private TextView mRomSize = null;
    private View mStaticBgView = null;
    private TextView mNewVersion = null;
    private TextView mNewRecommand = null;
    private TextView mPayAttention = null;
    private TextView mPatch = null;
    private Button mTopTip = null;
    private EffectiveAnimationView mAnimation = null;
    private View mUpdateMainInfo = null;
    private BaseUiView.OtaAnimatorCallback mEndCallBack = new BaseUiView.OtaAnimatorCallback() {
        @Override
        public void isAnimatorEnd(boolean islow) {
            if (mContext != null && mUpdateMainInfo != null) {
                AnimatorUtils.startFragmentBusyAlphaAnimator(mUpdateMainInfo, mContext);
            }
        }
    };
    /**
     * Set in onAttach and cleared in onDetach, so click handlers check it for null before calling
     * into the activity.
     */
    private EntryActivity mActivity;
    /**
     * Kept in a field so the item listener created with it can dismiss the same dialog.
     */
    private AlertDialog mSingleListAlertDialog;

    /**
     * The cast throws ClassCastException if the host is not an EntryActivity, so this fragment can
     * only be hosted there.
     */
    @Override
    public void onAttach(Activity activity) {
        OppoLog.d(TAG, "onAttach");
        super.onAttach(activity);
        mContext = activity;
        mActivity = ((EntryActivity) activity);
    }

    /**
     * Clearing the context makes onStateChanged return early once detached, including for
     * runnables posted before detaching.
     */
    @Override
    public void onDetach() {
        OppoLog.d(TAG, "onDetach");
        super.onDetach();
        mContext = null;
        mActivity = null;
    }

    /**
     * Refresh the FragmentBusy view.
     */
    public void updateView() {
        // Both initView and applyState post to the root view's queue, and those runnables run in
        // the order they were posted, so the views are rebuilt before the stored status is applied
        // again.
        if (mRootView != null) {
            mRootView.post(new Runnable() {
                public void run() {
                    initView();
                }
            });
        }
        // re-apply the current status.
        applyState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OppoLog.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        OppoLog.i(TAG,"thread=" + Thread.currentThread().getName());
    }

    @Override
    public void onDestroy() {
        OppoLog.d(TAG, "onDestory");
        super.onDestroy();
    }

    /**
     * Inflates without attaching, because the fragment framework adds the returned view to the
     * container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        OppoLog.d(TAG, "onCreateView");
        mRootView = inflater.inflate(R.layout.fragment_busy, container, false);
        mStaticBgView = mRootView.findViewById(R.id.static_bg);
        mUpdateMainInfo = mRootView.findViewById(R.id.dynamic_package_status);
        mAnimation = (EffectiveAnimationView) mRootView.findViewById(R.id.animation_view);
        // Masks uiMode down to its night bits; in dark mode the dark animation is chosen here, and
        // onResume chooses again on every resume.
        if ((mContext.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES) {
            mAnimation.setAnimation(R.raw.new_version_black);
        }
        // Used by initView to format the total package size; onStateChanged creates it again if it
        // is still null.
        mUtils = new ColorUnitConversionUtils(mContext);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        OppoLog.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * initView runs before onStateChanged because the state helpers need the views it finds. A
     * RuntimeException from either call is only logged, so the fragment still starts with whatever
     * views were set up.
     */
    @Override
    public void onStart() {
        OppoLog.d(TAG, "onStart");
        super.onStart();
        try {
            initView();
            onStateChanged(DbHelper.getOTAUpdateStatus(mContext));
        } catch (RuntimeException runtime) {
            OppoLog.d(TAG, "RuntimeException" + runtime.toString());
        }
    }

    @Override
    public void onResume() {
        OppoLog.d(TAG, "onResume");
        super.onResume();
        mActivity.cancelScrollEvent(false);
        // On low-RAM devices or with the immersive theme, a static background replaces the
        // animation.
        boolean isLowRam = CommonUtil.isSystemHasFeature(mContext, "oppo.rom.lowram.support");
        mAnimation = (EffectiveAnimationView) mRootView.findViewById(R.id.animation_view);

        boolean isImmersiveTheme = mActivity.getResources().getBoolean(R.bool.is_immersive_theme);
        int curUiMode = mContext.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        if (isLowRam || isImmersiveTheme) {
            // This path starts no fade-in animator, so the info block is made fully opaque here at
            // once.
            mUpdateMainInfo.setAlpha(1);
            mStaticBgView.setVisibility(View.VISIBLE);
            mStaticBgView.setBackgroundResource(R.drawable.ota_bg_up);

            if (isImmersiveTheme) {
                TypedValue alphaTv = new TypedValue();
                // Reads a float dimension with references resolved; getFloat is valid only because
                // the resource holds a float.
                getResources().getValue(R.dimen.ota_bg_alpha, alphaTv, true);
                mStaticBgView.setAlpha(alphaTv.getFloat());
            }
            // Night mode is checked after the immersive alpha, so in night mode 0.4 wins even when
            // the theme alpha was set.
            if (curUiMode == Configuration.UI_MODE_NIGHT_YES) {
                mStaticBgView.setAlpha(0.4f);
            }
            mAnimation.setVisibility(View.GONE);
        } else {

            // The animation resource is chosen again on each resume because the night mode may
            // have changed while paused.
            if (curUiMode == Configuration.UI_MODE_NIGHT_YES) {
                mAnimation.setAnimation(R.raw.new_version_black);
            } else {
                mAnimation.setAnimation(R.raw.new_version);
            }

            mAnimation.playAnimation();
            AnimatorUtils.startFragmentBusyAlphaAnimator(mUpdateMainInfo, mContext);
        }

        mTopTip = (Button) mRootView.findViewById(R.id.top_tip);
        // Reads the badge flag through OtaConnectHelper; a null bundle or a missing key both leave
        // the badge hidden.
        Bundle redDotBundle = OtaConnectHelper.getInstance().callReadFromSharedPreference(mContext,
                Context.MODE_PRIVATE, OtaConnectHelper.appendKeyAndValueType(
                        "sp_red_dot_flag", Boolean.class.getName()));
        boolean isShowRedDot = false;
        if (redDotBundle != null) {
            isShowRedDot = redDotBundle.getBoolean("sp_red_dot_flag", false);
        }
        // INVISIBLE rather than GONE keeps the badge's space in the layout, so nearby views don't
        // shift.
        mTopTip.setVisibility(isShowRedDot ? View.VISIBLE : View.INVISIBLE);
        if (isShowRedDot) {
            GradientDrawable descript = new GradientDrawable();
            // Example: at density 3.0, 6.67 dp becomes 20.01 px, and the int cast cuts it to 20.
            descript.setCornerRadius((int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, RED_DOT_SHAPE_RADIUS,
                    mContext.getResources().getDisplayMetrics()));
            descript.setColor(Color.parseColor("#EA3447"));
            mTopTip.setBackground(descript);
        }
    }

    /**
     * Posted so the status is applied on the UI thread after runnables already queued; with no
     * root view nothing is applied.
     */
    private void applyState() {
        if (mRootView != null) {
            // get the current status process.
            mRootView.post(new Runnable() {
                public void run() {
                    onStateChanged(DbHelper.getOTAUpdateStatus(mContext));
                }
            });
        }
    }

    /**
     * Records the status and updates the button for it. Returns at once when detached. Statuses
     * not listed below, such as 0, leave the button as it was.
     */
    @Override
    public void onStateChanged(int state) {
        OppoLog.i(TAG, "onStateChanged state=" + state);
        if (mContext == null) {
            OppoLog.i(TAG, "mContext is null, cant not onStateChanged!");
            return;
        }
        if (mUtils == null) {
            mUtils = new ColorUnitConversionUtils(mContext);
        }
        mState = state;
        // Any status from 2 up hides the second button for good; only a later initView can show it
        // again.
        if (state > 1) {
            if (mLaterView != null && mDownloadView != null) {
                mLaterView.setVisibility(View.GONE);
                mDownloadView.setGravity(Gravity.CENTER_VERTICAL);
            }
        }
        if (mRootView != null) {
            // Status 1 maps to the has-update view; 2, 4 and 5 to downloading; 3, 6 to 9 and 1000
            // to 1004 to the result view; and 10 to 19 to the A/B install views.
            switch (state) {
                case 1:
                    changeToHasUpdateStateView(state);
                    break;
                case 2:
                case 4:
                case 5:
                    changeToDownloadingStateView(state);
                    break;
                case 3:
                case 6:
                case 7:
                case 8:
                case 9:
                case 1000:
                case 1001:
                case 1002:
                case 1003:
                case 1004:
                    changeToDownloadResultView(state);
                    break;
                case 10:
                    changeToABUpdateWaitingStateView();
                    break;
                case 11:
                    changeToABUpdateLoadingStateView();
                    break;
                case 12:
                    changeToABUpdateDownloadingStateView();
                    break;
                case 14:
                    changeToABUpdateFinalizingStateView();
                    break;
                case 15:
                    changeToABUpdateSuccessNeedRebootStateView();
                    break;
                case 13:
                case 18:
                case 19:
                    changeToABUpdateErrorStateView();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The speed value itself is not used; each tick only re-reads the downloaded and total sizes
     * while the status is 2.
     */
    @Override
    public void transactNetWorkSpeed(long network) {
        if (2 == mState) {
            try {
                updateProcess(DbHelper.getDownloadedSize(mContext), DbHelper.getTotalSize(mContext));
            } catch (IllegalArgumentException illargum) {
                OppoLog.e(TAG, "the networkSpeed error ", illargum);
            }
        }
    }

    /**
     * Sets the button to download-now only for status 1; any other value is logged and ignored.
     */
    private void changeToHasUpdateStateView(int state) {
        if (mDownloadView == null || mRomSize == null) {
            return;
        }
        if (1 == state) {
            mDownloadView.setState(0);
            mDownloadView.setTextId(R.string.download_now);
        } else {
            OppoLog.d(TAG, "state: " + state + "is wrong, not change to has update view");
        }
    }

    /**
     * Status 2 shows the percentage with one decimal, and statuses 4 and 5 show the paused label.
     * Both paths then push the bar through updateProcess.
     */
    private void changeToDownloadingStateView(int state) {
        if (mDownloadView == null || mRomSize == null) {
            return;
        }
        if (4 != state && 5 != state && 2 != state) {
            OppoLog.d(TAG, "state: " + state + "is wrong, not change to has update view");
            return;
        }
        long downloadedSize = DbHelper.getDownloadedSize(mContext);
        long totalSize = DbHelper.getTotalSize(mContext);
        if (4 != state && 5 != state) {
            // A zero total becomes 0 of 1, so the text reads 0.0% instead of formatting NaN.
            // Example: 512 of 2048 gives 25.0%.
            if (totalSize == ZERO) {
                downloadedSize = ZERO;
                totalSize = 1;
            }
            float percent = (downloadedSize * 1.0f / totalSize) * 100;
            DecimalFormat decimalFormat = new DecimalFormat("##0.0");
            String progressText = decimalFormat.format(percent);
            // For these two locales the percent sign is placed before the number.
            if (CommonUtil.getLocale().equals("ar-EG") || CommonUtil.getLocale().equals("fa-IR")) {
                mDownloadView.setText("%" + progressText);
            } else {
                mDownloadView.setText(progressText + "%");
            }
            mDownloadView.setState(1);
            mRomSize.setText(R.string.downloading_now);
        } else {
            mDownloadView.setTextId(R.string.download_next);
            mDownloadView.setState(2);
            mRomSize.setText(R.string.downloading_paused);
        }
        updateProcess(downloadedSize, totalSize);
    }

    /**
     * Sets the bar to the truncated whole percentage. Example: 1500 of 4000 is 37.5, shown as 37.
     * A zero total returns with no change, and an exception from setProgress is only logged.
     */
    private void updateProcess(long downloadedSize, long totalSize) {
        OppoLog.d(TAG, "[" + downloadedSize + "] / [" + totalSize + "]");
        if (ZERO == totalSize) {
            return;
        }
        int percent = (int) (downloadedSize * 1.0f / totalSize * 100);
        try {
            OppoLog.i(TAG,"updateProgress percent=" + percent + ", thread=" + Thread.currentThread().getName());
            mDownloadView.setProgress(percent);
        } catch (Exception e) {
            OppoLog.i(TAG,"updateProgress percent= "+e.toString());
        }
    }

    /**
     * Status 3 shows the failure text with a retry label, and every status of 6 or more shows the
     * install-now label.
     */
    private void changeToDownloadResultView(int state) {
        if (mDownloadView == null || mRomSize == null) {
            return;
        }
        if (3 == state || 6 <= state) {
            if (3 == state) {
                mDownloadView.setState(3);
                mDownloadView.setTextId(R.string.download_new);
                mRomSize.setText(R.string.download_fail);
            } else {
                mDownloadView.setState(0);
                mDownloadView.setTextId(R.string.install_now);
                mRomSize.setText(R.string.download_success);
            }
        } else {
            OppoLog.d(TAG, "state: " + state + "is wrong, not change to download result view");
        }
    }

    /**
     * Builds a fresh snapshot of the stored update info, then looks up the views and fills the
     * texts. Returns early, after the snapshot and log, if the view or the context is gone.
     */
    private void initView() {
        // initial the query information
        mUpdateInfo = new OtaUpdateInfo(DbHelper.getOTAUpdateInfo(mContext));
        OppoLog.i(TAG,
                "initView state=" + mUpdateInfo.state + ", newestVersion=" + mUpdateInfo.versionName + ", score="
                        + mUpdateInfo.recommonad + ", downloaded=" + mUpdateInfo.downloadedSize + ", os_version="
                        + mUpdateInfo.osVersion + ", android_version=" + mUpdateInfo.androidVersion);
        if (mRootView == null || mContext == null) {
            return;
        }

        // initial the button
        mDownloadView = (ColorInstallLoadProgress) mRootView.findViewById(R.id.download_button);
        mDownloadView.setLongClickable(false);
        OppoLog.d(TAG, "ColorInstallLoadProgress state= " + mDownloadView.getState());
        long downloadSize = DbHelper.getDownloadedSize(mContext);
        long totalSize = DbHelper.getTotalSize(mContext);
        // Restores the bar from the stored sizes before any status is applied, so the first frame
        // shows real progress.
        updateProcess(downloadSize, totalSize);

        // initial later view
        mLaterView = (ColorInstallLoadProgress) mRootView.findViewById(R.id.later_view);
        // Under the operator special UI the second button reads later and closes the activity;
        // otherwise it is gone.
        if (OTAStrategy.isOperatorSpecialUi(mContext)) {
            mLaterView.setVisibility(View.VISIBLE);
            mLaterView.setState(2);
            mLaterView.setTextId(R.string.later_show);
        } else {
            mLaterView.setVisibility(View.GONE);
        }

        // Called only after both buttons are looked up, because initBtnListeners does nothing if
        // either is null.
        initBtnListeners();

        // get the patch level of security
        mPatchLevelView = mRootView.findViewById(R.id.google_patch_show);
        int[] androidPatchLevel = DbHelper.getOtaUpdateStatusAndPatchLevel(mContext);
        // Shows the patch-level view only when the second element of the returned array is
        // positive.
        if (androidPatchLevel[1] > 0) {
            mPatchLevelView.setVisibility(View.VISIBLE);
        } else {
            mPatchLevelView.setVisibility(View.GONE);
        }

        // initial the version text
        mNewVersion = (TextView) mRootView.findViewById(R.id.discovery_new_version);
        mNewVersion.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        mNewRecommand = (TextView) mRootView.findViewById(R.id.cur_rom_release_info_one);
        mNewRecommand.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        mPayAttention = (TextView) mRootView.findViewById(R.id.pay_attention);
        mPayAttention.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        mColorInfo = (TextView) mRootView.findViewById(R.id.coloros_info);
        mAndroidInfo = (TextView) mRootView.findViewById(R.id.android_info);
        String colorOSInfo = getResources().getString(R.string.coloros_info);
        String newOsVersion = mUpdateInfo.osVersion;
        String newAndroidVersion = mUpdateInfo.androidVersion;

        // initial the newest information of android
        if (TextUtils.isEmpty(newOsVersion)) {
            newOsVersion = String.format(colorOSInfo, CommonUtil.getColorOSVersionForUi());
        }

        if (TextUtils.isEmpty(newAndroidVersion)) {
            // %S upper-cases its argument, so any letters in the release string come out in
            // capitals. For a local install, the stored package version replaces the device
            // release.
            newAndroidVersion = String.format("Android %S", Build.VERSION.RELEASE);
            if (com.oppo.ota.util.CommonUtil.isLocalInstall(mContext)) {
                newAndroidVersion = String.format("Android %S", SharedPrefHelper.getHelper().getStatusSharedPref()
                        .readString("local_pkg_android_version"));
            }
        }

        mColorInfo.setText(newOsVersion);
        mColorInfo.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // Alpha 0xb3 is 179 of 255, about 70 percent opaque black; the display-feature check below
        // can override this color.
        mColorInfo.setTextColor(Color.argb(0xb3, 0, 0, 0));
        if (mContext.getPackageManager().hasSystemFeature("oppo.display.screen.sticking.support")) {
            mNewVersion.setTextColor(Color.parseColor("#BF000000"));
            mColorInfo.setTextColor(Color.parseColor("#BF000000"));
        }

        mAndroidInfo.setText(newAndroidVersion);
        mAndroidInfo.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        TextView mDynamicNewOSVersion2 = (TextView) mRootView.findViewById(R.id.dynamic_new_OS_version2);
        String finalVersion = getNewVersionShowStr(mUpdateInfo.versionName);

        // An empty result from getNewVersionShowStr falls back to the stored target version of a
        // local package.
        if (TextUtils.isEmpty(finalVersion)) {
            finalVersion = SharedPrefHelper.getHelper().getStatusSharedPref().readString(
                    "local_pkg_target_ota_version");
        }

        mDynamicNewOSVersion2.setText(finalVersion);

        // initial the description of the newest version
        TextView dynamicRomNews = (TextView) mRootView.findViewById(R.id.dynamic_rom_news);
        dynamicRomNews.setText(mUpdateInfo.news);

        // initial the rom size of the newest version
        String sizeInfo = String.format(getResources().getString(R.string.size_info), mUtils.getUnitValue(totalSize));
        // mRomSize is set near the end of initView, so the change helpers stay no-ops if initView
        // stopped earlier.
        mRomSize = (TextView) mRootView.findViewById(R.id.dynamic_rom_size);
        mRomSize.setText(sizeInfo);
        mRomSize.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    }

    /**
     * Wires both buttons and the detail row; returns without any listener if either button or the
     * context is missing.
     */
    private void initBtnListeners() {
        if (mDownloadView == null) {
            return;
        }
        if (mLaterView == null) {
            return;
        }
        if (mContext == null) {
            return;
        }
        // initial the button later listener
        mLaterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActivity != null) {
                    mActivity.finish();
                }
            }
        });
        // initial the button listener
        mDownloadView.setOnClickListener(new OnlyOneClickListener() {
            public void onlyOneClick(View view) {
                OtaUpdateInfo mUpdateInfo = new OtaUpdateInfo(DbHelper.getOTAUpdateInfo(mContext));
                int packageType = mUpdateInfo.type;
                int status = mUpdateInfo.state;
                OppoLog.i(TAG, "click status=" + status + ", packageType=" + packageType);
                if (mActivity == null) {
                    return;
                }
                switch (status) {
                    case 0:
                        mActivity.checkNetWorkFirst();
                        break;
                    case 13:
                        mActivity.clearAndQueryAgain();
                        break;
                    case 1:
                    case 4:
                    case 5:
                        // Reads the global auto-download setting, default 1; with status 1 and
                        // setting 3 the network choice dialog opens, and the steps below still
                        // run.
                        final int networkFlag = Settings.Global.getInt(mContext.getContentResolver(),
                                "auto_download_network_type", 1);
                        if (status == 1 && networkFlag == 3) {
                            createSingleListDialog();
                        }
                        boolean isRootUpdate = CommonUtil.isRootForButton();
                        // For a root update of package type 0 the download is never started here.
                        // The dialog shows when the first flag is 0, or when it is 1 and bit 2 of
                        // the second is set. Example: {1, 6} shows it because 6 & 2 = 2; {1, 4}
                        // shows nothing.
                        if (isRootUpdate && 0 == packageType) {
                            int[] silenceArr = DbHelper.getOTASilenceUpdate(mContext);
                            if (silenceArr[0] == 0
                                    || (silenceArr[0] == 1
                                    && (silenceArr[1] & 2) == 2)) {
                                OTADialogHelper.getInstance().showAlertDialog(123478, mContext);
                            }
                            break;
                        }
                        mActivity.prepareDownload();
                        break;
                    case 2:
                        mActivity.pauseDownload();
                        break;
                    case 3:
                        // The reset touches only this click's snapshot. The old download is
                        // cancelled before the same root check and download step as above.
                        mUpdateInfo.downloadedSize = 0L;
                        mActivity.cancelDownload();
                        boolean isRootUpdateRetry = CommonUtil.isRootForButton();
                        if (isRootUpdateRetry && 0 == packageType) {
                            int[] silenceArr = DbHelper.getOTASilenceUpdate(mContext);
                            if (silenceArr[0] == 0
                                    || (silenceArr[0] == 1
                                    && (silenceArr[1] & 2) == 2)) {
                                OTADialogHelper.getInstance().showAlertDialog(123478, mContext);
                            }
                            break;
                        }
                        mActivity.prepareDownload();
                        break;
                    case 6:
                        // Only state 6 reports click "53", and only state 6 shows the compatibility
                        // dialog when one is needed. Every install path records "ui_install" first.
                        CommonUtil.uploadButtonClickData(mContext, "53");
                        // record that the install was started from the ui button
                        OtaConnectHelper.getInstance().callWriteToSharedPreference(mContext, 1,
                                "install_entry", "ui_install");
                        if (CommonUtil.needShowCompatibilityDialog(mContext)) {
                            CommonUtil.showCompatibilityDialog(mContext, 0);
                        } else {
                            mActivity.prepareInstall();
                        }
                        break;
                    case 7:
                    case 8:
                    case 9:
                    case 1000:
                    case 1001:
                    case 1002:
                    case 1003:
                    case 1004:
                        // These statuses install at once, with no click report and no
                        // compatibility check.
                        OtaConnectHelper.getInstance().callWriteToSharedPreference(mContext, 1,
                                "install_entry", "ui_install");
                        mActivity.prepareInstall();
                        break;
                    case 18:
                    case 19:
                        // Statuses 18 and 19 reset all stored statuses before opening the document
                        // picker.
                        com.oppo.ota.util.CommonUtil.resetOtaAllStatus(mContext);
                        mActivity.openDocumentUI();
                        break;
                    case 10:
                        mActivity.prepareInstall();
                        break;
                    case 15:
                        mActivity.rebootToSwitchSlot();
                        break;
                    default:
                        break;
                }
            }
        });
        // The detail row reads the update info again on each click and passes its description to
        // the detail screen.
        View detailLayout = mRootView.findViewById(R.id.rl_more);
        detailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                OtaUpdateInfo mUpdateInfo = new OtaUpdateInfo(DbHelper.getOTAUpdateInfo(mContext));
                mActivity.launchVersionDetailActivity(mUpdateInfo.descripstion, mContext);
            }
        });
    }

    /**
     * Status 10 shows the install-now label and notice, with no progress change.
     */
    private void changeToABUpdateWaitingStateView() {
        if (mDownloadView == null || mRomSize == null) {
            return;
        }
        mDownloadView.setTextId(R.string.vab_install_now);
        mDownloadView.setState(0);
        mRomSize.setText(R.string.vab_install_now_notice);
    }

    /**
     * Status 11 shows the loading label, clears the size text and sets the bar to 0.
     */
    private void changeToABUpdateLoadingStateView() {
        if (mDownloadView == null || mRomSize == null) {
            return;
        }
        mDownloadView.setState(1);
        mDownloadView.setTextId(R.string.vab_install_loading);
        mRomSize.setText("");
        updateProcess(ZERO, ONE_HUNDRED);
    }

    /**
     * Status 12 reads the stored install percent, default 0; for example, 42 shows "42%" and sets
     * the bar to 42 of 100.
     */
    private void changeToABUpdateDownloadingStateView() {
        if (mDownloadView == null || mRomSize == null) {
            return;
        }
        int outerProgress = SharedPrefHelper.getHelper().getStatusSharedPref().readInt(
                "ab_update_progress", 0);
        if (CommonUtil.getLocale().equals("ar-EG") || CommonUtil.getLocale().equals("fa-IR")) {
            mDownloadView.setText("%" + outerProgress);
        } else {
            mDownloadView.setText(outerProgress + "%");
        }
        mDownloadView.setState(1);
        mRomSize.setText(R.string.vab_installing_notice);
        updateProcess(outerProgress, ONE_HUNDRED);
    }

    /**
     * Status 14 holds the bar at 99 of 100 while finalizing.
     */
    private void changeToABUpdateFinalizingStateView() {
        if (mDownloadView == null || mRomSize == null) {
            return;
        }
        mDownloadView.setState(1);
        mDownloadView.setTextId(R.string.vab_install_finalizing);
        mRomSize.setText("");
        updateProcess(NINETY_NINE, ONE_HUNDRED);
    }

    /**
     * Status 15 shows the success label; the button click then calls rebootToSwitchSlot.
     */
    private void changeToABUpdateSuccessNeedRebootStateView() {
        if (mDownloadView == null || mRomSize == null) {
            return;
        }
        mDownloadView.setTextId(R.string.vab_install_success);
        mDownloadView.setState(0);
        mRomSize.setText("");
    }

    /**
     * Statuses 13, 18 and 19 show the retry label and notice, with no progress change.
     */
    private void changeToABUpdateErrorStateView() {
        if (mDownloadView == null || mRomSize == null) {
            return;
        }
        mDownloadView.setState(0);
        mDownloadView.setTextId(R.string.vab_install_retry);
        mRomSize.setText(R.string.vab_install_retry_notice);
    }

    /**
     * Prefixes the queried version with the part of Build.DISPLAY before its first underscore.
     * Example: for display "PFX_11.A.05", query "11.A.06" becomes "PFX_11.A.06", and a query
     * already starting with "PFX" is returned unchanged. Null or empty input gives "".
     */
    private String getNewVersionShowStr(String queryVersionInfo) {
        String currentVersionStart = "";
        if (queryVersionInfo == null || queryVersionInfo.isEmpty()) {
            return "";
        }
        OppoLog.d(TAG, "Build.DISPLAY: " + Build.DISPLAY);
        // With no underscore the prefix stays empty, and since every string starts with "", the
        // query is returned unchanged.
        if (Build.DISPLAY.indexOf('_') >= 0) {
            currentVersionStart = Build.DISPLAY.substring(0, Build.DISPLAY.indexOf('_'));
        }
        // Versions containing "NG" or "IQ" are never prefixed.
        if (queryVersionInfo.startsWith(currentVersionStart) || queryVersionInfo.contains("NG")
                || queryVersionInfo.contains("IQ")) {
            return queryVersionInfo;
        } else {
            return currentVersionStart + "_" + queryVersionInfo;
        }
    }

    /**
     * Builds a single-choice list with the current auto-download setting preselected; picking an
     * item applies it and dismisses the dialog.
     */
    private void createSingleListDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        int configNetwork = Settings.Global.getInt(mContext.getContentResolver(),
                "auto_download_network_type", 1);

        builder.setDialogType(1);
        mSingleListAlertDialog = builder
                .setSingleChoiceItems(R.array.data_network_switch_array, configNetwork,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onSingleClick(which);
                                mSingleListAlertDialog.dismiss();
                            }
                        })
                .setTitle(R.string.button_open_auto_download).setMessage(R.string.notify_open_auto_download).create();

        mSingleListAlertDialog.show();
    }

    /**
     * Choices 0, 1 and 2 write the global setting and notify the strategy with
     * AUTO_DOWNLOAD_STATE; choice 3 only logs, and other values do nothing.
     */
    private void onSingleClick(int which) {
        OppoLog.i(TAG, "onSingleClick whick = " + which);
        switch (which) {
            case 0:
                OppoLog.d(TAG, "we change other to wlan_data keys!");
                Settings.Global.putInt(mActivity.getContentResolver(),
                        "auto_download_network_type", which);
                OtaConnectHelper.getInstance().callToOtaStrategyInterface(mActivity,
                        "AUTO_DOWNLOAD_STATE", null);
                break;
            case 1:
                Settings.Global.putInt(mActivity.getContentResolver(),
                        "auto_download_network_type", which);
                OtaConnectHelper.getInstance().callToOtaStrategyInterface(mActivity,
                        "AUTO_DOWNLOAD_STATE", null);
                break;
            case 2:
                OppoLog.d(TAG, "we change other to data keys!");
                Settings.Global.putInt(mActivity.getContentResolver(),
                        "auto_download_network_type", which);
                OtaConnectHelper.getInstance().callToOtaStrategyInterface(mActivity,
                        "AUTO_DOWNLOAD_STATE", null);
                break;
            case 3:
                OppoLog.d(TAG, "already choose this type: " + which + "do nothing!");
                break;
        }
    }

    @Override
    public String toString() {
        return "FragmentBusy{"
                + "}";
    }

    /**
     * Click-View floodControl.
     */
    private abstract class OnlyOneClickListener implements View.OnClickListener {
        /**
         * Minimum gap between accepted clicks in milliseconds. The timestamp is kept per listener
         * instance, so each throttled button has its own.
         */
        private static final int MIN_CLICK_DELAY_TIME = 1000;

        private long mLastClickTime = 0;

        public void onClick(View view) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            // The first click always passes because the last time starts at 0. The test is
            // strictly greater: a click 1000 ms after the last one is dropped, and one 1001 ms
            // after is accepted.
            if (currentTime - mLastClickTime > MIN_CLICK_DELAY_TIME) {
                mLastClickTime = currentTime;
                onlyOneClick(view);
            }
        }

        protected abstract void onlyOneClick(View view);
    }
}
