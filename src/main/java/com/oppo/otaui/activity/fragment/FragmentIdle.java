/*
 * Shows the no-update screen: the ColorOS and Android versions, the build display string, a
 * red-dot tip and a button that opens the current version's description. onCreateView inflates the
 * views, and onResume fills them each time the fragment returns. It picks an animated or static
 * background, reads the red-dot flag and the version description through OtaConnectHelper's
 * shared-preference call, and places the button near the bottom. mContext and mActivity are set in
 * onAttach and cleared in onDetach, so onResume and the click handler need the fragment attached.
 */
package com.oppo.otaui.activity.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.color.support.widget.ColorButton;
import com.coloros.anim.EffectiveAnimationView;
import com.oppo.ota.R;
import com.oppo.ota.db.OtaConnectHelper;
import com.oppo.ota.util.OppoLog;
import com.oppo.otaui.activity.EntryActivity;
import com.oppo.otaui.util.CommonUtil;
import com.oppo.otaui.viewAnimator.AnimatorUtils;

/**
 * Class to handle the idle screen
 */
public class FragmentIdle extends Fragment {
    private static final String TAG = "FragmentIdle";
    public static final String SOURCE_FROM_ENTRY = "sourceFromeEntry";
    public static final String SOURCE_FROM_BROAD = "sourceFromeBroadcast";
    public static final String ENTRY_UPDATE_ACTIVITY_UPDATE = "entry_update_activity_update";

    /**
     * Corner radius of the red dot in dp, converted to pixels when its background is built.
     */
    private static final float RED_DOT_SHAPE_RADIUS = 6.67f;
    public static final String CURRENT_VERSION_STRING = "currentVersionString";

    private Context mContext = null;
    private EntryActivity mActivity;
    private View mRootView = null;
    private Button mTopTip = null;
    private View mAllInfo = null;
    private View mStaticBgView = null;
    private EffectiveAnimationView mAnimation = null;

    public FragmentIdle() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        // The host must be an EntryActivity, and the cast fails for any other activity.
        mActivity = (EntryActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        OppoLog.d(TAG, "onCreateView");
        mRootView = inflater.inflate(R.layout.fragment_idle, container, false);
        mAllInfo = mRootView.findViewById(R.id.all_info);
        mAllInfo.setBackground(null);
        mAnimation = mRootView.findViewById(R.id.animation_view);
        final Configuration config = mContext.getResources().getConfiguration();
        // This masks the night-mode bits of uiMode, not a visibility flag; night mode selects the
        // dark animation.
        int systemUiVisibility = (config.uiMode & Configuration.UI_MODE_NIGHT_MASK);
        if (systemUiVisibility == Configuration.UI_MODE_NIGHT_YES) {
            mAnimation.setAnimation(R.raw.new_version_black);
        }
        mStaticBgView = mRootView.findViewById(R.id.static_bg);
        return mRootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        OppoLog.d(TAG, "onDetach");
        mContext = null;
        mActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        OppoLog.d(TAG, "onResume");
        // Passes true, whereas the loading fragment passes false.
        mActivity.cancelScrollEvent(true);
        mAnimation = mRootView.findViewById(R.id.animation_view);
        initBtnListeners();
        // Low-RAM devices and immersive themes get a static background instead of the animation.
        final boolean isLowRam = CommonUtil.isSystemHasFeature(mContext, "oppo.rom.lowram.support")
                || mActivity.getResources().getBoolean(R.bool.is_immersive_theme);
        final Configuration config = mContext.getResources().getConfiguration();
        int systemUiVisibility = (config.uiMode & Configuration.UI_MODE_NIGHT_MASK);
        if (isLowRam) {
            mAllInfo.setAlpha(1);
            mStaticBgView.setVisibility(View.VISIBLE);
            mStaticBgView.setBackgroundResource(R.drawable.ota_bg_up);
            if (mActivity.getResources().getBoolean(R.bool.is_immersive_theme)) {
                TypedValue typedValue = new TypedValue();
                // The immersive-theme alpha is read as a float from a dimen resource, and night
                // mode then overrides it with 0.4.
                getResources().getValue(R.dimen.ota_bg_alpha, typedValue, true);
                float scale = typedValue.getFloat();
                mStaticBgView.setAlpha(scale);
            }
            if (systemUiVisibility == Configuration.UI_MODE_NIGHT_YES) {
                mStaticBgView.setAlpha(0.4f);
            }
            mAnimation.setVisibility(View.GONE);
        } else {
            if (systemUiVisibility == Configuration.UI_MODE_NIGHT_YES) {
                mAnimation.setAnimation(R.raw.new_version_black);
            } else {
               mAnimation.setAnimation(R.raw.new_version);
            }
            // Otherwise the animation plays and the info block fades in through AnimatorUtils.
            mAnimation.playAnimation();
            AnimatorUtils.startFragmentBusyAlphaAnimator(mAllInfo, mContext);
        }
        mTopTip = mRootView.findViewById(R.id.top_tip);
        // The key sent to OtaConnectHelper carries its value type, while the returned bundle is
        // read with the plain key. A null bundle counts as no red dot.
        final String realRedDotFlagKey = OtaConnectHelper.appendKeyAndValueType("sp_red_dot_flag", Boolean.class.getName());
        Bundle redDotBundle = OtaConnectHelper.getInstance().callReadFromSharedPreference(mContext, 0, realRedDotFlagKey);
        boolean redDot = false;
        if (redDotBundle != null) {
            redDot = redDotBundle.getBoolean("sp_red_dot_flag", false);
        } else {
            redDot = false;
        }
        mTopTip.setVisibility(redDot ? View.VISIBLE : View.INVISIBLE);
        if (redDot) {
            GradientDrawable shape = new GradientDrawable();
            // For example, 6.67 dp on a density-3 screen is 20.01 px, which the cast truncates to
            // 20.
            shape.setCornerRadius((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, RED_DOT_SHAPE_RADIUS,
                    mContext.getResources().getDisplayMetrics()));
            shape.setColor(Color.parseColor("#EA3447"));
            mTopTip.setBackground(shape);
        }
    }

