/*
 * Client-side singleton that starts and binds DownloadService, then forwards start, pause, cancel
 * and state queries over IDownloadStub. init must run first: it stores the context and observer,
 * binds, and records whether the job-scheduler feature exists. startDownload either schedules the
 * auto-download job that AutoDownloadJobService runs, or starts directly. When the service is not
 * yet bound, it holds the info in mPendingDownloadInfo, which onServiceConnected then starts. The
 * connection also registers the observer under "OTA"; exit unregisters it and unbinds.
 */
package com.oppo.ota.download;

import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.oppo.ota.db.AbstractSharePref;
import com.oppo.ota.db.SharedPrefHelper;
import com.oppo.ota.otaTracker.NearmeUpdateUtil;
import com.oppo.ota.strategy.OTAStrategy;
import com.oppo.ota.util.OppoLog;

/**
 * DownloadManager负责作为客户端连接DownloadService
 */
public class DownloadManager {
    private final static String TAG = "DownloadManager";

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static DownloadManager sDownloadManager = null;

    private Context mContext;
    private IDownloadStub mDownloadService;
    private IProgressObserver mObserver;
    private DownloadInfo mPendingDownloadInfo;
    /**
     * Read from the system feature in init; false until init runs, which sends every download down
     * the direct path.
     */
    private boolean jobFeature = false;
    /**
     * True only when bindService succeeded; unbindDownloadService checks it before unbinding.
     */
    private boolean mBound = false;
    /**
     * 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms, two days.
     */
    private static final long PENDING_TIME_OUT = 2 * 24 * 60 * 60 * 1000;

    private DownloadManager() {
    }

    public static DownloadManager getInstance() {
        if (sDownloadManager == null) {
            sDownloadManager = new DownloadManager();
        }
        return sDownloadManager;
    }

    /**
     * 设置Context
     * 
     * @param context
     */
    public void init(Context context, IProgressObserver observer) {
        // Every other method uses mContext, so init must come before any of them.
        mContext = context;
        mObserver = observer;
        bindDownloadService();
        jobFeature = mContext.getPackageManager()
                .hasSystemFeature("oppo.jobscheduler.support");
    }

