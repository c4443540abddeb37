/*
 * Runs one OTA server query on a background thread and reports the outcome to a Handler as a
 * message code, holding a partial wake lock for at most 20 seconds while it works. The command
 * string picks one of three requests: a version update query, a current-version description query,
 * or a rights query. getQueryUpdateResult holds the OTAApplication.NET_OBJ lock for the whole
 * exchange, executes the request, and turns the HTTP status and the parsed body into an internal
 * result code, which run() then maps to a handler message. For a version query,
 * processOTAQueryResponseData compares the server package with the package recorded in the local
 * database, and either keeps that record (refreshing only silence type, patch level and remind
 * settings) or replaces it through saveOTAUpdateResponse. Download and install remind strategies
 * are stored in the default shared preferences as comma-joined interval lists plus maximum counts.
 */
package com.oppo.ota.query;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;

import com.oppo.ota.OTAApplication;
import com.oppo.ota.db.AbstractSharePref;
import com.oppo.ota.db.DbHelper;
import com.oppo.ota.db.OTADb;
import com.oppo.ota.db.SharedPrefHelper;
import com.oppo.ota.download.DownloadInfo;
import com.oppo.ota.otaTracker.NearmeUpdateUtil;
import com.oppo.ota.strategy.OTAStrategy;
import com.oppo.ota.util.CommonUtil;
import com.oppo.ota.util.FileManager;
import com.oppo.ota.util.OppoLog;
import com.oppo.ota.util.nvutil.ExternFunction;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;

public class QueryOTAUpdateRunnable implements Runnable {
    private static final String TAG = "QueryOTAUpdateRunnable";
    /**
     * Codes returned by processOTAQueryResponseData; getQueryUpdateResult translates them into its
     * own result codes, for example 2 becomes 6, 4 becomes 8, -1 becomes 5 and -2 becomes 9.
     */
    private static final int HAS_NEW_VERSION_UPDATE = 1;
    private static final int HAS_DESCRIPTION_UPDATE = 2;
    private static final int HAS_ROOT_UPDATE = 3;
    private static final int HAS_SAME_VERSION_UPDATE = 4;
    private static final int QUERY_UPDATE_WRONG = -1;
    private static final int QUERY_DESCRIPTION_WRONG = -2;
    private static final int QUERY_OTHERS_WRONG = -3;
    /**
     * Pause in milliseconds taken at the end of run() while the wake lock is still held.
     */
    private static final int THREAD_SLEEP_TIME = 200;
    /**
     * 20000 ms cap passed to the timed acquire, so the wake lock drops by itself even if run()
     * never reaches its release.
     */
    private static final long ACQUIRE_TIMEOUT = 20 * 1000L;
    private final Context mContext;
    private final Handler mHandler;
    /**
     * Expected to be "query_version_update", "query_decription" (spelled as the code compares it)
     * or "find_right"; any other value yields no request and result code 1.
     */
    private String mCommand;
    /**
     * Read once at construction; it becomes the from-version and the old_version column when a new
     * package is saved, and a description is stored only when it is non-null.
     */
    private String mOtaVersion;
    /**
     * Passed on in the state messages for codes 2003 and 2004; when false, a version query is also
     * sent before user setup has completed.
     */
    private boolean mIsAutoUpdate = false;

    public QueryOTAUpdateRunnable(Context context, Handler handler, String command, boolean isAutoUpdate) {
        mContext = context;
        mHandler = handler;
        mCommand = command;
        mOtaVersion = CommonUtil.getOtaVersion(context);
        mIsAutoUpdate = isAutoUpdate;
    }

