/*
 * Binds the helper to the private "compability" preferences file and sets the shared log tag.
 */
package com.oppo.ota.db;

import android.content.Context;

public class CompabilityTrackerSharedPref extends AbstractSharePref {

    public CompabilityTrackerSharedPref(Context context) {
        super(context, SP_COMPABILITY);
        setTAG("CompabilityTrackerSharedPref");
    }

}
