/*
 * Shows a full-screen update page: a WebView with the new version's H5 description and a
 * download/install button driven by the OTA status stored through DbHelper. onCreateView builds
 * two page URLs: a remote one read from shared preferences with the package size appended, and a
 * local asset page with version query values. It then starts VersionInfoAsyncTask, whose network
 * probe decides which URL makeWebViewVisibleAndLoadUrl loads, with a darkmode flag appended.
 * initView binds the button, progress and size label. onStateChanged maps each status code to one
 * of three view changers, and those changers do nothing until initView has set mDownloadView and
 * mRomSize. A click on the button re-reads the stored status and calls the matching EntryActivity
 * action.
 */
package com.oppo.otaui.activity.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.color.support.util.ColorUnitConversionUtils;
import com.color.support.widget.ColorInstallLoadProgress;
import com.oppo.ota.R;
import com.oppo.ota.db.DbHelper;
import com.oppo.ota.db.OtaConnectHelper;
import com.oppo.ota.query.OtaUpdateInfo;
import com.oppo.ota.strategy.OTAStrategy;
import com.oppo.ota.util.NoNetworkUtil;
import com.oppo.ota.util.OTADialogHelper;
import com.oppo.ota.util.OppoLog;
import com.oppo.otaui.activity.EntryActivity;
import com.oppo.otaui.activity.StateChangeListener;
import com.oppo.otaui.util.CommonUtil;
import com.oppo.otaui.viewAnimator.AnimatorUtils;

import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * RightFragment show in full screen,mainly for Web
 * 不是继承自 XXXBaseFragment的
 */
public class FragmentBusyWeb extends Fragment implements StateChangeListener {
    private static final String TAG = "FragmentBusyWeb";

    /**
     * Set in onAttach and cleared in onDetach; onStateChanged returns early while it is null.
     */
    private Context mContext = null;
    private EntryActivity mActivity;
    private int mState = 0;
    private OtaUpdateInfo mUpdateInfo = null;
    /**
     * Remote description URL with size (and maybe isWifi) appended, or the local URL when none is
     * stored; the retry click reloads it and shouldOverrideUrlLoading compares navigations against
     * it.
     */
    private String mUpdateVersionUrl = null;
    /**
     * Bundled asset page with version, size and title query values, loaded when the network probe
     * fails.
     */
    private String mUpdateVersionLocalUrl = null;

    private WebView mIntroPageWebView = null;
    private ColorUnitConversionUtils mUtils = null;

    private View mRootView = null;
    private View mRightView = null;

    private final static String LOCAL_H5_WEBVIEW = "file:///android_asset/WhitePage_h5/found.html";
    private View mLoadingView = null;

    private ColorInstallLoadProgress mDownloadView = null;
    private ColorInstallLoadProgress mLaterView = null;
    private TextView mRomSize = null;
    private TextView mPatch = null;
    private Button mTopTip = null;

    private View mUpdateMainInfo = null;

    /**
     * Compared with mState and status codes: 2 is the downloading status in onStateChanged, 3 the
     * download-failure status.
     */
    private static final int DEFAULT_UP_OR_DOWN = 0;
    private static final int UPING_OR_DOWNING = 1;
    private static final int UP_OR_DOWN_WAIT = 2;
    private static final int UP_OR_DOWN_FAIL = 3;

    /**
     * Corner radius in dp for the red-dot badge, converted to pixels in onResume.
     */
    private static final float RED_DOT_SHAPE_RADIUS = 6.67f;

    /**
     * Set by the deprecated onReceivedError overload and reset on init and on retry; while true,
     * onPageFinished neither reveals the page nor hides the spinner.
     */
    private boolean mHasloadingWebViewError = false;

    private static final String FEATURE_EXP = "oppo.version.exp";
    private static final String FEATURE_EUROPE = "oppo.ota.postdomain.eu";
    private static final String FORMAL_URL = "urlFormal";
    private static final String FORMAL_URL_EU = "urlFormal_eu";//欧洲local
    private static final String FORMAL_URL_IN = "urlFormal_in";//印度

    private static final String REGION_IN = "IN";//印度地区
    /**
     * Cached in onResume and appended as the darkmode query value on every page load.
     */
    private boolean mIsDarkMode;

