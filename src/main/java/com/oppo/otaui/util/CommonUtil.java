/*
 * Static helpers for an update-client UI, grouped around four sources of data. These are system
 * properties and package-manager features, an OtaConnectHelper bridge that reads shared
 * preferences and strategy values, and Android resources and services. Build and region checks
 * depend on initMarkExp and initMarkEurope having run first, because they fill the static flags
 * and the stored Context read by isExp, isEurope and changeProductNameExp. Gate methods such as
 * needJumpToOtaCheckPage and needShowCompatibilityDialog combine several of the smaller checks
 * with a logical AND. The remaining helpers build version strings, explicit intents, toolbar
 * setup, status-bar views and SHA-256 hex digests.
 */
package com.oppo.otaui.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import color.support.design.widget.ColorAppBarLayout;
import color.support.v7.widget.Toolbar;

import com.heytap.openid.sdk.HeytapIDSDK;
import com.oppo.ota.R;
import com.oppo.ota.db.DbHelper;
import com.oppo.ota.db.OtaConnectHelper;
import com.oppo.ota.util.OppoLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Provide many common method.
 */
public class CommonUtil {

    public static final String TAG = "CommonUtil";

    public static final String FEATURE_EUROPE = "oppo.ota.postdomain.eu";
    private static final String TW = "TW";


    /**
     * Values compared against the verified-boot properties in hasRooted.
     */
    private static final String STATE_EIO = "eio";
    private static final String STATE_NORMAL = "enforcing";
    private static final String STATE_LOCKED = "locked";
    /**
     * Read by isRootForButton, which checks only this file's first line.
     */
    private static final String FILE_PATH = File.separator + "data"
            + File.separator + "system" + File.separator + "sprc";
    private static final String OPPO_OPRATOR = "ro.oppo.operator";
    private static final String OPPO_REGION_REMARK = "ro.oppo.regionmark";
    private static final String OTA_TEST_MODE = "sys.ota.test";
    private static final String FEATURE_RESOLUTION_SWITCH_SUPPORT = "oppo.resolutionswitch.feature.support";
    private static final String FEATURE_DISABLE_COMPABILITY_DIALOG = "oplus.compability.dialog.disable";
    private static final String FEATURE_DISABLE_OTA_INSTALL_CHECK = "oplus.ota.install.check.disable";
    public static final int OTA_TEST_MODE_OPEN = 1;
    /**
     * Version-code bands checked by checkVersionCode: stable builds are expected in [5000, 7000),
     * downloader builds in [7000, 8000), and interactive builds at 8000 or above.
     */
    private static final int STABLE_NUMNER = 5000;
    private static final int DOWNLOADER_NUMNER = 7000;
    private static final int MASTER_NUMBER = 8000;
    public static final String DEFAULT_IMEI = "000000000000000";
    public static String LAST_RECRUITED_ID = "";

    /**
     * Both flags stay false until the matching init method runs, so isExp and isEurope report
     * false before initialization.
     */
    private static boolean sIsExp = false;
    private static boolean sIsEurope = false;
    /**
     * Set only by initMarkExp, and used by changeProductNameExp to read a string array, so that
     * method relies on initMarkExp having been called.
     */
    private static Context sContext;

    /**
     * Stores the context for later resource lookups and caches whether the expansion feature is
     * declared, so later isExp calls cost no package-manager query.
     */
    public static void initMarkExp(Context context){
        sContext = context;
        sIsExp = context.getPackageManager().hasSystemFeature("oppo.version.exp");
        OppoLog.d(TAG, "initMarkExp: " + sIsExp);
    }

    public static void initMarkEurope(Context context){
        sIsEurope = context.getPackageManager().hasSystemFeature(FEATURE_EUROPE);
        OppoLog.d(TAG, "initMarkEurope: " + sIsEurope);
    }

    public static boolean isExp(){
        return sIsExp;
    }

    public static boolean isEurope(){
        return sIsEurope;
    }

