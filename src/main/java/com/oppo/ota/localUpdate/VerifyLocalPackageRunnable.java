/*
 * Reads the OTA metadata inside a package at a document URI, verifies it against the device and
 * records the package's details in the status preferences. run() first clears data left by other
 * update types and marks the update as local. It then reads the META-INF/com/android/metadata
 * lines, lets VerifyOTAPackageUtil judge them, turns them into a key/value map and writes both raw
 * and derived fields. The derived fields are the OS version, a version-type label and a compile
 * stamp. Results go to the Handler with what 11100; only FileNotFoundException is caught, so any
 * other exception leaves run without a message.
 */
package com.oppo.ota.localUpdate;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.documentfile.provider.DocumentFile;

import com.oppo.ota.R;
import com.oppo.ota.abupdate.ABUpdateUtils;
import com.oppo.ota.db.AbstractSharePref;
import com.oppo.ota.db.SharedPrefHelper;
import com.oppo.ota.util.CommonUtil;
import com.oppo.ota.util.OppoLog;
import com.oppo.ota.util.VerifyOTAPackageUtil;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class VerifyLocalPackageRunnable implements Runnable {
    private static final String TAG = "VerifyLocalPackageRunnable";

    private Context mContext;
    private Handler mHandler;
    private String mFilePath;

    public VerifyLocalPackageRunnable(Context context, String filePath, Handler handler) {
        this.mContext = context;
        this.mFilePath = filePath;
        this.mHandler = handler;
    }

    @Override
    public void run() {
        // Delete all the old data from other update type.
        CommonUtil.deleteAllData(mContext, true);
        // Refresh status sharedPreference.
        AbstractSharePref statusSharePref = SharedPrefHelper.getHelper().getStatusSharedPref();
        // These three values are written before the path check, so they are set even when the run
        // then reports FILE_NOT_EXIST.
        statusSharePref.writePref("is_local_update", true);
        
        statusSharePref.writePref("local_pkg_uri", mFilePath);
        statusSharePref.writePref("ota_update_status", 17);
        if (mFilePath == null || mFilePath.isEmpty()) {
            OppoLog.d(TAG, "mFilePath is empty or null");
            setResult(LocalUpdateConstant.CheckFileResult.FILE_NOT_EXIST);
            return;
        }
        OppoLog.d(TAG, "mFilePath = " + mFilePath);
        ContentResolver cr = mContext.getContentResolver();
        InputStream in = null;
        try {
            in = cr.openInputStream(Uri.parse(mFilePath));
            // The metadata entry is read from the zip stream as a list of text lines.
            List<String> metadata = ABUpdateUtils.getZipFileContentInputStream(in, "META-INF/com/android/metadata");
            int verifyResult = VerifyOTAPackageUtil.verifyVABPackage(mContext, metadata);
            // Any verdict other than PKG_MATCHED is forwarded unchanged, so the handler may
            // receive any code that verifyVABPackage returns.
            if (verifyResult != LocalUpdateConstant.CheckFileResult.PKG_MATCHED) {
                setResult(verifyResult);
                return;
            }
            // Both a null map and a map without ota-type are treated as a package that cannot be
            // installed.
            Map<String, String> metaMap = ABUpdateUtils.list2Map(metadata);
            if (metaMap == null) {
                setResult(LocalUpdateConstant.CheckFileResult.NOT_INSTALL_PKG);
                return;
            }
            if (!metaMap.containsKey("ota-type")) {
                setResult(LocalUpdateConstant.CheckFileResult.NOT_INSTALL_PKG);
                return;
            }
            // For keys the metadata lacks, get returns null, and that null is passed to writePref
            // as it stands. The wipe key below is the only one guarded by containsKey.
            statusSharePref.writePref("local_pkg_ota_type", metaMap.get("ota-type"));
            statusSharePref.writePref("local_pkg_android_version", metaMap.get("android_version"));
            statusSharePref.writePref("local_pkg_base_ota_version", metaMap.get("from_version"));
            statusSharePref.writePref("local_pkg_target_ota_version", metaMap.get("version_name"));
            statusSharePref.writePref("local_pkg_security_patch", metaMap.get("google_patch"));
            statusSharePref.writePref("local_pkg_ota_patch_type", metaMap.get("patch_type"));
            if(metaMap.containsKey("wipe")){
                statusSharePref.writePref("local_pkg_wipe", metaMap.get("wipe"));
            }

            // Defaults to "11" when os_version is missing or empty. A value containing "V" keeps
            // only the text after its first "V", so "V12.1" becomes "12.1"; a value without a "V"
            // is used whole.
            String oplusVersion = "11";
            try {
                String os_version = metaMap.get("os_version");
                if(os_version != null && os_version.length() > 0) {
                    if (os_version.contains("V")) {
                        oplusVersion = os_version.substring(os_version.indexOf("V") + 1);
                    } else {
                        oplusVersion = os_version;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            statusSharePref.writePref("local_pkg_oplus_version", oplusVersion);
            String ota_version = metaMap.get("ota_version");
            // ROM_ is tested before PRE_, so a value containing both gets a ROM label. A ROM_
            // value maps to rom_y only when it contains ".Y."; both ".W." and anything else map to
            // rom_w. Any other value keeps the "other" label.
            String versionType = mContext.getString(R.string.local_update_version_type_other);
            try {
                if(ota_version != null && ota_version.contains("ROM_")){
                    if(ota_version.contains(".Y.")){
                        versionType = mContext.getString(R.string.local_update_version_type_rom_y);
                    }else if(ota_version.contains(".W.")){
                        versionType = mContext.getString(R.string.local_update_version_type_rom_w);
                    }else{
                        versionType = mContext.getString(R.string.local_update_version_type_rom_w);
                    }
                }else if(ota_version != null && ota_version.contains("PRE_")){
                    versionType = mContext.getString(R.string.local_update_version_type_pre_a);
                }
            } catch (Exception e) {
                e.printStackTrace();
                OppoLog.e(TAG, e.getMessage());
            }
            statusSharePref.writePref("local_update_version_type", versionType);

            try{
                // The stamp is written only when ota_version splits on "_" into exactly four parts
                // and the fourth has at least 8 characters. Its first 8 characters are grouped
                // 4.2.2, so a fourth part "12345678xy" gives "1234.56.78". Otherwise the key is
                // not written.
                if(ota_version != null && ota_version.contains("_")){
                    String[] rom_version = ota_version.split("_");
                    if(rom_version.length == 4 && rom_version[3].length() >= 8){
                        String compile_time = rom_version[3].substring(0,8);
                        compile_time = compile_time.substring(0, 4) + "." + compile_time.substring(4, 6) + "." + compile_time.substring(6);
                        statusSharePref.writePref("local_update_compile_time", compile_time);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                OppoLog.e(TAG, e.getMessage());
            }
            DocumentFile file = DocumentFile.fromSingleUri(mContext, Uri.parse(mFilePath));
            // The size stays 0 when no DocumentFile can be built; DocumentFile.length() also
            // returns 0 for an unknown size.
            long fileSize = 0;
            if (file != null) {
                fileSize = file.length();
            }
            statusSharePref.writePref("local_pkg_size", fileSize);
            // Set old OTA version and target OTA version.
            statusSharePref.writePref("old_otaVersion", CommonUtil.getOtaVersionDefault());
            statusSharePref.writePref("new_otaVersion", ota_version);
            setResult(LocalUpdateConstant.CheckFileResult.PKG_MATCHED);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            OppoLog.e(TAG, e.getMessage());
            setResult(LocalUpdateConstant.CheckFileResult.READ_EXCEPTION);
        }
    }

    /**
     * Same message layout as the copy runnable, but with what 11100, so one handler can tell a
     * verify result from a copy result.
     */
    protected void setResult(int result) {
        OppoLog.d(TAG, "setResult ,result = " + result);
        Message m = mHandler.obtainMessage();
        m.what = 11100;
        Bundle bundle = new Bundle();
        bundle.putInt("result", result);
        m.setData(bundle);
        mHandler.sendMessage(m);
    }
}
