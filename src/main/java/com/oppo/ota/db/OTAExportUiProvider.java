/*
 * Exposes a content provider that does its work only through call(): two allowed caller packages
 * use it to write and read typed shared-preference values, report analytics events and query or
 * trigger update-strategy actions. call() checks the caller, the method name and the extras, then
 * passes control to one of four private handlers. Arguments arrive in the extras Bundle, mostly
 * inside a SerializableMap stored under the key constants declared here, and results go back in a
 * new Bundle or as null. The query, insert, update, delete and getType methods do nothing.
 */
package com.oppo.ota.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.oppo.ota.compability.CompabilityUtil;
import com.oppo.ota.otaTracker.NearmeUpdateUtil;
import com.oppo.ota.strategy.OTAStrategy;
import com.oppo.ota.util.CommonUtil;
import com.oppo.ota.util.OTADialogHelper;
import com.oppo.ota.util.OppoLog;

import java.util.ArrayList;
import java.util.Map;

public class OTAExportUiProvider extends ContentProvider {
    public static final String ALLOW_MANUAL_DOWNLOAD_STATE = "ALLOW_MANUAL_DOWNLOAD_STATE";
    public static final String ALLOW_MANUAL_DOWNLOAD_STRATEGY = "ALLOW_MANUAL_DOWNLOAD_STRATEGY";
    public static final String ALLOW_MANUAL_INSTALL_STATE = "ALLOW_MANUAL_INSTALL_STATE";
    public static final String ALLOW_MANUAL_INSTALL_STRATEGY = "ALLOW_MANUAL_INSTALL_STRATEGY";
    public static final String ANDROID_VERSION_UPDATE_COMPABILITY = "ANDROID_VERSION_UPDATE_COMPABILITY";
    public static final String APPOINTMENT_RESULT = "APPOINTMENT_RESULT";
    public static final String APPOINTMENT_STRATEGY = "APPOINTMENT_STRATEGY";
    public static final String AT_NIGHT_FLAGS_STATE = "AT_NIGHT_FLAGS_STATE";
    public static final String AT_NIGHT_STRATEGY = "AT_NIGHT_STRATEGY";
    public static final String AUTHORITY = "com.oppo.otaexport";
    public static final String AUTO_DOWNLOAD_STATE = "AUTO_DOWNLOAD_STATE";
    /**
     * Update statuses under which a change to the auto-download setting re-evaluates the download
     * alarm. The static block below fills it with 1, 5 and 3, and AUTO_DOWNLOAD_STATE checks the
     * current status against it.
     */
    private static final ArrayList<Integer> OTA_AUTO_DOWNLOAD_STATUS = new ArrayList<>();
    public static final String DCS_EVENT_DATA = "DCS_EVENT_DATA";
    public static final String DCS_EVENT_ID = "DCS_EVENT_ID";
    public static final String LAUNCH_DIALOG_FROM = "LAUNCH_DIALOG_FROM";
    public static final int OP_READ = 1;
    public static final String OP_TYPE = "OP_TYPE";
    public static final int OP_WRITE = 2;
    public static final String ROM_UPDATE_NAME = "ROM_UPDATE_NAME";
    public static final String ROM_UPDATE_STRATEGY = "ROM_UPDATE_STRATEGY";
    public static final String ROOT_REPAIR_STATE = "ROOT_REPAIR_STATE";
    public static final String ROOT_REPAIR_STRATEGY = "ROOT_REPAIR_STRATEGY";
    public static final String SHOW_COMPABILITY_DIALOG = "SHOW_COMPABILITY_DIALOG";
    public static final String SP_KEY_AND_VALUE = "SP_KEY_AND_VALUE";
    public static final String SP_KEY_VALUE_TYPE = "SP_KEY_VALUE_TYPE";
    public static final String SP_TYPE = "SP_TYPE";
    public static final String STRATEGY_NAME = "STRATEGY_NAME";
    public static final String STRATEGY_SESSION = "STRATEGY_SESSION";
    private static final String TAG = "OTAExportUiProvider";
    private static final String BUTTON_CLICKED_EVENTID = "button_clicked_data";
    private static final String CLICKED_BUTTON = "clicked_button";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/");
    /**
     * One of the two caller packages accepted by call(); the other is the package matching
     * OTADb.AUTHORITY.
     */
    private static final String CALLING_PACKAGE = "com.oppo.otaui";

    static {
        OTA_AUTO_DOWNLOAD_STATUS.add(Integer.valueOf(1));
        OTA_AUTO_DOWNLOAD_STATUS.add(Integer.valueOf(5));
        OTA_AUTO_DOWNLOAD_STATUS.add(Integer.valueOf(3));
    }

