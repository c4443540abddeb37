/*
 * Reports whether the device lock screen is secured. It returns false for a null context or when
 * the keyguard service is unavailable.
 */
package com.oppo.ota.util;

import android.app.KeyguardManager;
import android.content.Context;

public class LockScreenUtil {
    private static final String TAG = "LockScreenUtil";

    public static boolean isKeyguardSecure(Context context) {
        if (context == null) return false;
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(
                Context.KEYGUARD_SERVICE);
        if (keyguardManager != null && keyguardManager.isKeyguardSecure()) {
            OppoLog.d(TAG, "keyguard secure");
            return true;
        }

        return false;
    }
}
