/*
 * Keeps two static registries of WebViewWrapper objects keyed by string id, one for app-usage
 * pages and one for event pages, and offers helpers to build and tear down bare WebViews.
 * setNeedRefresh sends one flag to every wrapper in both maps. create builds the view on the
 * application context so that it does not hold an activity. recycle detaches the clients, stops
 * the page, removes the view from its parent and destroys it, and a destroyed WebView must not be
 * used again.
 */
package com.oppo.otaui.web;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

public final class WebViewHelper {
    private final static String TAG = "WebViewHelper";

    /**
     * key is id, value is WebViewWrapper
     */
    private final static Map<String, WebViewWrapper> mAppUsageMap = new HashMap<>();
    /**
     * Uses the same kind of ids as mAppUsageMap but is kept separately, so the same id can map to
     * a different wrapper in each map.
     */
    private final static Map<String, WebViewWrapper> mEventMap = new HashMap<>();

    public static WebViewWrapper getAppUsageWebById(String id) {
        return mAppUsageMap.get(id);
    }

    public static WebViewWrapper getEventWebById(String id) {
        return mEventMap.get(id);
    }

    public static void putAppUsageWeb(String id, WebViewWrapper wrapper) {
        // A repeated id replaces the wrapper stored earlier, and this method does not recycle the
        // old one.
        mAppUsageMap.put(id, wrapper);
    }

    public static void putEventWeb(String id, WebViewWrapper wrapper) {
        mEventMap.put(id, wrapper);
    }

    public static void setNeedRefresh(boolean needRefresh) {
        // The isEmpty checks only skip the loops. HashMap allows null values, so the loops skip
        // them.
        if (!mAppUsageMap.isEmpty()) {
            for (Map.Entry<String, WebViewWrapper> entry : mAppUsageMap.entrySet()) {
                WebViewWrapper webViewWrapper = entry.getValue();
                if (webViewWrapper != null) {
                    webViewWrapper.setNeedRefresh(needRefresh);
                }
            }
        }

        if (!mEventMap.isEmpty()) {
            for (Map.Entry<String, WebViewWrapper> entry : mEventMap.entrySet()) {
                WebViewWrapper webViewWrapper = entry.getValue();
                if (webViewWrapper != null) {
                    webViewWrapper.setNeedRefresh(needRefresh);
                }
            }
        }
    }

    public static WebView create(Context context) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The application context keeps the view's lifetime separate from any single activity.
        WebView webView = new WebView(context.getApplicationContext());
        webView.setLayoutParams(params);

        webView.clearFocus();
        webView.getSettings().setNeedInitialFocus(false);
        webView.getSettings().setJavaScriptEnabled(true);
        return webView;
    }

    public static void recycle(WebView webView) {
        if (webView == null) {
            return;
        }

        // The clients are cleared first so that the teardown below sends no callbacks into page or
        // chrome handlers.
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);

        webView.stopLoading();
        webView.clearHistory();
        final ViewParent parent = webView.getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) parent;
            viewGroup.removeView(webView);
        }
        webView.removeAllViews();
        // destroy comes last, after the view has been removed from its parent, because the
        // platform expects a WebView to be detached before it is destroyed.
        webView.destroy();
    }
}
