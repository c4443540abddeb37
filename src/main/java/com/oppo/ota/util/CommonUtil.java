/*
 * Gathers static helpers that an over-the-air update client uses to read build and region system
 * properties, derive and reformat version strings, inspect network, battery, storage and lock
 * state, and wipe stored update state. Region and export flags are computed once by initMarkExp
 * and initMarkEurope and cached in static fields, so isExp, isEurope, isIndiaRegion and
 * isCloseDataNotifyFeature depend on those two running first, and changeProductNameExp needs the
 * context saved by initMarkExp. The version helpers chain together: getOtaVersion reads the raw
 * property, strips a root-test suffix in debug, then passes the result through
 * getCheckModeOtaVersion, and getMobile(Context) and getVersionDate build on that output. The
 * reset methods combine database, file, shared-preference and alarm clean-up in different subsets,
 * and setCornerMark publishes the badge value through a global setting followed by a broadcast.
 */
package com.oppo.ota.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.oppo.ota.OTAApplication;
import com.oppo.ota.R;
import com.oppo.ota.abupdate.ABUpdateUtils;
import com.oppo.ota.compability.AppInfo;
import com.oppo.ota.compability.CompabilityUtil;
import com.oppo.ota.db.AbstractSharePref;
import com.oppo.ota.db.DbHelper;
import com.oppo.ota.db.SharedPrefHelper;
import com.oppo.ota.otaTracker.NearmeUpdateUtil;
import com.oppo.ota.otaTracker.OtaStateTracker;
import com.oppo.ota.strategy.OTAStrategy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.attribute.UserPrincipalNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

public class CommonUtil {
    private static final String REGION_IN = "IN";
    public static final String TAG = "CommonUtil";
    /**
     * Context stored by initMarkExp; changeProductNameExp loads resources through it, so that
     * method throws a NullPointerException until initMarkExp has run.
     */
    private static Context sContext = null;
    /**
     * Binary size units of 1024^3, 1024 and 1024^2 bytes, which formatBytesLocked uses as
     * thresholds to pick B, KB, MB or GB.
     */
    public static final long GB_BYTES = 1073741824;
    public static final long KB_BYTES = 1024;
    public static final long MB_BYTES = 1048576;
    /**
     * Result codes of hasRootedDealWithException, where 100 means no root detected and 101 means
     * root detected.
     */
    public static final int NO_ROOT = 100;
    public static final int HAS_ROOT = 101;
    public static final int UNKNOW_STATE = 102;
    public static final String OTA_TEST_MODE = "sys.ota.test";
    private static final String OTA_CHECK_MODE = "persist.sys.ota.checkmode";
    public static final String DEFAULT_IMEI = "000000000000000";
    private static final String DEBUG_ROOT_FLAGS = "oppo.ota.debug.root";
    private static final String ROOT_SUFFIX = "PDTTest";
    private static final String ROM_VERSION = "ro.build.display.id";
    private static final String OTA_CONFIDENTIAL = "ro.version.confidential";
    private static final String DEEP_SLEEP_ESPECIAL_TRAFFIC_ACTION = "oppo.intent.action.DEEP_SLEEP_ESPECIAL_TRAFFIC_REQ";
    private static final String DEEP_SLEEP_TARGET_PKG = "com.coloros.oppoguardelf";
    private static final String REQUEST = "req";
    private static final String START_ATTR = "start";
    private static final String STOP_ATTR = "stop";
    private static final String JOB = "job";
    private static final String PACKAGE = "pkg";
    private static final int SIXTY_SECONDS = 60;
    /**
     * Verity and device-state values that isServiceOut compares against.
     */
    private static final String STATE_LOCKED = "locked";
    private static final String STATE_NORMAL = "enforcing";
    private static final String STATE_EIO = "eio";
    private static final String FILE_PATH = File.separator + "data" + File.separator + "system" + File.separator
            + "sprc";
    private static final String REGION_EUEX = "EUEX";
    /**
     * Holds the last modem-version property read by isTestModeVersion and is overwritten on every
     * call.
     */
    private static String TEST_MODEM_VERSION_VALUE = "";
    private static final String MODEM_TEST = "TEST";
    private static final String TEST_MODEM_VERSION = "persist.gsm.version.modemversion";
    private static final String OPPO_NV_ID = "ro.boot.oplus_nv_id";
    private static final String OPPO_OPRATOR = "ro.oppo.operator";
    private static final String OPPO_REGION_REMARK = "ro.boot.regionmark";
    private static final String OPPO_REGION = "persist.sys.oppo.region";
    /**
     * Region mark cached by initMarkEurope from getRegion; it stays empty until that method runs.
     */
    private static String mRegion = "";
    private static final String OPPO_ROM_VERSION = "ro.build.version.opporom";
    private static final int SOCKET_TIMEOUT_MS = 20000;
    private static final String FEATURE_EXP = "oppo.version.exp";
    private static final String FEATURE_EUROPE = "oppo.ota.postdomain.eu";
    private static final String FEATURE_DISABLE_OTA_INSTALL_CHECK = "oplus.ota.install.check.disable";
    /**
     * Export, Europe and India flags, all false until initMarkExp and initMarkEurope have run.
     */
    private static boolean sIsExp = false;
    private static boolean sIsEurope = false;
    private static boolean sIsIN = false;
    private static final String SETTING_DEEP_NAME = "oppoguardelf_deepsleep_network_restore";
    /**
     * TW is the region remark tested in changeProductNameExp; REL is the marker that
     * getCheckModeOtaVersion adds to or removes from the first version field.
     */
    private static final String TW = "TW";
    private static final String REL = "DEV";
    private static final int MASTER_NUMBER = 7000;
    private static final int STABLE_NUMNER = 5000;
    private static final int DOWNLOADER_NUMNER = 6000;
    /**
     * Battery percentage below which isPowerLow reports low, unless the battery is charging or
     * full.
     */
    private static final int DEFAULT_BATTERY_LOW_LEVEL = 20;
    /**
     * Values stored under DATA_UPDATE_RESULT_READ_ERROR by getDataUpdateUpLoad to show which
     * failure happened.
     */
    private static final String READ_REPORT_FILE_ERROR = "read_report_file_error";
    private static final String NO_REPORT_FILE_ERROR = "no_report_file_error";
    private static final String DATA_UPDATE_RESULT_READ_ERROR = "data_update_result_read_error";
    private static final String REPORT_ITEM_FORMAT_ERROR = "report_item_format_error";

    private static final String FEATURE_SUPPORT_OTA_QUESTIONNAIRE = "oppo.ota.questionnaire.support";
    private static final int HTTP_CODE = 204;

    /**
     * Reboot time kept only in memory through setRebootTime; it starts at 0 and is lost when the
     * process ends.
     */
    private static long mRebootTime = 0;

    /**
     * set is exp
     *
     * @param context
     */
    public static void initMarkExp(Context context) {
        // Saving the context here is what lets changeProductNameExp load its string array later.
        sContext = context;
        sIsExp = context.getPackageManager().hasSystemFeature(FEATURE_EXP);
        OppoLog.d(TAG, "initMarkExp: " + sIsExp);
    }

    /**
     * set is Europe
     *
     * @param context
     */
    public static void initMarkEurope(Context context) {
        // getRegion returns the first non-empty value among several region properties, so the
        // flags reflect whichever is set first; for example, a region of "EUEX" sets only
        // sIsEurope.
        mRegion = getRegion();
        sIsEurope = REGION_EUEX.equals(mRegion);
        sIsIN = REGION_IN.equals(mRegion);

        OppoLog.d(TAG, "initMarkEurope: " + sIsEurope);
    }

    /**
     * Each accessor returns a cached flag and gives false if its init method has not run yet.
     */
    public static boolean isExp() {
        return sIsExp;
    }

    public static boolean isEurope() {
        return sIsEurope;
    }

    public static boolean isIndiaRegion() {
        return sIsIN;
    }
    /**
     * Builds the display version. It starts from currentVersion, replaces it with the operator
     * display version when one is configured, then swaps the part before the first '_' for the
     * header from changeProductNameExp. The chosen version must contain '_' because substring
     * needs a non-negative index. For example, "X1_11_A.05_202001011230" with header "Y2" becomes
     * "Y2_11_A.05_202001011230". If both sources are null, the method returns null.
     */
    public static String changeCurrentVersionExp(String currentVersion) {
        String realCurrentVersion = currentVersion;
        String currentVersionOperatorExp = getConfigOperatorVersionExp();
        OppoLog.d(TAG, "ConfigOperatorVersionExp: " + currentVersionOperatorExp);
        if (currentVersionOperatorExp != null) {
            realCurrentVersion = currentVersionOperatorExp;
        }
        if (realCurrentVersion == null) {
            return realCurrentVersion;
        }
        int index = realCurrentVersion.indexOf('_');
        String oldHeader = realCurrentVersion.substring(0, index);
        String newHeader = changeProductNameExp(oldHeader);
        return newHeader + realCurrentVersion.substring(index);
    }

