/*
 * Shows a region-specific recruit web page inside a WebViewWrapper and acts as that page's native
 * bridge. onCreate builds the page URL with locale, OS and device query parameters, then
 * initActionBar sets up the toolbar and calls initWindowParams. initWindowParams either shows the
 * offline error view at once or, after layout, adds the hidden web view below the app bar and
 * loads the URL. The page then calls the NativeUICommandInterface methods to read device and
 * update data, show dialogs and toasts, apply for or cancel a recruit, and reveal the web view. A
 * loading dialog from OTADialogHelper stays up from the start of loading until an error, exit or
 * destroy removes it.
 */
package com.oppo.otaui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import color.support.design.widget.ColorAppBarLayout;
import color.support.v7.app.AlertDialog;
import color.support.v7.widget.Toolbar;

import com.heytap.webview.extension.theme.H5ThemeHelper;
import com.oppo.ota.R;
import com.oppo.ota.db.DbHelper;
import com.oppo.ota.db.SharedPrefHelper;
import com.oppo.ota.otaTracker.NearmeUpdateUtil;
import com.oppo.ota.query.OtaUpdateInfo;
import com.oppo.ota.util.CommonUtil;
import com.oppo.ota.util.DeviceProperty;
import com.oppo.ota.util.EncrypTools.UserInfoAESUtil;
import com.oppo.ota.util.OppoLog;
import com.oppo.ota.util.NoNetworkUtil;
import com.oppo.otaui.util.OTADialogHelper;
import com.oppo.otaui.util.StatusBarUtil;
import com.oppo.otaui.web.WebViewWrapper;
import com.oppo.otaui.web.js.NativeUICommandInterface;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the recruit H5 page in a WebViewWrapper and answers its native UI commands. Commands this
 * screen does not use are left as no-ops.
 */
public class AppointmentActivity extends BaseActivity implements NativeUICommandInterface {

    private static final String TAG = "AppointmentActivity";

    private static final String APPCODE = "3000";

    private static final String INTERFACE_VERSIONCODE = "01";

    private static final String OTA_VERSION = "otaVersion";
    private static final String PRODUCT_NAME = "model";
    private static final String LANGUAGE = "uLang";
    private static final String ROM_VERSION = "romVersion";
    private static final String ANDROID_VERSION = "androidVersion";
    private static final String OPLUS_OS_VERSION = "colorOSVersion";
    private static final String TOKEN = "token";
    private static final String MODE = "mode";
    private static final String APP_VERSION = "appVersion";
    // APP版本兼容字段
    private static final int APP_VERSION_VALUE = 2;
    private static final String RO_BUILD_VERSION_OTA = "ro.build.version.ota";
    private static final String BRAND = "brand";
    private static final String BRAND_REALME = "realme";
    private static final String DARKMODE = "darkMode";
    // 国际化适配
    private static final String RECRUIT_URL_TESTENV = "urlRecruitTestEnv";
    private static final String REGION_IN = "IN";
    private static final String RECRUIT_URL_IN = "urlRecruitIN";
    private static final String RECRUIT_URL_EU = "urlRecruitEU";
    private static final String RECRUIT_URL_SG = "urlRecruitSG";
    private static final String RECRUIT_URL = "urlRecruit";
    private static final String NEW_LANGUAGE = "newLanguage";
    private static final String IMEI = "imei";

    /**
     * Sent to the page as the apiVersion entry of getDeviceInfo.
     */
    public static final String H5_API_VERSION = "apiVersion";
    public static final int H5_API_VERSION_INT = 2;

    /**
     * Always this activity; it is set in onCreate before initActionBar, and every bridge method
     * uses it.
     */
    private Context mContext;

    /**
     * Built once in onCreate; if it ends up empty, the web view is never added or loaded.
     */
    private String url;
    private Toolbar mToolbar;
    private RelativeLayout mRoot;
    private WebViewWrapper mWebViewWrapper;
    private TextView mErrorText = null;
    private ImageView mErrorImage = null;
    private Handler mHandler = new Handler();
    private long enter_page_time = 0;
    private boolean mIsDarkMode;
    private ColorAppBarLayout mColorAppBarLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the layout inflates with it.
        setTheme(R.style.DarkForceStyle);
        setContentView(R.layout.appointment_activity);
        mContext = this;

