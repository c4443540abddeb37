/*
 * Bound service that runs one package download at a time and reports its outcome. Binder calls on
 * DownloadStub post start requests to a HandlerThread, where processStartDownloadEvent submits a
 * DownloadTask to an executor and blocks on its Future. It maps the task's Result into the state
 * and reason of a DownloadInfo, then passes that to the registered progress observer and auto-job
 * callback. Pause and cancel arrive on binder threads and act directly on the running task while
 * the handler thread waits. The volatile mDownloading flag, shared between these threads, gates
 * new starts and pauses, and a Wi-Fi lock is held for the length of each download.
 */
package com.oppo.ota.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.oppo.ota.compability.CompabilityUtil;
import com.oppo.ota.db.SharedPrefHelper;
import com.oppo.ota.util.OppoLog;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class DownloadService extends Service {
    private static final String TAG = "DownloadService";
    
    private final static String ACTION_OPPO_FILE_DOWNLOAD = "action.oppo.file.download";
    
    private static final int MSG_START = 1001;
    /**
     * Seconds the finally block waits for the executor to end after a canceled download.
     */
    private final static int EXECUTOR_TIME_OUT = 3; // unit:s
    private static final String WIFI_LOG_TAG = "com.oppo.ota.wifi_lock";

    /**
     * The service is itself a Context, so the field initializer can use this.
     */
    private Context mContext = this;
    private DownloadStub mStub;
    /**
     * Volatile because it is written on the handler thread and read by binder threads in pause and
     * cancel.
     */
    private volatile DownloadTask mDownloadTask;
    private DownloadInfo mStartDownloadInfo;
    private DownloadInfo mReturnInfo = null;
    private IProgressObserver mProgressObserver;
    private IAutoJobCallback mAutoJobCallbacker;
    /**
     * Written on the handler thread and read by binder threads in start, pause, pauseDueToJob,
     * cancel and isDownloading.
     */
    private volatile boolean mDownloading = false;
    private HandlerThread mThread;
    /**
     * Static, so shared by every service instance. It is shut down after each download, and the
     * next start replaces it with a cached thread pool, so only the first download runs on the
     * "TaskProcessor" thread.
     */
    private static ExecutorService sExecutor = Executors
            .newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "TaskProcessor");
                }
            });
    private WifiManager.WifiLock mWifiLock;
    private Future<DownloadTask.Result> mFuture;
    private Looper mDownloadLooper;
    private DownloadHandler mHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        OppoLog.d(TAG, "DownloadService onCreate");
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        mWifiLock = wifiManager.createWifiLock(WIFI_LOG_TAG);
        // Not reference counted, so a single release() undoes any number of acquire() calls, which
        // lets onDestroy release it without tracking how often it was acquired.
        mWifiLock.setReferenceCounted(false);

        // Builds the handler thread and its looper once, so every MSG_START is handled in order on
        // the same background thread.
        if ((mThread == null) || (mThread.getState() == Thread.State.TERMINATED)) {
            mThread = new HandlerThread("DownloadService");
            mThread.start();

            mDownloadLooper = mThread.getLooper();
            mHandler = new DownloadHandler(mDownloadLooper);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        OppoLog.d(TAG, "DownloadService onStartCommand");
        // The work is driven through binding, so the system is not asked to recreate the service
        // after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        OppoLog.d(TAG, "DownloadService onDestroy");
        // quit() drops messages still queued; a download already blocked in Future.get on this
        // thread keeps running until it returns.
        mDownloadLooper.quit();
        mDownloadLooper = null;
        mWifiLock.release();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // One stub is created lazily and returned for every bind.
        if (mStub == null) {
            mStub = new DownloadStub();
        }
        return mStub;
    }

    /**
     * Runs on the handler thread and blocks it until the task's Future completes, so queued start
     * messages wait behind the current download.
     */
    private void processStartDownloadEvent(DownloadInfo info) {
        OppoLog.d(TAG, "processStartDownloadEvent");
        // DownloadTask is built with the observer, so a start without one is dropped.
        if (mProgressObserver == null) {
            OppoLog.w(TAG, "no ProgressObserver registered! init first!");
            return;
        }

        if (mDownloading) {
            OppoLog.w(TAG, "already downloading! do not accept new request!!!!");
        } else {
            mStartDownloadInfo = info;
            mReturnInfo = null;
            mWifiLock.acquire();

            // A previous download left the executor shut down; a fresh pool is needed before
            // submit.
            if (sExecutor.isShutdown()) {
                sExecutor = Executors.newCachedThreadPool();
            }

            mDownloadTask = new DownloadTask(this, mStartDownloadInfo, mProgressObserver);
            try {
                mFuture = sExecutor.submit(mDownloadTask);
            } catch (RejectedExecutionException e) {
                OppoLog.w(TAG, "click too quick");
                return;
            }
            SharedPrefHelper.getHelper().getStatusSharedPref()
                    .writePref("ota_version_download_time",
                            System.currentTimeMillis());
            // Set only after a successful submit; stub methods read it to refuse overlapping
            // starts and pauses while the task runs.
            mDownloading = true;
            try {
                // While this waits, pause and cancel act on mDownloadTask from binder threads.
                DownloadTask.Result res = mFuture.get();
                OppoLog.i(TAG, "download result = [" + res + "]");
                this.mReturnInfo = mDownloadTask.getDownloadInfo();
                // Failures and cancel reset downloadedSize to 0 and call clean(); pauses keep the
                // downloaded size and all use state PAUSED, with reason -5 to -9 naming the cause,
                // e.g. PAUSED_WAIT_WIFI gives state 3 and reason -6.
                switch (res) {
                    case SUCCESS:
                        if (mReturnInfo != null) {
                            mReturnInfo.state = DownloadState.DOWNLOAD_STATE_FINISHED;
                        }
                        break;
                    case FAILED:
                        if (mReturnInfo != null) {
                            mReturnInfo.state = DownloadState.DOWNLOAD_STATE_FAILED;
                            mReturnInfo.reason = -1;
                            mReturnInfo.downloadedSize = 0;
                            mDownloadTask.clean();
                        }
                        break;
                    case FAILED_FILE_DELETE:
                        if (mReturnInfo != null) {
                            mReturnInfo.state = DownloadState.DOWNLOAD_STATE_FAILED_FILE_DEL;
                            mReturnInfo.reason = -2;
                            mReturnInfo.downloadedSize = 0;
                            mDownloadTask.clean();
                        }
                        break;
                    case FAILED_NO_SPACE:
                        if (mReturnInfo != null) {
                            mReturnInfo.state = DownloadState.DOWNLOAD_STATE_FAILED_NO_SPACE;
                            mReturnInfo.reason = -3;
                            mReturnInfo.downloadedSize = 0;
                            mDownloadTask.clean();
                        }
                        break;
                    case CANCELED:
                        if (mReturnInfo != null) {
                            mReturnInfo.state = DownloadState.DOWNLOAD_STATE_CANCELED;
                            mReturnInfo.downloadedSize = 0;
                            mDownloadTask.clean();
                        }
                        
                        break;
                    case PAUSED_NETWORK_ERR:
                        if (mReturnInfo != null) {
                            mReturnInfo.state = DownloadState.DOWNLOAD_STATE_PAUSED;
                            mReturnInfo.reason = -8;
                        }
                        break;
                    case PAUSED_WAIT_NETWORK:
                        if (mReturnInfo != null) {
                            mReturnInfo.state = DownloadState.DOWNLOAD_STATE_PAUSED;
                            mReturnInfo.reason = -7;
                        }
                        break;
                    case PAUSED_WAIT_WIFI:
                        if (mReturnInfo != null) {
                            mReturnInfo.state = DownloadState.DOWNLOAD_STATE_PAUSED;
                            mReturnInfo.reason = -6;
                        }
                        break;
                    case PAUSED_AUTO_JOB:
                        if (mReturnInfo != null) {
                            mReturnInfo.state = DownloadState.DOWNLOAD_STATE_PAUSED;
                            mReturnInfo.reason = -9;
                        }
                        break;
                    case PAUSED_MANUAL:
                        if (mReturnInfo != null) {
                            mReturnInfo.state = DownloadState.DOWNLOAD_STATE_PAUSED;
                            mReturnInfo.reason = -5;
                        }
                        break;
                    default:
                        break;

                }
            } catch (InterruptedException | ExecutionException | CancellationException e) {
                OppoLog.w(TAG, "InterruptedException in startdownload " + e);
                if (mReturnInfo == null) {
                    mReturnInfo = new DownloadInfo(mStartDownloadInfo);
                }
                mReturnInfo.state = DownloadState.DOWNLOAD_STATE_FAILED;
                mReturnInfo.reason = -4;
                mReturnInfo.downloadedSize = 0;
                mDownloadTask.clean();
            } finally {
                // shutdown() lets the running task finish but rejects new submissions until the
                // next start replaces the executor.
                sExecutor.shutdown();
                // Only after a cancel does it wait, up to EXECUTOR_TIME_OUT seconds, for the task
                // thread to finish.
                if (mReturnInfo != null && (mReturnInfo.state == DownloadState.DOWNLOAD_STATE_CANCELED)) {
                    try {
                        sExecutor.awaitTermination(EXECUTOR_TIME_OUT, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                mWifiLock.release();
            }

            // Covers a completed Future whose task returned null info: the caller still receives a
            // FAILED result with reason -4.
            if (mReturnInfo == null) {
                mReturnInfo = new DownloadInfo(mStartDownloadInfo);
                mReturnInfo.state = DownloadState.DOWNLOAD_STATE_FAILED;
                mReturnInfo.reason = -4;
                mReturnInfo.downloadedSize = 0;
            }

            // A local copy, because unregisterObserver can null the field from a binder thread
            // between the check and the call.
            IProgressObserver observer = mProgressObserver;
            try {
                if (observer != null) {
                    observer.onDownloadUpdated(mReturnInfo);
                }
            } catch (RemoteException e) {
            }
            if (mAutoJobCallbacker != null) {
                try {
                    mAutoJobCallbacker.downloadingCallback(mReturnInfo);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // Cleared only after both callbacks have run, so a start() that arrives while results
            // are being reported is still refused.
            mDownloading = false;
        }
    }

    /**
     * Runs on the caller's binder thread, not the handler thread; the auto-job callback is
     * notified even when no task exists.
     */
    private void processPauseDownloadEvent(boolean isAutoJob) throws RemoteException {
        OppoLog.d(TAG, "processPauseDownloadEvent");
        if (mDownloadTask != null) {
            mDownloadTask.pause(isAutoJob);
        }

        if (mAutoJobCallbacker != null) {
            mAutoJobCallbacker.pauseCallback();
        }
    }

    private void processCancelDownloadEvent() throws RemoteException {
        OppoLog.d(TAG, "processCancelDownloadEvent");
        if (mDownloadTask != null) {
            mDownloadTask.cancel();
        }
        
        // With no download running, cancel calls clean() on the last task directly; during a
        // download, clean() runs in processStartDownloadEvent once the Future returns CANCELED.
        if (mDownloading == false && mDownloadTask != null) {
            mDownloadTask.clean();
        }

        if (mAutoJobCallbacker != null) {
            mAutoJobCallbacker.cancelCallback();
        }
    }
    
    final class DownloadStub extends IDownloadStub.Stub {

        @Override
        public void start(DownloadInfo info) throws RemoteException {
            OppoLog.d(TAG, "DownloadStub start");
            // A null info is ignored; the real work is posted to the handler so this binder call
            // returns at once.
            if (info == null) {
                return;
            } else if (mDownloading) {
                OppoLog.w(TAG, "already downloading!! do not accept new request!!!!");
            } else {
                Message msg = mHandler.obtainMessage(MSG_START);
                msg.obj = info;
                mHandler.sendMessage(msg);
            }
        }

        @Override
        public void pauseDueToJob() throws RemoteException {
            OppoLog.d(TAG, "DownloadStub pause due to auto job!");
            if (mDownloading == false) {
                OppoLog.w(TAG, "not downloading, can't pause!");
            } else {
                // Passes true so DownloadTask.pause receives the auto-job flag; pause() below
                // passes false.
                processPauseDownloadEvent(true);
            }
        }

        @Override
        public void pause() throws RemoteException {
            OppoLog.d(TAG, "DownloadStub pause not due to auto job");
            if (mDownloading == false) {
                OppoLog.w(TAG, "not downloading, can't pause!");
            } else {
                processPauseDownloadEvent(false);
            }
        }

        @Override
        public void cancel() throws RemoteException {
            OppoLog.d(TAG, "DownloadStub cancel");
            processCancelDownloadEvent();
        }

        @Override
        public void registerObserver(String key, IProgressObserver observer) throws RemoteException {
            OppoLog.d(TAG, "registerObserver " + " key = " + key);
            // Holds a single observer: a new registration replaces the previous one, and the key
            // is only logged.
            mProgressObserver = observer;
        }

        @Override
        public void registerAutoCallback(String key, IAutoJobCallback callback)
                throws RemoteException {
            OppoLog.d(TAG, "registerAutoCallback");
            mAutoJobCallbacker = callback;
        }

        @Override
        public void unregisterObserver(String key) throws RemoteException {
            OppoLog.d(TAG, "unregisterObserver key = " + key);
            // Clears whatever observer is set, whatever the key; a start handled later is then
            // dropped until another observer registers.
            mProgressObserver = null;
        }

        @Override
        public void unregisterAutoCallback(String key) throws RemoteException {
            OppoLog.d(TAG, "unregisterAutoCallback");
            // Removes the callback whatever the key; results and pause and cancel notices then go
            // only to the observer.
            mAutoJobCallbacker = null;
        }

        @Override
        public boolean isDownloading() throws RemoteException {
            return mDownloading;
        }

        @Override
        public int getState() throws RemoteException {
            // FIXME : not usefull
            return 0;
        }

    }

    /**
     * Bound to mDownloadLooper, so each message is handled in turn on mThread; only MSG_START is
     * acted on.
     */
    class DownloadHandler extends Handler {
        
        public DownloadHandler(Looper l) {
            super(l);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_START) {
                DownloadInfo info = (DownloadInfo) msg.obj;
                if (info != null) {
                    CompabilityUtil.setCompabilitySearchAlarm(mContext,0);
                    processStartDownloadEvent(info);
                }
            }
        }
    }
}
