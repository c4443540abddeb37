/* Stand-in for the device's lock settings (the lock_settings system service behind the hidden
 * com.android.internal.widget.LockPatternUtils; it does not exist on this host): a Robolectric shadow
 * that holds one lock-screen credential, set with setLock, and answers the credential type (from
 * which the framework derives password quality, isSecure, isLockPassword/PatternEnabled) and the
 * credential check. The framework's own LockPatternChecker runs the check off the main thread and
 * calls the app's callback. As the service does, the fifth wrong attempt in a row is throttled for
 * 30 s. It starts with no lock. */
package stubs.device;

import com.android.internal.widget.LockPatternUtils;
import com.android.internal.widget.LockscreenCredential;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.Arrays;

@Implements(value = LockPatternUtils.class, isInAndroidSdk = false)
public class ShadowLockPatternUtils {
    private static final int MAX_FAILED_ATTEMPTS = 5;
    private static final int THROTTLE_MS = 30000;
    private static int sType = LockPatternUtils.CREDENTIAL_TYPE_NONE;
    private static byte[] sSecret = new byte[0];
    private static int sFailedAttempts;

    /** Sets the device's lock, e.g. LockscreenCredential.createPin("1234"); createNone() removes it. */
    public static synchronized void setLock(LockscreenCredential credential) {
        sType = credential.getType();
        sSecret = credential.getCredential().clone();
        sFailedAttempts = 0;
    }

    @Implementation
    protected int getCredentialTypeForUser(int userHandle) {
        return sType;
    }

    @Implementation
    protected boolean checkCredential(LockscreenCredential credential, int userId,
            LockPatternUtils.CheckCredentialProgressCallback progressCallback)
            throws LockPatternUtils.RequestThrottledException {
        synchronized (ShadowLockPatternUtils.class) {
            if (sType != LockPatternUtils.CREDENTIAL_TYPE_NONE && credential.getType() == sType
                    && Arrays.equals(credential.getCredential(), sSecret)) {
                sFailedAttempts = 0;
                return true;
            }
            if (++sFailedAttempts >= MAX_FAILED_ATTEMPTS) {
                sFailedAttempts = 0;
                throw new LockPatternUtils.RequestThrottledException(THROTTLE_MS);
            }
            return false;
        }
    }

    /** The device's default: the drawn pattern is shown. */
    @Implementation
    protected boolean isVisiblePatternEnabled(int userId) {
        return true;
    }

    @Resetter
    public static synchronized void reset() {
        sType = LockPatternUtils.CREDENTIAL_TYPE_NONE;
        sSecret = new byte[0];
        sFailedAttempts = 0;
    }
}
