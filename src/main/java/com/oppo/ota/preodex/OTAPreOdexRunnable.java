/*
 * Runs one pre-odex attempt for a downloaded update under a partial wake lock. Checks run in a
 * fixed order: root, package record, patch file, odex switch, free space on the data partition, a
 * shortcut for status 1001, and the package checksum. After these it copies the boot framework
 * files out of the package and starts the third-party dex2oat service. Every failure path records
 * a reason with OtaStateTracker, and most also post message 5002 to the caller's handler. Each
 * exit releases the wake lock, and when the package is an encrypted repack it also deletes the
 * decrypted "_repack.zip" beside it.
 */
package com.oppo.ota.preodex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.oppo.ota.db.AbstractSharePref;
import com.oppo.ota.db.DbHelper;
import com.oppo.ota.db.SharedPrefHelper;
import com.oppo.ota.install.PackageInstallInfo;
import com.oppo.ota.otaTracker.OtaStateTracker;
import com.oppo.ota.strategy.OTAStrategy;
import com.oppo.ota.util.CommonUtil;
import com.oppo.ota.util.FileManager;
import com.oppo.ota.util.OppoLog;

import java.io.File;

public class OTAPreOdexRunnable implements Runnable {
	private static final String TAG = "OTAPreOdexRunnable";
	/**
	 * Set only inside run and cleared on each release, so a second run on the same instance
	 * acquires a fresh lock.
	 */
	private PowerManager.WakeLock mWakelock = null;
	private Context mContext;
	private Handler mHandler;
	/**
	 * Largest stored launch count that still lets startGenerateOdexServcie start the service; see
	 * that method for the count it allows.
	 */
	private static final int THIRD_APP_DEX2OAT_TIME_THRESHOLD = 3;
	private OtaStateTracker mTacker = null;
	public OTAPreOdexRunnable(Context c, Handler h) {
		mContext = c;
		mHandler = h;
		mTacker = OtaStateTracker.getInstance(mContext);
	}

