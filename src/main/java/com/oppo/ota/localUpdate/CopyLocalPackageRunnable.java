/*
 * Copies a package the user picked as a document URI into a fixed file, localUpdate.zip, in the
 * local update directory, and reports the outcome to a Handler. run() holds a partial wake lock
 * for its whole body. It takes persistable read permission on the URI and checks the document size
 * against free space at the download storage path. It then streams the content with
 * FileUtils.copyToFile, widens permissions on three paths and stores the copy's path in the status
 * preferences. Every outcome is sent through setResult as a CheckFileResult code.
 */
package com.oppo.ota.localUpdate;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileUtils;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import androidx.documentfile.provider.DocumentFile;

import com.oppo.ota.abupdate.ABUpdateUtils;
import com.oppo.ota.db.SharedPrefHelper;
import com.oppo.ota.util.CommonUtil;
import com.oppo.ota.util.FileManager;
import com.oppo.ota.util.OppoLog;

import java.io.File;
import java.io.InputStream;

public class CopyLocalPackageRunnable implements Runnable {
    private static final String TAG = "CopyLocalPackageRunnable";

    private Context mContext;
    private Handler mHandler;
    private String mFilePath;
    /**
     * Created lazily at the top of run and released and nulled in its finally block, so each run
     * on a reused instance gets a fresh lock.
     */
    private PowerManager.WakeLock mWakelock = null;

    public CopyLocalPackageRunnable(Context context, String filePath, Handler handler) {
        this.mContext = context;
        this.mFilePath = filePath;
        this.mHandler = handler;
    }

    @Override
    public void run() {
        if(mWakelock == null) {
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            // PARTIAL_WAKE_LOCK keeps the CPU running while the screen may turn off.
            // ON_AFTER_RELEASE makes the release count as user activity, which restarts the screen
            // timeout.
            mWakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
            mWakelock.acquire();
        }
        ContentResolver cr = mContext.getContentResolver();
        InputStream in = null;
        try {
            OppoLog.d(TAG, "mFilePath = " + mFilePath);
            // Any copy left by an earlier run is removed before the checks, so a run that stops
            // early leaves no stale localUpdate.zip behind.
            File zipFile = new File(FileManager.getLocalUpdateDir(mContext) + File.separator + "localUpdate.zip");
            if (zipFile.exists()) {
                zipFile.delete();
            }

            Uri originUri = Uri.parse(mFilePath);
            try {
                // Persistable permission keeps read access to the URI beyond this process's
                // lifetime. A SecurityException, for example when the grant was not persistable,
                // ends the run with READ_EXCEPTION.
                cr.takePersistableUriPermission(originUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                OppoLog.d(TAG, "uri is granted");
            } catch (SecurityException e) {
                OppoLog.e(TAG, "takePersistableUriPermission ex");
                setResult(LocalUpdateConstant.CheckFileResult.READ_EXCEPTION);
                return;
            }

            if (originUri == null) {
                setResult(LocalUpdateConstant.CheckFileResult.FILE_NOT_EXIST);
                return;
            }

            DocumentFile file = DocumentFile.fromSingleUri(mContext, originUri);
            if (file == null) {
                setResult(LocalUpdateConstant.CheckFileResult.FILE_NOT_EXIST);
                return;
            }

            // first check package size
            long fileLength = file.length();
            String cacheFreeSpace = FileManager.getDownloadStoragePath(mContext);
            // Despite its name, freeSpace holds the shortfall: package size minus available bytes.
            // A 3 GB package with 2 GB free gives 1 GB, which is saved under
            // ab_update_free_memory_size and reported as LOW_MEMORY. Zero or a negative value lets
            // the copy go ahead. DocumentFile.length() returns 0 when the size is unknown, so such
            // a document always passes.
            long freeSpace = fileLength - CommonUtil.getAvailableSize(cacheFreeSpace);
            if (freeSpace > 0) {
                SharedPrefHelper.getHelper().getStatusSharedPref().writePref("ab_update_free_memory_size", freeSpace);
                setResult(LocalUpdateConstant.CheckFileResult.LOW_MEMORY);
                return;
            }

            // Same path as zipFile, checked and deleted again immediately before the copy writes
            // it.
            File targetFile = new File(FileManager.getLocalUpdateDir(mContext) + File.separator + "localUpdate.zip");
            if (targetFile.exists()) {
                targetFile.delete();
            }
            OppoLog.e(TAG, "start copy file to = " + targetFile.getAbsolutePath());
            in = cr.openInputStream(originUri);
            if(in == null){
                OppoLog.e(TAG, "in is null");
                setResult(LocalUpdateConstant.CheckFileResult.ERROR_COPY_FILE_ERROR);
                return;
            }
            // The copy reports success as a boolean, and false maps to ERROR_COPY_FILE_ERROR.
            boolean copySuccess = FileUtils.copyToFile(in, targetFile);
            if (copySuccess) {
                // dir, file, then local update zip; stops at the first failure
                boolean chmodResult = ABUpdateUtils.chmod(new File(cacheFreeSpace))
                        && ABUpdateUtils.chmod(FileManager.getLocalUpdateDir(mContext))
                        && ABUpdateUtils.chmod(targetFile);
                // chmodResult is only logged; COPY_OK is reported whether or not the permission
                // changes succeeded.
                OppoLog.e(TAG, "chmodResult = " + chmodResult + ", targetFile = " + targetFile.getAbsolutePath());
                // The absolute path of the copied package is stored under local_pkg_path in the
                // status preferences.
                SharedPrefHelper
                        .getHelper()
                        .getStatusSharedPref()
                        .writePref("local_pkg_path",
                                targetFile.getAbsolutePath());
                setResult(LocalUpdateConstant.CheckFileResult.COPY_OK);
            } else {
                OppoLog.d(TAG, "copyToFile fail!");
                setResult(LocalUpdateConstant.CheckFileResult.ERROR_COPY_FILE_ERROR);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            OppoLog.e(TAG, e.getMessage());
            setResult(LocalUpdateConstant.CheckFileResult.ERROR_COPY_FILE_ERROR);
        } finally{
            // Runs on every exit, including the early returns, so the wake lock is never left held
            // by this method.
            if(mWakelock != null){
                mWakelock.release();
                mWakelock = null;
            }
        }
    }

    /**
     * Wraps the code in a message with what 11101 and a Bundle entry named "result", then posts it
     * to the handler given in the constructor, which delivers it on that handler's thread.
     */
    protected void setResult(int result) {
        OppoLog.d(TAG, "setResult ,result = " + result);
        Message m = mHandler.obtainMessage();
        m.what = 11101;
        Bundle bundle = new Bundle();
        bundle.putInt("result", result);
        m.setData(bundle);
        mHandler.sendMessage(m);
    }
}
