/*
 * Sends one download result report to the server and, on a confirmed success, clears two stored
 * preference entries. run() parses the "result#type" payload and holds a partial wake lock while
 * it works. It builds the request and sends it on the shared OkHttp client inside a lock on
 * OTAApplication.NET_OBJ, but only after device setup is complete. A 200 reply goes to
 * processOtaDownloadFeedbackData; other codes are only logged.
 */
package com.oppo.ota.download;

import android.content.Context;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.oppo.ota.OTAApplication;
import com.oppo.ota.db.AbstractSharePref;
import com.oppo.ota.db.SharedPrefHelper;
import com.oppo.ota.query.RequestBuilder;
import com.oppo.ota.query.ResponseParser;
import com.oppo.ota.util.OppoLog;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadResultFeedbackRunnable implements Runnable {
    private static final String TAG = "DownloadResultFeedbackRunnable";
    
    /**
     * Upper bound for the wake lock: acquire(timeout) lets it lapse by itself after 20,000 ms even
     * if run() returns without releasing it.
     */
    private static final long ACQUIRE_TIMEOUT = (20 * 1000L);
    
    /**
     * Created in run() and nulled after each release, so a later run() on the same instance builds
     * a fresh lock.
     */
    private PowerManager.WakeLock mWakelock = null;
    private Context mContext = null;
    
    /**
     * Codes returned by ResponseParser.parseOTADownloadFeedbackResponse; RESULT_SUCCESS and
     * RESULT_FAIL are also the result value placed in the request.
     */
    private static final int RESULT_NULL = -1;
    private static final int RESULT_SUCCESS = 1;
    private static final int RESULT_FAIL = 0;
    
    private final String mCommand;
    /**
     * Must hold a numeric part, then "#", then a second part, e.g. "1#abc" gives iResult 1 and
     * type "abc".
     */
    private String mKeyAndType;
    
    private static final String REASON_SPLIT = "#";
    
    public DownloadResultFeedbackRunnable(Context context,String cmd,String keyandtype){
        this.mContext = context;
        this.mCommand = cmd;
        this.mKeyAndType = keyandtype;
    }
    
    public void run(){
        
        // Anything but the "download_feedback" command with a non-empty payload returns before the
        // wake lock is taken, so there is nothing to release.
        if (TextUtils.isEmpty(mCommand) || TextUtils.isEmpty(mKeyAndType)
                || !mCommand.equals("download_feedback")) {
            return;
        }
        
        // PARTIAL_WAKE_LOCK keeps the CPU running while the request is in flight; ON_AFTER_RELEASE
        // resets the screen timeout when the lock is released.
        if (mWakelock == null) {
            final PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            mWakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
                    | PowerManager.ON_AFTER_RELEASE, TAG);
            mWakelock.acquire(ACQUIRE_TIMEOUT);
        }
        
        // "<result>#<type>"
        String reason[] = mKeyAndType.split(REASON_SPLIT);
        int iResult = Integer.parseInt(reason[0]);
        String type = reason[1];
        // Any value other than 1 becomes RESULT_FAIL, e.g. "3#abc" sends result 0 together with
        // the raw iResult 3.
        final int result = (iResult == 1) ? RESULT_SUCCESS : RESULT_FAIL;
        
        Response response = null;
        
        // Serialises this request with any other code that synchronizes on OTAApplication.NET_OBJ,
        // so they never run at the same time.
        synchronized (OTAApplication.NET_OBJ) {
            Request request = RequestBuilder.buildOtaDownloadResultRq(mContext,
                    "Down_Feedback",result,iResult,type);
            // The early return skips the release at the end of run(), so the lock is released
            // here.
            if (request == null) {
                OppoLog.i(TAG, "DownloadResultFeedbackRunnableQueryOTAUpdateRunnable request is null");   
                if (mWakelock != null && mWakelock.isHeld()) {
                    mWakelock.release();
                    mWakelock = null;
                }
                return;
            }
            try {
                // only report once the device setup wizard has completed
                if (Settings.Secure.getInt(mContext.getContentResolver(),
                        "user_setup_complete", 0) == 1) {
                    response = OTAApplication.getsOkHttpClient().newCall(request).execute();
                }

                // If setup is not complete, response stays null and only the null-response log
                // line runs.
                if (response != null) {
                    ResponseBody responseBody = response.body();
                    int responseCode = response.code();
                    OppoLog.i(TAG, "AppointmentUpdateRunnable response state is " + responseCode);
                    // Only 200 has its body parsed; the listed 2xx/3xx/4xx and 5xx codes are
                    // logged, and any other code is ignored.
                    switch (responseCode) {
                        case 200: {
                            processOtaDownloadFeedbackData(responseBody);
                            break;
                        }
                        
                        case 204:
                        case 304:
                        case 403:
                        case 404: {
                            OppoLog.e(TAG, "response no content.");
                            break;
                        }
                        
                        case 500:
                        case 501:
                        case 502:
                        case 503:
                        case 504: {
                            OppoLog.e(TAG, "response return error.");
                            break;
                        }
                        
                        default:
                            break;
                    }
                } else {
                    OppoLog.i(TAG, "AppointmentUpdateRunnable HttpResponse Response is null");
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Nulling the lock here makes the final release check at the end of run() skip it.
                if (mWakelock != null && mWakelock.isHeld()) {
                    mWakelock.release();
                    mWakelock = null;
                }
            }
        }        
        
        // The response is closed outside the synchronized block, after its body has been consumed
        // by the parser on the 200 path.
        if (response != null) {
            response.close();
        }
        
        if (mWakelock != null && mWakelock.isHeld()) {
            mWakelock.release();
            mWakelock = null;
        }
    }
    
    /**
     * Maps the parser's code to a log line; only RESULT_SUCCESS changes stored state, and unknown
     * codes are ignored.
     */
    private void processOtaDownloadFeedbackData(ResponseBody responseBody) {
        
        int state = ResponseParser.parseOTADownloadFeedbackResponse(responseBody);
        switch (state) {
            case RESULT_NULL:
                OppoLog.e(TAG,"result feedback fail, return null! cmd=" + mCommand);
                break;
            case RESULT_SUCCESS:
                OppoLog.i(TAG,"result feedback success! cmd=" + mCommand);
                
                AbstractSharePref pref = SharedPrefHelper.getHelper().getStatusSharedPref();
                AbstractSharePref defaultSharePref = SharedPrefHelper.getHelper().getDefaultSharedPref();
                // The status and default preference stores each drop one key once the server
                // confirms the feedback.
                pref.remove("download_state_key_and_value");
                defaultSharePref.remove("double_package_public_success");
                break;
            case RESULT_FAIL:
                OppoLog.e(TAG,"result feedback fail! cmd=" + mCommand);
                break;
            default:
                break;
        }
    }
}
