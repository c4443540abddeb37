/* Stand-in for the vendor compat library's VersionUtils: "is the device at least Android X"
 * checks on Build.VERSION.SDK_INT. */
package com.heytap.compat.utils.util;

import android.os.Build;

public class VersionUtils {

    public static boolean isQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isL() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
