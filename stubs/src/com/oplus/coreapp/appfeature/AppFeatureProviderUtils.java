/* Stand-in for the vendor AppFeatureProviderUtils (per-device app-feature settings): a feature's
 * value is the JVM system property named like the feature key (System.getProperty(key)), else the
 * caller's default. A run points e.g. com.oplus.ota.component_update_url at a local server with
 * -Dcom.oplus.ota.component_update_url=http://... */
package com.oplus.coreapp.appfeature;

import android.content.ContentResolver;

public class AppFeatureProviderUtils {

    public static String getString(ContentResolver resolver, String key, String def) {
        return System.getProperty(key, def);
    }

    public static boolean getBoolean(ContentResolver resolver, String key, boolean def) {
        String value = System.getProperty(key);
        return value == null ? def : Boolean.parseBoolean(value);
    }

    public static int getInt(ContentResolver resolver, String key, int def) {
        String value = System.getProperty(key);
        return value == null ? def : Integer.parseInt(value);
    }
}
