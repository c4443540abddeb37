/*
 * Loads the OTA client's per-device feature settings through AppFeatureProviderUtils and caches
 * them in public static fields. init reads every key from FeatureName once via the context's
 * ContentResolver and stores the result in its matching field, so callers must run init before
 * reading any field. Each getter passes a DefaultValue constant as the fallback. The component
 * update URL is the exception: its fallback is picked by region in getUpdateUrl. printConfig
 * repeats the same reads and logs each key with its current value and the total time taken.
 */
package com.oppo.ota.util;

import android.content.Context;

import com.oplus.coreapp.appfeature.AppFeatureProviderUtils;

/**
 * All state is static and shared across the process, so one init call serves every reader. A
 * second init call overwrites all fields with fresh reads.
 */
public class AppFeature {

    private static final String TAG = "AppFeature";
    private static final String FEATURE_EUROPE = "oppo.ota.postdomain.eu";
    /**
     * Until init runs, these fields hold Java defaults: null for the Strings, 0 for the ints and
     * false for the booleans. They are not refreshed on their own, so a provider change is seen
     * only after another init call.
     */
    public static String sUrl;
    public static String sRLMUrl;
    public static String sEnterpriseUrl;
    public static String sContributorsUrl;
    /**
     * Compared against ShowVersionType. Before init it is 0, which matches neither NORMAL (1) nor
     * EXP_VERSION (2).
     */
    public static int sShowVersionType;
    public static boolean sSupportQuestionnaire;
    public static boolean sEnabledQuestionnaire;
    public static String sComponentUpdateUrl;
    public static boolean sShowAppointmentEntry;
    public static String sAppointmentUrl;
    public static String sRLMAppointmentUrl;
    public static String sNewAppointmentUrl;
    public static String sNewRLMAppointmentUrl;
    /**
     * Before init this is 0, which equals HIDE. After init with the provider fallback it is
     * SHOW_DATA_JUMP (1), so reading it too early changes which layout style results.
     */
    public static int sCellularDownloadSettingType;
    public static boolean sAutoDownloadUnderWifi;
    public static boolean sLaterButtonExist;
    public static boolean sNotifyLowMemory;
    /**
     * Holds a NotInWifiDialogType value after init. Before init it is 0, which matches neither
     * constant.
     */
    public static int sNotInWifiDialogType;

    /**
     * Network-condition flags filled by init. The three allow flags fall back to true, and the
     * delete-package flag falls back to false.
     */
    public static boolean sAllowDownloadUnder2G;
    public static boolean sAllowDIUnderRoaming;
    public static boolean sAllowCIUnderRoaming;
    public static boolean sAllowDownloadUnderRoaming;
    public static boolean sDeletePkgUnderRoaming;

    /**
     * Display and behaviour switches filled by init. Only sShowAppointmentEntry among the other
     * booleans falls back to true.
     */
    public static boolean sIsConfidential;
    public static boolean sShowEnterpriseUpdateEntry;
    public static boolean sEnabledPrintLog;
    public static boolean sShareButtonExist;
    public static boolean sAbStreamingEnabled;
    public static boolean sHideSubversion;
    public static boolean sUseGota;

    /**
     * The int read for sCellularDownloadSettingType is stored as returned by getInt. Nothing here
     * checks that it is one of these three constants.
     */
    public static class CellularDownloadSettingType {
        /**
         * feature value {@link #sCellularDownloadSettingType} see below
         * <p>
         * 隐藏该布局
         */
        public static final int HIDE = 0;
        /**
         * feature value {@link #sCellularDownloadSettingType} see below
         * <p>
         * 显示字符串和跳转风格信息
         */
        public static final int SHOW_DATA_JUMP = 1;
        /**
         * feature value {@link #sCellularDownloadSettingType} see below
         * <p>
         * 显示字符串和开关风格信息
         */
        public static final int SHOW_DATA_SWITCH = 2;
    }

    /**
     * Numbering starts at 1, so a field still at its initial 0 matches neither constant.
     */
    public static class NotInWifiDialogType {
        public static final int NORMAL = 1;
        public static final int SHOW_ALTICE_TITLE = 2;
    }

