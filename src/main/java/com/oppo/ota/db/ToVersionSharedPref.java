/*
 * Preference wrapper of type 3, which SharedPrefHelper.getSharePrefByType(3) returns.
 */
package com.oppo.ota.db;

import android.content.Context;

public class ToVersionSharedPref extends AbstractSharePref {
    public ToVersionSharedPref(Context context) {
        super(context, 3);
        setTAG("ToVersionSharedPref");
    }
}