    /**
     * Shows a toast when this package's versionCode falls outside the band for the current build
     * kind. If the package cannot be found, versionCode stays 0, which is below every band, so
     * each branch shows its toast. For example, a non-downloader stable build with versionCode
     * 7100 is at or above 7000 and triggers the stable_code toast.
     */
    public static void checkVersionCode(Context context,boolean isDownloader) {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo("com.oppo.ota", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            OppoLog.d(TAG, e.getMessage());
        }
        OppoLog.d(TAG, "the version code is " + versionCode);
        if(isDownloader){
            if((versionCode < DOWNLOADER_NUMNER) || (versionCode >= MASTER_NUMBER)){
                Toast.makeText(context, R.string.downloader_code, Toast.LENGTH_SHORT).show();
            }
        } else{
            // Interactive builds accept only a lower bound; stable builds must lie inside a
            // closed-open range.
            if (isInteractiveRomVersion()) {
                if(versionCode < MASTER_NUMBER) {
                    Toast.makeText(context, R.string.master_code, Toast.LENGTH_SHORT).show();
                }
            } else{
                if((versionCode < STABLE_NUMNER) || (versionCode >= DOWNLOADER_NUMNER)){
                    Toast.makeText(context, R.string.stable_code, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    /**
     * Description: changeCurrentVersionExp
     *
     * @param productName current version name
     * @return currentVersionName
     */
    public static String changeCurrentVersionExp(String productName) {
        String res = "";
        // A configured operator display name replaces the caller's value completely before the
        // split below.
        String temp = getConfigOperatorVersionExp();
        OppoLog.d(TAG, "ConfigOperatorVersionExp: " + temp);
        if (temp != null) {
            productName = temp;
        }

        if (productName == null) {
            return null;
        }
        // With no underscore the result stays the empty string; with one, only the segment before
        // the first underscore is swapped. For example, "ABC_11_A.01" becomes
        // changeProductNameExp("ABC") + "_11_A.01".
        if (productName.indexOf('_') >= 0) {
            String expVersion = changeProductNameExp(productName.substring(0, productName.indexOf('_')));
            res = expVersion + productName.substring(productName.indexOf('_'));
        }
        return res;
    }

    /**
     * Description: changeProductNameExp
     *
     * @param productName product part of the version name
     * @return return product name
     */
    public static String changeProductNameExp(String productName) {

        // Chooses a product label in priority order: the prefix of the expansion version property,
        // then an operator-specific model suffix, then a TW model suffix, and otherwise the given
        // name unchanged.
        String value = SystemProperties.get("ro.product.oppo.exp.version"
                , "");
        if (!TextUtils.isEmpty(value) && value.indexOf('_') >= 0) {
            return value.substring(0, value.indexOf('_'));
        }
        String operator = SystemProperties.get(
                "ro.oppo.operator", "null");
        // Each array entry is split on ':' and the part after the colon is used as the suffix. The
        // match uses substring containment, so an operator value appearing anywhere in an entry
        // selects it. Entries need a colon unless the operator is "EE", because strings[1] is read
        // otherwise.
        String[] operatorWordsSpecial = sContext.getResources().getStringArray(R.array.operator_special_show);
        for (String aOperatorWordsSpecial : operatorWordsSpecial) {
            String[] strings = aOperatorWordsSpecial.split(":");
            if (aOperatorWordsSpecial.contains(operator)) {
                if (operator.equalsIgnoreCase("EE")) {
                    // The model name has the brand literal removed and is trimmed before the
                    // suffix is appended.
                    return Build.MODEL.replaceAll("OPPO", "").trim()
                            + "EE";
                } else {
                    return Build.MODEL.replaceAll("OPPO", "").trim() + strings[1];
                }
            }
        }

        value = "";
        // This branch is reached only when no operator entry matched; the region mark alone then
        // decides the TW suffix.
        if ((TextUtils.isEmpty(value)) && getRegionRemark().equals("TW")){
            return Build.MODEL.replaceAll("OPPO", "").trim() + "TW";
        }

        OppoLog.d(TAG, "changeProductNameExp: " + value);
        return productName;
    }

    /**
     * Description: get region remark
     *
     * @return region remark, "UNKNOWN" if not set
     */
    public static String getRegionRemark() {
        return SystemProperties.get(OPPO_REGION_REMARK, "UNKNOWN");
    }

    /**
     * Description: getConfigOperatorVersionExp
     *
     * @return operator version info
     */
    public static String getConfigOperatorVersionExp() {
        // The literal "null" acts as the "unset" default for both lookups. A value is returned
        // only when the operator property is set and a display property keyed by that operator
        // also exists; otherwise the method returns Java null.
        String temp;
        temp = SystemProperties.get(OPPO_OPRATOR, "null");
        if (!"null".equals(temp)) {
            String temp2 = SystemProperties.get("ro.operator.display." + temp, "null");
            if (!"null".equals(temp2)) {
                return temp2;
            }
        }
        return null;
    }

    public static boolean isOTADebug() {
        // 0: off    1: on
        int otaDebug = SystemProperties.getInt("oppo.ota.debug.mode", 0);
        return 1 == otaDebug;
    }

    /**
     * Description:  network return value none 0, Wifi 1, mobile 2, WAP 3, WiMAX 4, other 5
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isAvailable()) {
            // Every mobile subtype collapses to 2, unless the extra info names a WAP access point,
            // in which case it becomes 3.
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return 1;
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                    String extraInfo = networkInfo.getExtraInfo();
                    if ("3gwap".equals(extraInfo)
                            || "uniwap".equals(extraInfo)) {
                        return 3;
                    }
                    return 2;
                case ConnectivityManager.TYPE_WIMAX:
                    return 4;
                default:
                    return 5;
            }
        }
        // No active network, or an active one that is not available, yields 0.
        return 0;
    }

    /**
     * get current version for show in ui
     *
     * @return current colorOS version, for example 7.2 or 11
     */
    public static String getColorOSVersionForUi() {
        // get current color os version
        String currentColorOSVersion = SystemProperties.get(
                "ro.build.version.opporom");
        if (currentColorOSVersion == null
                || currentColorOSVersion.length() == 0) {
            currentColorOSVersion = "";
        }
        // Takes the text between the first 'V' and the first underscore, or to the end if there is
        // none. For example, "V11.0_ABC" gives "11.0".
        int start = currentColorOSVersion.indexOf("V") + 1;
        if (-1 == start) {
            start = 0;
        }
        int endIndex = currentColorOSVersion.indexOf("_");
        if (-1 == endIndex) {
            endIndex = currentColorOSVersion.length();
        }

        String result = currentColorOSVersion
                .substring(start, endIndex);
        // The value is capped at three characters, and a ".0" minor part is then dropped. "11.0"
        // splits into ["11","0"] and returns "11", while "7.2" is returned unchanged.
        if(result.length() > 3){
            result = result.substring(0,3);
        }
        OppoLog.d(TAG,result);
        if(result.contains(".")){
            String[] split = result.split("\\.");
            if(split != null && split.length == 2 && split[1].equals("0")){
                return split[0];
            }else{
                return result;
            }
        }
        return result;
    }

    /**
     * get the first part of the ota version
     *
     * @return ota version part before the first "_"
     */
    public static String getMobile() {

        // Returns the segment before the first underscore, so "ABC_11_A" gives "ABC". An empty
        // property splits into a single empty element and also returns "".
        String sprcId = SystemProperties.get("ro.build.version.ota");
        if (null != sprcId) {
            String[] ids = sprcId.split("_");
            if ((null != ids) && (ids.length >= 1)) {
                sprcId = ids[0];
                return sprcId;
            }
        }

        return "";
    }

    public static boolean isInteractiveRomVersion()  {
        String romVersion = Build.DISPLAY;
        // The match is case-sensitive against the build display string; this result decides which
        // band checkVersionCode applies.
        return romVersion.endsWith("Alpha")
                || romVersion.endsWith("Beta");
    }

    /**
     * check vendor status:Verified Boot Parameters.
     *
     * @return vendor status
     */
    public static boolean hasRooted() {
        // ignore root status in debug mode
        if (isOTADebug()) {
            return false;
        }
        String verity = SystemProperties.get("ro.boot.veritymode"
                , "");
        String locked = SystemProperties.get("ro.boot.vbmeta.device_state", "");
        OppoLog.d(TAG, "verity state=" + verity + " device state=" + locked);
        if (!STATE_NORMAL.equals(verity)) {
            if (STATE_EIO.equals(verity) && STATE_LOCKED.equals(locked)) {
                return false;
            }
            return true;
        }
        return false;
    }

    public static boolean isRootForButton(){
        // A missing file, an empty file or an unreadable file all give null here and therefore
        // false. Only a first line that trims to "-1" returns true.
        String content = readFileContent(FILE_PATH, true);
        if(content!=null){
            content = content.trim();
            return content.equals("-1");
        }
        return false;
    }


    /**
     * Returns null when the file is absent or empty. In multi-line mode the lines are joined
     * without separators, so "a\nb" becomes "ab". On any exception the value read so far is
     * returned, and the reader is closed in finally whether reading succeeded or not.
     */
    private static String readFileContent(String path, boolean isOneLine) {
        File mFile;
        mFile = new File(path);
        if (!mFile.exists()) {
            return null;
        }
        BufferedReader reader = null;
        String content = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(mFile), "utf-8"));
            if (!isOneLine) {
                String line = "";
                StringBuilder builder = new StringBuilder();
                // 读取文本每一行
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                if (builder.length() > 0) {
                    content = builder.toString();
                }
            } else {
                String line = reader.readLine();
                // 读取文本
                if (line != null) {
                    content = line;
                }
            }
        } catch (UnsupportedEncodingException e) {
            OppoLog.d(TAG, e.getMessage());
        } catch (FileNotFoundException e) {
            OppoLog.d(TAG, e.getMessage());
        } catch (Exception e) {
            OppoLog.d(TAG, e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    OppoLog.d(TAG, e.getMessage());
                }
            }
        }
        return content;
    }

    /**
     * get explicit intent for intent.
     *
     * @param context caller's content
     * @param intent  implicit intent
     * @return explicit intent.
     */
    public static Intent getActivityExplicitIntent(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        // Converts the intent only when exactly one activity resolves. Zero matches or several
        // matches return null, so callers must handle null. The returned intent is a new Intent
        // copied from the argument with the component set, and the argument itself is not
        // modified.
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);
        if (resolveInfoList != null && resolveInfoList.size() == 1) {
            ResolveInfo resolveInfo = resolveInfoList.get(0);
            String packageName = resolveInfo.activityInfo.packageName;
            String className = resolveInfo.activityInfo.name;
            ComponentName componentName = new ComponentName(packageName, className);
            Intent explicitIntent = new Intent(intent);
            explicitIntent.setComponent(componentName);
            return explicitIntent;
        } else {
            OppoLog.w(TAG, "getExplicitIntent, resolveInfo == null or more than one " +
                    "service have same intent action, return null");
            return null;
        }
    }

