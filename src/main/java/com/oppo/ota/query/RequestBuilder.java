package com.oppo.ota.query;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.oppo.ota.db.AbstractSharePref;
import com.oppo.ota.db.DbHelper;
import com.oppo.ota.db.SharedPrefHelper;
import com.oppo.ota.download.DownloadInfo;
import com.oppo.ota.strategy.OTAStrategy;
import com.oppo.ota.util.CommonUtil;
import com.oppo.ota.util.DeviceProperty;
import com.oppo.ota.util.OppoLog;
import com.oppo.ota.util.nvutil.ExternFunction;

import java.net.URI;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static builders and helpers with no instance state, so the methods can be called in
 * any order and from any thread that has a Context.
 */
public class RequestBuilder {

    /**
     * Values for the otaPkgType key of each "modules" entry: 1 marks the public package entry and
     * 2 the custom package entry. buildCheckNewVersionDownRq chooses between them from the new
     * version string.
     */
    public static final int OTA_PKG_TYPE_PUBLIC = 1;
    public static final int OTA_PKG_TYPE_CUSTOM = 2;

    /**
     * Values for the top-level "type" channel field. getRequestType yields "0" only when the build
     * property is exactly "0"; anything else maps to "1".
     */
    private static final String REQ_TYPE_WEEKLY_TEST = "0";
    private static final String REQ_TYPE_RELEASE = "1";

    private static final String TAG = "RequestBuilder";

    /**
     * JSON key names shared by all request bodies; the server reads fields by these exact strings.
     */
    private static final String TYPE = "type";
    private static final String IS_ROOTED = "isRooted";
    private static final String CAN_CHECK_SELF = "canCheckSelf";
    private static final String PRODUCT_NAME = "productName";
    private static final String MODULE = "modules";
    private static final String NV_CARRIER = "nvCarrier";
    private static final String PART_CARRIER = "partCarrier";
    private static final String SECURITY_PATCH = "securityPatch";
    private static final String SECURITY_PATCH_VENDOR = "securityPatchVendor";

    private static final String OTA_PREFIX = "otaPrefix";
    private static final String IS_ONE_PLUS = "isOnePlus";
    private static final String ROM_VERSION = "romVersion";

    //ota download result
    private static final String ERROR_TYPE = "errorType";
    /**
     * The two error fields are written into each module entry, never into the top-level object,
     * and only for failures or install reports.
     */
    private static final String ERROR_KEY = "errorKey";

    //ota install result
    private static final String OTA_VERSION = "otaVersion";
    private static final String MODE = "mode";
    private static final String FROM_VERSION = "fromVersion";
    private static final String TO_VERSION = "toVersion";
    private static final String COLOR_OS_VERSION = "colorOSVersion";
    private static final String ANDROID_VERSION = "androidVersion";
    private static final String RESULT = "result";
    private static final String IMEI = "imei";
    private static final String OPERATOR = "operator";
    private static final String REGISTER_ID = "registrationId";
    private static final String UPDATE_TIME = "updateTime";
    private static final String TRACK_REGION = "trackRegion";
    private static final String U_REGION = "uRegion";
    private static final String RECRUITID = "recruitId";
    private static final String VERSION = "version";
    /**
     * Holds the same key string as VERSION, so a put through either constant writes the same
     * "version" entry.
     */
    private static final String CUSTOM_OTA_VERSION = "version";
    private static final String LANGUAGE = "language";
    private static final String OTA_PKG_TYPE = "otaPkgType";
    private static final String PATCH_TYPE = "patchType";
    private static final String UPDATE_TYPE = "updateType";
    private static final String INSTALL_PATH = "installPath";

    //rooted feedback
    private static final String NEAR_ME_ID = "nearmeId";

    private static final String BETA = "beta";
    private static final String GUID = "guid";
    private static final String TIME = "time";



