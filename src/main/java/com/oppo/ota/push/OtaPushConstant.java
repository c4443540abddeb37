package com.oppo.ota.push;

/**
 * JSON keys and action values for OTA push messages handled by OtaPushHelper.
 */
public class OtaPushConstant {
    // the key to query json value
    public static final String PUSH_ACTION = "action";

    // constant to represent the action type
    public static final String REGISTER_ACTION = "registerId";
    /**
     * This value has no case in OtaPushHelper's action switch. It is only passed as the alarm
     * action when a download push names a newer version.
     */
    public static final String QUERY_UPDATE_BEFORE_DOWNLOAD_ACTION = "queryOtaUpdateBeforeDownload";
    public static final String QUERY_UPDATE_ACTION = "queryOtaUpdate";
    public static final String DOWNLOAD_ACTION = "downloadOta";
    public static final String CLEAR_ACTION = "clearOta";

    /**
     * Format "start-end", matched against the last two IMEI digits as a number, e.g. "00-49".
     */
    public static final String IMEI_LIMIT = "imeiLimit";                // the limit for imei
    public static final String EXPECT_VERSION = "expectOtaVersion";     // the expect ota version to update
    public static final String RANDOM_TIME = "randomTime";              // the random time to schedule alarm
    public static final String OPERATORS_LIMIT_TYPE = "operatorLimitType";  // operators limit type

    // the part dealing of the product name and operator list
    public static final String PRODUCT_NAME = "productNames";
    /**
     * Both keys hold JSON arrays. OtaPushHelper compares their string form with "[]".
     */
    public static final String OPERATORS = "operators";

    // default value
    public static final String OPERATOR_PRODUCT_DEFAULT = "[]";

    // app key information
    public static final String APP_KEY = "YOUR_APP_KEY";
    /**
     * Both are passed to PushManager.register.
     */
    public static final String APP_SECRET = "YOUR_APP_SECRET";
}
