/*
 * Exercises the package download in OTAService against a server that serves a packages folder.
 * Before each test, a fresh sample package is written, the server's request and range logs are
 * cleared, and the service is brought to status 1 with that package on offer. Tests drive the
 * download by the auto-download path or through the UI control interface. They read results from
 * the patch content provider, the update_status preferences and the feedback requests the server
 * recorded. observer() adapts a plain callback to IStatusObserver, so a test can pause or cancel
 * from inside a progress callback.
 */
package com.oppo.ota.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.oppo.ota.db.DbHelper;
import com.oppo.ota.util.FileManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.json.JSONObject;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.launcher.AppLauncher;
import stubs.server.UpdateServer;

/** Downloading the offered package from the update server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static File sPackages;
    private static UpdateServer sServer;
    private File mPackage;
    private Application mApp;
    private OTAService mService;
    /**
     * Preferences named update_status, where a pending download result waits until it is reported.
     */
    private SharedPreferences mStatus;

    @BeforeClass
    public static void startServer() throws Exception {
        sPackages = AppLauncher.packagesFolder();
        sServer = AppLauncher.startServer(sPackages);
    }

    /** A device that has found the server's new version: status 1. */
    @Before
    public void findNewVersion() throws Exception {
        // Rewritten before every test, so the byte changed by wrongMd5FailsAndIsReported does not
        // carry into later tests.
        mPackage = UpdateServer.writeSamplePackage(sPackages, AppLauncher.NEW_VERSION);
        // Cleared so that index 0 of feedbacks() and the packageStarts list refer to this test
        // alone.
        sServer.received.clear();
        sServer.packageStarts.clear();
        mApp = AppLauncher.startApp();
        mService = AppLauncher.startOtaService(mApp);
        mStatus = mApp.getSharedPreferences("update_status", 0);
        AppLauncher.findNewVersion(mService);
    }

    /** The auto-download alarm fetches the package, whose size and MD5 check out. */
    @Test
    public void autoDownloadFetchesAndVerifiesPackage() throws Exception {
        AppLauncher.autoDownload(mService, 6);
        assertEquals(mPackage.length(), downloadedSize());
        // The saved package's path is read from the default preferences; the byte comparison needs
        // it to name a real file.
        File file = new File(PreferenceManager.getDefaultSharedPreferences(mApp).getString("ota_install_path", ""));
        assertTrue(Arrays.equals(Files.readAllBytes(mPackage.toPath()), Files.readAllBytes(file.toPath())));
        AppLauncher.waitFor(() -> mStatus.getString("download_state_key_and_value", "").isEmpty()); // reported
    }

    /** A package that no longer matches the offered MD5 fails and is reported as such. */
    @Test
    public void wrongMd5FailsAndIsReported() throws Exception {
        try (RandomAccessFile changed = new RandomAccessFile(mPackage, "rw")) {
            // read() moves the pointer on to 1001, so the inverted value of byte 1000 is written
            // over byte 1001.
            changed.seek(1000);
            changed.write(~changed.read());
        }
        AppLauncher.autoDownload(mService, 3);
        AppLauncher.waitFor(() -> !sServer.feedbacks().isEmpty());
        // The first module of the first feedback must carry result 0 and the error key for this
        // failure.
        JSONObject module = sServer.feedbacks().get(0).body.getJSONArray("modules").getJSONObject(0);
        assertEquals(0, module.getInt("result"));
        assertEquals("md5_not_match", module.getString("errorKey"));
    }

    /** A custom package offered beside the regular one must match its own MD5 too. */
    @Test
    public void wrongCustomMd5FailsAndIsReported() throws Exception {
        // The custom entry reuses the regular patch's url, active_url and size, so the same file
        // downloads but is checked against the fixed md5_custom value.
        ContentValues custom = new ContentValues();
        try (Cursor patch = mApp.getContentResolver().query(Uri.parse("content://com.oppo.ota/patch"),
                new String[] {"url", "active_url", "size"}, null, null, null)) {
            patch.moveToFirst();
            custom.put("url_custom", patch.getString(0));
            custom.put("active_url_custom", patch.getString(1));
            custom.put("size_custom", patch.getLong(2));
        }
        custom.put("name_custom", "custom.zip");
        custom.put("md5_custom", "0123456789abcdef0123456789abcdef");
        mApp.getContentResolver().update(Uri.parse("content://com.oppo.ota/patch"), custom, null, null);
        AppLauncher.autoDownload(mService, 3);
        AppLauncher.waitFor(() -> !sServer.feedbacks().isEmpty());
        JSONObject module = sServer.feedbacks().get(0).body.getJSONArray("modules").getJSONObject(0);
        assertEquals("md5_not_match", module.getString("errorKey"));
    }

    /** The user pauses at the first progress and resumes; the rest comes by RANGE. */
    @Test
    public void pauseAndResumeContinueFromPausedOffset() throws Exception {
        IOTAUICtrl ctrl = AppLauncher.uiControl(mService);
        List<String> calls = new CopyOnWriteArrayList<>();
        // Pauses only on the first update callback; once downloadPause has been seen, later update
        // callbacks pass through, so the resumed download can finish.
        ctrl.registerUpdateObserver(observer(name -> {
            calls.add(name);
            if (name.equals("update") && !calls.contains("downloadPause")) {
                ctrl.pauseDownload();
            }
        }));
        ctrl.startDownload(1);
        AppLauncher.waitFor(() -> calls.contains("downloadPause"));
        assertEquals(4, DbHelper.getOTAUpdateStatus(mApp));
        // The pause must leave a partial file: more than 0 bytes and fewer than the package
        // length.
        long paused = downloadedSize();
        assertTrue(paused > 0 && paused < mPackage.length());

        ctrl.startDownload(1);
        AppLauncher.waitFor(() -> DbHelper.getOTAUpdateStatus(mApp) == 6);
        // The server logged two package starts: offset 0, then exactly the paused size. For
        // example, 4096 bytes in at the pause gives [0, 4096].
        assertEquals(Arrays.asList(0L, paused), sServer.packageStarts);
    }

    /** A cancel during the download drops the partial file and tells the screen. */
    @Test
    public void cancelDropsPartialDownload() throws Exception {
        IOTAUICtrl ctrl = AppLauncher.uiControl(mService);
        List<String> calls = new CopyOnWriteArrayList<>();
        ctrl.registerUpdateObserver(observer(name -> {
            calls.add(name);
            // Every update callback cancels, so the first progress report ends the download.
            if (name.equals("update")) {
                ctrl.cancelDownload();
            }
        }));
        ctrl.startDownload(1);
        // The test is done only when the screen has heard downloadCancel and the download
        // directory holds no file.
        AppLauncher.waitFor(() -> calls.contains("downloadCancel") && FileManager.getDownloadDir(mApp).list().length == 0);
        // The status falls back to 1, as set up before the test, and the stored downloaded size to
        // 0.
        assertEquals(1, DbHelper.getOTAUpdateStatus(mApp));
        assertEquals(0, downloadedSize());
    }

    /** A download result left unreported is sent when the report alarm fires; an install
     *  result left unreported is sent by the report broadcast, once. */
    @Test
    public void deferredDownloadAndInstallResultsReachServer() throws Exception {
        // The stored value holds a code and an error key joined by '#'; the feedback below must
        // carry the key file_delete.
        mStatus.edit().putString("download_state_key_and_value", "-2#file_delete").commit();
        mService.onStartCommand(new Intent("oppo.intent.action.OTA_REPORT_DOWNLOAD_RESULT"), 0, 3);
        AppLauncher.waitFor(() -> mStatus.getString("download_state_key_and_value", "").isEmpty());
        JSONObject module = sServer.feedbacks().get(0).body.getJSONArray("modules").getJSONObject(0);
        assertEquals("file_delete", module.getString("errorKey"));

        // A stored install result plus the report broadcast must yield a Result_Feedback, after
        // which the stored entry is removed.
        mStatus.edit().putInt("record_install_or_root_result", 0).commit();
        mApp.sendBroadcast(new Intent("oppo.intent.action.OPPO_REPROT_INSTALL_RESULT")
                .setPackage(mApp.getPackageName()).putExtra("installResult", 0));
        AppLauncher.waitFor(() -> sServer.feedbacks().stream().anyMatch(r -> r.type.equals("Result_Feedback")));
        AppLauncher.waitFor(() -> !mStatus.contains("record_install_or_root_result"));
    }

    interface Callback {
        /**
         * Declared to throw RemoteException so that callbacks can call IOTAUICtrl methods
         * directly.
         */
        void on(String name) throws RemoteException;
    }

    /** A UI observer that hands the name of each callback it gets to callback. */
    private static IStatusObserver observer(Callback callback) {
        return (IStatusObserver) Proxy.newProxyInstance(IStatusObserver.class.getClassLoader(),
                new Class<?>[] {IStatusObserver.class}, (proxy, method, args) -> {
                    // Methods declared by Object never reach callback; toString answers
                    // "observer".
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("toString") ? "observer" : null;
                    }
                    // Every interface method is passed on by its name and answered with null.
                    callback.on(method.getName());
                    return null;
                });
    }

    private long downloadedSize() {
        // Reads downloaded_size from the first patch row.
        try (Cursor patch = mApp.getContentResolver().query(Uri.parse("content://com.oppo.ota/patch"),
                new String[] {"downloaded_size"}, null, null, null)) {
            patch.moveToFirst();
            return patch.getLong(0);
        }
    }
}
