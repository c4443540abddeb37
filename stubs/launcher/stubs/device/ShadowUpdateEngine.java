/* Stand-in for the device's update_engine, reached through android.os.UpdateEngine (a binder to a
 * system daemon that doesn't exist on this host): a Robolectric shadow that keeps the engine's
 * status, checks payload metadata by its "CrAU" magic, reserves space against the free space of
 * the metadata's folder, and applies a payload by reading it from the package file at the given
 * offset and size and checking it against the FILE_SIZE and FILE_HASH (base64 SHA-256) headers.
 * It reports DOWNLOADING progress, FINALIZING and UPDATED_NEED_REBOOT then SUCCESS, or the error
 * code, to the bound callback from its own thread, and records the calls it gets. */
package stubs.device;

import static android.os.UpdateEngine.ErrorCodeConstants.DOWNLOAD_TRANSFER_ERROR;
import static android.os.UpdateEngine.ErrorCodeConstants.NOT_ENOUGH_SPACE;
import static android.os.UpdateEngine.ErrorCodeConstants.PAYLOAD_HASH_MISMATCH_ERROR;
import static android.os.UpdateEngine.ErrorCodeConstants.PAYLOAD_SIZE_MISMATCH_ERROR;
import static android.os.UpdateEngine.ErrorCodeConstants.SUCCESS;
import static android.os.UpdateEngine.UpdateStatusConstants.DOWNLOADING;
import static android.os.UpdateEngine.UpdateStatusConstants.FINALIZING;
import static android.os.UpdateEngine.UpdateStatusConstants.IDLE;
import static android.os.UpdateEngine.UpdateStatusConstants.UPDATED_NEED_REBOOT;

import android.net.Uri;
import android.os.ServiceSpecificException;
import android.os.UpdateEngine;
import android.os.UpdateEngineCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Implements(UpdateEngine.class)
public class ShadowUpdateEngine {
    private static final List<String> sCalls = new CopyOnWriteArrayList<>();
    private static final ExecutorService sEngine = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "update_engine");
        t.setDaemon(true);
        return t;
    });
    private static volatile int sStatus = IDLE;
    private volatile UpdateEngineCallback mCallback;

    @Implementation
    protected void __constructor__() {
        // no binder to look up: this object is the engine
    }

    /** update_engine answers a new client with its current status. */
    @Implementation
    protected boolean bind(UpdateEngineCallback callback) {
        sCalls.add("bind");
        mCallback = callback;
        callback.onStatusUpdate(sStatus, 0f);
        return true;
    }

    @Implementation
    protected boolean verifyPayloadMetadata(String metadataPath) {
        sCalls.add("verifyPayloadMetadata " + metadataPath);
        byte[] magic = new byte[4];
        try (InputStream in = new FileInputStream(metadataPath)) {
            return in.read(magic) == 4 && new String(magic, "US-ASCII").equals("CrAU");
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected UpdateEngine.AllocateSpaceResult allocateSpace(String metadataPath, String[] headers) {
        sCalls.add("allocateSpace " + metadataPath);
        long need = Math.max(0, Long.parseLong(header(headers, "FILE_SIZE", "0"))
                - new File(metadataPath).getAbsoluteFile().getParentFile().getUsableSpace());
        UpdateEngine.AllocateSpaceResult result = ReflectionHelpers.callConstructor(UpdateEngine.AllocateSpaceResult.class);
        ReflectionHelpers.setField(result, "mErrorCode", need > 0 ? NOT_ENOUGH_SPACE : SUCCESS);
        ReflectionHelpers.setField(result, "mFreeSpaceRequired", need);
        return result;
    }

    @Implementation
    protected void applyPayload(String url, long offset, long size, String[] headers) {
        sCalls.add("applyPayload " + url + " " + offset + " " + size);
        if (sStatus != IDLE) {
            throw new ServiceSpecificException(1, "an update is already in progress or applied");
        }
        sStatus = DOWNLOADING;
        sEngine.execute(() -> apply(Uri.parse(url).getPath(), offset, size, headers));
    }

    @Implementation
    protected void cancel() {
        sCalls.add("cancel");
        if (sStatus != IDLE && sStatus != UPDATED_NEED_REBOOT) {
            report(IDLE, 0f);
        }
    }

    @Implementation
    protected void resetStatus() {
        sCalls.add("resetStatus");
        if (sStatus == UPDATED_NEED_REBOOT) {
            report(IDLE, 0f);
        }
    }

    @Implementation
    protected void suspend() {
        sCalls.add("suspend");
    }

    @Implementation
    protected void resume() {
        sCalls.add("resume");
    }

    /** Reads the payload, reporting progress by the part read, then checks its size and hash. */
    private void apply(String path, long offset, long size, String[] headers) {
        int code = SUCCESS;
        try (RandomAccessFile in = new RandomAccessFile(path, "r")) {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[64 * 1024];
            in.seek(offset);
            for (long done = 0; done < size && code == SUCCESS; ) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, size - done));
                if (n < 0) {
                    code = PAYLOAD_SIZE_MISMATCH_ERROR;
                } else {
                    sha256.update(buf, 0, n);
                    done += n;
                    report(DOWNLOADING, (float) done / size);
                }
            }
            if (code == SUCCESS && !header(headers, "FILE_SIZE", "").equals(String.valueOf(size))) {
                code = PAYLOAD_SIZE_MISMATCH_ERROR;
            } else if (code == SUCCESS && !header(headers, "FILE_HASH", "")
                    .equals(Base64.getEncoder().encodeToString(sha256.digest()))) {
                code = PAYLOAD_HASH_MISMATCH_ERROR;
            }
        } catch (Exception e) {
            code = DOWNLOAD_TRANSFER_ERROR;
        }
        if (code == SUCCESS) {
            report(FINALIZING, 0f);
            report(UPDATED_NEED_REBOOT, 1f);
        } else {
            report(IDLE, 0f);
        }
        sCalls.add("complete " + code);
        mCallback.onPayloadApplicationComplete(code);
    }

    private void report(int status, float percent) {
        sStatus = status;
        if (mCallback != null) {
            mCallback.onStatusUpdate(status, percent);
        }
    }

    private static String header(String[] headers, String key, String missing) {
        for (String h : headers) {
            if (h.startsWith(key + "=")) {
                return h.substring(key.length() + 1);
            }
        }
        return missing;
    }

    /** The calls the engine got, in order ("bind", "applyPayload <url> <offset> <size>", ...). */
    public static List<String> calls() {
        return sCalls;
    }

    @Resetter
    public static void reset() {
        sCalls.clear();
        sStatus = IDLE;
    }
}
