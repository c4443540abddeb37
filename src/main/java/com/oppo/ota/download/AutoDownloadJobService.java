/*
 * Runs a scheduled job that starts an automatic download on DownloadService through its binder
 * interface, and ends the job when that service reports back. onStartJob loads the stored download
 * info, marks it automatic and may allow mobile data from two stored flags. It then either starts
 * the download on an already-connected service or binds and parks the info in mAutoDownloadInfo,
 * which onServiceConnected starts. The connection registers AutoDownloadStub under
 * "auto_download_job". Its callbacks call jobFinished only while mJobStart is true, and onStopJob
 * clears that flag before asking the service to pause.
 */
package com.oppo.ota.download;

import android.app.Service;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.oppo.ota.db.AbstractSharePref;
import com.oppo.ota.db.DbHelper;
import com.oppo.ota.db.SharedPrefHelper;
import com.oppo.ota.util.OppoLog;

public class AutoDownloadJobService extends JobService {
    private final static String TAG = "AutoDownloadJobService";

    /**
     * onStartJob loads and starts a download only for jobs carrying this id; other ids are just
     * logged.
     */
    public final static int AUTO_DOWNLOAD_JOB_ID = 2002101;

    /**
     * Info waiting for the service connection; set back to null once handed to start, so
     * onServiceConnected does not start it a second time.
     */
    private DownloadInfo mAutoDownloadInfo = null;

    private JobParameters mJobParams = null;

    private AutoDownloadStub mAutoStub = new AutoDownloadStub();

    private Context mContext = null;

    /**
     * Gates every callback in AutoDownloadStub: jobFinished is called only while this is true.
     */
    private boolean mJobStart = true;

    /**
     * True only when bindService reported success, so onDestroy unbinds only a binding that
     * exists.
     */
    private boolean mIsBind = false;

    /**
     * Status preferences, set in onCreate; onStartJob reads the mobile-consent flags from it,
     * which relies on onCreate having run first.
     */
    private AbstractSharePref updateSp = null;

    @Override
    public boolean onStartJob(JobParameters params) {
        OppoLog.d(TAG, "onStartJob");

        int otaUpdateStatus = DbHelper.getOTAUpdateStatus(this);
        // Status values of 6 or more end at once; returning false tells JobScheduler no work is
        // running, so no later jobFinished is expected.
        if (otaUpdateStatus >= 6) {
            OppoLog.d(TAG, "ota has finished, end the job!");
            return false;
        }
        mJobParams = params;
        mJobStart = true;
        if (AUTO_DOWNLOAD_JOB_ID == params.getJobId()) {
            try {
                mAutoDownloadInfo = DbHelper.getOTADownloadInfo(this);
                mAutoDownloadInfo.autoDownload = true;

                // Either flag, each false when absent, allows mobile data; otherwise supportMobile
                // keeps the value loaded from the database.
                Boolean accessMobile = updateSp.readBoolean("ota_user_agree_download_in_mobile_flag",false);
                Boolean current_data_net_agree_auto_download = updateSp.readBoolean("data_network_notify_user_agree_auto_download",false);

                if (accessMobile || current_data_net_agree_auto_download)
                    mAutoDownloadInfo.supportMobile = DownloadInfo.TYPE_SUPPORT_MOBILE;

                // With a connected proxy the download starts now; otherwise BIND_AUTO_CREATE
                // creates the service and onServiceConnected starts the parked info.
                if (mDownloadService != null) {
                    mDownloadService.start(mAutoDownloadInfo);
                    mAutoDownloadInfo = null;
                } else {
                    OppoLog.d(TAG, "mDownloadService is empty, wait for service connection!");
                    Intent intent = new Intent(mContext, DownloadService.class);
                    mIsBind = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                mJobStart = false;
                mAutoDownloadInfo = null;
                // Returning false reports the job as not running, so no callback is expected to
                // finish it.
                return false;
            }
            // Status and pause reason are written only when the remote start did not throw.
            DbHelper.changeUpdateStatus(mContext, 2);
            DbHelper.setDownloadPauseReason(mContext, 0);
        } else {
            OppoLog.d(TAG, "jobId is wrong!");
        }
        // true keeps the job alive until a callback calls jobFinished or the system calls
        // onStopJob.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        OppoLog.d(TAG, "onStopJob");
        // Cleared before the pause so callbacks it triggers do not call jobFinished on a job the
        // system already stopped.
        mJobStart = false;
        try {
            if (mDownloadService != null)
                mDownloadService.pauseDueToJob();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Returning true asks JobScheduler to reschedule the stopped job.
        return true;
    }

    @Override
    public void onCreate() {
        OppoLog.d(TAG, "onCreate");
        super.onCreate();
        // Replaces the instance from the field initializer; the connection registers whichever
        // instance is current when it connects.
        mAutoStub = new AutoDownloadStub();
        mContext = this;
        updateSp = SharedPrefHelper.getHelper().getStatusSharedPref();
        mIsBind = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        OppoLog.d(TAG, "onStartCommand");
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        OppoLog.d(TAG, "onDestroy");
        super.onDestroy();
        if (mIsBind) {
            unbindService(mConnection);
            mIsBind = false;
        }
        mContext = null;
        mConnection = null;
    }

    private IDownloadStub mDownloadService = null;
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only the first connection wires up the proxy; a repeat call while one is held is
            // logged and ignored.
            if (mDownloadService == null) {
                mDownloadService = IDownloadStub.Stub.asInterface(service);
                try {
                    // The callback is registered before start, so reports caused by that start can
                    // reach the stub.
                    mDownloadService.registerAutoCallback("auto_download_job", mAutoStub);
                    if (mAutoDownloadInfo != null) {
                        mDownloadService.start(mAutoDownloadInfo);
                        mAutoDownloadInfo = null;
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                OppoLog.d(TAG, "onServiceConnected: mDownloadSerivce is not empty!");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            OppoLog.d(TAG, "onServiceDisconnected");
            try {
                if (mDownloadService != null) {
                    mDownloadService.unregisterAutoCallback("auto_download_job");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Cleared so a later onStartJob binds again instead of calling a dead proxy.
            mDownloadService = null;
        }
    };

    final class AutoDownloadStub extends IAutoJobCallback.Stub {

        @Override
        public void downloadingCallback(DownloadInfo downloadInfo) throws RemoteException {
            if (mJobStart) {
                OppoLog.d(TAG, "some thing happen in auto download process, finish the job!");
                // false: the job is not rescheduled after this finish.
                jobFinished(mJobParams, false);
            }
        }

        @Override
        public void pauseCallback() throws RemoteException {
            if (mJobStart) {
                OppoLog.d(TAG, "pause auto download process, finish the job!");
                jobFinished(mJobParams, false);
            }
        }

        @Override
        public void cancelCallback() throws RemoteException {
            if (mJobStart) {
                OppoLog.d(TAG, "cancel auto download process, finish the job!");
                jobFinished(mJobParams, false);
            }
        }

    }
}
