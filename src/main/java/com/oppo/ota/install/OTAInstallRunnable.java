/*
 * Installs a previously downloaded OTA package and holds a wake lock for the whole attempt. run
 * loads the install record from DbHelper and checks four things: the main file exists, the custom
 * file exists for a custom update, the recorded source versions match the device, and each package
 * passes FileManager.verifyOrignalPackage. It then adds or strips the silence suffix on the file
 * and its database path, depending on install mode. After that it updates preferences and status
 * and hands the first package to RecoverySystem.installPackage. Each failure posts message 7002
 * with a reason code and, for every failure except a missing main path, records a state in
 * OtaStateTracker.
 */
package com.oppo.ota.install;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.RecoverySystem;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import com.oppo.ota.abupdate.ABUpdateUtils;
import com.oppo.ota.db.AbstractSharePref;
import com.oppo.ota.db.DbHelper;
import com.oppo.ota.db.SharedPrefHelper;
import com.oppo.ota.otaTracker.OtaStateTracker;
import com.oppo.ota.util.CommonUtil;
import com.oppo.ota.util.FileManager;
import com.oppo.ota.util.OppoLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OTAInstallRunnable implements Runnable {
    private static final int DELAY_TIME = 10000;
    private static final String OTA_SILENCE_SUFFIX = "_OTA_silence";
    private static final String POINT_SUFFIX = ".";
    private static final String REASON = "reason";
    private static final String TAG = "OTAInstallRunnable";
    private Context mContext = null;
    /**
     * Set when the install record has a custom package path that is neither empty nor the text
     * NULL. It turns on the second existence check and the second verification.
     */
    private boolean mCustomUpdate = false;
    private Handler mHandler = null;
    private PackageInstallInfo mInstallInfo = null;
    private File mInstallFile = null;
    private File mInstallFileCustom = null;
    /**
     * Acquired at the start of run, then released and cleared in finally, so the lock is held only
     * while run executes.
     */
    private PowerManager.WakeLock mWakelock = null;
    private OtaStateTracker mTracker = null;

    public OTAInstallRunnable(Context contxt, Handler handler) {
        this.mContext = contxt;
        this.mHandler = handler;
        this.mTracker = OtaStateTracker.getInstance(this.mContext);
    }

    public void run() {
        // A lock is created only when none is held. Because finally always resets the field to
        // null, each run normally creates a fresh lock.
        if (this.mWakelock == null) {
            PowerManager pm = (PowerManager) this.mContext.getSystemService("power");
            this.mWakelock = pm.newWakeLock(536870913, TAG);
            this.mWakelock.acquire();
        }
        AbstractSharePref editor;
        try {
            OppoLog.i(TAG, "ota start install!");
            this.mInstallInfo = DbHelper.getPackageInstallInfo(this.mContext);
            // A pathCustom holding the literal text NULL is treated the same as an empty one,
            // meaning there is no custom package.
            if (!(TextUtils.isEmpty(this.mInstallInfo.pathCustom) || this.mInstallInfo.pathCustom.equals("NULL"))) {
                this.mCustomUpdate = true;
            }
            OppoLog.i(TAG, "custom update:" + this.mCustomUpdate);
            // Nothing can be installed without a main path, so this is reported as reason 7000 and
            // recorded as install_info_error.
            if (this.mInstallInfo.path == null) {
                OppoLog.d(TAG, "get install info exception!");
                sendInstallResultReasonMsg(7000, this.mContext);
                this.mTracker.recordOtaStateInSp("download_finish_no_install", "install_info_error");
                return;
            }
            OppoLog.d(TAG, this.mInstallInfo.toString());
            this.mInstallFile = new File(this.mInstallInfo.path);
            this.mInstallFileCustom = new File(this.mInstallInfo.pathCustom);
            // A missing main file gives reason 7001, the same code used when the custom file is
            // missing.
            if (this.mInstallFile == null || !this.mInstallFile.exists()) {
                OppoLog.i(TAG, "ota patch file has been deleted");
                sendInstallResultReasonMsg(7001, this.mContext);
                this.mTracker.recordOtaStateInSp("download_finish_no_install", "package_no_exist");
                return;
            } else if (!this.mCustomUpdate || (this.mInstallFileCustom != null && this.mInstallFileCustom.exists())) {
                String oldVersion = this.mInstallInfo.oldVersion;
                String curVersion = CommonUtil.getOtaVersion(this.mContext);
                String oldVersionCustom = this.mInstallInfo.oldVersionCustom;
                String curVersionCustom = CommonUtil.getOtaCustomVersion();
                // The version check is skipped when either value is null, so a record without an
                // old version still proceeds. A mismatch means the device is no longer on the
                // version the package was built from.
                if (!(oldVersion == null || curVersion == null)) {
                    OppoLog.i(TAG, "recordOldVersion = " + oldVersion + " curVersion: " + curVersion);
                    if (!oldVersion.equals(curVersion)) {
                        OppoLog.i(TAG, " ota version not match!");
                        sendInstallResultReasonMsg(7000, this.mContext);
                        this.mTracker.recordOtaStateInSp("download_finish_no_install", "ota_version_not_match");
                        return;
                    }
                }
                if (!(oldVersionCustom == null || curVersionCustom == null)) {
                    OppoLog.i(TAG, "recordOldVersionCustom = " + oldVersionCustom + " curVersionCustom: " + curVersionCustom);
                    if (!oldVersionCustom.equals(curVersionCustom)) {
                        OppoLog.i(TAG, " ota custom version not match!");
                        sendInstallResultReasonMsg(7000, this.mContext);
                        this.mTracker.recordOtaStateInSp("download_finish_no_install", "ota_version_not_match");
                        return;
                    }
                }
                OppoLog.i(TAG, "ota verifyOrignalPackage!");
                // Verification uses the recorded md5 and size. For a custom update the custom
                // package must pass the same check before anything is renamed or written to the
                // database.
                if (FileManager.verifyOrignalPackage(this.mContext, this.mInstallInfo.path, this.mInstallInfo.md5, this.mInstallInfo.size)) {
                    OppoLog.i(TAG, "ota verifyOrignalCustomPackage!");
                    if (this.mCustomUpdate && !FileManager.verifyOrignalPackage(this.mContext, this.mInstallInfo.pathCustom, this.mInstallInfo.md5Custom, this.mInstallInfo.sizeCustom)) {
                        sendInstallResultReasonMsg(7000, this.mContext);
                        this.mTracker.recordOtaStateInSp("download_finish_no_install", "ota_verify_package_error");
                        return;
                    }
                    editor = SharedPrefHelper.getHelper().getStatusSharedPref();
                    String installEntry = editor.readString("install_entry", "");
                    // Silent mode needs both the silence_update entry and value[0] equal to 1. The
                    // same pair of conditions is tested again later when the package list is
                    // built.
                    int[] value = DbHelper.getOTASilenceUpdate(this.mContext);
                    // Silent updates keep the package under a name carrying the silence suffix
                    if (installEntry.equalsIgnoreCase("silence_update") && value[0] == 1) {
                        if (!this.mInstallInfo.path.contains("_OTA_silence")) {
                            // The suffix goes before the last dot, so /data/ota/update.zip becomes
                            // /data/ota/update_OTA_silence.zip. A path with no dot makes substring
                            // throw, and the outer catch reports that as reason 7005.
                            int j = this.mInstallInfo.path.lastIndexOf(POINT_SUFFIX);
                            String pBeforeName = this.mInstallInfo.path.substring(0, j);
                            String pAfterName = this.mInstallInfo.path.substring(j);
                            this.mInstallInfo.path = pBeforeName + "_OTA_silence" + pAfterName;
                            OppoLog.d(TAG, "create ok to:" + this.mInstallInfo.path);
                        }
                        String installPath = DbHelper.getInstallFilePath(this.mContext, this.mInstallInfo.name);
                        if (installPath == null) {
                            sendInstallResultReasonMsg(7000, this.mContext);
                            this.mTracker.recordOtaStateInSp("download_finish_no_install", "ota_verify_package_error");
                            return;
                        }
                        // The database row is rewritten only while it lacks the suffix, so
                        // repeated runs leave it alone. The custom path is stored unchanged
                        // alongside it.
                        if (!installPath.contains("_OTA_silence")) {
                            OppoLog.d(TAG, "update ok");
                            DbHelper.setInstallPath(this.mContext, this.mInstallInfo.name, this.mInstallInfo.path, this.mInstallInfo.pathCustom);
                        }
                        if (!this.mInstallFile.getAbsolutePath().contains("_OTA_silence")) {
                            File newFile = new File(this.mInstallInfo.path);
                            // mInstallFile is switched to the new name only after a successful
                            // rename, so it keeps naming a file that was present.
                            if (this.mInstallFile.renameTo(newFile)) {
                                OppoLog.d(TAG, "rename ok");
                                this.mInstallFile = newFile;
                            }
                        }
                    } else {
                        // Non-silent mode reverses the silent branch: the suffix is removed from
                        // the path, the database row and the file name. A package renamed by an
                        // earlier silent attempt therefore goes back to its plain name.
                        if (this.mInstallInfo.path.contains("_OTA_silence")) {
                            this.mInstallInfo.path = this.mInstallInfo.path.replace("_OTA_silence", "");
                            OppoLog.d(TAG, "replace ok to: " + this.mInstallInfo.path);
                        }
                        String installPath = DbHelper.getInstallFilePath(this.mContext, this.mInstallInfo.name);
                        if (installPath == null) {
                            sendInstallResultReasonMsg(7000, this.mContext);
                            this.mTracker.recordOtaStateInSp("download_finish_no_install", "ota_verify_package_error");
                            return;
                        }
                        if (installPath.contains("_OTA_silence")) {
                            OppoLog.d(TAG, "update ok");
                            DbHelper.setInstallPath(this.mContext, this.mInstallInfo.name, this.mInstallInfo.path, this.mInstallInfo.pathCustom);
                        }
                        if (this.mInstallFile.getAbsolutePath().contains("_OTA_silence")) {
                            File newFile = new File(this.mInstallInfo.path);
                            if (this.mInstallFile.renameTo(newFile)) {
                                OppoLog.d(TAG, "rename ok");
                                this.mInstallFile = newFile;
                            }
                        }
                    }
                    OppoLog.d(TAG, "new installFile: " + this.mInstallFile.getAbsolutePath() + " install_path_in_db:" + DbHelper.getInstallFilePath(this.mContext, this.mInstallInfo.name));
                    if (this.mCustomUpdate) {
                        OppoLog.d(TAG, "new installFileCustom: " + this.mInstallFileCustom.getAbsolutePath() + " install_path_in_db_Custom:" + DbHelper.getInstallFilePath(this.mContext, this.mInstallInfo.nameCustom));
                    }
                    // From here the install is committed: tracker states are cleared, the start
                    // time is stored, the push flags are removed, and the update type is derived
                    // from the record.
                    OtaStateTracker.getInstance(this.mContext).removeAllInSp();
                    long currentTime = System.currentTimeMillis();
                    editor.writePref("last_start_install_time", currentTime);
                    editor.remove("ota_push_action_flags");
                    editor.remove("ota_push_expect_version_code");
                    String updateType = "unknow";
                    // With type 0, a status below 1003 gives nomal_patch, exactly 1003 gives
                    // preodex, and above 1003 stays unknow; any other type gives nomal_full. For
                    // example, type 0 with status 1002 gives nomal_patch.
                    if (this.mInstallInfo.type == 0) {
                        if (this.mInstallInfo.status < 1003) {
                            updateType = "nomal_patch";
                        } else if (this.mInstallInfo.status == 1003) {
                            updateType = "preodex";
                        }
                    } else {
                        updateType = "nomal_full";
                    }
                    OppoLog.d(TAG, "installMode = " + updateType);
                    editor.writePref("ota_update_type", updateType);
                    OppoLog.d(TAG, "ota install file: " + this.mInstallFile);
                    if (this.mCustomUpdate) {
                        OppoLog.d(TAG, "ota install file custom: " + this.mInstallFileCustom);
                    }
                    CommonUtil.setCornerMark(0, this.mContext);
                    CommonUtil.setDownloadedFlag(false, this.mContext);
                    // Status 1004 is written before installPackage runs. The success reason 7002
                    // is posted with a 10 second delay rather than at once.
                    DbHelper.changeUpdateStatus(this.mContext, 1004);
                    sendInstallResultReasonMsgDelay(7002, this.mContext);
                    List<File> packageList = new ArrayList<>();
                    // Outside silent mode the list holds the main file, plus the custom file for a
                    // custom update. In silent mode it holds only the main file, and the current
                    // elapsed realtime is stored in the global silent_reboot setting.
                    if (!installEntry.equalsIgnoreCase("silence_update") || value[0] != 1) {
                        packageList.add(this.mInstallFile);
                        try {
                            if (this.mCustomUpdate) {
                                packageList.add(this.mInstallFileCustom);
                            }
                        } catch (Throwable e) {
                            OppoLog.d(TAG, "package list install is not supported");
                        }
                    } else {
                        packageList.add(this.mInstallFile);
                        Settings.Global.putLong(this.mContext.getContentResolver(), "silent_reboot", SystemClock.elapsedRealtime());
                        // The system feature check only chooses which message is logged; both
                        // branches go on the same way.
                        if (this.mContext.getPackageManager().hasSystemFeature("oppo.ota.twokey.not.support")) {
                            OppoLog.i(TAG, "ota silence update, mt6755 series platform, single key");
                        } else {
                            OppoLog.i(TAG, "ota silence update, not mt6755 series platform, two key pair");
                        }
                    }
                    ABUpdateUtils.writeUpdateType(this.mInstallFile.getAbsolutePath());
                    // Only the first list entry, the main package, is passed to
                    // RecoverySystem.installPackage, which reboots into recovery to apply it.
                    RecoverySystem.installPackage(this.mContext, packageList.get(0));
                    return;
                }
                // Reached when the main package fails verification.
                sendInstallResultReasonMsg(7000, this.mContext);
                this.mTracker.recordOtaStateInSp("download_finish_no_install", "ota_verify_package_error");
                return;
            } else {
                OppoLog.i(TAG, "ota custom patch file has been deleted");
                sendInstallResultReasonMsg(7001, this.mContext);
                this.mTracker.recordOtaStateInSp("download_finish_no_install", "package_no_exist");
                return;
            }
        } catch (Exception e2) {
            OppoLog.i(TAG, "OTAInstallRunnable  exception:" + e2.toString());
            e2.printStackTrace();
            sendInstallResultReasonMsg(7005, this.mContext);
            CommonUtil.processExceptionStatus(this.mContext);
            this.mTracker.recordOtaStateInSp("download_finish_no_install", "install_interface_exception");
        } finally {
            if (this.mWakelock != null) {
                this.mWakelock.release();
                this.mWakelock = null;
            }
        }
    }

    /**
     * Posts message 7002 at once. The bundle carries the reason and the current install_entry
     * preference, so the handler knows both the outcome and which entry started the install.
     */
    private void sendInstallResultReasonMsg(int reason, Context context) {
        Message msg = this.mHandler.obtainMessage(7002);
        String installEntry = SharedPrefHelper.getHelper().getStatusSharedPref().readString("install_entry", "");
        Bundle bundle = new Bundle();
        bundle.putInt("reason", reason);
        bundle.putString("install_entry", installEntry);
        msg.setData(bundle);
        this.mHandler.sendMessage(msg);
    }

    /**
     * Same payload as sendInstallResultReasonMsg but delivered after 10000 ms. It is called only
     * with the success reason 7002.
     */
    private void sendInstallResultReasonMsgDelay(int reason, Context context) {
        Message msg = this.mHandler.obtainMessage(7002);
        String installEntry = SharedPrefHelper.getHelper().getStatusSharedPref().readString("install_entry", "");
        Bundle bundle = new Bundle();
        bundle.putInt("reason", reason);
        bundle.putString("install_entry", installEntry);
        msg.setData(bundle);
        this.mHandler.sendMessageDelayed(msg, 10000);
    }
}