    /**
     * Returns null when the caller or the arguments fail validation. A handler's Bundle is
     * returned directly. Unknown methods, and shared-preference handlers that return null, fall
     * through to the base implementation.
     */
    public Bundle call(String method, String arg, Bundle extras) {
        String callingPackage = getCallingPackage();
        OppoLog.d(TAG, "method=" + method + ", arg=" + arg + " from " + callingPackage);
        // getCallingPackage() can be empty, and a call without a method name cannot be dispatched,
        // so both cases are rejected before any other check.
        if (TextUtils.isEmpty(callingPackage) || TextUtils.isEmpty(method)) {
            return null;
        }
        if (!CALLING_PACKAGE.equals(callingPackage) && !"com.oppo.ota".equals(callingPackage)) {
            OppoLog.d(TAG, "callingPackage is wrong!!");
            return null;
        } else if (extras == null) {
            OppoLog.d(TAG, "extras is wrong!!");
            return null;
        } else {
            if (method.equals("callWriteToSharedPreference")) {
                // A missing SP_TYPE yields -1. That value is rejected unless sTypeList contains
                // it, so only registered preference types reach the handler.
                int spType = extras.getInt("SP_TYPE", -1);
                if (!AbstractSharePref.sTypeList.contains(spType)) {
                    OppoLog.d(TAG, "spType is wrong!!");
                    return null;
                }
                Bundle result = callWriteToSharedPreference(spType, extras);
                // A null result, meaning no map or an empty map was supplied, is not returned
                // here; control continues to super.call().
                if (result != null) {
                    OppoLog.d(TAG, "result: " + result.toString());
                    return result;
                }
            } else if (method.equals("callReadFromSharedPreference")) {
                int spType = extras.getInt("SP_TYPE", -1);
                if (!AbstractSharePref.sTypeList.contains(spType)) {
                    OppoLog.d(TAG, "spType is wrong!!");
                    return null;
                }
                Bundle result = callReadFromSharedPreference(spType, extras);
                if (result != null) {
                    OppoLog.d(TAG, "result: " + result.toString());
                    return result;
                }
            } else if (method.equals("callDcsUploadInterface")) {
                return callDcsUploadInterface(extras);
            } else {
                if (method.equals("callOtaStrategyInterface")) {
                    return callOtaStrategyInterface(extras);
                }
            }
            // The base ContentProvider.call() returns null, so unmatched methods end up with a
            // null result.
            return super.call(method, arg, extras);
        }
    }

    /**
     * Dispatches on DCS_EVENT_ID and forwards the event to NearmeUpdateUtil. Every path returns
     * null. The events enter_ota and leave_ota, and any unrecognised id, are accepted but do
     * nothing.
     */
    private Bundle callDcsUploadInterface(Bundle extras) {
        String eventId = extras.getString(DCS_EVENT_ID);
        if (eventId == null) {
            OppoLog.d(TAG, "eventId is empty, quit!!");
            return null;
        } else if (eventId.equals("enter_ota")) {
            return null;
        } else {
            if (eventId.equals("leave_ota")) {
                return null;
            }
            if (eventId.equals("at_night_flags_state")) {
                OppoLog.d(TAG, "eventId: " + "at_night_flags_state");
                NearmeUpdateUtil.sendNearmeAtNightFlagsState(getContext());
                return null;
            } else if (eventId.equals("data_type_set_state")) {
                OppoLog.d(TAG, "eventId: " + "data_type_set_state");
                // The whole map from DCS_EVENT_DATA is forwarded unchanged for this event.
                SerializableMap sMap = (SerializableMap) extras.getSerializable(DCS_EVENT_DATA);
                if (sMap == null) {
                    return null;
                }
                NearmeUpdateUtil.sendNearmeDataTypeSetValue(getContext(), sMap.getDcsMap());
                return null;
            } else if (eventId.equals(BUTTON_CLICKED_EVENTID)) {
                OppoLog.d(TAG, "eventId: " + BUTTON_CLICKED_EVENTID);
                SerializableMap sMap = (SerializableMap) extras.getSerializable(DCS_EVENT_DATA);
                if (sMap == null) {
                    return null;
                }
                // Only the clicked_button entry of the map is uploaded; if that entry is absent, a
                // null string is passed on.
                String keyValString = sMap.getDcsMap().get(CLICKED_BUTTON);
                NearmeUpdateUtil.uploadButtonClickData(getContext(), keyValString);
                return null;
            } else if (!eventId.equals("enter_appointment")) {
                return null;
            } else {
                OppoLog.d(TAG, "eventId: " + "enter_appointment");
                NearmeUpdateUtil.sendNearmeEnterAppointment(getContext());
                return null;
            }
        }
    }