    /**
     * Picks a version header in priority order. First comes the prefix before '_' of the export
     * version property. Next, when the operator property ("null" if unset) is a substring of an
     * entry in operator_special_show, it uses the device model with a fixed brand word removed and
     * trimmed, plus either "EE" for that operator or the text after ':' in the entry. Then it uses
     * model plus "TW" when the region remark is "TW". Otherwise it returns the header passed in.
     */
    public static String changeProductNameExp(String currentVersionHeader) {
        String version = SystemProperties.get("ro.product.oppo.exp.version", "");
        if (!TextUtils.isEmpty(version) && version.indexOf('_') >= 0) {
            return version.substring(0, version.indexOf('_'));
        }
        String operat = SystemProperties.get(OPPO_OPRATOR, "null");
        String[] oppoSpecialShow = sContext.getResources().getStringArray(R.array.operator_special_show);
        for (String oppoSpecial : oppoSpecialShow) {
            if (oppoSpecial.contains(operat)) {
                if (operat.equalsIgnoreCase("EE")) {
                    return android.os.Build.MODEL.replaceAll("OPPO", "").trim() + "EE";
                }
                // Entries take the form name:suffix, and split(":")[1] takes the suffix; for
                // example, an entry "ABC:X" matched by operator "ABC" yields the trimmed model
                // plus "X".
                return android.os.Build.MODEL.replaceAll("OPPO", "").trim() + oppoSpecial.split(":")[1];
            }

        }
        String versionHeader = "";
        if (TextUtils.isEmpty(versionHeader) && getRegionRemark().equals(TW)) {
            return android.os.Build.MODEL.replaceAll("OPPO", "").trim() + TW;
        }
        OppoLog.d(TAG, "changeProductNameExp: " + versionHeader);
        return currentVersionHeader;
    }

    /**
     * Same result as getRegion, except that a value reading "null" in any letter case becomes "",
     * so callers can compare it with equals directly.
     */
    public static String getRegionRemark() {
        String remark = getRegion();
        if (remark == null || "null".equals(remark.toLowerCase(Locale.getDefault()))) {
            remark = "";
        }

        return remark;
    }

    /**
     * Reads one region property directly and falls back to "UNKNOWN" instead of the empty string
     * that getRegion uses.
     */
    public static String getSystemOppoRegion() {
        return SystemProperties.get(OPPO_REGION, "UNKNOWN");
    }

    /**
     * A literal "null" in any case is treated like an unset property and returned as "".
     */
    public static String getNvId() {
        String remark = SystemProperties.get(OPPO_NV_ID, "");
        if (remark == null || "null".equals(remark.toLowerCase(Locale.getDefault()))) {
            remark = "";
        }

        return remark;
    }

    /*
     * Whether the ota information of this version is confidential.
     */
    public static boolean getOtaConfidential() {
        // An unset or unparsable property counts as false.
        boolean isOtaVersionError = SystemProperties.getBoolean(OTA_CONFIDENTIAL, false);
        OppoLog.d(TAG, "getOtaConfidential operator: " + isOtaVersionError);
        return isOtaVersionError;
    }

    /**
     * get ota check mode: 0 shows the normal version, 1 marks the version as
     * DEV, 2 removes the DEV mark (used when the version is confidential)
     *
     * @return
     */
    public static int getOtaCheckMode() {
        int checkMode = SystemProperties.getInt(OTA_CHECK_MODE, 0);
        OppoLog.d(TAG, "getOtaCheckMode checkMode: " + checkMode);

        return checkMode;
    }

    /**
     * reset a non-zero ota check mode back to 0
     */
    public static void setOtaCheckMode() {
        // Only modes 1 and 2 are reset, so any other value read here, including the default 0,
        // leaves the property untouched.
        int checkMode = SystemProperties.getInt(OTA_CHECK_MODE, 0);

        OppoLog.d(TAG, "getOtaCheckMode checkMode: " + checkMode);
        if (checkMode == 2 || checkMode == 1) {
            OppoLog.d(TAG, "set checkMode from " + checkMode + " to 0");
            SystemProperties.set(OTA_CHECK_MODE, "0");
        }
    }

    /*
     * get the operator display version, or null if none is configured.
     */
    public static String getConfigOperatorVersionExp() {
        // Two-step lookup in which the operator name selects the key
        // ro.operator.display.<operator>, with "null" as the unset sentinel at both steps; for
        // example, operator "ABC" reads ro.operator.display.ABC.
        String operator = SystemProperties.get("ro.oppo.operator", "null");
        if (!"null".equals(operator)) {
            String currentVersionOperatorExp = SystemProperties.get("ro.operator.display." + operator, "null");
            if (!"null".equals(currentVersionOperatorExp)) {
                return currentVersionOperatorExp;
            }
        }

        return null;
    }

    public static boolean isOTADebug() {
        // Debug mode is on only when the property is exactly 1, and it makes both root checks
        // report no root.
        int debug = SystemProperties.getInt("oppo.ota.debug.mode", 0);
        return 1 == debug ? true : false;
    }

    public static String getGUID(Context context) {
        return IdentifierManager.getGUID(context);
    }

    /**
     * returns the same value as {@link #getGUID(Context)}
     */
    public static String getIMEI(Context context) {
        return getGUID(context);
    }

    /**
     * Takes the first '_'-separated field of the processed OTA version, so any DEV marker added by
     * the check mode is included; an empty version splits into one empty field and yields "".
     */
    public static String getMobile(Context context) {
        String moile = "";
        String otaVersion = CommonUtil.getOtaVersion(context);
        if (otaVersion != null) {
            String array[] = otaVersion.split("_");
            if (array != null && array.length >= 1) {
                moile = array[0];
            }
        }
        return moile;
    }

