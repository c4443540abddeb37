/*
 * Owns one WebView and passes its page loads, JavaScript prompts and link clicks through its own
 * chrome and view clients. During a load, mLoadStatus becomes LOADING when the page starts,
 * LOAD_ERROR on an error or after a 20-second timeout, and LOAD_SUCCESS when the page finishes,
 * and a LoadListener hears each step. Page script reaches native code through prompt(), and the
 * answer goes back as the prompt's return value. The context constructor builds a configured view
 * with both clients, while wrapping an existing view attaches only the chrome client. recycle()
 * destroys the view and leaves the wrapper without one.
 */
package com.oppo.otaui.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.oppo.ota.OTAApplication;
import com.oppo.ota.util.OppoLog;
import com.oppo.otaui.util.CommonUtil;
import com.oppo.otaui.web.js.JSCallJava;
import com.oppo.otaui.web.js.NativeUICommandInterface;

import java.util.Map;

/**
 * Description: Wraps a WebView and manages its clients and lifecycle
 */
public class WebViewWrapper {
    private final static String TAG = "WebViewWrapper";
    /**
     * Percent value for setTextZoom; 100 means the text is not scaled.
     */
    private static final int TEXT_ZOOM_RATE = 100;
    /**
     * The Handler binds to the Looper of the thread that builds the wrapper, so the timeout runs
     * on that thread, and building the wrapper on a thread without a Looper throws.
     */
    private Handler mHandler = new Handler();
    /**
     * make sure every WebView don't have same JS Interface
     */
    private JSCallJava mJSCall = new JSCallJava();

    /**
     * Set in onPageStarted to the URL being loaded, and loadUrl compares against it to skip a
     * duplicate load.
     */
    private String mLoadUrl;
    /**
     * Holds the first non-empty URL given to loadUrl; later loads never change it.
     */
    private String mInitUrl;
    private int mCardType;
    private boolean mTestMoved = false;

    public enum LoadStatus {
        LOADING,
        LOAD_SUCCESS,
        LOAD_ERROR,
    }

    private boolean mIsX = false;
    /**
     * Starts as LOAD_SUCCESS so that a new wrapper does not count as loading.
     */
    private LoadStatus mLoadStatus = LoadStatus.LOAD_SUCCESS;
    /**
     * Only stored here, and set from outside, for example by WebViewHelper for all registered
     * wrappers.
     */
    private boolean mNeedRefresh = false;
    private LoadListener mLoadListener;
    private float mInitDownX;
    private float mInitDownY;
    private NativeUICommandInterface mUiCommandInterface;
    private LocalClickListener mLocalClickListener;
    private WebView mWebView;

    /**
     * 网页是否正在加载
     */
    private boolean isLoading() {
        return mLoadStatus == LoadStatus.LOADING;
    }

    private boolean isLoadErr() {
        return mLoadStatus == LoadStatus.LOAD_ERROR;
    }