    /**
     * Dispatches on STRATEGY_NAME. Only the manual install and download queries, the two ROM limit
     * tags and the compatibility-list check return a Bundle. The other strategies act for their
     * side effect and return null, as do unknown names. Strategies that need input read it from a
     * SerializableMap under STRATEGY_SESSION and stop when that map is absent or empty.
     */
    private Bundle callOtaStrategyInterface(Bundle extras) {
        OppoLog.d(TAG, "call To Ota Strategy Interface!!!");
        String strategyName = extras.getString(STRATEGY_NAME, "");
        if (strategyName == null) {
            OppoLog.d(TAG, "strategyName null");
            return null;
        }
        OppoLog.d(TAG, "strategy Name: " + strategyName);
        if (AT_NIGHT_STRATEGY.equals(strategyName)) {
            SerializableMap sMap = (SerializableMap) extras.getSerializable(STRATEGY_SESSION);
            if (sMap == null) {
                OppoLog.d(TAG, "SerializableMap null");
                return null;
            }
            OppoLog.d(TAG, "strategy data: " + sMap.toString());
            Map<String, Object> mMap = sMap.getStrategyMap();
            if (mMap == null || mMap.size() < 1) {
                return null;
            }
            // The map must hold a Boolean under AT_NIGHT_FLAGS_STATE. True schedules the power-on
            // install alarm with the entry "at_night_install_entry", and false cancels any delayed
            // automatic install.
            if (((Boolean) mMap.get(AT_NIGHT_FLAGS_STATE)).booleanValue()) {
                OTAStrategy.setGlobalAutoInstallPowerOnAlarm(getContext(), "at_night_install_entry");
                return null;
            }
            OTAStrategy.cancelDelayAutoInstall(getContext());
            return null;
        } else if (ROOT_REPAIR_STRATEGY.equals(strategyName)) {
            SerializableMap sMap = (SerializableMap) extras.getSerializable(STRATEGY_SESSION);
            if (sMap == null) {
                OppoLog.d(TAG, "SerializableMap null");
                return null;
            }
            OppoLog.d(TAG, "strategy data: " + sMap.toString());
            Map<String, Object> mMap = sMap.getStrategyMap();
            if (mMap == null || mMap.size() < 1) {
                return null;
            }
            // Only a false ROOT_REPAIR_STATE triggers processAbandonRepair; true leaves everything
            // as it is.
            if (!((Boolean) mMap.get(ROOT_REPAIR_STATE)).booleanValue()) {
                OTAStrategy.processAbandonRepair(getContext());
                return null;
            }
            return null;
        } else if (ALLOW_MANUAL_INSTALL_STRATEGY.equals(strategyName)) {
            int state = OTAStrategy.isAllowManualInstall(getContext());
            Bundle bundle = new Bundle();
            // The int from OTAStrategy is handed back unchanged, so the caller interprets its
            // values.
            bundle.putInt(ALLOW_MANUAL_INSTALL_STATE, state);
            return bundle;
        } else if (ALLOW_MANUAL_DOWNLOAD_STRATEGY.equals(strategyName)) {
            int state = OTAStrategy.isAllowManualDownload(getContext());
            Bundle bundle = new Bundle();
            bundle.putInt(ALLOW_MANUAL_DOWNLOAD_STATE, state);
            return bundle;
        } else if (ROM_UPDATE_STRATEGY.equals(strategyName)) {
            SerializableMap sMap = (SerializableMap) extras.getSerializable(STRATEGY_SESSION);
            if (sMap == null) {
                OppoLog.d(TAG, "SerializableMap null");
                return null;
            }
            OppoLog.d(TAG, "strategy data: " + sMap.toString());
            Map<String, Object> mMap = sMap.getStrategyMap();
            if (mMap == null || mMap.size() < 1) {
                return null;
            }
            // ROM_UPDATE_NAME selects which data limit to return, and the result key equals the
            // requested tag. For example, "ota_small_data_type_limit_tag" returns
            // getOtaSmallDataLimit under that same key, and any other name returns null.
            String romUpdateExportName = (String) mMap.get(ROM_UPDATE_NAME);
            if (romUpdateExportName.equals("ota_middle_data_type_limit_tag")) {
                Bundle bundle = new Bundle();
                bundle.putLong("ota_middle_data_type_limit_tag", CommonUtil.getOtaMiddleDataLimit(getContext()));
                return bundle;
            } else if (!romUpdateExportName.equals("ota_small_data_type_limit_tag")) {
                return null;
            } else {
                Bundle bundle = new Bundle();
                bundle.putLong("ota_small_data_type_limit_tag", CommonUtil.getOtaSmallDataLimit(getContext()));
                return bundle;
            }
        } else if (AUTO_DOWNLOAD_STATE.equals(strategyName)) {
            // The global auto-download setting defaults to 1 when it has never been written.
            int currentAutoDownloadState = Settings.Global.getInt(getContext().getContentResolver(), "auto_download_network_type", 1);
            int newStatus = DbHelper.getOTAUpdateStatus(getContext());
            OppoLog.d(TAG, "call To Ota From Change Auto Download States to :" + currentAutoDownloadState + " , update status = " + newStatus);
            // Alarms are rescheduled or cancelled only while the update status is one of the
            // values in OTA_AUTO_DOWNLOAD_STATUS; in any other status the setting change has no
            // effect here.
            if (OTA_AUTO_DOWNLOAD_STATUS.contains(Integer.valueOf(newStatus))) {
                OppoLog.d(TAG, "OTA_AUTO_DOWNLOAD_STATUS should check the alarm now");
                int netState = OTAStrategy.getNetworkState(getContext());
                // Setting: 0 = Wlan&Data, 1 = Wlan, 2 = Data, 3 = no auto download
                switch (currentAutoDownloadState) {
                    case 0:
                        // Under setting 0, network states 3 and 2 both schedule the delayed
                        // download alarm at the current time.
                        if (netState == 3 || netState == 2) {
                            OppoLog.d(TAG, "User change switch to Wlan&Data, so set alarm");
                            OTAStrategy.setDelayAutoDownloadAlarm(getContext(), System.currentTimeMillis());
                        }
                        break;
                    case 1:
                        // Under setting 1, netState 2 cancels the download and netState 3
                        // schedules it. For example, switching to 1 while netState is 3 sets the
                        // alarm at System.currentTimeMillis(). Other network states change
                        // nothing.
                        if (netState == 2) {
                            OppoLog.d(TAG, "User change switch to Wlan, so cancel alarm");
                            OTAStrategy.cancelAutoDownload(getContext());
                        }
                        if (netState == 3) {
                            OppoLog.d(TAG, "User change switch to Wlan, so set alarm");
                            OTAStrategy.setDelayAutoDownloadAlarm(getContext(), System.currentTimeMillis());
                            break;
                        }
                        break;
                    case 2:
                        // Setting 2 mirrors setting 1 with the roles swapped: netState 3 cancels
                        // and netState 2 schedules.
                        if (netState == 3) {
                            OppoLog.d(TAG, "User change switch to Data, so cancel alarm");
                            OTAStrategy.cancelAutoDownload(getContext());
                        }
                        if (netState == 2) {
                            OppoLog.d(TAG, "User change switch to Data, so set alarm");
                            OTAStrategy.setDelayAutoDownloadAlarm(getContext(), System.currentTimeMillis());
                            break;
                        }
                        break;
                    case 3:
                        // Setting 3 cancels the automatic download whatever the network state.
                        OppoLog.d(TAG, "User change switch to No_auto_download, so cancel alarm");
                        OTAStrategy.cancelAutoDownload(getContext());
                        break;
                }
            }
            return null;
        } else if (ANDROID_VERSION_UPDATE_COMPABILITY.equals(strategyName)) {
            Bundle bundle = new Bundle();
            // The flag tells the caller whether a compatibility list is present, and so whether
            // the compatibility popup may be shown.
            bundle.putBoolean("compability_search_allow_popup", CompabilityUtil.hasCompabilityList(getContext()));
            return bundle;
        } else if (!SHOW_COMPABILITY_DIALOG.equals(strategyName)) {
            return null;
        } else {
            SerializableMap sMap = (SerializableMap) extras.getSerializable(STRATEGY_SESSION);
            if (sMap == null) {
                OppoLog.d(TAG, "SerializableMap null");
                return null;
            }
            Map<String, Object> mMap = sMap.getStrategyMap();
            if (mMap == null || mMap.size() < 1) {
                return null;
            }
            // The map must hold an Integer under LAUNCH_DIALOG_FROM, which is passed through to
            // the dialog helper as the launch source.
            int launchFrom = ((Integer) mMap.get("LAUNCH_DIALOG_FROM")).intValue();
            OppoLog.d(TAG, "launchFrom: " + launchFrom);
            OTADialogHelper.getInstance().showCompatibilityDialog(getContext(), launchFrom);
            return null;
        }
    }

