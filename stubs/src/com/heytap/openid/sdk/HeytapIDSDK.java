/* Stand-in for the vendor OpenID SDK: a device GUID. Supported once init has been called; the
 * GUID is the device's Settings.Secure.ANDROID_ID. */
package com.heytap.openid.sdk;

import android.content.Context;
import android.provider.Settings;

public class HeytapIDSDK {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static boolean isSupported() {
        return sContext != null;
    }

    public static String getGUID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