    /**
     * Sets the fonts, fills the Android and build version texts, and wires the more-info button,
     * which is enabled only when a description is stored.
     */
    private void initBtnListeners() {
        final TextView noupadteInfo = mRootView.findViewById(R.id.noupdate_info);
        noupadteInfo.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        final TextView cololosinfo = mRootView.findViewById(R.id.coloros_info);
        cololosinfo.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        final TextView androidInfo = mRootView.findViewById(R.id.android_info);
        androidInfo.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        final String coloros_info = getResources().getString(R.string.coloros_info);
        String confosVersionForUi = CommonUtil.getColorOSVersionForUi();
        String colorOs = String.format(coloros_info, confosVersionForUi);
        if (mContext.getPackageManager().
                hasSystemFeature("oppo.display.screen.sticking.support")) {
            // Devices with this system feature get a fixed text color for the no-update message.
            noupadteInfo.setTextColor(Color.parseColor("#BF000000"));
        }
        // %S upper-cases the release string.
        final String androidIbfoString = String.format("Android %S", Build.VERSION.RELEASE);
        androidInfo.setText(androidIbfoString);
        ColorButton moreInfo = (ColorButton) mRootView.findViewById(R.id.more_info);
        moreInfo.setEnabled(true);
        final String Key = OtaConnectHelper.appendKeyAndValueType("current_version_description_info", String.class.getName());
        // A null bundle or an empty description disables the button.
        Bundle bundle = OtaConnectHelper.getInstance().callReadFromSharedPreference(mContext, 2, Key);
        if (bundle != null) {
            final String result = bundle.getString("current_version_description_info", "");
            OppoLog.i(TAG, "version result: " + bundle);
            if (TextUtils.isEmpty(result)) {
                moreInfo.setEnabled(false);
            } else {
                moreInfo.setEnabled(true);
            }
        } else {
            moreInfo.setEnabled(false);
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) moreInfo.getLayoutParams();
        OppoLog.i(TAG, "getActivityHeight" + getActivityHeight());
        // Places the button near the bottom. For example, a 2400 px screen, a 150 px margin, 200
        // px of top padding and an 80 px status bar give a top margin of 1970 px.
        params.topMargin = (int) ((getActivityHeight() - getResources().getDimension(R.dimen.more_info_margin_button)
                - mActivity.mTopPadding - CommonUtil.getStatusBarHeight(mContext)));
        moreInfo.setLayoutParams(params);
        moreInfo.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        moreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickNewVersion();
            }
        });
        OppoLog.i(TAG, "state change at idle state");
        final TextView currentVersion = (TextView) mRootView.findViewById(R.id.dynamic_cur_rom_info);
        StringBuilder stringBuilder = new StringBuilder();
        String display = Build.DISPLAY;
        // When CommonUtil.isExp() is true, the display string is rewritten by
        // changeCurrentVersionExp before it is shown.
        if (CommonUtil.isExp()) {
            display = CommonUtil.changeCurrentVersionExp(display);
        }
        stringBuilder.append(String.format("%s", display));
        currentVersion.setText(stringBuilder);
    }

    /**
     * Reads the description again at click time instead of reusing the earlier read; nothing
     * happens when the read returns null.
     */
    private void clickNewVersion() {
        final String key = OtaConnectHelper.appendKeyAndValueType("current_version_description_info", String.class.getName());
        Bundle bundle = OtaConnectHelper.getInstance().callReadFromSharedPreference(mContext, 2, key);
        if (bundle != null) {
            String newVersionDes = bundle.getString("current_version_description_info", "");
            mActivity.launchVersionDetailActivity(newVersionDes, mContext);
        }
    }

    /**
     * Full pixel height from the default display's metrics.
     */
    private int getActivityHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final int height = metrics.heightPixels;
        return height;
    }

    /**
     * Prints only the class name in braces, with no fields.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FragmentIdle{");
        sb.append('}');
        return sb.toString();
    }
}