    /**
     * Builds the update-availability query. It fills device, version, locale, channel and region
     * fields plus a single public module entry, replaces the object with its encrypted form and
     * posts it to the resolved URI.
     */
    public static Request buildQueryOTAUpdateRq(Context context, String uriString) {
        URI uri = RequestHttpUrl.getHelper().changeUriWithRequestType(uriString, context);
        OppoLog.e(TAG, "RequestBuilderbuildQueryOTAUpdateRq uri = "+ uri.toString());
        JSONObject obj = new JSONObject();
        try{
            obj.put(VERSION, "3");

            obj.put(OTA_PREFIX, CommonUtil.getMobile());
            String otaVersion = CommonUtil.getOtaVersion(context);
            obj.put(OTA_VERSION, otaVersion);
            // The imei key receives the GUID value here, so imei and guid carry the same value in
            // this body; the result reports use CommonUtil.getIMEI instead.
            obj.put(IMEI, CommonUtil.getGUID(context));
            obj.put(MODE, CommonUtil.getTestMode());
            obj.put(PRODUCT_NAME, transProductName(context));
            obj.put(LANGUAGE, CommonUtil.getLocale());
            boolean isFailInstall = SharedPrefHelper.getHelper().getStatusSharedPref().readBoolean("last_install_failed", false);
            // A service-out device always asks for release builds. Otherwise the channel follows
            // the device build type unless the last install failed, which falls back to release.
            if (CommonUtil.isServiceOut()) {
                obj.put(TYPE, REQ_TYPE_RELEASE);
            } else {
                obj.put(TYPE, isFailInstall ? REQ_TYPE_RELEASE : getRequestType(context));
            }

            SharedPrefHelper.getHelper().getStatusSharedPref();
            // isRooted and canCheckSelf are sent as the fixed string "0" in this request.
            obj.put(IS_ROOTED, "0");

            obj.put(CAN_CHECK_SELF, "0");

            // The operator key is added only when CommonUtil returns a non-null, non-empty string,
            // so the server must accept a body without it.
            String operator = CommonUtil.getOperator();
            if (operator != null && !operator.isEmpty()) {
                obj.put(OPERATOR, operator);
            }

            // Request time in milliseconds since the epoch, taken when the body is built.
            obj.put(TIME, System.currentTimeMillis());

            obj.put(ROM_VERSION, DeviceProperty.getRomVersion());

            obj.put(ANDROID_VERSION, CommonUtil.getAndroidVerison());
            obj.put(COLOR_OS_VERSION, CommonUtil.getColorOSVersion());
            // registrationId is always the literal "unknown" in this body.
            obj.put(REGISTER_ID, "unknown");

            // recruitId comes from the default preference key "record_recruitId" and is added only
            // when that value is non-empty. Example: an empty stored value leaves the key out
            // entirely.
            String recruitId = SharedPrefHelper.getHelper().getDefaultSharedPref().readString("record_recruitId", "");
            if (!TextUtils.isEmpty(recruitId)) {
                OppoLog.d(TAG, "add recruitId: " + recruitId);
                obj.put(RECRUITID, recruitId);
            }
            obj.put(TRACK_REGION, CommonUtil.getRegionRemark());
            obj.put(U_REGION, CommonUtil.getSystemOppoRegion());
            obj.put(GUID, CommonUtil.getGUID(context));
            obj.put(SECURITY_PATCH, CommonUtil.getSecurityPatch());
            obj.put(SECURITY_PATCH_VENDOR, CommonUtil.getSecurityPatchVendor());
            // In this request both nvCarrier and partCarrier take CommonUtil.getNvId(), while the
            // other builders read them separately through ExternFunction.
            obj.put(NV_CARRIER, CommonUtil.getNvId());
            obj.put(PART_CARRIER, CommonUtil.getNvId());
            // The modules array holds exactly one public entry, and its version is the same
            // otaVersion sent at the top level.
            JSONArray pkgs = new JSONArray();
            JSONObject pkg = new JSONObject();
            pkg.put(OTA_PKG_TYPE, OTA_PKG_TYPE_PUBLIC);
            pkg.put(VERSION, otaVersion);
            pkgs.put(pkg);
            obj.put(MODULE, pkgs);

            //encrypt
            obj = OTAStrategy.createEncryptJsonObject(obj);

        }catch (JSONException e) {
            e.printStackTrace();
            OppoLog.e(TAG, "RequestBuilderqueryOTAUpdate JSONException.");
        }
        // Sits outside the try block, so this builder returns a request even when a JSONException
        // was caught.
        return createOtaOkHttpRequest(uri, obj, context);
    }

    /**
     * Builds the update-description query. The body matches the update query, plus prjNum and
     * carrier values read through ExternFunction. Encryption runs in a separate try, and the
     * method returns null if it throws.
     */
    public static Request buildQueryOTADecriptionRq(Context context, String uriString) {
        URI uri = RequestHttpUrl.getHelper().changeUriWithRequestType(uriString, context);
        OppoLog.e(TAG, "RequestBuilderbuildQueryOTADecriptionRq uri = " + uri.toString());
        JSONObject obj = new JSONObject();
        try{
            obj.put(VERSION, "3");

            obj.put(OTA_PREFIX, CommonUtil.getMobile());
            String otaVersion = CommonUtil.getOtaVersion(context);
            obj.put(OTA_VERSION, otaVersion);
            obj.put(IMEI, CommonUtil.getGUID(context));
            obj.put(MODE, CommonUtil.getTestMode());
            obj.put(PRODUCT_NAME, transProductName(context));
            obj.put(LANGUAGE, CommonUtil.getLocale());
            // prjNum carries the project number from CommonUtil; the update query does not send
            // it.
            obj.put("prjNum", CommonUtil.getProjectNumber());
            // Same channel rule as the update query: service-out or a failed last install means
            // release, else the device build type.
            boolean isFailInstall = SharedPrefHelper.getHelper().getStatusSharedPref().readBoolean("last_install_failed", false);
            if (CommonUtil.isServiceOut()) {
                obj.put(TYPE, REQ_TYPE_RELEASE);
            } else {
                obj.put(TYPE, isFailInstall ? REQ_TYPE_RELEASE : getRequestType(context));

            }

            obj.put(IS_ROOTED, "0");

            obj.put(CAN_CHECK_SELF, "0");

            String operator = CommonUtil.getOperator();
            if (operator != null && !operator.isEmpty()) {
                obj.put(OPERATOR, operator);
            }

            obj.put(TIME, System.currentTimeMillis());

            obj.put(ROM_VERSION, DeviceProperty.getRomVersion());

            obj.put(ANDROID_VERSION, CommonUtil.getAndroidVerison());
            obj.put(COLOR_OS_VERSION, CommonUtil.getColorOSVersion());
            obj.put(REGISTER_ID, "unknown");

            String recruitId = SharedPrefHelper.getHelper().getDefaultSharedPref().readString("record_recruitId", "");
            if (!TextUtils.isEmpty(recruitId)) {
                OppoLog.d(TAG, "add recruitId: " + recruitId);
                obj.put(RECRUITID, recruitId);
            }
            obj.put(TRACK_REGION, CommonUtil.getRegionRemark());
            obj.put(U_REGION, CommonUtil.getSystemOppoRegion());
            obj.put(GUID, CommonUtil.getGUID(context));
            obj.put(SECURITY_PATCH, CommonUtil.getSecurityPatch());
            obj.put(SECURITY_PATCH_VENDOR, CommonUtil.getSecurityPatchVendor());
            // These literal keys are equal to ROM_VERSION, ANDROID_VERSION and COLOR_OS_VERSION.
            // JSONObject.put replaces the entries written earlier with values read again here.
            obj.put("romVersion", DeviceProperty.getRomVersion());
            obj.put("androidVersion", CommonUtil.getAndroidVerison());
            obj.put("colorOSVersion", CommonUtil.getColorOSVersion());
            // Carrier values come from ExternFunction with the Context, unlike the update query's
            // CommonUtil.getNvId().
            obj.put(NV_CARRIER, ExternFunction.getNvCarrier(context));
            obj.put(PART_CARRIER, ExternFunction.getPartCarrier(context));
            JSONArray pkgs = new JSONArray();
            JSONObject pkg = new JSONObject();
            pkg.put(OTA_PKG_TYPE, OTA_PKG_TYPE_PUBLIC);
            pkg.put(VERSION, otaVersion);
            pkgs.put(pkg);

            obj.put(MODULE, pkgs);

        }catch (JSONException e) {
            e.printStackTrace();
            OppoLog.e(TAG, "RequestBuilderqueryOTAUpdate JSONException.");
        }
        // Stays null if encryption throws, so callers must handle a null request.
        Request request = null;
        try {
            request = createOtaOkHttpRequest(uri, OTAStrategy.createEncryptJsonObject(obj), context);
        } catch (JSONException e) {
            e.printStackTrace();
            OppoLog.e(TAG, "RequestBuilderqueryOTAUpdate JSONException.");
        }
        return request;
    }

