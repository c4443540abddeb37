/*
 * Runs the A/B install path against a local update server that serves a sample A/B package. Each
 * test sets the virtual A/B property, starts the app, downloads the new version through
 * AppLauncher and starts the install through the UI control interface. One test follows a good
 * package to the reboot notification and then to a reboot with the success reason. The other
 * corrupts one byte of the downloaded file and waits until the strategy allows no more retries.
 */
package com.oppo.ota.abupdate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.PowerManager;

import com.oppo.ota.R;
import com.oppo.ota.db.DbHelper;
import com.oppo.ota.service.IOTAUICtrl;
import com.oppo.ota.strategy.OTAStrategy;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;

import stubs.launcher.AppLauncher;
import stubs.server.UpdateServer;

/** On a virtual A/B device: installing a downloaded A/B package through update_engine and
 *  rebooting to finish. */
@RunWith(RobolectricTestRunner.class)
public class ABUpdateTest {

    @BeforeClass
    public static void startServer() throws Exception {
        File packages = AppLauncher.packagesFolder();
        UpdateServer.writeSampleABPackage(packages, AppLauncher.NEW_VERSION);
        AppLauncher.startServer(packages);
    }

    @Test
    public void abInstallAppliesPayloadThenRebootsToFinish() throws Exception {
        // The property is set before the app starts, so it is already in place during startup.
        ShadowSystemProperties.override("ro.virtual_ab.enabled", "true");
        Application app = AppLauncher.startApp();
        IOTAUICtrl ui = AppLauncher.uiControl(AppLauncher.downloadNewVersion(app, 10));

        ui.startABUpdate();
        // The status is checked only after the reboot notification's title appears.
        String reboot = app.getString(R.string.vab_notification_notify_reboot);
        AppLauncher.waitFor(() -> reboot.equals(AppLauncher.notificationTitle(app)));
        assertEquals(15, DbHelper.getOTAUpdateStatus(app));

        ui.rebootToSwitchSlot();
        PowerManager pm = app.getSystemService(PowerManager.class);
        // The Robolectric PowerManager shadow records reboot reasons; the test waits for at least
        // one and checks the first.
        AppLauncher.waitFor(() -> !shadowOf(pm).getRebootReasons().isEmpty());
        assertEquals("System update success", shadowOf(pm).getRebootReasons().get(0));
    }

    /** A package damaged after its download fails in update_engine; once the retries are used up
     *  the failure notification stays. */
    @Test
    public void abInstallOfDamagedPackageShowsFailure() throws Exception {
        ShadowSystemProperties.override("ro.virtual_ab.enabled", "true");
        Application app = AppLauncher.startApp();
        IOTAUICtrl ui = AppLauncher.uiControl(AppLauncher.downloadNewVersion(app, 10));
        // The file is opened read-write so a byte can be changed in place without changing the
        // file's length.
        try (RandomAccessFile pkg = new RandomAccessFile(DbHelper.getPackageInstallInfo(app).path, "rw")) {
            long middle = pkg.length() / 2; // inside payload.bin
            pkg.seek(middle);
            int b = pkg.read();
            pkg.seek(middle);
            // write keeps the low eight bits of ~b, so the byte becomes its bitwise complement,
            // for example 0x3C becomes 0xC3.
            pkg.write(~b);
        }

        ui.startABUpdate();
        String failed = app.getString(R.string.vab_notification_install_fail_notice);
        // Status 13 alone does not end the wait while the install can still be retried; canRetry
        // must also be false.
        AppLauncher.waitFor(() -> DbHelper.getOTAUpdateStatus(app) == 13 && !OTAStrategy.canRetry());
        // The one-second idle gives a last notification update time to post before its title is
        // read.
        AppLauncher.idle(Duration.ofSeconds(1));
        assertEquals(failed, AppLauncher.notificationTitle(app));
    }
}