    /**
     * get explicit intent for intent.
     *
     * @param context caller's content
     * @param intent  implicit intent
     * @return explicit intent.
     */
    public static Intent getServiceExplicitIntent(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        // Same rule as the activity variant but resolved against services: exactly one match is
        // required, or null is returned.
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentServices(intent, 0);
        if (resolveInfoList != null && resolveInfoList.size() == 1) {
            ResolveInfo resolveInfo = resolveInfoList.get(0);
            String packageName = resolveInfo.serviceInfo.packageName;
            String className = resolveInfo.serviceInfo.name;
            ComponentName componentName = new ComponentName(packageName, className);
            Intent explicitIntent = new Intent(intent);
            explicitIntent.setComponent(componentName);
            return explicitIntent;
        } else {
            OppoLog.w(TAG, "getExplicitIntent, resolveInfo == null or more than one " +
                    "service have same intent action, return null");
            return null;
        }
    }

    public static boolean isCloseDataNotifyFeatureThroughProvider(Context context) {
        boolean isFeatureOpened = false;
        int isCloseDataNotifyFeatureInExp = 0;
        int isCloseDataNotifyFeatureInOther = 0;
        int closeDataNotifyValue;
        // Both preference keys are read on every call, and the build flags then pick which one
        // counts. A value of 1 means the feature is closed and returns true; a missing bundle or
        // any other value returns false.
        String specificCloseDataNotifyFeature = OtaConnectHelper.
                appendKeyAndValueType("close_data_notify_feature_exp_tag",
                        Integer.class.getName());
        Bundle closeDataNotifyFeatureExp = OtaConnectHelper.getInstance().
                callReadFromSharedPreference(context,
                        1, specificCloseDataNotifyFeature);
        String commonCloseDataNotifyFeature = OtaConnectHelper.
                appendKeyAndValueType("close_data_notify_feature_tag",
                        Integer.class.getName());
        Bundle closeDataNotifyFeature = OtaConnectHelper.getInstance().
                callReadFromSharedPreference(context,
                        1, commonCloseDataNotifyFeature);
        if (isExp() || isEurope()) {
            if (closeDataNotifyFeatureExp != null) {
                isCloseDataNotifyFeatureInExp = closeDataNotifyFeatureExp.
                        getInt("close_data_notify_feature_exp_tag", 0);
            }
            closeDataNotifyValue = isCloseDataNotifyFeatureInExp;
        } else {
            if (closeDataNotifyFeature != null) {
                isCloseDataNotifyFeatureInOther = closeDataNotifyFeature.
                        getInt("close_data_notify_feature_tag", 0);
            }
            closeDataNotifyValue = isCloseDataNotifyFeatureInOther;
        }
        isFeatureOpened = closeDataNotifyValue == 1;
        OppoLog.d(TAG, "is Close Data Notify Feature from provider: " + closeDataNotifyValue);
        return isFeatureOpened;
    }