    /**
     * Reports a download outcome. result is copied into each module entry, and errorType and
     * errorKey are added only when result is 0. Which entries appear depends on the stored upgrade
     * package type.
     */
    public static Request buildOtaDownloadResultRq(Context context,String uriString, int result,
                                                   int errorType,
                                                   String errorKey) {
        URI uri = RequestHttpUrl.getHelper().changeUriWithRequestType(uriString, context);
        OppoLog.e(TAG, "RequestBuilderbuildOtaDownloadResultRq uri = " + uri.toString());
        JSONObject obj = new JSONObject();
        try{
            // The protocol version is "3" in the recruit test environment and "5" otherwise.
            if (CommonUtil.isRecruitTestEnv()) {
                obj.put(VERSION, "3");
            } else {
                obj.put(VERSION, "5");
            }
            obj.put("prjNum", CommonUtil.getProjectNumber());
            // Unlike the query builders, imei here takes CommonUtil.getIMEI rather than the GUID.
            obj.put(IMEI, CommonUtil.getIMEI(context));
            obj.put(PRODUCT_NAME, transProductName(context));

            obj.put(ROM_VERSION, DeviceProperty.getRomVersion());

            obj.put(COLOR_OS_VERSION, CommonUtil.getColorOSVersion());
            obj.put(ANDROID_VERSION, CommonUtil.getAndroidVerison());
            obj.put(TIME, System.currentTimeMillis());

            obj.put(NV_CARRIER, ExternFunction.getNvCarrier(context));
            obj.put(PART_CARRIER, ExternFunction.getPartCarrier(context));

            // The from and to versions come from two separate preference stores. The package type
            // and the double-package flag come from the default store.
            AbstractSharePref currentVersion = SharedPrefHelper.getHelper().getCurrentVersionSharedPref();
            AbstractSharePref toVersion = SharedPrefHelper.getHelper().getToVersionSharedPref();
            AbstractSharePref defaultPref = SharedPrefHelper.getHelper().getDefaultSharedPref();
            String package_type = defaultPref.readString("ota_upgrade_package_type");
            boolean double_package_public_success = defaultPref.readBoolean("double_package_public_success", false);
            JSONArray pkgs = new JSONArray();
            //初始化公包数据
            JSONObject pubDataJson = new JSONObject();
            pubDataJson.put(OTA_PKG_TYPE, OTA_PKG_TYPE_PUBLIC);
            pubDataJson.put(FROM_VERSION, currentVersion.readString("ota_from_version"));
            pubDataJson.put(TO_VERSION, toVersion.readString("ota_to_version"));
            pubDataJson.put(RESULT, result);
            // Example: result 0 with errorType 3 and errorKey "x" adds both error fields; result 1
            // leaves only result in the entry.
            if (result == 0){
                pubDataJson.put(ERROR_TYPE, errorType);
                pubDataJson.put(ERROR_KEY, errorKey);
            }

            //初始化私包数据
            JSONObject customDataJson = new JSONObject();
            customDataJson.put(OTA_PKG_TYPE, OTA_PKG_TYPE_CUSTOM);
            String current_version_custom = currentVersion.readString("ota_from_version_custom");
            // A missing custom from-version is sent as the string "NULL" rather than being left
            // out.
            if (TextUtils.isEmpty(current_version_custom)){
                current_version_custom = "NULL";
            }
            customDataJson.put(FROM_VERSION, current_version_custom);
            customDataJson.put(TO_VERSION, toVersion.readString("ota_to_version_custom"));
            customDataJson.put(RESULT, result);
            if (result == 0){
                customDataJson.put(ERROR_TYPE, errorType);
                customDataJson.put(ERROR_KEY, errorKey);
            }
            // The switch picks which prepared entries go into modules. "single_public" sends the
            // public entry, "single_custom" sends the custom entry, and "double_package" is
            // handled below.
            switch (package_type){
                case "single_public":
                    pkgs.put(pubDataJson);
                    break;
                case "single_custom":
                    pkgs.put(customDataJson);
                    break;
                case "double_package":
                {
                    // When the public half of a double package already succeeded, the public entry
                    // is rewritten with result 1 and no error fields, and both entries are sent;
                    // the custom entry keeps the reported result. Otherwise only the public entry
                    // with the reported result is sent.
                    if (double_package_public_success){
                        pubDataJson.remove(RESULT);
                        pubDataJson.remove(ERROR_TYPE);
                        pubDataJson.remove(ERROR_KEY);
                        pubDataJson.put(RESULT, 1);

                        pkgs.put(pubDataJson);
                        pkgs.put(customDataJson);
                    }else {
                        pkgs.put(pubDataJson);
                    }
                }
                break;
                // Any other stored package type leaves modules as an empty array; the request is
                // still built.
                default:
                    break;
            }

            obj.put(MODULE, pkgs);
            //operator
            String operator = CommonUtil.getOperator();
            if (operator != null && !operator.isEmpty()) {
                obj.put(OPERATOR, operator);
            }


            obj.put(TRACK_REGION, CommonUtil.getRegionRemark());
            obj.put(U_REGION, CommonUtil.getSystemOppoRegion());
            obj.put(GUID, CommonUtil.getGUID(context));
            OppoLog.d(TAG, "buildOtaDownloadResultRq origin json string = " + obj.toString());
        }catch (JSONException e) {
            e.printStackTrace();
            OppoLog.e(TAG, "RequestBuilderupgradeResultFeedback JSONException.");
        }

        // Encryption failure leaves this null and the method returns null.
        Request request = null;
        try {
            request = createOtaOkHttpRequest(uri, OTAStrategy.createEncryptJsonObject(obj), context);
        } catch (JSONException e) {
            e.printStackTrace();
            OppoLog.e(TAG, "RequestBuilderqueryOTAUpdate JSONException.");
        }
        return request;
    }