        // Both error views start hidden and are revealed only by makeErrorViewVisibleAndShowInfo.
        mErrorText = (TextView) findViewById(R.id.info_nowifi);
        mErrorText.setVisibility(View.GONE);

        mErrorImage = (ImageView) findViewById(R.id.img);
        mErrorImage.setVisibility(View.GONE);

        boolean test = CommonUtil.isEurope();
        // India is checked before Europe, and every other region falls through to the SG recruit
        // URL.
        if (CommonUtil.isIndiaRegion()) {
            url = com.oppo.otaui.util.CommonUtil.getUrl(mContext, RECRUIT_URL_IN);
        } else if (test) {
            url = com.oppo.otaui.util.CommonUtil.getUrl(mContext, RECRUIT_URL_EU);
        } else {
            url = com.oppo.otaui.util.CommonUtil.getUrl(mContext, RECRUIT_URL_SG);
        }

        // The query string is appended to the chosen base URL. For example, base U becomes
        // U?uLang=L&newLanguage=L&colorOSVersion=C&clientVersionCode=O&androidVersion=A&brand=realme&productName=P&versionCode=01.
        // The brand is always the fixed realme value.
        url = url + "?" + LANGUAGE
                + "=" + com.oppo.otaui.util.CommonUtil.getLocale()
                + "&" + NEW_LANGUAGE
                + "=" + com.oppo.otaui.util.CommonUtil.getLocale()
                + "&" + OPLUS_OS_VERSION
                + "=" + com.oppo.otaui.util.CommonUtil.getColorOSVersion()
                + "&" + "clientVersionCode"
                + "=" + SystemProperties.get(RO_BUILD_VERSION_OTA)
                + "&" + ANDROID_VERSION
                + "=" + Build.VERSION.RELEASE
                + "&" + BRAND
                + "=" + BRAND_REALME
                + "&" + "productName"
                + "=" + DeviceProperty.getProductName()
                + "&" + "versionCode"
                + "=" + INTERFACE_VERSIONCODE;
        OppoLog.d(TAG, "url = " + url);
        // Must run after setContentView because it looks up the toolbar and goes on to
        // initWindowParams.
        initActionBar();
    }

    @Override
    public void onPause() {
        OppoLog.d(TAG, "onPause().");
        super.onPause();
        // Releases the web view only on a real exit, not when the screen is merely backgrounded.
        if (isFinishing()) {
            OppoLog.d(TAG, "onPause() finishing.");
            if (mWebViewWrapper != null) {
                mWebViewWrapper.recycle();
                showLoadingView(false);
            }
        }
    }

    public void initActionBar() {
        mToolbar = findViewById(R.id.ver_toolbar);
        // The toolbar becomes the support action bar before initWindowParams, whose load and error
        // paths show or hide it through getSupportActionBar.
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayShowTitleEnabled(true);//设置标题
            actionBar.setDisplayHomeAsUpEnabled(true);//设置返回按钮
            actionBar.setTitle(R.string.appointment_activity_label);
        }
        initWindowParams();
    }

    public void initWindowParams() {
        StatusBarUtil.setStatusBarTransparentAndBlackFont(this);
        // Created before the network check because makeErrorViewVisibleAndShowInfo reads this
        // wrapper's view even on the offline path.
        mWebViewWrapper = new WebViewWrapper(this, this);
        // Both the load failure and the SSL failure restore the action bar, which was hidden
        // before loading, so the error screen keeps its title and back button.
        mWebViewWrapper.setLoadListener(new WebViewWrapper.LoadListener() {
            @Override
            public void onLoadErr() {
                ActionBar actionBar = getSupportActionBar();
                if (null != actionBar) {
                    actionBar.show();
                }
                makeErrorViewVisibleAndShowInfo();
            }

            @Override
            public void onLoadSuccess() {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onLoadSslErr() {
                ActionBar actionBar = getSupportActionBar();
                if (null != actionBar) {
                    actionBar.show();
                }
                makeErrorViewVisibleAndShowInfo();
            }
        });


        mColorAppBarLayout = (ColorAppBarLayout) findViewById(R.id.ver_colorAppBarLayout);
        // A status-bar view goes in at index 0, so it sits above the toolbar in the app bar.
        mColorAppBarLayout.setBackground(null);
        View statusBarView = com.oppo.otaui.util.CommonUtil.getStatusBarViewsetBackground(this);
        mColorAppBarLayout.addView(statusBarView, 0, statusBarView.getLayoutParams());

        View view = findViewById(R.id.divider_line);
        if (com.oppo.otaui.util.CommonUtil.getImmersiveTheme(this)) {
            view.setVisibility(View.GONE);
        }
        // When offline, the error view appears immediately and the page is never requested.
        if (!NoNetworkUtil.hasAvaiablelNet(mContext)) {
            makeErrorViewVisibleAndShowInfo();
        } else {
            ActionBar actionBar = getSupportActionBar();
            if (null != actionBar) {
                actionBar.hide();
            }
            mRoot = (RelativeLayout) findViewById(R.id.root);
            // Posted so that it runs after layout. Before layout, getMeasuredHeight of the app bar
            // would still be 0.
            mRoot.post(new Runnable() {
                @Override
                public void run() {
                    int statusHeight = mColorAppBarLayout.getMeasuredHeight();
                    // Example: a measured app bar of 240 px gives the root a top padding of 240
                    // px, so the web view starts below the app bar.
                    mRoot.setPadding(mRoot.getPaddingLeft(), statusHeight, mRoot.getPaddingRight(), mRoot.getPaddingBottom());
                    if (!TextUtils.isEmpty(url)) {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        //在H5回调showWebView之前保持不可见
                        mWebViewWrapper.getView().setVisibility(View.INVISIBLE);
                        mRoot.addView(mWebViewWrapper.getView(), params);
                        OppoLog.d(TAG, "H5ThemeHelper.initTheme");
                        H5ThemeHelper.initTheme(mWebViewWrapper.getView(), true);
                        mWebViewWrapper.loadUrl(url);
                    }
                }
            });
            // The dialog is removed by makeErrorViewVisibleAndShowInfo, by the page calling
            // showLoadingView(false), by onPause while finishing, or by onDestroy.
            showLoadingView(true);
        }
    }

    private void makeErrorViewVisibleAndShowInfo() {
        // The same no-network text is shown for offline start, load errors and SSL errors.
        OppoLog.d(TAG, "no available net!!!");
        mErrorText.setVisibility(View.VISIBLE);
        mWebViewWrapper.getView().setVisibility(View.GONE);
        mErrorText.setText(getString(R.string.no_network_connect_str));
        mErrorImage.setVisibility(View.VISIBLE);
        Drawable drawable = mErrorImage.getDrawable();
        if (drawable instanceof AnimatedVectorDrawable) {
            AnimatedVectorDrawable avd = (AnimatedVectorDrawable) drawable;
            // Stopping before starting replays the animation from its first frame each time the
            // error view appears.
            avd.stop();
            avd.start();
        }
        showLoadingView(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        enter_page_time = System.currentTimeMillis();
    }

    @Override
    protected void onStop() {
        long time_stay = (System.currentTimeMillis() - enter_page_time) / 1000;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        OppoLog.d(TAG, "onDestroy().");
        showLoadingView(false);
        super.onDestroy();
    }

    @Override
    public void showLoadingView(boolean showLoading) {
        // A show request is ignored while the activity is finishing. A hide request is always
        // passed on.
        if (showLoading) {
            if (!isFinishing()) {
                OTADialogHelper.getInstance().showLoadingDialog(mContext);
            } else {
                OppoLog.d(TAG, "activity is finishing...");
            }
        } else {
            OTADialogHelper.getInstance().removeLoadingDialog();
        }
    }

    @Override
    public JSONObject getNetStatus() {
        // If the put fails, the page receives an empty object.
        JSONObject object = new JSONObject();
        try {
            // 0 none, 1 Wi-Fi, 2 mobile, 3 mobile wap, 4 WiMAX, 5 other (CommonUtil.getNetworkType)
            object.put("netType", CommonUtil.getNetworkType(mContext));
        } catch (JSONException e) {
            OppoLog.d(TAG, e.getMessage());
        }
        return object;
    }

    @Override
    public void showToast(String notice) {
        Toast.makeText(this, notice, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showToast(String notice, int duration) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        OppoLog.d(TAG, "onOptionsItemSelected: ");
        // Up goes through the overridden finish, so it steps back in the page when the page has
        // history.
        if (item.getItemId() == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        OppoLog.d(TAG, "onOptionsItemSelected: action back");
        // Back, Up and jumpToMainUI all arrive here. If the web view has history, the page's
        // onClickLeft handles the step and the activity stays open. Only with no history does the
        // activity close.
        if (mWebViewWrapper != null && mWebViewWrapper.webCanGoBack()) {
            mWebViewWrapper.loadUrl("javascript:onClickLeft()");
        } else {
            super.finish();
        }
    }

    @Override
    public void uploadPage(String time, String page) {
    }

    /**
     * This device's version, its update status and the recruit it has applied for ("" if none).
     */
    @Override
    public JSONObject getOtaInfo() {
        JSONObject object = new JSONObject();
        try {
            object.put(OTA_VERSION, DeviceProperty.getOtaVersionDefault());
            // The same stored status that getUpdateFlag compares against 1.
            object.put("status", DbHelper.getOTAUpdateStatus(mContext));
            object.put("recruitId", SharedPrefHelper.getHelper().getDefaultSharedPref().readString("record_recruitId", ""));
        } catch (JSONException e) {
            OppoLog.d(TAG, e.getMessage());
        }
        return object;
    }

    /**
     * The update on offer: its version name, size and release notes.
     */
    @Override
    public JSONObject getUpgradeInviteH5Message() {
        OtaUpdateInfo info = DbHelper.getOTAUpdateInfo(mContext);
        JSONObject object = new JSONObject();
        try {
            // The stored field descripstion is sent under the key description.
            object.put("versionName", info.versionName);
            object.put("size", info.size);
            object.put("description", info.descripstion);
            object.put("news", info.news);
        } catch (JSONException e) {
            OppoLog.d(TAG, e.getMessage());
        }
        return object;
    }

    /**
     * The open id is read off the UI thread, where the identifier service refuses the call. The
     * app holds no TEE device id or controller token, so both are empty.
     */
    @Override
    public void fetchH5Parms(final OnFetchH5ParmsListener listener) {
        // The listener is called on this worker thread, not the UI thread, so it must switch
        // threads itself before touching views.
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onFetched(DeviceProperty.getGUID(mContext), "", "");
            }
        }).start();
    }

    /**
     * Fields the page reads about the device and the app. The token is always empty and the brand
     * is always realme. The GUID is sent AES-encrypted under the imei key.
     */
    @Override
    public JSONObject getDeviceInfo() {
        JSONObject object = new JSONObject();
        try {
            object.put(APP_VERSION, APP_VERSION_VALUE);
            object.put(OTA_VERSION, DeviceProperty.getOtaVersionDefault());
            object.put("prjNum", DeviceProperty.getProjectNumber());
            object.put(PRODUCT_NAME, DeviceProperty.getProductName());

            String imei = DeviceProperty.getGUID(mContext);
            try {
                imei = UserInfoAESUtil.encrypt(imei, "AES_KEY_PLACEHOLDER");
            } catch (Exception e) {
                OppoLog.d(TAG, e.getMessage());
            }
            object.put(LANGUAGE, com.oppo.otaui.util.CommonUtil.getLocale());
            object.put(ROM_VERSION, DeviceProperty.getRomVersion());
            object.put(ANDROID_VERSION, DeviceProperty.getAndroidVersion());
            object.put(OPLUS_OS_VERSION, com.oppo.otaui.util.CommonUtil.getColorOSVersion());
            object.put(TOKEN, "");
            object.put(MODE, com.oppo.otaui.util.CommonUtil.getTestMode());
            object.put(BRAND, BRAND_REALME);
            object.put(DARKMODE, com.oppo.otaui.util.CommonUtil.isDarkMode(mContext));
            object.put("nvCarrier", CommonUtil.getNvId());
            object.put(H5_API_VERSION, H5_API_VERSION_INT);
            PackageManager packageManager = mContext.getPackageManager();
            try {
                // If the package lookup fails, versionCode is left out and the other fields are
                // still returned.
                object.put("versionCode", packageManager.getPackageInfo(mContext.getPackageName(), 0).getLongVersionCode());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Logged before imei is added, so the log line never holds it; the OTA version in the
            // log is also hashed.
            OppoLog.d(TAG, TAG + " json string = " + com.oppo.otaui.util.CommonUtil.replaceOtaVersionToSha256(object.toString()));
            object.put(IMEI, imei);
        } catch (JSONException e) {
            // A JSONException stops filling at the failing key, and the object built so far is
            // still returned.
            OppoLog.d(TAG, e.getMessage());
            OppoLog.e(TAG, TAG + TAG + " JSONException.");
        }
        return object;
    }

    @Override
    public void setOrientation() {
    }

    @Override
    public void hideAppBar() {
    }

    @Override
    public void showAppBar() {
    }

    @Override
    public void hideStatus() {
    }

    @Override
    public void showStatus() {
    }

    @Override
    public void hideNavBar() {
    }

    @Override
    public void showNavBar() {
    }

    @Override
    public void setClientTitle(String title) {
        // The toolbar title changes even while the action bar is hidden during loading.
        mToolbar.setTitle(title);
        mToolbar.setTitleTextColor(getResources().getColor(R.color.color_toolbar_title_text_color));
    }

    @Override
    public void setFullScreen() {
    }

    @Override
    public void exitFullScreen() {
    }

    /**
     * Compares the requested version with the stored record_recruitId. An identical value does
     * nothing.
     */
    @Override
    public void applyTarget(String targetVersion) {
        //申请测试
        String recordRecruitId = SharedPrefHelper.getHelper().getDefaultSharedPref().readString("record_recruitId");
        OppoLog.d(TAG, "recordRecruitId: " + recordRecruitId);
        // Example: stored "A" with target "" cancels recruit A. Stored "A" with target "B" reports
        // B as a success. Either way the broadcast follows.
        if (!recordRecruitId.equals(targetVersion)) {
            //targetVersion为空的时候，取消申请；非空的时候，申请该版本
            if (TextUtils.isEmpty(targetVersion)) {
                NearmeUpdateUtil.sendCancelRecruit(mContext, recordRecruitId);
            } else {
                NearmeUpdateUtil.sendRecruitSuccess(mContext, targetVersion);
            }
            // Tells the com.oppo.ota package, under the component permission, which version to
            // switch to; an empty versionCode goes with a cancellation.
            Intent intent = new Intent("oppo.intent.action.CHANGE_OTA_VERSION_MANUALLY");
            intent.putExtra("versionCode", targetVersion);
            intent.setPackage("com.oppo.ota");
            getApplicationContext().sendBroadcast(intent, "oppo.permission.OPPO_COMPONENT_SAFE");
        }

    }

    @Override
    public void applySuccess() {
        super.finish();
    }

    @Override
    public void showBottomDialog(String title, String subTitle, String neverNotice) {
        AlertDialog.Builder builder = null;
        // The neutral button hands the choice back to the page through cancleAction(). The
        // negative button only closes the dialog.
        builder = new AlertDialog.Builder(mContext)
                .setMessage(title)
                .setDialogType(1)
                .setNeutralButton(subTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mWebViewWrapper.loadUrl("javascript:cancleAction()");
                    }
                })
                .setNegativeButton(neverNotice, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    @Override
    public void showMiddleDialog(String title, String message, String neverNotice) {
        AlertDialog.Builder builder = null;
        // Only the negative button reports back, through handlRemainNone(); the dialog has no
        // other button.
        builder = new AlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(neverNotice, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mWebViewWrapper.loadUrl("javascript:handlRemainNone()");
                    }
                });
        AlertDialog mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    //版本检测标志
    @Override
    public boolean getUpdateFlag() {
        boolean flag = false;
        int status = DbHelper.getOTAUpdateStatus(mContext);
        // Example: a stored status of 0 or 1 gives false, and 2 or more gives true.
        if (status > 1) {
            flag = true;
        }
        return flag;
    }

    /**
     * 关闭webview  跳转ota的主界面
     */
    @Override
    public void jumpToMainUI() {
        OppoLog.d(TAG, "jumpToMainUI");
        Intent intent = new Intent(mContext, EntryActivity.class);
        // NEW_TASK with CLEAR_TASK starts EntryActivity on a cleared task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mContext.startActivity(intent);
        // This is the overridden finish, so with page history it sends onClickLeft() instead of
        // closing directly.
        finish();
    }

    /**
     * 跳转隐私保护声明页面
     */
    @Override
    public void jumpToPrivacyPolicy() {
        OppoLog.d(TAG, "jumpToPrivacyPolicy");
        // Explicitly targets the com.coloros.bootreg package. NEW_TASK is set because the call
        // goes through mContext.
        Intent intent = new Intent("com.oplus.bootreg.activity.statementpage");
        intent.setPackage("com.coloros.bootreg");
        intent.putExtra("statement_intent_flag", 2);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * 当网页加载完成后回调
     */
    @Override
    public void showWebView() {
        OppoLog.d(TAG, "showWebView");
        // Already-visible views are skipped, so repeated calls from the page are harmless.
        if (mWebViewWrapper != null && mWebViewWrapper.getView() != null && mWebViewWrapper.getView().getVisibility() != View.VISIBLE) {
            OppoLog.d(TAG, "set webview visible");
            mWebViewWrapper.getView().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public JSONObject enCodeAES(JSONObject jsonObject) {
        JSONObject result = new JSONObject();
        // Each value is read with getString, so numbers and booleans are encrypted as their text.
        // For example, {"a":1} encrypts "1" under a.
        Iterator<String> keys = jsonObject.keys();
        String key;
        try {
            while (keys.hasNext()) {
                key = keys.next();
                result.put(key, UserInfoAESUtil.encrypt(jsonObject.getString(key), "AES_KEY_PLACEHOLDER"));
            }
        } catch (Exception e) {
            OppoLog.d(TAG, e.getMessage());
        }

        return result;
    }

    @Override
    public void showLog(String message) {
        // OTA versions inside the page's message are hashed before logging.
        OppoLog.d(TAG, "log from webview: " + com.oppo.otaui.util.CommonUtil.replaceOtaVersionToSha256(message));
    }

    @Override
    public void downloadOrInstall() {
    }

    @Override
    public boolean hasAvailableNet() {
        return NoNetworkUtil.hasAvaiablelNet(mContext);
    }

    private static class UserHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
        }
    }

    private void startTimer() {
        if (mHandler != null) {
            mHandler.postDelayed(mLoadTimeoutRunnable, 20 * 1000);
        }
    }

    private void stopTimer() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mLoadTimeoutRunnable);
        }
    }

    private Runnable mLoadTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            ActionBar actionBar = AppointmentActivity.this.getSupportActionBar();
            if (null != actionBar) {
                actionBar.show();
            }
            makeErrorViewVisibleAndShowInfo();
        }
    };

    @Override
    public void showVersionDetailsPanel() {
    }

    @Override
    public void showLater() {
    }

}