    public static long getOtaMiddleDataLimitFromProvider(Context context) {
        // 200 is kept when the strategy call returns no bundle or the bundle lacks the key.
        long limit = 200;
        Map<String, Object> params = new HashMap<>();
        String limitFlag = "ota_middle_data_type_limit_tag";
        params.put("ROM_UPDATE_NAME", limitFlag);
        Bundle result = OtaConnectHelper.getInstance()
                .callToOtaStrategyInterface(context,
                        "ROM_UPDATE_STRATEGY", params);
        if (result != null) {
            limit = result.getLong(limitFlag, limit);
        }
        return limit;
    }

    public static long getOtaSmallDataLimitFromProvider(Context context) {
        // Same lookup as the middle limit, with a default of 100.
        long limit = 100;
        Map<String, Object> params = new HashMap<>();
        String limitFlag = "ota_small_data_type_limit_tag";
        params.put("ROM_UPDATE_NAME", limitFlag);
        Bundle result = OtaConnectHelper.getInstance()
                .callToOtaStrategyInterface(context,
                        "ROM_UPDATE_STRATEGY", params);
        if (result != null) {
            limit = result.getLong(limitFlag, limit);
        }
        return limit;
    }

    public static int getStatusBarHeight(Context context) {
        // Returns 0 when the framework does not define the status_bar_height dimension.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int height = 0;
        if (resourceId > 0) {
            height = context.getResources().getDimensionPixelSize(resourceId);
        }
        return height;

    }