    /**
     * Reports an install outcome. The arguments fill the public module entry, while the custom
     * entry takes its versions and install path from preferences. The body also carries an
     * updateTime value computed below.
     */
    public static Request buildOTAInstallResultRq(Context context,String uriString, String fromVersion,
                                                  String toVersion,
                                                  int result,
                                                  int errorType,
                                                  String installPath,
                                                  String errorKey ) {
        URI uri = RequestHttpUrl.getHelper().changeUriWithRequestType(uriString, context);
        OppoLog.e(TAG, "RequestBuilderbuildOTAInstallResultRq uri = " + uri.toString());
        JSONObject obj = new JSONObject();
        try{
            if (CommonUtil.isRecruitTestEnv()) {
                obj.put(VERSION, "3");
            } else {
                obj.put(VERSION, "5");
            }
            obj.put(OTA_PREFIX, CommonUtil.getMobile());
            obj.put("prjNum", CommonUtil.getProjectNumber());
            obj.put(IMEI, CommonUtil.getIMEI(context));
            obj.put(NV_CARRIER, ExternFunction.getNvCarrier(context));
            obj.put(PART_CARRIER, ExternFunction.getPartCarrier(context));

            JSONArray pkgs = new JSONArray();

            AbstractSharePref currentVersion = SharedPrefHelper.getHelper().getCurrentVersionSharedPref();
            AbstractSharePref toVersionPref = SharedPrefHelper.getHelper().getToVersionSharedPref();
            AbstractSharePref defaultPref = SharedPrefHelper.getHelper().getDefaultSharedPref();
            AbstractSharePref statuspref = SharedPrefHelper.getHelper().getStatusSharedPref();
            String package_type = defaultPref.readString("ota_upgrade_package_type");

            String update_type = statuspref.readString("ota_update_type");
            // The old flow is chosen only when ota_update_type is exactly "" or "unknow". A null
            // value is not the old flow, because "".equals(null) and "unknow".equals(null) are
            // both false.
            boolean old_process = "".equals(update_type) || "unknow".equals(update_type);

            //初始化公包数据
            JSONObject pubDataJson = new JSONObject();
            pubDataJson.put(OTA_PKG_TYPE, OTA_PKG_TYPE_PUBLIC);
            pubDataJson.put(FROM_VERSION, fromVersion);
            pubDataJson.put(TO_VERSION, toVersion);
            // Reread so the value can be normalised. An empty value becomes "unknow", and a
            // non-empty recovery package path then overrides it with "recovery_repair". Example:
            // type "ab" with a stored path is sent as "recovery_repair".
            update_type = statuspref.readString("ota_update_type");
            if (TextUtils.isEmpty(update_type)){
                update_type = "unknow";
            }
            String recoveryPackagePath = statuspref.readString("recovery_package_path", "");
            if (!TextUtils.isEmpty(recoveryPackagePath)){
                update_type = "recovery_repair";
            }
            pubDataJson.put(UPDATE_TYPE, update_type);
            // patchType is "patch" when element 1 of DbHelper.getOTAPackageTypeAndStatus is 0,
            // otherwise "all". A non-empty recovery path forces "all" whatever that element holds.
            String publicPatchType = DbHelper.getOTAPackageTypeAndStatus(context)[1] == 0 ? "patch" : "all";
            pubDataJson.put(PATCH_TYPE, !TextUtils.isEmpty(recoveryPackagePath) ? "all" : publicPatchType);

            pubDataJson.put(RESULT, result);
            pubDataJson.put(ERROR_TYPE, errorType);
            //errorKey 空值检测
            if (TextUtils.isEmpty(errorKey)){
                OppoLog.d(TAG, "errorKey is empty, default 0");
                errorKey = "0";
            }
            // errorKey now holds the defaulted value, and the custom entry below reuses it, so
            // both entries send "0" for an empty key.
            pubDataJson.put(ERROR_KEY, errorKey);
            pubDataJson.put(INSTALL_PATH, installPath);

            //初始化私包数据
            JSONObject customDataJson = new JSONObject();
            customDataJson.put(OTA_PKG_TYPE, OTA_PKG_TYPE_CUSTOM);
            String current_version_custom = currentVersion.readString("ota_from_version_custom");
            if (TextUtils.isEmpty(current_version_custom)){
                current_version_custom = "NULL";
            }
            customDataJson.put(FROM_VERSION, current_version_custom);
            customDataJson.put(TO_VERSION, toVersionPref.readString("ota_to_version_custom"));
            // The custom entry always reports patchType "all". It shares the normalised
            // update_type, the result and the error fields with the public entry.
            customDataJson.put(PATCH_TYPE, "all");
            customDataJson.put(UPDATE_TYPE, update_type);
            customDataJson.put(RESULT, result);
            customDataJson.put(ERROR_TYPE, errorType);
            customDataJson.put(ERROR_KEY, errorKey);
            customDataJson.put(INSTALL_PATH, defaultPref.readString("ota_install_path_custom"));

            // In the old flow only the public entry is sent, whatever package type is stored.
            if (old_process){
                //旧的升级流程的统计数据
                pkgs.put(pubDataJson);
            }else {
                //新的升级流程的统计数据
                switch (package_type){
                    // This switch has no default branch, so an unrecognised package type in the
                    // new flow leaves modules empty.
                    case "single_public":
                        pkgs.put(pubDataJson);
                        break;
                    case "single_custom":
                        pkgs.put(customDataJson);
                        break;
                    case "double_package":
                    {
                        // When toVersion equals CommonUtil.getOtaVersionDefault() (case ignored),
                        // the public entry is overwritten as a success with errorType 0 and
                        // errorKey "0". Both entries are sent either way, and the custom entry
                        // keeps the reported outcome.
                        if (!TextUtils.isEmpty(toVersion) && toVersion.equalsIgnoreCase(CommonUtil.getOtaVersionDefault())){
                            pubDataJson.put(RESULT, 1);
                            pubDataJson.put(ERROR_TYPE, 0);
                            pubDataJson.put(ERROR_KEY, "0");
                        }
                        pkgs.put(pubDataJson);
                        pkgs.put(customDataJson);
                    }
                    break;
                }
            }

            obj.put(MODULE, pkgs);
            // Each read falls back to the current time when the key is absent, and the two
            // fallbacks are read separately.
            Long start_time = statuspref.readLong("last_start_install_time",
                    System.currentTimeMillis());
            Long finish_time = statuspref.readLong("last_finish_install_time",
                    System.currentTimeMillis());
            //recovery_cost_time: costtime abtain from recovery, "SystemProperties.get" to get this value
            String recovery_cost_time = SystemProperties.get("persist.sys.recovery_cost_time");
            //if from_version and recovery_cost_time are avaliable, obj.put recovery_cost_time, else use the recorded install time
            if (fromVersion != null && !fromVersion.equals("") && recovery_cost_time != null && !recovery_cost_time.equals("")){
                // The recovery cost time is sent unchanged as a string and is used only when
                // fromVersion and the property are both non-empty.
                obj.put(UPDATE_TIME, recovery_cost_time);
            }else {
                // Worked example: start 1000 ms and finish 61000 ms give 60, sent as "60". With
                // neither key stored, the two fallback clock reads differ by under a second, so
                // the result is 0 and "0" is sent; a negative difference also sends "0".
                long upgrade_time_s = (finish_time - start_time) / 1000L;
                if (upgrade_time_s > 0L) {
                    obj.put(UPDATE_TIME, String.valueOf(upgrade_time_s));
                } else {
                    obj.put(UPDATE_TIME, "0");
                }
            }


            // The product name may carry the "CloseByCustom_" prefix added by transProductName.
            obj.put(PRODUCT_NAME, transProductName(context));
            obj.put(TIME, System.currentTimeMillis());

            obj.put(ROM_VERSION, DeviceProperty.getRomVersion());

            obj.put(ANDROID_VERSION, CommonUtil.getAndroidVerison());
            obj.put(COLOR_OS_VERSION, CommonUtil.getColorOSVersion());
            //operator
            String operator = CommonUtil.getOperator();
            if (operator != null && !operator.isEmpty()) {
                obj.put(OPERATOR, operator);
            }
            obj.put(TRACK_REGION, CommonUtil.getRegionRemark());
            obj.put(U_REGION, CommonUtil.getSystemOppoRegion());
            obj.put(GUID, CommonUtil.getGUID(context));
            OppoLog.d(TAG, "buildOTAInstallResultRq origin json string = " + obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            OppoLog.e(TAG, "RequestBuilderupgradeResultFeedback JSONException.");
        }
        Request request = null;
        try {
            request = createOtaOkHttpRequest(uri, OTAStrategy.createEncryptJsonObject(obj), context);
        } catch (JSONException e) {
            e.printStackTrace();
            OppoLog.e(TAG, "RequestBuilderqueryOTAUpdate JSONException.");
        }
        return request;
    }


    /**
     * Builds the feedback request for a rooted-device abandoned install. It sends identity,
     * nearmeId, OTA version, region, version and carrier fields with no modules array. The
     * protocol version is "2" in the recruit test environment and "5" otherwise.
     */
    public static Request buildRootAbandInstallFeedbackRq(Context context, String uriString) {
        URI uri = RequestHttpUrl.getHelper().changeUriWithRequestType(uriString, context);
        OppoLog.e(TAG, "RequestBuilderbuildRootAbandInstallFeedbackRq uri = "+ uri.toString());

        JSONObject obj = new JSONObject();
        try{
            if (CommonUtil.isRecruitTestEnv()) {
                obj.put(VERSION, "2");
            } else {
                obj.put(VERSION, "5");
            }


            obj.put(IMEI, CommonUtil.getIMEI(context));
            // Outside Europe nearmeId is read from the status preferences, with a fixed
            // placeholder as the default. In Europe the same placeholder is sent without reading
            // the preference.
            if (!CommonUtil.isEurope()) {
                String nearme_image_id = SharedPrefHelper.getHelper().getStatusSharedPref().readString("nearme_id", "XXXXXXXXXXX");
                obj.put(NEAR_ME_ID, nearme_image_id);
            } else {
                obj.put(NEAR_ME_ID, "XXXXXXXXXXX");
            }
            String otaVersion = CommonUtil.getOtaVersion(context);
            obj.put(OTA_VERSION, otaVersion);
            obj.put(PRODUCT_NAME, transProductName(context));
            obj.put(TIME, System.currentTimeMillis());

            obj.put(TRACK_REGION, CommonUtil.getRegionRemark());
            obj.put(U_REGION, CommonUtil.getSystemOppoRegion());

            obj.put(GUID, CommonUtil.getGUID(context));
            obj.put(ROM_VERSION, DeviceProperty.getRomVersion());
            obj.put(ANDROID_VERSION, CommonUtil.getAndroidVerison());
            obj.put(COLOR_OS_VERSION, CommonUtil.getColorOSVersion());
            obj.put(NV_CARRIER, ExternFunction.getNvCarrier(context));
            obj.put(PART_CARRIER, ExternFunction.getPartCarrier(context));
            OppoLog.d(TAG, "buildRootAbandInatallFeedbackRq origin json string = " + obj.toString());


        } catch (JSONException e) {
            e.printStackTrace();
            OppoLog.e(TAG, "RequestBuilderupgradeResultFeedback JSONException.");
        }
        Request request = null;
        try {
            request = createOtaOkHttpRequest(uri, OTAStrategy.createEncryptJsonObject(obj), context);
        } catch (JSONException e) {
            e.printStackTrace();
            OppoLog.e(TAG, "RequestBuilderqueryOTAUpdate JSONException.");
        }
        return request;
    }

    /**
     * Builds the rights-info query from language, region, GUID, version and carrier fields only,
     * with no package or product data. It returns null if encryption throws.
     */
    public static Request buildQueryRightInfoRq(Context context, String uriString) {
        URI uri = RequestHttpUrl.getHelper().changeUriWithRequestType(uriString, context);
        OppoLog.e(TAG, "RequestBuilderbuildQueryRightInfoRq uri = " + uri.toString());
        JSONObject obj = new JSONObject();
        try{
            if (CommonUtil.isRecruitTestEnv()) {
                obj.put(VERSION, "2");
            } else {
                obj.put(VERSION, "5");
            }
            obj.put(LANGUAGE, CommonUtil.getLocale());
            obj.put(TRACK_REGION, CommonUtil.getRegionRemark());
            obj.put(U_REGION, CommonUtil.getSystemOppoRegion());
            obj.put(GUID, CommonUtil.getGUID(context));
            obj.put(ROM_VERSION, DeviceProperty.getRomVersion());
            obj.put(ANDROID_VERSION, CommonUtil.getAndroidVerison());
            obj.put(COLOR_OS_VERSION, CommonUtil.getColorOSVersion());

            obj.put(NV_CARRIER, ExternFunction.getNvCarrier(context));
            obj.put(PART_CARRIER, ExternFunction.getPartCarrier(context));
            OppoLog.d(TAG, "buildQueryRightInfoRq origin json string = " + obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            OppoLog.e(TAG, "RequestBuilderupgradeResultFeedback JSONException.");
        }
        Request request = null;
        try {
            request = createOtaOkHttpRequest(uri, OTAStrategy.createEncryptJsonObject(obj), context);
        } catch (JSONException e) {
            e.printStackTrace();
            OppoLog.e(TAG, "RequestBuilderqueryOTAUpdate JSONException.");
        }
        return request;
    }

    /**
     * Builds the appointment feedback request. Its fields match the rights-info query, plus
     * otaPrefix and imei, minus language.
     */
    public static Request buildAppointmentFeedbackRq(Context context, String uriString) {
        URI uri = RequestHttpUrl.getHelper().changeUriWithRequestType(uriString, context);
        OppoLog.e(TAG, "RequestBuilderbuildAppointmentFeedbackRq uri = " + uri.toString());
        JSONObject obj = new JSONObject();
        try{
            if (CommonUtil.isRecruitTestEnv()) {
                obj.put(VERSION, "2");
            } else {
                obj.put(VERSION, "5");
            }

            // On an interactive ROM version otaPrefix becomes the device model plus "ROM" (model
            // "ABC" gives "ABCROM"); otherwise it takes CommonUtil.getMobile().
            obj.put(OTA_PREFIX, (CommonUtil.isInteractiveRomVersion() ? (Build.MODEL + "ROM") : CommonUtil.getMobile()));
            obj.put(IMEI, CommonUtil.getIMEI(context));
            obj.put(TRACK_REGION, CommonUtil.getRegionRemark());
            obj.put(U_REGION, CommonUtil.getSystemOppoRegion());
            obj.put(GUID, CommonUtil.getGUID(context));
            obj.put(ROM_VERSION, DeviceProperty.getRomVersion());
            obj.put(ANDROID_VERSION, CommonUtil.getAndroidVerison());
            obj.put(COLOR_OS_VERSION, CommonUtil.getColorOSVersion());

            obj.put(NV_CARRIER, ExternFunction.getNvCarrier(context));
            obj.put(PART_CARRIER, ExternFunction.getPartCarrier(context));
            OppoLog.d(TAG, "buildAppointmentFeedbackRq origin json string = " + obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            OppoLog.e(TAG, "queryOrderApplyResult JSONException.");
        }
        Request request = null;
        try {
            request = createOtaOkHttpRequest(uri, OTAStrategy.createEncryptJsonObject(obj), context);
        } catch (JSONException e) {
            e.printStackTrace();
            OppoLog.e(TAG, "RequestBuilderqueryOTAUpdate JSONException.");
        }
        return request;
    }

    /**
     * Builds the extra-content-info query. The fields match the appointment request plus language,
     * with otaPrefix always taken from CommonUtil.getMobile().
     */
    public static Request buildGetExtContentInfoRq(Context context, String uriString) {
        URI uri = RequestHttpUrl.getHelper().changeUriWithRequestType(uriString, context);
        OppoLog.e(TAG, "RequestBuildergetExtContentInfoRq uri = " +uri.toString());
        JSONObject obj = new JSONObject();
        try{
            if (CommonUtil.isRecruitTestEnv()) {
                obj.put(VERSION, "2");
            } else {
                obj.put(VERSION, "5");
            }

            obj.put(OTA_PREFIX, CommonUtil.getMobile());
            obj.put(IMEI, CommonUtil.getIMEI(context));
            obj.put(LANGUAGE, CommonUtil.getLocale());
            obj.put(TRACK_REGION, CommonUtil.getRegionRemark());
            obj.put(U_REGION, CommonUtil.getSystemOppoRegion());
            obj.put(GUID, CommonUtil.getGUID(context));
            obj.put(ROM_VERSION, DeviceProperty.getRomVersion());
            obj.put(ANDROID_VERSION, CommonUtil.getAndroidVerison());
            obj.put(COLOR_OS_VERSION, CommonUtil.getColorOSVersion());

            obj.put(NV_CARRIER, ExternFunction.getNvCarrier(context));
            obj.put(PART_CARRIER, ExternFunction.getPartCarrier(context));
            OppoLog.d(TAG, "buildGetExtContentInfoRq origin json string = " +obj.toString());
        } catch (JSONException e) {
            // Only a stack trace is printed here, with no log line; the body is still encrypted
            // and sent below.
            e.printStackTrace();
        }
        Request request = null;
        try {
            request = createOtaOkHttpRequest(uri, OTAStrategy.createEncryptJsonObject(obj), context);
        } catch (JSONException e) {
            e.printStackTrace();
            OppoLog.e(TAG, "RequestBuilderqueryOTAUpdate JSONException.");
        }
        return request;
    }


    /**
     * Builds the check for a newly downloaded version. The modules entries come from the stored
     * download record: one entry for newVer and a second for newVerCustom when that is set.
     */
    public static Request buildCheckNewVersionDownRq(Context context, String uriString) {
        URI uri = RequestHttpUrl.getHelper().changeUriWithRequestType(uriString, context);
        OppoLog.e(TAG, "RequestBuilderbuildCheckNewVersionDownRq uri = " +uri.toString());
        JSONObject obj = new JSONObject();
        try{
            if (CommonUtil.isRecruitTestEnv()) {
                obj.put(VERSION, "3");
            } else {
                obj.put(VERSION, "5");
            }

            // The download record is read before the other fields because its newVer and
            // newVerCustom fill the modules array below.
            DownloadInfo downloadInfo = DbHelper.getOTADownloadInfo(context);
            obj.put("prjNum", CommonUtil.getProjectNumber());
            obj.put(TRACK_REGION, CommonUtil.getRegionRemark());
            obj.put(U_REGION, CommonUtil.getSystemOppoRegion());
            obj.put(GUID, CommonUtil.getGUID(context));
            obj.put(ROM_VERSION, DeviceProperty.getRomVersion());
            obj.put(ANDROID_VERSION, CommonUtil.getAndroidVerison());
            obj.put(COLOR_OS_VERSION, CommonUtil.getColorOSVersion());

            //功能，硬件查询渠道
            obj.put(NV_CARRIER, ExternFunction.getNvCarrier(context));
            obj.put(PART_CARRIER, ExternFunction.getPartCarrier(context));

            String newVersion = downloadInfo.newVer;
            JSONArray pkgs = new JSONArray();
            //公共版本
            JSONObject pkg = new JSONObject();
            // A new version containing "custom" is tagged as the custom type. Example:
            // "A_custom_2" gives otaPkgType 2, "A_2" gives 1, and an empty version gives 1.
            boolean public_or_custom = !TextUtils.isEmpty(newVersion) && newVersion.contains("custom");
            pkg.put(OTA_PKG_TYPE, public_or_custom ? OTA_PKG_TYPE_CUSTOM : OTA_PKG_TYPE_PUBLIC);
            pkg.put(VERSION, newVersion);
            pkgs.put(pkg);
            String newVersionCustom = downloadInfo.newVerCustom;
            // A second, custom entry is added only when newVerCustom is non-empty, so modules
            // holds one or two entries.
            if (!TextUtils.isEmpty(newVersionCustom)){
                //私有版本
                JSONObject customPkg = new JSONObject();
                customPkg.put(OTA_PKG_TYPE, OTA_PKG_TYPE_CUSTOM);
                customPkg.put(VERSION, newVersionCustom);
                pkgs.put(customPkg);
            }
            obj.put(MODULE, pkgs);
            OppoLog.d(TAG, "buildCheckNewVersionDownRq origin json string = " +obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request request = null;
        try {
            request = createOtaOkHttpRequest(uri, OTAStrategy.createEncryptJsonObject(obj), context);
        } catch (JSONException e) {
            e.printStackTrace();
            OppoLog.e(TAG, "RequestBuilderqueryOTAUpdate JSONException.");
        }
        return request;
    }

    /**
     * Turns a JSON object into a POST request. The body is obj.toString() with a UTF-8 JSON media
     * type, the user-agent header is added, and the request targets the URI's string form.
     */
    private static Request createOtaOkHttpRequest(URI uri, JSONObject obj, Context context) {
        Request.Builder requestBuilder = new Request.Builder();
        RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                obj.toString()
        );
        // The header has to be added before build(), since the built Request is used as it stands
        // afterwards.
        RequestBuilder.setOkHttpHeader(requestBuilder,context);
        return requestBuilder.url(uri.toString()).post(body).build();
    }
    private static void setOkHttpHeader(Request.Builder requestBuilder, Context context) {
        // Builds the user-agent from the product name property, the Android release, the OS
        // version from CommonUtil and the package version code, joined with "/". Example: "p",
        // "13", "V1" and 5 give "p/13/V1/5".
        String productName = SystemProperties.get("ro.product.name", "");
        String androidVer = Build.VERSION.RELEASE;
        String colorVer = CommonUtil.getColorOSVersion();
        int versionCode = 0;
        try {
            // Looks up the fixed package name given here. If it is not found, versionCode stays 0
            // and the header still gets a value ending in "/0".
            PackageInfo info = context.getPackageManager().getPackageInfo("com.oppo.ota", 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String value = productName + "/" + androidVer + "/" + colorVer + "/" + versionCode;
        requestBuilder.addHeader("user-agent", value);
    }

    /**
     * Maps the build type property to a channel value: "0" returns "0" (weekly test), while any
     * other value, including an empty or missing one, returns "1" (release). The context argument
     * is not read.
     */
    public static String getRequestType(Context context) {
        String value = SystemProperties.get("ro.build.type.version.ota");
        if (REQ_TYPE_WEEKLY_TEST.equals(value)) {
            return REQ_TYPE_WEEKLY_TEST;
        } else {
            return REQ_TYPE_RELEASE;
        }
    }
    /**
     * True only when getRequestType returns "0".
     */
    private static boolean isWeeklyTest(Context context) {
        return REQ_TYPE_WEEKLY_TEST.equals(RequestBuilder.getRequestType(context));
    }

    /**
     * Names the same property string that getRequestType reads as a literal.
     */
    public static final String OTA_TYPE_VERSION = "ro.build.type.version.ota";

    /**
     * Reads the product name property, defaulting to "". When OTAStrategy reports OTA closed by
     * the custom setting, it adds the prefix, so "p" becomes "CloseByCustom_p".
     */
    private static String transProductName(Context context) {
        String productName = SystemProperties.get("ro.product.name", "");
        if (OTAStrategy.isOtaCloseByCustom(context)) {
            productName = "CloseByCustom_" + productName;
        }
        return productName;
    }


}
