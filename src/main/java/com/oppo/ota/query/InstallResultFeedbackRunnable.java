/*
 * Sends one install-result report built from the version, result, error and path fields, then acts
 * on the server's answer. The whole exchange runs inside a lock on OTAApplication.NET_OBJ, so it
 * never overlaps other code holding that lock. It also runs under a partial wake lock that times
 * out after 20 s. run makes the call with the shared OkHttp client only after device setup is
 * complete, and only a 200 answer reaches processUpgradeResultFeedbackData. Failures are logged,
 * with no message to any caller and no retry.
 */
package com.oppo.ota.query;

import android.content.Context;
import android.os.PowerManager;
import android.provider.Settings;

import com.oppo.ota.OTAApplication;
import com.oppo.ota.db.SharedPrefHelper;
import com.oppo.ota.util.OppoLog;

import java.net.HttpURLConnection;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Reports an install result for mPkg to the server. A success answer clears the stored install
 * result, so it is not reported again; other answers are only logged.
 */
public class InstallResultFeedbackRunnable implements Runnable {
    private static final String TAG = "InstallResultFeedbackRunnable";
    /**
     * Result values that this class distinguishes; RESULT_NULL matches the -1 literal tested in
     * processUpgradeResultFeedbackData.
     */
    private static final int RESULT_FAIL = 0;
    private static final int RESULT_SUCCESS = 1;
    private static final int RESULT_NULL = -1;
    private static final long ACQUIRE_TIMEOUT = 20000;

    private Context mContext;
    private String mPkg;
    private String mFromVer;
    private String mToVer;
    private int mResult;
    private int mErrorType;
    private String mInstallPath;
    private String mErrorKey;

    public InstallResultFeedbackRunnable(Context context, String pkg, String fromVer,
        String toVer, int result, int errorType, String installPath, String errorKey) {
        mContext = context;
        mPkg = pkg;
        mFromVer = fromVer;
        mToVer = toVer;
        mResult = result;
        mErrorType = errorType;
        mInstallPath = installPath;
        mErrorKey = errorKey;
    }

    @Override
    public void run() {
        // A null package ends the run before the lock or wake lock is taken; apart from this
        // check, mPkg appears only in log lines.
        if (mPkg == null) {
            return;
        }
        // Holding the lock across the whole exchange serializes this report with every other
        // holder of NET_OBJ, so a slow server delays them too.
        synchronized (OTAApplication.NET_OBJ) {
            PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ota_result_feedback");
            wakeLock.acquire(ACQUIRE_TIMEOUT);
            Response httpResponse = null;

            try {
                // The request is built inside the try, so an exception from the builder is caught
                // and ends in the null-response branch below.
                Request request = RequestBuilder.buildOTAInstallResultRq(mContext,
                    RequestHttpUrl.RESULT_FEEDBACK, mFromVer, mToVer, mResult, mErrorType, mInstallPath, mErrorKey);
                // This is the only path that releases the wake lock before the end of the
                // synchronized block.
                if (request == null) {
                    OppoLog.i(TAG, "InstallResultFeedbackRunnableQueryOTAUpdateRunnable request is null");
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    return;
                }

                boolean setupComplete = Settings.Secure.getInt(mContext.getContentResolver(),
                        "user_setup_complete", 0) == 1;
                if (setupComplete) {
                    httpResponse = OTAApplication.getsOkHttpClient().newCall(request).execute();
                }
            } catch (Exception e) {
                // The exception is only logged; httpResponse stays null and the report is dropped.
                OppoLog.e(TAG, "" + e);
            }
            if (httpResponse == null) {
                OppoLog.i(TAG, "ResultFeedbackRunnable HttpResponse responseBody is null");
            } else {
                ResponseBody responseBody = httpResponse.body();
                int serverResponseCode = httpResponse.code();
                OppoLog.i(TAG, "ResultFeedbackRunnable response state is " + serverResponseCode);
                // Codes outside these cases, such as 400, get only the status log above.
                switch (serverResponseCode) {
                    case HttpURLConnection.HTTP_OK: { //200
                        // The body is parsed before httpResponse.close() below, which also closes
                        // the body.
                        processUpgradeResultFeedbackData(mContext, responseBody);
                        break;
                    }
                    case HttpURLConnection.HTTP_NO_CONTENT: // 204
                    case HttpURLConnection.HTTP_NOT_MODIFIED: // 304
                    case HttpURLConnection.HTTP_FORBIDDEN: //403
                    case HttpURLConnection.HTTP_NOT_FOUND: { //404
                        OppoLog.e(TAG, "ResultFeedbackRunnable response no content.");
                        break;
                    }
                    case HttpURLConnection.HTTP_INTERNAL_ERROR: //500
                    case HttpURLConnection.HTTP_NOT_IMPLEMENTED: //501
                    case HttpURLConnection.HTTP_BAD_GATEWAY: //502
                    case HttpURLConnection.HTTP_UNAVAILABLE: //503
                    case HttpURLConnection.HTTP_GATEWAY_TIMEOUT: //504
                    {
                        OppoLog.e(TAG, "ResultFeedbackRunnable response return error.");
                        break;
                    }
                }
            }

            if (httpResponse != null) {
                httpResponse.close();
            }
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    private void processUpgradeResultFeedbackData(Context context, ResponseBody responseBody) {
        int result = ResponseParser.parseFeedbackResultResponse(responseBody);
        // Example: -1 logs a null answer; 0 logs a failure and leaves the stored record in place;
        // 1 removes "record_install_or_root_result"; other values are ignored.
        if(result != -1) {
            switch (result) {
                case RESULT_FAIL: { //fail
                    OppoLog.e(TAG, "upgrade result feedback fail! pkg=" + mPkg);
                    break;
                }
                case RESULT_SUCCESS: { //success
                    OppoLog.i(TAG, "upgrade result feedback success! pkg=" + mPkg);
                    SharedPrefHelper.getHelper().getStatusSharedPref().remove("record_install_or_root_result");
                    break;
                }
                default:
                    break;
            }
        } else {
            OppoLog.e(TAG, "upgrade result feedback fail, return null! pkg=" + mPkg);
        }
    }
}