    /**
     * Same numbering as NotInWifiDialogType. DefaultValue.SHOW_VERSION_TYPE refers to NORMAL, so
     * the fallback follows this constant if it is renumbered.
     */
    public static class ShowVersionType {
        /**
         * 当前版本号
         */
        public static final int NORMAL = 1;
        /**
         * 预览版版本号
         */
        public static final int EXP_VERSION = 2;
    }

    /**
     * Provider keys, one per getter. printConfig prints each key next to its value, so a log line
     * can be traced back to the provider entry it came from.
     */
    private class FeatureName {
        static final String URL = "com.oplus.ota.url";
        static final String RLM_URL = "com.oplus.ota.rlm_url";
        static final String APPOINTMENT_URL = "com.oplus.ota.appointment_url";
        static final String RLM_APPOINTMENT_URL = "com.oplus.ota.rlm_appointment_url";
        static final String NEW_APPOINTMENT_URL = "com.oplus.ota.new_appointment_url";
        static final String NEW_RLM_APPOINTMENT_URL = "com.oplus.ota.new_rlm_appointment_url";
        static final String ENTERPRISE_URL = "com.oplus.ota.enterprise_url";
        static final String CONTRIBUTORS_URL = "com.oplus.ota.contributors_url";
        static final String COMPONENT_UPDATE_URL = "com.oplus.ota.component_update_url";
        static final String CONFIDENTIAL = "com.oplus.ota.show_confidential_version";
        static final String SHOW_APPOINTMENT_ENTRY = "com.oplus.ota.show_appointment_entry";
        static final String CELLULAR_DOWNLOAD_SETTING_TYPE = "com.oplus.ota.cellular_download_choice_type";
        static final String ALLOW_AUTO_DOWNLOAD_UNDER_WIFI = "com.oplus.ota.allow_auto_download_under_wifi";
        static final String LATER_BUTTON_EXIST = "com.oplus.ota.later_button_exist";
        static final String NOTIFY_LOW_MEMORY = "com.oplus.ota.notify_low_memory";
        static final String SHOW_ENTERPRISE_UPDATE_ENTRY = "com.oplus.ota.show_enterprise_update_entry";
        static final String SHOW_VERSION_TYPE = "com.oplus.ota.show_version_type";
        static final String NOT_IN_WIFI_DIALOG_TYPE = "com.oplus.ota.not_in_wifi_dialog_type";
        static final String ALLOW_DOWNLOAD_UNDER_2G = "com.oplus.ota.allow_download_under_2g";
        static final String ALLOW_DI_UNDER_ROAMING = "com.oplus.ota.allow_di_under_roaming";
        static final String ALLOW_CI_UNDER_ROAMING = "com.oplus.ota.allow_ci_under_roaming";
        static final String ALLOW_DOWNLOAD_UNDER_ROAMING = "com.oplus.ota.allow_download_under_roaming";
        static final String DELETE_PKG_UNDER_ROAMING = "com.oplus.ota.delete_pkg_under_roaming";
        static final String SUPPORT_QUESTIONNAIRE = "com.oplus.ota.questionnaire_support";
        static final String ENABLED_QUESTIONNAIRE = "com.oplus.ota.questionnaire_enabled";
        static final String PRINT_LOG = "com.oplus.ota.print_log";
        static final String SHARE_BUTTON_EXIST = "com.oplus.ota.share_button_exist";
        static final String AB_STREAMING_ENABLED = "com.oplus.ota.ab_streaming_enabled";
        static final String HIDE_SUBVERSION = "com.oplus.ota.hide_subversion";
        static final String USE_GOTA = "com.oplus.ota.use_gota";
    }
    /**
     * Fallback values passed to AppFeatureProviderUtils alongside the matching FeatureName key.
     * The three COMPONENT_UPDATE_URL variants are never passed directly. getUpdateUrl chooses one
     * of them by region, and getComponentUpdateUrl uses that choice as its fallback.
     */
    private class DefaultValue {
        static final String URL = "https://ota-main.example/post/";
        static final String COMPONENT_UPDATE_URL_IN = "https://ota-alt-in.example/post/";
        static final String COMPONENT_UPDATE_URL_EU = "https://ota-alt-eu.example/post/";
        static final String COMPONENT_UPDATE_URL = "https://ota-alt.example/post/";
        static final String RLM_URL = "https://ota-alt.example/post/";
        static final String APPOINTMENT_URL = "";
        static final String RLM_APPOINTMENT_URL = "";
        static final String NEW_APPOINTMENT_URL = "";
        static final String NEW_RLM_APPOINTMENT_URL = "";
        static final String ENTERPRISE_URL = "";
        static final String CONTRIBUTORS_URL = "";
        static final boolean CONFIDENTIAL = false;
        static final boolean SHOW_APPOINTMENT_ENTRY = true;
        static final boolean SHOW_ENTERPRISE_UPDATE_ENTRY = false;
        static final boolean ALLOW_AUTO_DOWNLOAD_UNDER_WIFI = true;
        static final boolean LATER_BUTTON_EXIST = false;
        static final boolean NOTIFY_LOW_MEMORY = true;
        /**
         * The int fallbacks refer to the nested type constants rather than literals, so they stay
         * in step with those types.
         */
        static final int SHOW_VERSION_TYPE = ShowVersionType.NORMAL;
        static final int NOT_IN_WIFI_DIALOG_TYPE = NotInWifiDialogType.NORMAL;
        static final int CELLULAR_DOWNLOAD_SETTING_TYPE = CellularDownloadSettingType.SHOW_DATA_JUMP;
        static final boolean ALLOW_DOWNLOAD_UNDER_2G = true;
        static final boolean ALLOW_DI_UNDER_ROAMING = true;
        static final boolean ALLOW_CI_UNDER_ROAMING = true;
        static final boolean ALLOW_DOWNLOAD_UNDER_ROAMING = true;
        static final boolean DELETE_PKG_UNDER_ROAMING = false;
        static final boolean SUPPORT_QUESTIONNAIRE = false;
        static final boolean ENABLED_QUESTIONNAIRE = false;
        static final boolean ENABLED_PRINTLOG = false;
        static final boolean SHARE_BUTTON_EXIST = false;
        static final boolean AB_STREAMING_ENABLED = false;
        static final boolean HIDE_SUBVERSION = false;
        static final boolean USE_GOTA = false;
    }