    /**
     * Holds the wake lock, runs the blocking query, then maps the result code to a message: 2 to
     * 2003, 5 to 2001, 6 and 9 to 2006, 7 to 8002, 8 to 2004. For version queries 3 maps to 2001,
     * 4 to 2005 and 1 to 2007; for description queries any other code maps to 2006. Remaining
     * cases, such as code 10 or 0, send no message at all.
     */
    @Override
    public void run() {
        PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ota_query_zip");
        // Timed acquire; the isHeld check below is needed because the timeout may already have
        // released the lock.
        wakeLock.acquire(ACQUIRE_TIMEOUT);
        // Blocks on the network and may also wait for another query to release the shared lock.
        int resultSaveRes = getQueryUpdateResult(mContext, mCommand);
        if (resultSaveRes == 2) {
            OppoLog.i(TAG, "ota has update info!!");
            Message msg = CommonUtil.createAutoUpdateStateMsg(mHandler, 2003, mIsAutoUpdate);
            mHandler.sendMessage(msg);
        } else if (resultSaveRes == 5) {
            OppoLog.i(TAG, "ota don`t have update info!!");
            Message msg = mHandler.obtainMessage(2001);
            mHandler.sendMessage(msg);
        } else if (resultSaveRes == 6) {
            OppoLog.i(TAG, "ota has new update description info!!");
            Message msg = mHandler.obtainMessage(2006);
            mHandler.sendMessage(msg);
        } else if (resultSaveRes == 9) {
            OppoLog.i(TAG, "ota has none update description info!!");
            SharedPrefHelper.getHelper().getCurrentVersionSharedPref();
            Message msg = mHandler.obtainMessage(2006);
            mHandler.sendMessage(msg);
        } else if (resultSaveRes == 7) {
            OppoLog.i(TAG, "ota has root info!!");
            Message msg = mHandler.obtainMessage(8002);
            mHandler.sendMessage(msg);
        } else if (resultSaveRes == 8) {
            OppoLog.i(TAG, "ota has same new version!");
            Message msg = CommonUtil.createAutoUpdateStateMsg(mHandler, 2004, mIsAutoUpdate);
            mHandler.sendMessage(msg);
        } else if (mCommand.equals("query_version_update") && resultSaveRes == 3) {
            OppoLog.i(TAG, "ota update version status code is not 200, default no update");
            Message msg = mHandler.obtainMessage(2001);
            mHandler.sendMessage(msg);
        } else if (mCommand.equals("query_version_update") && resultSaveRes == 4) {
            OppoLog.i(TAG, "ota update version status code is not 200, the server has error");
            Message msg = mHandler.obtainMessage(2005);
            mHandler.sendMessage(msg);
        } else if (mCommand.equals("query_version_update") && resultSaveRes == 1) {
            OppoLog.i(TAG, "ota update version response is null, the query response is null");
            Message msg = mHandler.obtainMessage(2007);
            mHandler.sendMessage(msg);
        } else if (mCommand.equals("query_decription")) {
            OppoLog.i(TAG, "ota update description status code is not 200, default none");
            SharedPrefHelper.getHelper().getCurrentVersionSharedPref();
            Message msg = mHandler.obtainMessage(2006);
            mHandler.sendMessage(msg);
        }
        // Waits 200 ms with the wake lock held; an interrupt is only printed and the release below
        // still runs.
        try {
            Thread.sleep(THREAD_SLEEP_TIME);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Guarded release, because a second release after the 20 s timeout has already dropped the
        // lock would throw.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Returns 0 for an unmapped HTTP status, 1 when no request or no response exists, 3 for
     * no-content or client statuses, 4 for server errors, and 2 or 5 to 10 from the parsed body.
     * The whole exchange runs inside the NET_OBJ lock, so runnables sharing that lock query one at
     * a time.
     */
    private int getQueryUpdateResult(Context context, String command) {
        synchronized (OTAApplication.NET_OBJ) {
            Response response = null;
            int result = 0;
            try {
                Request request = null;
                switch (command) {
                case "query_version_update":
                    request = RequestBuilder.buildQueryOTAUpdateRq(context, 
                                                                    "Query_Update");
                    break;
                case "query_decription":
                    request = RequestBuilder.buildQueryOTADecriptionRq(context, 
                                                                    "Query_Description");
                    break;
                case "find_right":
                    request = RequestBuilder.buildQueryRightInfoRq(mContext, 
                                                                    "Find_Rights");
                    break;
                default:
                    break;
                }
                // Returning here leaves the synchronized block early, and no response exists yet
                // that would need closing.
                if (request == null) {
                    OppoLog.i(TAG, "QueryOTAUpdateRunnable QueryOTAUpdateRunnable request is null");
                    return 1;
                }
                
                // The call is made only when Settings.Secure USER_SETUP_COMPLETE reads 1, or for a
                // version query started manually; otherwise response stays null and the result
                // becomes 1.
                if (Settings.Secure.getInt(mContext.getContentResolver(), 
                                    Settings.Secure.USER_SETUP_COMPLETE, 0) == 1 || 
                                    (!mIsAutoUpdate && "query_version_update".equals(command))) {
                    response = OTAApplication.getsOkHttpClient().newCall(request).execute();
                }
                // Reports the URL scheme of every built version request, even when no call was
                // made; it is skipped only when execute throws first.
                if ("query_version_update".equals(command)) {
                    uploadHttpType(context, request);
                }
            } catch (Exception e) {
                OppoLog.e(TAG, "" + e);
            }

            if (response == null) {
                OppoLog.i(TAG, "QueryOTAUpdateRunnable QueryOTAUpdateRunnable response is null");
                result = 1;
            } else {
                ResponseBody body = response.body();
                int code = response.code();
                OppoLog.i(TAG, "QueryOTAHttpTask response state is " + code);
                switch (code) {
                case 200:
                    // Maps body outcomes: 1 to 2, 2 to 6, 3 to 7, 4 to 8, -1 to 5, -2 to 9, -3 to
                    // 10. For example, a saved description returns 2, becomes 6, and run() sends
                    // 2006.
                    int resultSaveRes = processOTAQueryResponseData(body, command);
                    if (resultSaveRes == 1) {
                        result = 2;
                    } else if (resultSaveRes == 2) {
                        result = 6;
                    } else if (resultSaveRes == 3) {
                        result = 7;
                    } else if (resultSaveRes == 4) {
                        result = 8;
                    } else if (resultSaveRes == QUERY_UPDATE_WRONG) {
                        result = 5;
                    } else if (resultSaveRes == QUERY_DESCRIPTION_WRONG) {
                        result = 9;
                    } else if (resultSaveRes == QUERY_OTHERS_WRONG) {
                        result = 10;
                    }
                    break;
                // 204, 304, 403 and 404 all give 3, which run() reports as no update for a version
                // query.
                case 204:
                case 403:
                case 404:
                case 304:
                    result = 3;
                    break;
                // 5xx statuses give 4, reported by run() as a server error for a version query.
                case 500:
                case 501:
                case 502:
                case 503:
                case 504:
                    result = 4;
                    break;
                // Any other status, for example 302 or 400, leaves result at 0.
                default:
                    break;
                }
            }
            // Closing happens after processOTAQueryResponseData has finished with the body, and on
            // every path that reaches this point, whatever the status.
            if (response != null) {
                response.close();
            }
            return result;
        }
    }

    /**
     * Deletes the stored OTA record and its file when a version query finds no update but the
     * local status is 1 or higher.
     */
    private void processNoUpdateStatus(String command) {
        int status = DbHelper.getOTAUpdateStatus(mContext);
        if (command.equals("query_version_update") && status >= 1) {
            OppoLog.d(TAG, "no update, but has data in local, so clear the data!!!");
            DbHelper.deleteOTAItem(mContext);
            FileManager.deleteOTAFile(mContext);
        }
    }

    /**
     * Parses the body for the given command and returns one of the codes declared at the top, or 1
     * when a new package record was saved. A null body gives the command's own failure code.
     */
    private int processOTAQueryResponseData(ResponseBody body, String command) {
        if (command.equals("query_version_update")) {
            if (body == null) {
                return QUERY_UPDATE_WRONG;
            }
            QueryResponseInfo updataResInfo = ResponseParser.parseOTAUpdateResponse(mContext, body);
            if (updataResInfo != null) {
                // On devices with the sell-mode feature, a stored record whose Android version
                // differs from the local one is removed, and a package whose Android version
                // differs from the local one is refused.
                if (mContext.getPackageManager().hasSystemFeature("oppo.specialversion.exp.sellmode")) {
                    String oldName = DbHelper.getOTAUpdateName(mContext);
                    String oldVersion = DbHelper.getNewAndroidVersionInfo(mContext);
                    String newName = updataResInfo.androidVersion;
                    String localVersion = CommonUtil.getAndroidVerison();
                    // Both stored values must be non-empty; spaces are stripped from the stored
                    // version before comparing, so a stored "1 1" matches a local "11".
                    if (!TextUtils.isEmpty(oldName) && !TextUtils.isEmpty(oldVersion)) {
                        OppoLog.d(TAG, "OTADb have version: " + oldName + " + " + oldVersion);
                        if (!localVersion.equals(oldVersion.replace(" ", ""))) {
                            OppoLog.i(TAG, "OTADb is already have version, we should delete it at Sellmode!");
                            DbHelper.deleteOTAItem(mContext);
                            FileManager.deleteOTAFile(mContext);
                        }
                    }
                    if (!TextUtils.isEmpty(newName)) {
                        OppoLog.d(TAG, "sellmode update version: " + newName + "   sellmode local version: " + localVersion);
                        // A mismatch returns -2, which becomes 9 and message 2006, so nothing
                        // about this package is saved.
                        if (!localVersion.equals(newName.replace(" ", ""))) {
                            OppoLog.i(TAG, "version is not same, forbid update!");
                            return QUERY_DESCRIPTION_WRONG;
                        }
                    }
                }
                // When CommonUtil.isServiceOut() holds, the package is treated as non-silent
                // before any comparison or save below.
                if (CommonUtil.isServiceOut()) {
                    OppoLog.d(TAG, "service out, reset update type");
                    updataResInfo.silenceUpdate = 0;
                }
                AbstractSharePref statusSharedPref = SharedPrefHelper.getHelper().getStatusSharedPref();
                boolean rootState = statusSharedPref.readBoolean("ota_system_root_state", false);
                // On a rooted device, a silent package whose notice type lacks bit 1 gets that bit
                // set; for example notice type 5 (binary 101) becomes 7 (binary 111).
                if (rootState && updataResInfo.silenceUpdate == 1
                        && (updataResInfo.noticeType & 0x02) != 0x02) {
                    OppoLog.d(TAG, "root: " + rootState + " silenceUpdate: " + updataResInfo.silenceUpdate + " noticeType: " + updataResInfo.noticeType);
                    updataResInfo.noticeType |= (0x1 << 1);
                }

                // An empty stored name skips both comparisons, and the package is saved as new.
                DownloadInfo downloadInfo = DbHelper.getOTADownloadInfo(mContext);
                String lastName = downloadInfo.name;
                if (!TextUtils.isEmpty(lastName)) {
                    OppoLog.d(TAG, "database record ota pkg name is :" + lastName + " query name is :" + updataResInfo.name);
                    if (lastName.equals(updataResInfo.name)) {
                        // silenceResult[0] is the stored silence flag and silenceResult[1] the
                        // stored notice type. They are rewritten when silence switches either way,
                        // or when it stays 1 but the notice type changed, for example stored {1,
                        // 4} and server notice type 6.
                        int[] silenceResult = DbHelper.getOTASilenceUpdate(mContext);

                        // the same package switched its silence update type or notice type
                        if((silenceResult[0] == 0 &&updataResInfo.silenceUpdate == 1)||(silenceResult[0] == 1 && updataResInfo.silenceUpdate == 0) 
                          || (silenceResult[0] == 1 && updataResInfo.silenceUpdate == 1 && updataResInfo.noticeType != silenceResult[1])) {
                            OppoLog.d(TAG, "same version change between silence update and no silence update!");
                            int[] result = { updataResInfo.silenceUpdate , updataResInfo.noticeType };
                            DbHelper.setOTASilenceUpdate(mContext, result);
                            // The global silent-install alarm is set only for a silent package
                            // with stored status 6 or higher, and only when notice type bit 6
                            // (0x40) is set or the device is not PIN-locked.
                            if (updataResInfo.silenceUpdate == 1 && DbHelper.getOTAUpdateStatus(mContext) >= 6
                                    && (((updataResInfo.noticeType & (0x1 << 6)) == (0x1 << 6)) || !CommonUtil.isPinLocked(mContext))) {
                                OTAStrategy.setGlobalAutoSilenceInstallAlarm(mContext);
                            }
                        }

                        // patchResult[1] holds the stored patch level; it is overwritten only when
                        // the server reports a different one.
                        int[] patchResult = DbHelper.getOtaUpdateStatusAndPatchLevel(mContext);
                        if (patchResult[1] != updataResInfo.googlePatchLevel) {
                            DbHelper.setOtaPatchLevel(mContext,updataResInfo.googlePatchLevel);
                        }

                        // The record is kept and 4 returned when the stored custom name is empty
                        // or the literal "NULL", or when the server sends a custom name.
                        // Otherwise, for example stored "X" and server empty, control falls
                        // through and the record is replaced.
                        if (TextUtils.isEmpty(downloadInfo.nameCustom) || downloadInfo.nameCustom.equals("NULL") || !TextUtils.isEmpty(updataResInfo.nameCustom)){
                            updateRemoteRemindStrategy(updataResInfo, false);
                            AbstractSharePref sharePref = SharedPrefHelper.getHelper().getDefaultSharedPref();
                            sharePref.writePref("ota_new_version_descripstion", updataResInfo.description);
                            sharePref.writePref("ota_new_version_news", updataResInfo.latestNews);
                            return HAS_SAME_VERSION_UPDATE;
                        }
                    } else {
                        // info[0] is the stored status and info[1] the package type. A different
                        // package name is still kept when its newVersion equals the stored one,
                        // the type is 1 and the status is at least 1.
                        int[] info = DbHelper.getOTAPackageTypeAndStatus(mContext);
                        boolean isSameVersion = updataResInfo.newVersion.equals(downloadInfo.newVer);
                        boolean isHasAllType = ((info[1] == 1) && (info[0] >= 1)) ? true : false;
                        OppoLog.d(TAG, "updataResInfo.newVersion: " + updataResInfo.newVersion + " downloadInfo.newVer: " + downloadInfo.newVer);
                        OppoLog.d(TAG, "isSameVersion: " + isSameVersion + " isHasAllType: " + isHasAllType);
                        if (isSameVersion && isHasAllType) {
                            OppoLog.d(TAG, "the system has find a all type package, we keep the status");
                            updateRemoteRemindStrategy(updataResInfo, false);
                            return HAS_SAME_VERSION_UPDATE;
                        }
                    }
                }
                // Full replacement: clear and save, reset reminds as for a new version, then
                // return 1, which becomes 2 and message 2003.
                saveOTAUpdateResponse(updataResInfo);
                updateRemoteRemindStrategy(updataResInfo, true);
                return 1;
            } else {
                OppoLog.e(TAG, "updataResInfo is null");
                return QUERY_UPDATE_WRONG;
            }
        } else if (command.equals("query_decription")) {
            if (body == null) {
                return QUERY_DESCRIPTION_WRONG;
            }
            QueryResponseInfo updataResInfo = ResponseParser.parseOTADecriptionResponse(body);
            if (updataResInfo != null) {
                // The result is 2 when the description was stored, otherwise -2.
                return saveOTACurrentVersionDescriptionResponse(updataResInfo);
            } else {
                OppoLog.e(TAG, "updataResInfo is null");
                return QUERY_DESCRIPTION_WRONG;
            }
        } else if (command.equals("find_right")) {
            if (null == body) {
                return QUERY_OTHERS_WRONG;
            }

            if (ResponseParser.parseQueryRootInfo(mContext, body)) {
                return HAS_ROOT_UPDATE;
            }
        }

        // Reached after a failed rights parse, or for any command not matched above.
        return QUERY_OTHERS_WRONG;
    }

    /**
     * Stores the description in the current-version preferences only when it is non-empty and
     * mOtaVersion is non-null; otherwise it returns -2 and writes nothing.
     */
    private int saveOTACurrentVersionDescriptionResponse(QueryResponseInfo responseInfo) {
        if (responseInfo == null) {
            return QUERY_DESCRIPTION_WRONG;
        }
        if (TextUtils.isEmpty(responseInfo.description)) {
            return QUERY_DESCRIPTION_WRONG;
        }
        AbstractSharePref sharePref = SharedPrefHelper.getHelper().getCurrentVersionSharedPref();
        if (mOtaVersion != null) {
            sharePref.writePref("current_version_description_info", responseInfo.description);
            return HAS_DESCRIPTION_UPDATE;
        }
        return QUERY_DESCRIPTION_WRONG;
    }

    /**
     * OTAStrategy.clearOtaData runs first, so older OTA data is cleared before any new value is
     * written. Name, news and description then go to the default preferences, from and to versions
     * go by package type, and one database row is added.
     */
    private void saveOTAUpdateResponse(QueryResponseInfo responseInfo) {
        OppoLog.i(TAG, "saveOTAUpdateResponse: " + responseInfo.toString());
        OTAStrategy.clearOtaData(mContext);
        AbstractSharePref curVerSharedPref = SharedPrefHelper.getHelper().getCurrentVersionSharedPref();
        AbstractSharePref toVerSharedPref = SharedPrefHelper.getHelper().getToVersionSharedPref();
        AbstractSharePref sharePref = SharedPrefHelper.getHelper().getDefaultSharedPref();

        sharePref.writePref("ota_update_name", responseInfo.name);
        sharePref.writePref("ota_new_version_news", responseInfo.latestNews);
        sharePref.writePref("ota_new_version_descripstion", responseInfo.description);
        // The success flag for double packages is removed so that it does not carry over to the
        // new package.
        sharePref.remove("double_package_public_success");
        
        // A non-empty custom new version marks a double package and records both public and custom
        // from/to versions. A newVersion containing "custom" records only the custom pair.
        // Otherwise only the public pair is kept and the custom keys are removed.
        if (!TextUtils.isEmpty(responseInfo.newVersionCustom)) {
            sharePref.writePref("ota_upgrade_package_type", "double_package");
            curVerSharedPref.writePref("ota_from_version", mOtaVersion);
            toVerSharedPref.writePref("ota_to_version", responseInfo.newVersion);
            curVerSharedPref.writePref("ota_from_version_custom", CommonUtil.getOtaCustomVersion());
            toVerSharedPref.writePref("ota_to_version_custom", responseInfo.newVersionCustom);
        } else if (responseInfo.newVersion.contains("custom")) {
            sharePref.writePref("ota_upgrade_package_type", "single_custom");
            curVerSharedPref.writePref("ota_from_version_custom", CommonUtil.getOtaCustomVersion());
            toVerSharedPref.writePref("ota_to_version_custom", responseInfo.newVersion);
        } else {
            sharePref.writePref("ota_upgrade_package_type", "single_public");
            curVerSharedPref.writePref("ota_from_version", mOtaVersion);
            toVerSharedPref.writePref("ota_to_version", responseInfo.newVersion);
            curVerSharedPref.remove("ota_from_version_custom");
            toVerSharedPref.remove("ota_to_version_custom");
        }

        // Column values come from the response, except old_version and old_version_custom, which
        // come from the device. url takes the auto-download URL, active_url takes the
        // user-download URL, and ota_status starts at 1.
        ContentValues values = new ContentValues();
        values.put("name", responseInfo.name);
        values.put("type", responseInfo.type);
        values.put("old_version", mOtaVersion);
        values.put("new_version", responseInfo.newVersion);
        values.put("size", responseInfo.size);
        values.put("md5", responseInfo.md5);
        values.put("url", responseInfo.autoDownloadUrl);
        values.put("active_url", responseInfo.userDownloadUrl);
        values.put("rom_version", responseInfo.romVersion);
        values.put("description", responseInfo.description);
        values.put("recommend", responseInfo.recommonad);
        values.put("share", responseInfo.share);
        values.put("ota_status", 1);
        values.put("latestNews", responseInfo.latestNews);
        values.put("silence_update", responseInfo.silenceUpdate);
        values.put("notice_type", responseInfo.noticeType);
        values.put("google_patch_level", responseInfo.googlePatchLevel);
        values.put("needDataSpace", responseInfo.needDataSpace);

        // custom info for double pkg design
        values.put("name_custom", responseInfo.nameCustom);
        values.put("md5_custom", responseInfo.md5Custom);
        values.put("new_version_custom", responseInfo.newVersionCustom);
        values.put("rom_version_custom", responseInfo.versionNameCustom);
        values.put("url_custom", responseInfo.autoDownloadUrlCustom);
        values.put("active_url_custom", responseInfo.userDownloadUrlCustom);
        values.put("size_custom", responseInfo.sizeCustom);
        values.put("needDataSpace_custom", responseInfo.needDataSpaceCustom);
        values.put("old_version_custom", CommonUtil.getOtaCustomVersion());

        // android_version & os_version
        values.put("os_version", responseInfo.osVersion);
        values.put("android_version", responseInfo.androidVersion);
        OppoLog.d(TAG, "values.put + osVersion_androidVersion");
        // The row is written through DbHelper to the patch table URI.
        DbHelper.addOTAUpdateInfo(mContext, OTADb.PatchColumns.CONTENT_URI, values);
    }

    /**
     * Writes device, region, carrier and server values as key=value lines, one per line, into a
     * file under /data/oppo/coloros/recovery. An empty product name or operator is written as
     * "NULL", and the last line has no line separator.
     */
    @SuppressWarnings("unused")
    private void writeInfoFileForRecovery() {
        String imei = CommonUtil.getIMEI(mContext);
        String productName = SystemProperties.get("ro.product.name", "");
        productName = ("".equals(productName)) ? "NULL" : productName;
        String operator = CommonUtil.getOperator();
        operator = ("".equals(operator)) ? "NULL" : operator;
        String postUrl = RequestHttpUrl.getHelper().getPostDomainForRecovery(mContext);
        String trackRegion = CommonUtil.getRegionRemark();
        String uRegion = CommonUtil.getSystemOppoRegion();
        String nvCarrier = ExternFunction.getNvCarrier(mContext);
        String partCarrier = ExternFunction.getPartCarrier(mContext);
        String prjNum = CommonUtil.getProjectNumber();

        // The mkdirs result is not checked; if the directory is still missing, the FileWriter
        // constructor throws and the exception is only printed.
        File file_dir = new File("/data/oppo/coloros/recovery");
        if (!file_dir.exists()) {
            file_dir.mkdirs();
        }
        File file = new File(file_dir, "file");

        OppoLog.d(TAG, "write for recovery: imei=" + imei + ", productName=" + productName + ", operator=" + operator + ", postUrl=" + postUrl + ", trackRegion=" + trackRegion + ", uRegion=" + uRegion + ", nvCarrier=" + nvCarrier + ", partCarrier=" + partCarrier + ", prjNum=" + prjNum);

        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(file);
            fileWriter.write("id=" + imei + System.lineSeparator());
            fileWriter.write("ro.product.name=" + productName + System.lineSeparator());
            fileWriter.write("ro.oppo.operator=" + operator + System.lineSeparator());
            fileWriter.write("url=" + postUrl + System.lineSeparator());
            fileWriter.write("ro.oppo.regionmark=" + trackRegion + System.lineSeparator());
            fileWriter.write("persist.sys.oppo.region=" + uRegion + System.lineSeparator());
            fileWriter.write("nv_carrier=" + nvCarrier + System.lineSeparator());
            fileWriter.write("part_carrier=" + partCarrier + System.lineSeparator());
            fileWriter.write("prjNum=" + prjNum);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The close is in finally, so the writer is closed even when a write fails partway.
            try {
                if (fileWriter != null) {
                    fileWriter.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends "0" for a URL starting with "http:", "1" for "https:", and "-1" for any other scheme,
     * together with the full URL, through NearmeUpdateUtil.
     */
    public static void uploadHttpType(Context context, Request request) {
        if (request != null && request.url() != null) {
            String realUrl = request.url().toString();
            OppoLog.d(TAG, "real url=" + realUrl);
            if (realUrl != null) {
                String httpType = realUrl.startsWith("http:") ? "0" : (realUrl.startsWith("https:") ? "1" : "-1");
                NearmeUpdateUtil.sendNearmeOtaHttpType(context, realUrl, httpType);
            }
        }
    }

    /**
     * With newVersion true, all download and install notify caches and remind versions are reset,
     * then remindType applies: -1 disables reminds, 0 enables them, 1 enables them and saves both
     * strategies. With newVersion false, existing counters are kept unless the server version or
     * type calls for a change. Other remindType values change nothing beyond the reset.
     */
    private void updateRemoteRemindStrategy(QueryResponseInfo responseInfo, boolean newVersion) {
        if (mContext == null || responseInfo == null) {
            return;
        }
        OppoLog.d(TAG, "updateRemoteRemindStrategy newVersion = " + newVersion + ", responseInfo.remindType = " + responseInfo.remindType);
        if (newVersion) {
            OTAStrategy.clearDownloadNotifyCache(mContext);
            OTAStrategy.clearDownloadNotifyFromServer(mContext);
            OTAStrategy.clearInstallNotifyCache();
            OTAStrategy.clearInstallNotifyFromServer(mContext);
            OTAStrategy.clearDownloadAndInstallRemindVersion(mContext);
            if (responseInfo.remindType == -1) {
                OTAStrategy.setDisableDownloadAndInstallRemind(mContext);
            } else if (responseInfo.remindType == 0) {
                OTAStrategy.clearDisableDownloadAndInstallRemind(mContext);
            } else if (responseInfo.remindType == 1) {
                OTAStrategy.clearDisableDownloadAndInstallRemind(mContext);
                saveDownloadRemindStrategy(responseInfo.remindDownloadVersion, responseInfo.downloadNoticeInterval, responseInfo.downloadDialogInterval);
                saveInstallRemindStrategy(responseInfo.remindInstallVersion, responseInfo.installNoticeInterval, responseInfo.installDialogInterval);
            }
        } else {
            // Disabling for the same package clears the same caches as a new version before
            // setting the disable flag.
            if (responseInfo.remindType == -1) {
                OTAStrategy.clearDownloadNotifyCache(mContext);
                OTAStrategy.clearDownloadNotifyFromServer(mContext);
                OTAStrategy.clearInstallNotifyCache();
                OTAStrategy.clearInstallNotifyFromServer(mContext);
                OTAStrategy.clearDownloadAndInstallRemindVersion(mContext);
                OTAStrategy.setDisableDownloadAndInstallRemind(mContext);
            } else if (responseInfo.remindType == 0) {
                // clear
                OTAStrategy.clearDisableDownloadAndInstallRemind(mContext);
                // Type 0 drops any server-set remind version. A shown count above 1 is set back to
                // 1 with its last time set to now, so a count of 3 becomes 1; the server-driven
                // notify state is then cleared.
                AbstractSharePref strategySharedPref = SharedPrefHelper.getHelper().getDefaultSharedPref();
                String localNoticeDownloadVersion = strategySharedPref.readString("key_download_remind_version");
                if (!TextUtils.isEmpty(localNoticeDownloadVersion)) {
                    strategySharedPref.remove("key_download_remind_version");
                    int showDownloadNotifyCount = strategySharedPref.readInt("key_show_download_notify_count", 0);
                    if (showDownloadNotifyCount > 1) {
                        strategySharedPref.writePref("key_last_show_download_notify_time", System.currentTimeMillis());
                        strategySharedPref.writePref("key_show_download_notify_count", 1);
                    }
                    OTAStrategy.clearDownloadNotifyFromServer(mContext);
                }
                String localNoticeInstallVersion = strategySharedPref.readString("key_install_remind_version");
                if (!TextUtils.isEmpty(localNoticeInstallVersion)) {
                    strategySharedPref.remove("key_install_remind_version");
                    // The delay alarm is checked against the current install count before that
                    // count is reset below.
                    if (OTAStrategy.reachInstallNotifyMaxCount(mContext)) {
                        OTAStrategy.setInstallDelayTimeAlarm(mContext);
                    }
                    int showInstallNotifyCount = strategySharedPref.readInt("key_install_notify_count", 0);
                    if (showInstallNotifyCount > 1) {
                        strategySharedPref.writePref("key_last_install_notify_time", System.currentTimeMillis());
                        strategySharedPref.writePref("key_install_notify_count", 1);
                    }
                    int showInstallDialogCount = strategySharedPref.readInt("key_show_install_dialog_count", 0);
                    if (showInstallDialogCount > 1) {
                        strategySharedPref.writePref("key_last_show_install_dialog_time", System.currentTimeMillis());
                        strategySharedPref.writePref("key_show_install_dialog_count", 1);
                    }
                    OTAStrategy.clearInstallNotifyFromServer(mContext);
                }
            } else if (responseInfo.remindType == 1) {
                // With type 1, each strategy is replaced only when the server version is non-empty
                // and differs from the stored one. For example, stored "V1" and server "V2" resets
                // counts and saves; server "V1" leaves everything as it is.
                OTAStrategy.clearDisableDownloadAndInstallRemind(mContext);
                AbstractSharePref strategySharedPref = SharedPrefHelper.getHelper().getDefaultSharedPref();
                String localDownloadVersion = strategySharedPref.readString("key_download_remind_version");
                OppoLog.d(TAG, "updateRemoteRemindStrategy localDownloadVersion = " + localDownloadVersion + ", responseInfo.remindDownloadVersion = " + responseInfo.remindDownloadVersion);
                if (!TextUtils.isEmpty(responseInfo.remindDownloadVersion) && !responseInfo.remindDownloadVersion.equals(localDownloadVersion)) {
                    OppoLog.d(TAG, "updateRemoteRemindStrategy responseInfo.downloadNoticeInterval = " + responseInfo.downloadNoticeInterval + ", responseInfo.downloadDialogInterval = " + responseInfo.downloadDialogInterval);
                    int showDownloadNotifyCount = strategySharedPref.readInt("key_show_download_notify_count", 0);
                    if (showDownloadNotifyCount > 1) {
                        strategySharedPref.writePref("key_last_show_download_notify_time", System.currentTimeMillis());
                        strategySharedPref.writePref("key_show_download_notify_count", 1);
                    }
                    saveDownloadRemindStrategy(responseInfo.remindDownloadVersion, responseInfo.downloadNoticeInterval, responseInfo.downloadDialogInterval);
                }
                String localInstallVersion = strategySharedPref.readString("key_install_remind_version");
                OppoLog.d(TAG, "updateRemoteRemindStrategy localInstallVersion = " + localInstallVersion + ", responseInfo.remindInstallVersion = " + responseInfo.remindInstallVersion);
                // Same rule for install reminds; when the versions differ, the max-count check and
                // the alarm come before the count reset.
                if (!TextUtils.isEmpty(responseInfo.remindInstallVersion) && !responseInfo.remindInstallVersion.equals(localInstallVersion)) {
                    OppoLog.d(TAG, "updateRemoteRemindStrategy responseInfo.installNoticeInterval = " + responseInfo.installNoticeInterval + ", responseInfo.installDialogInterval = " + responseInfo.installDialogInterval);
                    if (OTAStrategy.reachInstallNotifyMaxCount(mContext)) {
                        OTAStrategy.setInstallDelayTimeAlarm(mContext);
                    }
                    int showInstallNotifyCount = strategySharedPref.readInt("key_install_notify_count", 0);
                    if (showInstallNotifyCount > 1) {
                        strategySharedPref.writePref("key_last_install_notify_time", System.currentTimeMillis());
                        strategySharedPref.writePref("key_install_notify_count", 1);
                    }
                    int showInstallDialogCount = strategySharedPref.readInt("key_show_install_dialog_count", 0);
                    if (showInstallDialogCount > 1) {
                        strategySharedPref.writePref("key_last_show_install_dialog_time", System.currentTimeMillis());
                        strategySharedPref.writePref("key_show_install_dialog_count", 1);
                    }
                    saveInstallRemindStrategy(responseInfo.remindInstallVersion, responseInfo.installNoticeInterval, responseInfo.installDialogInterval);
                }
            }
        }
    }

    /**
     * Does nothing for an empty version. With notice [60,120] and dialog [240], the notification
     * count is 3 (two intervals plus one), the interval string is "60,120,240", and the max count
     * is 4. An empty joined string gives a count of 0.
     */
    private void saveDownloadRemindStrategy(String remindVersion, JSONArray downloadNoticeInterval, JSONArray downloadDialogInterval) {
        if (TextUtils.isEmpty(remindVersion)) {
            return;
        }
        AbstractSharePref strategySharedPref = SharedPrefHelper.getHelper().getDefaultSharedPref();
        String downloadNoticeIntervals = jsonArrayToIntervals(downloadNoticeInterval, null);
        strategySharedPref.writePref("upgrade_show_download_notification_count", TextUtils.isEmpty(downloadNoticeIntervals) ? 0 : (getJsonArraySize(downloadNoticeInterval) + 1));
        String downloadAllIntervals = jsonArrayToIntervals(downloadNoticeInterval, downloadDialogInterval);
        strategySharedPref.writePref("upgrade_show_download_notify_time_interval", downloadAllIntervals);
        strategySharedPref.writePref("upgrade_show_download_notify_max_count", TextUtils.isEmpty(downloadAllIntervals) ? 0 : (getJsonArraySize(downloadNoticeInterval) + 1 + getJsonArraySize(downloadDialogInterval)));
        OppoLog.d(TAG, "saveDownloadRemindStrategy downloadNoticeIntervals = " + downloadNoticeIntervals + ", downloadAllIntervals = " + downloadAllIntervals + ", version =" + remindVersion);
        // The remind version is written last; the same-package path compares it to decide whether
        // the server strategy changed.
        strategySharedPref.writePref("key_download_remind_version", remindVersion);
    }

    /**
     * Notice and dialog intervals are stored separately, each with a max count of its length plus
     * one. For example, notice [30] gives "30" and 2, while a null dialog array gives "" and 0.
     */
    private void saveInstallRemindStrategy(String remindVersion, JSONArray installNoticeInterval, JSONArray installDialogInterval) {
        if (TextUtils.isEmpty(remindVersion)) {
            return;
        }
        AbstractSharePref strategySharedPref = SharedPrefHelper.getHelper().getDefaultSharedPref();
        String installNoticeIntervals = jsonArrayToIntervals(installNoticeInterval, null);
        strategySharedPref.writePref("upgrade_install_notify_time_interval", installNoticeIntervals);
        strategySharedPref.writePref("upgrade_install_notify_max_count", TextUtils.isEmpty(installNoticeIntervals) ? 0 : (getJsonArraySize(installNoticeInterval) + 1));

        String installDialogIntervals = jsonArrayToIntervals(null, installDialogInterval);
        strategySharedPref.writePref("upgrade_show_install_dialog_time_interval", installDialogIntervals);
        strategySharedPref.writePref("upgrade_show_install_dialog_max_count", TextUtils.isEmpty(installDialogIntervals) ? 0 : (getJsonArraySize(installDialogInterval) + 1));
        OppoLog.d(TAG, "saveInstallRemindStrategy installNoticeIntervals = " + installNoticeIntervals + ", installDialogIntervals = " + installDialogIntervals + ", version =" + remindVersion);
        strategySharedPref.writePref("key_install_remind_version", remindVersion);
    }

    /**
     * Joins the notice elements, then the dialog elements, into one comma-separated string; for
     * example [10,20] and [30] give "10,20,30". Any element that is not an Integer, or any JSON
     * error, makes the whole result "", which callers turn into a count of 0.
     */
    private String jsonArrayToIntervals(JSONArray noticeInterval, JSONArray dialogInterval) {
        StringBuffer stringBuffer = new StringBuffer();
        try {
            if (noticeInterval != null) {
                for (int i = 0; i < noticeInterval.length(); i++) {
                    // TextUtils.isEmpty accepts the buffer as a CharSequence, so a comma is added
                    // before every element except the first one written.
                    if (!TextUtils.isEmpty(stringBuffer)) {
                        stringBuffer.append(",");
                    }
                    int time = (Integer) noticeInterval.get(i);
                    stringBuffer.append(time);
                }
            }
            if (dialogInterval != null) {
                for (int i = 0; i < dialogInterval.length(); i++) {
                    if (!TextUtils.isEmpty(stringBuffer)) {
                        stringBuffer.append(",");
                    }
                    int time = (Integer) dialogInterval.get(i);
                    stringBuffer.append(time);
                }
            }
        } catch (Exception e) {
            OppoLog.e(TAG, "jsonArrayToIntervals fail: ", e);
            return "";
        }
        return stringBuffer.toString();
    }

    /**
     * A null array counts as 0, so the callers' length-plus-one sums never fail on missing arrays.
     */
    private int getJsonArraySize(JSONArray array) {
        if (array == null) {
            return 0;
        }
        return array.length();
    }
}
