/*
 * Turns OTA server replies into values the update code acts on. Each public static method reads an
 * OkHttp ResponseBody as text, passes the outer JSON through OTAStrategy.createDecryptJsonObject,
 * and branches on resultCode: 1 means the payload fields are present, and any other value means a
 * msg field describes the failure. Results come back as int codes, strings, a boolean, or a
 * QueryResponseInfo built from the modules array. Several parsers also save server values into
 * SharedPrefHelper preferences, so callers find those there rather than in the return value. Most
 * parse failures are caught and logged, and the method then returns its default result.
 */
package com.oppo.ota.query;

import android.content.Context;
import android.text.TextUtils;

import com.oppo.ota.db.AbstractSharePref;
import com.oppo.ota.db.SharedPrefHelper;
import com.oppo.ota.strategy.OTAStrategy;
import com.oppo.ota.util.CommonUtil;
import com.oppo.ota.util.OppoLog;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.apache.http.ParseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {
    private static final String TAG = "ResponseParser";

    /**
     * Keys read from the query_ext_content reply; the same strings are reused as the
     * status-preference keys the values are stored under.
     */
    private static final String NEW_OTA_PREFIX = "newOtaPrefix";
    private static final String HARDWARE_VERSION = "hardwareVersion";
    private static final String BIG_VERSION = "bigVersion";

    private static final String ERROR_MSG = "msg";
    private static final String RESULT_CODE = "resultCode";
    private static final String RESULT = "result";
    private static final String RIGHT_POWER = "power";
    private static final String RIGHT_RISK = "risk";
    /**
     * Holds the same string as RESULT, so the appointment status is read from the field that
     * numeric results use.
     */
    private static final String APPOINTMENT_APPLY_RESULT = "result";
    private static final String APPOINTMENT_NEW_COLOROS_INFO_RESULT = "content";
    /**
     * Read only when the update query's resultCode is not 1; the value "black limit" triggers
     * CommonUtil.processBlackLimitNoUpdate.
     */
    private static final String CHECK_FAIL_REASON = "checkFailReason";
    private static final String FAIL_REASON_BLACK_LIMIT = "black limit";

    /**
     * A null body gives -1 without reading anything, so -1 covers both a missing body and the read
     * errors handled in parseFeedbackResultContent.
     */
    public static int parseFeedbackResultResponse(ResponseBody response) {
        int result = -1;
        if (response != null) {
            result = parseFeedbackResultContent(response);
        }
        return result;
    }

    /**
     * Returns the server's result integer when resultCode is 1. It returns 0 when the server
     * rejects the request or the JSON is malformed, and -1 when reading the body throws
     * IOException or IllegalStateException. Example: a decoded object with resultCode 0 and msg
     * "x" yields 0 and logs x.
     */
    private static int parseFeedbackResultContent(ResponseBody response) {
        int result = -1;
        String errorStr = "";
        try {
            // A ResponseBody can be read only once, and each parser here reads it at most once.
            String strResult = response.string();
            JSONObject jsonObject = OTAStrategy.createDecryptJsonObject(new JSONObject(strResult));
            int resultCode = jsonObject.getInt(RESULT_CODE);
            if (resultCode == 1) {
                result = jsonObject.getInt(RESULT);
            } else {
                result = 0;
                errorStr = jsonObject.getString(ERROR_MSG);
            }
        } catch (JSONException e) {
            // A malformed or incomplete reply counts as a rejection (0), not as the -1 used for
            // read errors.
            e.printStackTrace();
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return result;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return result;
        }
        OppoLog.d(TAG, "parseFeedbackResultContent result = " + result + " errorStr = " + errorStr);
        return result;
    }

    /**
     * Returns 0 for a null body, a non-1 resultCode or any exception. Only a successful reply
     * yields the server's result, which is sent as a string and parsed: "1" becomes 1. A
     * non-numeric string throws NumberFormatException, which is caught below and leaves 0.
     */
    public static int parseOTADownloadFeedbackResponse(ResponseBody response) {
        int result = 0;
        if (response == null) {
            OppoLog.e(TAG, "QueryResponseInfo, HttpResponse is null.");
            return result;
        }
        try {
            String strResult = response.string();
            JSONObject jsonObject = OTAStrategy.createDecryptJsonObject(new JSONObject(strResult));
            int resultCode = jsonObject.getInt("resultCode");

            if (resultCode == 1) {
                result = Integer.parseInt(jsonObject.getString("result"));
            } else {
                String errorStr = jsonObject.getString("msg");
                OppoLog.d(TAG, "parseOTAUpdateResponse errorStr = " + errorStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds the update description from the modules array. A module with otaPkgType 1 fills the
     * main-package fields, and one with otaPkgType 2 fills the *Custom fields. Each module is
     * parsed under its own catch, so a JSON error in one module does not discard the rest. Returns
     * null for a null body, or when the main-package name, version and automatic download URL all
     * stayed null.
     */
    public static QueryResponseInfo parseOTAUpdateResponse(Context context, ResponseBody response) {
        if (response == null) {
            OppoLog.e(TAG, "QueryResponseInfo, ResponseBody is null.");
            return null;
        }
        QueryResponseInfo info = new QueryResponseInfo();
        try {
            String strResult = response.string();
            OppoLog.i(TAG, "QueryResponseInfo strResult=" + strResult);
            JSONObject jsonObject =
                    OTAStrategy.createDecryptJsonObject(new JSONObject(strResult));
            int resultCode = jsonObject.getInt("resultCode");
            if (resultCode == 1) {
                JSONArray moduleNodes;
                // set once a module of otaPkgType 1 fails to parse; later modules are then read as the main package
                boolean isForceUpgrade = false;
                // modules is read with getString and then parsed again; org.json's getString turns
                // a nested array into its JSON text, so the value can be either an array or a
                // string holding one.
                moduleNodes = new JSONArray(jsonObject.getString("modules"));
                for (int index = 0; index < moduleNodes.length(); index++) {
                    try {
                        JSONObject manifestNode = moduleNodes.getJSONObject(index);
                        if (manifestNode.getInt("otaPkgType") == 1 || isForceUpgrade) {
                            info.type = manifestNode.getInt("type");
                            info.wipe =
                                    manifestNode.getInt("wipe");
                            info.newVersion = manifestNode.getString("new_version");
                            String romVersion = manifestNode.getString("version_name");
                            // Versions tagged custom lose their last underscore-separated suffix:
                            // "A_custom_B" becomes "A_custom".
                            if (romVersion.contains("custom")) {
                                romVersion = romVersion
                                        .substring(0, romVersion.lastIndexOf("_"));
                            }
                            info.romVersion = romVersion;
                            info.description = manifestNode.getString("description");
                            // patch_size arrives as a string. A non-numeric value throws
                            // NumberFormatException, which the per-module catch does not handle,
                            // so it ends the whole loop through the outer catch.
                            info.size = Long.parseLong(manifestNode.getString("patch_size"));
                            info.name = manifestNode.getString("patch_name");
                            info.autoDownloadUrl = manifestNode.getString("down_url");
                            if (!info.autoDownloadUrl.contains("https:")) {
                                info.autoDownloadUrl = info.autoDownloadUrl
                                        .replace("http:", "https:");
                            }
                            info.userDownloadUrl = manifestNode.getString("active_url");
                            if (!info.userDownloadUrl.contains("https:")) {
                                info.userDownloadUrl = info.userDownloadUrl
                                        .replace("http:", "https:");
                            }
                            info.md5 = manifestNode.getString("patch_md5");
                            info.recommonad = manifestNode.getString("recommend");
                            info.share = manifestNode.getString("share");
                            // extract is optional here and defaults to an empty string, whereas
                            // the type-2 branch requires it through getString.
                            info.latestNews = manifestNode.optString("extract", "");
                            info.silenceUpdate = manifestNode.getInt("silenceUpdate");
                            info.noticeType = manifestNode.getInt("noticeType");
                            info.googlePatchLevel =
                                    manifestNode.getInt("googlePatchLevel");
                            info.needDataSpace =
                                    manifestNode.getLong("needDataSpace");
                            info.osVersion = manifestNode.optString("newColorOSVersion");
                            info.androidVersion = manifestNode.optString("newAndroidVersion");
                            // paramFlag, share and the new-version description are written to
                            // preferences as soon as they are read. They therefore persist even if
                            // a later field of this module throws.
                            int paramFlag = manifestNode.getInt("paramFlag");
                            AbstractSharePref statusPref =
                                    SharedPrefHelper.getHelper().getDefaultSharedPref();
                            statusPref.writePref("param_flag_from_server", paramFlag);
                            statusPref.writePref("share_content", info.share);
                            SharedPrefHelper.getHelper().getToVersionSharedPref().writePref(
                                    "new_version_description_info",
                                    manifestNode.optString("descNew", ""));
                            // The night-update text is stored only when bit 0 of paramFlag is
                            // clear. paramFlag 2 gives 2 & 1 = 0 and writes it; paramFlag 3 gives
                            // 1 and skips it, keeping any previously stored text.
                            if ((paramFlag & 1) != 1) {
                                statusPref.writePref("night_update_content",
                                        manifestNode.optString("nightUpdateContent"));
                            }
                            info.remindType = manifestNode.optInt("reminderType", 0);
                            OppoLog.i(TAG, "remindType=" + info.remindType);
                            // Reminder schedules are read only for reminderType 1. The download
                            // and upgrade sub-objects are each optional, and missing notice or pop
                            // arrays leave those interval fields null.
                            if (info.remindType == 1) {
                                JSONObject remindNode = manifestNode
                                        .optJSONObject("reminderValue");
                                OppoLog.i(TAG, "reminderObject =" + remindNode);
                                if (remindNode != null) {
                                    JSONObject downloadNode = remindNode
                                            .optJSONObject("download");
                                    if (downloadNode != null) {
                                        info.remindDownloadVersion = downloadNode
                                                .optString("version");
                                        info.downloadNoticeInterval = downloadNode
                                                .optJSONArray("notice");
                                        info.downloadDialogInterval = downloadNode
                                                .optJSONArray("pop");
                                    }
                                    JSONObject installNode = remindNode
                                            .optJSONObject("upgrade");
                                    if (installNode != null) {
                                        info.remindInstallVersion = installNode
                                                .optString("version");
                                        info.installNoticeInterval = installNode
                                                .optJSONArray("notice");
                                        info.installDialogInterval = installNode
                                                .optJSONArray("pop");
                                    }
                                }
                            }
                        } else if (manifestNode.getInt("otaPkgType") == 2) {
                            info.newVersionCustom = manifestNode.getString("new_version");
                            info.versionNameCustom = manifestNode.getString("version_name");
                            if (TextUtils.isEmpty(info.description)) {
                                info.description = manifestNode.getString("description");
                            }
                            info.sizeCustom = Long.parseLong(manifestNode.getString("patch_size"));
                            info.nameCustom = manifestNode.getString("patch_name");
                            info.autoDownloadUrlCustom =
                                    manifestNode.getString("down_url");
                            if (!info.autoDownloadUrlCustom.contains("https:")) {
                                info.autoDownloadUrlCustom = info.autoDownloadUrlCustom
                                        .replace("http:",
                                                "https:");
                            }
                            info.userDownloadUrlCustom =
                                    manifestNode.getString("active_url");
                            if (!info.userDownloadUrlCustom.contains("https:")) {
                                info.userDownloadUrlCustom = info.userDownloadUrlCustom
                                        .replace("http:", "https:");
                            }
                            info.md5Custom = manifestNode.getString("patch_md5");
                            if (TextUtils.isEmpty(info.recommonad)) {
                                info.recommonad = manifestNode.getString("recommend");
                            }
                            if (TextUtils.isEmpty(info.share)) {
                                info.share = manifestNode.getString("share");
                            }
                            if (TextUtils.isEmpty(info.latestNews)) {
                                info.latestNews = manifestNode.getString("extract");
                            }
                            info.osVersion = manifestNode.optString("newColorOSVersion");
                            info.androidVersion = manifestNode.optString("newAndroidVersion");
                            info.needDataSpaceCustom =
                                    manifestNode.getLong("needDataSpace");
                        }
                    } catch (JSONException e) {
                        // Only JSONException is handled per module. If the module has no readable
                        // otaPkgType, the getInt below throws again, and the outer catch ends the
                        // loop, skipping any later modules.
                        OppoLog.d(TAG, "json modules error");
                        if (moduleNodes.getJSONObject(index).getInt("otaPkgType") == 1) {
                            isForceUpgrade = true;
                        }
                    }
                }
            } else {
                String errorStr = jsonObject.getString("msg");
                String failReason = jsonObject.optString(CHECK_FAIL_REASON);
                OppoLog.d(TAG, "parseOTAUpdateResponse errorStr = " + errorStr + ", failReason ="
                        + failReason);
                // optString yields an empty string when checkFailReason is absent, and an empty
                // string does not match "black limit".
                if (FAIL_REASON_BLACK_LIMIT.equals(failReason)) {
                    CommonUtil.processBlackLimitNoUpdate(context);
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(info.userDownloadUrlCustom)) {
            // 如果有整包，不做静默和通知提示
            info.silenceUpdate = 0;
            info.noticeType = 0;
        }
        OppoLog.d(TAG, "QueryResponseInfo updatInfo=" + info.toString());
        // A reply that filled none of these three main-package fields counts as a failed check;
        // the *Custom fields are not consulted.
        if (info.name == null && info.newVersion == null && info.autoDownloadUrl == null) {
            OppoLog.d(TAG, "check update error, parseOTAUpdateResponse return null");
            return null;
        }
        return info;
    }

    /**
     * Collects only description, recommend and share. With several modules, the last one that
     * parses sets each field, and a module missing a later key keeps the fields it already set. A
     * non-1 resultCode or a parse failure still returns the new QueryResponseInfo, with none of
     * those fields assigned here.
     */
    public static QueryResponseInfo parseOTADecriptionResponse(ResponseBody response) {
        QueryResponseInfo info = null;
        if (response == null) {
            OppoLog.e(TAG, "QueryResponseInfo, HttpResponse is null.");
            return info;
        }
        info = new QueryResponseInfo();
        try {
            String strResult = response.string();
            JSONObject jsonObject =
                    OTAStrategy.createDecryptJsonObject(new JSONObject(strResult));
            int resultCode = jsonObject.getInt("resultCode");
            if (resultCode == 1) {
                JSONArray moduleNodes = new JSONArray(jsonObject.getString("modules"));
                for (int index = 0; index < moduleNodes.length(); index++) {
                    try {
                        JSONObject manifestNode = moduleNodes.getJSONObject(index);
                        info.description = manifestNode.getString("description");
                        info.recommonad = manifestNode.getString("recommend");
                        info.share = manifestNode.getString("share");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                String errorStr = jsonObject.getString("msg");
                OppoLog.d(TAG, "parseOTADecriptionResponse errorStr = " + errorStr);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Saves the server's risk and power strings under abandon_title and abandon_content in the
     * status preferences. The boolean shows only whether a body was present: with a non-null body,
     * a non-1 resultCode and the caught parse errors still return true.
     */
    public static boolean parseQueryRootInfo(Context context, ResponseBody response) {
        if (response == null) {
            OppoLog.e(TAG, "parseRootFeedbackResponse, HttpResponse is null.");
            return false;
        }
        try {
            String strResult = response.string();
            JSONObject jsonObject =
                    OTAStrategy.createDecryptJsonObject(new JSONObject(strResult));
            int resultCode = jsonObject.getInt(RESULT_CODE);
            if (resultCode == 1) {
                String risk = jsonObject.getString(RIGHT_RISK);
                String power = jsonObject.getString(RIGHT_POWER);
                //mark query result to shareprefrance
                AbstractSharePref mStatusSharedPref =
                        SharedPrefHelper.getHelper().getStatusSharedPref();
                mStatusSharedPref.writePref("abandon_title", risk);
                mStatusSharedPref.writePref("abandon_content", power);
            } else {
                String errorStr = jsonObject.getString(ERROR_MSG);
                OppoLog.d(TAG, "parseQueryRootInfo errorStr = " + errorStr);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Returns -1 for a null body. It returns 0 when the server rejects the request, when parsing
     * fails, or when the command is not reback_abandon. command must be non-null because equals is
     * called on it.
     */
    public static int parseRootFeedbackResponse(Context context,
            ResponseBody response, String command) {
        int result = 0;
        if (response == null) {
            OppoLog.e(TAG, "parseRootFeedbackResponse, ResponseBody is null.");
            return -1;
        }
        try {
            String strResult = response.string();
            JSONObject jsonObject =
                    OTAStrategy.createDecryptJsonObject(new JSONObject(strResult));
            int resultCode = jsonObject.getInt(RESULT_CODE);
            if (resultCode == 1) {
                if (command.equals("reback_abandon")) {
                    result = jsonObject.getInt(RESULT);
                    OppoLog.d(TAG, "parseRootFeedbackResponse result : " + result);
                    AbstractSharePref statusPref =
                            SharedPrefHelper.getHelper().getStatusSharedPref();
                    // A successful reback_abandon reply clears record_install_or_root_result,
                    // whatever the result value.
                    statusPref.remove("record_install_or_root_result");
                    return result;
                }
            } else {
                String errorStr = jsonObject.getString(ERROR_MSG);
                OppoLog.d(TAG, "parseRootFeedbackResponse errorStr = " + errorStr);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Dispatches on command. query_appointment returns the result string; query_ext_content saves
     * three version fields to the status preferences and returns content. Any other command
     * returns null without reading the body. Every failure path also returns null, so null does
     * not distinguish a rejection from a parse error.
     */
    public static String parseAppointmentFeedbackResponse(ResponseBody response, String command,
            Context context) {
        if (response == null) {
            OppoLog.e(TAG, "parseAppointmentFeedbackResponse, HttpResponse is null.");
            return null;
        }
        if (command.equals("query_appointment")) {
            try {
                String strResult = response.string();
                JSONObject jsonObject =
                        OTAStrategy.createDecryptJsonObject(new JSONObject(strResult));
                int resultCode = jsonObject.getInt(RESULT_CODE);
                if (resultCode == 1) {
                    String status = jsonObject.getString(APPOINTMENT_APPLY_RESULT);
                    return status;
                } else {
                    String errorStr = jsonObject.getString(ERROR_MSG);
                    OppoLog.d(TAG, "parseAppointmentFeedbackResponse errorStr = " + errorStr);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        } else if (command.equals("query_ext_content")) {
            try {
                String strResult = response.string();
                JSONObject jsonObject =
                        OTAStrategy.createDecryptJsonObject(new JSONObject(strResult));
                int resultCode = jsonObject.getInt(RESULT_CODE);
                if (resultCode == 1) {
                    String notice = jsonObject.getString(APPOINTMENT_NEW_COLOROS_INFO_RESULT);
                    String newOtaPrefix = jsonObject.getString(NEW_OTA_PREFIX);
                    String hardVersion = jsonObject.getString(HARDWARE_VERSION);
                    String bigVersion = jsonObject.getString(BIG_VERSION);
                    // Values are saved only after all four keys have been read, so a reply missing
                    // any one of them saves nothing.
                    AbstractSharePref statusPref =
                            SharedPrefHelper.getHelper().getStatusSharedPref();
                    statusPref.writePref(NEW_OTA_PREFIX, newOtaPrefix);
                    statusPref.writePref(HARDWARE_VERSION, hardVersion);
                    statusPref.writePref(BIG_VERSION, bigVersion);
                    return notice;
                } else {
                    String errorStr = jsonObject.getString(ERROR_MSG);
                    OppoLog.d(TAG, "parseAppointmentFeedbackResponse errorStr = " + errorStr);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
        return null;
    }

    /**
     * Combines every entry's versionStatus with a bitwise AND starting from 1, so the result is 1
     * only when each status has bit 0 set. Statuses 1, 1, 0 give 0, and an empty results array
     * gives 1. A null body, a non-1 resultCode or any exception gives 0.
     */
    public static int parseCheckNewVersionDownResponse(ResponseBody response) {
        int result = 0;
        if (response == null) {
            OppoLog.e(TAG, "parseCheckNewVersionDownResponse, HttpResponse is null.");
            return result;
        }
        try {
            String strResult = response.string();
            JSONObject jsonObject =
                    OTAStrategy.createDecryptJsonObject(new JSONObject(strResult));
            int resultCode = jsonObject.getInt(RESULT_CODE);
            if (resultCode == 1) {
                JSONArray resultArray = new JSONArray(jsonObject.getString("results"));
                int allStatus = 1;
                for (int index = 0; index < resultArray.length(); index++) {
                    JSONObject resultObject = resultArray.getJSONObject(index);
                    int versionStatus = resultObject.getInt("versionStatus");
                    allStatus &= versionStatus;
                }
                result = allStatus;
            } else {
                String errorStr = jsonObject.getString(ERROR_MSG);
                OppoLog.d(TAG, "parseCheckNewVersionDownResponse errorStr = " + errorStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
