package com.oppo.ota.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.PowerManager;

import com.oppo.ota.R;
import com.oppo.ota.service.IOTAUICtrl;
import com.oppo.ota.service.OTAService;
import com.oppo.ota.util.NotificationHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.device.ShadowRecoverySystem;
import stubs.launcher.AppLauncher;
import stubs.server.UpdateServer;

/** Issue 7: installing a downloaded recovery package by the install button (job 12), then the
 *  install result the system reports after the reboot (job 17). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class InstallTest {
    private static File sPackage;
    private static UpdateServer sServer;
    private Application mApp;

    @BeforeClass
    public static void startServer() throws Exception {
        File packages = Files.createTempDirectory("ota-packages").toFile();
        sPackage = UpdateServer.writeSamplePackage(packages, AppLauncher.NEW_VERSION);
        sServer = new UpdateServer(packages, 0);
        AppLauncher.useServer(sServer);
    }

    @Test
    public void installGoesToRecoveryAndResultIsReportedAfterReboot() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        AppLauncher.setDeviceState(mApp);
        AppLauncher.newProcess(mApp);
        OTAService service = AppLauncher.startOtaService(mApp);
        AppLauncher.idle(Duration.ofMillis(1100)); // past the 1 s query debounce
        service.onStartCommand(new Intent("oppo.intent.action.OTA_CHECK_NEW_VERSION_UPDATE"), 0, 2);
        waitFor(() -> status() == 1);
        service.onStartCommand(new Intent("oppo.intent.action.OTA_AUTO_DOWNLOAD"), 0, 3);
        waitFor(() -> status() == 6);

        IOTAUICtrl.Stub.asInterface(service.onBind(new Intent(mApp, OTAService.class))).startInstall(false);
        waitFor(() -> !ShadowRecoverySystem.installed().isEmpty());
        assertEquals(1004, status());
        assertEquals(-1, Files.mismatch(ShadowRecoverySystem.installed().get(0).toPath(), sPackage.toPath()));
        assertEquals("recovery-update", shadowOf(mApp.getSystemService(PowerManager.class)).getRebootReasons().get(0));

        // the device restarts into the new version and the system reports the install
        ShadowSystemProperties.override("ro.build.version.ota", AppLauncher.NEW_VERSION);
        NotificationManager notifications = mApp.getSystemService(NotificationManager.class);
        notifications.cancelAll();
        mApp.sendBroadcast(new Intent(InstallResultReceiver.ACTION_OPPO_OTA_UPDATE_SUCCESSED)
                .setPackage(mApp.getPackageName()).putExtra("ffuresult", "success"));
        waitFor(() -> sServer.feedbacks().stream().anyMatch(r -> r.type.equals("Result_Feedback")));
        Notification shown = shadowOf(notifications).getNotification(NotificationHelper.NOTIFY_SHARE_ID);
        assertEquals(mApp.getString(R.string.notify_success_congrate),
                shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    private int status() {
        return mApp.getSharedPreferences("update_status", 0).getInt("ota_update_status", 0);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            AppLauncher.idle(Duration.ofMillis(200));
        }
        assertTrue(done.getAsBoolean());
    }
}