    /**
     * Posted by startTimer when a page starts. It runs only if neither onPageFinished nor recycle
     * has removed it first.
     */
    private Runnable mLoadTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            onPageLoadTimeOut();
        }
    };

    private WebChromeClient mChromeClient = new WebChromeClient() {
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
            OppoLog.i(TAG, "onJsPrompt() message = " +  CommonUtil.replaceOtaVersionToSha256(message));
            // Every prompt counts as a native call: the message text goes to this wrapper's
            // JSCallJava, and confirming with the result makes that string the value prompt()
            // returns in the page. Returning true suppresses the default dialog.
            String iResult = mJSCall.call(WebViewWrapper.this, message);
            result.confirm(iResult);
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, final String url, final String message, final JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            OppoLog.d(TAG, "getDefaultVideoPoster: ");
            // A 1x1 transparent bitmap takes the place of the platform's default poster, so an
            // unplayed video shows nothing. If the allocation throws, the default poster is used.
            try {
                // 默认设置为1x1像素的透明色
                Bitmap poster = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                return poster;
            } catch (Exception e) {
                return super.getDefaultVideoPoster();
            }
        }
    };

    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            OppoLog.d(TAG, "shouldOverrideUrlLoading():" + url);

            // Returning true tells the WebView that the URL was handled here and that it should
            // not load it itself.
            if (handleOverrideUrlLoading(view, url)) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            OppoLog.d(TAG, "onPageStarted url=" + url);
            // resumeTimers applies to every WebView in the process, so a page starting here also
            // resumes timers that were paused elsewhere.
            view.resumeTimers();

            // The timeout starts here and onPageFinished stops it; if no finish comes within 20
            // seconds, onPageLoadTimeOut reports an error.
            startTimer();

            if (mLoadListener != null) {
                mLoadListener.onStart();
            }
            // The status is set after onStart, so the listener still sees the previous status
            // during that call.
            mLoadStatus = LoadStatus.LOADING;
            mLoadUrl = url;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            OppoLog.d(TAG, "onReceivedError:" + errorCode + ", " + description);
            // Only marks the failure. The status stays LOAD_ERROR until onPageFinished reads it,
            // so a listener can get onLoadErr both here and there for one load.
            mLoadStatus = LoadStatus.LOAD_ERROR;

            if (mLoadListener != null) {
                mLoadListener.onLoadErr();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (mLoadListener != null) {
                mLoadListener.onLoadSslErr();
            }
            // cancel() refuses the certificate and aborts the request instead of going on.
            handler.cancel();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            OppoLog.d(TAG, "onPageFinished LoadError=" + isLoadErr() + ", webUrl=" + url);

            if (mLoadListener != null) {
                // The error mark set by onReceivedError or by a timeout chooses the callback here,
                // before the status is reset below.
                if (isLoadErr()) {
                    mLoadListener.onLoadErr();
                } else {
                    mLoadListener.onLoadSuccess();
                }
            }

            stopTimer();

            // Reset after reporting, so the next load starts from a success state even after an
            // error.
            mLoadStatus = LoadStatus.LOAD_SUCCESS;
        }

        private boolean handleOverrideUrlLoading(WebView view, String url) {
            OppoLog.d(TAG, "handleOverrideUrlLoading() url = " + url);
            // An empty URL returns false and falls through to default handling.
            if (TextUtils.isEmpty(url)) return false;
            try {
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    if (url.startsWith("http:")) {
                        // 对外链域名改https处理
                        url = url.replace("http:", "https:");
                    }
                    view.loadUrl(url);
                    return true;
                } else {
                    //非前两种统一加拦截处理
                    return true;
                }
            } catch (Exception e) {
                // If loading throws, false lets the WebView handle the original URL itself.
                return false;
            }

        }

        private boolean shouldCreateNewActivity(String url) {
            if (!TextUtils.isEmpty(url) && url.equals(getInitUrl())) { // 当前url等于初始url
                return false;
            }

            if (isLoading()) {
                return false;
            }

            Uri uri = Uri.parse(getInitUrl());
            String noCreateNewActivity = uri.getQueryParameter("noCreateNewActivity");
            if ("true".equals(noCreateNewActivity)) {
                return false;
            }
            return true;
        }
    };

    public void setType(int type) {
        mCardType = type;
    }

    public boolean canGoBack() {
        if (TextUtils.isEmpty(getInitUrl())) {
            return false;
        }
        return getLoadUrl().contains("from=h5");
    }

    public void goBack() {
        // Needs a live view, because mWebView is null before wrapper() on the empty constructor
        // and after recycle.
        mWebView.goBack();
    }

    public boolean webCanGoBack() {
        return mWebView.canGoBack();
    }

    public void setLocalClickListener(LocalClickListener localClickListener) {
        mLocalClickListener = localClickListener;
    }

    public interface LocalClickListener {
        void onLocalClick();
    }

    /**
     * Swaps in an existing view and attaches only the chrome client, so JavaScript prompts reach
     * this wrapper, but page-load callbacks and URL overriding stay with the view client the
     * WebView already has.
     */
    public void wrapper(WebView realWebView, NativeUICommandInterface uiCommandInterface) {
        mWebView = realWebView;
        mWebView.setWebChromeClient(mChromeClient);
        this.mUiCommandInterface = uiCommandInterface;
    }

    public WebViewWrapper(WebView realWebView, NativeUICommandInterface uiCommandInterface) {
        mWebView = realWebView;
        mWebView.setWebChromeClient(mChromeClient);
        this.mUiCommandInterface = uiCommandInterface;
    }

    /**
     * Leaves mWebView null until wrapper() is called, and methods that use the view must wait
     * until then.
     */
    public WebViewWrapper() {
    }

    public WebViewWrapper(Context context, NativeUICommandInterface uiCommandInterface) {
        // create() builds the view on the application context.
        create();
        this.mUiCommandInterface = uiCommandInterface;
    }

    private void create() {
        OppoLog.d(TAG, "create()");
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mWebView = new WebView(OTAApplication.getContext());
        mWebView.setLayoutParams(params);
        // A fully transparent background lets the host layout show through until the page draws.
        mWebView.setBackgroundColor(0x00000000);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setTextZoom(TEXT_ZOOM_RATE);
        // DOM storage, content access and file access are turned off, while JavaScript stays on
        // for the prompt channel.
        webSettings.setDomStorageEnabled(false);
        webSettings.setAllowContentAccess(false);
        webSettings.setAllowFileAccess(false);
        mWebView.setWebChromeClient(mChromeClient);
        mWebView.setWebViewClient(mWebViewClient);
    }

    public boolean isNeedRefresh() {
        return mNeedRefresh;
    }

    public void setNeedRefresh(boolean isNeedRefresh) {
        mNeedRefresh = isNeedRefresh;
    }

    public WebView getView() {
        return mWebView;
    }

    /**
     * The order matters. Clients are detached first so teardown sends no callbacks, and the
     * timeout is removed so it cannot fire on a dead view. The view then leaves its parent and is
     * destroyed. Setting mWebView to null makes a second call return at once.
     */
    public void recycle() {
        if (mWebView == null) {
            return;
        }

        OppoLog.d(TAG, "recycle()");

        mWebView.setWebChromeClient(null);
        mWebView.setWebViewClient(null);

        mWebView.stopLoading();
        mWebView.clearFormData();
        mWebView.clearMatches();
        mWebView.clearSslPreferences();
        mWebView.clearDisappearingChildren();
        mWebView.clearAnimation();

        stopTimer();
        mWebView.clearHistory();
        final ViewParent parent = mWebView.getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) parent;
            viewGroup.removeView(mWebView);
        }
        mWebView.removeAllViews();

        mWebView.destroy();
        mWebView.freeMemory();
        mUiCommandInterface = null;
        mWebView = null;
    }

    /**
     * Detaches the view without destroying it, so it can be added to another container later.
     */
    public void removeParent() {
        if (mWebView == null) {
            return;
        }

        final ViewParent parent = mWebView.getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) parent;
            viewGroup.removeView(mWebView);
        }

    }

    public void setLoadListener(LoadListener listener) {
        mLoadListener = listener;
    }

    public interface LoadListener {
        void onStart();

        void onLoadSuccess();

        void onLoadErr();

        void onLoadSslErr();
    }

    public void setMediaPlayParm() {
        WebSettings webSettings = mWebView.getSettings();
        // Media needs a user gesture before it plays, and force dark is turned off so the platform
        // does not recolour the page.
        webSettings.setMediaPlaybackRequiresUserGesture(true);
        mWebView.setForceDarkAllowed(false);
    }

    public void setBackgroundColor(int color) {
        mWebView.setBackgroundColor(color);
    }

    public void loadUrl(String string) {
        loadUrl(string, null);
    }

    public void reload() {
        mWebView.loadUrl("about:blank");
        mWebView.reload();
    }

    public void loadUrl(String string, Map<String, String> map) {
        if (TextUtils.isEmpty(string)) {
            return;
        }

        OppoLog.d(TAG, "loadUrl() string = " + CommonUtil.replaceOtaVersionToSha256(string));

        // Only the first non-empty URL becomes mInitUrl, even when the load itself is skipped
        // below.
        if (mInitUrl == null) {
            mInitUrl = string;
        }

        // Skips a repeat of the URL that is already loading, while a different URL or a finished
        // load goes through. Example: calling loadUrl(u) twice before onPageFinished loads u once.
        if (isLoading() && TextUtils.equals(mLoadUrl, string)) {
            OppoLog.d(TAG, "loadUrl() isLoading true, return.");
            return;
        }
        // With a null view, the call only records mInitUrl.
        if (mWebView != null) {
            if (map == null) {
                mWebView.loadUrl(string);
            } else {
                mWebView.loadUrl(string, map);
            }
        }
    }

    public WebSettings getSettings() {
        return mWebView.getSettings();
    }

    public Context getContext() {
        return mWebView.getContext();
    }

    public NativeUICommandInterface getUiCommandInterface() {
        return mUiCommandInterface;
    }

    private void startTimer() {
        if (mHandler != null) {
            // 20000 ms: if a page started twenty seconds ago and has not finished, it is treated
            // as failed.
            mHandler.postDelayed(mLoadTimeoutRunnable, 20000);
        }
    }

    private void stopTimer() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mLoadTimeoutRunnable);
        }
    }

    private void onPageLoadTimeOut() {
        OppoLog.e(TAG, "onPageLoadTimeOut()");
        // Reports only while the view is attached to a window; otherwise the timeout passes
        // silently. It reuses the client's error path, so listeners get onLoadErr and the status
        // becomes LOAD_ERROR before loading is stopped.
        if (mWebView != null && mWebView.isAttachedToWindow()) {
            mWebViewClient.onReceivedError(mWebView, -1, "load time out", null);
            mWebView.stopLoading();
        }
    }

    private String getInitUrl() {
        return mInitUrl;
    }

    private String getLoadUrl() {
        // Returns "" instead of null, so callers such as canGoBack can call contains without a
        // check.
        String url = mWebView != null ? mWebView.getUrl() : "";
        return url == null ? "" : url;
    }

    private boolean compare(String loadUrl, String initUrl) {
        if (TextUtils.isEmpty(loadUrl) || TextUtils.isEmpty(initUrl)) {
            return false;
        }

        int index = initUrl.indexOf("?");
        if (index > 0) {
            initUrl = initUrl.substring(0, index);
            OppoLog.d(TAG, "compare targetUrl:" + initUrl);
        }

        return loadUrl.indexOf(initUrl) >= 0;
    }
}
