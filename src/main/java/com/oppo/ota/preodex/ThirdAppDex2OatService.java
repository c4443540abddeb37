/*
 * A started service that handles two requests for third-party apps: compile them ahead of time
 * with dex2oat, or delete their odex files. When the platform reports the job-scheduler feature,
 * compilation is handed to OdexJobService through OTAStrategy. Otherwise this service does the
 * work itself. mMonitorDex2OatHandler, created with the no-argument Handler constructor, runs on
 * the looper of the thread that constructs the service and gathers the inputs. Dex2OatHandler, on
 * a background HandlerThread, then runs the commands or the deletions. mIsDex2OatRunning blocks a
 * second request while one is active, and a partial wake lock is held from acceptance until a
 * finish path, which broadcasts a type code and kills the process.
 */
package com.oppo.ota.preodex;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;

import com.oppo.ota.db.SharedPrefHelper;
import com.oppo.ota.strategy.OTAStrategy;
import com.oppo.ota.util.CommonUtil;
import com.oppo.ota.util.FileManager;
import com.oppo.ota.util.OppoLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ThirdAppDex2OatService extends Service {
	private static final String TAG = "ThirdAppDex2OatService";
	
	/**
	 * Battery percentage below which isPowerLow reports low power, as long as the battery is
	 * neither charging nor full.
	 */
	public static final int DEFAULT_BATTERY_LOW_LEVEL = 20;
	/**
	 * Milliseconds to pause between starting OdexJobService with the version and scheduling the
	 * job.
	 */
	private static final int THREAD_SLEEP_TIME = 1000;
	private static final int THIRD_APP_DEX2OAT_WAIT_TIME = 200;
	
	public static final String ACTION_REMOVE_THIRD_APP_ODEX = "com.oppo.ota.intent.action.REMOVE_THIRD_APP_ODEX";
	public static final String ACTION_THIRD_APP_DEX2OAT = "com.oppo.ota.intent.action.THIRD_APP_DEX2OAT_SERVICE";
	public static final String ACTION_DEX2OAT_FINISH = "com.oppo.ota.intent.action.DEX2OAT_FINISH";
    public static final String FORCE_DELETE = "force_delete";
	public static final String DEX2OAT_TYPE = "dex2oat_type";
	/**
	 * Type codes sent in the finish broadcast: 1 when compilation ends, 2 when removal ends.
	 */
	private static final int DEX2OAT_FINISH = 1;
	private static final int REMOVE_FINISH = 2;
	/**
	 * Codes 1001 and 1002 go to mMonitorDex2OatHandler; codes 2001 and 2002 go to Dex2OatHandler
	 * on the worker thread.
	 */
	public static final int MSG_COLLECT_THIRDAPP_INFO = 1001;
	public static final int MSG_COLLECT_THIRDAPP_ODEX_PATH = 1002;
	public static final int MSG_EXEC_THIRDAPP_OAT = 2001;
	public static final int MSG_EXEC_REMOVE_ODEX = 2002;
	
	private Context mContext;
	private Dex2OatHandler mDex2OatHandler;
	private final HandlerThread mDex2oatWorkThread = new HandlerThread(TAG,Process.THREAD_PRIORITY_BACKGROUND);
	private PowerManager mPowerManager = null;
	private PowerManager.WakeLock mLock = null;
	private ArrayList<ThirdAppInfo> mDex2OatInfoList = new ArrayList<ThirdAppInfo>();
	private ArrayList<String> mThirdAppOdexPath = new ArrayList<String>();
	/**
	 * Set only when this service does the work itself, and cleared on each failure or finish path;
	 * it guards both the compile and the remove actions.
	 */
	private boolean mIsDex2OatRunning = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		mContext = getApplicationContext();
        
		mDex2oatWorkThread.start();
		mDex2OatHandler = new Dex2OatHandler(mDex2oatWorkThread.getLooper(), this);

  	   	mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
  	   	mLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ThirdAppDex2Oat");
  	   	// Not reference-counted, so a single release undoes any number of acquire calls.
  	   	mLock.setReferenceCounted(false);
		
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if(null == intent) {
			return START_NOT_STICKY;
		}
		
		final String action = intent.getAction();
		OppoLog.i(TAG, "ThirdAppDex2Oat onStartCommand action = " + action);
		String version = intent.getStringExtra("odex_ota_version");
		if(null == action){
			return START_NOT_STICKY;
		}

		if(action.equals(ACTION_THIRD_APP_DEX2OAT)){
			// The job-scheduler path never sets this flag, so only a local compile or removal run
			// blocks the request.
			if(mIsDex2OatRunning){
				OppoLog.i(TAG, "old dex2OatRunning running, return!");
				return START_NOT_STICKY;
			}
			
			File file_arm = new File(Odex2OtaUtil.SYSTEM_BOOT_ARM_PATH);
			File file_arm64 = new File(Odex2OtaUtil.SYSTEM_BOOT_ARM64_PATH);
			File file_boot = new File(Odex2OtaUtil.SYSTEM_BOOT_OAT_PATH);
			File file_boot64 = new File(Odex2OtaUtil.SYSTEM_BOOT_OAT64_PATH);

			// All four system boot image files must exist, or no compilation is attempted.
			if(!file_arm.exists() || !file_arm64.exists() || !file_boot.exists() || !file_boot64.exists()){
				OppoLog.i(TAG, "system boot image file not exist, do not odex!!!");
				return START_NOT_STICKY;
			}

			//judge the platform whether have odex feature
            PackageManager pm = mContext.getPackageManager();
            if (pm.hasSystemFeature("oppo.jobscheduler.support")) {
                OppoLog.d(TAG, "the platform have odex feature, schedule odex job!");
				//start the odex job service with the ota version
				OTAStrategy.startOdexJobService(mContext, version);
                try {
                    // Blocks the calling thread for about one second between the two calls; an
                    // interrupt only prints the stack trace, and the job is still scheduled.
                    Thread.sleep(THREAD_SLEEP_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
				//schedule the odex job
				OTAStrategy.schedulePreOdexJob(OdexJobService.THIRD_APP_ODEX_ID, mContext);
            } else {
                OppoLog.d(TAG, "the platform don`t have odex feature, do origin plan!");

				// The wake lock and the flag are set before posting the collect step, and they are
				// released by a failed collection or a finish broadcast.
				mLock.acquire();
				mIsDex2OatRunning = true;
				Odex2OtaUtil.writeTheOdexOtaVersion(mContext, version);  

                // init the odex special list
                Odex2OtaUtil.initOdexSpeciaList(mContext);
				
				mMonitorDex2OatHandler.sendEmptyMessage(MSG_COLLECT_THIRDAPP_INFO);
            }
			
			return START_NOT_STICKY;
		} else if(action.equals(ACTION_REMOVE_THIRD_APP_ODEX)){
			if(mIsDex2OatRunning){
				OppoLog.i(TAG, "Dex2OatRunning running, return!");
				return START_NOT_STICKY;
			}
			
			// Deletion goes ahead if it is forced or no version is stored, or if the intent
			// version is null or "delete", or if it differs from the stored one. Example: stored
			// "V1" with intent "V1" returns; intent "V2" deletes.
			final boolean force = intent.getBooleanExtra(FORCE_DELETE, false);

			String ota_version = SharedPrefHelper.getHelper().getDefaultSharedPref().readString("odex_ota_version");

            //if it`s for forced delete or no version is recorded, go on
			if (force || "".equals(ota_version)) {
				mLock.acquire();
				mIsDex2OatRunning = true;
				mMonitorDex2OatHandler.sendEmptyMessage(MSG_COLLECT_THIRDAPP_ODEX_PATH);
				return START_NOT_STICKY;
			}

            //if not , see if the ota version has changed, if do, go on, if not, return
			if ((null == version) || version.equals("delete")) {
				mLock.acquire();
				mIsDex2OatRunning = true;
				mMonitorDex2OatHandler.sendEmptyMessage(MSG_COLLECT_THIRDAPP_ODEX_PATH);
				return START_NOT_STICKY;
			}
			
			if(ota_version.equals(version)){
				OppoLog.i(TAG, "Ota version no change, return!");
				return START_NOT_STICKY;
			}
			
			mLock.acquire();
			mIsDex2OatRunning = true;
			mMonitorDex2OatHandler.sendEmptyMessage(MSG_COLLECT_THIRDAPP_ODEX_PATH);
		}
		
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		OppoLog.i(TAG, "ThirdAppDex2Oat.onDestroy");
		if((null != mLock) && mLock.isHeld()){
			mLock.release();
		}
		mDex2oatWorkThread.quit();
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Collects the inputs on the service's construction thread, then hands the heavy work to
	 * Dex2OatHandler.
	 */
	private final Handler mMonitorDex2OatHandler = 
		new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				switch(msg.what){
					case MSG_COLLECT_THIRDAPP_INFO:

						// A failed collection clears the flag and releases the lock without a
						// broadcast, and the process stays alive.
						if (Odex2OtaUtil.collectThirdAppInfo(mContext, mDex2OatInfoList)){
							mDex2OatHandler.sendEmptyMessage(MSG_EXEC_THIRDAPP_OAT);
						}else{
							mIsDex2OatRunning = false;
							if((null != mLock) && mLock.isHeld()){
								mLock.release();
							}
						}
						
					break;

					case MSG_COLLECT_THIRDAPP_ODEX_PATH:

						// The recorded OTA version is cleared once paths are collected, before any
						// file is deleted.
						if(collectThirdAppOdexPath()){
                            SharedPrefHelper.getHelper().getDefaultSharedPref().remove("odex_ota_version");
							mDex2OatHandler.sendEmptyMessage(MSG_EXEC_REMOVE_ODEX);
						}else{
							mIsDex2OatRunning = false;
							if((null != mLock) && mLock.isHeld()){
								mLock.release();
							}
						}
						
					break;

					default:
					break;
				}
			}
		};
	
	/**
	 * Weakly holds the service; if it is gone, the message is logged and ignored.
	 */
	private static class Dex2OatHandler extends Handler {
		private WeakReference<ThirdAppDex2OatService> mDex2oatService = null;
		public Dex2OatHandler(Looper p_looper, ThirdAppDex2OatService service) {
			super(p_looper);
			mDex2oatService = new WeakReference<ThirdAppDex2OatService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			int msgCode = msg.what;
			ThirdAppDex2OatService thirdAppDex2OatService = mDex2oatService.get();
            if(null == thirdAppDex2OatService){
                OppoLog.d(TAG,"thirdAppDex2OatService instance is null, do nothing!");
                return;
            }

			
			switch(msgCode){
				case MSG_EXEC_THIRDAPP_OAT:
					// An empty list, whether collection added nothing or every app is done, leads
					// to the finish broadcast, which ends the process.
					if ((null != thirdAppDex2OatService.mDex2OatInfoList)
							&& (thirdAppDex2OatService.mDex2OatInfoList.size() > 0)) {
							thirdAppDex2OatService.performThirdAppDex2Oat();
					} else {
						thirdAppDex2OatService.mIsDex2OatRunning = false;
						thirdAppDex2OatService.sendFinishBroadCast(DEX2OAT_FINISH);
					}
				break;

				case MSG_EXEC_REMOVE_ODEX:
					if((null != thirdAppDex2OatService.mThirdAppOdexPath) 
						   && (thirdAppDex2OatService.mThirdAppOdexPath.size() > 0)){
						thirdAppDex2OatService.performRemoveThirdAppOdex();
					} else {
						thirdAppDex2OatService.sendFinishBroadCast(REMOVE_FINISH);
						thirdAppDex2OatService.mIsDex2OatRunning = false;
					}
				break;

				default:
				break;
			}
		}
	}

	/**
	 * Sends the broadcast to the com.oppo.ota package, releases the wake lock, then kills this
	 * process. onDestroy therefore does not run, and all in-memory state, including the running
	 * flag, ends with it.
	 */
	private void sendFinishBroadCast (int dex2oatType) {
		OppoLog.i(TAG, "sendFinishBroadCast typeVal : " + dex2oatType);
		Intent intent = new Intent(ACTION_DEX2OAT_FINISH);
		intent.setPackage("com.oppo.ota");
		intent.putExtra(DEX2OAT_TYPE, dex2oatType);
		mContext.sendBroadcast(intent);
		releasePowerWakeLock();
		Process.killProcess(Process.myPid());
	}

	private void releasePowerWakeLock(){
		if((null != mLock) && mLock.isHeld()){
			mLock.release();
		}
	}

	/**
	 * Deletes every collected path that exists in one pass on the worker thread and skips missing
	 * ones, then finishes with REMOVE_FINISH.
	 */
	private void performRemoveThirdAppOdex(){
		File file = null;
		for(String path : mThirdAppOdexPath){
			file = new File(path);
			if (file.exists()) {
				OppoLog.i(TAG, "delete odex file: " + file);
				delete(file);
			} else {
				continue;
			}
		}
		mIsDex2OatRunning = false;
		sendFinishBroadCast(REMOVE_FINISH);
	}

	/**
	 * Deletes depth-first: children go before their directory, so the directory is empty when its
	 * own delete runs. Failures are logged, not thrown, and a path that is neither a file nor a
	 * directory is ignored.
	 */
	private void delete(File f) {
		if (f.isFile()) {
			if (!f.delete()) {
				OppoLog.w(TAG, f.getName()+ " delete failed!");
			}
			return;
		} else if (f.isDirectory()) {
			File[] files = f.listFiles();

			if (null == files || files.length == 0) {
				if (!f.delete()) {
					OppoLog.w(TAG, f.getName()+ " delete failed!");
				}
				return;
			}

			for (int i = 0; i < files.length; i++) {
				delete(files[i]);
			}
			if (!f.delete()) {
				OppoLog.w(TAG, f.getName()+ " delete failed!");
			}
		}
	}
	
	/**
	 * Unlike the job service, this has no running check; the chain continues until the list is
	 * empty or resources run low.
	 */
	private void sendOptMessage() {
        Message msg = mDex2OatHandler.obtainMessage(MSG_EXEC_THIRDAPP_OAT);
        mDex2OatHandler.sendMessageDelayed(msg, THIRD_APP_DEX2OAT_WAIT_TIME);
    }

	/**
	 * The caller has checked that the list is not empty. Each call compiles and removes one entry;
	 * low space or low power drops the head entry and finishes the whole run.
	 */
	private void performThirdAppDex2Oat(){
		ThirdAppInfo thirdInfo = mDex2OatInfoList.get(0);
		if((null != thirdInfo) && (null != thirdInfo.mDex2oatCmd)){
			if ((FileManager.getAvailableSize(Environment.getDataDirectory().toString()) < (CommonUtil.getOtaOdexSpace(mContext))) || isPowerLow(mContext)) {
				OppoLog.i(TAG,
						"app not running dexopt on remaining apps due to low space or low power");
				mDex2OatInfoList.remove(0);
				mIsDex2OatRunning = false;
				sendFinishBroadCast(DEX2OAT_FINISH);
				return;
			}
			try {
				OppoLog.i(TAG, "run app:" + thirdInfo.mDexFile);
				if (CommonUtil.isScreenOn(mContext)) {
					// Appends the thread count to the stored command: two threads with the screen
					// on, four with it off. The entry is removed afterwards, so the flag is
					// appended only once.
					thirdInfo.mDex2oatCmd += " -j2";
				} else {
					thirdInfo.mDex2oatCmd += " -j4";
				}
				OppoLog.i(TAG, "cmd: " + thirdInfo.mDex2oatCmd);
				OppoLog.i(TAG, "dex2oat exit: " + Odex2OtaUtil.runAndWait(thirdInfo.mDex2oatCmd));
			}catch(Exception e){
				OppoLog.i(TAG, "performThirdAppDex2Oat" + " Exception: " + e);
			}
			// Runs after every attempt, whatever the exit code and even after an exception.
			modifyAppFileTime(thirdInfo);
			mDex2OatInfoList.remove(0);
			sendOptMessage();
		}else{
			OppoLog.i(TAG, "thirdInfo is null!"); 
			// The delayed message is handled on this same thread 200 ms later, so the removal
			// below still comes first.
			sendOptMessage();
			mDex2OatInfoList.remove(0);
		}
	}

	/**
	 * Sets the modification time of the directory that contains mDexFile to the recorded time.
	 * Example: "/a/b/base.apk" updates "/a/b".
	 */
	private void modifyAppFileTime(ThirdAppInfo app) {
		String appPath = app.mDexFile;
		String apk = appPath.substring(0, appPath.lastIndexOf("/"));
		File f = new File(apk);
		if (!f.exists()) {
			return;
		} else {
			OppoLog.i(TAG, "modify app " + appPath + " time : " + app.lastModidyTime);
			if (!f.setLastModified(app.lastModidyTime)) {
				OppoLog.w(TAG, "modifyAppFileTime setLastModified failed!");
			}
		}
	}

	/**
	 * Treats each entry under sDataAppLocation, minus its last two characters, as a package name.
	 * Example: "com.example.app-1" gives "com.example.app". Paths are kept only for installed
	 * non-system apps. Returns true whenever the directory has at least one entry, even if no path
	 * was added.
	 */
	private boolean collectThirdAppOdexPath(){
		File files = new File(Odex2OtaUtil.sDataAppLocation);
		if (!files.exists()) {
			OppoLog.i(TAG, "data app file not exist: " + Odex2OtaUtil.sDataAppLocation);
			return false;
		}
		String[] filelist = files.list();
		if ((null != filelist) && (filelist.length > 0)) {
			for (String file : filelist) {
				String appPkg = file.substring(0, file.length() - 2);
				OppoLog.i(TAG, "collectThirdAppOdexPath appPkg = " + appPkg);
				ApplicationInfo appInfo = getInstalledPkgInfo(mContext, appPkg);
				if ((null != appInfo) && ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)) {

					String apkPath = appInfo.getBaseCodePath();
                    String cpuabi = appInfo.primaryCpuAbi;
					String dexcpu = null;
					// A null ABI, or one containing "64" such as "arm64-v8a", gives arm64;
					// "armeabi-v7a" gives arm.
					if ((null == cpuabi) || cpuabi.contains("64")) {
						dexcpu = "arm64";
					} else {
						dexcpu = "arm";
					}

					// Example: base code path "/x/y/base.apk" gives "/x/y/arm64/base.odex" for a
					// 64-bit app.
					String apk = apkPath.substring(0, apkPath.lastIndexOf("/"));
					String odexPath = "";
					if (dexcpu.equals("arm")){
						odexPath = apk + File.separator + "arm" + File.separator + "base.odex";
					}else{
						odexPath = apk + File.separator + "arm64" + File.separator + "base.odex";
					}
					
					if(null == mThirdAppOdexPath){
						mThirdAppOdexPath = new ArrayList<String>();
					}
					OppoLog.i(TAG, "collect App Path = " + odexPath);
					mThirdAppOdexPath.add(odexPath);
				}
			}
			
			return true;
		}else{
			OppoLog.i(TAG, "get data app file exception!");
			return false;
		}
	}
	
	/**
	 * Returns null for a name that is not installed, after logging the NameNotFoundException.
	 */
	private ApplicationInfo getInstalledPkgInfo(Context context,String pkgName) {

		PackageManager manager = context.getPackageManager();
		ApplicationInfo appInfo = null;

		// get the installed pkgInfo
		try {
			appInfo = manager.getApplicationInfo(pkgName,
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			OppoLog.i(TAG, "getInstalledPkgInfo NameNotFoundException: " + e);
		}

		if(null != appInfo){
            return appInfo;
        }else{
            return null;
        }
    }

	/**
	 * Example: level 15 and discharging gives true; level 15 and charging gives false; level 20
	 * gives false because the test is strictly below the threshold.
	 */
	public static boolean isPowerLow(Context context){
		 return (getBatteryLevel(context) < DEFAULT_BATTERY_LOW_LEVEL) && ! isBatteryChargingOrFull(context);
     }
	
	/**
	 * Reads the sticky ACTION_BATTERY_CHANGED intent; registerReceiver with a null receiver
	 * registers nothing and only returns that intent.
	 */
	private static int getBatteryLevel(Context context){
		 Intent batteryIntent = context
 				.getApplicationContext()
	 			.registerReceiver(
 						null,
 						new IntentFilter(
	 							Intent.ACTION_BATTERY_CHANGED));
 		
 		// With no sticky intent the level is 0, which isPowerLow treats as low unless the battery
 		// is charging or full.
 		return batteryIntent != null ? batteryIntent.getIntExtra(
	 				BatteryManager.EXTRA_LEVEL, 0) : 0;
	 }

 	private static boolean isBatteryChargingOrFull(Context context){
 		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
 		Intent batteryStatus = context.getApplicationContext().registerReceiver(null, ifilter);
 		int status = (batteryStatus != null)?  
	 			batteryStatus.getIntExtra (BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN):BatteryManager.BATTERY_STATUS_UNKNOWN;
		 // With no sticky intent the status is unknown, which counts as neither charging nor full.
		 return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;	
	 }
	
}