    /**
     * Assigns every public static field in turn, one provider read each. Exceptions from a read
     * are not caught here and reach the caller, leaving later fields unassigned. Any call order
     * works because no getter depends on another field.
     */
    public static void init(Context context) {
        sComponentUpdateUrl = getComponentUpdateUrl(context);
        sUrl = getUrl(context);
        sRLMUrl = getRLMUrl(context);
        sContributorsUrl = getContributorsUrl(context);
        sAppointmentUrl = getAppointmentUrl(context);
        sRLMAppointmentUrl = getRLMAppointmentUrl(context);
        sNewAppointmentUrl = getNewAppointmentUrl(context);
        sNewRLMAppointmentUrl = getNewRLMAppointmentUrl(context);
        sShowAppointmentEntry = getShowAppointmentEntry(context);
        sCellularDownloadSettingType = getCellularDownloadSettingType(context);
        sShowEnterpriseUpdateEntry = getShowEnterpriseUpdateEntry(context);
        sAutoDownloadUnderWifi = getAllowAutoDownloadUnderWifi(context);
        sLaterButtonExist = getShowLaterButton(context);
        sNotifyLowMemory = getNotifyLowMemory(context);
        sNotInWifiDialogType = getNotInWifiDialogType(context);
        sShowVersionType = getShowVersionType(context);
        sAllowDownloadUnder2G = getAllowDownloadUnder2G(context);
        sAllowDIUnderRoaming = getAllowDIUnderRoaming(context);
        sAllowCIUnderRoaming = getAllowCIUnderRoaming(context);
        sAllowDownloadUnderRoaming = getDownloadUnderRoaming(context);
        sDeletePkgUnderRoaming = getDeletePkgUnderRoaming(context);
        sEnterpriseUrl = getEnterpriseUrl(context);
        sIsConfidential = getConfidential(context);
        sShareButtonExist = getShareButtonExist(context);
        sSupportQuestionnaire = getSupportQuestionnaire(context);
        sEnabledQuestionnaire = getEnabledQuestionnaire(context);
        sEnabledPrintLog = getEnabledPrintLog(context);
        sAbStreamingEnabled = getAbStreamingEnabled(context);
        sHideSubversion = getHideSubversion(context);
        sUseGota = getUseGota(context);
        // With logging on, printConfig reads every key a second time. This doubles the provider
        // queries for one init call.
        if (OppoLog.IS_LOG_ON) {
            printConfig(context);
        }
    }

