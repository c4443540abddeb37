/*
 * Reacts to content-change callbacks by checking OTAStrategy.isOtaCloseByCustom with the stored
 * context. When that check is true on a change, it starts OTAService through an explicit component
 * with the disable-update action.
 */
package com.oppo.ota.strategy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;

import com.oppo.ota.util.OppoLog;

public class SettingsDBObserver extends ContentObserver {
    /** Constant for log TAG */
    public static final String TAG = "SettingsDBObserver";
    private Context mContext = null;
    public SettingsDBObserver(Context context) {
        // The no-argument Handler binds to the Looper of the thread that builds this observer, so
        // onChange runs on that thread. Building one on a thread without a Looper throws.
        super(new Handler());
        mContext = context;
    }
    /** {@inheritDoc} */
    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        OppoLog.e(TAG, "onChange ,selfChange: " + selfChange);
        if (OTAStrategy.isOtaCloseByCustom(mContext)) {
            Intent intent = new Intent();
            intent.setAction("oppo.intent.action.OTA_DISABLE_SYSTEM_UPADTE");
            intent.setComponent(new ComponentName("com.oppo.ota", "com.oppo.ota.service.OTAService"));
            mContext.startService(intent);

        }
    }
}
