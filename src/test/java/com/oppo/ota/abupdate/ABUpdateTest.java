package com.oppo.ota.abupdate;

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

import stubs.launcher.AppLauncher;
import stubs.server.UpdateServer;

/** Issue 7 on a virtual A/B device: installing a downloaded A/B package through update_engine and
 *  rebooting to finish (jobs 14, 15). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ABUpdateTest {
    private static File sPackages;
    private static UpdateServer sServer;
    private Application mApp;
    private OTAService mService;
    private IOTAUICtrl mUi;

    @BeforeClass
    public static void startServer() throws Exception {
        sPackages = Files.createTempDirectory("ota-packages").toFile();
        UpdateServer.writeSampleABPackage(sPackages, AppLauncher.NEW_VERSION);
        sServer = new UpdateServer(sPackages, 0);
        AppLauncher.useServer(sServer);
    }

    @Test
    public void abInstallAppliesPayloadThenRebootsToFinish() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        AppLauncher.setDeviceState(mApp);
        ShadowSystemProperties.override("ro.virtual_ab.enabled", "true");
        AppLauncher.newProcess(mApp);
        mService = AppLauncher.startOtaService(mApp);
        mUi = IOTAUICtrl.Stub.asInterface(mService.onBind(new Intent(mApp, OTAService.class)));
        AppLauncher.idle(Duration.ofMillis(1100)); // past the 1 s query debounce
        mService.onStartCommand(new Intent("oppo.intent.action.OTA_CHECK_NEW_VERSION_UPDATE"), 0, 2);
        waitFor(() -> status() == 1);
        mService.onStartCommand(new Intent("oppo.intent.action.OTA_AUTO_DOWNLOAD"), 0, 3);
        waitFor(() -> status() == 10);

        mUi.startABUpdate();
        String reboot = mApp.getString(R.string.vab_notification_notify_reboot);
        waitFor(() -> reboot.equals(shownTitle()));
        assertEquals(15, status());

        mUi.rebootToSwitchSlot();
        PowerManager pm = mApp.getSystemService(PowerManager.class);
        waitFor(() -> !shadowOf(pm).getRebootReasons().isEmpty());
        assertEquals("System update success", shadowOf(pm).getRebootReasons().get(0));
    }

    private String shownTitle() {
        Notification shown = shadowOf(mApp.getSystemService(NotificationManager.class))
                .getNotification(NotificationHelper.NOTIFY_SHARE_ID);
        return shown == null ? null : String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE));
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