	@Override
	public void run() {
		OppoLog.d(TAG, "start OTAPreOdexRunnable run...");

		if (mWakelock == null) {
			PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			mWakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			mWakelock.acquire();
		}
		// A rooted device clears the downloaded flag, so the update is not treated as ready. No
		// failure message is sent to the handler on this path.
		if (CommonUtil.hasRooted()) {
			OppoLog.i(TAG, "ota rooted, stop PreOdex");
			CommonUtil.setDownloadedFlag(false, mContext);
			mTacker.recordOtaStateInSp("patch_finish_no_odex", "start_odex_but_root");
			if (mWakelock != null) {
				mWakelock.release();
				mWakelock = null;
			}
			return;
		}

		Dex2OatInfo info = DbHelper.getDex2OatInfo(mContext);
		// A missing name or patch path counts like a missing file: the database record and the OTA
		// files are deleted, and the wake lock is released inside processFileNotExist.
		if (info.name == null || info.patchPath == null) {
			OppoLog.i(TAG, "ota patch get info exception!!");
			processFileNotExist(mContext);
			mTacker.recordOtaStateInSp("patch_finish_no_odex", "patch_file_Info_exception");
			return;
		} else {
			OppoLog.d(TAG, info.toString());
		}

		File file = new File(info.patchPath);
		if (!file.exists()) {
			OppoLog.e(TAG, "patch file not exist, preodex failed!");
			processFileNotExist(mContext);
			mTacker.recordOtaStateInSp("patch_finish_no_odex", "patch_file_no_exist");
			return;
		}
		if (CommonUtil.isOtaCloseOdex(mContext)) {
			sendPreOdexFailedResult();
			// Type 1 means the patch path ends in "_repack_encrypt.zip", and the plain copy sits
			// beside it; for example "/d/u_repack_encrypt.zip" maps to "/d/u_repack.zip". When
			// that suffix is absent, lastIndexOf gives -1 and substring throws.
			if (info.packageEncryptType == 1) {
				String orignalPackagePath = info.patchPath.substring(0, info.patchPath.lastIndexOf("_repack_encrypt.zip")) + "_repack.zip";
				File orignalPackage = new File(orignalPackagePath);
				FileManager.delete(orignalPackage);
			}
			if (mWakelock != null) {
				mWakelock.release();
				mWakelock = null;
			}
			mTacker.recordOtaStateInSp("patch_finish_no_odex", "odex_romupdate_close");
			return;
		}
		File odexMount = Environment.getDataDirectory();
		long availableSpace = FileManager.getAvailableSize(odexMount.toString());
		// The required free space comes from CommonUtil, so the limit can change without changing
		// this check.
		if (availableSpace < CommonUtil.getOtaOdexSpace(mContext)) {
			OppoLog.d(TAG, "preodex available space is not enough: " + availableSpace);
			sendPreOdexFailedResult();
			if (info.packageEncryptType == 1) {
				String orignalPackagePath = info.patchPath.substring(0, info.patchPath.lastIndexOf("_repack_encrypt.zip")) + "_repack.zip";
				File orignalPackage = new File(orignalPackagePath);
				FileManager.delete(orignalPackage);
			}
			mTacker.recordOtaStateInSp("patch_finish_no_odex", "space_not_enough");
			if (mWakelock != null) {
				mWakelock.release();
				mWakelock = null;
			}
			return;
		}
		// Status 1001 means the boot files were already copied on an earlier run. This run skips
		// the checksum and the copy and only tries to start the service again, still limited by
		// the launch count.
		if (info.status == 1001) {
			OppoLog.d(TAG, "ota preodex boot.* is ok!!!");
			if (!startGenerateOdexServcie(mContext, info.newVersion)) {
				sendPreOdexFailedResult();
				mTacker.recordOtaStateInSp("patch_finish_no_odex", "odex_time_is_over");
			}
			if (info.packageEncryptType == 1) {
				String orignalPackagePath = info.patchPath.substring(0, info.patchPath.lastIndexOf("_repack_encrypt.zip")) + "_repack.zip";
				File orignalPackage = new File(orignalPackagePath);
				FileManager.delete(orignalPackage);
			}
			if (mWakelock != null) {
				mWakelock.release();
				mWakelock = null;
			}
			return;
		}
		PackageInstallInfo packageInstallInfo = DbHelper.getPackageInstallInfo(mContext);
		// The checksum and size come from the stored install record, checked against the file at
		// patchPath.
		if (!FileManager.verifyOrignalPackage(mContext, info.patchPath, packageInstallInfo.md5, packageInstallInfo.size)) {
			OppoLog.e(TAG, "pre-odex file verify error,  preodex failed!");
			mTacker.recordOtaStateInSp("patch_finish_no_odex", "ota_verify_package_error");
			sendPreOdexFailedResult();
			if (info.packageEncryptType == 1) {
				String orignalPackagePath = info.patchPath.substring(0, info.patchPath.lastIndexOf("_repack_encrypt.zip")) + "_repack.zip";
				File orignalPackage = new File(orignalPackagePath);
				FileManager.delete(orignalPackage);
			}
			if (mWakelock != null) {
				mWakelock.release();
				mWakelock = null;
			}
			return;
		}

		final AbstractSharePref shareStrategy = SharedPrefHelper.getHelper().getDefaultSharedPref();
		String lastVersion = shareStrategy.readString("odex_ota_version");
		// Boot files left from a different target version are deleted before the new version is
		// saved, so the copy below does not mix images from two versions.
		if (!"".equals(lastVersion) && !lastVersion.equals(info.newVersion)) {
			OppoLog.w(TAG, "delete boot.*");
			FileManager.deleteOdexFile(mContext);
		}
		shareStrategy.writePref("odex_ota_version", info.newVersion);

		// Status 1000 marks the copy as in progress, and 1001 below marks it as done. Only 1001
		// lets a later run take the shortcut above.
		DbHelper.changeUpdateStatus(mContext, 1000);
		mTacker.recordOtaStateInSp("download_finish_no_install", "odexing_now");
		try {
			// The boot files are read from the decrypted repack when there is one, and from the
			// patch itself when there is not.
			String boot_zip_path = info.packageEncryptType == 1 ?
								info.patchPath.substring(0, info.patchPath.lastIndexOf("_repack_encrypt.zip")) +
								"_repack.zip" : info.patchPath;
			OppoLog.d(TAG, "get pre-framework-files from " + boot_zip_path);
			if (!FileManager.copyBootFileToOtaDir(mContext, boot_zip_path)) {
				throw new IllegalStateException("no boot files to copy");
			}
		} catch(Exception e) {
			e.printStackTrace();
			OppoLog.w(TAG, "get pre-framework-files failed");
			mTacker.recordOtaStateInSp("patch_finish_no_odex", "odex_fail");
			sendPreOdexFailedResult();
			if (mWakelock != null) {
				mWakelock.release();
				mWakelock = null;
			}
			return;
		} finally {
			if (info.packageEncryptType == 1) {
				String orignalPackagePath = info.patchPath.substring(0, info.patchPath.lastIndexOf("_repack_encrypt.zip")) + "_repack.zip";
				File orignalPackage = new File(orignalPackagePath);
				FileManager.delete(orignalPackage);
			}
		}

		DbHelper.changeUpdateStatus(mContext, 1001);
		if (!startGenerateOdexServcie(mContext, info.newVersion)) {
			mTacker.recordOtaStateInSp("patch_finish_no_odex", "odex_time_is_over");
			sendPreOdexFailedResult();
			if (mWakelock != null) {
				mWakelock.release();
				mWakelock = null;
			}
			return;
		}
		OppoLog.d(TAG, "pre-odex success");
		if (mWakelock != null) {
			mWakelock.release();
			mWakelock = null;
		}
	}

