/*
 * Preference wrapper of type 4, which SharedPrefHelper.getSharePrefByType(4) returns.
 */
package com.oppo.ota.db;

import android.content.Context;

public class OtaStatusTrackerSharedPref extends AbstractSharePref {
    public OtaStatusTrackerSharedPref(Context context) {
        super(context, 4);
        setTAG("OtaStatusTrackerSharedPref");
    }

}
