/* Stand-in for the vendor UI library's ColorPreferenceFragment: the base settings fragment, an
 * androidx PreferenceFragmentCompat whose list shows no dividers between rows. */
package com.color.support.preference;

import android.os.Bundle;
import android.view.View;

import androidx.preference.PreferenceFragmentCompat;

public abstract class ColorPreferenceFragment extends PreferenceFragmentCompat {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setDivider(null);
    }
}
