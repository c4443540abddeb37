/*
 * Follows a recovery install from its start to the result reported after the restart. After the
 * sample package is downloaded, startInstall(false) is expected to hand the package to recovery,
 * set status 1004 and reboot with the recovery-update reason. The test then sets the build version
 * to the new one, clears notifications and sends the success broadcast. Finally it waits for a
 * Result_Feedback report at the server and checks for the congratulation notification.
 */
package com.oppo.ota.install;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.PowerManager;

import com.oppo.ota.R;
import com.oppo.ota.db.DbHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.file.Files;

import stubs.device.ShadowRecoverySystem;
import stubs.launcher.AppLauncher;
import stubs.server.UpdateServer;

/** Installing a downloaded recovery package by the install button, then the
 *  install result the system reports after the reboot. */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    /**
     * These are kept static so the test can compare the installed file with the served one and
     * read the server's feedback.
     */
    private static File sPackage;
    private static UpdateServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        File packages = AppLauncher.packagesFolder();
        sPackage = UpdateServer.writeSamplePackage(packages, AppLauncher.NEW_VERSION);
        sServer = AppLauncher.startServer(packages);
    }

    @Test
    public void installGoesToRecoveryAndResultIsReportedAfterReboot() throws Exception {
        Application app = AppLauncher.startApp();
        AppLauncher.uiControl(AppLauncher.downloadNewVersion(app, 6)).startInstall(false);
        // The status and reboot checks wait until the recovery shadow has recorded an install.
        AppLauncher.waitFor(() -> !ShadowRecoverySystem.installed().isEmpty());
        assertEquals(1004, DbHelper.getOTAUpdateStatus(app));
        // Files.mismatch returns -1 only when the two files are identical, so recovery must have
        // received exactly the served package.
        assertEquals(-1, Files.mismatch(ShadowRecoverySystem.installed().get(0).toPath(), sPackage.toPath()));
        assertEquals("recovery-update", shadowOf(app.getSystemService(PowerManager.class)).getRebootReasons().get(0));

        // the device restarts into the new version and the system reports the install
        ShadowSystemProperties.override("ro.build.version.ota", AppLauncher.NEW_VERSION);
        // Clearing notifications first keeps an earlier notification from being taken for the
        // result one.
        app.getSystemService(NotificationManager.class).cancelAll();
        // setPackage limits the broadcast to this app, and the ffuresult extra reports success.
        app.sendBroadcast(new Intent(InstallResultReceiver.ACTION_OPPO_OTA_UPDATE_SUCCESSED)
                .setPackage(app.getPackageName()).putExtra("ffuresult", "success"));
        // The test waits for the feedback report before the title check, so the result has been
        // handled when the notification is read.
        AppLauncher.waitFor(() -> sServer.feedbacks().stream().anyMatch(r -> r.type.equals("Result_Feedback")));
        assertEquals(app.getString(R.string.notify_success_congrate), AppLauncher.notificationTitle(app));
    }
}