    public static boolean isWifiActive(Context context) {
        return getNetworkType(context) == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Maps the active network to a small code. The codes are 0 when there is no network or it is
     * unavailable, 1 (the platform's wifi type) for wifi, 4 for WiMAX, 3 for mobile networks whose
     * extra info is "uniwap" or "3gwap", 2 for other mobile types, and 5 for any other type.
     * isWifiActive compares against the wifi code.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return ConnectivityManager.TYPE_WIFI;
                case ConnectivityManager.TYPE_WIMAX:
                    return 4;
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                    // getExtraInfo may return null; calling equals on the literals handles that
                    // and falls through to 2.
                    String mobileType = info.getExtraInfo();
                    if ("uniwap".equals(mobileType) || "3gwap".equals(mobileType)) {
                        return 3;
                    } else {
                        return 2;
                    }
            }
            return 5;
        }
        return 0;
    }

    public static String getOtaVersionDefault() {
        return SystemProperties.get("ro.build.version.ota");
    }

    public static String getOtaCustomVersion() {
        return SystemProperties.get("ro.build.custom.version.ota");
    }

    /**
     * Returns the version shown to the rest of the app: the raw property, minus ROOT_SUFFIX when
     * the root debug flag is 1, then rewritten by getCheckModeOtaVersion. An empty property
     * returns "" without that rewrite.
     */
    public static String getOtaVersion(Context context) {
        String ota_version = getOtaVersionDefault();

        int rootFlags = SystemProperties.getInt(DEBUG_ROOT_FLAGS, 0);
        // in root debug mode, strip the root test suffix from the version
        if (rootFlags == 1 && ota_version.contains(ROOT_SUFFIX)) {
            OppoLog.d(TAG, "debug for root test!");
            ota_version = ota_version.replace(ROOT_SUFFIX, "");
        }

        // Checking for empty here keeps getCheckModeOtaVersion from receiving a string that splits
        // into a single field.
        if (TextUtils.isEmpty(ota_version)) {
            OppoLog.d(TAG, "oh, the local imei is error!");
            return "";
        } else {
            return getCheckModeOtaVersion(ota_version);
        }

    }

    public static String getProjectNumber() {
        String pjsn = SystemProperties.get("ro.separate.soft", "");

        return pjsn;
    }

    /**
     * Rewrites a version only when the confidential property is true. Mode 1 appends "DEV" to the
     * first field unless it already contains it, and sets the third field to "0001". Mode 2
     * removes "DEV" and also sets "0001". Other modes keep the fields. The input needs at least
     * four '_' fields, and only the first four are kept; for example, mode 1 turns
     * "X1_11_A.05_202001011230" into "X1DEV_11_0001_202001011230".
     */
    public static String getCheckModeOtaVersion(String version) {
        boolean confidential = getOtaConfidential();
        String[] versionArray = version.split("_");
        if (confidential) {
            int checkMode = getOtaCheckMode();
            if (checkMode == 1) {
                String mobile = versionArray[0];
                if (!mobile.contains(REL)) {
                    versionArray[0] = mobile + REL;
                }
                versionArray[2] = "0001";
            } else if (checkMode == 2) {
                String mobile = versionArray[0];
                if (mobile.contains(REL)) {
                    versionArray[0] = mobile.replace(REL, "");
                }
                versionArray[2] = "0001";
            }
        }

        return versionArray[0] + "_" + versionArray[1] + "_" + versionArray[2] + "_" + versionArray[3];
    }

    /**
     * Zeroes one character of the version when its shape matches and otherwise returns it
     * unchanged. After dropping "_INT", the version must split into four fields, with a
     * 12-character fourth field and a 4-character third field. The index length-14 is counted on
     * the unmodified string; without "_INT" it falls on the last character of the third field, so
     * "X1_11_A.05_202001011230" becomes "X1_11_A.00_202001011230".
     */
    public static String getOtaVersionForDecription() {
        String otaVersion = CommonUtil.getOtaVersionDefault();
        if (otaVersion == null) {
            return "";
        }
        String[] otaVersionS = otaVersion.replace("_INT", "").split("_");
        final int VERSION_S_LENGTH = 4;
        final int TIME_LENGTH = 12;
        final int SET_TIME_INDEX = 14;

        char[] mOtaVersion = otaVersion.toCharArray();

        if (otaVersionS.length != VERSION_S_LENGTH) {
            return otaVersion;
        }

        if (otaVersionS[3].length() != TIME_LENGTH) {
            return otaVersion;
        }

        if (otaVersionS[2].length() != VERSION_S_LENGTH) {
            return otaVersion;
        }

        mOtaVersion[otaVersion.length() - SET_TIME_INDEX] = '0';

        return String.valueOf(mOtaVersion);
    }

    /**
     * Short version for display. It takes the text between the first 'V' and the first '_' (or the
     * end of the string) and cuts it to three characters; when there is no 'V', -1 + 1 gives 0 and
     * the slice starts at the beginning. For example, "V13.1.0_abc" gives "13.", and an unset
     * property gives "".
     */
    public static String getColorOSVersionForUi() {
        String verRelease = SystemProperties.get(OPPO_ROM_VERSION);
        String ver = "";
        if (verRelease == null || verRelease.length() == 0) {
            verRelease = "";
        }

        int beginIndex = verRelease.indexOf("V") + 1;
        if (-1 == beginIndex) {
            beginIndex = 0;
        }
        int endIndex = verRelease.indexOf("_");
        if (-1 == endIndex) {
            endIndex = verRelease.length();
        }
        ver = verRelease.substring(beginIndex, endIndex);
        if (ver.length() > 3) {
            ver = ver.substring(0, 3);
        }
        return ver;
    }

    /**
     * Uses the same slicing as getColorOSVersionForUi without the three-character cut, starting
     * from "V13.0.0" when the property is unset. A trailing "alpha" or "beta" in any case is
     * appended in lower case after a fixed prefix. For example, "V13.1.0_Beta" slices to "13.1.0"
     * and gets "beta" appended.
     */
    public static String getColorOSVersion() {
        String verRelease = SystemProperties.get(OPPO_ROM_VERSION);
        String rev = "";

        if (verRelease == null || verRelease.length() == 0) {
            verRelease = "V13.0.0";
        }
        String verReleaseTemp = verRelease.toLowerCase(Locale.getDefault());
        if (verReleaseTemp.endsWith("alpha")) {
            rev = "alpha";
        } else if (verReleaseTemp.endsWith("beta")) {
            rev = "beta";
        }

        int beginIndex = verRelease.indexOf("V") + 1;
        if (-1 == beginIndex) {
            beginIndex = 0;
        }
        int endIndex = verRelease.indexOf("_");
        if (-1 == endIndex) {
            endIndex = verRelease.length();
        }
        String colorOSVerRelease = verRelease.substring(beginIndex, endIndex);
        colorOSVerRelease = colorOSVerRelease.replaceAll("\n", " ");
        return "ColorOS" + colorOSVerRelease + rev;
    }

    /**
     * Concatenates without a space, so release 12 gives "Android12"; isAndroidVersionUpdate strips
     * spaces before comparing it with the stored value.
     */
    public static String getAndroidVerison() {
        String verRelease = Build.VERSION.RELEASE;
        String androidVerRelease = "Android" + verRelease;
        return androidVerRelease;
    }

    /**
     * Parses the data-update report into key/value pairs, then deletes the file, so each report is
     * returned only once. Lines without ':' are skipped, and only the first two ':'-fields are
     * kept, so "a:b:c" gives a=b. Three cases each add an entry under
     * DATA_UPDATE_RESULT_READ_ERROR: a missing file, a line such as "key:" that splits into one
     * field (which also stops reading), and a read failure.
     */
    public static Map<String, String> getDataUpdateUpLoad() {
        Map<String, String> dataInfo = new HashMap<String, String>();
        String resultPath = "/data/oppo/coloros/dataupdate/data_update_report.txt";
        File file = new File(resultPath);
        if (!file.exists()) {
            OppoLog.d(TAG, "data_update_report.txt is not exist!");
            dataInfo.put(DATA_UPDATE_RESULT_READ_ERROR, NO_REPORT_FILE_ERROR);
            return dataInfo;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String lineStr = null;
            while ((lineStr = reader.readLine()) != null) {
                OppoLog.d(TAG, "lineStr: " + lineStr);
                if (!lineStr.contains(":")) {
                    continue;
                }
                String[] itemArray = lineStr.split(":");
                if (itemArray != null && itemArray.length > 1) {
                    dataInfo.put(itemArray[0], itemArray[1]);
                    continue;
                }
                dataInfo.put(DATA_UPDATE_RESULT_READ_ERROR, REPORT_ITEM_FORMAT_ERROR);
                break;
            }
        } catch (Exception ex) {
            OppoLog.d(TAG, "Exception: " + ex.toString());
            // read data_update_report.txt error!
            dataInfo.put(DATA_UPDATE_RESULT_READ_ERROR, READ_REPORT_FILE_ERROR);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // remove the file, because it have been read.
            if (file.exists()) {
                // The delete sits in finally, so the file is removed even after a format or read
                // error.
                file.delete();
                OppoLog.d(TAG, "data_update_report.txt is not exist!");
            }
        }

        return dataInfo;
    }

    /**
     * Converts script-tagged Chinese tags to their region-only forms, such as "zh-Hans-CN" to
     * "zh-CN"; any other tag, such as "en-US", is returned unchanged.
     */
    public static String getLocale() {
        String locale = Locale.getDefault().toLanguageTag();
        if (!TextUtils.isEmpty(locale)) {
            if (locale.equals("zh-Hant-HK")) {
                locale = "zh-HK";
            } else if (locale.equals("zh-Hant-TW")) {
                locale = "zh-TW";
            } else if (locale.equals("zh-Hans-CN")) {
                locale = "zh-CN";
            }
        }

        return locale;
    }

    public static int getTestMode() {
        String mode = SystemProperties.get(OTA_TEST_MODE, "0");
        // Only the exact value "1" enables test mode; "true", "2" or an unset property all yield
        // 0.
        if (mode == null || mode.equals("") || !mode.equals("1")) {
            return 0;
        }
        return 1;
    }

    public static String getOperator() {
        return SystemProperties.get("ro.oppo.operator") != null ? SystemProperties.get("ro.oppo.operator") : "";
    }

    /**
     * Reads the raw OTA version property, unlike getMobile(Context), so the first field has
     * neither the root-suffix strip nor the check-mode rewrite.
     */
    public static String getMobile() {
        String moile = "";
        String otaVersion = SystemProperties.get("ro.build.version.ota");
        if (otaVersion != null) {
            String array[] = otaVersion.split("_");
            if (array != null && array.length >= 1) {
                moile = array[0];
            }
        }
        return moile;
    }

    public static boolean isInteractiveRomVersion() {

        String romNames = android.os.Build.DISPLAY;
        // The suffix match here is case-sensitive, whereas getColorOSVersion lowercases before
        // checking.
        if (romNames.endsWith("Alpha") || romNames.endsWith("Beta")) {
            return true;
        }
        return false;
    }

    public static String getVersionDate(Context context) {
        String otaVersion = getOtaVersion(context);
        final int TIME_LENGTH = 12;
        final int TIME_OFFSET = 4;
        // Takes the 8 characters that end 4 before the end of the string, which is the date part
        // of a trailing 12-character timestamp; for example, "..._202001011230" gives "20200101".
        // The version must be at least 12 characters long or substring throws, and that includes
        // the "" returned for an empty property.
        String versionDate = otaVersion.substring(otaVersion.length() - TIME_LENGTH, otaVersion.length() - TIME_OFFSET);
        return versionDate;
    }

    /**
     * A valid id has exactly four '_' fields, a 12-character fourth field, and a third field of 3
     * or 4 characters; TWO_LENGTH (4) serves as both the field count and the longer third-field
     * length. For example, "X1_11_A05_202001011230" is valid and "X1_11_A05" is not.
     */
    public static boolean checkOtaIDValid(String ota_id) {
        String[] otaVersionS = ota_id.split("_");
        int TWO_LENGTH = 4;
        int TIME_LENGTH = 12;
        int VERSION_LENGTH = 3;

        boolean isOtaIDValid = true;
        if (otaVersionS.length != TWO_LENGTH) {
            isOtaIDValid = false;
        } else if (otaVersionS[3].length() != TIME_LENGTH) {
            isOtaIDValid = false;
        } else if (otaVersionS[2].length() != TWO_LENGTH && otaVersionS[2].length() != VERSION_LENGTH) {
            isOtaIDValid = false;
        } else {
            isOtaIDValid = true;
        }
        return isOtaIDValid;
    }

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = pm.isScreenOn();
        return isScreenOn;
    }

    /**
     * Returns the bytes available to the app at path, computed as available blocks times block
     * size; for example, 1000 blocks of 4096 bytes give 4,096,000. The long getters keep large
     * volumes from overflowing int.
     */
    public static long getAvailableSize(String path) {
        StatFs statfs = new StatFs(path);
        final long blockSize = statfs.getBlockSizeLong();
        final long totalSize = statfs.getAvailableBlocksLong() * blockSize;
        return totalSize;
    }

    /**
     * judge battery is power low or not;
     *
     * @param context
     *
     * @return true ; battery low
     *
     * false; power normal
     */
    public static boolean isPowerLow(Context context) {
        // The battery counts as low when the level is under 20 and it is neither charging nor
        // full, so 15% while charging is not low. A missing battery broadcast gives level 0 and
        // unknown status, which counts as low.
        int batteryLevel = getBatteryLevel(context);
        if (batteryLevel < DEFAULT_BATTERY_LOW_LEVEL && !isBatteryChargingOrFull(context)) {
            return true;
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    private static int getBatteryLevel(Context context) {
        // Registering a null receiver returns the current sticky battery intent without keeping a
        // registration, and the raw level extra is compared directly with 20 without dividing by
        // the scale extra.
        Intent batteryBroadcast = context.getApplicationContext()
                                         .registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryBroadcast != null) {
            return batteryBroadcast.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        } else {
            return 0;
        }
    }

    @SuppressWarnings("deprecation")
    private static boolean isBatteryChargingOrFull(Context context) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.getApplicationContext().registerReceiver(null, ifilter);

        int status = BatteryManager.BATTERY_STATUS_UNKNOWN;
        if (batteryStatus != null) {
            status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        }

        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    /**
     * Returns NO_ROOT (100) in OTA debug mode; otherwise it returns HAS_ROOT (101) when
     * isServiceOut returns true and NO_ROOT when it returns false.
     */
    public static int hasRootedDealWithException() {
        if (isOTADebug()) {
            return NO_ROOT;
        } else {
            return isServiceOut() ? HAS_ROOT : NO_ROOT;
        }
    }

    /**
     * Boolean form of the same decision: false in debug mode, otherwise the result of
     * isServiceOut.
     */
    public static boolean hasRooted() {
        if (isOTADebug()) {
            return false;
        }
        return isServiceOut();
    }

    public static boolean isTestModeVersion() {

        // The modem version is stored in a static field on every call; any value containing "TEST"
        // (case-sensitive) marks a test build, while the default "unknown" does not.
        TEST_MODEM_VERSION_VALUE = SystemProperties.get(TEST_MODEM_VERSION, "unknown");
        OppoLog.d(TAG, "TEST_MODEM_VERSION_VALUE = " + TEST_MODEM_VERSION_VALUE);
        if (TEST_MODEM_VERSION_VALUE.contains(MODEM_TEST)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads a UTF-8 file either as its first line or as all lines joined with no separator. It
     * returns null when the file is missing, empty or unreadable, since each exception is caught
     * and printed.
     */
    private static String readFileContent(String filePath, boolean onlyOneLine) {
        File fileReader = new File(filePath);
        if (!fileReader.exists()) {
            return null;
        }
        BufferedReader br = null;
        String resultLine = null;
        String str = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(fileReader), "utf-8"));
            if (!onlyOneLine) {
                StringBuilder strBuilder = new StringBuilder();
                while ((str = br.readLine()) != null) {
                    strBuilder.append(str);
                }
                if (strBuilder.length() > 0) {
                    resultLine = strBuilder.toString();
                }
            } else {
                resultLine = br.readLine();
            }
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
        } catch (FileNotFoundException e2) {
            e2.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return resultLine;

    }

    /**
     * Returns false, treating the device as unlocked, when a night-update rule allows skipping the
     * PIN; otherwise it returns whether the keyguard is secure. With silent update on
     * (silenceUpdate[0] == 1), bit 0x40 of silenceUpdate[1] skips the PIN on its own, while bit 2
     * skips it only when can_update_at_night is 1. Without silent update, can_update_at_night of 1
     * skips it. For example, {1, 0x02} with the setting at 0 falls through to the keyguard check.
     */
    public static Boolean isPinLocked(Context context) {
        ContentResolver resolver = context.getContentResolver();
        boolean ignorePin = false;
        int canUpdateAtNight = Settings.Global.getInt(resolver, "can_update_at_night", 0);
        int[] silenceUpdate = DbHelper.getOTASilenceUpdate(context);
        if (silenceUpdate[0] == 1) {
            if ((silenceUpdate[1] & 0x40) == 0x40) {
                OppoLog.d(TAG, "silence and set ignore pin number, we ignore pin number!");
                ignorePin = true;
            } else if ((silenceUpdate[1] & 2) == 2 && canUpdateAtNight == 1) {
                OppoLog.d(TAG,
                        "silence and no set ignore pin number, if can at night update and show ui, we ignore pin!");
                ignorePin = true;
            }
        } else if (canUpdateAtNight == 1) {
            OppoLog.d(TAG, "no silence, if can at night update, we ignore pin!");
            ignorePin = true;
        }
        if (ignorePin) {
            OppoLog.d(TAG, "user open at night flag: " + canUpdateAtNight + "m return false to ignore1");
            return false;
        }
        boolean pinLocked = LockScreenUtil.isKeyguardSecure(context);
        OppoLog.d(TAG, pinLocked ? "pin locked !!" : "no pin !!");
        return pinLocked;
    }

    /**
     * Returns the process name of the first entry in the running-process list. It returns "" when
     * that list is null or empty (the resulting exception is caught) or when the name is null.
     * isOTAinFront compares the result with a fixed package name.
     */
    public static String getFrontPackageName() {
        ActivityManager am = (ActivityManager) OTAApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        String processName;
        try {
            processName = am.getRunningAppProcesses().get(0).processName;
        } catch (Exception e) {
            e.printStackTrace();
            processName = "";
        }
        return processName != null ? processName : "";
    }

    public static boolean isOTAinFront() {
        return "com.oppo.ota".equals(getFrontPackageName());
    }

    /**
     * Turns an implicit intent into an explicit copy only when exactly one activity resolves it;
     * zero or several matches return null, so callers must check. The caller's intent is not
     * modified, because the component is set on a new Intent copied from it.
     */
    public static Intent getActivityExplicitIntent(Context context, Intent implicitIntent) {
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(implicitIntent, 0);
        if (resolveInfos != null && resolveInfos.size() == 1) {
            ResolveInfo info = resolveInfos.get(0);
            ComponentName component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            Intent explicitIntent = new Intent(implicitIntent);
            explicitIntent.setComponent(component);
            return explicitIntent;
        }
        OppoLog.w(TAG,
                "getExplicitIntent, resolveInfo == null or more than one service have same intent action, return null");
        return null;
    }

    /**
     * Service counterpart of getActivityExplicitIntent, with the same rule that exactly one match
     * is required.
     */
    public static Intent getServiceExplicitIntent(Context context, Intent implicitIntent) {
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentServices(implicitIntent, 0);
        if (resolveInfos != null && resolveInfos.size() == 1) {
            ResolveInfo info = resolveInfos.get(0);
            ComponentName component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
            Intent explicitIntent = new Intent(implicitIntent);
            explicitIntent.setComponent(component);
            return explicitIntent;
        }
        OppoLog.w(TAG,
                "getExplicitIntent, resolveInfo == null or more than one service have same intent action, return null");
        return null;
    }

    /**
     * Returns the first moment at or after baseTime that falls at the given seconds past midnight,
     * using the default time zone and calendar.
     */
    public static long getTriggerTime(long baseTime, long secondsOfDay) {
        return computeCalendarTime(Calendar.getInstance(), baseTime, secondsOfDay);
    }

    /**
     * set the day of baseTime to the time given in seconds since midnight;
     * if that is before baseTime, move it to the next day.
     */
    private static long computeCalendarTime(Calendar calendar, long baseTime, long secondsOfDay) {
        calendar.setTimeInMillis(baseTime);
        // The cast applies to secondsOfDay before the division. For example, 37230 s gives hour 10
        // and a remainder of 1230, which makes minute 20 and second 30, so the result is 10:20:30
        // on baseTime's day.
        int hour = (int) secondsOfDay / 3600;
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        int restSeconds = (int) (secondsOfDay - hour * 3600);
        int minute = restSeconds / 60;
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, restSeconds - minute * 60);
        calendar.set(Calendar.MILLISECOND, 0);
        long triggerTime = calendar.getTimeInMillis();
        // A time already past on that day moves to the next day. For example, with baseTime at
        // 10:00 and secondsOfDay 7200, 02:00 today is earlier, so 02:00 tomorrow is returned; a
        // time exactly equal to baseTime is kept.
        if (triggerTime < baseTime) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            triggerTime = calendar.getTimeInMillis();
        }
        return triggerTime;
    }

    /**
     * setPackage limits the broadcast to a single package, the same one that isOTAinFront checks
     * for.
     */
    public static void reportAbandonRepair(Context context) {
        Intent intent = new Intent("oppo.intent.action.OPPO_REPORT_ABANDON_REPAIR");
        intent.setPackage("com.oppo.ota");
        context.sendBroadcast(intent);
    }

    /**
     * Combines the verity mode with the vbmeta device state. It returns false when verity is
     * "enforcing", and when verity is "eio" it returns false only if the device state is "locked".
     * Any other verity value, including unset, returns true, as does "eio" with "unlocked".
     */
    public static boolean isServiceOut() {
        String vbmetaStatus = SystemProperties.get("ro.boot.veritymode", "");
        String opensourceStatus = SystemProperties.get("ro.boot.vbmeta.device_state", "");
        OppoLog.d(TAG, "verity state=" + vbmetaStatus + " device state=" + opensourceStatus);
        return !STATE_NORMAL.equals(vbmetaStatus) ? !(STATE_EIO.equals(vbmetaStatus) && STATE_LOCKED.equals(opensourceStatus))
                                                  : false;
    }

    public static boolean isPhoneInSecondaryUser() {

        // Any user id other than 0 counts as secondary; if the lookup throws, userId stays 0 and
        // the result is false.
        int userId = 0;
        try {
            userId = ActivityManager.getCurrentUser();
        } catch (Exception e) {
            OppoLog.d(TAG, "isPhoneInSecondaryUser Have some exception");
        }
        return userId != 0;
    }

    public static int getAutoInstallFlagFromServer(Context context) {
        int auto_install_flag_from_server = SharedPrefHelper.getHelper()
                                                            .getDefaultSharedPref()
                                                            .readInt("param_flag_from_server", 1);
        // Only bit 0 of the stored server flag matters, and the default is 1 when the key is
        // absent; for example, 7 gives 1 and 6 gives 0.
        int old_flag = (auto_install_flag_from_server & (1 << 0));
        if (old_flag == 1) {
            return 1;
        }
        return 0;
    }

    /**
     * Throws SecurityException when the permission is held by neither the calling process nor this
     * one; a null context skips the check, so the call passes.
     */
    public static void enforcePermission(Context context, String permission, String key) {
        if (context == null) {
            return;
        }
        if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Permission denial: romupdate provider requires:" + permission
                                        + " from package: " + key);
        }
    }

    /**
     * judge isSupportOtaQuestionnaire
     *
     * @return true && false
     */
    public static boolean isSupportOtaQuestionnaire(Context context) {
        if (context == null) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        return pm != null && pm.hasSystemFeature(FEATURE_SUPPORT_OTA_QUESTIONNAIRE);
    }

    /**
     * judge isSupportOtaInstallCheck
     *
     * @return true && false
     */
    public static boolean isSupportOtaInstallCheck(Context context) {
        // The system feature here disables the check, so support means the feature is absent; a
        // null package manager also counts as supported, but a null context does not.
        if (context == null) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        return pm == null || !pm.hasSystemFeature(FEATURE_DISABLE_OTA_INSTALL_CHECK);
    }

    /**
     * Compares the stored new Android version with "Android" plus the running release, ignoring
     * spaces and case. For example, "Android 12" stored on a device reporting "Android12" is not
     * an update, while "Android 13" is. If either string is empty, the result is false.
     */
    public static boolean isAndroidVersionUpdate(Context context) {
      if (context == null) {
         return false;
      }
        boolean flag = false;
        String newAndVer = DbHelper.getNewAndroidVersionInfo(context);
        String currentAndVer = getAndroidVerison();
        if (!TextUtils.isEmpty(newAndVer) && !TextUtils.isEmpty(currentAndVer)) {
            if (!newAndVer.replace(" ", "").equalsIgnoreCase(currentAndVer.replace(" ", ""))) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Requires all four conditions: an Android version change, a secure keyguard, the stored
     * disable flag at 0, and no disabling system feature. Every helper is called, for the log
     * line, even when an earlier one is already false.
     */
    public static boolean needJumpToOtaCheckPage(Context context) {
        if (context == null) {
            return false;
        }
        boolean isBigVersionUpdate = isAndroidVersionUpdate(context);
        boolean isKeyguardSecure = LockScreenUtil.isKeyguardSecure(context);
        boolean isAllowedByRus = isOtaInstallCheckAllowed(context);
        boolean isFeatureSupport = isSupportOtaInstallCheck(context);
        OppoLog.d(TAG, "needJumpToOtaCheckPage-->isBigVersionUpdate:" + isBigVersionUpdate + "  isKeyguardSecure:"
             + isKeyguardSecure + "  isAllowedByRUS" + isAllowedByRus
             + "  isFeatureSupport:" + isFeatureSupport);
        return isBigVersionUpdate && isKeyguardSecure && isAllowedByRus && isFeatureSupport;
    }
    /**
     * judge the ota install check can show
     *
     * @return
     */
    public static boolean isOtaInstallCheckAllowed(Context context) {
        if (context == null) {
            return false;
        }
        // A stored value of 0, the default when the key is absent, allows the check; any other
        // value disables it.
        int disableOtaInstallCheck = SharedPrefHelper.getHelper()
                                                     .getDefaultSharedPref()
                                                     .readInt("key_disable_ota_install_check", 0);
        OppoLog.d(TAG, "disableOtaInstallCheck=" + disableOtaInstallCheck);

        return disableOtaInstallCheck == 0;

    }

    /**
     * judge the compability dialog should show
     *
     * @return true && false
     */
    public static boolean needShowCompatibilityDialog(Context context) {
        // Requires a compatibility list together with the same version-change, stored-flag and
        // feature tests used by needJumpToOtaCheckPage, but without the keyguard condition.
        if (context == null) {
            return false;
        }
        boolean hasCompabilityList = CompabilityUtil.hasCompabilityList(context);
        boolean isBigVersionUpdate = isAndroidVersionUpdate(context);
        boolean isAllowedByRus = isCompabilityDialogAllowed(context);
        boolean isFeatureSupport = isSupportCompabilityDialog(context);
        OppoLog.d(TAG, "needShowCompatibilityDialog-->hasCompabilityList:" + hasCompabilityList + "  isBigVersionUpdate:"
             + isBigVersionUpdate + "  isAllowedByRus:" + isAllowedByRus
             + "  isFeatureSupport:" + isFeatureSupport);
        return hasCompabilityList && isBigVersionUpdate && isAllowedByRus && isFeatureSupport;
    }

    /**
     * judge the compability table dialog can show
     *
     * @return
     */
    public static boolean isCompabilityDialogAllowed(Context context) {
        if (context == null) {
            return false;
        }
        // Same rule as isOtaInstallCheckAllowed, applied to its own stored key: 0 or an absent key
        // allows the dialog.
        int disableCompabilityDialog = SharedPrefHelper.getHelper()
                                                       .getDefaultSharedPref()
                                                       .readInt("key_disable_compability_dialog", 0);
        OppoLog.d(TAG, "disableCompabilityDialog =" + disableCompabilityDialog);
        if (disableCompabilityDialog != 0) {
            return false;
        }

        return true;
    }

    public static boolean isSupportCompabilityDialog(Context context) {
        if (context == null) {
            return false;
        }
        // The feature named here disables the dialog, so support means the feature is absent, and
        // a null package manager counts as supported.
        PackageManager pm = context.getPackageManager();
        return pm == null || !pm.hasSystemFeature("oplus.compability.dialog.disable");
    }

    /**
     * judge the low storage strategy is allowed
     *
     * @return
     */
    public static boolean isLowStorageStrategyAllowed(Context context) {
        if (context == null) {
            return false;
        }
        // A stored value of 0, the default when the key is absent, allows the low-storage
        // strategy; any other value disables it.
        int isDisableLowStorageStrategy = SharedPrefHelper.getHelper()
                                                          .getDefaultSharedPref()
                                                          .readInt("key_disable_low_storage_strategy", 0);
        OppoLog.d(TAG, "isLowStorageStrategyAllowed =" + isDisableLowStorageStrategy);
        if (isDisableLowStorageStrategy != 0) {
            return false;
        }

        return true;
    }

    /**
     * Builds display data for an installed package: icon and label come from PackageManager, and
     * the sublabel is a fixed launch-failure string. A null argument or a package that is not
     * installed returns null.
     */
    public static AppInfo getAppInfo(Context context, String pkgName) {
        if (context == null || pkgName == null) {
            return null;
        }
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(pkgName, 0);
            AppInfo appInfo = new AppInfo();
            appInfo.icon = info.loadIcon(pm);
            appInfo.label = info.loadLabel(pm).toString();
            appInfo.sublabel = context.getString(R.string.app_launch_faild_msg);
            return appInfo;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isRecruitTestEnv() {
        return SystemProperties.getBoolean("debug.ota.recruit.testenv", false);
    }

    /**
     * Formats a size in binary units with two decimals. Values under 1024 are plain bytes
     * ("500B"), larger ones use KB, MB or GB; for example, 1536 gives "1.50KB" and 1572864 gives
     * "1.50MB". The Formatter uses the default locale, so the decimal separator may be a comma.
     */
    public static String formatBytesLocked(long size) {
        StringBuilder sb = new StringBuilder(32);
        Formatter ret = new Formatter(sb);
        sb.setLength(0);


        if (size < KB_BYTES) {
            return size + "B";
        }

        if (size < MB_BYTES) {

            ret.format("%.2fKB", size / 1024.0);
            return sb.toString();
        }

        if (size < GB_BYTES) {
            ret.format("%.2fMB", size / 1048576.0);
            return sb.toString();

        }

        ret.format("%.2fGB", size / 1073741824.0);
        return sb.toString();
    }

    /**
     * Sets the POSIX group and then the owner on an existing path, and leaves either attribute
     * alone when its name is empty. It returns true only when every requested lookup and change
     * succeeds. An empty path, a missing file, an unknown user or group, or any other exception
     * returns false.
     */
    public static boolean changeOwnerGroup(String pathStr, String owner, String group) {
        boolean result = false;
        if (TextUtils.isEmpty(pathStr)) {
            OppoLog.d(TAG, "pathStr is empty!");
            return result;
        }

        File file = new File(pathStr);

        if (!file.exists()) {
            OppoLog.d(TAG, "file " + pathStr + " not exists");
            return result;
        }

        FileSystem fileSystem = null;
        try {

            final Path nioPath = Paths.get(pathStr);
            fileSystem = FileSystems.getDefault();
            if (fileSystem != null) {
                final UserPrincipalLookupService upl = fileSystem.getUserPrincipalLookupService();
                final PosixFileAttributeView posixView = Files.getFileAttributeView(nioPath,
                        PosixFileAttributeView.class);
                if (!TextUtils.isEmpty(group)) {
                    posixView.setGroup(upl.lookupPrincipalByGroupName(group));
                }
                if (!TextUtils.isEmpty(owner)) {
                    posixView.setOwner(upl.lookupPrincipalByName(owner));
                }
                result = true;
            }
        } catch (Exception ex) {
            if (ex instanceof UserPrincipalNotFoundException) {
                OppoLog.d(TAG, "group " + group + "or owner " + owner + "not exists!");
            } else {
                OppoLog.d(TAG, "change owner and group failed ,exception is " + ex.getMessage());
            }
        } finally {
            if (fileSystem != null) {
                try {
                    fileSystem.close();
                } catch (Exception ex) {
                    OppoLog.w(TAG, "FileSystem close Exception: " + ex.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * delete all ota file, download files, and set red dot to 0;
     *
     * @param context
     * @param restCommand
     */
    public static void deleteAllData(Context context, boolean restCommand) {
        OppoLog.i(TAG, "deleteAllData...");
        // Deletes the downloaded and local files in addition to everything resetAllStatus clears,
        // and the remaining steps run in the same order as there.
        DbHelper.deleteOTAItem(context);
        FileManager.deleteOTAFile(context);

        FileManager.deleteLocalFile(context);

        // reset as the first time download
        removeSharePreData(context);
        SharedPrefHelper.getHelper().clearAll();

        setDownloadedFlag(false, context);
        ABUpdateUtils.clearInstallRecord(context, restCommand);
    }

    /**
     * Full reset that leaves files in place. It cancels every pending alarm and job, clears the
     * badge and the notification, then calls resetAllStatus with restCommand false.
     */
    public static void resetOtaAllStatus(Context context) {
        OppoLog.d(TAG, "resetOtaAllStatus");
        CommonUtil.cancelTheOldAlarmAndJob(context);

        CommonUtil.setCornerMark(0, context);
        NotificationHelper.getHelper(context).cancelNotify();

        CommonUtil.resetAllStatus(context, false);
    }

    public static void setRebootTime(long time) {
        mRebootTime = time;
    }

    public static long getRebootTime() {
        return mRebootTime;
    }

    /**
     * Clears the database item, then the listed preference keys, then all preferences, then marks
     * nothing as downloaded and clears the install record; downloaded files stay on disk.
     */
    public static void resetAllStatus(Context context, boolean restCommand) {
        OppoLog.i(TAG, "resetDeleteAllData...");
        DbHelper.deleteOTAItem(context);

        removeSharePreData(context);
        SharedPrefHelper.getHelper().clearAll();
        setDownloadedFlag(false, context);
        ABUpdateUtils.clearInstallRecord(context, restCommand);
    }

    /**
     * Reset that keeps one value: the recruit id is read before clearAll and written back
     * afterwards, so it survives while everything else is cleared. Alarms and jobs are cancelled
     * first, and removeSharePreData is not called here.
     */
    public static void resetAllStatus4Recruit(Context context, boolean restCommand) {
        OppoLog.i(TAG, "resetAllStatus4Recruit...");
        AbstractSharePref defSp = SharedPrefHelper.getHelper().getDefaultSharedPref();
        String recruitId = defSp.readString("record_recruitId", "");
        CommonUtil.cancelTheOldAlarmAndJob(context);
        DbHelper.deleteOTAItem(context);
        SharedPrefHelper.getHelper().clearAll();
        setDownloadedFlag(false, context);
        ABUpdateUtils.clearInstallRecord(context, restCommand);
        defSp.writePref("record_recruitId", recruitId);
    }

    /**
     * Cancels each scheduled download, install, notice and dex alarm or job by delegating to
     * OTAStrategy, one call per kind.
     */
    public static void cancelTheOldAlarmAndJob(Context context) {
        OTAStrategy.cancelAutoDownload(context);
        OTAStrategy.cancelUserPauseChangedToBeginAutoDownloadAlarm(context);
        OTAStrategy.cancelPreDex2OatAlarm(context);
        OTAStrategy.cancelDelayAutoInstall(context);
        OTAStrategy.cancelGlobalNoticeDialogForceShowAlarm(context);
        OTAStrategy.cancelDownloadDelayTimeAlarm(context);
        OTAStrategy.cancelInstallDelayTimeAlarm(context);
        OTAStrategy.cancelForceDownloadTwoDaysAlarm(context);
        OTAStrategy.cancelAutoDownloadJob(context);
        OTAStrategy.cancelPreOdexJob(context);
    }

    /***
     * set the red dot flag;
     *
     * @param context
     * @param mark 0: if ota push true, set mark to 1; if is progress and success
     * install set to 0;
     */
    public static void setCornerMark(int mark, Context context) {
        if (context == null) {
            return;
        }
        OppoLog.d(TAG, "mark: "  + mark);
        // A request to show the mark (1) becomes 0 when download and install reminders are
        // disabled or when a big version lacks space. In the low-space case, the low-storage state
        // is also reported: with 1 for update status 1 to 5, and with 6 for status 6 or higher.
        // Values other than 1 pass through unchanged.
        if (mark == 1) {
            if (OTAStrategy.isDownloadAndInstallRemindDisabled(context)) {
                OppoLog.d(TAG, "setCornerMark not show, has disable download and install remind");
                mark = 0;
            } else {
                if (OTAStrategy.isBigVersionNotHasEnoughSpace(context)) {
                    OppoLog.d(TAG, "setCornerMark not show, big version upgrade and not has enough space");
                    mark = 0;
                    int status = DbHelper.getOTAUpdateStatus(context);
                    if (status >= 1 && status < 6) {
                        NearmeUpdateUtil.sendNearmeLowStorageStrategy(context, 1);
                    } else if (status >= 6) {
                        NearmeUpdateUtil.sendNearmeLowStorageStrategy(context, 6);
                    }
                }
            }
        }

        // red dot notification
        boolean riedDotWithOTAFlag = SharedPrefHelper.getHelper()
                .getDefaultSharedPref()
                .readBoolean("sp_red_dot_flag", false);
        // The stored red-dot flag forces 1 regardless of the decision above, so a mark of 0 still
        // shows while that flag is true.
        int sendMark = mark;
        if (riedDotWithOTAFlag) {
            sendMark = 1;
        }
        Intent intent = new Intent("oppo.intent.action.OTA_CORNER_MARK_CHANGED");
        intent.setPackage("com.android.settings");
        OppoLog.d(TAG, "setCornerMark mark = " + sendMark + " send broadcast!");
        // The broadcast carries no extras, so receivers can get the value only through this global
        // setting, which is written before the broadcast is sent.
        Settings.Global.putInt(context.getContentResolver(), "oppo_ota_patch", sendMark);
        context.sendBroadcast(intent);
    }

    /**
     * record whether the package has been downloaded
     */
    public static void setDownloadedFlag(Boolean isSuccess, Context context) {

        OppoLog.d(TAG, "set Download flag : " + isSuccess);

        boolean disableUpdate = SharedPrefHelper.getHelper()
                                                .getDefaultSharedPref()
                                                .readBoolean("upgrade_testing_notify_flag", false);
        // The reset methods call this right after clearAll, so the key exists with the value false
        // immediately after a reset.
        SharedPrefHelper.getHelper().getStatusSharedPref().writePref("download_flag", isSuccess.booleanValue());
        if (!isSuccess && disableUpdate) {

        }
    }

    /**
     * remove all share perferences
     *
     * @param context
     */
    public static void removeSharePreData(Context context) {
        OppoLog.d(TAG, "removeSharePreData");
        // Only the keys listed below are removed, from the status and default preferences,
        // followed by the state tracker's stored entries; other keys in those preferences are
        // kept.
        AbstractSharePref spRomUpdate = SharedPrefHelper.getHelper().getStatusSharedPref();
        AbstractSharePref spCommon = SharedPrefHelper.getHelper().getDefaultSharedPref();

        spRomUpdate.remove("record_install_or_root_result");
        spRomUpdate.remove("install_failed_type");
        spRomUpdate.remove("install_failed_key");
        spRomUpdate.remove("ota_update_type");
        spRomUpdate.remove("last_start_install_time");
        spRomUpdate.remove("last_finish_install_time");
        spRomUpdate.remove("install_entry");

        spRomUpdate.remove("download_state_key_and_value");
        spRomUpdate.remove("ota_auto_download_flag");
        spRomUpdate.remove("ota_user_agree_download_in_mobile_flag");
        spRomUpdate.remove("data_network_notify_user_agree_auto_download");
        spRomUpdate.remove("origin_download_way");
        spRomUpdate.remove("force_show_mark_begin_time");

        spRomUpdate.remove("push_clear_data");
        spRomUpdate.remove("clearDown_clean_data");

        spRomUpdate.remove("recovery_package_path");

        spCommon.remove("odex_ota_state");
        spCommon.remove("odex_boot_time");
        spCommon.remove("odex_ota_time");
        OtaStateTracker.getInstance(context).removeAllInSp();
    }

    /**
     * delete all data, include db, spf, and all package download files.
     *
     * @param context
     */
    public static void processExceptionStatus(Context context) {
        // Removes the database item, the downloaded OTA files and the listed preference keys.
        // Unlike the reset methods, it keeps all other preferences and does not clear the install
        // record or the downloaded flag.
        DbHelper.deleteOTAItem(context);
        FileManager.deleteOTAFile(context);
        removeSharePreData(context);
    }

    /**
     * process black limit:
     * no update make sure local data has been cleared;
     * @param context
     *
     */
    public static void processBlackLimitNoUpdate(Context context) {
        if (context == null) {
            return;
        }
        int OTAStatus = DbHelper.getOTAUpdateStatus(context);
        // A status of 1 or higher means an update record exists, so the record and its files are
        // deleted; a status of 0 or below leaves everything in place.
        if (OTAStatus >= 1) {
            OppoLog.d(TAG, "black limit no update, but has data in local, so clear the data!!!");
            DbHelper.deleteOTAItem(context);
            FileManager.deleteOTAFile(context);
        }
    }

    public static boolean checkOTAVersionIsException(Context context) {
        String fromVersionStr = SharedPrefHelper.getHelper()
                                                .getCurrentVersionSharedPref()
                                                .readString("ota_from_version", "");
        // if don't has ota upgrade, return directly;
        if (TextUtils.isEmpty(fromVersionStr)) {
            return false;
        }
        String curVersionStr = CommonUtil.getOtaVersionDefault();
        OppoLog.d(TAG, "fromVersionStr is: " + fromVersionStr + " curVersionStr is: " + curVersionStr);
        // The versions are compared by the codes OTAStrategy derives from them, not as strings, so
        // two strings with the same code count as the same version.
        int fromVersionID = OTAStrategy.getOtaVersionCode(fromVersionStr);
        int curVersionID = OTAStrategy.getOtaVersionCode(curVersionStr);

        OppoLog.d(TAG, "show check version diff, fromVersionID: " + fromVersionID + " and curVersionID is: " + curVersionID);

        if (fromVersionID != curVersionID) {
            OppoLog.d(TAG, "from version is different from current version, the system has updated!");
            return true;
        }
        return false;
    }

    /**
     * Stores the flag in the message's Bundle under "is_auto_update", the key that
     * getAutoUpdateStateFormMsg reads back, where a missing Bundle or key gives false.
     */
    public static Message createAutoUpdateStateMsg(Handler handler, int action, boolean isAutoUpdate) {
        Bundle data = new Bundle();
        data.putBoolean("is_auto_update", isAutoUpdate);
        Message msg = handler.obtainMessage(action);
        msg.setData(data);
        return msg;
    }

    public static boolean getAutoUpdateStateFormMsg(Message msg) {
        boolean isAutoUpdate = false;
        Bundle data = msg.getData();
        if (data != null) {
            isAutoUpdate = data.getBoolean("is_auto_update", false);
        }
        return isAutoUpdate;
    }

    /**
     * get the auto download interval in milliseconds
     *
     * @param ctx
     * @return
     */
    public static long getOtaAutoDownloadInterval(Context ctx) {

        // The default of 8 hours is 8*60*60*1000 = 28,800,000 ms.
        long autoDownloadInterval = SharedPrefHelper.getHelper()
                                                    .getStatusSharedPref()
                                                    .readLong("ota_auto_download_interval_tag", 8 * 60 * 60 * 1000);
        OppoLog.d(TAG, "get the auto download interval: " + autoDownloadInterval);
        return autoDownloadInterval;
    }

    /**
     * get the data network auto download interval in milliseconds
     *
     * @param ctx
     * @return
     */
    public static long getOtaDataNetworkDownloadInterval(Context ctx) {

        // The default of seven days is 604,800,000 ms, which still fits in the int multiplication
        // before the value widens to long.
        long otaDataNetworkDownloadInterval = SharedPrefHelper.getHelper()
                                                              .getStatusSharedPref()
                                                              .readLong("data_network_auto_download_interval_tag",
                                                                      7 * 24 * 60 * 60 * 1000);
        OppoLog.d(TAG, "get the data auto download interval: " + otaDataNetworkDownloadInterval);
        return otaDataNetworkDownloadInterval;
    }

    /**
     * get the use http flag.
     *
     * @return true : use http false : use default
     */
    public static boolean getOtaAutoDownloadUseHttp(Context ctx) {
        int useHttpFlag = SharedPrefHelper.getHelper()
                                          .getStatusSharedPref()
                                          .readInt("ota_auto_download_use_http_tag", 0);

        // Any non-zero stored flag means use HTTP; 0 or an absent key means the default.
        boolean useHttp = (useHttpFlag == 0) ? false : true;
        OppoLog.d(TAG, "auto download use http: " + useHttp);
        return useHttp;
    }

    /**
     * Parses a "begin#end" pair whose default is "2#4". Both numbers must parse, be non-negative,
     * and have begin below end. Any failure, including a missing '#' or a value that is not a
     * number, falls back to 2 and 4. For example, "3#5" gives {3, 5} and "5#3" gives {2, 4}.
     */
    public static int[] getAutoInstallRange(Context ctx) {
        String autoInstallRange = SharedPrefHelper.getHelper()
                                                  .getStatusSharedPref()
                                                  .readString("ota_auto_install_time_tag", "2#4");
        int range[] = new int[2];
        String rangeArray[] = autoInstallRange.split("#");

        try {
            range[0] = Integer.parseInt(rangeArray[0]);
            range[1] = Integer.parseInt(rangeArray[1]);
            if (range[0] >= range[1]) {
                throw new Exception("range error!!");
            }
            if (range[0] < 0 || range[1] < 0) {
                throw new Exception("number error!!");
            }

            if ((range[1] - range[0]) < 1) {
                throw new Exception("too close error!!");
            }

        } catch (Exception e) {
            OppoLog.d(TAG, "Exception " + e.toString());
            range[0] = 2;
            range[1] = 4;
        }
        OppoLog.i(TAG, "auto install range BeginTime = " + range[0] + " EndTime = " + range[1]);
        return range;
    }

    /**
     * get if close the data network notify dialog featur, 1:if the data network
     * display feature need close;
     */
    public static boolean isCloseDataNotifyFeature(Context ctx) {
        // Reads a separate stored key when the export or Europe flag is set, so the result depends
        // on initMarkExp and initMarkEurope having run; only a stored value of 1 closes the
        // feature.
        AbstractSharePref sp = SharedPrefHelper.getHelper().getStatusSharedPref();
        int isCloseDataNotifyFeature = 0;
        if (isExp() || isEurope()) {
            isCloseDataNotifyFeature = sp.readInt("close_data_notify_feature_exp_tag", 0);
        } else {
            isCloseDataNotifyFeature = sp.readInt("close_data_notify_feature_tag", 0);
        }
        OppoLog.d(TAG, "is Close Data Notify Feature: " + isCloseDataNotifyFeature);
        return isCloseDataNotifyFeature == 1;
    }

    public static long getOtaAllDownloadSpace(Context ctx) {
        // The default of -1 marks that no size has been stored yet; the patch getter below uses
        // the same default.
        long otaDownloadSpace = SharedPrefHelper.getHelper()
                                                .getStatusSharedPref()
                                                .readLong("ota_all_download_space_tag", -1L);
        OppoLog.d(TAG, "get ota all download space: " + otaDownloadSpace);
        return otaDownloadSpace;
    }

    public static long getOtaPatchDownloadSpace(Context ctx) {
        long otaDownloadSpace = SharedPrefHelper.getHelper()
                                                .getStatusSharedPref()
                                                .readLong("ota_patch_download_space_tag", -1L);
        OppoLog.d(TAG, "get ota patch download space: " + otaDownloadSpace);
        return otaDownloadSpace;
    }

    public static long getOtaOdexSpace(Context ctx) {
        // The default of 500 MB is 524,288,000 bytes.
        long otaDownloadSpace = SharedPrefHelper.getHelper()
                                                .getStatusSharedPref()
                                                .readLong("ota_odex_space_tag", 500 * CommonUtil.MB_BYTES);
        OppoLog.d(TAG, "get Ota Odex Space: " + otaDownloadSpace);
        return otaDownloadSpace;
    }

    public static long getOtaMiddleDataLimit(Context ctx) {
        // The defaults of 200 and 100 are returned as stored, with no unit conversion in this
        // method.
        long otaMiddleDataLimit = SharedPrefHelper.getHelper()
                                                  .getStatusSharedPref()
                                                  .readLong("ota_middle_data_type_limit_tag", 200L);
        return otaMiddleDataLimit;
    }

    public static long getOtaSmallDataLimit(Context ctx) {
        long otaSmallDataLimit = SharedPrefHelper.getHelper()
                                                 .getStatusSharedPref()
                                                 .readLong("ota_small_data_type_limit_tag", 100L);
        return otaSmallDataLimit;
    }

    public static String[] getOtaSpecialOdexList(Context ctx) {
        // The list is stored as '#'-separated package names, and the default splits into two
        // entries.
        String list = SharedPrefHelper.getHelper()
                                      .getStatusSharedPref()
                                      .readString("ota_special_odex_list_tag",
                                              "com.tencent.mm#com.tencent.mobileqq");
        String array[] = null;
        try {
            array = list.split("#");
        } catch (PatternSyntaxException e) {
        }
        OppoLog.d(TAG, "get ota odex special list: " + array);
        return array;
    }

    public static String getOtaSpecialOdexType(Context ctx) {
        String type = SharedPrefHelper.getHelper()
                                      .getStatusSharedPref()
                                      .readString("ota_special_odex_type_tag", "speed");
        OppoLog.d(TAG, "get ota odex special type: " + type);
        return type;
    }

    public static String getOtaCommonOdexType(Context ctx) {
        String type = SharedPrefHelper.getHelper()
                                      .getStatusSharedPref()
                                      .readString("ota_common_odex_type_tag", "interpret-only");
        OppoLog.d(TAG, "get ota odex common type: " + type);
        return type;
    }

    /**
     * get if need close odex feature flag
     *
     * @param ctx
     * @return always false
     */
    public static boolean isOtaCloseOdex(Context ctx) {
        return false;
    }

    public static long getOtaTriggerReportTime(Context ctx) {
        // The default of 604,800,000 ms is seven days.
        long otaTriggerReportTime = SharedPrefHelper.getHelper()
                                                    .getStatusSharedPref()
                                                    .readLong("ota_trigger_report_data_tag", 604800000L);
        OppoLog.d(TAG, "get ota trigger report time: " + otaTriggerReportTime);
        return otaTriggerReportTime;
    }

    /**
     * @param on true to request network during deep sleep, false to stop the
     *            request.
     * @param job the job name sent with the request
     */
    public static void useOrCloseNetworkInDeepSleep(Context ctx, boolean on, String job) {
        // Sends a start or stop request with the job name and a fixed package to
        // DEEP_SLEEP_TARGET_PKG, recording the requested state in the status preferences before
        // sending. Only receivers that hold the named permission get the broadcast.
        AbstractSharePref sp = SharedPrefHelper.getHelper().getStatusSharedPref();
        Intent intent = new Intent(DEEP_SLEEP_ESPECIAL_TRAFFIC_ACTION);
        intent.setPackage(DEEP_SLEEP_TARGET_PKG);
        if (on) {
            intent.putExtra(REQUEST, START_ATTR);
            sp.writePref("ota_deep_sleep_mode_open", true);
        } else {
            intent.putExtra(REQUEST, STOP_ATTR);
            sp.writePref("ota_deep_sleep_mode_open", false);
        }
        intent.putExtra(JOB, job);
        intent.putExtra(PACKAGE, "com.oppo.ota");
        ctx.sendBroadcast(intent, "oppo.permission.OPPO_COMPONENT_SAFE");
    }

    /**
     * Formats epoch milliseconds in the default time zone as a two-digit year, month and day
     * followed by 24-hour time, in the layout given by the pattern.
     */
    public static String updateFormatTime(long d) {
        String time = "yy/MM/dd HH:mm:ss";
        SimpleDateFormat format = new SimpleDateFormat(time, Locale.getDefault());
        Date date = new Date(d);
        return format.format(date);
    }

    /***
     * get system version security patch
     *
     * @return the security patch string
     */
    public static String getSecurityPatch() {
        return SystemProperties.get("ro.build.version.security_patch", "");
    }

    /***
     * get vendor version security patch
     *
     * @return the security patch string
     */
    public static String getSecurityPatchVendor() {
        return SystemProperties.get("ro.vendor.build.security_patch", "");
    }


    /**
     * Holds the same feature name that isSupportCompabilityDialog passes as a literal.
     */
    private static final String FEATURE_DISABLE_COMPABILITY_DIALOG = "oplus.compability.dialog.disable";

    /**
     * get the region mark from the first non-empty region property
     *
     * @return the region, or "" if none is set
     */
    public static String getRegion() {
        // The properties are tried in a fixed order and the first non-empty value wins. Because
        // every earlier read was empty, an exception thrown partway through returns "".
        String region = "";
        try {
            region = SystemProperties.get(OPPO_REGION_REMARK, "");
            if (!TextUtils.isEmpty(region))
                return region;

            region = SystemProperties.get("ro.vendor.oplus.regionmark", "");
            if (!TextUtils.isEmpty(region))
                return region;

            region = SystemProperties.get("ro.vendor.oppo.regionmark", "");
            if (!TextUtils.isEmpty(region))
                return region;

            region = SystemProperties.get("persist.sys.oplus.region", "");
            if (!TextUtils.isEmpty(region))
                return region;

            region = SystemProperties.get("persist.sys.oppo.region", "");
            if (!TextUtils.isEmpty(region)) {
                return region;
            }
        } catch (Exception e) {
            OppoLog.e(TAG, "getRegion fail:" + e.getMessage());
        }
        return region;
    }


    public static boolean isLocalInstall(Context ctx) {
        AbstractSharePref sp = SharedPrefHelper.getHelper().getStatusSharedPref();
        // An empty or "unknow" install type counts as a local install; any other stored type does
        // not.
        String localInstall = sp.readString("ota_update_type");
        if ("".equals(localInstall) || "unknow".equals(localInstall)) {
            OppoLog.d(TAG, "install mode is unknow");
            return true;
        }
        return false;
    }

    /**
     * use this method to get the appointmented url in str.xml
     *
     * @param context mark as the package name
     * @param name the name of the str to get
     * @return the url, or "" if the string is not found
     */
    public static String getAppointmentUrl(Context context, String name) {
        String url = "";
        try {
            Resources resources = context.getResources();
            // getIdentifier returns 0 for an unknown name, and getString(0) then throws
            // NotFoundException, which is caught so the result stays "".
            int strId = resources.getIdentifier(name, "string", context.getPackageName());
            url = resources.getString(strId);
        } catch (Resources.NotFoundException e) {
            OppoLog.d(TAG, e.getMessage());
        }

        return url;
    }

    public static boolean isDarkMode(final Context context) {
        if (context == null) {
            return false;
        }

        // Masking uiMode keeps only the night bits, so an undefined night mode counts as not dark.
        return Configuration.UI_MODE_NIGHT_YES == (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK);
    }

    /**
     * Builds a full-width image view as tall as the platform status bar, falling back to the app's
     * own dimension when the platform resource id is not found (0), with a fixed drawable
     * stretched to fit.
     */
    public static View getStatusBarView(final Context context) {
        //get status bar view
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int stateHeight = resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : (int)
                (context.getResources().getDimension(R.dimen.status_bar_height));
        ImageView statusBarImageView = new ImageView(context);
        Drawable drawable = context.getResources().getDrawable(R.drawable.color_statusbar_bg);
        statusBarImageView.setBackground(drawable);
        statusBarImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                stateHeight);
        statusBarImageView.setLayoutParams(layoutParams);
        return statusBarImageView;
    }

    /**
     *
     * @param context
     * @return always false
     */
    public static boolean isInDeepSleepMode(Context context) {
        return false;
    }
}
