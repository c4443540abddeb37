/*
 * Registers the device with the heytap push SDK and, as its callback, receives the registration
 * result; pushed OTA commands arrive as JSON in parserOtaPushJsonObject. Each command is parsed
 * into an OtaPushInfo and must pass the expected-version, operator, IMEI and product checks in
 * that order; a failed check reports the action with 0 and stops. A passing command reports 1,
 * compares numeric version codes from returnOtaVersionCodeNumber with the stored download record,
 * then schedules a randomly delayed alarm or clears OTA data. State is shared through status
 * preferences such as push_clear_data, which isPushClearDataHappen reads later.
 */
package com.oppo.ota.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.heytap.mcssdk.PushManager;
import com.heytap.mcssdk.callback.PushCallback;
import com.heytap.mcssdk.mode.SubscribeResult;
import com.oppo.ota.db.DbHelper;
import com.oppo.ota.db.SharedPrefHelper;
import com.oppo.ota.download.DownloadInfo;
import com.oppo.ota.otaTracker.NearmeUpdateUtil;
import com.oppo.ota.otaTracker.OtaStateTracker;
import com.oppo.ota.strategy.OTAStrategy;
import com.oppo.ota.util.CommonUtil;
import com.oppo.ota.util.OTAConstants;
import com.oppo.ota.util.OppoLog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtaPushHelper implements PushCallback {

    private static final String TAG = "OtaPushHelper";

    private Context mContext = null;
    private PushManager mPushManager = null;

    private static final int SUCCESS_CODE = 0;
    private static final long ONE_HOURS_IN_MILLS = 60 * 60 * 1000;

    public OtaPushHelper(Context context) {
        this.mContext = context;
    }

    /**
     * onRegister receives the outcome later through this object, so registration is not finished
     * when this method returns; on unsupported devices register is never called.
     */
    public void registerOtaPushService() {
        if (PushManager.isSupportPush(mContext)) {
            OppoLog.d(TAG, "the system support the push feature!");
            mPushManager = PushManager.getInstance();
            mPushManager.register(mContext, OtaPushConstant.APP_KEY, OtaPushConstant.APP_SECRET, this);
        } else {
            OppoLog.d(TAG, "the system don`t support the push feature!");
        }
    }


    /**
     * Compares case-insensitively, so abc matches ABC; a null or empty array gives false. Each
     * element is cast to String, so a non-string element throws ClassCastException, which ends in
     * the catch of parserOtaPushJsonObject.
     */
    private boolean isJsonArrayContains(JSONArray array, String aimString) throws JSONException {
        if (array == null || array.length() == 0) {
            return false;
        }

        for (int i = 0; i < array.length(); i++) {
            String oneIn = (String)array.get(i);
            if (oneIn.equalsIgnoreCase(aimString)) {
                OppoLog.d(TAG, "JSONArray: " + array.toString() + " oneIn: " + aimString);
                return true;
            }
        }

        return false;
    }

    /**
     * Any exception from parsing, the checks or the action is caught here and only printed, so a
     * malformed push ends without any action.
     */
    public void parserOtaPushJsonObject(JSONObject pushJsonObject) {
        try {
            OtaPushInfo info = judgeTheJsonContentSuitOrNot(pushJsonObject);
            if (null == info) {
                OppoLog.d(TAG, "jsonObject don`t suit with the phone, return");
                // getString throws when the action key is absent, unlike the optString lookups in
                // OtaPushInfo; that exception lands in the catch below.
                String action = pushJsonObject.getString(OtaPushConstant.PUSH_ACTION);
                NearmeUpdateUtil.sendNearmePushActionHasTrigger(mContext, action, 0);
                return;
            }
            executeActionOfOtaPushJson(info);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void executeActionOfOtaPushJson(OtaPushInfo info) {
        OppoLog.d(TAG, "execute action Of ota push json.");
        String actionType = info.getActionType();
        int randomTime = info.getRandomTime();
        String expectVersion = info.getExpectVersion();
        int expectVersionCode = 0;
        int localVersionCode = 0;
        localVersionCode = returnOtaVersionCodeNumber(CommonUtil.getOtaVersion(mContext));
        expectVersionCode = returnOtaVersionCodeNumber(expectVersion);
        NearmeUpdateUtil.sendNearmePushActionHasTrigger(mContext, actionType, 1);
        DownloadInfo downloadInfo = DbHelper.getOTADownloadInfo(mContext);
        // Integer.MAX_VALUE stands for no usable download version: it is kept when state is below
        // 1, and returnOtaVersionCodeNumber also gives it for an empty or short version, so such a
        // record never compares as less than an expected code.
        int otaDownloadInfoCode = Integer.MAX_VALUE;
        if (downloadInfo.state >= 1) {
            otaDownloadInfoCode = returnOtaVersionCodeNumber(downloadInfo.newVer);
        }
        OppoLog.d(TAG, "downloadInfo.newVer: " + downloadInfo.newVer +
                " expectVersion: " + expectVersion + " downloadInfo.state:" + downloadInfo.state);

        // Codes compare as integers: with local 120, expected 130 and no recorded newVer a query
        // alarm is set, while a recorded newVer of 130 skips it because 130 is not below 130.
        switch (actionType) {
            case OtaPushConstant.QUERY_UPDATE_ACTION:
                if (TextUtils.isEmpty(downloadInfo.newVer)) {
                    if (localVersionCode < expectVersionCode) {
                        setOtaPushActionAlarm(mContext, OtaPushConstant.QUERY_UPDATE_ACTION, randomTime);
                    }
                } else {
                    if (downloadInfo.state <= 1
                            && otaDownloadInfoCode < expectVersionCode) {
                        setOtaPushActionAlarm(mContext, OtaPushConstant.QUERY_UPDATE_ACTION, randomTime);
                    }
                }
                break;

            // An older recorded version, or none, first gets a query-before-download alarm and
            // saves the expected code under ota_push_expect_version_code; a recorded version equal
            // to the expected one with state 1, 3 or 5 gets the download alarm directly.
            case OtaPushConstant.DOWNLOAD_ACTION:
                if (TextUtils.isEmpty(downloadInfo.newVer)) {
                    if (localVersionCode < expectVersionCode) {
                        setOtaPushActionAlarm(mContext, OtaPushConstant.QUERY_UPDATE_BEFORE_DOWNLOAD_ACTION, randomTime);
                        SharedPrefHelper.getHelper().getStatusSharedPref()
                                .writePref("ota_push_expect_version_code", expectVersionCode);
                    }
                } else {
                    if (downloadInfo.state <= 1
                            && otaDownloadInfoCode < expectVersionCode) {
                        setOtaPushActionAlarm(mContext, OtaPushConstant.QUERY_UPDATE_BEFORE_DOWNLOAD_ACTION, randomTime);
                        SharedPrefHelper.getHelper().getStatusSharedPref()
                                .writePref("ota_push_expect_version_code", expectVersionCode);
                    } else if ((downloadInfo.state == 1 || downloadInfo.state == 5
                            || downloadInfo.state == 3)
                            && otaDownloadInfoCode == expectVersionCode) {
                        setOtaPushActionAlarm(mContext, OtaPushConstant.DOWNLOAD_ACTION, randomTime);
                    }
                }
                break;

            case OtaPushConstant.CLEAR_ACTION:
                // first , we need to check the version is suitable or not
                if (otaDownloadInfoCode != expectVersionCode) return;
                // The clear is reported with the state of the record loaded above, before
                // clearOtaData runs.
                reportOtaDateBeforeClear(downloadInfo);
                OTAStrategy.clearOtaData(mContext);

                OppoLog.d(TAG, "downloadInfo.newVer: " + downloadInfo.newVer + " expectVersion: " + expectVersion);
                // The flag stays set in status preferences; isPushClearDataHappen reads it and
                // then deletes the OTA database item and shared preference data.
                SharedPrefHelper.getHelper().getStatusSharedPref().writePref("push_clear_data", true);
                Intent it = new Intent("oppo.intent.action.OTA_CHECK_NEW_VERSION_UPDATE");
                // The service starts only when CommonUtil resolves an explicit intent; a null
                // result skips it.
                Intent explicitIntent = CommonUtil.getServiceExplicitIntent(mContext, it);
                if (explicitIntent != null) {
                    mContext.startService(explicitIntent);
                }
                break;

            default:
                // do nothing
                break;
        }
    }


    private static void setOtaPushActionAlarm(Context context, String action, int randomTime) {
        // A query push runs the usual check; a query before download runs the push check, whose
        // flag lets the pushed version download; a download push downloads the known version.
        String serviceAction = OTAConstants.ACTION_ALARM_OTA_PUSH_SERVICE;
        if (OtaPushConstant.QUERY_UPDATE_ACTION.equals(action)) {
            serviceAction = "oppo.intent.action.OTA_CHECK_NEW_VERSION_UPDATE";
        } else if (OtaPushConstant.DOWNLOAD_ACTION.equals(action)) {
            serviceAction = "oppo.intent.action.OTA_PUSH_AUTO_DOWNLOAD";
        }
        Intent intent = new Intent(serviceAction);
        intent.setPackage(context.getPackageName());
        // Request code 0 and an intent that differs only by action give each action one
        // PendingIntent, so a later push of the same action replaces its pending alarm instead of
        // adding another.
        PendingIntent op = PendingIntent.getForegroundService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // randomTime is in hours: the action runs at a random moment within it
        long triggerTime = System.currentTimeMillis() + (long) (Math.random() * randomTime * ONE_HOURS_IN_MILLS);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP takes wall-clock time, matching the currentTimeMillis base above, and wakes
        // the device when it fires.
        am.setExact(AlarmManager.RTC_WAKEUP, triggerTime, op);
        OppoLog.d(TAG, "setOtaPushActionAlarm " + serviceAction + " at " + triggerTime);
    }


    /**
     * Takes the third '_'-separated field as the code, e.g. X_Y_250_Z and X_Y_250_Z_W both give
     * 250. Null, empty or fewer than four fields give Integer.MAX_VALUE, and a non-numeric third
     * field throws NumberFormatException.
     */
    public static int returnOtaVersionCodeNumber(String versionStr) {
        int codeNumber = Integer.MAX_VALUE;
        if (TextUtils.isEmpty(versionStr)) {
            return codeNumber;
        }

        String[] str = versionStr.split("_");
        if (str.length < 4) {
            return codeNumber;
        } else {
            return Integer.parseInt(str[2]);
        }
    }

    // monitor the state of the ota and not install by himself

    private void reportOtaDateBeforeClear(DownloadInfo info) {
        ArrayMap<String, String> notInstallTrackLoad = new ArrayMap<>();

        // State below 6 is reported under has_update_download_no_finish and 6 or more under
        // download_finish_no_install, each mapped to push_clear_the_data.
        if (info.state < 6) {
            notInstallTrackLoad.put("has_update_download_no_finish", "push_clear_the_data");
            OtaStateTracker.getInstance(mContext).reportOtaStateTrackResult(mContext, notInstallTrackLoad);
        } else {
            notInstallTrackLoad.put("download_finish_no_install", "push_clear_the_data");
            OtaStateTracker.getInstance(mContext).reportOtaStateTrackResult(mContext, notInstallTrackLoad);
        }
    }


    /**
     * The checks stop at the first failure, so a wrong version skips the operator, IMEI and
     * product checks; null tells the caller the push does not apply to this device.
     */
    private OtaPushInfo judgeTheJsonContentSuitOrNot(JSONObject jsonObject) throws Exception {
        OtaPushInfo info = OtaPushInfo.build(jsonObject);
        OppoLog.d(TAG, info.toString());
        if (!theExpectVersionIsSuit(info)) {
            OppoLog.d(TAG, "the expect version is not suit");
            return null;
        }
        if (!theOperatorIsSuit(info)) {
            OppoLog.d(TAG, "the operator is not suit");
            return null;
        }
        if (!theImeiCodeIsSuit(info)) {
            OppoLog.d(TAG, "the imei code is not suit");
            return null;
        }
        if (!theProductNameIsSuit(info)) {
            OppoLog.d(TAG, "the product name is not suit");
            return null;
        }

        return info;
    }

    private boolean theExpectVersionIsSuit(OtaPushInfo info) {
        String expectVersionLocal = CommonUtil.getOtaVersion(mContext);
        OppoLog.d(TAG, "expectVersionLocal: " + expectVersionLocal);
        String expectVersion = info.getExpectVersion();
        if (TextUtils.isEmpty(expectVersionLocal) || TextUtils.isEmpty(expectVersion)) {
            OppoLog.d(TAG, "the local or expectVersion is empty!!");
            return false;
        } else {
            // Drops the local version from its last '.' and accepts when the expected version
            // contains the rest, e.g. local X_Y_1.2 becomes X_Y_1, which X_Y_1.5 contains; a local
            // version with no '.' makes substring(0, -1) throw.
            int endIndexLocal = expectVersionLocal.lastIndexOf(".");
            expectVersionLocal = expectVersionLocal.substring(0, endIndexLocal);

            return expectVersion.contains(expectVersionLocal);
        }
    }


    private boolean theOperatorIsSuit(OtaPushInfo info) throws JSONException {
        String operatorLocal = CommonUtil.getOperator();
        if (TextUtils.isEmpty(operatorLocal)) {
            // An empty local operator is matched as AAAA, so a server list naming AAAA decides for
            // such devices.
            operatorLocal = "AAAA";
        }
        JSONArray operators = info.getOperators();
        String operatorLimitType = info.getOperatorsLimit();
        OppoLog.d(TAG, "the local operator " + operatorLocal);

        // Limit type 1 keeps listed operators, with [] allowing all; type 0 keeps unlisted ones,
        // with [] allowing none; any other type passes. A missing operators array is null, and its
        // toString call throws into the outer catch.
        if (operatorLimitType.equalsIgnoreCase("1")) {  // indicate in the list
            if (!operators.toString().equals(OtaPushConstant.OPERATOR_PRODUCT_DEFAULT) && !isJsonArrayContains(operators, operatorLocal)) {
                OppoLog.d(TAG, "operatorsLimit: " + operatorLimitType + " Neither [] nor in list in Server, return!");
                return false;
            }
        } else if (operatorLimitType.equalsIgnoreCase("0")) {  // indicate not in the list
            if (operators.toString().equals(OtaPushConstant.OPERATOR_PRODUCT_DEFAULT) || isJsonArrayContains(operators, operatorLocal)) {
                OppoLog.d(TAG, "operatorsLimit: " + operatorLimitType + " Either [] or in list in Server, return!");
                return false;
            }
        }

        return true;
    }

    private boolean theImeiCodeIsSuit(OtaPushInfo info) {
        String imeiLimit = info.getImeiLimit();
        String localImei = CommonUtil.getIMEI(mContext);

        return isImeiInList(imeiLimit, localImei);
    }

    private boolean theProductNameIsSuit(OtaPushInfo info) throws JSONException {
        String localProduct = SystemProperties.get("ro.product.name", "");
        JSONArray productNames = info.getProductNames();
        // The literal [] allows every product; otherwise ro.product.name must be in the list,
        // compared case-insensitively.
        return (productNames.toString().equals(OtaPushConstant.OPERATOR_PRODUCT_DEFAULT)
                || isJsonArrayContains(productNames, localProduct));
    }


    /**
     * imeiLimit holds two integers joined by '-', and the last two IMEI digits must lie in that
     * inclusive range, in either order: 00-49 and 49-00 both accept 37, and 20-20 accepts only 20.
     * A limit without '-', non-numeric parts or an IMEI shorter than two characters throws.
     */
    private boolean isImeiInList(String imeiLimit, String imei) {
        String[] limit = imeiLimit.trim().split("-");
        int start = Integer.parseInt(limit[0]);
        int end = Integer.parseInt(limit[1]);

        int aim = Integer.parseInt(imei.substring(imei.length() - 2, imei.length()));

        return ((-1 == Integer.compare(start, end)) && start <= aim && aim <= end
                || end <= aim && aim <= start);
    }


    /**
     * When push_clear_data is set this deletes the OTA database item, removes shared preference
     * data and returns true; otherwise it changes nothing.
     */
    public static boolean isPushClearDataHappen(Context context) {
        // here we determine the push data clear is happen.
        boolean clearState = SharedPrefHelper.getHelper().getStatusSharedPref()
                .readBoolean("push_clear_data", false);
        if (clearState) {
            OppoLog.i(TAG, "push clear data, stop now!");
            DbHelper.deleteOTAItem(context);
            CommonUtil.removeSharePreData(context);

            return true;
        }

        return false;
    }

    /* following are the implement methods  of  the interface PushCallback*/

    @Override
    public void onGetAliases(int resultCode, List<SubscribeResult> list) {
    }

    @Override
    public void onGetNotificationStatus(int resultCode, int status) {
    }

    @Override
    public void onRegister(int resultCode, String registerId) {
        // if resultCode is 0 , get the register id success
        OppoLog.d(TAG, "we get the resultCode: " + resultCode + " and registerID: " + registerId);
        // A successful register stores registerId under ota_register_trigger_id and reports the
        // register action with 1; other result codes are only logged.
        if (resultCode == SUCCESS_CODE) {
            SharedPrefHelper.getHelper().getStatusSharedPref().writePref("ota_register_trigger_id", registerId);
            NearmeUpdateUtil.sendNearmePushActionHasTrigger(mContext, OtaPushConstant.REGISTER_ACTION, 1);
        }
        // OtaPushService is stopped on success and failure alike.
        mContext.stopService(new Intent(mContext, OtaPushService.class));
    }

    @Override
    public void onUnRegister(int resultCode) {
    }

    @Override
    public void onSetAliases(int resultCode, List<SubscribeResult> list) {

    }

    @Override
    public void onUnsetAliases(int resultCode, List<SubscribeResult> list) {

    }

    @Override
    public void onSetUserAccounts(int resultCode, List<SubscribeResult> list) {

    }

    @Override
    public void onUnsetUserAccounts(int resultCode, List<SubscribeResult> list) {

    }

    @Override
    public void onGetUserAccounts(int resultCode, List<SubscribeResult> list) {

    }

    @Override
    public void onSetTags(int resultCode, List<SubscribeResult> list) {

    }

    @Override
    public void onUnsetTags(int resultCode, List<SubscribeResult> list) {

    }

    @Override
    public void onGetTags(int resultCode, List<SubscribeResult> list) {

    }

    @Override
    public void onGetPushStatus(int resultCode, int statusCode) {
        OppoLog.d(TAG, "we get the resultCode: " + resultCode + " and pushStatus: " + statusCode);
    }

    @Override
    public void onSetPushTime(int resultCode, String pushTime) {
        OppoLog.d(TAG, "we get the resultCode: " + resultCode + " and content: " + pushTime);
    }
}
