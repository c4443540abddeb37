/*
 * Performs one compatibility search on a worker thread and reports its outcome to a Handler as a
 * COMPABILITY_SEARCH_RESULT message. It holds a partial wake lock, builds the request through
 * CompabilitySearchRequest, executes it synchronously on the shared OkHttp client, and lets the
 * parser persist results. Each outcome maps to one result code: 0 success, -1 null request or
 * response, -2 transport failure or non-200 status, -3 parse failure or unexpected exception.
 */
package com.oppo.ota.compability;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.oppo.ota.OTAApplication;
import com.oppo.ota.util.OppoLog;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class CompabilitySearchRunnable implements Runnable {
    private static final String TAG = "CompabilitySearchRunnable";

    /**
     * 20 seconds; the timed acquire releases the lock by itself if run overruns.
     */
    private static final long ACQUIRE_TIMEOUT = 20 * 1000L;
    private final Context mContext;

    private final Handler mHandler;

    public CompabilitySearchRunnable(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    @Override
    public void run() {
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock =
                pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ota_query_zip");
        wakeLock.acquire(ACQUIRE_TIMEOUT);
        Response response = null;
        try {
            Call call = null;
            Request compabilitySearchRequest =
                    CompabilitySearchRequest.buildCompabilitySearchRq(mContext, CompabilityConstants.CompabilitySearchParse.COMPABILITY_SEARCH);
            if (compabilitySearchRequest == null) {
                OppoLog.i(TAG, "CompabilitySearchRunnableCompabilitySearchRunnable request is null");
                sendResultMessage(CompabilityConstants.CompabilitySearchResult.COMPABILITY_SEARCH_NULL_ERROR);
                return;
            }
            try {
                call = OTAApplication.getsOkHttpClient().newCall(compabilitySearchRequest);
                // Blocking call, so this must stay off the main thread.
                response = call.execute();
            } catch (Exception e) {
                OppoLog.e(TAG, "CompabilitySearchRunnable OkHttp execute:" + e.getMessage());
                sendResultMessage(CompabilityConstants.CompabilitySearchResult.COMPABILITY_SEARCH_NETWORK_ERROR);
                return;
            }
            if (response == null) {
                OppoLog.i(TAG, "CompabilitySearchRunnableCompabilitySearchRunnable response is null");
                sendResultMessage(CompabilityConstants.CompabilitySearchResult.COMPABILITY_SEARCH_NULL_ERROR);
                return;
            }
            ResponseBody responseBody = response.body();
            int responseState = response.code();
            OppoLog.i(TAG,
                    "CompabilitySearchHttpTask response state is " + responseState);
            // Any status other than 200, including other 2xx codes, is reported as a network error
            // without parsing the body.
            if (responseState != 200) {
                sendResultMessage(CompabilityConstants.CompabilitySearchResult.COMPABILITY_SEARCH_NETWORK_ERROR);
                return;
            }
            if (CompabilitySearchRequest.parseCompabilitySearchResponse(mContext, responseBody)) {
                sendResultMessage(CompabilityConstants.CompabilitySearchResult.COMPABILITY_SEARCH_RESULT_SUCCESS);
            } else {
                sendResultMessage(CompabilityConstants.CompabilitySearchResult.COMPABILITY_SEARCH_RESULT_PARSE_FAIL);
            }
        } catch (Exception e) {
            OppoLog.e(TAG, "CompabilitySearchRunnable run:" + e.getMessage());
            sendResultMessage(CompabilityConstants.CompabilitySearchResult.COMPABILITY_SEARCH_RESULT_PARSE_FAIL);
        } finally {
            // Closing the response frees the connection on every path after execute succeeded.
            if (response != null) {
                response.close();
            }
            // The timeout may already have released the lock, and releasing an unheld lock throws.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    /**
     * Send query result.
     *
     * @param errorID 0:SUCC -1:NULL -2:NETWORK -3:PARSE
     */
    private void sendResultMessage(int errorID) {
        // The message targets the same handler, so on the service's main-looper handler the result
        // is handled on the main thread.
        Message message = mHandler.obtainMessage(CompabilityConstants.CompabilityMSG.COMPABILITY_SEARCH_RESULT);
        Bundle bundle = new Bundle();
        // Success sends no bundle; the receiver treats a missing value as 0.
        if (errorID != CompabilityConstants.CompabilitySearchResult.COMPABILITY_SEARCH_RESULT_SUCCESS) {
            bundle.putInt(CompabilityConstants.CompabilitySearchResult.COMPABILITY_SEARCH_RESULT, errorID);
            message.setData(bundle);
        }
        mHandler.sendMessage(message);
    }
}
