/*
 * Tests the compatibility flow from server data to the install dialog. The server folder gets a
 * list naming one app and a properties file giving the new version an Android version, and the
 * shadow package manager gets that app installed. The test starts the search service directly,
 * waits until the export provider's answer allows a popup, and downloads the new version. It then
 * opens the updater's main screen, clicks its download button and waits for the compatibility
 * dialog's title on screen.
 */
package com.oppo.ota.compability;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.oppo.ota.R;
import com.oppo.ota.db.OTAExportUiProvider;
import com.oppo.ota.db.OtaConnectHelper;
import com.oppo.otaui.activity.EntryActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.launcher.AppLauncher;
import stubs.server.UpdateServer;

/** The search action asks the compatibility service about the installed apps and keeps the
 *  incompatible ones, which the export provider then reports; the updater screen's Install then
 *  shows them before an Android-version upgrade installs. */
@RunWith(RobolectricTestRunner.class)
public class CompabilityServiceTest {
    /**
     * The same package name goes into the server's list and the installed app, so both refer to
     * one app.
     */
    private static final String BAD_APP = "com.example.oldgame";

    @BeforeClass
    public static void startServer() throws Exception {
        File packages = AppLauncher.packagesFolder();
        // The list file holds just this one package name in UTF-8, with no line break.
        Files.write(new File(packages, "incompatible-apps.txt").toPath(), BAD_APP.getBytes(StandardCharsets.UTF_8));
        UpdateServer.writeSamplePackage(packages, AppLauncher.NEW_VERSION);
        // The file is named after NEW_VERSION so it sits beside that version's sample package in
        // the served folder.
        Files.write(new File(packages, AppLauncher.NEW_VERSION + ".properties").toPath(),
                "androidVersion=Android 99".getBytes(StandardCharsets.UTF_8));
        AppLauncher.startServer(packages);
    }

    @Test
    public void searchStoresIncompatibleAppShownBeforeInstall() throws Exception {
        Application app = AppLauncher.startApp();
        PackageInfo bad = new PackageInfo();
        bad.packageName = BAD_APP;
        bad.versionName = "1.0";
        bad.applicationInfo = new ApplicationInfo();
        bad.applicationInfo.packageName = BAD_APP;
        shadowOf(app.getPackageManager()).installPackage(bad);

        // Robolectric builds and starts the service with a package-scoped search intent;
        // startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(CompabilityService.class,
                new Intent("oppo.intent.action.OTA_COMPABILITY_SEARCH").setPackage(app.getPackageName()))
                .create().startCommand(0, 1);
        // Polling the provider's popup flag waits for the search to store its result before the
        // download begins.
        AppLauncher.waitFor(() -> allowPopup(app));

        AppLauncher.downloadNewVersion(app, 6);
        Activity activity = AppLauncher.startActivity(EntryActivity.class, new Intent("com.oppo.ota.MAIN"));
        // The button may exist before it is visible, so the test clicks only when it is both found
        // and shown.
        AppLauncher.waitFor(() -> activity.findViewById(R.id.download_button) != null
                && activity.findViewById(R.id.download_button).isShown());
        activity.findViewById(R.id.download_button).performClick();
        String title = app.getString(R.string.compability_dialog_tile);
        // The wait ends once the dialog's title string appears among the texts on screen.
        AppLauncher.waitFor(() -> AppLauncher.screenTexts(null).contains(title));
    }

    /**
     * Reads compability_search_allow_popup from the Bundle returned for the compatibility query;
     * Bundle.getBoolean gives false when the key is absent.
     */
    private static boolean allowPopup(Application app) {
        return OtaConnectHelper.getInstance().callOtaStrategyInterface(app,
                OTAExportUiProvider.ANDROID_VERSION_UPDATE_COMPABILITY, null)
                .getBoolean("compability_search_allow_popup");
    }
}
