/*
 * Binds the helper to the private "cur_ver" preferences file and sets the shared log tag.
 */
package com.oppo.ota.db;

import android.content.Context;

public class CurrentVersionSharedPref extends AbstractSharePref {

    public CurrentVersionSharedPref(Context context) {
        super(context, SP_PKG_CUR_VER);
        setTAG("CurrentVersionSharedPref");
    }

}
