/* Stand-in for the vendor UI library's ColorUnitConversionUtils: formats a byte count as a readable
 * size such as "1.5 GB" (1024-based, at most one decimal). */
package com.color.support.util;

import android.content.Context;

import java.text.DecimalFormat;

public class ColorUnitConversionUtils {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    public ColorUnitConversionUtils(Context context) {
    }

    public String getUnitValue(long bytes) {
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat("0.#").format(value) + " " + UNITS[unit];
    }
}
