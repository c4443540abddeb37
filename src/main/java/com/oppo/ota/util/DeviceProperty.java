/*
 * Reads build and device identifiers from system properties, returning an empty string when a
 * property is unset. The GUID lookup is passed on to IdentifierManager.
 */
package com.oppo.ota.util;

import android.content.Context;
import android.os.Build;
import android.os.SystemProperties;
import android.text.TextUtils;

public class DeviceProperty {
    private static final String OPLUS_SEPARATE_PRJ = "ro.boot.product.prjversion";
    private static final String OPLUS_SEPARATE_SOFT = "ro.separate.soft";
    public static final String OTA_VERSION = "ro.build.version.ota";
    public static final String PRODUCT_NAME = "ro.product.name";
    private static final String ROM_VERSION = "ro.build.display.id";

    public static String getOtaVersionDefault() {
        return SystemProperties.get(OTA_VERSION, "");
    }

    public static String getRomVersion() {
        int separatorIndex;
        String romVersion = SystemProperties.get(ROM_VERSION, "");
        if (!TextUtils.isEmpty(romVersion)) {
            return romVersion;
        }
        String otaVersion = SystemProperties.get(OTA_VERSION, "");
        // Fall back to the OTA version up to its second underscore
        if (!TextUtils.isEmpty(otaVersion)) {
            // The inner indexOf finds the first underscore and the outer one finds the next. With
            // "AB_11_C.05" the index is 5, so the result is "AB_11". With fewer than two
            // underscores the index is -1 and the whole string is returned.
            separatorIndex = otaVersion.indexOf("_", otaVersion.indexOf("_", 0) + 1);
        } else {
            separatorIndex = -1;
        }
        if (separatorIndex > 0) {
            return otaVersion.substring(0, separatorIndex);
        }
        return otaVersion;
    }

    public static String getProductName() {
        return SystemProperties.get(PRODUCT_NAME, "");
    }

    public static String getProjectNumber() {
        String separateSoft = SystemProperties.get(OPLUS_SEPARATE_SOFT, "");
        // ro.separate.soft takes priority, and the project version is read only when it is empty.
        return TextUtils.isEmpty(separateSoft) ? SystemProperties.get(OPLUS_SEPARATE_PRJ, "") : separateSoft;
    }

    public static String getGUID(Context context) {
        return IdentifierManager.getGUID(context);
    }

    public static String getAndroidVersion() {
        // No space is inserted, so release 13 gives "Android13".
        return "Android" + Build.VERSION.RELEASE;
    }
}
