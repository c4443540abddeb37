/*
 * Plain holder pairing a display label and sublabel with an icon.
 */
package com.oppo.ota.compability;

import android.graphics.drawable.Drawable;

public class AppInfo {
    public String label;
    public String sublabel;
    public Drawable icon;
}