    /**
     * Reads each key fresh instead of printing the cached fields. Its output shows the provider's
     * current state, which can differ from what init stored if the provider changed in between.
     */
    public static void printConfig(Context context) {
        try {
            // The start time is taken before the reads and compared with the end time. For
            // example, start 1000 and end 1045 log a cost of 45 ms.
            long currentTimeMillis = System.currentTimeMillis();
            OppoLog.i(TAG, " currentTimeMillis : " + currentTimeMillis);

            OppoLog.i(TAG, FeatureName.COMPONENT_UPDATE_URL + " : " + getComponentUpdateUrl(context));
            OppoLog.i(TAG, FeatureName.URL + " : " + getUrl(context));
            OppoLog.i(TAG, FeatureName.RLM_URL + " : " + getRLMUrl(context));
            OppoLog.i(TAG, FeatureName.ENTERPRISE_URL + " : " + getEnterpriseUrl(context));
            OppoLog.i(TAG, FeatureName.CONTRIBUTORS_URL + " : " + getContributorsUrl(context));
            OppoLog.i(TAG, FeatureName.APPOINTMENT_URL + " : " + getAppointmentUrl(context));
            OppoLog.i(TAG, FeatureName.RLM_APPOINTMENT_URL + " : " + getRLMAppointmentUrl(context));
            OppoLog.i(TAG, FeatureName.NEW_APPOINTMENT_URL + " : " + getNewAppointmentUrl(context));
            OppoLog.i(TAG, FeatureName.NEW_RLM_APPOINTMENT_URL + " : " + getNewRLMAppointmentUrl(context));
            OppoLog.i(TAG, FeatureName.SHOW_APPOINTMENT_ENTRY + " : " + getShowAppointmentEntry(context));
            OppoLog.i(TAG, FeatureName.CELLULAR_DOWNLOAD_SETTING_TYPE + " : " + getCellularDownloadSettingType(context));
            OppoLog.i(TAG, FeatureName.SHOW_ENTERPRISE_UPDATE_ENTRY + " : " + getShowEnterpriseUpdateEntry(context));
            OppoLog.i(TAG, FeatureName.ALLOW_AUTO_DOWNLOAD_UNDER_WIFI+ " : " + getAllowAutoDownloadUnderWifi(context));
            OppoLog.i(TAG, FeatureName.LATER_BUTTON_EXIST+ " : " + getShowLaterButton(context));
            OppoLog.i(TAG, FeatureName.NOTIFY_LOW_MEMORY+ " : " + getNotifyLowMemory(context));
            OppoLog.i(TAG, FeatureName.NOT_IN_WIFI_DIALOG_TYPE+ " : " + getNotInWifiDialogType(context));
            OppoLog.i(TAG, FeatureName.SHOW_VERSION_TYPE+ " : " + getShowVersionType(context));
            OppoLog.i(TAG, FeatureName.ALLOW_DOWNLOAD_UNDER_2G+ " : " + getAllowDownloadUnder2G(context));
            OppoLog.i(TAG, FeatureName.ALLOW_DI_UNDER_ROAMING+ " : " + getAllowDIUnderRoaming(context));
            OppoLog.i(TAG, FeatureName.ALLOW_CI_UNDER_ROAMING+ " : " + getAllowCIUnderRoaming(context));
            OppoLog.i(TAG, FeatureName.ALLOW_DOWNLOAD_UNDER_ROAMING+ " : " + getDownloadUnderRoaming(context));
            OppoLog.i(TAG, FeatureName.DELETE_PKG_UNDER_ROAMING+ " : " + getDeletePkgUnderRoaming(context));
            OppoLog.i(TAG, FeatureName.CONFIDENTIAL+ " : " + getConfidential(context));
            OppoLog.i(TAG, FeatureName.SHARE_BUTTON_EXIST+ " : " + getShareButtonExist(context));
            OppoLog.i(TAG, FeatureName.SUPPORT_QUESTIONNAIRE+ " : " + getSupportQuestionnaire(context));
            OppoLog.i(TAG, FeatureName.ENABLED_QUESTIONNAIRE+ " : " + getEnabledQuestionnaire(context));
            OppoLog.i(TAG, FeatureName.PRINT_LOG+ " : " + getEnabledPrintLog(context));
            OppoLog.i(TAG, FeatureName.AB_STREAMING_ENABLED+ " : " + getAbStreamingEnabled(context));
            OppoLog.i(TAG, FeatureName.HIDE_SUBVERSION + " : " + getHideSubversion(context));
            OppoLog.i(TAG, FeatureName.USE_GOTA + " : " + getUseGota(context));

            long currentTimeMillis1 = System.currentTimeMillis();
            OppoLog.i(TAG, " currentTimeMillis : " + currentTimeMillis1 + " ,cost time(ms) :" + (currentTimeMillis1 - currentTimeMillis));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Region fallback for the component update URL. The India check runs first, so a device that
     * reports both India and Europe gets COMPONENT_UPDATE_URL_IN. isEurope is evaluated before the
     * India test either way.
     */
    private static String getUpdateUrl(Context context) {
        boolean isEurope = CommonUtil.isEurope();
        // Trace: isIndiaRegion false and isEurope true give COMPONENT_UPDATE_URL_EU; both false
        // give COMPONENT_UPDATE_URL.
        return CommonUtil.isIndiaRegion() ? DefaultValue.COMPONENT_UPDATE_URL_IN : isEurope ? DefaultValue.COMPONENT_UPDATE_URL_EU : DefaultValue.COMPONENT_UPDATE_URL;
    }

    /**
     * The region fallback is computed on every call, because getUpdateUrl runs as an argument
     * before the provider is asked.
     */
    private static String getComponentUpdateUrl(Context context) {
        return AppFeatureProviderUtils.getString(context.getContentResolver(),
                FeatureName.COMPONENT_UPDATE_URL, getUpdateUrl(context));
    }

    /**
     * Main update URL key. Its fallback is a fixed constant, not region-based like the component
     * update URL.
     */
    private static String getUrl(Context context) {
        return AppFeatureProviderUtils.getString(context.getContentResolver(),
                FeatureName.URL, DefaultValue.URL);
    }

    /**
     * Separate key from the component update URL, with its own fixed fallback.
     */
    private static String getRLMUrl(Context context) {
        return AppFeatureProviderUtils.getString(context.getContentResolver(),
                FeatureName.RLM_URL, DefaultValue.RLM_URL);
    }

   /**
    * Feeds sEnterpriseUrl. Whether the enterprise entry is shown is a separate key, read in
    * getShowEnterpriseUpdateEntry.
    */
   private static String getEnterpriseUrl(Context context) {
        return AppFeatureProviderUtils.getString(context.getContentResolver(),
                FeatureName.ENTERPRISE_URL, DefaultValue.ENTERPRISE_URL);
    }

    private static String getContributorsUrl(Context context) {
        return AppFeatureProviderUtils.getString(context.getContentResolver(),
                FeatureName.CONTRIBUTORS_URL, DefaultValue.CONTRIBUTORS_URL);
    }

    /**
     * The four appointment URL getters each read their own key. The choice among them is made by
     * their callers.
     */
    private static String getAppointmentUrl(Context context) {
        return AppFeatureProviderUtils.getString(context.getContentResolver(),
                FeatureName.APPOINTMENT_URL, DefaultValue.APPOINTMENT_URL);
    }

    private static String getRLMAppointmentUrl(Context context) {
        return AppFeatureProviderUtils.getString(context.getContentResolver(),
                FeatureName.RLM_APPOINTMENT_URL, DefaultValue.RLM_APPOINTMENT_URL);
    }

    private static String getNewAppointmentUrl(Context context) {
        return AppFeatureProviderUtils.getString(context.getContentResolver(),
                FeatureName.NEW_APPOINTMENT_URL, DefaultValue.NEW_APPOINTMENT_URL);
    }

    private static String getNewRLMAppointmentUrl(Context context) {
        return AppFeatureProviderUtils.getString(context.getContentResolver(),
                FeatureName.NEW_RLM_APPOINTMENT_URL, DefaultValue.NEW_RLM_APPOINTMENT_URL);
    }

    /**
     * Falls back to true, so the entry shows unless the provider sets the key to false.
     */
    private static boolean getShowAppointmentEntry(Context context) {
        return AppFeatureProviderUtils.getBoolean(context.getContentResolver(),
                FeatureName.SHOW_APPOINTMENT_ENTRY, DefaultValue.SHOW_APPOINTMENT_ENTRY);
    }

    /**
     * The returned int goes straight into sCellularDownloadSettingType. An out-of-range provider
     * value is kept as is.
     */
    private static int getCellularDownloadSettingType(Context context) {
        return AppFeatureProviderUtils.getInt(context.getContentResolver(),
                FeatureName.CELLULAR_DOWNLOAD_SETTING_TYPE, DefaultValue.CELLULAR_DOWNLOAD_SETTING_TYPE);
    }

    private static boolean getShowEnterpriseUpdateEntry(Context context) {
        return AppFeatureProviderUtils.getBoolean(context.getContentResolver(),
                FeatureName.SHOW_ENTERPRISE_UPDATE_ENTRY, DefaultValue.SHOW_ENTERPRISE_UPDATE_ENTRY);
    }

    /**
     * Falls back to true, allowing automatic download on Wi-Fi unless the provider says otherwise.
     */
    private static boolean getAllowAutoDownloadUnderWifi(Context context) {
        return AppFeatureProviderUtils.getBoolean(context.getContentResolver(),
                FeatureName.ALLOW_AUTO_DOWNLOAD_UNDER_WIFI, DefaultValue.ALLOW_AUTO_DOWNLOAD_UNDER_WIFI);
    }

    /**
     * Reads LATER_BUTTON_EXIST and feeds sLaterButtonExist. Callers read that field, not this
     * private getter.
     */
    private static boolean getShowLaterButton(Context context) {
        return AppFeatureProviderUtils.getBoolean(context.getContentResolver(),
                FeatureName.LATER_BUTTON_EXIST, DefaultValue.LATER_BUTTON_EXIST);
    }

    private static boolean getNotifyLowMemory(Context context) {
        return AppFeatureProviderUtils.getBoolean(context.getContentResolver(),
                FeatureName.NOTIFY_LOW_MEMORY, DefaultValue.NOTIFY_LOW_MEMORY);
    }
    /**
     * Result is stored unchecked against the NotInWifiDialogType constants, with NORMAL (1) as the
     * fallback.
     */
    private static int getNotInWifiDialogType(Context context) {
        return  AppFeatureProviderUtils.getInt(context.getContentResolver(),
                FeatureName.NOT_IN_WIFI_DIALOG_TYPE, DefaultValue.NOT_IN_WIFI_DIALOG_TYPE);

    }

    /**
     * Stored in sShowVersionType with NORMAL (1) as the fallback. No range check is applied.
     */
    private static int getShowVersionType(Context context) {
        return AppFeatureProviderUtils.getInt(context.getContentResolver(),
                FeatureName.SHOW_VERSION_TYPE, DefaultValue.SHOW_VERSION_TYPE);
    }

    /**
     * Falls back to true, so download on 2G is allowed unless the provider turns it off.
     */
    private static boolean getAllowDownloadUnder2G(Context context) {
        return AppFeatureProviderUtils.getBoolean(context.getContentResolver(),
                FeatureName.ALLOW_DOWNLOAD_UNDER_2G, DefaultValue.ALLOW_DOWNLOAD_UNDER_2G);
    }

    private static boolean getAllowDIUnderRoaming(Context context) {
        return AppFeatureProviderUtils.getBoolean(context.getContentResolver(),
                FeatureName.ALLOW_DI_UNDER_ROAMING, DefaultValue.ALLOW_DI_UNDER_ROAMING);
    }

    private static boolean getAllowCIUnderRoaming(Context context) {
        return AppFeatureProviderUtils.getBoolean(context.getContentResolver(),
                FeatureName.ALLOW_CI_UNDER_ROAMING, DefaultValue.ALLOW_CI_UNDER_ROAMING);
    }

    /**
     * Reads ALLOW_DOWNLOAD_UNDER_ROAMING into sAllowDownloadUnderRoaming, even though the method
     * name drops "Allow".
     */
    private static boolean getDownloadUnderRoaming(Context context) {
        return AppFeatureProviderUtils.getBoolean(context.getContentResolver(),
                FeatureName.ALLOW_DOWNLOAD_UNDER_ROAMING, DefaultValue.ALLOW_DOWNLOAD_UNDER_ROAMING);
    }

    /**
     * The only roaming flag whose fallback is false. Without a provider value, the
     * delete-package-under-roaming behaviour is off.
     */
    private static boolean getDeletePkgUnderRoaming(Context context) {
        return  AppFeatureProviderUtils.getBoolean(context.getContentResolver(),
                FeatureName.DELETE_PKG_UNDER_ROAMING,DefaultValue.DELETE_PKG_UNDER_ROAMING);
    }

    /**
     * Feeds sIsConfidential, falling back to false.
     */
    private static boolean getConfidential(Context context) {
        return AppFeatureProviderUtils.getBoolean(context.getContentResolver(),
                FeatureName.CONFIDENTIAL, DefaultValue.CONFIDENTIAL);
    }

    private static boolean getShareButtonExist(Context context) {
        return AppFeatureProviderUtils.getBoolean(context.getContentResolver(),
                FeatureName.SHARE_BUTTON_EXIST, DefaultValue.SHARE_BUTTON_EXIST);
    }

    /**
     * Support and enabled are two separate keys, both falling back to false. Each is read
     * independently and stored in its own field.
     */
    private static boolean getSupportQuestionnaire(Context context) {
        return AppFeatureProviderUtils.getBoolean(context.getContentResolver(),
                FeatureName.SUPPORT_QUESTIONNAIRE,DefaultValue.SUPPORT_QUESTIONNAIRE);
    }

    private static boolean getEnabledQuestionnaire(Context context) {
        return AppFeatureProviderUtils.getBoolean(context.getContentResolver(),
                FeatureName.ENABLED_QUESTIONNAIRE,DefaultValue.ENABLED_QUESTIONNAIRE);
    }

    /**
     * Reads the PRINT_LOG key with ENABLED_PRINTLOG as the fallback; the key name and default name
     * differ. The result is only stored in sEnabledPrintLog. It is not used to gate printConfig,
     * which instead depends on IS_LOG_ON.
     */
    private static boolean getEnabledPrintLog(Context context) {
        return AppFeatureProviderUtils.getBoolean(context.getContentResolver(),
                FeatureName.PRINT_LOG,DefaultValue.ENABLED_PRINTLOG);
    }

    /**
     * Falls back to false when the provider does not enable it.
     */
    private static boolean getAbStreamingEnabled(Context context) {
        return AppFeatureProviderUtils.getBoolean(context.getContentResolver(),
                FeatureName.AB_STREAMING_ENABLED,DefaultValue.AB_STREAMING_ENABLED);
    }

    private static boolean getHideSubversion(Context context) {
        return AppFeatureProviderUtils.getBoolean(context.getContentResolver(),
                FeatureName.HIDE_SUBVERSION, DefaultValue.HIDE_SUBVERSION);
    }

    /**
     * The last key read by init and logged by printConfig. A new key needs a FeatureName entry, a
     * DefaultValue entry, a getter and lines in both methods.
     */
    private static boolean getUseGota(Context context) {
        return AppFeatureProviderUtils.getBoolean(context.getContentResolver(),
                FeatureName.USE_GOTA, DefaultValue.USE_GOTA);
    }
}
