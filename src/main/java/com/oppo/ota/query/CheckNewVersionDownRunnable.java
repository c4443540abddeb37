/*
 * Runs the CHECK_DOWN request synchronously on the calling thread and reports the outcome to the
 * given Handler as a message whose what is 10004 or 10005. run builds the request, executes it
 * with the shared OkHttp client under a partial wake lock, and maps the HTTP status. Only a 200
 * body is parsed, by processCheckNewVersionCallbackData. When ResponseParser returns RESULT_DOWN,
 * local OTA data is cleared and a flag is written before 10004 is sent. Every message carries
 * mCheckType under "checkDownType", so the receiver can tell which check produced it.
 */
package com.oppo.ota.query;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;

import com.oppo.ota.OTAApplication;
import com.oppo.ota.db.SharedPrefHelper;
import com.oppo.ota.strategy.OTAStrategy;
import com.oppo.ota.util.OppoLog;

import java.net.HttpURLConnection;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class CheckNewVersionDownRunnable implements Runnable {
    private static final String TAG = "CheckNewVersionDownRunnable";

    private static final int RESULT_NO_DOWN = 1;
    private static final int RESULT_DOWN = 0;
    private Context mContext;
    private Handler mHander;
    private int mCheckType;
    /**
     * Wake lock timeout in milliseconds; the lock releases itself after 20 s even if no path calls
     * release.
     */
    private static final long ACQUIRE_TIMEOUT = 20000;

    public CheckNewVersionDownRunnable(Context context, Handler handler, int checkType) {
        this.mContext = context;
        this.mHander = handler;
        this.mCheckType = checkType;
    }

    @Override public void run() {
        Response httpResponse = null;

        PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ota_root_feedback");
        // The partial wake lock keeps the CPU running through the blocking HTTP call while the
        // screen is off.
        wakeLock.acquire(ACQUIRE_TIMEOUT);

        Request request = RequestBuilder.buildCheckNewVersionDownRq(mContext, RequestHttpUrl.CHECK_DOWN);
        // A null request returns without posting any message, so the handler gets no result for
        // this check.
        if (request == null) {
            OppoLog.i(TAG, "CheckNewVersionDownRunnableCheckNewVersionDownRunnable is null");
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            return;
        }

        try {
            // Before device setup is complete no request is made; httpResponse stays null, and the
            // branch below reports 10005.
            boolean setupComplete = Settings.Secure.getInt(mContext.getContentResolver(), "user_setup_complete", 0) == 1;
            if (setupComplete) {
                httpResponse = OTAApplication.getsOkHttpClient().newCall(request).execute();
            }
        } catch (Exception e) {
            // A network or I/O failure reports 10005 and releases the lock here, because the
            // shared cleanup at the end of run is not reached.
            OppoLog.e(TAG, "" + e);
            sendCheckDownResult(10005);
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            return;
        }

        if (httpResponse == null) {
            OppoLog.i(TAG, "HttpResponse response is null");
            sendCheckDownResult(10005);
        } else {
            ResponseBody responseBody = httpResponse.body();
            int serverResponseCode = httpResponse.code();
            OppoLog.i(TAG, "QueryOTAHttpTask response state is " + serverResponseCode);
            // Codes not listed here, such as 400 or 401, are reported as 10005.
            switch (serverResponseCode) {
                case HttpURLConnection.HTTP_OK: { //200
                    // The body is read here, before httpResponse.close() below, because closing
                    // the response also closes its body.
                    processCheckNewVersionCallbackData(responseBody);
                    break;
                }
                case HttpURLConnection.HTTP_NO_CONTENT: // 204
                case HttpURLConnection.HTTP_NOT_MODIFIED: // 304
                case HttpURLConnection.HTTP_FORBIDDEN: //403
                case HttpURLConnection.HTTP_NOT_FOUND: { //404
                    OppoLog.e(TAG, "response no content.");
                    sendCheckDownResult(10005);
                    break;
                }
                case HttpURLConnection.HTTP_INTERNAL_ERROR: //500
                case HttpURLConnection.HTTP_NOT_IMPLEMENTED: //501
                case HttpURLConnection.HTTP_BAD_GATEWAY: //502
                case HttpURLConnection.HTTP_UNAVAILABLE: //503
                case HttpURLConnection.HTTP_GATEWAY_TIMEOUT: //504
                {
                    OppoLog.e(TAG, "response return error.");
                    sendCheckDownResult(10005);
                    break;
                }
                default: {
                    OppoLog.e(TAG, "response unexpected code.");
                    sendCheckDownResult(10005);
                    break;
                }
            }
        }

        if (httpResponse != null) {
            // Closing returns the connection to the client's pool.
            httpResponse.close();
        }
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    private void processCheckNewVersionCallbackData(ResponseBody responseBody) {
        int result = ResponseParser.parseCheckNewVersionDownResponse(responseBody);
        OppoLog.d(TAG, "process call back result: " + result);

        // Example: a parser result of 0 clears OTA data, sets "clearDown_clean_data" to true and
        // posts 10004; a result of 1 posts 10005; any other value posts nothing.
        switch (result) {
            case RESULT_DOWN: { //rom has down
                OppoLog.d(TAG, "new version has down, clear the data!");
                OTAStrategy.clearOtaData(mContext);
                SharedPrefHelper.getHelper().getStatusSharedPref().writePref("clearDown_clean_data", true);
                sendCheckDownResult(10004);
                break;
            }
            case RESULT_NO_DOWN: { //rom has not down
                sendCheckDownResult(10005);
                break;
            }
            default:
                break;
        }
    }

    private void sendCheckDownResult(int handlerMsg) {
        // A new Message is built on each call; the handler's looper decides which thread reads the
        // result.
        Message message = new Message();
        message.what = handlerMsg;
        Bundle bundle = new Bundle();
        bundle.putInt("checkDownType", this.mCheckType);
        message.setData(bundle);
        mHander.sendMessage(message);
    }
}
