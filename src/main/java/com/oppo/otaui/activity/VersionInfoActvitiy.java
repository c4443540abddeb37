/*
 * Shows a web page for a version in a WebView, after a background reachability check picks either
 * the page or a no-network panel. onCreate reads the "url" extra and finishes at once when it is
 * empty; otherwise it starts VersionInfoAsyncTask. The task's onPostExecute either loads the URL
 * with a darkmode query parameter or shows a message chosen from showStringId. The WebViewClient
 * switches between the page and its inline error panel through the shared mHasloadingWebViewError
 * flag. After each load it calls back into JsInterface, which turns forced dark rendering on or
 * off depending on the page markup.
 */
package com.oppo.otaui.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import color.support.design.widget.ColorAppBarLayout;
import color.support.v7.widget.Toolbar;

import com.color.support.widget.ColorButton;
import com.oppo.ota.R;
import com.oppo.ota.query.RequestHttpUrl;
import com.oppo.ota.util.NoNetworkUtil;
import com.oppo.ota.util.OppoLog;
import com.oppo.otaui.util.CommonUtil;
import com.oppo.otaui.util.StatusBarUtil;

public class VersionInfoActvitiy extends AppCompatActivity {

    /**
     * Filled from the "url" extra and non-empty whenever the activity stays open; every WebView
     * navigation is compared with it in shouldOverrideUrlLoading.
     */
    private String mUpdateVersionUrl = null;
    private WebView mIntroPageWebView = null;
    private View mRightView = null;
    private View mWrongView = null;
    private View mLoadingView = null;
    private TextView mErrorText = null;
    private ColorButton mCertify = null;
    /**
     * Set by the four-argument onReceivedError and cleared when the inline error panel is tapped;
     * onPageFinished reveals the page only while it is false.
     */
    private boolean mHasloadingWebViewError;
    private static final String TAG = "VersionInfoActvitiy";

    private ImageView mImageview;
    private ImageView mNetError;

    private static final String FEATURE_EUROPE = "oppo.ota.postdomain.eu";
    private static final String FEATURE_EXP = "oppo.version.exp";

    private static final String REGION_IN = "IN";
    private static final String FORMAL_URL = "urlFormal";
    private static final String FORMAL_URL_IN = "urlFormal_in";
    private static final String FORMAL_URL_EU = "urlFormal_eu";

    /**
     * Messages indexed by the flag from VersionInfoAsyncTask, and index 2 also shows the login
     * button; the task itself only ever yields 3 or -1.
     */
    private static final int[] showStringId = new int[] {
        R.string.airplane_mode_on_str, R.string.mobile_and_wlan_network_not_connect_str,
        R.string.wlan_need_login_str, R.string.no_network_connect_str };

    private boolean mIsDarkMode;

