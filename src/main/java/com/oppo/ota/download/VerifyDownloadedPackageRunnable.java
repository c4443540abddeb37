/*
 * Verifies a downloaded update package on a background thread and reports the outcome to a
 * Handler. run reads the metadata entry inside the package zip and passes it to
 * VerifyOTAPackageUtil.verifyVABPackage. sendResult then posts message 3004 carrying a success
 * flag, the raw result code and the auto-download flag.
 */
package com.oppo.ota.download;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.oppo.ota.abupdate.ABUpdateUtils;
import com.oppo.ota.util.OppoLog;
import com.oppo.ota.util.VerifyOTAPackageUtil;

import java.io.File;

public class VerifyDownloadedPackageRunnable implements Runnable {
    private static final String TAG = "VerifyLocalPackageRunnable";
    private boolean mAutoDownload;
    private Context mContext = null;
    private String mFilePath = null;
    private Handler mHandler = null;

    public VerifyDownloadedPackageRunnable(Context context, String filePath, Handler handler, boolean isAutoDownload) {
        this.mContext = context;
        this.mFilePath = filePath;
        this.mHandler = handler;
        this.mAutoDownload = isAutoDownload;
    }

    public void run() {
        // A missing path is reported as code -103 without any file being opened.
        if (this.mFilePath == null || this.mFilePath.isEmpty()) {
            OppoLog.d(TAG, "filePath is empty or null");
            sendResult(-103);
            return;
        }
        OppoLog.d(TAG, "filePath = " + this.mFilePath);
        int result = VerifyOTAPackageUtil.verifyVABPackage(this.mContext,
                ABUpdateUtils.getZipFileContent(new File(this.mFilePath), "META-INF/com/android/metadata"));
        sendResult(result);
    }

    protected void sendResult(int result) {
        OppoLog.d(TAG, "setResult ,result = " + result);
        // Only a result of 0 counts as success. Every result, including 0, is also passed on
        // unchanged as failedReason, so the handler sees the exact code.
        boolean bRet = result == 0;
        Message msg = this.mHandler.obtainMessage(3004);
        Bundle bundle = new Bundle();
        bundle.putBoolean("result", bRet);
        bundle.putInt("failedReason", result);
        bundle.putBoolean("autoDownload", this.mAutoDownload);
        msg.setData(bundle);
        this.mHandler.sendMessage(msg);
    }
}