    @Override
    public void onAttach(Activity activity) {
        OppoLog.d(TAG,"onAttach");
        super.onAttach(activity);
        mContext = activity;
        // The cast throws ClassCastException if the host is not an EntryActivity.
        mActivity = (EntryActivity) activity;
    }

    @Override
    public void onDetach() {
        OppoLog.d(TAG,"onDetach");
        super.onDetach();
        // Clearing both lets onStateChanged and the button listeners detect detachment and return.
        mContext = null;
        mActivity = null;
    }

    /**
     * Both initView and applyState post to the same view queue in order, so the views are bound
     * before the stored status is applied; with no root view, nothing runs.
     */
    public void updateView() {
        if (mRootView != null) {
            mRootView.post(new Runnable() {
                @Override
                public void run() {
                    initView();
                }
            });
        }
        applyState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OppoLog.d(TAG,"onCreate");
        super.onCreate(savedInstanceState);
        OppoLog.i(TAG, "thread=" + Thread.currentThread().getName());
    }

    @Override
    public void onDestroy() {
        OppoLog.d(TAG,"onDestory");
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        OppoLog.d(TAG,"onCreateView");
        mRootView = inflater.inflate(R.layout.fragment_busy_web, container, false);
        mUpdateMainInfo = mRootView.findViewById(R.id.dynamic_package_status);
        mUtils = new ColorUnitConversionUtils(mContext);

        initAllShowView();

        String newDescriptionInfo = "new_version_description_info";
        // Reads a String under this key from preference store 3; a null bundle means the stored
        // URL is unavailable and the local page is used.
        Bundle newDescrip = OtaConnectHelper.getInstance().callReadFromSharedPreference(mContext, 3, OtaConnectHelper.appendKeyAndValueType(newDescriptionInfo, String.class.getName()));
        if (newDescrip != null) {
            OppoLog.i(TAG, "version result: " + newDescrip);
            mUpdateVersionUrl = newDescrip.getString("new_version_description_info", "");
            OppoLog.d(TAG, "mUpdateVersionUrl = " + mUpdateVersionUrl);
        } else {
            OppoLog.d(TAG, "newDescrip result is null! so we use default H5");
            mUpdateVersionUrl = "";
        }

        OtaUpdateInfo mOtaUpdateInfo = DbHelper.getOTAUpdateInfo(getContext());
        // Formats the raw byte size for display; the same text goes into both URLs.
        String size = mUtils.getUnitValue(mOtaUpdateInfo.size);
        String title = getResources().getString(R.string.discovery_new_version);
        String osVersion = mOtaUpdateInfo.osVersion;
        String androidVersion = mOtaUpdateInfo.androidVersion;
        String otaVersionName = mOtaUpdateInfo.versionName;

        // Query values are concatenated as they are, without URL encoding.
        mUpdateVersionLocalUrl = LOCAL_H5_WEBVIEW + "?osversion=" + osVersion + "&adversion=" + androidVersion + "&size=" + size
                + "&otaversion=" + otaVersionName + "&title=" + title;

        // Both branches start the same network probe; the probe result, not this branch, decides
        // whether the remote or the local URL is loaded.
        if (TextUtils.isEmpty(mUpdateVersionUrl)) {
            OppoLog.d(TAG, "mUpdateVersionUrl is null! Can't Open it'");
            mUpdateVersionUrl = mUpdateVersionLocalUrl;
            OppoLog.d(TAG, "Use instead WhitePageH5 for emergency: " + mUpdateVersionUrl);
            checkNetworkAndRefresh(getContext());
        }else {
            String sizeParam = "&size=";
            // Chooses the separator: a URL without "?" gets "?size=", one with a query gets
            // "&size=".
            if (!mUpdateVersionUrl.contains("?")) {
                sizeParam = "?size=";
            }
            mUpdateVersionUrl = mUpdateVersionUrl + sizeParam + size;
            // Network state 3 adds isWifi=true so the page can tell it is on Wi-Fi.
            if (OTAStrategy.getNetworkState(mContext) == 3) {
                mUpdateVersionUrl = mUpdateVersionUrl + "&isWifi=true";
            }
            OppoLog.d(TAG,"WhietePageH5 final load = " + mUpdateVersionUrl);
            checkNetworkAndRefresh(getContext());
        }

        //升级页进入动画
        AnimatorUtils.startFragmentBusyAlphaAnimator(mUpdateMainInfo,mContext);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        OppoLog.d(TAG,"onViewCreated");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        OppoLog.d(TAG,"onStart");
        super.onStart();
        try {
            initView();
            // Applies the persisted status once the views are bound; RuntimeExceptions from either
            // call are logged and swallowed so the start continues.
            onStateChanged(DbHelper.getOTAUpdateStatus(mContext));
        } catch (RuntimeException e) {
            OppoLog.d(TAG,"RuntimeException" + e.toString());
        }
    }

