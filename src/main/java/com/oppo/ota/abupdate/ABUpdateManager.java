/*
 * Drives an A/B system update through Android's UpdateEngine and relays each engine status to
 * registered listeners. The single instance from getInstance needs init with a Context before
 * startPayload, and bind starts engine binding on a worker thread, then waits briefly for the
 * first status callback. startPayload holds a wake lock, checks the package's metadata, copies the
 * payload metadata out of the zip to verify it and ask for space, and then applies payload.bin at
 * its offset inside the zip. ABUpdateEngineCallback stores the engine state and progress and
 * notifies a copy of the listener list, which is guarded by the callback object's monitor. The
 * wake lock is released on success, on an error report, on a low-space report and when applying
 * completes.
 */
package com.oppo.ota.abupdate;

import android.content.Context;
import android.net.Uri;
import android.os.PowerManager;
import android.os.UpdateEngine;
import android.os.UpdateEngineCallback;

import com.oppo.ota.util.FileManager;
import com.oppo.ota.util.OppoLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ABUpdateManager {
    private static final String TAG = "ABUpdateManager";
    private static final long LOCK_TIME_OUT = 60 * 60 * 1000;//60minutes
    private Context mContext;
    private UpdateEngine mUpdateEngine;
    private UpdateEngineCallback mABUpdateEngineCallback;
    private PowerManager.WakeLock mWakelock = null;
    /**
     * Zero-length array used only as a monitor for the bind handshake between waitBindUpdateEngine
     * and onStatusUpdate.
     */
    private byte[] mWaitLock = new byte[0];
    /**
     * Becomes true on the first status callback; after that, later bind calls no longer wait.
     */
    private volatile boolean isBindUpdateEngine = false;
    /**
     * Guarded by the mABUpdateEngineCallback monitor, which is the same object the callback locks
     * with synchronized (this). Every dispatch iterates a copy, so listeners may register or
     * unregister from inside a callback.
     */
    private List<IABUpdateStateListener> mListeners = new ArrayList<IABUpdateStateListener>();
    /**
     * Written from the callback thread and read by the getter and startPayload. It starts at IDLE
     * and is set to -118 while a bind is waiting, until a real status overwrites it.
     */
    private int mUpdateEngineState = UpdateEngine.UpdateStatusConstants.IDLE;
    private int mABUpdateProgress;
    private static final int ONE_HUNDRED = 100;

    /**
     * The engine and callback exist only on devices that support A/B updates. Otherwise both stay
     * null, and the wrapper methods below catch and log the exception their calls raise.
     */
    private ABUpdateManager() {
        if (ABUpdateUtils.isDeviceSupportABUpdate()) {
            mUpdateEngine = new UpdateEngine();
            mABUpdateEngineCallback = new ABUpdateEngineCallback();
        }
    }

    /**
     * Must run before startPayload, which gets the PowerManager from this context.
     */
    public void init(Context context) {
        mContext = context;
    }

    public void bind() {
        if (ABUpdateUtils.isDeviceSupportABUpdate()) {
            // Binding runs on its own thread while the calling thread blocks in
            // waitBindUpdateEngine until the first onStatusUpdate or the timeout.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mUpdateEngine.bind(mABUpdateEngineCallback);
                }
            }).start();
            waitBindUpdateEngine();
        }
    }

    private void waitBindUpdateEngine() {
        synchronized (mWaitLock) {
            try {
                // The wait lasts at most 600 ms and ends on notifyAll or on timeout, with no
                // retry, so bind returns even if the engine never reports. Once the flag is
                // already set, nothing waits and the state is left as it is.
                if (!isBindUpdateEngine) {
                    mUpdateEngineState = -118;
                    mWaitLock.wait(600);
                }
            } catch (InterruptedException e) {
                OppoLog.e(TAG, "wait BindUpdateEngine InterruptedException" + e);
            }
        }
    }

    private static volatile ABUpdateManager sABUpdateManager;

    /**
     * Double-checked locking: the volatile field makes a fully built instance visible to threads
     * that skip the synchronized block.
     */
    public static ABUpdateManager getInstance() {
        if (sABUpdateManager == null) {
            synchronized (ABUpdateManager.class) {
                if (sABUpdateManager == null) {
                    sABUpdateManager = new ABUpdateManager();
                }
            }
        }
        return sABUpdateManager;
    }

    /**
     * Error and low-space calls may arrive on the thread calling startPayload, while the others
     * arrive on the thread delivering engine callbacks.
     */
    public interface IABUpdateStateListener {
        void onUpdateFinalizing(int progress, int state);

        void onUpdateFinish(int errorCode);

        void onProgressUpdated(int progress);

        void onUpdateError(int state);

        void onUpdateSuccess();

        void onLowMemory(long freeSpaceRequired);
    }

    /**
     * Codes passed to onUpdateError for failures found before the engine applies anything. TBD
     * also covers any exception thrown during startPayload.
     */
    public static class ErrorState {
        public static final int TBD = -1010;
        public static final int FILE_NOT_EXIST = -1001;
        public static final int FILE_NOT_MATCH = -1002;
        public static final int DEVICE_NOT_SUPPORT = -1003;
    }

    private class ABUpdateEngineCallback extends UpdateEngineCallback {
        /**
         * Holds the latest listener snapshot and is replaced on every dispatch.
         */
        private List<IABUpdateStateListener> templisteners = null;

        @Override
        public void onStatusUpdate(int status, float percent) {
            // Runs for every status, not only the first. Setting the flag under the same monitor
            // as the waiter keeps a later bind from waiting again.
            synchronized (mWaitLock) {
                mWaitLock.notifyAll();
                isBindUpdateEngine = true;
            }
            OppoLog.e(TAG, "UpdateEngineCallback onStatusUpdate-- ,status = " + status + " ,percent=" + percent);
            mUpdateEngineState = status;
            switch (status) {
                case UpdateEngine.UpdateStatusConstants.IDLE:
                    OppoLog.d(TAG, "IDLE");
                    break;
                case 11:
                    // status 11 is ignored
                    break;
                case UpdateEngine.UpdateStatusConstants.UPDATE_AVAILABLE:
                case UpdateEngine.UpdateStatusConstants.DOWNLOADING:
                    OppoLog.d(TAG, "DOWNLOADING");
                    // The fraction is scaled to a percent and truncated, so 0.456 becomes 45. A
                    // value of 0 notifies no one, and anything above 100 is capped at 100.
                    mABUpdateProgress = ((int) (percent * ONE_HUNDRED));
                    if (mABUpdateProgress != 0) {
                        if (mABUpdateProgress > ONE_HUNDRED) {
                            mABUpdateProgress = ONE_HUNDRED;
                        }
                        // This is the same monitor registerListener and
                        // unRegisterUpdateStateListener use, so the copy never sees the list
                        // mid-change.
                        synchronized (this) {
                            templisteners = new ArrayList<IABUpdateStateListener>(mListeners);
                        }
                        for (IABUpdateStateListener iABUpdateStateListener : templisteners) {
                            iABUpdateStateListener.onProgressUpdated(mABUpdateProgress);
                        }
                    }
                    break;
                case UpdateEngine.UpdateStatusConstants.VERIFYING:
                case UpdateEngine.UpdateStatusConstants.FINALIZING:
                    OppoLog.d(TAG, "FINALIZING");
                    // Verification and finalizing are both reported as 99 so the progress never
                    // shows 100 before the reboot-required state arrives.
                    mABUpdateProgress = ONE_HUNDRED - 1;
                    synchronized (this) {
                        templisteners = new ArrayList<IABUpdateStateListener>(mListeners);
                    }
                    for (IABUpdateStateListener iABUpdateStateListener : templisteners) {
                        iABUpdateStateListener.onUpdateFinalizing(mABUpdateProgress, status);
                    }
                    break;
                case UpdateEngine.UpdateStatusConstants.UPDATED_NEED_REBOOT:
                    OppoLog.d(TAG, "UPDATED_NEED_REBOOT");
                    mABUpdateProgress = ONE_HUNDRED;
                    synchronized (this) {
                        templisteners = new ArrayList<IABUpdateStateListener>(mListeners);
                    }
                    for (IABUpdateStateListener iABUpdateStateListener : templisteners) {
                        iABUpdateStateListener.onUpdateSuccess();
                    }
                    releaseWakeLock();
                    break;
                // Any status not handled above, including errors reported by the engine, reaches
                // listeners as onUpdateError with the raw status and ends the wake lock.
                default:
                    OppoLog.e(TAG, "TBD state...");
                    synchronized (this) {
                        templisteners = new ArrayList<IABUpdateStateListener>(mListeners);
                    }
                    for (IABUpdateStateListener iABUpdateStateListener : templisteners) {
                        iABUpdateStateListener.onUpdateError(status);
                    }
                    releaseWakeLock();
                    break;
            }
        }

        @Override
        public void onPayloadApplicationComplete(int resultCode) {
            OppoLog.e(TAG, "UpdateEngineCallback onPayloadApplicationComplete ,resultCode = " + resultCode);
            List<IABUpdateStateListener> listeners = null;
            synchronized (this) {
                listeners = new ArrayList<IABUpdateStateListener>(mListeners);
                templisteners = listeners;
            }
            if (listeners != null) {
                for (IABUpdateStateListener listener : listeners) {
                    // A failed result gives each listener onUpdateError and then onUpdateFinish,
                    // while success gives only onUpdateFinish.
                    if (resultCode != UpdateEngine.ErrorCodeConstants.SUCCESS) {
                        listener.onUpdateError(resultCode);
                    }
                    listener.onUpdateFinish(resultCode);
                }
            }
            releaseWakeLock();
        }
    }

    /**
     * Null listeners and listeners already in the list are ignored, so registering twice never
     * doubles the notifications.
     */
    public void registerListener(IABUpdateStateListener listener) {
        synchronized (mABUpdateEngineCallback) {
            if (listener != null && !mListeners.contains(listener)) {
                OppoLog.d(TAG, "registerUpdateStateListener");
                mListeners.add(listener);
            }
        }
    }

    public void unRegisterUpdateStateListener(IABUpdateStateListener listener) {
        synchronized (mABUpdateEngineCallback) {
            if (listener != null && mListeners.contains(listener)) {
                OppoLog.d(TAG, "unRegisterUpdateStateListener");
                mListeners.remove(listener);
            }
        }
    }

    /**
     * Raw engine status from the last callback, or -118 while a bind wait has found no status yet.
     */
    public int getUpdateEngineState() {
        return mUpdateEngineState;
    }

    public int getUpdateProgress() {
        return mABUpdateProgress;
    }

    public UpdateEngine getUpdateEngine(){
        return  mUpdateEngine;
    }

    /**
     * Reports every failure through listeners rather than by throwing. The given listener is
     * registered first so it also gets those reports.
     */
    public void startPayload(String zipFilePath, IABUpdateStateListener stateListener) {
        OppoLog.d(TAG, "startPayload enter...");
        try {
            // The wake lock is created and acquired when the field is null or no longer held. It is
            // released on success, on error, on low space, and when applying completes. The
            // timeout frees it even if no callback arrives.
            if (mWakelock == null || !mWakelock.isHeld()) {
                PowerManager pm = (PowerManager) (mContext.getSystemService(Context.POWER_SERVICE));
                mWakelock = pm.newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.PARTIAL_WAKE_LOCK, TAG);
                mWakelock.acquire(LOCK_TIME_OUT);
            }
            OppoLog.d(TAG, "mUpdateEngineState = " + mUpdateEngineState);
            // Stops any update already in progress. The wrapper swallows the exception when
            // nothing is running, so this is safe to call first.
            cancel();
            // A finished update must be reset before the engine accepts a new payload.
            if (mUpdateEngineState == UpdateEngine.UpdateStatusConstants.UPDATED_NEED_REBOOT) {
                OppoLog.e(TAG, "mUpdateEngine.resetStatus()");
                mUpdateEngine.resetStatus();
            }
        } catch (Exception e) {
            // Registered here as well, so the listener still receives the TBD error when the wake
            // lock or cancel step throws.
            registerListener(stateListener);
            OppoLog.i(TAG, "ABUpdateManager" + "operate state exception:" + e.toString());
            e.printStackTrace();
            updateError(ErrorState.TBD);
            return;
        }
        try {
            // 注册监听
            registerListener(stateListener);
            File otaPack = new File(zipFilePath);
            if (!otaPack.exists()) {
                OppoLog.d(TAG, "File does not exists:" + otaPack);
                updateError(ErrorState.FILE_NOT_EXIST);
                return;
            }
            // check if this is ab update
            List<String> metaContent = ABUpdateUtils.getZipFileContent(otaPack, "META-INF/com/android/metadata");
            Map<String, String> metaMap = ABUpdateUtils.list2Map(metaContent);
            if (metaMap == null) {
                OppoLog.e(TAG, "applyPayload META-INF/com/android/metadata not exist");
                updateError(ErrorState.FILE_NOT_MATCH);
                return;
            }
            // The package must declare ota-type with the value AB in any letter case; non-A/B
            // packages are rejected as FILE_NOT_MATCH.
            if (!metaMap.containsKey("ota-type") ||
                    !metaMap.get("ota-type").equalsIgnoreCase("AB")) {
                OppoLog.e(TAG, "applyPayload not AB install package");
                updateError(ErrorState.FILE_NOT_MATCH);
                return;
            }
            // read property files list
            String propertyFileNames = metaMap.get("ota-property-files");
            // Each comma-separated entry has the form name:offset:size, which gives the byte range
            // of that file inside the zip.
            if (!propertyFileNames.contains("payload.bin")) {
                OppoLog.e(TAG, "applyPayload does not contains payload.bin");
                updateError(ErrorState.FILE_NOT_MATCH);
                return;
            }
            // Example: "payload.bin:1500:900000,payload_metadata.bin:1500:4000" gives payload
            // offset 1500 and size 900000, and metadata offset 1500 and size 4000.
            String[] propertyFileArray = propertyFileNames.split(",");
            String payloadBinItem = "";
            for (String item : propertyFileArray) {
                if (item.startsWith("payload.bin")) {
                    payloadBinItem = item;
                    break;
                }
            }
            // parse payload.bin params
            String[] paramsArray = payloadBinItem.split(":");
            long offsetPayload = 0;
            long sizePayload = 0;
            // An entry with fewer than three colon-separated parts is rejected. A non-numeric
            // offset or size throws and ends as TBD through the outer catch.
            if (paramsArray.length >= 3) {
                offsetPayload = Long.parseLong(paramsArray[1]);
                sizePayload = Long.parseLong(paramsArray[2]);
            } else {
                OppoLog.e(TAG, "payload.bin params is error");
                updateError(ErrorState.FILE_NOT_MATCH);
                return;
            }
            // get payload_metadata.bin
            String payloadMetadataBinItem = "";
            for (String item : propertyFileArray) {
                if (item.startsWith("payload_metadata.bin")) {
                    payloadMetadataBinItem = item;
                    break;
                }
            }
            // parse payload_metadata.bin params
            paramsArray = payloadMetadataBinItem.split(":");
            long offsetMetadata = 0;
            long sizeMetadata = 0;
            // When no payload_metadata.bin entry exists, the split gives fewer than three parts
            // and the package is rejected.
            if (paramsArray.length >= 3) {
                offsetMetadata = Long.parseLong(paramsArray[1]);
                sizeMetadata = Long.parseLong(paramsArray[2]);
            } else {
                OppoLog.e(TAG, "payloadMetadataBinItem.bin params is error");
                updateError(ErrorState.FILE_NOT_MATCH);
                return;
            }
            // read properties
            List<String> propertiesList = ABUpdateUtils.getZipFileContent(otaPack, "payload_properties.txt");
            if(propertiesList == null){
                OppoLog.e(TAG, "payloadPropList is null");
                updateError(ErrorState.FILE_NOT_MATCH);
                return;
            } else if(propertiesList.size() == 0){
                OppoLog.e(TAG, "payloadPropList.size() == 0 ");
            }
            String[] propertiesArray = ABUpdateUtils.covertListToStringArray(propertiesList);
            //verify,allocateSpace........
            String filePath = String.valueOf(Uri.fromFile(otaPack));
            OppoLog.e(TAG, "payloadFile:" + filePath + " ,offset:" + offsetPayload + " ,size:" + sizePayload + " ,headerKeyValuePairs:" + Arrays.toString(propertiesArray));
            if (mUpdateEngine != null) {
                OppoLog.e(TAG, "Calling verifyPayloadMetadata...allocateSpace...");
                long freeSpaceRequired = allocateSpace(zipFilePath, offsetMetadata, sizeMetadata, propertiesArray);
                // A positive result means the engine needs that many more bytes free. Listeners
                // get onLowMemory and the payload is not applied.
                if (freeSpaceRequired > 0) {
                    lowMemory(freeSpaceRequired);
                    return;
                }
                mUpdateEngine.applyPayload(filePath, offsetPayload, sizePayload, propertiesArray);
            } else {
                OppoLog.e(TAG, "mUpdateEngine == null");
                updateError(ErrorState.TBD);
            }
        } catch (Exception e) {
            OppoLog.i(TAG, "ABUpdateManager" + "install exception:" + e.toString());
            e.printStackTrace();
            updateError(ErrorState.TBD);
        }
    }

    /**
     * Copies size bytes, starting at offset, from the zip into payload_metadata.bin in the
     * download dir, verifies them with the engine, and then asks the engine to reserve space. It
     * returns the bytes still required, and 0 on any failure, so startPayload then goes on to
     * applyPayload.
     */
    private long allocateSpace(String zipFilePath, long offset, long size, String[] properties) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(new File(zipFilePath));
            // An existing file is truncated by the output stream, so each call writes a fresh
            // copy.
            File tempFile = new File(FileManager.getDownloadDir(null) + "/payload_metadata.bin");
            if (!tempFile.exists())
                tempFile.createNewFile();
            fos = new FileOutputStream(tempFile);
            byte[] buffer = new byte[BUFFER_SIZE];
            int len = 0;
            long fileSize = 0;
            long readSize = 0;
            // The actual skipped count is only logged, and copying starts wherever the stream now
            // stands.
            long skiped = fis.skip(offset);
            OppoLog.d(TAG, "skiped = " + skiped);
            while ((len = fis.read(buffer)) != -1) {
                fileSize += len;
                // Trims the last chunk so exactly size bytes are written. For size 2500 with
                // 1024-byte reads, the totals run 1024, 2048, 3072, and the last write is 2500 -
                // 3072 + 1024 = 452 bytes.
                if (fileSize >= size) {
                    readSize = size - fileSize + len;
                    fos.write(buffer, 0, (int) readSize);
                    break;
                } else {
                    fos.write(buffer, 0, len);
                }
            }
            // The chain stops at the first false, and the result is only logged, so a failed chmod
            // does not stop verification.
            boolean chmodResult =
                    ABUpdateUtils.chmod(new File(FileManager.getDownloadStoragePath(null))) &&
                            ABUpdateUtils.chmod(FileManager.getDownloadDir(null)) &&
                            ABUpdateUtils.chmod(tempFile);
            OppoLog.e(TAG, "chmodResult = " + chmodResult);
            boolean result = false;
            try {
                result = mUpdateEngine.verifyPayloadMetadata(tempFile.getAbsolutePath());
                OppoLog.e(TAG, "result = " + result);
                // When verification fails, nothing is allocated and the method falls through to
                // return 0.
                if (result) {
                    try {
                        long freeSpaceRequired = 0;
                        UpdateEngine.AllocateSpaceResult getAllocateResult = mUpdateEngine.allocateSpace(tempFile.getAbsolutePath(), properties);
                        // The error code is only logged. The caller decides only on the required
                        // free space.
                        int getErrorCode = getAllocateResult.getErrorCode();
                        freeSpaceRequired = getAllocateResult.getFreeSpaceRequired();
                        OppoLog.e(TAG, "getErrorCode = " + getErrorCode);
                        OppoLog.e(TAG, "getFreeSpaceRequired = " + freeSpaceRequired);
                        return freeSpaceRequired;
                    } catch (Exception e1) {
                        OppoLog.e(TAG, "allocateSpace ex " + e1.getMessage());
                        e1.printStackTrace();
                    }
                }
            } catch (Exception e2) {
                OppoLog.e(TAG, "verifyPayloadMetadata ex " + e2.getMessage());
                e2.printStackTrace();
            }
        } catch (IOException e) {
            OppoLog.e(TAG, "IOException: " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    OppoLog.e(TAG, "Exception: " + e.getMessage());
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    OppoLog.e(TAG, "Exception: " + e.getMessage());
                }
            }
        }
        return 0;
    }

    /**
     * Logs and swallows engine exceptions, so callers get no failure signal from here.
     */
    public void applyPayload(String filePath, long offset, long size, String[] headerKeyValuePairs) {
        try {
            mUpdateEngine.applyPayload(filePath, offset, size, headerKeyValuePairs);
        } catch (Exception e) {
            OppoLog.w(TAG, "UpdateEngine applyPayload exception " + e.getMessage());
        }

    }

    public void suspend() {
        OppoLog.d(TAG, "suspend ");
        try {
            mUpdateEngine.suspend();
        } catch (Exception e) {
            OppoLog.w(TAG, "UpdateEngine suspend exception " + e.getMessage());
        }

    }

    public void resume() {
        OppoLog.d(TAG, "resume ");
        try {
            mUpdateEngine.resume();
        } catch (Exception e) {
            OppoLog.w(TAG, "UpdateEngine resume exception " + e.getMessage());
        }

    }

    /**
     * Like the other engine wrappers, this logs any exception instead of throwing, which covers an
     * unsupported device where the engine is null.
     */
    public void cancel() {
        try {
            mUpdateEngine.cancel();
        } catch (Exception e) {
            OppoLog.w(TAG, "UpdateEngine cancel exception " + e.getMessage());
        }

    }

    public void resetStatus() {
        try {
            mUpdateEngine.resetStatus();
        } catch (Exception e) {
            OppoLog.w(TAG, "UpdateEngine resetStatus exception " + e.getMessage());
        }

    }

    /**
     * Cancels first and then resets, so a running or finished update both end at a clean engine
     * status.
     */
    public void clearUpdateEngine() {
        OppoLog.d(TAG, "clearUpdateEngine mUpdateEngineState = " + mUpdateEngineState);
        cancel();
        resetStatus();
    }

    /**
     * May run more than once per update, for example on an error status and again on completion.
     * Releasing a lock that is not held throws, and the exception is caught and only logged.
     */
    private void releaseWakeLock() {
        if (mWakelock != null) {
            try {
                OppoLog.d(TAG, "releaseWakeLock");
                mWakelock.release();
            } catch (Exception e) {
                OppoLog.d(TAG, "releaseWakeLock Exception " + e.getMessage());
            }

        }
    }

    /**
     * Notifies a copy of the listeners taken under the callback's monitor and then drops the wake
     * lock, so each early return in startPayload ends the hold.
     */
    private void updateError(int error) {
        List<IABUpdateStateListener> listeners = null;
        synchronized (mABUpdateEngineCallback) {
            listeners = new ArrayList<IABUpdateStateListener>(mListeners);
        }
        for (IABUpdateStateListener listener : listeners) {
            listener.onUpdateError(error);
        }

        releaseWakeLock();
    }

    /**
     * Same snapshot pattern as updateError, but it passes the engine's required free-space figure
     * to onLowMemory.
     */
    private void lowMemory(long freeSpaceRequired) {
        List<IABUpdateStateListener> listeners = null;
        synchronized (mABUpdateEngineCallback) {
            listeners = new ArrayList<IABUpdateStateListener>(mListeners);
        }
        for (IABUpdateStateListener listener : listeners) {
            listener.onLowMemory(freeSpaceRequired);
        }

        releaseWakeLock();
    }

    /**
     * Chunk size for copying the payload metadata in allocateSpace.
     */
    private static final int BUFFER_SIZE = 1024;
    private static final int CANCEL_SLEEP_TIME_OUT = 3000;
}
