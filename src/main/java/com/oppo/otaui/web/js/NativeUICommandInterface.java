/*
 * Defines a contract for an implementing class: synchronous queries that return a boolean or a
 * JSONObject, commands that return nothing, and two nested callback types. fetchH5Parms is the
 * only method whose result comes back through a listener instead of a return value.
 */
package com.oppo.otaui.web.js;

import org.json.JSONObject;

public interface NativeUICommandInterface {
    boolean hasAvailableNet();
    /**
     * Returns nothing, so the caller gets the three strings only through the listener's onFetched.
     */
    void fetchH5Parms(OnFetchH5ParmsListener listener);
    JSONObject getDeviceInfo();
    JSONObject getOtaInfo();
    JSONObject getNetStatus();
    JSONObject getUpgradeInviteH5Message();
    void showBottomDialog(String title, String message, String extra);
    void showMiddleDialog(String title, String message, String extra);
    void hideAppBar();
    void hideNavBar();
    void hideStatus();
    void jumpToPrivacyPolicy();
    void jumpToMainUI();
    void applyTarget(String target);
    void setFullScreen();
    void setOrientation();
    void exitFullScreen();
    void showVersionDetailsPanel();
    void applySuccess();
    void showLog(String message);
    /**
     * The one-argument overload takes no duration, so the implementation picks the display time.
     */
    void showToast(String msg);
    void showToast(String msg,int duration);
    void setClientTitle(String title);
    void showWebView();
    void showLoadingView(boolean result);
    void showNavBar();
    void showStatus();
    void downloadOrInstall();
    void showLater();
    void showAppBar();
    void uploadPage(String pageTitle, String pageData);
    boolean getUpdateFlag();
    JSONObject enCodeAES(JSONObject param);
    /**
     * Gets the three values that fetchH5Parms delivers, in the order link, release, device.
     */
    interface OnFetchH5ParmsListener{
        void onFetched(String h5Link, String release, String device);
    }

    /**
     * Carries a single boolean outcome to its receiver.
     */
    interface CheckResultCallback{
        void onCheckResult(boolean result);
    }
}
