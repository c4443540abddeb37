/*
 * Static helpers for OTA pre-odex: fixed paths for boot images under the OTA download directory,
 * the compiler filters for apps on the speed list and for all other apps, and a scan that turns
 * the folders in /data/app into ThirdAppInfo entries with dex2oat commands. The filters and the
 * speed list are static state, changed only by initOdexSpeciaList. runAndWait runs one command and
 * returns its exit code, and modifyAppFileTime sets a folder's modified time back to a value
 * stored in a ThirdAppInfo.
 */
package com.oppo.ota.preodex;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.oppo.ota.db.AbstractSharePref;
import com.oppo.ota.db.SharedPrefHelper;
import com.oppo.ota.util.CommonUtil;
import com.oppo.ota.util.FileManager;
import com.oppo.ota.util.OppoLog;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class Odex2OtaUtil {
	private static final String TAG = "Odex2OtaUtil";
	/**
	 * Computed once when the class loads, so they use the download path as it is at that moment.
	 */
	public static String CMD_ARM_PATH = FileManager.getOtaDownloadPath() + "/system/framework/boot.art";
	public static String CMD_OAT_PATH = FileManager.getOtaDownloadPath() + "/system/framework/boot.oat";
	public static String CMD_ROOT_PATH = FileManager.getOtaDownloadPath() + "/system";
	public static String CMD_DEX2OAT_PATH = "/system/bin/dex2oat";

	public static String SYSTEM_BOOT_ARM_PATH = FileManager.getOtaDownloadPath() + "/system/framework/arm/boot.art";
	public static String SYSTEM_BOOT_OAT_PATH = FileManager.getOtaDownloadPath() + "/system/framework/arm/boot.oat";
	public static String SYSTEM_BOOT_ARM64_PATH = FileManager.getOtaDownloadPath() + "/system/framework/arm64/boot.art";
	public static String SYSTEM_BOOT_OAT64_PATH = FileManager.getOtaDownloadPath() + "/system/framework/arm64/boot.oat";
	private static String sSpecialType;
	private static String sCommonType;
	public static String sDataAppLocation = "/data/app/";
	/**
	 * Static and shared by all callers. Every call to initOdexSpeciaList appends to it, so
	 * repeated calls add duplicate entries; contains still gives the same answer.
	 */
	public static ArrayList<String> sSpeedList = new ArrayList<String>();

	static {
		sSpeedList.add("com.tencent.mm");
		sSpeedList.add("com.tencent.mobileqq");
		sSpecialType = "speed";
		sCommonType = "interpret-only";
	}

	public static String getSpecialType() {
		return sSpecialType;
	}

	public static String getCommonType() {
		return sCommonType;
	}

	public static void initOdexSpeciaList(Context context) {
		String[] lists = CommonUtil.getOtaSpecialOdexList(context);
		// Without a configured list, the two built-in packages and the "speed" and
		// "interpret-only" defaults stay in place, because the filter types are only read after
		// this check.
		if (lists == null) {
			return;
		}
		sSpeedList.addAll(Arrays.asList(lists));
		sSpecialType = CommonUtil.getOtaSpecialOdexType(context);
		sCommonType = CommonUtil.getOtaCommonOdexType(context);
		OppoLog.d(TAG, "sSpeedList: " + sSpeedList.toString());
		OppoLog.d(TAG, "sSpecialType: " + sSpecialType + " sCommonType: " + sCommonType);
	}

	public static boolean collectThirdAppInfo(Context context, ArrayList<ThirdAppInfo> infoList) {
		File dataApp = new File(sDataAppLocation);
		if (!dataApp.exists()) {
			OppoLog.i(TAG, "data app file not exist: " + sDataAppLocation);
			return false;
		}
		String[] appsList = dataApp.list();
		if (appsList == null || (appsList != null && appsList.length <= 0)) {
			OppoLog.i(TAG, "get data app file exception!");
			return false;
		}
		ApplicationInfo applicationInfo = null;
		String appPkg = null;
		for (String appPkgName : appsList) {
			// Folder names have the form package-suffix, for example "com.tencent.mm-1" gives the
			// package "com.tencent.mm". Names with no dash are skipped.
			if (appPkgName.contains("-")) {
				String[] appsName = appPkgName.split("-");
				if (appsName != null) {
					appPkg = appsName[0];
					OppoLog.i(TAG, "appPkg = " + appPkg);
					applicationInfo = getInstalledPkgInfo(context, appPkg);
				} else {
					continue;
				}
			} else {
				OppoLog.d(TAG, "this pkg[" + appPkgName + "] don`t need to odex");
				continue;
			}
			// Null means the package is not installed, so the leftover folder is ignored.
			if (applicationInfo != null) {
				if ((ApplicationInfo.FLAG_SYSTEM & applicationInfo.flags) != 0) {
					continue;
				} else {
					String dexFile = applicationInfo.getBaseCodePath();
					// Defaults to arm64 unless a known 32-bit ABI is reported
					String abi = "arm64";
					// For example "armeabi-v7a" gives "arm", while "arm64-v8a" or a null ABI gives
					// "arm64".
					if (applicationInfo.primaryCpuAbi != null && !applicationInfo.primaryCpuAbi.contains("64")) {
						abi = "arm";
					}
					ThirdAppInfo info = new ThirdAppInfo(appPkg,dexFile,abi);
					OppoLog.i(TAG, "thirdApp info : " + info.toString());
					// The app is added only when ThirdAppInfo accepts the command built for it.
					if (info.setDex2oatCmd(dexFile,abi)) {
						infoList.add(info);
					}
				}
			} else {
				continue;
			}
		}
		// True means the folder could be read. The list may still be empty, since every entry can
		// be skipped.
		return true;
	}
	/**
	 * Returns null when the package manager does not know the name, never an exception.
	 */
	private static ApplicationInfo getInstalledPkgInfo(Context context, String pkgName) {
		PackageManager pm = context.getPackageManager();
		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			OppoLog.i(TAG, "getInstalledPkgInfo NameNotFoundException: " + e);
			applicationInfo = null;
		}
		if (null != applicationInfo) {
			return applicationInfo;
		} else {
			return null;
		}
	}

	/**
	 * Works on the folder that holds the dex file, for example "/data/app/com.x-1/base.apk" gives
	 * "/data/app/com.x-1". A missing folder is skipped, and a failed timestamp write is only
	 * logged.
	 */
	public static void modifyAppFileTime(ThirdAppInfo info) {
		String dexPath = info.mDexFile;
		int pos = dexPath.lastIndexOf("/");
		String appPath = dexPath.substring(0, pos);
		File appFile = new File(appPath);
		if (!appFile.exists()) {
			return;
		}
		OppoLog.i(TAG, "modify app " + dexPath + " time : " + info.lastModidyTime);
		boolean isSuc = appFile.setLastModified(info.lastModidyTime);
		if(!isSuc) {
			OppoLog.w(TAG, "modifyAppFileTime setLastModified failed!");
		}
	}

	/**
	 * Writes to the default preference file, where OTAPreOdexRunnable keeps the same key. A null
	 * version writes nothing.
	 */
	public static void writeTheOdexOtaVersion(Context context, String updateVersion) {
		final AbstractSharePref shareStrategy = SharedPrefHelper.getHelper().getDefaultSharedPref();
		if (updateVersion != null) {
			OppoLog.i(TAG, "the updateVersion = " + updateVersion + " ,we need write to sp!");
			shareStrategy.writePref("odex_ota_version", updateVersion);
		}
	}


	/**
	 * Runs a dex2oat command line, split on whitespace as Runtime.exec splits it, and returns its
	 * exit code. The output is read to the end, so a full pipe cannot block the wait, and the
	 * process and its streams are released afterwards.
	 */
	static int runAndWait(String cmd) throws Exception {
		Process proc = new ProcessBuilder(cmd.trim().split("\\s+"))
				.redirectErrorStream(true).start();
		try {
			// Closing stdin right away means a command that reads input sees end of stream and
			// does not wait forever.
			proc.getOutputStream().close();
			InputStream in = proc.getInputStream();
			byte[] buf = new byte[1024];
			while (in.read(buf) != -1) {
				// output is not used
			}
			// Called only after the merged output has reached end of stream, so the exit code is
			// read after the output has been drained.
			return proc.waitFor();
		} finally {
			proc.getInputStream().close();
			proc.getErrorStream().close();
			proc.destroy();
		}
	}

	/**
	 * Exact match against the speed list. Null or empty names return false.
	 */
	public static boolean isCompilerFilterChangeToSpeedApp(String pkg) {
		if (TextUtils.isEmpty(pkg)) {
			return false;
		}
		if (sSpeedList.contains(pkg)) {
			return true;
		} else {
			return false;
		}

	}
}
