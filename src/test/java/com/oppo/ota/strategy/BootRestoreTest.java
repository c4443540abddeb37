/*
 * Brings the app to a downloaded package through downloadNewVersion with status 6, clears the
 * notifications and sends the app's BOOT_COMPLETED action. It then expects the install notice to
 * be posted again.
 */
package com.oppo.ota.strategy;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import com.oppo.ota.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.launcher.AppLauncher;

/** After a reboot with a downloaded package waiting, the install reminder comes back. */
@RunWith(RobolectricTestRunner.class)
public class BootRestoreTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppLauncher.startSampleServer();
    }

    @Test
    public void bootWithDownloadedPackageShowsInstallReminder() throws Exception {
        Application app = AppLauncher.startApp();
        AppLauncher.downloadNewVersion(app, 6);

        app.getSystemService(NotificationManager.class).cancelAll(); // a restart clears the notifications
        // The broadcast is limited to the app's package, so only the app's own receivers get it.
        app.sendBroadcast(new Intent("oppo.intent.action.BOOT_COMPLETED").setPackage(app.getPackageName()));
        AppLauncher.waitFor(() -> AppLauncher.notificationTitle(app) != null);
        assertEquals(app.getString(R.string.notice_string_install), AppLauncher.notificationTitle(app));
    }
}