    @Override
    public void onResume() {
        OppoLog.d(TAG,"onResume");
        super.onResume();

        mActivity.cancelScrollEvent(false);

        mTopTip = (Button)mRootView.findViewById(R.id.top_tip);
        String redDotFlag = "sp_red_dot_flag";
        // Reads the red-dot flag as a Boolean from preference store 0; a missing bundle or key
        // means no dot.
        Bundle redDotParamFlag = OtaConnectHelper.getInstance().callReadFromSharedPreference(mContext, 0, OtaConnectHelper.appendKeyAndValueType(redDotFlag, Boolean.class.getName()));
        boolean isShowRedDot = false;
        if (redDotParamFlag != null) {
            isShowRedDot = redDotParamFlag.getBoolean(redDotFlag, false);
        }

        // INVISIBLE rather than GONE keeps the badge's layout space when no dot is shown.
        mTopTip.setVisibility(isShowRedDot ? View.VISIBLE : View.INVISIBLE);
        if (isShowRedDot) {
            GradientDrawable gradientDrawable = new GradientDrawable();
            // Converts 6.67dp to pixels and truncates; at density 3.0 this gives 20.01, stored as
            // 20.
            int radiusPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    RED_DOT_SHAPE_RADIUS,
                    mContext.getResources().getDisplayMetrics());
            gradientDrawable.setCornerRadius(radiusPx);
            gradientDrawable.setColor(Color.parseColor("#EA3447"));
            mTopTip.setBackground(gradientDrawable);
        }

