/*
 * Runs dex2oat for third-party apps as a scheduled job, in stages on a background HandlerThread.
 * The stage to run next is kept in mJobProcess. onStartJob posts that stage, so a job that is
 * stopped and started again while this service instance lives picks up where it left off. The
 * stages are: write the OTA version taken from the last start intent, fill mDex2OatInfoList, then
 * run one app's command per execute message with 200 ms between them. sendFinishBroadCast resets
 * the stage to prepare and ends the job without rescheduling. onStopJob clears mIsNewDexRunning,
 * which stops the chain of execute messages at the next sendOptMessage.
 */
package com.oppo.ota.preodex;

import android.app.Service;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.oppo.ota.util.CommonUtil;
import com.oppo.ota.util.FileManager;
import com.oppo.ota.util.OppoLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class OdexJobService extends JobService{

    private static final String TAG = "OdexJobService";

    /**
     * These message codes also serve as the stage markers kept in mJobProcess, so onStartJob can
     * post whichever one is stored.
     */
    public static final int MSG_PREPARE_BEFORE_OEDX = 1000;
    public static final int MSG_COLLECT_THIRDAPP_INFO = 1001;
    public static final int MSG_EXEC_THIRDAPP_OAT = 1002;
    /**
     * Delay in milliseconds between the end of one app's dex2oat run and the next execute message.
     */
    private static final int THIRD_APP_DEX2OAT_WAIT_TIME = 200;
    /**
     * Only a job with this id starts the work; for any other id onStartJob just logs and returns
     * true.
     */
    public static final int THIRD_APP_ODEX_ID = 2002100;

	public static final String ACTION_DEX2OAT_FINISH = "com.oppo.ota.intent.action.DEX2OAT_FINISH";
	public static final String DEX2OAT_TYPE = "dex2oat_type";
	private static final int DEX2OAT_FINISH = 1;

    /**
     * Set in onStartJob and cleared by onStopJob and every finish path; sendOptMessage reads it to
     * decide whether to queue the next app.
     */
    private volatile Boolean mIsNewDexRunning = false;
    private JobParameters mJobParams = null;
    private HandlerThread mOdexJobThread = null;
    private Handler mOdexJobHandler = null;
    private String mUpdateVersion = null;
    private ArrayList<ThirdAppInfo> mDex2OatInfoList = null;
    /**
     * Updated before each hand-off between stages, so a restart re-posts the stage that was about
     * to run rather than starting over.
     */
    private volatile int mJobProcess = MSG_PREPARE_BEFORE_OEDX;

    /**
     * Holds the service only through a weak reference, so queued messages do not keep it
     * reachable; if it has been collected, each message is logged and dropped.
     */
    static class OdexJobHandler extends Handler {

        private WeakReference<OdexJobService> mWeaks = null;

        public OdexJobHandler(Looper looper, OdexJobService service) {
            super(looper);
            mWeaks = new WeakReference<OdexJobService>(service);
        }

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            int msgCode = msg.what;
            OdexJobService service = mWeaks.get();
            if (null == service) {
                OppoLog.d(TAG, "service is null!");
                return;
            }

            switch (msgCode) {
                case MSG_PREPARE_BEFORE_OEDX:
                    service.prepareBeforeOdex();
                    break;

                case MSG_COLLECT_THIRDAPP_INFO:
                    OppoLog.d(TAG, "collect third app info!");
                    // onCreate already creates the list; this covers a null list so that
                    // collectThirdAppInfo always gets a list to fill.
                    if (null == service.mDex2OatInfoList) {
                        service.mDex2OatInfoList = new ArrayList<>();
                    }
                    // If collection succeeds, moves on to the execute stage. If it fails, clears
                    // the running flag, resets the stage and ends the job with no reschedule and
                    // no broadcast.
                    if (Odex2OtaUtil.collectThirdAppInfo(service, service.mDex2OatInfoList)) {
                        service.mOdexJobHandler.sendEmptyMessage(MSG_EXEC_THIRDAPP_OAT);
                        service.mJobProcess = MSG_EXEC_THIRDAPP_OAT;
                    } else {
                        service.mIsNewDexRunning = false;
                        service.mJobProcess = MSG_PREPARE_BEFORE_OEDX;
                        service.jobFinished(service.mJobParams, false);
                    }
                    break;

                case MSG_EXEC_THIRDAPP_OAT:
                    OppoLog.d(TAG, "exec third app oat!");
                    // An empty list means every app has been handled or none was collected; the
                    // finish broadcast also ends the job.
                    if (null == service.mDex2OatInfoList || service.mDex2OatInfoList.size() <= 0) {
                        OppoLog.d(TAG, "oat list is empty!");
                        service.sendFinishBroadCast(DEX2OAT_FINISH);
                        break;
                    }

                     service.performThirdAppDex2Oat(service.mDex2OatInfoList, service);
             
                    break;

            }

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        OppoLog.d(TAG, "onCreate");
        mDex2OatInfoList = new ArrayList<ThirdAppInfo>();
        mJobProcess = MSG_PREPARE_BEFORE_OEDX;
        // All stage work runs on this background-priority thread and stays off the main thread.
        mOdexJobThread = new HandlerThread("OdexJobThread", Process.THREAD_PRIORITY_BACKGROUND);
        mOdexJobThread.start();
        mOdexJobHandler = new OdexJobHandler(mOdexJobThread.getLooper(), this);
        Odex2OtaUtil.initOdexSpeciaList(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        OppoLog.d(TAG, "onDestroy");
        if (null != mOdexJobThread) {
            // quit() discards messages still queued, so a pending delayed execute message is
            // dropped when the service is destroyed.
            mOdexJobThread.quit();
        }
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(null == intent) {
            return Service.START_NOT_STICKY;
        }

		// Stored for prepareBeforeOdex, which writes it later; a start intent without this extra
		// overwrites the field with null.
		String action = intent.getStringExtra("odex_ota_version");
		mUpdateVersion = action;
		if(!TextUtils.isEmpty(action)) {
			OppoLog.i(TAG, "the version from the intent is: " + action);
		}
		
		return Service.START_NOT_STICKY;
	}
	
    @Override
    public boolean onStartJob(JobParameters params) {
        OppoLog.d(TAG, "onStartJob");
        mJobParams = params;

        mIsNewDexRunning = false;

        if (THIRD_APP_ODEX_ID == mJobParams.getJobId()) {
            OppoLog.d(TAG, "the odex operation begin from the point: " + mJobProcess);
            mIsNewDexRunning = true;
            // Posts the saved stage, which is MSG_PREPARE_BEFORE_OEDX on the first run or after a
            // finish.
            mOdexJobHandler.sendEmptyMessage(mJobProcess);
        } else {
            OppoLog.d(TAG, "jobId is wrong!");
        }

        // Returning true tells the scheduler the work goes on asynchronously; the job ends only
        // when jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        OppoLog.d(TAG, "onStopJob");
        // A dex2oat command that is already running is not interrupted; only the next delayed step
        // is suppressed. Returning true asks the scheduler to reschedule, and mJobProcess still
        // holds the execute stage, so the remaining list carries on.
        mIsNewDexRunning = false;
        return true;
    }

    /**
     * Runs first and only once per cycle: it records the version, then advances the stored stage
     * to collection.
     */
    private void prepareBeforeOdex() {
        OppoLog.d(TAG, "prepareBeforeOdex");
        Odex2OtaUtil.writeTheOdexOtaVersion(this, mUpdateVersion);
        mOdexJobHandler.sendEmptyMessage(MSG_COLLECT_THIRDAPP_INFO);
        mJobProcess = MSG_COLLECT_THIRDAPP_INFO;
    }

    // perform third app odex operation
    private void performThirdAppDex2Oat(ArrayList<ThirdAppInfo> dex2OatInfo, Context ctx) {

        // Handles only the head entry, removing it on every path. Example: with 3 entries, three
        // execute messages each run one app, and the fourth finds the list empty in the handler
        // and finishes.
        if (dex2OatInfo.size() == 0) {
            OppoLog.d(TAG, "the size is over! odex need finish!");
            sendFinishBroadCast(DEX2OAT_FINISH);
            return;
        }

        ThirdAppInfo thirdInfo = dex2OatInfo.get(0);
        if((null != thirdInfo) && (null != thirdInfo.mDex2oatCmd)){
			// When CommonUtil reports that OTA odex is turned off, the head entry is dropped and
			// the whole job finishes.
			if (CommonUtil.isOtaCloseOdex(OdexJobService.this)) {
				dex2OatInfo.remove(0);
				sendFinishBroadCast(DEX2OAT_FINISH);
				return;		
			}
            // Free space on the data partition below the space CommonUtil requires, or low power,
            // ends the whole job.
            if ((FileManager.getAvailableSize(Environment.getDataDirectory().toString()) < (CommonUtil.getOtaOdexSpace(ctx))) || CommonUtil.isPowerLow(OdexJobService.this)) {
                OppoLog.i(TAG,
                        "app not running dexopt on remaining apps due to low space or low power");
				dex2OatInfo.remove(0);
				sendFinishBroadCast(DEX2OAT_FINISH);
                return;
            }
            try {
                OppoLog.i(TAG, "run app:" + thirdInfo.mDexFile);
                // Uses two dex2oat threads while the screen is on and four when it is off. The
                // flag is appended to the stored command, which is safe here because the entry is
                // removed right after.
                if (CommonUtil.isScreenOn(OdexJobService.this)) {
                    thirdInfo.mDex2oatCmd += " -j2";
                } else {
                    thirdInfo.mDex2oatCmd += " -j4";
                }
                OppoLog.i(TAG, "cmd: " + thirdInfo.mDex2oatCmd);
                // runAndWait blocks this handler thread until dex2oat exits; any exception is
                // logged and the loop still moves on to the next app.
                OppoLog.i(TAG, "dex2oat exit: " + Odex2OtaUtil.runAndWait(thirdInfo.mDex2oatCmd));
            }catch(Exception e){
                OppoLog.i(TAG, "performThirdAppDex2Oat" + " Exception: " + e);
            }
            dex2OatInfo.remove(0);
			sendOptMessage();
        }else{
			OppoLog.i(TAG, "thirdInfo is null!"); 
			// The next message is queued before removal, but it is delivered 200 ms later on this
			// same thread, so the removal always comes first.
			sendOptMessage();
			dex2OatInfo.remove(0);
		}
    }

	/**
	 * The broadcast is limited to the com.oppo.ota package. It then resets the running flag and
	 * the stage and calls jobFinished with no reschedule.
	 */
	private void sendFinishBroadCast (int dex2oatType) {
		OppoLog.i(TAG, "sendFinishBroadCast typeVal : " + dex2oatType);
		Intent intent = new Intent(ACTION_DEX2OAT_FINISH);
		intent.setPackage("com.oppo.ota");
		intent.putExtra(DEX2OAT_TYPE, dex2oatType);
		sendBroadcast(intent);
		mIsNewDexRunning = false;
		mJobProcess = MSG_PREPARE_BEFORE_OEDX;
		jobFinished(mJobParams, false);
	}
    
    /**
     * When the job was stopped, the chain ends here and mJobProcess stays at the execute stage for
     * the next start.
     */
    private void sendOptMessage() {
        if (!mIsNewDexRunning) {
            OppoLog.d(TAG, "odex job thread quit!");
            return;
        }

        Message msg = mOdexJobHandler.obtainMessage(MSG_EXEC_THIRDAPP_OAT);
        mOdexJobHandler.sendMessageDelayed(msg, THIRD_APP_DEX2OAT_WAIT_TIME);
    }
}
