/*
 * Defines the integer codes that handlers in this app put in Message.what, grouped by sender into
 * numeric bands: 1000s for the service, 2000s for query results, 3000s for downloads, 5000s for
 * preparation, 6000s for install, 7000s for file checks, 8000s for root, 10000s for the tracking
 * path and 11000s for reset and local packages. The class holds no state. Every value must stay
 * unique across all bands, because a handler that switches on what cannot tell two equal codes
 * apart.
 */
package com.oppo.ota;

/*
 * 所有包名在com.oppo.ota下的类之间，以及service和其调用的类之间，发送消息时
 * 所用到的msg.what必须在此定义,此文件不包括didService与updateService之间的message定义,从1000起始
 */
public class MsgConstants {
    //OTA Service 发送的消息
    public static final int MSG_OTA_AT_LEAST_WAKE_UP = 1000;
    /**
     * These three are derived from the wake-up base, so they are 1001, 1002 and 1003. Changing the
     * base moves all four codes together.
     */
    public static final int MSG_OTA_START_QUERY_UPDATE = MSG_OTA_AT_LEAST_WAKE_UP + 1;
    public static final int MSG_OTA_START_QUERY_DESCRIPTION = MSG_OTA_AT_LEAST_WAKE_UP + 2;
    public static final int MSG_OTA_START_QUERY_APPOINTMENT = MSG_OTA_AT_LEAST_WAKE_UP + 3;

    //NetManager Handler 发送的消息
    public static final int MSG_OTA_NO_UPDATE = 2001;
    /**
     * The value 2002 is not used here, so these codes are not consecutive. Only uniqueness
     * matters, not order or gaps.
     */
    public static final int MSG_OTA_HAS_UPDATE = 2003;
    public static final int MSG_OTA_HAS_SAME_UPDATE = 2004;
    public static final int MSG_OTA_UPDATE_SERVER_ERROR = 2005;
    public static final int MSG_OTA_KEEP_FINAL_IDLE = 2006;
    public static final int MSG_OTA_QUERY_RESPONSE_NULL = 2007;


    //DownloadHandler 发送的消息
    public static final int MSG_OTA_START_AUTO_DOWNLOAD = 3001;
    public static final int MSG_OTA_FINISH_DOWNLOAD = 3002;
    public static final int MSG_OTA_FORCE_TWO_DAYS_DOWNLOAD = 3003;
    public static final int MSG_OTA_FINISH_VAB_VERIFY = 3004;
    //PrepareHandler 发送的消息
    public static final int MSG_OTA_START_PREODEX = 5001;
    public static final int MSG_OTA_FINISH_PREODEX = 5002;

    //InstallHandler 发送的消息
    public static final int MSG_OTA_BEFORE_START_INSTALL = 6001;
    public static final int MSG_OTA_START_INSTALL = 6002;
    public static final int MSG_OTA_UPDATE_SUCCESS_REBOOT = 6010;

    //FileManager handler 发送的信息
    public static final int MSG_OTA_FILE_BROKEN_RESULT = 7000;
    public static final int MSG_OTA_FILE_DELETED_RESULT = 7001;
    public static final int MSG_OTA_REMOVE_ROTATING_DIALOG = 7002;
    public static final int MSG_OTA_DATA_CLEAR_QUERY_AGAIN = 7003;
    public static final int MSG_OTA_FILE_NO_ENOUGH_SPACE = 7004;
    public static final int MSG_OTA_VERIFY_INSTALL_CHECK_FAILURE = 7005;

    //RootHandler发送的信息
    public static final int MSG_OTA_START_ROOT_QUERY = 8001;
    public static final int MSG_OTA_FINISH_ROOT = 8002;

    //neam me 升级数据通路 Handler 发送的信息
    public static final int MSG_OTA_STATE_TRACKER_REPORT = 10001;
    public static final int MSG_OTA_DOWNLOAD_RESULT_REPORT = 10002;
    public static final int MSG_OTA_CHECK_NEW_VERSION_DOWN_OR_NOT = 10003;
    public static final int MSG_OTA_NEW_VERSION_DOWN = 10004;
    public static final int MSG_OTA_NEW_VERSION_NO_DOWN = 10005;
    public static final int MSG_OTA_KILL_SELF_WHEN_IDLE = 10006;
    public static final int MSG_OTA_DELETE_ITEM = 10007;
    public static final int MSG_OTA_CLEAR_ALL_DATA = 10008;

    /**
     * This shares the 11000 band with the local package results 11100 and 11101 below. New codes
     * here must stay clear of them.
     */
    public static final int MSG_OTA_RESET_HAVE_UPDATE = 11001;
    /*
     * 本地升级包合法性校验结果消息
     */
    public final static int MSG_OTA_LOCAL_PKG_CHECK_RESULT = 11100;

    /*
     * 本地升级包保存结果消息
     */
    public final static int MSG_OTA_LOCAL_PKG_COPY_RESULT = 11101;
}