    /**
     * No bounds check is done, so the index must be 0 to 3 or an ArrayIndexOutOfBoundsException is
     * thrown.
     */
    public static int getShowStringId(int index) {
        return showStringId[index];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_version_activity);
        initActionBar();
        initAllShowView();
        Intent intent = getIntent();
        // The result stays cancelled because nothing here sets another one.
        setResult(RESULT_CANCELED);
        if (intent != null) {
            mUpdateVersionUrl = intent.getStringExtra("url");
        }
        // An absent or empty extra leaves nothing to show, so the activity closes without starting
        // the network check.
        if (TextUtils.isEmpty(mUpdateVersionUrl)) {
            finish();
        } else {
            checkNetworkAndRefresh(this);
        }
    }

    public void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.ver_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.view_cur_rom_info_text);
        }
        StatusBarUtil.setStatusBarTransparentAndBlackFont(this);
        final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
        scrollView.setNestedScrollingEnabled(true);
        final ColorAppBarLayout colorAppBarLayout = (ColorAppBarLayout) findViewById(R.id.ver_colorAppBarLayout);
        colorAppBarLayout.setBackground(null);
        // Posted so it runs once the app bar has been measured; the scroll view is then padded by
        // that height so its content starts below the overlaid bar.
        colorAppBarLayout.post(new Runnable() {
            @Override
            public void run() {
                int top = colorAppBarLayout.getMeasuredHeight();
                scrollView.setPaddingRelative(0, top, 0, 0);
            }
        });
        View statusBar = CommonUtil.getStatusBarViewsetBackground(this);
        // Index 0 places the status bar view above the toolbar inside the app bar.
        colorAppBarLayout.addView(statusBar, 0 , statusBar.getLayoutParams());
        View divider_line = findViewById(R.id.divider_line);
        if (CommonUtil.getImmersiveTheme(this)) {
            divider_line.setVisibility(View.GONE);
        }
    }

    protected void onResume() {
        super.onResume();
        // Restarts the animated icon of whichever error view is on screen when the activity
        // returns to the foreground.
        if (mImageview != null && mImageview.getVisibility() == View.VISIBLE) {
            playAnimation(mImageview);
        }
        if (mNetError != null && mNetError.getVisibility() == View.VISIBLE) {
            playAnimation(mNetError);
        }
        // The current dark mode is stored here and appended as the darkmode parameter on later
        // page loads.
        mIsDarkMode = CommonUtil.isDarkMode(this);
    }
    private void initAllShowView() {
        this.mRightView = findViewById(R.id.rightView);
        mRightView.setVisibility(View.GONE);
        mWrongView = findViewById(R.id.wrongView);
        mWrongView.setVisibility(View.GONE);
        // Tapping anywhere on the no-network panel reruns the reachability check.
        mWrongView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkNetworkAndRefresh(VersionInfoActvitiy.this);
            }
        });

        //no network show view
        mErrorText = (TextView) mWrongView.findViewById(R.id.info_nowifi);
        mCertify = (ColorButton) mWrongView.findViewById(R.id.register);
        mCertify.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NoNetworkUtil.onClickLoginBtn(VersionInfoActvitiy.this);
            }
        });

       //has network show webview
        final LinearLayout netError = (LinearLayout) mRightView.findViewById(R.id.net_error);
        mNetError = (ImageView) netError.findViewById(R.id.net_error_img);

        this.mIntroPageWebView = (WebView) mRightView.findViewById(R.id.webview);
        this.mIntroPageWebView.setVerticalScrollBarEnabled(true);
        this.mIntroPageWebView.setMinimumHeight((int) VersionInfoActvitiy.this.getResources()
        .getDimension(R.dimen.webview_min_height));
        // JavaScript is enabled so the injected script can reach JsInterface, while file and
        // content access stay off.
        WebSettings webSettings = mIntroPageWebView.getSettings();
        webSettings.setAppCacheEnabled(false);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(false);
        webSettings.setAllowFileAccess(false);
        // The view draws in software until the first page finishes, when onPageFinished switches
        // it to a hardware layer.
        this.mIntroPageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        // Exposes JsInterface as window.intro, the object the script injected in onPageFinished
        // calls.
        this.mIntroPageWebView.addJavascriptInterface(new JsInterface(), "intro");
        // Returning true consumes every long press, so no selection or context menu appears.
        this.mIntroPageWebView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {
                return true;
            }
        });

        this.mHasloadingWebViewError = false;
        this.mLoadingView = findViewById(R.id.progress_bar);
        mLoadingView.setVisibility(View.VISIBLE);

        WebViewClient mWebViewClient = new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                mIntroPageWebView.setLayerType(View.LAYER_TYPE_HARDWARE,null);

                // After a failed load the page stays hidden and the error panel stays shown; on
                // success the spinner is hidden 250 ms after the page appears.
                if (!mHasloadingWebViewError) {
                    view.setVisibility(View.VISIBLE);
                    netError.setVisibility(View.GONE);
                    mLoadingView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mLoadingView.setVisibility(View.GONE);
                        }
                    },250);
                }
                // Sends the page's html markup, wrapped in head tags, to JsInterface.showSource,
                // which decides forced dark; this runs even after an error.
                view.loadUrl("javascript:window.intro.showSource('<head>'+"
                        + "document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                Log.d(TAG,"loadUrl");
                super.onPageFinished(view, url);
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Calling super lets the framework forward main-frame errors to the deprecated
                // overload below, which does the view switching; this overload only logs.
                super.onReceivedError(view, request, error);
                OppoLog.d(TAG, "errorCode: "+error.getErrorCode() + " description: "+error.getDescription());
                OppoLog.d(TAG, "errorString: "+error.toString());
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Marks the load as failed so onPageFinished will not reveal the page, then
                // restarts the error panel's animation.
                mHasloadingWebViewError = true;
                view.setVisibility(View.GONE);
                netError.setVisibility(View.VISIBLE);
                mNetError = (ImageView) netError.findViewById(R.id.net_error_img);
                playAnimation(mNetError);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the exact original URL keeps loading in the WebView; any other target is
                // handed to an ACTION_VIEW activity and blocked here, or just logged if no app can
                // open it.
                if (!mUpdateVersionUrl.equals(url)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.w(TAG, "no activity to handle url");
                    }
                    return true;
                }
                return false;
            }
        };

        netError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is cleared first so the coming onPageFinished can reveal the page.
                // loadUrl is called twice, first with the bare URL and then with the darkmode
                // suffix.
                mHasloadingWebViewError = false;
                mIntroPageWebView.loadUrl(mUpdateVersionUrl);
                // The suffix uses the same rule as makeWebViewVisibleAndLoadUrl, for example
                // "notes" becomes "notes?darkmode=true".
                String urlStr = mUpdateVersionUrl.contains("?") ? "&darkmode=" : "?darkmode=";
                mIntroPageWebView.loadUrl(mUpdateVersionUrl + urlStr + mIsDarkMode);
                Log.d(TAG, "urlStr: " + mUpdateVersionUrl + urlStr + mIsDarkMode);
            }
        });
        this.mIntroPageWebView.setWebViewClient(mWebViewClient);
    }

    /**
     * Stopping before starting makes a running animation restart from its first frame; drawables
     * that are not AnimatedVectorDrawable are ignored.
     */
    public void playAnimation(ImageView im) {
        Drawable drawable = im.getDrawable();
        if (drawable instanceof AnimatedVectorDrawable) {
            AnimatedVectorDrawable avd = (AnimatedVectorDrawable) drawable;
            avd.stop();
            avd.start();
        }
    }

    /**
     * Page JavaScript calls these methods on a WebView background thread, which is why showSource
     * posts its view change to the WebView.
     */
    class JsInterface {
        @JavascriptInterface
        public void play(String musicName) {
        }
        @JavascriptInterface
        public void showSource(String html) {
            // Forced dark is disallowed when the string "darkmode" appears anywhere in the markup
            // and allowed otherwise.
            final boolean allow = !html.contains("darkmode");
            mIntroPageWebView.post(new Runnable() {
                @Override
                public void run() {
                    if (allow) {
                        Log.d(TAG, "darkmode callback allow");
                        mIntroPageWebView.setForceDarkAllowed(true);
                    } else {
                        Log.d(TAG, "darkmode callback disallow");
                        mIntroPageWebView.setForceDarkAllowed(false);
                    }
                }
            });
        }
    }

    /**
     * The flag must be 0 to 3 because getShowStringId indexes showStringId with it.
     */
    private void makeErrorViewVisibleAndShowInfo(int flag) {
        mWrongView.setVisibility(View.VISIBLE);
        mRightView.setVisibility(View.GONE);
       //webview loading
        mLoadingView.setVisibility(View.GONE);

        // Kept in a field so onResume can restart this icon's animation.
        mImageview = (ImageView) mWrongView.findViewById(R.id.img);
        playAnimation(mImageview);
        mErrorText.setText(getShowStringId(flag));
        // index 2 is the "WLAN needs login" message
        if (2 == flag) {
            mCertify.setVisibility(View.VISIBLE);
        } else {
            mCertify.setVisibility(View.GONE);
        }
    }
    private void makeWebViewVisibleAndLoadUrl(String url) {
        mRightView.setVisibility(View.VISIBLE);
        mWrongView.setVisibility(View.GONE);
        // "?" starts the query and "&" extends one, so "notes?id=5" with dark mode off becomes
        // "notes?id=5&darkmode=false".
        String urlStr = url.contains("?") ? "&darkmode=" : "?darkmode=";
        mIntroPageWebView.loadUrl(url + urlStr + mIsDarkMode);
        Log.d(TAG, "urlStr: " + url + urlStr + mIsDarkMode);
    }
    /**
     * A new task is created on each call because an AsyncTask can be executed only once.
     */
    private void checkNetworkAndRefresh(Context context) {
        // refresh version info check
        VersionInfoAsyncTask versionInfoAsyncTask = new VersionInfoAsyncTask(
                context);
        versionInfoAsyncTask.execute();
    }

    class VersionInfoAsyncTask extends AsyncTask<Integer, Void, Integer> {

        private Context mContext = null;
        public VersionInfoAsyncTask(Context context) {
            this.mContext = context;
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // Reachability is tested against the version check URL, not the page URL. Success
            // returns -1, and failure returns 3, the no-network-connect message.
            String inputUrl = RequestHttpUrl.getVersionInfoCheckUrl();
            boolean isNetworkOk = NoNetworkUtil.isNetworkOKByURI(
                    mContext, inputUrl);
            if (isNetworkOk) {
                return -1;
            } else {
                return 3;
            }
        }

        @Override
        protected void onPostExecute(Integer flag) {
            super.onPostExecute(flag);
            // -1 shows the page, 0 to 3 show the matching error, and any other value leaves the
            // views unchanged.
            if (flag != -1) {
                // flag is an index into showStringId
                if (flag == 0
                        || flag == 1
                        || flag == 2
                        || flag == 3) {
                    makeErrorViewVisibleAndShowInfo(flag);
                }
            } else {
                makeWebViewVisibleAndLoadUrl(mUpdateVersionUrl);
            }

        }
    }

    /**
     * The home button acts as back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // A full press is sent, down and then up, because the activity's back handling
                // completes on the key-up event.
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_BACK));
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
                        KeyEvent.KEYCODE_BACK));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