    public void exit() {
        if (mDownloadService != null) {
            try {
                // The observer is unregistered and dropped only while a proxy is held.
                mDownloadService.unregisterObserver("OTA");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mObserver = null;
        }
        unbindDownloadService();
    }

    private void bindDownloadService() {
        if (mDownloadService == null) {
            Intent intent = new Intent(mContext, DownloadService.class);
            // Bind flags are 0, which does not create the service, so startService is what creates
            // it and keeps it alive after unbinding.
            mContext.startService(intent);
            mBound = mContext.bindService(intent, mConnection, 0);
        }
    }

    private void unbindDownloadService() {
        // The binding is released even if the service never connected.
        if (mBound) {
            mContext.unbindService(mConnection);
            mBound = false;
        }
        mDownloadService = null;
    }

    public void startDownload(DownloadInfo downloadInfo) {
        int netType = OTAStrategy.getNetworkState(mContext);

        AbstractSharePref shareprefence = SharedPrefHelper.getHelper().getStatusSharedPref();

        // A downloaded size of 0 marks a fresh download: it records the begin time and resets the
        // start counter.
        if (0 == downloadInfo.downloadedSize) {
            shareprefence.writePref("download_begin_time", System.currentTimeMillis());
            shareprefence.writePref("start_download_times", 0);
        }
        // When true, this flag forces the direct path even for automatic downloads.
        boolean originDownload = shareprefence.readBoolean("origin_download_way",false);

        // Auto downloads go through a scheduled job when supported; a failed schedule falls back to a direct download
        if (downloadInfo.autoDownload && jobFeature && !originDownload) {
            // An already pending job means the download is already scheduled, so this returns
            // without an event or a direct start.
            boolean pending = OTAStrategy.isAutoDownloadJobPending(mContext);
            if (pending) {
                OppoLog.d(TAG, "some job has already been in pending list, don`t add again!");
                return;
            }
            // On success the job service does the actual start, so this only sets the two-day
            // alarm and sends an event. Any other result falls through to the direct path.
            int state = OTAStrategy.scheduleAutoDownloadJob(mContext);
            if (state == JobScheduler.RESULT_SUCCESS) {
                OppoLog.d(TAG, "auto download start, schedule job!");
                OTAStrategy.setForceDownloadTwoDaysAlarm(mContext);

                // A netType of 2 picks the label containing "mobile" with false; any other value
                // picks the wifi label with true.
                if (2 == netType){
                    NearmeUpdateUtil.sendNearmeDownloadStart(mContext, "job_auto_download_mobile", false);
                }else {
                    NearmeUpdateUtil.sendNearmeDownloadStart(mContext, "job_auto_download_wifi", true);
                }
                return;
            }
        }

        if (downloadInfo.autoDownload){
            if (2 == netType) {
                NearmeUpdateUtil.sendNearmeDownloadStart(mContext, "origin_mobile_auto_download", false);
            }else {
                NearmeUpdateUtil.sendNearmeDownloadStart(mContext, "origin_wifi_auto_download", true);
            }
        }else {
            if (2 == netType) {
                NearmeUpdateUtil.sendNearmeDownloadStart(mContext, "origin_mobile_manual_download", false);
            }else {
                NearmeUpdateUtil.sendNearmeDownloadStart(mContext, "origin_wifi_manual_download", true);
            }
        }

        // Starts now if connected; otherwise queues the info, and a second call before connection
        // overwrites the first.
        if (mDownloadService != null) {
            try {
                OppoLog.d(TAG, "manual download start!");
                mDownloadService.start(downloadInfo);
            } catch (RemoteException e) {
                OppoLog.e(TAG, "" + e);
            }
        } else {
            mPendingDownloadInfo = downloadInfo;
            OppoLog.d(TAG, "Download Service is not connected! please waited!");
        }
    }

    public void pauseDownload() {
        // A pending auto-download job is cancelled first, so it cannot start the download again
        // after the pause.
        if (OTAStrategy.isAutoDownloadJobPending(mContext)) {
            OTAStrategy.cancelAutoDownloadJob(mContext);
        }
        if (mDownloadService != null) {
            try {
                OppoLog.d(TAG, "manual download pause, manual pause!");
                mDownloadService.pause();
            } catch (RemoteException e) {
                OppoLog.e(TAG, "" + e);
            }
        }
    }

    public void cancelDownload(boolean deleteFile) {
        OppoLog.d(TAG, "cancelDownload");
        if (mDownloadService != null) {
            try {
                mDownloadService.cancel();
            } catch (RemoteException e) {
                OppoLog.e(TAG, "" + e);
            }
        }
    }

    /**
     * 0 is also returned when not connected or when the remote call fails, so callers cannot tell
     * these from a real state 0.
     */
    public int getState() {
        if (mDownloadService != null) {
            try {
                return mDownloadService.getState();
            } catch (RemoteException e) {
                OppoLog.e(TAG, "" + e);
            }
        }
        return 0;
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The observer is registered first, then any queued info is started.
            mDownloadService = IDownloadStub.Stub.asInterface(service);
            if (mObserver != null) {
                try {
                    mDownloadService.registerObserver("OTA", mObserver);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            if (mPendingDownloadInfo != null) {
                OppoLog.d(TAG, "DownloadService ready, start download pending info.");
                try {
                    mDownloadService.start(mPendingDownloadInfo);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Cleared even when start threw, so a failed queued start is dropped rather than
                // retried.
                mPendingDownloadInfo = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (mObserver != null) {
                try {
                    mDownloadService.unregisterObserver("OTA");
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // With the proxy null, startDownload queues again, pause and cancel do nothing, and
            // getState returns 0 until the next connection.
            mDownloadService = null;
        }

        @Override
        public void onBindingDied(ComponentName name) {
        }
    };
}
