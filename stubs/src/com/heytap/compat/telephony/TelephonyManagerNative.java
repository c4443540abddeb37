/* Stand-in for the vendor compat library's TelephonyManagerNative: the device's data network
 * type (a TelephonyManager.NETWORK_TYPE_* value), read from the TelephonyManager of the running
 * application. */
package com.heytap.compat.telephony;

import android.app.ActivityThread;
import android.telephony.TelephonyManager;

public class TelephonyManagerNative {

    public static int getDataNetworkType() {
        TelephonyManager tm = ActivityThread.currentApplication().getSystemService(TelephonyManager.class);
        return tm.getDataNetworkType();
    }
}
