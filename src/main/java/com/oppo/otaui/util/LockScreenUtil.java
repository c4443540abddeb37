/*
 * Reads the current user's lock-screen credential type and related system settings, and injects
 * key presses through a view's root. getSecurityMode combines the stored password quality from
 * LockPatternUtils with whether a pattern or password is enabled. For numeric credentials it uses
 * getNumericPwdLength to tell four- and six-digit PINs apart from other numeric passwords. The
 * other helpers work on their own and keep no state between calls.
 */
package com.oppo.otaui.util;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewRootImpl;

import com.android.internal.widget.LockPatternUtils;
import com.oppo.ota.util.OppoLog;

public class LockScreenUtil {
    /**
     * Numeric password lengths that map to PIN and PINSix; any other stored length, including 0
     * when the setting is absent, maps to Numeric.
     */
    private static final int LENGTH_FOUR = 4;
    private static final int LENGTH_SIX = 6;
    public static final String NUMERIC = "isNumeric";
    public static final String PIN_FOUR = "isPinFour";
    private static final String TAG = "LockScreenUtil";

    public enum SecurityMode {
        None,
        Pattern,
        Password,
        PIN,
        PINSix,
        Numeric
    }

    // Quality values follow DevicePolicyManager.PASSWORD_QUALITY_*: unspecified/something,
    // numeric/numeric-complex, alphabetic/alphanumeric/complex.
    public static SecurityMode getSecurityMode(Context context, LockPatternUtils lockPatternUtils) {
        SecurityMode securityMode;
        int myUserId = UserHandle.myUserId();
        int keyguardStoredPasswordQuality = lockPatternUtils.getKeyguardStoredPasswordQuality(myUserId);
        if (keyguardStoredPasswordQuality == DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED
                || keyguardStoredPasswordQuality == DevicePolicyManager.PASSWORD_QUALITY_SOMETHING) {
            // A pattern is only reported for the unspecified/something qualities; if no pattern is
            // enabled there, the result is None.
            if (lockPatternUtils.isLockPatternEnabled(myUserId)) {
                return SecurityMode.Pattern;
            }
            securityMode = SecurityMode.None;
        } else if (keyguardStoredPasswordQuality != DevicePolicyManager.PASSWORD_QUALITY_NUMERIC
                && keyguardStoredPasswordQuality != DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX) {
            // Any quality outside the numeric and alphabetic groups yields None without checking
            // whether a password is enabled.
            if (keyguardStoredPasswordQuality != DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC
                    && keyguardStoredPasswordQuality != DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC
                    && keyguardStoredPasswordQuality != DevicePolicyManager.PASSWORD_QUALITY_COMPLEX) {
                return SecurityMode.None;
            }
            securityMode = lockPatternUtils.isLockPasswordEnabled(myUserId) ? SecurityMode.Password : SecurityMode.None;
        } else if (lockPatternUtils.isLockPasswordEnabled(myUserId)) {
            // Example: a stored length of 6 returns PINSix, and a stored length of 5 returns
            // Numeric.
            int numericPwdLength = getNumericPwdLength(context, myUserId);
            if (numericPwdLength == LENGTH_FOUR) {
                return SecurityMode.PIN;
            }
            return numericPwdLength == LENGTH_SIX ? SecurityMode.PINSix : SecurityMode.Numeric;
        } else {
            securityMode = SecurityMode.None;
        }
        return securityMode;
    }

    /**
     * Reads the per-user "PASSWORD_LENGTH" system setting and returns 0 when it has never been
     * written, so callers get an unknown length instead of an exception.
     */
    public static int getNumericPwdLength(Context context, int userId) {
        try {
            return Settings.System.getIntForUser(context.getContentResolver(), "PASSWORD_LENGTH", userId);
        } catch (Settings.SettingNotFoundException unused) {
            return 0;
        }
    }

    public static boolean isTactileFeedbackEnabled(Context context) {
        if (context == null) {
            // With no context to query, haptic feedback is treated as on, matching the default of
            // 1 used below.
            return true;
        }
        // -2 is UserHandle.USER_CURRENT
        return Settings.System.getIntForUser(context.getContentResolver(), "haptic_feedback_enabled", 1, -2) != 0;
    }

    public static boolean isKeyguardSecure(Context context) {
        KeyguardManager keyguardManager;
        // Short-circuits to false on a null context, an unavailable keyguard service or an
        // insecure keyguard; only a secure keyguard is logged.
        if (context == null || (keyguardManager = (KeyguardManager) context.getSystemService("keyguard")) == null || !keyguardManager.isKeyguardSecure()) {
            return false;
        }
        OppoLog.d(TAG, "keyguard secure");
        return true;
    }

    // Injects a key down followed by a key up, flagged as soft keyboard / keep touch mode.
    public static void sendDownUpKeyEvents(View view, int keyCode) {
        if (view == null) {
            return;
        }
        // Both events reuse this one timestamp as their down and event time, so the pair reads as
        // an instantaneous press.
        long uptimeMillis = SystemClock.uptimeMillis();
        ViewRootImpl viewRootImpl = view.getViewRootImpl();
        // Nothing is sent when the view is not attached to a window and has no root.
        if (viewRootImpl != null) {
            viewRootImpl.dispatchKeyFromIme(new KeyEvent(uptimeMillis, uptimeMillis, 0, keyCode, 0, 0, -1, 0, 6));
            viewRootImpl.dispatchKeyFromIme(new KeyEvent(uptimeMillis, uptimeMillis, 1, keyCode, 0, 0, -1, 0, 6));
        }
    }
}
