/* Stand-in for the device's recovery, reached through android.os.RecoverySystem (which writes the
 * recovery command and reboots into recovery; neither exists on this host): a Robolectric shadow
 * that records each package it is asked to install and asks PowerManager to reboot into recovery
 * as the framework does, so Robolectric's PowerManager records the reboot. */
package stubs.device;

import android.content.Context;
import android.os.PowerManager;
import android.os.RecoverySystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(RecoverySystem.class)
public class ShadowRecoverySystem {
    private static final List<File> sInstalled = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void installPackage(Context context, File packageFile) {
        sInstalled.add(packageFile);
        context.getSystemService(PowerManager.class).reboot(PowerManager.REBOOT_RECOVERY_UPDATE);
    }

    /** The packages handed to recovery, in order. */
    public static List<File> installed() {
        return sInstalled;
    }

    @Resetter
    public static void reset() {
        sInstalled.clear();
    }
}
