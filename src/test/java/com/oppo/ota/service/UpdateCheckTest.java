package com.oppo.ota.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.launcher.AppLauncher;
import stubs.server.UpdateServer;

/** The check action asks the update server, keeps a known version,
 *  drops a version the server withdrew and, on no response, checks the stored version is still
 *  offered. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private static File sPackages;
    private static UpdateServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sPackages = AppLauncher.packagesFolder();
        sServer = AppLauncher.startServer(sPackages);
    }

    @Test
    public void checkFindsNewVersionThenSameThenWithdrawnThenNoResponse() throws Exception {
        Application app = AppLauncher.startApp();
        OTAService service = AppLauncher.startOtaService(app);
        SharedPreferences status = app.getSharedPreferences("update_status", 0);

        File zip = UpdateServer.writeSamplePackage(sPackages, AppLauncher.NEW_VERSION);
        checkAndSeeNotification(app, service);
        assertEquals(1, status.getInt("ota_update_status", 0));
        try (Cursor patch = app.getContentResolver().query(Uri.parse("content://com.oppo.ota/patch"),
                new String[] {"new_version"}, null, null, null)) {
            patch.moveToFirst();
            assertEquals(AppLauncher.NEW_VERSION, patch.getString(0));
        }
        long foundAt = status.getLong("ota_check_new_version_time", 0);
        // a release device (no ro.build.type.version.ota) asks for release builds
        assertEquals("1", sServer.received.stream().filter(r -> r.type.equals("Query_Update"))
                .findFirst().get().body.optString("type"));

        // the server still offers the stored package, now silent: the "same version" path syncs
        // the silence columns, not stored anew, and the status stays
        File silent = new File(sPackages, AppLauncher.NEW_VERSION + ".properties");
        Files.write(silent.toPath(), "silenceUpdate=1\nnoticeType=0\n".getBytes(StandardCharsets.UTF_8));
        checkAndSeeNotification(app, service);
        assertEquals(foundAt, status.getLong("ota_check_new_version_time", 0));
        assertEquals(1, status.getInt("ota_update_status", 0));
        silent.delete();
        assertEquals(2, sServer.received.stream().filter(r -> r.type.equals("Query_Update")).count());

        // the server withdraws the version: CheckDown says so, and the app has no update again
        zip.delete();
        AppLauncher.checkForUpdate(service);
        AppLauncher.waitFor(() -> sServer.received.stream().anyMatch(r -> r.type.equals("CheckDown")));
        AppLauncher.waitFor(() -> status.getInt("ota_update_status", 0) == -1);
        assertEquals(0, Settings.Global.getInt(app.getContentResolver(), "oppo_ota_patch", -1));

        UpdateServer.writeSamplePackage(sPackages, AppLauncher.NEW_VERSION);
        checkAndSeeNotification(app, service);
        // no response: CheckDown cannot reach the server either, so the stored version is kept
        sServer.stop();
        checkAndSeeNotification(app, service);
        assertEquals(1, status.getInt("ota_update_status", 0));
    }

    /** Sends the check action and waits for the new-version notification. */
    private static void checkAndSeeNotification(Application app, OTAService service) throws Exception {
        app.getSystemService(NotificationManager.class).cancelAll();
        AppLauncher.checkForUpdate(service);
        AppLauncher.waitFor(() -> AppLauncher.notificationTitle(app) != null);
    }
}
