/*
 * Builds a result object with a status code, a message and optional data, and delivers it to the
 * page by loading a javascript: URL that calls RainbowBridge.onComplete with the session id and
 * that result. The WebView is held weakly, and delivery is posted to the UI thread, so apply may
 * run on any thread.
 */
package com.oppo.otaui.web.js;

import android.text.TextUtils;

import com.oppo.ota.util.OppoLog;
import com.oppo.ota.util.ThreadManager;
import com.oppo.otaui.util.CommonUtil;
import com.oppo.otaui.web.WebViewWrapper;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class JSCallback {

    private static final String TAG = "JSCallback";

    private static final String CALLBACK_JS_FORMAT = "javascript:RainbowBridge.onComplete(%s, %s);";

    private WeakReference<WebViewWrapper> mWebViewRef;
    private String mSid;

    public JSCallback(WebViewWrapper wv, String sid) {
        mWebViewRef = new WeakReference<>(wv);
        mSid = sid;
    }

    /**
     * Success sends code 0 with info as the message, or "SUCCESS" when info is null or empty.
     * Failure sends code 1, with a message only when info is non-empty. Example: apply(false,
     * null, null) sends status {"code":1} and no data key.
     */
    public void apply(boolean isSuccess, String info, JSONObject data) {
        if (mWebViewRef == null || mWebViewRef.get() == null) {
            OppoLog.e(TAG, "The WebView related to the JsCallback has been recycled!!!");
            return;
        }

        JSONObject result = new JSONObject();

        try {
            JSONObject status = new JSONObject();
            status.put(JSConst.RET_STATUS_CODE, isSuccess ? 0 : 1);
            if (!isSuccess && !TextUtils.isEmpty(info)) {
                status.putOpt(JSConst.RET_STATUS_MSG, info);
            }

            if (isSuccess) {
                status.putOpt(JSConst.RET_STATUS_MSG,
                        TextUtils.isEmpty(info) ? "SUCCESS" : info);
            }
            result.putOpt(JSConst.RET_STATUS, status);

            if (data != null) {
                result.putOpt(JSConst.RET_DATA, data);
            }
        } catch (Exception e) {
            OppoLog.e(TAG, "apply() Exception: " + e);
        }

        String jsFunc = String.format(CALLBACK_JS_FORMAT, toJsStringLiteral(mSid),
                String.valueOf(result).replace("%", "\\u0025"));

        OppoLog.d(TAG, CommonUtil.replaceOtaVersionToSha256(jsFunc));

        if (mWebViewRef != null) {
            final WebViewWrapper webView = mWebViewRef.get();
            ThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        webView.loadUrl(jsFunc);
                    }
                }
            });
        }
    }

    /**
     * Passes no info, so success carries the message "SUCCESS" and failure carries none. The
     * callback must be non-null.
     */
    public static void invokeJSCallback(JSCallback callback, boolean isSuccess, JSONObject data) {
        callback.apply(isSuccess, null, data);
    }

    private static String toJsStringLiteral(String value) {
        return JSONObject.quote(value).replace("%", "\\u0025");
    }
}
