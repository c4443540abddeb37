/*
 * Sends one root-feedback request to the server and logs the outcome. run() holds the
 * OTAApplication.NET_OBJ lock for its whole body, so it cannot overlap with other code that
 * synchronizes on that object, and it keeps a partial wake lock during the network call. Only the
 * reback_abandon command produces a request, and the request is sent only after device setup is
 * complete. A 200 reply is passed to ResponseParser.parseRootFeedbackResponse, and the int code it
 * returns is logged.
 */
package com.oppo.ota.query;

import android.content.Context;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.Settings;

import com.oppo.ota.OTAApplication;
import com.oppo.ota.util.OppoLog;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class RootFeedbackRunnable implements Runnable {
    private static final String TAG = "RootFeedbackRunnable";

    /**
     * These match the codes ResponseParser.parseRootFeedbackResponse returns: -1 for a null body,
     * 0 for a rejection or parse failure, otherwise the server's result.
     */
    private static final int RESULT_NULL = -1;
    private static final int RESULT_FAIL = 0;
    private static final int RESULT_SUCCESS = 1;
    /**
     * 20 * 1000 ms = 20 s; the wake lock releases itself after this time even if run() never
     * reaches a release call.
     */
    private static final long ACQUIRE_TIMEOUT = 20 * 1000;

    private Context mContext;
    private String mQueryCommand;

    public RootFeedbackRunnable(Context context, String command) {
        mContext = context;
        mQueryCommand = command;
    }

    @Override
    public void run() {
        synchronized (OTAApplication.NET_OBJ) {
            if (mQueryCommand == null) {
                return;
            }
            PowerManager powMag = (PowerManager) this.mContext
                    .getSystemService(Context.POWER_SERVICE);
            WakeLock wl = powMag.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ota_root_feedback");
            if (wl != null) {
                wl.acquire(ACQUIRE_TIMEOUT);
            }
            OppoLog.i(TAG, "RootFeedbackRunnable command is : " + mQueryCommand);
            Response httpResponse = null;
            try {
                Request request = null;
                // Any other command leaves request null, and the method returns early below after
                // releasing the wake lock.
                if (mQueryCommand.equals("reback_abandon")) {
                    request = RequestBuilder.buildRootAbandInstallFeedbackRq(this.mContext,
                            "Reback_Abandon");
                }
                if (request == null) {
                    OppoLog.i(TAG, "RootFeedbackRunnableQueryOTAUpdateRunnable request is null");
                    if (wl.isHeld()) {
                        wl.release();
                    }
                    return;
                }
                // The request is skipped until user_setup_complete is 1, and a missing setting
                // counts as 0. In that case httpResponse stays null, and only the null case is
                // logged.
                int status = Settings.Secure.getInt(mContext.getContentResolver(),
                        "user_setup_complete", 0);
                if (status == 1) {
                    httpResponse = OTAApplication.getsOkHttpClient().newCall(request).execute();
                }
            } catch (Exception e) {
                OppoLog.e(TAG, "" + e);
            }
            if (httpResponse == null) {
                OppoLog.i(TAG, "RootFeedbackRunnable HttpResponse response is null");
            } else {
                ResponseBody responseEntity = httpResponse.body();
                int resultCode = httpResponse.code();
                OppoLog.i(TAG, "RootFeedbackRunnable response state is " + resultCode);
                // Codes not listed, such as 400, are logged only by the state line above.
                switch (resultCode) {
                    case 200:
                        processRootFeedbackData(this.mContext, responseEntity,
                                this.mQueryCommand);
                        break;

                    case 500:
                    case 501:
                    case 502:
                    case 503:
                    case 504:
                        OppoLog.e(TAG, "RootFeedbackRunnable response return error.");
                        break;

                    case 204:
                    case 304:
                    case 403:
                    case 404:
                        OppoLog.e(TAG, "RootFeedbackRunnable response no content.");
                        break;
                }
            }
            // The response is closed only after its body has been parsed above.
            if (httpResponse != null) {
                httpResponse.close();
            }
            if (wl.isHeld()) {
                wl.release();
            }
        }
    }

    /**
     * 针对网络请求不同返回结果，作不同处理
     */
    private void processRootFeedbackData(Context context, ResponseBody responseEntity,
            String command) {
        // A server result other than 0 or 1 reaches the default case and is not logged.
        int result = ResponseParser.parseRootFeedbackResponse(context, responseEntity, command);
        switch (result) {
            case RESULT_SUCCESS:
                OppoLog.i(TAG, "root result feedback success! cmd=" + mQueryCommand);
                break;
            case RESULT_FAIL:
                OppoLog.e(TAG, "root result feedback fail! cmd=" + mQueryCommand);
                break;
            case RESULT_NULL:
                OppoLog.e(TAG, "root result feedback fail, return null! cmd=" + mQueryCommand);
                break;
            default:
                break;
        }
    }
}
