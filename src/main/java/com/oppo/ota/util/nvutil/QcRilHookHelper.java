/*
 * Drives the QcRilHook class and its AsyncResult entirely through reflection, looking each class
 * up by name on every call. doNvRead sends an NV read request through sendQcRilHookMsg, then pulls
 * the exception and result fields out of the returned AsyncResult. Reflection failures are logged
 * and turned into null. doNvRead turns a missing reply or a reported exception into IOException.
 * dispose releases a hook object that the caller created and passes in.
 */
package com.oppo.ota.util.nvutil;

import com.oppo.ota.util.OppoLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

public class QcRilHookHelper {
    private static final String TAG = "QcRilHookHelper";
    private static final String QCRILHOOK_CLASS_NAME = "com.qualcomm.qcrilhook.QcRilHook";
    private static final String QCRILHOOK_CALLBACK_CLASS_NAME = "com.qualcomm.qcrilhook.QcRilHookCallback";
    private static final String ASYNCRESULT_CLASS_NAME = "org.codeaurora.telephony.utils.AsyncResult";

    private static final int QCRILHOOK_BASE = 0x80000;
    private static final int QCRILHOOK_NV_READ = QCRILHOOK_BASE + 1;

    private static final int HEADER_SIZE = 8;
    public static final int NV_CRRIER_VERSION_SIZE = 124;
    public static final int NV_OPPO_CARRIER_VERSION_I = 6853;
    private static final String DEFAULT_SPC = "000000";

    /**
     * Does nothing for null, and only logs reflection errors, so callers never see a failure.
     */
    public static void dispose(Object qcRilhook) {
        if (qcRilhook != null) {
            OppoLog.i(TAG, "dispose");
            try {
                Class qcRilhookClass = Class.forName(QcRilHookHelper.QCRILHOOK_CLASS_NAME);
                Method disposeMethod = qcRilhookClass.getMethod("dispose");
                disposeMethod.invoke(qcRilhook);
            } catch (Exception e) {
                OppoLog.i(TAG, "dispose exception caught, " + e);
            }
        }
    }


    /**
     * Reads the "result" field with setAccessible. It returns null both for a null input and for
     * any reflection error, so callers cannot tell a failed lookup from a genuinely null result.
     */
    private static Object getAsyncResult(Object ar) {
        Object result = null;
        if (ar != null) {
            try {
                Class asyncResultClass = Class.forName(ASYNCRESULT_CLASS_NAME);
                Field resultField = asyncResultClass.getDeclaredField("result");
                resultField.setAccessible(true);
                result = resultField.get(ar);
            } catch (Exception e) {
                OppoLog.i(TAG, "getAsyncResult exception caught, " + e);
            }
        }
        return result;
    }

    /**
     * Reads the "exception" field the same way, and returns null on null input or on any
     * reflection error.
     */
    private static Throwable getAsyncResultException(Object ar) {
        Throwable exception = null;
        if (ar != null) {
            try {
                Class asyncResultClass = Class.forName(ASYNCRESULT_CLASS_NAME);
                Field exceptionField = asyncResultClass.getDeclaredField("exception");
                exceptionField.setAccessible(true);
                exception = (Throwable) exceptionField.get(ar);
            } catch (Exception e) {
                OppoLog.i(TAG, "getAsyncResultException exception caught, " + e);
            }
        }
        return exception;
    }

    /**
     * Invokes sendQcRilHookMsg(int, int) on the hook. The catch also swallows errors thrown by
     * that call itself, so any failure comes back as null.
     */
    private static Object sendQcRilHookMsg(Object qcRilhook, int requestId, int paramInt) {
        Object ret = null;
        if (qcRilhook != null) {
            OppoLog.i(TAG, "sendQcRilHookMsg requestId = " + requestId + ", payload = " + paramInt);
            try {
                Class qcRilhookClass = Class.forName(QCRILHOOK_CLASS_NAME);
                Method sendQcRilHookMsgMethod = qcRilhookClass.getMethod("sendQcRilHookMsg", int.class, int.class);
                ret = sendQcRilHookMsgMethod.invoke(qcRilhook, requestId, paramInt);
            } catch (Exception e) {
                OppoLog.i(TAG, "sendQcRilHookMsg exception caught, " + e);
            }
        }
        return ret;
    }

    /**
     * paramInt is passed through as the request payload. Returns null for a null hook; otherwise
     * it either throws IOException or returns the result cast to byte[].
     */
    public static byte[] doNvRead(Object qcRilhook, int paramInt) throws IOException {
        if (qcRilhook != null) {
            Object ar = sendQcRilHookMsg(qcRilhook, QCRILHOOK_NV_READ, paramInt);

            // A null reply covers both a failed reflective call and a hook that returned null.
            if (ar == null) {
                throw new IOException();
            }

            Throwable t = getAsyncResultException(ar);
            if (t != null) {
                OppoLog.w(TAG, String.format("doNvRead() Failed : %s", t.toString()));
                t.printStackTrace();
                throw new IOException();
            }

            // The result may be null even without an exception, and that null is returned as is.
            byte[] data = (byte[]) getAsyncResult(ar);
            if (data != null) {
                OppoLog.i(TAG, "Received: " + Arrays.toString(data));
            }
            return data;
        }
        return null;
    }
}
