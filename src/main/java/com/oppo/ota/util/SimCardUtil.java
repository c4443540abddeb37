/*
 * Reads telephony state for the OTA code: roaming on the main SIM, whether the device has two or
 * more SIM slots, the raw network type, and a coarse network class. getMainSimNetworkClass takes
 * the data network type from the compat TelephonyManagerNative. It maps that type through
 * getNetworkClass to one of the NETWORK_CLASS_* values, logs the result and returns it.
 */
package com.oppo.ota.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.heytap.compat.telephony.TelephonyManagerNative;

public class SimCardUtil {
    /**
     * Values returned by getNetworkClass; 0 means the type was unmatched or could not be read.
     */
    public static final int NETWORK_CLASS_2_G = 1;
    public static final int NETWORK_CLASS_3_G = 2;
    public static final int NETWORK_CLASS_4_G = 3;
    public static final int NETWORK_CLASS_5_G = 4;
    public static final int NETWORK_CLASS_UNKNOWN = 0;
    public static final String TAG = "SimCardUtil";

    /**
     * The result is boxed; it reflects TelephonyManager's roaming flag for the default
     * subscription.
     */
    public static Boolean isMainSimRoaming(Context context) {
        return Boolean.valueOf(((TelephonyManager) context.getSystemService("phone")).isNetworkRoaming());
    }

    /**
     * Returns true when the phone count is two or more. A missing TelephonyManager counts as zero
     * phones, and any exception is logged and treated as single SIM.
     */
    public static boolean isMultiSimEnabled(Context context) {
        boolean z = false;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
            int phoneCount = telephonyManager != null ? telephonyManager.getPhoneCount() : 0;
            if (phoneCount >= 2) {
                z = true;
            }
            return z;
        } catch (Exception e) {
            OppoLog.e(TAG, "Error calling TelephonyManager#getPhoneCount", e);
            return false;
        }
    }

    public static int getNetworkType(Context context) {
        return ((TelephonyManager) context.getSystemService("phone")).getNetworkType();
    }

    /**
     * The network type logged first comes from TelephonyManager, but the class returned is
     * computed from TelephonyManagerNative's data network type. If that call throws, the result
     * stays 0. The switch below only logs and does not change the value.
     */
    public static int getMainSimNetworkClass(Context context) {
        OppoLog.d(TAG, "networkType:" + getNetworkType(context));
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
        int i = 0;
        try {
            i = getNetworkClass(TelephonyManagerNative.getDataNetworkType());
        } catch (Exception e) {
            OppoLog.d(TAG, "Have some exception");
        }
        OppoLog.d(TAG, "networkClass:" + i);
        switch (i) {
            case 1:
                OppoLog.d(TAG, "getNetworkClass:NETWORK_CLASS_2_G");
                break;
            case 2:
                OppoLog.d(TAG, "getNetworkClass:NETWORK_CLASS_3_G");
                break;
            case 3:
                OppoLog.d(TAG, "getNetworkClass:NETWORK_CLASS_4_G");
                break;
            case 4:
                OppoLog.d(TAG, "getNetworkClass:NETWORK_CLASS_5_G");
                break;
            default:
                OppoLog.d(TAG, "getNetworkClass:NETWORK_CLASS_UNKNOWN");
                break;
        }
        return i;
    }

    /**
     * Groups raw network type codes into the classes above. For example, 13 returns 3
     * (NETWORK_CLASS_4_G) and 20 returns 4, while 0 or any code not listed returns 0.
     */
    public static int getNetworkClass(int networkType) {
        switch (networkType) {
            case 1:
            case 2:
            case 4:
            case 7:
            case 11:
            case 16:
                return 1;
            case 3:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 12:
            case 14:
            case 15:
            case 17:
                return 2;
            case 13:
            case 18:
            case 19:
                return 3;
            case 20:
                return 4;
            default:
                return 0;
        }
    }
}