    /**
     * Writes each map entry to the preference store for the type, using the writePref overload
     * that matches the value's runtime type. Values of other types, such as Double or null, are
     * skipped without error. Returns the incoming extras as the success result, or null when no
     * map, or an empty map, was supplied.
     */
    private Bundle callWriteToSharedPreference(int type, Bundle extras) {
        OppoLog.d(TAG, "call Write To Shared Preference!!");
        AbstractSharePref sharePref = SharedPrefHelper.getHelper().getSharePrefByType(type);
        SerializableMap sMap = (SerializableMap) extras.getSerializable(SP_KEY_AND_VALUE);
        if (sMap == null) {
            return null;
        }
        Map<String, Object> mMap = sMap.getSpMap();
        if (mMap == null || mMap.size() == 0) {
            return null;
        }
        for (String key : mMap.keySet()) {
            Object value = mMap.get(key);
            if (value instanceof Boolean) {
                OppoLog.d(TAG, "value type: " + Boolean.class.getName());
                sharePref.writePref(key, ((Boolean) value).booleanValue());
            } else if (value instanceof Integer) {
                OppoLog.d(TAG, "value type: " + Integer.class.getName());
                sharePref.writePref(key, ((Integer) value).intValue());
            } else if (value instanceof Float) {
                OppoLog.d(TAG, "value type: " + Float.class.getName());
                sharePref.writePref(key, ((Float) value).floatValue());
            } else if (value instanceof Long) {
                OppoLog.d(TAG, "value type: " + Long.class.getName());
                sharePref.writePref(key, ((Long) value).longValue());
            } else if (value instanceof String) {
                OppoLog.d(TAG, "value type: " + String.class.getName());
                sharePref.writePref(key, (String) value);
            }
        }
        return extras;
    }

