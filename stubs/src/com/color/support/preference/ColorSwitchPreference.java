/* Stand-in for the vendor UI library's ColorSwitchPreference: a two-state switch row
 * (androidx SwitchPreferenceCompat). */
package com.color.support.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.SwitchPreferenceCompat;

public class ColorSwitchPreference extends SwitchPreferenceCompat {

    public ColorSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
