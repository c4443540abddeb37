package com.oppo.ota.compability;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.oppo.ota.db.OTAExportUiProvider;
import com.oppo.ota.db.OtaConnectHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.launcher.AppLauncher;

/** Job 29: the search action asks the compatibility service about the installed apps and keeps the
 *  incompatible ones, which the export provider then reports for the install dialog. */
@RunWith(RobolectricTestRunner.class)
public class CompabilityServiceTest {
    private static final String BAD_APP = "com.example.oldgame";

    @BeforeClass
    public static void startServer() throws Exception {
        File packages = AppLauncher.packagesFolder();
        Files.write(new File(packages, "incompatible-apps.txt").toPath(), BAD_APP.getBytes(StandardCharsets.UTF_8));
        AppLauncher.startServer(packages);
    }

    @Test
    public void searchStoresIncompatibleAppForInstallDialog() throws Exception {
        Application app = AppLauncher.startApp();
        PackageInfo bad = new PackageInfo();
        bad.packageName = BAD_APP;
        bad.versionName = "1.0";
        bad.applicationInfo = new ApplicationInfo();
        bad.applicationInfo.packageName = BAD_APP;
        shadowOf(app.getPackageManager()).installPackage(bad);

        Robolectric.buildService(CompabilityService.class,
                new Intent("oppo.intent.action.OTA_COMPABILITY_SEARCH").setPackage(app.getPackageName()))
                .create().startCommand(0, 1);
        AppLauncher.waitFor(() -> allowPopup(app));
    }

    private static boolean allowPopup(Application app) {
        return OtaConnectHelper.getInstance().callOtaStrategyInterface(app,
                OTAExportUiProvider.ANDROID_VERSION_UPDATE_COMPABILITY, null)
                .getBoolean("compability_search_allow_popup");
    }
}
