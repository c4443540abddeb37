/*
 * Preference wrapper of type 1, which SharedPrefHelper.getSharePrefByType(1) returns.
 */
package com.oppo.ota.db;

import android.content.Context;

public class StatusSharedPref extends AbstractSharePref {
    public StatusSharedPref(Context context) {
        super(context, 1);
        setTAG("StatusSharedPref");
    }
}
