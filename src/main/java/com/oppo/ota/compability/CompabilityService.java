/*
 * Runs compatibility searches on demand and reschedules the next one after each result. An
 * ACTION_OTA_COMPABILITY_SEARCH intent queues a COMPABILITY_SEARCH message on a main-looper
 * handler, which enables network use in deep sleep and hands a CompabilitySearchRunnable to a
 * single-thread executor. The runnable posts COMPABILITY_SEARCH_RESULT back to the same handler,
 * which stores the error code, sets the next alarm and turns the deep-sleep network use off again.
 * The handler and executor are created in onCreate, so onStartCommand depends on that having run
 * first.
 */
package com.oppo.ota.compability;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.oppo.ota.db.AbstractSharePref;
import com.oppo.ota.db.SharedPrefHelper;
import com.oppo.ota.util.CommonUtil;
import com.oppo.ota.util.OppoLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CompabilityService extends Service {
    private static final String TAG = "CompabilityService";
    /**
     * Static but replaced in each onCreate; a single thread means searches run one at a time.
     */
    private static ExecutorService sExecutor;
    private Context mContext = this;
    private CompabilityHandler mHandler;

    class CompabilityHandler extends Handler {

        public CompabilityHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int msgid = msg.what;
            OppoLog.d(TAG, "CompabilityHandler---handleMessage what: " + msgid);
            switch (msgid) {
                case CompabilityConstants.CompabilityMSG.COMPABILITY_SEARCH:
                    // Paired with the false call in the result case; the "query_job" tag must
                    // match for the two to balance.
                    CommonUtil.useOrCloseNetworkInDeepSleep(mContext, true,
                            "query_job");
                    CompabilitySearchRunnable compabilitySearchRunnable =
                            new CompabilitySearchRunnable(mContext, this);
                    sExecutor.execute(compabilitySearchRunnable);
                    break;
                // search result handler, update stored result data.
                case CompabilityConstants.CompabilityMSG.COMPABILITY_SEARCH_RESULT:
                    Bundle bundle = msg.getData();
                    // Defaults to success because the runnable omits the bundle on success.
                    int errorId = bundle.getInt(CompabilityConstants.CompabilitySearchResult.COMPABILITY_SEARCH_RESULT,
                            CompabilityConstants.CompabilitySearchResult.COMPABILITY_SEARCH_RESULT_SUCCESS);
                    AbstractSharePref sharedPrefrence =
                            SharedPrefHelper.getHelper().getCompabilityTrackerSharedPref();
                    sharedPrefrence.writePref(CompabilityConstants.CompabilitySearchResult.COMPABILITY_SEARCH_RESULT, errorId);
                    // search next time
                    long searchTriggerDiTime =
                            CompabilityUtil.getCompabilitySearchDiTrigerTime(mContext);
                    CompabilityUtil.setCompabilitySearchAlarm(mContext, searchTriggerDiTime);
                    CommonUtil.useOrCloseNetworkInDeepSleep(mContext, false,
                            "query_job");
                    break;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        OppoLog.d(TAG, "CompabilityService onCreate");
        sExecutor = Executors.newSingleThreadExecutor();
        mHandler = new CompabilityHandler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        if (i == null) {
            // A null intent does nothing; START_NOT_STICKY keeps the system from restarting with
            // one.
            return Service.START_NOT_STICKY;
        }
        String action = i.getAction();
        OppoLog.i(TAG, "CompabilityService onStartCommand action=" + action);
        if (CompabilityConstants.ACTION_OTA_COMPABILITY_SEARCH.equals(action)) {
            // Drops a still-queued search so repeated intents collapse into one pending request.
            if (mHandler.hasMessages(CompabilityConstants.CompabilityMSG.COMPABILITY_SEARCH)) {
                mHandler.removeMessages(CompabilityConstants.CompabilityMSG.COMPABILITY_SEARCH);
            }
            mHandler.sendEmptyMessage(CompabilityConstants.CompabilityMSG.COMPABILITY_SEARCH);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        OppoLog.d(TAG, "CompabilityService onDestroy");
        // Only queued search requests are removed; a pending result message can still arrive after
        // destruction.
        mHandler.removeMessages(CompabilityConstants.CompabilityMSG.COMPABILITY_SEARCH);
        // shutdown lets an already running search finish but accepts no new tasks.
        sExecutor.shutdown();
    }

}