        mIsDarkMode = CommonUtil.isDarkMode(getContext());
    }

    /**
     * Configures the WebView and keeps its container GONE until makeWebViewVisibleAndLoadUrl shows
     * it.
     */
    private void initAllShowView() {
        mRightView = mRootView.findViewById(R.id.rightView);
        mRightView.setVisibility(View.GONE);
        final LinearLayout netError = (LinearLayout) mRightView.findViewById(R.id.net_error);
        mIntroPageWebView = (WebView) mRightView.findViewById(R.id.webview);

        mIntroPageWebView.setVerticalScrollBarEnabled(false);
        WebSettings mIntroPageWebViewSettings = mIntroPageWebView.getSettings();
        mIntroPageWebViewSettings.setAppCacheEnabled(false);
        mIntroPageWebViewSettings.setPluginState(WebSettings.PluginState.ON);
        mIntroPageWebViewSettings.setJavaScriptEnabled(true);
        mIntroPageWebViewSettings.setAllowContentAccess(false);
        mIntroPageWebViewSettings.setAllowFileAccess(false);
        // Renders in software while loading; onPageFinished switches to a hardware layer.
        mIntroPageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Page scripts reach JsInterface through the global name "app".
        mIntroPageWebView.addJavascriptInterface(new JsInterface(), "app");

        // Returning true consumes long presses, so the page offers no selection or context menu.
        mIntroPageWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });
        mIntroPageWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public Bitmap getDefaultVideoPoster() {
                OppoLog.d(TAG, "getDefaultVideoPoster: ");
                try {
                    // Uses a 1x1 bitmap as the video poster, falling back to the default poster if
                    // allocation throws.
                    return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                } catch (Exception e) {
                    return super.getDefaultVideoPoster();
                }
            }
        });

        // Resets the error flag and shows the spinner before any load starts.
        mHasloadingWebViewError = false;
        mLoadingView = mRootView.findViewById(R.id.progress_bar);
        mLoadingView.setVisibility(View.VISIBLE);

        WebViewClient client = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                mIntroPageWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                if (!mHasloadingWebViewError) {
                    view.setVisibility(View.VISIBLE);
                    netError.setVisibility(View.GONE);
                    // Hides the spinner 250 ms after the page is shown.
                    mLoadingView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mLoadingView.setVisibility(View.GONE);
                        }
                    },250);
                }
                super.onPageFinished(view, url);
            }

            // 断网或者网络连接超时、H5出错等无法访问的情况.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // This overload only logs the error code and description; it does not set
                // mHasloadingWebViewError.
                super.onReceivedError(view, request, error);
                int errorCode = error.getErrorCode();
                CharSequence description = error.getDescription();
                OppoLog.d(TAG,"errorCode: " + errorCode + " description: " + description);
                CharSequence errStr = "";
                errStr = String.valueOf(error.toString());
                OppoLog.d(TAG,"errorString: " + errStr);
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Marks the load as failed and hides the WebView; the spinner and the error view
                // are left as they are.
                mHasloadingWebViewError = true;
                view.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any navigation to a URL other than mUpdateVersionUrl is sent to an external
                // ACTION_VIEW activity and kept out of the WebView; when no activity can handle
                // it, the link is dropped with a warning.
                if (!mUpdateVersionUrl.equals(url)) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        OppoLog.w(TAG, "no activity to handle url");
                    }
                    return true;
                } else {
                    return false;
                }
            }
        };

        /*
         * 网络连接不可用，点击刷新重试策略
         */
        netError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the error flag so the next onPageFinished can reveal the page again.
                mHasloadingWebViewError = false;
                mIntroPageWebView.loadUrl(mUpdateVersionUrl);
                String sizeParam = "&darkmode=";
                // Same separator rule as makeWebViewVisibleAndLoadUrl, so the reload carries the
                // darkmode flag.
                if (!mUpdateVersionUrl.contains("?")) {
                    sizeParam = "?darkmode=";
                }
                mIntroPageWebView.loadUrl(mUpdateVersionUrl + sizeParam + mIsDarkMode);
                OppoLog.d(TAG,"urlStr: " + mUpdateVersionUrl + sizeParam + mIsDarkMode);
            }
        });

        mIntroPageWebView.setWebViewClient(client);
    }

    private void checkNetworkAndRefresh(Context context) {
        // Each call starts a new task; execute must be called on the UI thread, and the result
        // comes back there in onPostExecute.
        VersionInfoAsyncTask versionAsyncTask = new VersionInfoAsyncTask(context);
        versionAsyncTask.execute();
    }

    class VersionInfoAsyncTask extends AsyncTask<Integer, Void, Integer> {
        /**
         * Shadows the fragment's mContext and keeps the context passed at creation for the
         * background probe.
         */
        private Context mContext = null;
        public VersionInfoAsyncTask(Context context) {
            mContext = context;
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            PackageManager pm = mContext.getPackageManager();
            boolean europeFeature = pm.hasSystemFeature(FEATURE_EUROPE);

            String urlStr = "";
            if (REGION_IN.equals(CommonUtil.getRegionRemark())) {
                urlStr = CommonUtil.getUrl(mContext, FORMAL_URL_IN);
            }
            else if (europeFeature) {
                urlStr = CommonUtil.getUrl(mContext, FORMAL_URL_EU);
            } else {//原逻辑
                urlStr = "";
            }

            if (TextUtils.isEmpty(urlStr)) {
                urlStr = CommonUtil.getUrl(mContext, FORMAL_URL);
            }
            Log.d(TAG,"urlStr: " + urlStr);

            boolean netWork = NoNetworkUtil.isNetworkOKByURI(mContext, urlStr);
            int versionCode = -1;
            if (netWork) {
                versionCode = -1;
            } else {
                versionCode = 3;
            }
            return versionCode;
        }

        @Override
        protected void onPostExecute(Integer code) {
            super.onPostExecute(code);
            // -1 loads the remote page, 0 to 3 load the local page; doInBackground only returns -1
            // or 3.
            switch (code) {
                case -1:
                    makeWebViewVisibleAndLoadUrl(mUpdateVersionUrl);
                    break;
                case 0:
                case 1:
                case 2:
                case 3:
                    makeWebViewVisibleAndLoadUrl(mUpdateVersionLocalUrl);
                    break;
            }
        }
    }

    private void applyState() {
        if (mRootView != null) {
            mRootView.post(new Runnable() {
                @Override
                public void run() {
                    // The status is read when the posted runnable runs, not when applyState is
                    // called.
                    final int status = DbHelper.getOTAUpdateStatus(mContext);
                    onStateChanged(status);
                }
            });
        }
    }

    @Override
    public void onStateChanged(int state) {
        OppoLog.i(TAG, "onStateChanged state=" + state);
        if (mContext == null) {
            OppoLog.i(TAG,"mContext is null, cant not onStateChanged!");
            return;
        }
        if (mUtils == null) {
            mUtils = new ColorUnitConversionUtils(mContext);
        }
        mState = state;
        if (state > 1) {
            if (mLaterView != null && mDownloadView != null) {
                mLaterView.setVisibility(View.GONE);
                mDownloadView.setGravity(Gravity.CENTER_VERTICAL);
            }
        }
        if (mRootView == null) {
            return;
        }
        switch (state) {
            case 1:
                changeToHasUpdateStateView(state);//待下载 ，有新版本“立即下载”
                break;

            case 2:
                changeToDownloadingStateView(state);//正在下载 ，“下载中...”

                break;

            case 3:
                changeToDownloadResultView(state);

                break;

            case 4:
                changeToDownloadingStateView(state);
                break;

            case 5:
                changeToDownloadingStateView(state);
                break;

            case 6:
            case 7:
            case 8:
            case 9:
                changeToDownloadResultView(state);
                break;

            case 1000:
            case 1001:
            case 1002:
            case 1003:
            case 1004:
                changeToDownloadResultView(state);
                break;
        }
    }

    @Override
    public void transactNetWorkSpeed(long networkSpeed) {
        if (UP_OR_DOWN_WAIT == mState) {
            try {
                updateProcess(DbHelper.getDownloadedSize(mContext), DbHelper.getTotalSize(mContext));
            } catch (IllegalArgumentException iae) {
                OppoLog.e(TAG, "the networkSpeed error ", iae);
            }
        }
    }

    private void changeToHasUpdateStateView(int state) {
        // Does nothing until initView has bound the button and the size label.
        if (mDownloadView == null || mRomSize == null) {
            return;
        }

        if (1 != state) {
            OppoLog.d(TAG, "state: " + state + "is wrong, not change to has update view");
            return;
        }
        mDownloadView.setState(0);
        mDownloadView.setTextId(R.string.download_now);
    }

    private void changeToDownloadingStateView(int state) {
        if (mDownloadView == null || mRomSize == null) {
            return;
        }

        // Only 2, 4 and 5 pass. 2 shows the percentage; 4 and 5 show the paused look with the
        // continue label.
        if (4 != state && 5 != state && 2 != state) {
            OppoLog.d(TAG, "state: " + state + "is wrong, not change to has update view");
            return;
        }
        long downloadedSize = DbHelper.getDownloadedSize(mContext);
        long totalSize = DbHelper.getTotalSize(mContext);
        if (4 != state && 5 != state) {
            // A total of 0 becomes 1 with nothing downloaded, so the text shows "0.0%" instead of
            // dividing by zero.
            if (0 == totalSize) {
                totalSize = 1;
                downloadedSize = 0;
            }
            // Example: 512 of 2048 bytes gives 25.0, and "##0.0" formats it as "25.0"; 1 of 3
            // gives "33.3".
            float percent = (float) downloadedSize * 1.0f / (float) totalSize * 100;
            DecimalFormat df = new DecimalFormat("##0.0");
            String percentText = df.format(percent);
            // 阿拉伯语和波斯语中百分号放在数字前面
            String currentLanguage = CommonUtil.getLocale();
            // For the ar-EG and fa-IR locales the sign goes before the number, as "%25.0".
            if(currentLanguage.equals("ar-EG") || currentLanguage.equals("fa-IR")) {
                mDownloadView.setText("%" + percentText);
            }else {
                mDownloadView.setText(percentText + "%");
            }
            mDownloadView.setState(1);
            mRomSize.setText(R.string.downloading_now);
        } else {
            mDownloadView.setTextId(R.string.download_next);
            mDownloadView.setState(2);
            mRomSize.setText(R.string.downloading_paused);
        }
        // For states 4 and 5 the raw total is passed, so a zero total leaves the bar unchanged.
        updateProcess(downloadedSize, totalSize);


    }

    private void updateProcess(long downloadedSize, long totalSize) {
        OppoLog.d(TAG, "[" + downloadedSize + "] / [" + totalSize + "]");
        if (0 == totalSize) {
            return;
        }
        // Truncates toward zero: 1023 of 1024 gives 99.9, shown as 99.
        float checkSize = downloadedSize * 1.0f / totalSize * 100;
        int percent = (int) checkSize;

        try {
            OppoLog.i(TAG, "updateProgress percent=" + percent + ", thread=" + Thread.currentThread().getName());
            // Exceptions here, including a null button, are logged instead of thrown.
            mDownloadView.setProgress(percent);
        } catch (Exception ioe) {
            OppoLog.i(TAG, "updateProgress percent= " + ioe.toString());
        }
    }

    private void changeToDownloadResultView(int state) {
        if (mDownloadView == null || mRomSize == null) {
            return;
        }

        // Passes state 3 and any state of 6 or more; 4 and 5 are rejected here.
        if (UP_OR_DOWN_FAIL != state && UP_OR_DOWN_FAIL + 3 > state) {
            OppoLog.d(TAG, "state: " + state + "is wrong, not change to download result view");
            return;
        }
        // State 3 shows the failure look with a retry label; every other passing state shows the
        // install-now look.
        if (UP_OR_DOWN_FAIL == state) {
            mDownloadView.setState(3);
            mDownloadView.setTextId(R.string.download_new);
            mRomSize.setText(R.string.download_fail);

        } else {
            mDownloadView.setState(0);
            mDownloadView.setTextId(R.string.install_now);
            mRomSize.setText(R.string.download_success);
        }

    }

    private void initView() {
        mUpdateInfo = new OtaUpdateInfo(DbHelper.getOTAUpdateInfo(mContext));
        OppoLog.i(TAG, "initView state=" + mUpdateInfo.state + ", newestVersion=" + mUpdateInfo.versionName + ", score=" + mUpdateInfo.recommonad + ", downloaded=" + mUpdateInfo.downloadedSize + ", os_version=" + mUpdateInfo.osVersion + ", android_version=" + mUpdateInfo.androidVersion);

        if (mRootView == null || mContext == null) {
            return;
        }
        // The state changers need mDownloadView and mRomSize bound here; until then they return
        // early.
        mDownloadView = (ColorInstallLoadProgress) mRootView.findViewById(R.id.download_button);
        mDownloadView.setLongClickable(false);
        OppoLog.d(TAG,"ColorInstallLoadProgress state= " + mDownloadView.getState());

        long downloaded = DbHelper.getDownloadedSize(mContext);
        long size = DbHelper.getTotalSize(mContext);
        updateProcess(downloaded, size);

        mLaterView = (ColorInstallLoadProgress) mRootView.findViewById(R.id.later_view);
        // The later button appears only for the operator special UI, and its click finishes the
        // activity.
        if(OTAStrategy.isOperatorSpecialUi(mContext)){
            mLaterView.setVisibility(View.VISIBLE);
            mLaterView.setState(2);
            mLaterView.setTextId(R.string.later_show);
        }else {
            mLaterView.setVisibility(View.GONE);
        }


        initBtnListeners();

        // The size label uses the total stored in DbHelper, formatted and put into the size_info
        // string.
        String sizeText = mUtils.getUnitValue(size);
        String descriptSize = String.format(getResources().getString(R.string.size_info), sizeText);
        mRomSize = (TextView) mRootView.findViewById(R.id.dynamic_rom_size);
        mRomSize.setText(descriptSize);
        mRomSize.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    }

    private void initBtnListeners() {
        if (mDownloadView != null && mLaterView != null && mContext != null) {
            mLaterView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mActivity != null) {
                        mActivity.finish();
                    }
                }
            });

            // Reads the status fresh from DbHelper on each click instead of using mState, and
            // ignores clicks closer than one second together.
            mDownloadView.setOnClickListener(new OnlyOneClickListener() {
                @Override
                public void onlyOneClick(View v) {
                    OtaUpdateInfo otaUpdateInfo = new OtaUpdateInfo(DbHelper.getOTAUpdateInfo(mContext));
                    int packageType = otaUpdateInfo.type;
                    final int status = otaUpdateInfo.state;
                    OppoLog.i(TAG, "click status=" + status + ", packageType=" + packageType);
                    if (mActivity == null) {
                        return;
                    }
                    int[] result;
                    switch (status) {
                        case 0:
                            mActivity.checkNetWorkFirst();
                            break;
                        case 1:
                        case 4:
                        case 5:
                            // For root builds with package type 0, the silence-update result
                            // controls the path: the dialog opens only when result[0] is 0, or
                            // when it is 1 with bit 0x02 set in result[1]; otherwise the click
                            // does nothing.
                            if (CommonUtil.isRootForButton() && packageType == 0) {
                                result = DbHelper.getOTASilenceUpdate(mContext);
                                if (0 != result[0] && (1 != result[0] || 0x02 != (result[1] & 0x02))) {
                                    return;
                                }
                                OTADialogHelper.getInstance().showAlertDialog(123478, mContext);
                                break;
                            } else {
                                mActivity.prepareDownload();
                                break;
                            }

                        case 2:
                            mActivity.pauseDownload();
                            break;
                        case 6:
                            // Records the click and marks the install as coming from the UI before
                            // installing.
                            CommonUtil.uploadButtonClickData(mContext, "54");
                            OtaConnectHelper.getInstance().callWriteToSharedPreference(mContext, 1, "install_entry", "ui_install");
                            mActivity.prepareInstall();
                            break;

                        case 3:
                            // Cancels the failed download first, then follows the same download
                            // path as status 1.
                            mActivity.cancelDownload();
                            otaUpdateInfo.downloadedSize = 0;
                            if (CommonUtil.isRootForButton() && packageType == 0) {
                                result = DbHelper.getOTASilenceUpdate(mContext);
                                if (0 != result[0] && (1 != result[0] || 0x02 != (result[1] & 0x02))) {
                                    return;
                                }
                                OTADialogHelper.getInstance().showAlertDialog(123478, mContext);
                            } else {
                                mActivity.prepareDownload();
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
                            // Marks the install as coming from the UI before starting it, like
                            // status 6 but without the click record.
                            OtaConnectHelper.getInstance().callWriteToSharedPreference(mContext, 1, "install_entry", "ui_install");
                            mActivity.prepareInstall();
                            break;
                        default:
                            break;
                    }

                }
            });
        }
    }

    /**
     * Shows the WebView container and loads the URL with the darkmode flag; a URL that already has
     * a query gets "&darkmode=true" or "&darkmode=false".
     */
    private void makeWebViewVisibleAndLoadUrl(final String urlStr) {
        mRightView.setVisibility(View.VISIBLE);
        String sizeParam = "&darkmode=";
        if (!urlStr.contains("?")) {
            sizeParam = "?darkmode=";
        }
        mIntroPageWebView.loadUrl(urlStr + sizeParam + mIsDarkMode);
        OppoLog.d(TAG,"urlStr: " + urlStr + sizeParam + mIsDarkMode);
    }

    /**
     * Methods the page calls through the "app" name; they run on a WebView thread, not the UI
     * thread.
     */
    class JsInterface {
        @JavascriptInterface
        public void play(String msg) {
        }

        /**
         * 显示Toast提示
         */
        @JavascriptInterface
        public void showMsg() {
            OppoLog.d(TAG,"H5 call this toast");
            Toast.makeText(mContext, R.string.notify_show_video, Toast.LENGTH_LONG).show();
        }

        @JavascriptInterface
        public void showSource(final String html) {
            // Posts to the WebView because view methods must run on the UI thread.
            mIntroPageWebView.post(new Runnable() {
                @Override
                public void run() {
                    // Allows forced dark rendering only when the page source lacks a "darkmode"
                    // marker, so pages that handle dark mode themselves are not darkened again.
                    if (!html.contains("darkmode")) {
                        mIntroPageWebView.setForceDarkAllowed(true);
                    } else {
                        mIntroPageWebView.setForceDarkAllowed(false);
                    }
                }
            });
        }
    }

    /**
     * Passes a click on only when more than 1000 ms have passed since the last accepted click.
     * Example: clicks at t, t+600 and t+1200 run at t and t+1200; the first click always passes
     * because the last time starts at 0. It uses wall-clock time, so clock changes affect the
     * spacing.
     */
    private abstract class OnlyOneClickListener implements View.OnClickListener {
        private static final int MIN_CLICK_DELAY_TIME = 1000;
        private long mLastClickTime = 0;

        @Override
        public void onClick(View view) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            if (currentTime - mLastClickTime > MIN_CLICK_DELAY_TIME) {
                mLastClickTime = currentTime;
                onlyOneClick(view);
            }
        }

        protected abstract void onlyOneClick(View v);
    }

    @Override
    public String toString() {
        return "FragmentBusyWeb{}";
    }

}
