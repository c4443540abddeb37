/*
 * Acts as an InvocationHandler that forwards calls made on a dynamic proxy to an
 * IQcRilHookCallback, choosing the target only by the invoked method's name.
 */
package com.oppo.ota.util.nvutil;

import com.oppo.ota.util.OppoLog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class QcRilHookCallbackInvoke implements InvocationHandler
{
    private static final String TAG = "QcRilHookCallbackInvoke";
    /**
     * May be null, in which case both callbacks are silently ignored.
     */
    private IQcRilHookCallback mQcRilHookCallback;

    public QcRilHookCallbackInvoke(IQcRilHookCallback qcRilHookCallback) {
        mQcRilHookCallback = qcRilHookCallback;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable {
        OppoLog.i(TAG, "invoke method = " + method.getName());

        // Matching uses the method name alone, ignoring parameter types and the declaring class.
        // Any other method, including toString, gets null back.
        if( "onQcRilHookReady".equals(method.getName())) {
            if (mQcRilHookCallback != null ) {
                mQcRilHookCallback.onQcRilHookReady();
            }
        } else if( "onQcRilHookDisconnected".equals(method.getName())) {
            if (mQcRilHookCallback != null) {
                mQcRilHookCallback.onQcRilHookDisconnected();
            }
        }
        return null;
    }
}