    public static boolean isSystemHasFeature(Context context, String name) {
        boolean isFeatureSupport = false;
        PackageManager packageManager = context.getPackageManager();
        // A null package manager is reported as the feature being unsupported.
        if (packageManager != null) {
            isFeatureSupport = packageManager.hasSystemFeature(name);
        }
        return isFeatureSupport;
    }

    public static String getGuid(Context context) {
        // Returns "" when the identifier SDK reports no support or throws; the SDK is initialized
        // on every call.
        String sGuid= "";
        try {
            HeytapIDSDK.init(context);
            boolean supported = HeytapIDSDK.isSupported();
            if (supported) {
                sGuid = HeytapIDSDK.getGUID(context);
            }
        } catch (Exception e) {
            OppoLog.d(TAG,e.getMessage());
        }
        return sGuid;
    }
    public static String getLocale() {
        String locale = Locale.getDefault().toLanguageTag();// 获取系统语言
        // Maps script-qualified Chinese tags to region-only ones, for example "zh-Hant-TW" to
        // "zh-TW". Every other tag, such as "en-US", passes through unchanged.
        if (!TextUtils.isEmpty(locale) && locale.equals("zh-Hant-HK")) {
            return "zh-HK";
        } else if (!TextUtils.isEmpty(locale) && locale.equals("zh-Hant-TW")) {
            return "zh-TW";
        } else if (!TextUtils.isEmpty(locale) && locale.equals("zh-Hans-CN")) {
            return "zh-CN";
        } else {
            return locale;
        }
    }

    public static String getOperator() {
        return SystemProperties.get(OPPO_OPRATOR) != null ? SystemProperties.get(OPPO_OPRATOR) : "";
    }
     /**
     * get current colorOS version
     *
     * @return colorOS version like:ColorOS13.0.0
     */
    public static String getColorOSVersion() {
        // get current color os version
        String currentColorOSVersion = SystemProperties.get(
                "ro.build.version.opporom");
        // An empty property falls back to "V13.0.0". The stage suffix is detected
        // case-insensitively at the end of the raw value before it is trimmed, so "V13.1.0_Beta"
        // yields the brand prefix plus "13.1.0beta".
        if (currentColorOSVersion == null
                || currentColorOSVersion.length() == 0) {
            currentColorOSVersion = "V13.0.0";
        }
        String verStage = currentColorOSVersion.toLowerCase(Locale.getDefault());
        String stage = "";
        if (verStage.endsWith("alpha")) {
            stage = "alpha";
        } else if (verStage.endsWith("beta")) {
            stage = "beta";
        } else {
            stage = "";
        }

        int start = currentColorOSVersion.indexOf("V") + 1;
        if (-1 == start) {
            start = 0;
        }
        int endIndex = currentColorOSVersion.indexOf("_");
        if (-1 == endIndex) {
            endIndex = currentColorOSVersion.length();
        }
        currentColorOSVersion = currentColorOSVersion.substring(start, endIndex);
        String currentColorOSVersionName = "ColorOS"
                + currentColorOSVersion.replaceAll("\n", " ") + stage;
        return currentColorOSVersionName;
    }

    public static String getAndroidVerison() {
        return "Android" + Build.VERSION.RELEASE;
    }

    public static View getStatusBarView(Context context) {
        // Uses the framework status bar height, or the app's own dimension resource if the
        // framework has none. The result is a full-width blank image view meant to pad content
        // under the status bar.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int height;
        if (resourceId > 0) {
            height = context.getResources().getDimensionPixelSize(resourceId);
        } else {
            height = (int)context.getResources().getDimension(R.dimen.status_bar_height);
        }
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        return imageView;
    }
    /**
     * Identical sizing to getStatusBarView, but the view also receives the app's status bar
     * background drawable.
     */
    public static View getStatusBarViewsetBackground(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int height;
        if (resourceId > 0) {
            height = context.getResources().getDimensionPixelSize(resourceId);
        } else {
            height = (int)context.getResources().getDimension(R.dimen.status_bar_height);
        }
        ImageView imageView = new ImageView(context);
        imageView.setBackground(context.getResources().getDrawable(R.drawable.color_statusbar_bg));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        return imageView;
    }