    /**
     * Each list entry names a key and the class name of its type, joined by '#'. For example,
     * "count#java.lang.Integer" puts readInt("count", 0) under "count" in the result. An
     * unrecognised class name leaves the key out. An entry that does not split into exactly two
     * parts, such as a key that itself contains '#', makes the whole read return null and discards
     * the values already gathered.
     */
    private Bundle callReadFromSharedPreference(int type, Bundle extras) {
        OppoLog.d(TAG, "call Read From Shared Preference!!");
        AbstractSharePref sharePref = SharedPrefHelper.getHelper().getSharePrefByType(type);
        ArrayList<String> spKeyValTypeList = extras.getStringArrayList(SP_KEY_VALUE_TYPE);
        if (spKeyValTypeList == null || spKeyValTypeList.size() == 0) {
            return null;
        }
        Bundle resultBundle = new Bundle();
        // Each entry has the form "key#type class name"
        for (String key_val_type : spKeyValTypeList) {
            String[] value_type = key_val_type.split("#");
            if (value_type != null && value_type.length == 2) {
                if (value_type[1].equals(Boolean.class.getName())) {
                    OppoLog.d(TAG, "value type: Boolean");
                    resultBundle.putBoolean(value_type[0], sharePref.readBoolean(value_type[0]));
                } else if (value_type[1].equals(Integer.class.getName())) {
                    OppoLog.d(TAG, "value type: Integer");
                    // Integer and Long reads pass 0 as the default; Boolean, Float and String use
                    // the store's own defaults.
                    resultBundle.putInt(value_type[0], sharePref.readInt(value_type[0], 0));
                } else if (value_type[1].equals(Float.class.getName())) {
                    OppoLog.d(TAG, "value type: Float");
                    resultBundle.putFloat(value_type[0], sharePref.readFloat(value_type[0]));
                } else if (value_type[1].equals(Long.class.getName())) {
                    OppoLog.d(TAG, "value type: Long");
                    resultBundle.putLong(value_type[0], sharePref.readLong(value_type[0], 0L));
                } else if (value_type[1].equals(String.class.getName())) {
                    OppoLog.d(TAG, "value type: String");
                    resultBundle.putString(value_type[0], sharePref.readString(value_type[0]));
                }
            } else {
                return null;
            }
        }
        return resultBundle;
    }

    /**
     * In a secondary user the process kills itself at creation, so the provider never serves calls
     * there.
     */
    public boolean onCreate() {
        if (CommonUtil.isPhoneInSecondaryUser()) {
            OppoLog.d(TAG, "isPhoneInSecondaryUser,killMyProcess!! ");
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        return false;
    }

    /**
     * The table methods are inert: insert and query return null, and update and delete report zero
     * rows, so the provider is reachable only through call().
     */
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    public String getType(Uri uri) {
        return null;
    }
}