	/**
	 * Shared cleanup for an unusable package record: it drops the database row, deletes the
	 * downloaded files and releases the wake lock, which the callers rely on before they return.
	 */
	private void processFileNotExist(Context context) {
		DbHelper.deleteOTAItem(context);
		FileManager.deleteOTAFile(context);
		if (mWakelock != null) {
			mWakelock.release();
			mWakelock = null;
		}
	}

	/**
	 * Counts launches in the "odex_ota_time" preference. Stored counts 0 to 3 pass, and each is
	 * raised by one, so the service starts at most four times in total. A stored 4 cancels the
	 * wait alarm and returns false, and the caller reports this as odex_time_is_over.
	 */
	private boolean startGenerateOdexServcie(Context context, String newVersionName) {
		final AbstractSharePref shareStrategy = SharedPrefHelper.getHelper().getDefaultSharedPref();
		int time = shareStrategy.readInt("odex_ota_time", 0);
		if (time > THIRD_APP_DEX2OAT_TIME_THRESHOLD) {
			OTAStrategy.cancelPreDex2OatAlarm(context);
			OppoLog.e(TAG, "start odex service time is over");
			return false;
		}
		shareStrategy.writePref("odex_ota_time", ++time);
		OppoLog.e(TAG, "start odex service!!!");
		Intent service = new Intent("com.oppo.ota.intent.action.THIRD_APP_DEX2OAT_SERVICE");
		ComponentName componentName = new ComponentName("com.oppo.ota",
									"com.oppo.ota.preodex.ThirdAppDex2OatService");
		service.setComponent(componentName);
		// The wait alarm is set before the service starts, and the version extra lets the service
		// know which update the odex belongs to.
		OTAStrategy.setPreDex2OatWaitAlarm(context);
		service.putExtra("odex_ota_version", newVersionName);
		context.startService(service);
		return true;
	}

	/**
	 * Message 5002 with preodexResult false is the only result this class posts. The success path
	 * sends nothing.
	 */
	private void sendPreOdexFailedResult() {
		Message msg = mHandler.obtainMessage(5002);
		Bundle data = new Bundle();
		data.putBoolean("preodexResult", false);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}

}
