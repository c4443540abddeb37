/*
 * Preference store on the shared base class, opened in private mode, logging under its own tag.
 */
package com.oppo.ota.db;

import android.content.Context;

public class DefaultSharedPref extends AbstractSharePref {

    public DefaultSharedPref(Context context) {
        super(context, Context.MODE_PRIVATE);
        setTAG("DefaultSharedPref");
    }

}
