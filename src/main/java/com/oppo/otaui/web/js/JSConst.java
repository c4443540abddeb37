/*
 * String keys and values shared by the bridge handlers and the callback, covering the argument
 * names the page sends and the field names of the result object returned to it.
 */
package com.oppo.otaui.web.js;

public class JSConst {

    /**
     * A result has the shape {"status":{"code":0 or 1,"msg":...},"data":{...}}. Code and msg sit
     * inside status, and RET_MSG has the same value as RET_STATUS_MSG.
     */
    public static final String RET_STATUS = "status";
    public static final String RET_DATA = "data";
    public static final String RET_MSG = "msg";

    public static final String RET_STATUS_CODE = "code";
    public static final String RET_STATUS_MSG = "msg";

    /**
     * Argument names read by setClientTitle and by the two dialog handlers.
     */
    public static final String RET_SET_TITLE = "title";
    public static final String RET_SET_CONTENT = "content";
    public static final String RET_SET_CONFIRMTEXT = "confirmText";

    /**
     * The "type" value chooses the showToast action among the constants down to showlog.
     */
    public static final String RET_TYPE = "type";
    public static final String RET_TYPE_TOAST = "toast";
    /**
     * Read as an int by showWebToast, which rejects values of zero or less.
     */
    public static final String RET_TYPE_TIME = "time";
    public static final String RET_TYPE_SETTITLE = "setTit";
    public static final String RET_TYPE_APPLYTARGET = "applyTarget";
    public static final String RET_TYPE_APPLYCANCEL = "applyCancel";
    public static final String RET_TYPE_SHOWLOG = "showlog";
    public static final String RET_NUMBER_TEXT = "text";
    public static final String RET_UNICODE_NUMBER_TEXT = "uncodeText";

    //showLoading
    public static final String RET_DATA_SHOW = "show";
    //getWebParms
    public static final String RET_DATA_CLIENTOPENID = "clientOpenId";
    public static final String RET_DATA_TEE_ID = "teeDeviceId";
    public static final String RET_DATA_CONTROLLERTOKEN = "controllerToken";
    /**
     * Sent back with this fixed version value in every getWebParms answer.
     */
    public static final String RET_APP_VERSION = "appVersion";
    public static final String APP_VERSION_6_1 = "6.1";

    /**
     * Argument read by downloadOrInstall and showLater and passed on to uploadPage.
     */
    public static final String RET_LEAVE_PAGE = "page";
}
