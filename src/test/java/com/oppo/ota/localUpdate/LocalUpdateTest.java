package com.oppo.ota.localUpdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.oppo.ota.R;
import com.oppo.ota.db.DbHelper;
import com.oppo.ota.service.OTAService;
import com.oppo.otaui.activity.EntryActivity;
import com.oppo.otaui.activity.fragment.FragmentLocalUpdateFailed;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import stubs.launcher.AppLauncher;
import stubs.server.UpdateServer;

/** On a virtual A/B device: a package picked from storage that is for another product is
 *  refused. */
@RunWith(RobolectricTestRunner.class)
public class LocalUpdateTest {
    private static UpdateServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        // the server offers nothing, so an online check asks whether the stored version is down
        sServer = AppLauncher.startServer(AppLauncher.packagesFolder());
    }

    @Test
    public void pickedPackageOfAnotherProductIsRefused() throws Exception {
        ShadowSystemProperties.override("ro.virtual_ab.enabled", "true");
        Application app = AppLauncher.startApp();
        OTAService service = AppLauncher.startOtaService(app);
        File other = UpdateServer.writeSamplePackage(Files.createTempDirectory("picked").toFile(),
                "OTHER1_11.A.06_0060_202101011200");
        EntryActivity activity = Robolectric.buildActivity(EntryActivity.class, new Intent("com.oppo.ota.MAIN")
                .setPackage(app.getPackageName())).setup().get();
        AppLauncher.idle(Duration.ofMillis(500));

        activity.openDocumentUI();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(other)));
        AppLauncher.waitFor(() -> DbHelper.getOTAUpdateStatus(app) == 18);
        assertEquals(-110, app.getSharedPreferences("update_status", 0).getInt("local_update_failed_error_code", 0));
        AppLauncher.waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.fragment_place)
                instanceof FragmentLocalUpdateFailed);
        // an online check meanwhile finds no newer version and asks whether the stored one is
        // down: the answer leaves the local flow's status and page alone
        AppLauncher.checkForUpdate(service);
        AppLauncher.waitFor(() -> sServer.received.stream().anyMatch(r -> r.type.equals("CheckDown")));
        AppLauncher.idle(Duration.ofMillis(500));
        assertEquals(18, DbHelper.getOTAUpdateStatus(app));
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_place)
                instanceof FragmentLocalUpdateFailed);
    }
}
