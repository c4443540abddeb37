package com.oppo.ota.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.oppo.ota.R;
import com.oppo.ota.service.OTAService;
import com.oppo.ota.util.NotificationHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.launcher.AppLauncher;
import stubs.server.UpdateServer;

/** Issue 7: after a reboot with a downloaded package waiting, the install reminder comes back (job 18). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BootRestoreTest {
    private Application mApp;

    @BeforeClass
    public static void startServer() throws Exception {
        File packages = Files.createTempDirectory("ota-packages").toFile();
        UpdateServer.writeSamplePackage(packages, AppLauncher.NEW_VERSION);
        AppLauncher.useServer(new UpdateServer(packages, 0));
    }

    @Test
    public void bootWithDownloadedPackageShowsInstallReminder() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        AppLauncher.setDeviceState(mApp);
        AppLauncher.newProcess(mApp);
        OTAService service = AppLauncher.startOtaService(mApp);
        AppLauncher.idle(Duration.ofMillis(1100)); // past the 1 s query debounce
        service.onStartCommand(new Intent("oppo.intent.action.OTA_CHECK_NEW_VERSION_UPDATE"), 0, 2);
        waitFor(() -> status() == 1);
        service.onStartCommand(new Intent("oppo.intent.action.OTA_AUTO_DOWNLOAD"), 0, 3);
        waitFor(() -> status() == 6);

        NotificationManager notifications = mApp.getSystemService(NotificationManager.class);
        notifications.cancelAll(); // a restart clears the notifications
        mApp.sendBroadcast(new Intent("oppo.intent.action.BOOT_COMPLETED").setPackage(mApp.getPackageName()));
        waitFor(() -> shadowOf(notifications).getNotification(NotificationHelper.NOTIFY_SHARE_ID) != null);
        Notification shown = shadowOf(notifications).getNotification(NotificationHelper.NOTIFY_SHARE_ID);
        assertEquals(mApp.getString(R.string.notice_string_install),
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
