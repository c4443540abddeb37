package com.oppo.ota.compability;

import static org.junit.Assert.assertTrue;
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
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import stubs.launcher.AppLauncher;
import stubs.server.UpdateServer;

/** Job 29: the search action asks the compatibility service about the installed apps and keeps the
 *  incompatible ones, which the export provider then reports for the install dialog. */
@RunWith(RobolectricTestRunner.class)
public class CompabilityServiceTest {
    private static final String BAD_APP = "com.example.oldgame";

    @BeforeClass
    public static void startServer() throws Exception {
        File packages = Files.createTempDirectory("ota-packages").toFile();
        Files.write(new File(packages, "incompatible-apps.txt").toPath(), BAD_APP.getBytes(StandardCharsets.UTF_8));
        AppLauncher.useServer(new UpdateServer(packages, 0));
    }

    @Test
    public void searchStoresIncompatibleAppForInstallDialog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppLauncher.setDeviceState(app);
        AppLauncher.newProcess(app);
        PackageInfo bad = new PackageInfo();
        bad.packageName = BAD_APP;
        bad.versionName = "1.0";
        bad.applicationInfo = new ApplicationInfo();
        bad.applicationInfo.packageName = BAD_APP;
        shadowOf(app.getPackageManager()).installPackage(bad);

        Robolectric.buildService(CompabilityService.class,
                new Intent("oppo.intent.action.OTA_COMPABILITY_SEARCH").setPackage(app.getPackageName()))
                .create().startCommand(0, 1);
        for (int i = 0; i < 50 && !allowPopup(app); i++) {
            AppLauncher.idle(Duration.ofMillis(200));
        }
        assertTrue(allowPopup(app));
    }

    private static boolean allowPopup(Application app) {
        return OtaConnectHelper.getInstance().callOtaStrategyInterface(app,
                OTAExportUiProvider.ANDROID_VERSION_UPDATE_COMPABILITY, null)
                .getBoolean("compability_search_allow_popup");
    }
}