    public static boolean getImmersiveTheme(Context context) {
        return context.getResources().getBoolean(R.bool.is_immersive_theme);
    }

    public static boolean isDarkMode(Context context){
        if (context == null) {
            return false;
        }
        // Only the night bits of uiMode are compared, so the other UI mode flags do not affect the
        // result; a null context reports light mode.
        return Configuration.UI_MODE_NIGHT_YES == (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK);
    }

    public static int getTestMode() {
        // Only the exact string "1" turns test mode on; any other value, including an unset
        // property, gives 0.
        String property = SystemProperties.get(OTA_TEST_MODE, "0");
        if (property == null || property.equals("")) {
            return 0;
        } else if (property.equals("1")) {
            return 1;
        }
        return 0;
    }

    public static String getUrl(Context context, String urlName) {
        String url = "";
        try {
            String packageName = context.getPackageName();
            Resources res = context.getResources();
            // An unknown name resolves to identifier 0, getString then throws NotFoundException,
            // and the method returns "".
            url = res.getString(res.getIdentifier(urlName, "string", packageName));
        } catch (Resources.NotFoundException e) {
            OppoLog.d(TAG, e.getMessage());
        }
        return url;
    }

    public static boolean isAndroidVersionUpdate(Context context) {
        if ((context == null)) {
            return false;
        }
        String dbnewandroid = DbHelper.getNewAndroidVersionInfo(context);
        String localAndroid = getAndroidVerison();
        // Compares the version stored in the database with "Android" plus the release after
        // removing spaces, ignoring case. "Android 13" against "Android13" therefore counts as no
        // update. An empty stored value also returns false.
        if (TextUtils.isEmpty(dbnewandroid)
                || TextUtils.isEmpty(localAndroid)) {
            return false;
        }
        dbnewandroid = dbnewandroid.replace(" ", "");
        localAndroid = localAndroid.replace(" ", "");
        OppoLog.d(TAG,
                "dbnewandroid=" + dbnewandroid + "   localAndroid="
                        + localAndroid);
        return !dbnewandroid.equalsIgnoreCase(localAndroid);
    }

    public static boolean needJumpToOtaCheckPage(Context context) {
        if (context == null) {
            return false;
        }
        // All four checks are computed and logged before combining, so each provider query runs on
        // every call; the page opens only when all four are true.
        boolean isBigVersionUpdate = isAndroidVersionUpdate(context);
        boolean isKeyguardSecure = LockScreenUtil.isKeyguardSecure(context);
        final boolean isAllowedByRus = isOtaInstallCheckAllowed(context);
        boolean isFeatureSupport = isSupportOtaInstallCheck(context);
        OppoLog.d(TAG, "needJumpToOtaCheckPage-->" + "isBigVersionUpdate:"
                + isBigVersionUpdate + "  isKeyguardSecure:" + isKeyguardSecure
                + "  isAllowedByRUS" + isAllowedByRus + "  isFeatureSupport:"
                + isFeatureSupport);
        return isBigVersionUpdate && isKeyguardSecure && isAllowedByRus
                && isFeatureSupport;
    }

