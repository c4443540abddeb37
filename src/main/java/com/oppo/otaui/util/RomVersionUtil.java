/*
 * Reads an integer ROM version code through reflection and returns UNKNOWN when it cannot; the
 * constants name the codes callers compare against.
 */
package com.oppo.otaui.util;

import android.util.Log;

import java.lang.reflect.Method;

public class RomVersionUtil {
    public static final int UNKNOWN = 0;
    public static final int ColorOS_1_0 = 1;
    public static final int ColorOS_1_2 = 2;
    public static final int ColorOS_1_4 = 3;
    public static final int ColorOS_2_0 = 4;
    public static final int ColorOS_2_1 = 5;
    public static final int ColorOS_3_0 = 6;


    public static int getRomVersionCode() {
        int romVersionCode = UNKNOWN;
        try {
            Class<?> clazz = Class.forName("com.color.os.ColorBuild");
            if (null == clazz) {
                return romVersionCode;
            }
            Method method = clazz.getDeclaredMethod("getColorOSVERSION");
            // A missing class or method, a call that throws, or a non-Integer result is logged and
            // leaves UNKNOWN (0).
            romVersionCode = ((Integer) method.invoke(clazz)).intValue();
        } catch (Exception exception) {
            String message = exception.getMessage();
            Log.e("RomVersionUtil", "getRomVersionCode failed. error = " + message);
        }
        return romVersionCode;
    }
}
