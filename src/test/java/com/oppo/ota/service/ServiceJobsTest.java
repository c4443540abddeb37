/*
 * Starts OTAService jobs by sending their intents straight to onStartCommand, then checks what
 * each leaves behind. That means broadcasts recorded by the application's shadow, patch rows, the
 * stored update status, OplusTrack log lines, killed processes, alarms and requests seen by the
 * shared sample server. insertPatch and DbHelper.changeUpdateStatus put the app into a found or
 * downloaded state before a job runs; patchRows and broadcastSent read the outcome. setUp only
 * starts the application, and each test starts the service itself, so the enterprise test can set
 * a system feature first.
 */
package com.oppo.ota.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Process;
import android.provider.Settings;

import com.oppo.ota.db.DbHelper;
import com.oppo.ota.db.OTADb;
import com.oppo.ota.db.OTAExportUiProvider;
import com.oppo.ota.db.OtaConnectHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.util.Collections;

import stubs.launcher.AppLauncher;
import stubs.server.UpdateServer;

/** OTAService jobs started by their service actions: rooted device (21), state tracking (30),
 *  kill when idle (31) and enterprise disable (33). */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    private static UpdateServer sServer;
    private Application mApp;
    private OTAService mService;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = AppLauncher.startSampleServer();
    }

    @Before
    public void setUp() throws Exception {
        mApp = AppLauncher.startApp();
    }

    private void start(String action) throws Exception {
        // The intent is limited to this package and sent with start id 2, then 200 ms of idling
        // follow before the caller checks results.
        mService.onStartCommand(new Intent(action).setPackage(mApp.getPackageName()), 0, 2);
        AppLauncher.idle(Duration.ofMillis(200));
    }

    private void insertPatch(int type) {
        ContentValues row = new ContentValues();
        row.put("type", type);
        row.put("new_version", AppLauncher.NEW_VERSION);
        row.put("ota_status", 1); // as a stored query answer has it
        mApp.getContentResolver().insert(OTADb.PatchColumns.CONTENT_URI, row);
    }

    private int patchRows() {
        // Counts every row of the patch table, with no selection.
        try (Cursor c = mApp.getContentResolver().query(OTADb.PatchColumns.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    private boolean broadcastSent(String action) {
        return shadowOf(mApp).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    @Test
    public void rootQueryTellsSystemAndAbandonIsReported() throws Exception {
        mService = AppLauncher.startOtaService(mApp);
        start("oppo.intent.action.OTA_QUERY_ROOT_INFO");
        // The root query must store this abandon title in update_status and send
        // SYSTEM_HAVE_BEEN_BROKEN.
        AppLauncher.waitFor(() -> "System modified".equals(mApp.getSharedPreferences("update_status", 0).getString("abandon_title", "")));
        AppLauncher.waitFor(() -> broadcastSent("oppo.intent.action.SYSTEM_HAVE_BEEN_BROKEN"));

        // the user abandons repair on the root dialog: the provider clears the data and reports it
        insertPatch(1);
        DbHelper.changeUpdateStatus(mApp, 6);
        OtaConnectHelper.getInstance().callOtaStrategyInterface(mApp, OTAExportUiProvider.ROOT_REPAIR_STRATEGY,
                Collections.singletonMap(OTAExportUiProvider.ROOT_REPAIR_STATE, false));
        AppLauncher.waitFor(() -> sServer.feedbacks().stream().anyMatch(r -> r.type.equals("Reback_Abandon")));
        assertTrue(broadcastSent("oppo.intent.action.ABANDON_SYSTEM_REPAIR"));
        assertEquals(0, patchRows());
        assertEquals(-1, DbHelper.getOTAUpdateStatus(mApp));
    }

    /** A downloaded patch whose pre-odex failed: both its install and its odex state are reported. */
    @Test
    public void stateTrackerReportsPendingInstallAndOdexState() throws Exception {
        mService = AppLauncher.startOtaService(mApp);
        insertPatch(0);
        // Status 1002 and the two state_tracker entries lead the tracker to log both the install
        // state and the odex state.
        DbHelper.changeUpdateStatus(mApp, 1002);
        mApp.getSharedPreferences("state_tracker", 0).edit()
                .putString("download_finish_no_install", "odex_fail_wait_trigger_install")
                .putString("patch_finish_no_odex", "odex_fail").commit();
        // Clearing the log first means the lines found below come from this start.
        ShadowLog.clear();
        start("oppo.intent.ota.STATE_TRACKER_ACTION");
        AppLauncher.waitFor(() -> ShadowLog.getLogsForTag("OplusTrack").stream().anyMatch(l -> l.msg.contains(
                "download_or_install_state_value=odex_fail_wait_trigger_install")));
        assertTrue(ShadowLog.getLogsForTag("OplusTrack").stream().anyMatch(l -> l.msg.contains(
                "patch_or_odex_state_value=odex_fail")));
    }

    @Test
    public void idleServiceSchedulesNextCheckAndKillsItself() throws Exception {
        mService = AppLauncher.startOtaService(mApp);
        // Killed processes are cleared so that wasKilled reflects only this start.
        ShadowProcess.clearKilledProcesses();
        start("oppo.intent.action.OTA_KILL_SELF_WHEN_IDLE");
        AppLauncher.waitFor(() -> ShadowProcess.wasKilled(Process.myPid()));
        assertNotNull(AppLauncher.alarmFor(mApp, "oppo.intent.action.OTA_CHECK_NEW_VERSION_UPDATE"));
    }

    @Test
    public void enterpriseSettingClearsAllData() throws Exception {
        // Set before the service starts, so the feature is already present when the service
        // starts.
        shadowOf(mApp.getPackageManager()).setSystemFeature("oppo.business.custom", true);
        mService = AppLauncher.startOtaService(mApp);
        insertPatch(1);
        DbHelper.changeUpdateStatus(mApp, 6);
        // Turning this secure setting to 0 leads to a started-service intent with the disable
        // action, which is looked up below.
        Settings.Secure.putInt(mApp.getContentResolver(), "ota_enable_config_custom", 0);
        AppLauncher.idle(Duration.ofMillis(200));
        // the system starts OTAService with the intent the settings observer sent
        Intent disable = shadowOf(mApp).getAllStartedServices().stream()
                .filter(i -> "oppo.intent.action.OTA_DISABLE_SYSTEM_UPADTE".equals(i.getAction())).findFirst().get();
        // The recorded action is replayed through start(), standing for the system delivering it.
        start(disable.getAction());
        AppLauncher.waitFor(() -> patchRows() == 0);
        assertEquals(-1, DbHelper.getOTAUpdateStatus(mApp));

        // the next check names the product as closed by the enterprise setting
        AppLauncher.checkForUpdate(mService);
        // With the setting off, the query's productName is the product prefixed with
        // CloseByCustom_.
        AppLauncher.waitFor(() -> sServer.received.stream().anyMatch(r -> r.type.equals("Query_Update")
                && r.body.optString("productName").equals("CloseByCustom_" + AppLauncher.PRODUCT)));
        // a start with the setting already off clears the data again, and stops cleanly
        ServiceController<OTAService> restart = Robolectric.buildService(OTAService.class).create();
        AppLauncher.idle(Duration.ofMillis(200));
        restart.destroy();
    }
}
