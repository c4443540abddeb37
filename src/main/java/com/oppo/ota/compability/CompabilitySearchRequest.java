/*
 * Builds a signed JSON POST listing installed packages for the compatibility search endpoint, and
 * parses the server's reply into the compatibility tracker preferences. buildCompabilitySearchRq
 * resolves the URL and assembles the body, then hands off to createCompabilityRequest, which
 * attaches headers from setCompabilityHeader. The sign header is a SHA-256 hex digest over device
 * fields, the app id, an embedded secret and the same timestamp sent in its own header.
 * parseCompabilitySearchResponse runs after the HTTP call and writes the check cycle, offset and
 * incompatible-package set only when the reply code is success; every failure path returns false.
 */
package com.oppo.ota.compability;

import android.content.Context;
import android.os.Build;
import android.os.SystemProperties;
import android.text.TextUtils;

import androidx.collection.ArraySet;

import com.oppo.ota.db.AbstractSharePref;
import com.oppo.ota.db.SharedPrefHelper;
import com.oppo.ota.query.RequestHttpUrl;
import com.oppo.ota.util.OppoLog;

import java.net.URI;
import java.security.MessageDigest;
import java.util.List;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompabilitySearchRequest {
    private static final String TAG = "CompabilitySearchRequest";

    private static final String CONTENT_TYPE = "application/json; charset=utf-8";

    private static final String ALGORITHM = "SHA-256";
    /**
     * Mixed into the signed string only; it is never sent as a header.
     */
    private static final String COMPABILITY_SEARCH_SECRET = "<compability-search-secret>";
    /**
     * Placeholders are filled positionally, so the argument order in setCompabilityHeader must
     * match this field order exactly.
     */
    private static final String COMPABILITY_SEARCH_SIGN = "model=%s&otaVersion=%s&colorOSVersion=%s"
            + "&androidVersion=%s&appId=%s&secret=%s&timestamp=%s";

    // add for compability
    private static final String COMPABILITY_URL = "Compability_url";
    /**
     * Compability request body content is as follows: { "androidVersion": "11.0", "pkgList": [ {
     * "pkgName": "com.android.settings", "versionCode": 1, "versionName": "1.0" } ] }
     */
    public static Request buildCompabilitySearchRq(Context context, String searchPath) {
        // A null URI means no URL is configured; returning null makes the runnable report the null
        // error.
        URI uri = getCompabilitySearchUri(context, COMPABILITY_URL, searchPath);
        if (uri == null) {
            return null;
        }
        OppoLog.d(TAG, "buildCompabilitySearchRq uri = " + uri.toString());

        List<CompabilityUtil.PckInfo> pckList = null;
        JSONObject json = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            pckList = CompabilityUtil.getAllPackageInfos(context, true, true);
            for (CompabilityUtil.PckInfo pckInfo : pckList) {
                JSONObject object = new JSONObject();
                object.put(CompabilityConstants.CompabilitySearchParse.PACKAGE_NAME, pckInfo.packageName);
                object.put(CompabilityConstants.CompabilitySearchParse.VERSION_CODE, pckInfo.versionCode);
                object.put(CompabilityConstants.CompabilitySearchParse.VERSION_NAME, pckInfo.versionName);
                jsonArray.put(object);
            }
            json.put(CompabilityConstants.CompabilitySearchParse.PKGLIST_NAME, jsonArray);
            // Android system version
            json.put(CompabilityConstants.CompabilitySearchParse.ANDROID_VERSION,
                    CompabilityConstants.CompabilitySearchParse.ANDROID_R);
            OppoLog.d(TAG, "buildCompabilitySearchRq origin json string = " + json.toString());
        } catch (JSONException e) {
            OppoLog.e(TAG, "buildCompabilitySearchRq" + e.getMessage());
        }
        Request rq = createCompabilityRequest(uri, json, context);
        return rq;
    }

    /**
     * Post ("Content-Type", "application/json; charset=utf-8")
     */
    private static Request createCompabilityRequest(URI uri, JSONObject jsonBody, Context context) {
        Request.Builder builder = new Request.Builder();

        // 建立请求的RequestBody
        RequestBody formBody = RequestBody.create(MediaType.parse(CONTENT_TYPE), jsonBody.toString());

        // set header
        setCompabilityHeader(builder, context);

        Request requst = builder.url(uri.toString()).post(formBody).build();
        return requst;
    }

    private static void setCompabilityHeader(Request.Builder builder, Context context) {
        // add headers
        String model = SystemProperties.get("ro.product.name", "");
        String androidVersion = Build.VERSION.RELEASE;
        String colorOSVersion = SystemProperties.get("ro.build.version.opporom", "");
        String otaVersion = SystemProperties.get("ro.build.version.ota", "");
        // One timestamp is used for both the signed string and the timestamp header so the two
        // agree.
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String appId = context.getPackageName();
        // SHA-256 sign
        String md = encrypt(String.format(COMPABILITY_SEARCH_SIGN, model, otaVersion, colorOSVersion,
                androidVersion, appId, COMPABILITY_SEARCH_SECRET, timeStamp));
        builder.addHeader("androidVersion", androidVersion);
        builder.addHeader("appId", appId);
        builder.addHeader("colorOSVersion", colorOSVersion);
        builder.addHeader("model", model);
        builder.addHeader("otaVersion", otaVersion);
        builder.addHeader("sign", md);
        builder.addHeader("timestamp", timeStamp);
    }

    /**
     * Compability response body content is as follows: { "code": 0, "msg": "ok", "data": { "checkCycle": 0,
     * "randomOffset": 0, "pkgList": [ { "pkgName": "com.example.test", "versionCode": 1, "versionName": "1.0",
     * "compabilityReason": 1 } ] } }
     */
    public static boolean parseCompabilitySearchResponse(Context context, ResponseBody resObj) {
        try {
            // get data from response.
            if (resObj == null) {
                OppoLog.i(TAG, "parseCompabilitySearchResponse, ResponseBody is null.");
                return false;
            }
            // Reads the whole body as text; the body can be consumed only once.
            String strResult = resObj.string();
            OppoLog.d(TAG, "parseCompabilitySearchResponse strResult=" + strResult);
            JSONObject jsonobj = new JSONObject(strResult);
            // A missing code throws and is caught below, returning false.
            int code = jsonobj.getInt(CompabilityConstants.CompabilitySearchParse.RESULT_CODE);
            // success
            if (code == CompabilityConstants.CompabilitySearchParse.RESULT_CODE_SUCCESS) {
                JSONObject jsonData = jsonobj.getJSONObject(CompabilityConstants.CompabilitySearchParse.RESULT_DATA);

                // Missing cycle or offset fields become 0 through optInt and optLong.
                int checkCycle = jsonData.optInt(CompabilityConstants.CompabilitySearchParse.CHECK_CYCLE);
                long checkCycleOffset = jsonData.optLong(CompabilityConstants.CompabilitySearchParse.CHECK_CYCLE_OFFSET);
                // A missing package list throws before any preference is written, so earlier
                // stored results stay untouched.
                JSONArray pkgListArray = jsonData.getJSONArray(CompabilityConstants.CompabilitySearchParse.PKGLIST_NAME);
                // store incompatible packages to shared preference.
                Set<String> incompabilityPkgSet = new ArraySet<>();
                for (int index = 0; index < pkgListArray.length(); index++) {
                    // Each entry has its own try so one malformed entry is skipped instead of
                    // failing the whole reply.
                    try {
                        JSONObject jsonObj = pkgListArray.getJSONObject(index);
                        int compabilityReason = jsonObj.
                                optInt(CompabilityConstants.CompabilitySearchParse.COMPABILITY_REASON,
                                        CompabilityConstants.CompabilitySearchParse.COMPABILITY_REASON_COMPATIBLE);
                        if (compabilityReason != CompabilityConstants.CompabilitySearchParse.COMPABILITY_REASON_COMPATIBLE) {
                            // For pkgName "com.example.test", versionCode 1, versionName "1.0",
                            // reason 1, the string is com.example.test, 1, 1.0 and 1, each
                            // followed by the separator; getString turns numbers into text.
                            StringBuilder packageMesBuilder = new StringBuilder();
                            // add pacakge order.
                            for (String packageOrder : CompabilityConstants.CompabilitySearchParse.COMPABILITY_RESULT_SHAREDPREF_ORDER) {
                                // A missing field here throws, dropping only this entry.
                                packageMesBuilder.append(jsonObj.getString(packageOrder));
                                packageMesBuilder.append(CompabilityConstants.CompabilitySearchParse.COMPABILITY_SHAREDPREF_SEPARATOR);
                            }
                            // Entries producing identical strings collapse into one set element.
                            incompabilityPkgSet.add(packageMesBuilder.toString());
                        }
                    } catch (JSONException e) {
                        // just print error and go on with the next entry.
                        OppoLog.d(TAG, "json pkgListArray error" + e.getMessage());
                    }
                }
                // Reached only on a success code with a readable package list; cycle, offset and
                // the incompatible set are written together.
                AbstractSharePref sharedPrefrence =
                        SharedPrefHelper.getHelper().getCompabilityTrackerSharedPref();
                sharedPrefrence.writePref(CompabilityConstants.COMPABILITY_SEARCH_CYCLE, checkCycle);
                sharedPrefrence.writePref(CompabilityConstants.COMPABILITY_SEARCH_CYCLE_OFFSET, checkCycleOffset);
                sharedPrefrence.writePref(CompabilityConstants.COMPABILITY_SEARCH_RESULT_INCOMPATIBLE_APP, incompabilityPkgSet);
            } else {
                // getString throws if msg is absent, which also ends in false through the outer
                // catch.
                String errorStr = jsonobj.getString(CompabilityConstants.CompabilitySearchParse.ERROR_MSG);
                OppoLog.d(TAG, "parseCompabilitySearchResponse errorStr = " + errorStr);
                return false;
            }
        } catch (Exception exc) {
            OppoLog.d(TAG, "parseCompabilitySearchResponse error" + exc.getMessage());
            return false;
        }
        return true;
    }

    private static URI getCompabilitySearchUri(Context context, String urlId, String urlpath) {
        String urlstr = RequestHttpUrl.getPostUrl(context, urlId);
        if (!TextUtils.isEmpty(urlstr)) {
            // The path is appended as-is with no separator added, so the configured URL must end
            // in a slash.
            return URI.create(urlstr + urlpath);
        }
        return null;
    }

    private static String encrypt(String strSrc) {
        MessageDigest md;
        // falls back to the source text when hashing fails
        String strDes = strSrc;

        try {
            // Uses the platform default charset.
            byte[] bt = strSrc.getBytes();
            md = MessageDigest.getInstance(ALGORITHM);
            md.update(bt);
            strDes = byte2Hex(md.digest()); // to HexString
        } catch (Exception e) {
            OppoLog.d(TAG, "encrypt error" + e.getMessage());
        }
        return strDes;
    }

    private static String byte2Hex(byte[] bts) {
        String des = "";
        String tmp = null;
        for (int i = 0; i < bts.length; i++) {
            // Masking with 0xFF stops sign extension: byte -1 becomes 255, giving "ff" rather than
            // "ffffffff".
            tmp = (Integer.toHexString(bts[i] & 0xFF));
            // Single-digit values get a leading zero, so byte 10 becomes "0a" and a 32-byte digest
            // gives 64 hex characters.
            if (tmp.length() == 1) {
                des += "0";
            }
            des += tmp;
        }
        return des;
    }
}
