/*
 * A Handler that holds its owner only through a weak reference and passes each message, with the
 * owner, to a subclass hook.
 */
package com.oppo.otaui.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class StaticHandler<T> extends  Handler{
    private static final String TAG = "StaticHandler";
    private WeakReference<T> mRef;

    public StaticHandler(T role) {
        mRef = new WeakReference<T>(role);
    }

    public StaticHandler(T role, Looper looper) {
        super(looper);
        mRef = new WeakReference<T>(role);
    }

    @Override
    public void handleMessage(Message msg) {
        // Once the owner has been collected, messages are logged and dropped instead of reaching
        // the hook.
        T role = mRef.get();
        if (role != null) {
            handleMessage(msg, role);
            super.handleMessage(msg);
        } else {
            Log.w(TAG, "ref.get is null.");
        }
    }

    protected void handleMessage(Message msg, T role) {

    }
}