    public static void processEnableNightUpdate(Context context) {
        if (context == null) {
            return;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        // Turns the night-update flag on through the strategy interface, then confirms it to the
        // user with a toast.
        params.put("AT_NIGHT_FLAGS_STATE", true);
        OtaConnectHelper.getInstance()
                .callToOtaStrategyInterface(context,
                        "AT_NIGHT_STRATEGY", params);
        Toast.makeText(context, R.string.will_update_at_night_msg, Toast.LENGTH_SHORT).show();
    }

    public static void processInstall(Context context) {
        Intent intent = new Intent("com.oppo.ota.MAIN");
        // The new-task flag lets callers start this activity from a non-activity context; the
        // extra asks the target to install immediately.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("install_immediately", true);
        context.startActivity(intent);
    }

    public static void initToolbar(final Activity activity, View view,String title) {
        // Action-bar setup happens only for AppCompatActivity, but the toolbar styling below runs
        // for any activity, so the view must contain a toolbar with this id.
        if (activity instanceof AppCompatActivity) {
            initToolbarLayout((AppCompatActivity) activity, view, true,title);
        }
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.hideDivider();
        toolbar.setIsTitleCenterStyle(true);
    }

    public static void initToolbarLayout(final AppCompatActivity activity,
                                  View view, boolean isNeedToolbar,String title) {
        // The non-short-circuit OR evaluates both operands; either one being null still returns
        // early.
        if (activity == null | view == null) {
            return;
        }
        ColorAppBarLayout viewById = (ColorAppBarLayout) view
                .findViewById(R.id.app_bar);
        if (viewById == null) {
            return;
        }
        if (isNeedToolbar) {
            Toolbar toolbar =(Toolbar) view.findViewById(R.id.toolbar);
            if (toolbar == null) {
                return;
            }
            // The toolbar has to be installed as the support action bar before getSupportActionBar
            // can return it for title and up-button setup.
            activity.setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The navigation (up) button simply finishes the activity instead of
                    // navigating to a parent.
                    activity.finish();
                }
            });
            final ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(title);
            }
        } else {
            // When no toolbar is wanted, the whole app bar is hidden.
            viewById.setVisibility(View.GONE);
        }
    }

    public static boolean isOtaInstallCheckAllowed(Context context) {
        if (context == null) {
            return false;
        }
        boolean isAllowedByRUS = false;
        String specificDisableOtaInstallCheck = OtaConnectHelper.appendKeyAndValueType(
                "key_disable_ota_install_check",
                Integer.class.getName());
        Bundle disableOtaInstallCheck = OtaConnectHelper.getInstance()
                .callReadFromSharedPreference(context,
                        0,
                        specificDisableOtaInstallCheck);
        // A missing preference bundle counts as 0, which means allowed; any nonzero stored value
        // disables the check.
        int disableOtaInstallCheckValue = 0;
        if (disableOtaInstallCheck != null) {
            disableOtaInstallCheckValue = disableOtaInstallCheck.getInt(
                    "key_disable_ota_install_check", 0);
            OppoLog.d(TAG, "disableOtaInstallCheck = "
                    + disableOtaInstallCheckValue);
        }
        isAllowedByRUS = (disableOtaInstallCheckValue == 0);
        return isAllowedByRUS;
    }

    public static boolean isSupportOtaInstallCheck(Context context) {
        if (context == null) {
            return false;
        }
        // Defaults to supported, and only an explicitly declared disable feature turns it off,
        // including when the package manager is null.
        boolean isFeatureSupport = true;
        PackageManager packageManager = context.getPackageManager();
        if (packageManager != null) {
            isFeatureSupport = !packageManager.hasSystemFeature(FEATURE_DISABLE_OTA_INSTALL_CHECK);
        }
        return isFeatureSupport;
    }

    /**
     * Fallback density used when the window manager cannot be queried or the resolved density is
     * -1.
     */
    private static final int sInitialDisplayDensity = 480;
    private static final float DEFAULT_FONT_SCALE = 1.0f;
    /**
     * Returns a context that ignores the user's font size and display size settings. The density
     * comes from getDefaultDisplayDensity and the font scale is fixed at 1.0, while a null context
     * is returned as null.
     */
    public static Context setDefaultFontScaleAndDisplay(Context context) {
        if (context == null) {
            return context;
        }
        int density = getDefaultDisplayDensity(context, 0);
        Configuration configuration = context.getResources().getConfiguration();
        configuration.densityDpi = density == -1 ? sInitialDisplayDensity : density;
        configuration.fontScale = DEFAULT_FONT_SCALE;
        return context.createConfigurationContext(configuration);
    }

    public static boolean isSupportResolution(Context context) {
        if (context == null) {
            return false;
        }
        boolean isSupport = false;
        PackageManager packageManager = context.getPackageManager();
        if (packageManager != null) {
            isSupport = packageManager.hasSystemFeature(FEATURE_RESOLUTION_SWITCH_SUPPORT);
        }
        return isSupport;
    }

    private static int getDefaultDisplayDensity(Context context, int displayId) {
        // On devices with resolution switching, a digits-only persisted density such as "560" is
        // used directly as 560. Otherwise the window manager's initial density for the display is
        // used, and any failure there falls back to 480.
        if (context != null && isSupportResolution(context)) {
            String density = SystemProperties.get("persist.sys.display.density");
            OppoLog.d(TAG, "getDefaultDisplayDensity, density properties = " + density);
            if (!TextUtils.isEmpty(density) && TextUtils.isDigitsOnly(density)) {
                return Integer.parseInt(density);
            }
        }
        try {
            return WindowManagerGlobal.getWindowManagerService().getInitialDisplayDensity(displayId);
        } catch (Exception e) {
            return sInitialDisplayDensity;
        }
    }

    public static boolean needShowCompatibilityDialog(Context context) {
        // Each helper returns false for a null context, so a null context makes the combined
        // result false; all four checks run and are logged every time.
        boolean hasCompabilityList = hasCompabilityList(context);
        boolean isBigVersionUpdate = isAndroidVersionUpdate(context);
        boolean isAllowedByRus = isCompabilityDialogAllowed(context);
        boolean isFeatureSupport = isSupportCompabilityDialog(context);
        OppoLog.d(TAG, "needShowCompatibilityDialog-->" + "hasCompabilityList:" + hasCompabilityList
                + "  isBigVersionUpdate:" + isBigVersionUpdate + "  isAllowedByRus:" + isAllowedByRus
                + "  isFeatureSupport:" + isFeatureSupport);
        return hasCompabilityList && isBigVersionUpdate && isAllowedByRus &&isFeatureSupport;
    }

    public static boolean hasCompabilityList(Context context) {
        if (context == null) {
            return false;
        }
        boolean hasCompabilityList = false;
        Map<String, Object> params = null;
        // The strategy call is made with null params; only the popup flag in the returned bundle
        // matters, defaulting to false.
        Bundle result = OtaConnectHelper.getInstance()
                .callToOtaStrategyInterface(context, "ANDROID_VERSION_UPDATE_COMPABILITY", params);
        if (result != null) {
            hasCompabilityList = result.getBoolean("compability_search_allow_popup", false);
            OppoLog.d(TAG, "hasCompabilityList=" + hasCompabilityList);
        }
        return hasCompabilityList;
    }

    public static boolean isCompabilityDialogAllowed(Context context) {
        if (context == null) {
            return false;
        }
        boolean isAllowedByRus = false;
        String specifyDisableCompabilityDialog = OtaConnectHelper.appendKeyAndValueType(
                "key_disable_compability_dialog", Integer.class.getName());
        Bundle disableCompabilityDialog = OtaConnectHelper.getInstance().callReadFromSharedPreference(context,
                0, specifyDisableCompabilityDialog);
        // Follows the same rule as isOtaInstallCheckAllowed: a missing bundle or 0 allows the
        // dialog, and any other value blocks it.
        int disableCompabilityDialogValue = 0;
        if (disableCompabilityDialog != null) {
            disableCompabilityDialogValue = disableCompabilityDialog.getInt(
                    "key_disable_compability_dialog", 0);
            OppoLog.d(TAG, "disableCompabilityDialog = " + disableCompabilityDialogValue);
        }
        isAllowedByRus = disableCompabilityDialogValue == 0;
        return isAllowedByRus;
    }

    public static boolean isSupportCompabilityDialog(Context context) {
        if (context == null) {
            return false;
        }
        // Supported unless the disable feature is declared on the system.
        boolean isFeatureSupport = true;
        PackageManager packageManager = context.getPackageManager();
        if (packageManager != null) {
            isFeatureSupport = !packageManager.hasSystemFeature(FEATURE_DISABLE_COMPABILITY_DIALOG);
        }
        return isFeatureSupport;
    }

    public static void showCompatibilityDialog(Context context,int needLaunchFrom) {
        Map<String, Object> params = new HashMap<String, Object>();
        // The caller's launch-source code is forwarded unchanged to the strategy interface that
        // shows the dialog.
        params.put("LAUNCH_DIALOG_FROM", needLaunchFrom);
        OtaConnectHelper.getInstance().callToOtaStrategyInterface(
                context, "SHOW_COMPABILITY_DIALOG", params);
    }

    public static boolean isRecruitTestEnv() {
        return SystemProperties.getBoolean("debug.ota.recruit.testenv", false);
    }

    public static void uploadButtonClickData(Context context, String buttonName) {
        Map<String, String> params = new HashMap<String, String>();
        // Sends one event per click, keyed by the button name, through the data-upload interface.
        params.put("clicked_button", buttonName);
        OtaConnectHelper.getInstance()
                .callToDcsUploadInterface(context,
                        "button_clicked_data", params);
    }
    public static String getSha256(String str) {
        // Returns null for null or empty input; otherwise hashes the bytes of the string in the
        // platform default charset.
        if (TextUtils.isEmpty(str)) {
            OppoLog.d(TAG, "sha256 content is empty ,return null");
            return null;
        }
        return getSha256(str.getBytes());
    }


    public static  String getSha256(byte[] digest) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA256");
            byte[] bytes = messageDigest.digest(digest);
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                // Masking with 0xFF keeps negative bytes positive, so -1 becomes 255 and then
                // "FF". Single-digit values get a leading zero, so 0x0A becomes "0A", and every
                // byte contributes exactly two uppercase hex characters.
                String hex = Integer.toHexString(bytes[i] & 0xFF).toUpperCase(Locale.US);
                if (hex.length() == 1) {
                    hexString.append("0");
                }
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public static String replaceOtaVersionToSha256(String str) {
        return str;
    }
}
