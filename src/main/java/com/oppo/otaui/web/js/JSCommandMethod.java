/*
 * Static handlers for page commands, each called with the WebView wrapper, the JSON arguments from
 * the page and a JSCallback. A typical handler checks its arguments, gets the
 * NativeUICommandInterface from the wrapper, forwards the request and reports the outcome through
 * JSCallback.invokeJSCallback, with the result in the status code or in the data object. In every
 * handler that takes a WebViewWrapper, a null interface means no callback is sent at all, so the
 * page waits without an answer. getDeviceInfo, getOtaInfo and getUpgradeInviteH5Message run the
 * native call on a new thread, and getWebParms answers from a listener. Only the callback's own
 * posting brings each answer back to the UI thread.
 */
package com.oppo.otaui.web.js;

import android.text.TextUtils;
import android.webkit.WebView;

import com.oppo.ota.util.OppoLog;
import com.oppo.otaui.web.WebViewWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class JSCommandMethod {

    private static final String TAG = "JSCommandMethod";
    private static JSONObject sClientContext ;
    private static JSONObject sHeaderJson ;

    /**
     * The "show" key must be present and non-null, or the page gets a failure. A value that is not
     * a boolean reads as false. Example: {"show":false} hides the loading view, shows the web view
     * and reports success.
     */
    public static void showLoading(WebViewWrapper web, JSONObject object, JSCallback callback) {
        if (object.isNull(JSConst.RET_DATA_SHOW)) {
            JSCallback.invokeJSCallback(callback, false, null);
            return;
        }

        NativeUICommandInterface commInterface = web.getUiCommandInterface();
        if (commInterface != null) {
            boolean isShow = object.optBoolean(JSConst.RET_DATA_SHOW);
            commInterface.showLoadingView(isShow);
            if (!isShow) {
                commInterface.showWebView();
            }

            JSCallback.invokeJSCallback(callback, true, null);
        }
    }

    /**
     * Requires a "msg" value, and "type" picks the action. "toast" shows msg as a toast, "setTit"
     * sets it as the title, "applyTarget" passes it on, "applyCancel" passes an empty target and
     * "showlog" shows it as a log. A missing type reads as an empty string, so the equals checks
     * cannot throw, but an unmatched type sends no callback.
     */
    public static void showToast(WebViewWrapper web, JSONObject object, JSCallback callback) {
        if (object.isNull(JSConst.RET_STATUS_MSG)) {
            JSCallback.invokeJSCallback(callback, false, null);
            return;
        }

        NativeUICommandInterface commInterface = web.getUiCommandInterface();
        if (commInterface != null) {
            if (object.optString(JSConst.RET_TYPE).equals(JSConst.RET_TYPE_TOAST)) {
                commInterface.showToast(object.optString(JSConst.RET_STATUS_MSG));
                JSCallback.invokeJSCallback(callback, true, null);
            } else if (object.optString(JSConst.RET_TYPE).equals(JSConst.RET_TYPE_SETTITLE)) {
                commInterface.setClientTitle(object.optString(JSConst.RET_STATUS_MSG));
                JSCallback.invokeJSCallback(callback, true, null);
            } else if (object.optString(JSConst.RET_TYPE).equals(JSConst.RET_TYPE_APPLYTARGET)) {
                commInterface.applyTarget(object.optString(JSConst.RET_STATUS_MSG));
                JSCallback.invokeJSCallback(callback, true, null);
            } else if (object.optString(JSConst.RET_TYPE).equals(JSConst.RET_TYPE_APPLYCANCEL)) {
                commInterface.applyTarget("");
                JSCallback.invokeJSCallback(callback, true, null);
            } else if (object.optString(JSConst.RET_TYPE).equals(JSConst.RET_TYPE_SHOWLOG)) {
                commInterface.showLog(object.optString(JSConst.RET_STATUS_MSG));
                JSCallback.invokeJSCallback(callback, true, null);
            }
        }
    }

    /**
     * The page's arguments are ignored. The answer comes only through the fetch listener.
     */
    public static void getWebParms(WebViewWrapper web, JSONObject object, JSCallback callback) {
        fetchH5ParmsInternal(web, callback);
    }

    /**
     * The callback fires when the interface calls onFetched, not when this method returns. The
     * data holds the open id, the device id, the controller token and the fixed app version. A
     * null value leaves its key out, and a JSON error is logged while the partial data is still
     * sent as a success.
     */
    private static void fetchH5ParmsInternal(WebViewWrapper web, JSCallback callback) {
        NativeUICommandInterface commInterface = web.getUiCommandInterface();
        if (commInterface != null) {
            commInterface.fetchH5Parms(new NativeUICommandInterface.OnFetchH5ParmsListener() {
                @Override
                public void onFetched(String clientOpenID, String tedeviceID, String controllerToken) {
                    JSONObject jsonData = new JSONObject();
                    try {
                        jsonData.put(JSConst.RET_DATA_CLIENTOPENID, clientOpenID);
                        jsonData.put(JSConst.RET_DATA_TEE_ID, tedeviceID);
                        jsonData.put(JSConst.RET_DATA_CONTROLLERTOKEN, controllerToken);
                        jsonData.put(JSConst.RET_APP_VERSION, JSConst.APP_VERSION_6_1);
                    } catch (JSONException e) {
                        OppoLog.d(TAG, e.getMessage());
                    }

                    JSCallback.invokeJSCallback(callback, true, jsonData);
                }
            });
        }
    }

    public static void showToast(WebView webView, JSONObject object, JSCallback callback) {
        if (object != null) {
            TextUtils.isEmpty(object.optString("message"));
        }
    }

    /**
     * Success is reported as soon as the reload is requested, before the page has loaded again.
     */
    public static void refresh(WebView webView, JSONObject object, JSCallback callback) {
        webView.reload();
        JSCallback.invokeJSCallback(callback, true, null);
    }

    /**
     * The device info lookup runs on its own thread so the caller does not wait for it. The result
     * goes back as data with a success status, whatever it contains.
     */
    public static void getDeviceInfo(WebViewWrapper webView, JSONObject object,
            final JSCallback callback) {
        final NativeUICommandInterface commInterface = webView.getUiCommandInterface();
        if (commInterface != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObject = commInterface.getDeviceInfo();
                    JSCallback.invokeJSCallback(callback, true, jsonObject);
                }
            }).start();
        }
    }

    /**
     * Needs a non-null "title". Without it the page gets a failure and the title is left
     * unchanged.
     */
    public static void setClientTitle(WebViewWrapper web, JSONObject object, JSCallback callback) {
        if (object.isNull(JSConst.RET_SET_TITLE)) {
            JSCallback.invokeJSCallback(callback, false, null);
            return;
        }

        NativeUICommandInterface commInterface = web.getUiCommandInterface();
        if (commInterface != null) {
            commInterface.setClientTitle(object.optString(JSConst.RET_SET_TITLE));
            JSCallback.invokeJSCallback(callback, true, null);
        }
    }

    public static void applySuccess(WebViewWrapper web, JSONObject object, JSCallback callback) {
        NativeUICommandInterface commInterface = web.getUiCommandInterface();
        if (commInterface != null) {
            commInterface.applySuccess();
            JSCallback.invokeJSCallback(callback, true, null);
        }
    }

    /**
     * The whole argument object goes to the interface. Success is always reported, and a null
     * result simply leaves out the data key.
     */
    public static void enCodeAES(WebViewWrapper web, JSONObject object, JSCallback callback) {
        if (object == null) {
            JSCallback.invokeJSCallback(callback, false, null);
            return;
        }

        NativeUICommandInterface commInterface = web.getUiCommandInterface();
        if (commInterface != null) {
            JSONObject jsonData = commInterface.enCodeAES(object);
            JSCallback.invokeJSCallback(callback, true, jsonData);
        }
    }

    /**
     * The answer is carried only in the status code (0 when a network is available, 1 when not),
     * with no data.
     */
    public static void hasAvailableNet(WebViewWrapper web, JSONObject object, JSCallback callback) {
        NativeUICommandInterface commInterface = web.getUiCommandInterface();
        if (commInterface != null) {
            if (commInterface.hasAvailableNet()) {
                JSCallback.invokeJSCallback(callback, true, null);
            } else {
                JSCallback.invokeJSCallback(callback, false, null);
            }
        }
    }

    /**
     * Missing title, content or confirmText keys reach the dialog as empty strings, because
     * optString returns "" for them. Success is reported once the dialog is requested, not when
     * the user responds.
     */
    public static void showBottomDialog(WebViewWrapper web, JSONObject object, JSCallback callback) {
        if (object == null) {
            JSCallback.invokeJSCallback(callback, false, null);
            return;
        }

        NativeUICommandInterface commInterface = web.getUiCommandInterface();
        if (commInterface != null) {
            commInterface.showBottomDialog(object.optString(JSConst.RET_SET_TITLE),
                    object.optString(JSConst.RET_SET_CONTENT),
                    object.optString(JSConst.RET_SET_CONFIRMTEXT));
            JSCallback.invokeJSCallback(callback, true, null);
        }
    }

    /**
     * Same arguments and defaults as showBottomDialog, forwarded to the middle dialog instead.
     */
    public static void showMiddleDialog(WebViewWrapper web, JSONObject object, JSCallback callback) {
        if (object == null) {
            JSCallback.invokeJSCallback(callback, false, null);
            return;
        }

        NativeUICommandInterface commInterface = web.getUiCommandInterface();
        if (commInterface != null) {
            commInterface.showMiddleDialog(object.optString(JSConst.RET_SET_TITLE),
                    object.optString(JSConst.RET_SET_CONTENT),
                    object.optString(JSConst.RET_SET_CONFIRMTEXT));
            JSCallback.invokeJSCallback(callback, true, null);
        }
    }

    /**
     * As in hasAvailableNet, the flag is carried only in the status code, with no data.
     */
    public static void getUpdateFlag(WebViewWrapper web, JSONObject object, JSCallback callback) {
        NativeUICommandInterface commInterface = web.getUiCommandInterface();
        if (commInterface != null) {
            if (commInterface.getUpdateFlag()) {
                JSCallback.invokeJSCallback(callback, true, null);
            } else {
                JSCallback.invokeJSCallback(callback, false, null);
            }
        }
    }

    public static void jumpToMainUI(WebViewWrapper web, JSONObject object, JSCallback callback) {
        NativeUICommandInterface commInterface = web.getUiCommandInterface();
        if (commInterface != null) {
            commInterface.jumpToMainUI();
            JSCallback.invokeJSCallback(callback, true, null);
        }
    }

    public static void jumpToPrivacyPolicy(WebViewWrapper web, JSONObject object,
            JSCallback callback) {
        NativeUICommandInterface commInterface = web.getUiCommandInterface();
        if (commInterface != null) {
            commInterface.jumpToPrivacyPolicy();
            JSCallback.invokeJSCallback(callback, true, null);
        }
    }

    /**
     * Runs the OTA info lookup on a new thread and sends its result as data with a success status.
     */
    public static void getOtaInfo(WebViewWrapper web, JSONObject object, final JSCallback callback) {
        final NativeUICommandInterface commInterface = web.getUiCommandInterface();
        if (commInterface != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonData = commInterface.getOtaInfo();
                    JSCallback.invokeJSCallback(callback, true, jsonData);
                }
            }).start();
        }
    }

    /**
     * Unlike getOtaInfo, this lookup runs on the calling thread before the callback is sent.
     */
    public static void getNetStatus(WebViewWrapper web, JSONObject object, JSCallback callback) {
        NativeUICommandInterface commInterface = web.getUiCommandInterface();
        if (commInterface != null) {
            JSONObject jsonData = commInterface.getNetStatus();
            JSCallback.invokeJSCallback(callback, true, jsonData);
        }
    }

    /**
     * This handler and the ones below through showNavBar take no arguments from the page. Each
     * forwards one call and reports success once that call returns.
     */
    public static void setOrientation(WebViewWrapper web, JSONObject object, JSCallback callback) {
        NativeUICommandInterface commInterface = web.getUiCommandInterface();
        if (commInterface != null) {
            commInterface.setOrientation();
            JSCallback.invokeJSCallback(callback, true, null);
        }
    }

    public static void setFullScreen(WebViewWrapper web, JSONObject object, JSCallback callback) {
        NativeUICommandInterface commInterface = web.getUiCommandInterface();
        if (commInterface != null) {
            commInterface.setFullScreen();
            JSCallback.invokeJSCallback(callback, true, null);
        }
    }

    public static void exitFullScreen(WebViewWrapper web, JSONObject object, JSCallback callback) {
        NativeUICommandInterface commInterface = web.getUiCommandInterface();
        if (commInterface != null) {
            commInterface.exitFullScreen();
            JSCallback.invokeJSCallback(callback, true, null);
        }
    }

    public static void showStatus(WebViewWrapper web, JSONObject object, JSCallback callback) {
        NativeUICommandInterface commInterface = web.getUiCommandInterface();
        if (commInterface != null) {
            commInterface.showStatus();
            JSCallback.invokeJSCallback(callback, true, null);
        }
    }

    public static void hideStatus(WebViewWrapper web, JSONObject object, JSCallback callback) {
        NativeUICommandInterface commInterface = web.getUiCommandInterface();
        if (commInterface != null) {
            commInterface.hideStatus();
            JSCallback.invokeJSCallback(callback, true, null);
        }
    }

    public static void showAppBar(WebViewWrapper web, JSONObject object, JSCallback callback) {
        NativeUICommandInterface commInterface = web.getUiCommandInterface();
        if (commInterface != null) {
            commInterface.showAppBar();
            JSCallback.invokeJSCallback(callback, true, null);
        }
    }

    public static void hideAppBar(WebViewWrapper web, JSONObject object, JSCallback callback) {
        NativeUICommandInterface commInterface = web.getUiCommandInterface();
        if (commInterface != null) {
            commInterface.hideAppBar();
            JSCallback.invokeJSCallback(callback, true, null);
        }
    }

    public static void hideNavBar(WebViewWrapper web, JSONObject object, JSCallback callback) {
        NativeUICommandInterface commInterface = web.getUiCommandInterface();
        if (commInterface != null) {
            commInterface.hideNavBar();
            JSCallback.invokeJSCallback(callback, true, null);
        }
    }

    public static void showNavBar(WebViewWrapper web, JSONObject object, JSCallback callback) {
        NativeUICommandInterface commInterface = web.getUiCommandInterface();
        if (commInterface != null) {
            commInterface.showNavBar();
            JSCallback.invokeJSCallback(callback, true, null);
        }
    }

    /**
     * Needs a non-empty "toast" text and a positive "time". Example: {"toast":"Saved","time":2000}
     * shows the toast for 2000 and reports success. {"toast":"Saved"} reads time as 0 and reports
     * failure. A null argument object sends no callback.
     */
    public static void showWebToast(WebViewWrapper web, JSONObject object, JSCallback callback) {
        NativeUICommandInterface commInterface = web.getUiCommandInterface();
        if (commInterface != null && object != null) {
            OppoLog.d(TAG, "json data : " + object);
            String toast = object.optString(JSConst.RET_TYPE_TOAST);
            int time = object.optInt(JSConst.RET_TYPE_TIME);
            if (TextUtils.isEmpty(toast) || time <= 0) {
                JSCallback.invokeJSCallback(callback, false, null);
            } else {
                commInterface.showToast(toast, time);
                JSCallback.invokeJSCallback(callback, true, null);
            }
        }
    }

    public static void showVersionDetailsPanel(WebViewWrapper web, JSONObject object,
            JSCallback callback) {
        NativeUICommandInterface commInterface = web.getUiCommandInterface();
        if (commInterface != null) {
            commInterface.showVersionDetailsPanel();
            JSCallback.invokeJSCallback(callback, true, null);
        }
    }

    /**
     * Fetches the upgrade invite message on a new thread and returns it as data with a success
     * status.
     */
    public static void getUpgradeInviteH5Message(WebViewWrapper web, JSONObject object,
            final JSCallback callback) {
        final NativeUICommandInterface commInterface = web.getUiCommandInterface();
        if (commInterface != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObject = commInterface.getUpgradeInviteH5Message();
                    JSCallback.invokeJSCallback(callback, true, jsonObject);
                }
            }).start();
        }
    }

    /**
     * Reads the "page" value (empty when absent) and passes it with "107" to uploadPage before
     * starting the download or install, so that call comes first. The argument object must be
     * non-null.
     */
    public static void downloadOrInstall(WebViewWrapper web, JSONObject object,
            JSCallback callback) {
        NativeUICommandInterface commInterface = web.getUiCommandInterface();
        String page = object.optString(JSConst.RET_LEAVE_PAGE);
        if (commInterface != null) {
            commInterface.uploadPage(page, "107");
            commInterface.downloadOrInstall();
            JSCallback.invokeJSCallback(callback, true, null);
        }
    }

    /**
     * Like downloadOrInstall, it uploads the "page" value, here with "106", before calling
     * showLater.
     */
    public static void showLater(WebViewWrapper web, JSONObject object, JSCallback callback) {
        String page = object.optString(JSConst.RET_LEAVE_PAGE);
        NativeUICommandInterface commInterface = web.getUiCommandInterface();
        if (commInterface != null) {
            commInterface.uploadPage(page, "106");
            commInterface.showLater();
            JSCallback.invokeJSCallback(callback, true, null);
        }
    }

}
