/*
 * Drives OtaPushService under Robolectric. Each push() builds an SPT data intent sealed around a
 * JSON message from message(), starts the service and waits until it stops itself; the tests then
 * inspect the alarms it left. One test follows a downloadOta push through its alarm into
 * OTAService, which queries the shared sample server and arms the auto-download. The other sends
 * pushes that each differ from a matching one in a single field, and expects that only the fully
 * matching queryOtaUpdate push arms the check alarm.
 */
package com.oppo.ota.push;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.heytap.mcssdk.AppPushService;
import com.oppo.ota.db.SharedPrefHelper;
import com.oppo.ota.service.OTAService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Duration;

import stubs.launcher.AppLauncher;
import stubs.server.UpdateServer;

/** A push message reaches OtaPushService, passes the device filters and sets the alarm of
 *  its action; the alarm's action runs in OTAService. */
@RunWith(RobolectricTestRunner.class)
public class OtaPushServiceTest {
    private static final String PUSH_CHECK = "oppo.intent.ota.PUSH_CHECK_NEW_VERSION_UPDATE";
    private static final String CHECK = "oppo.intent.action.OTA_CHECK_NEW_VERSION_UPDATE";
    private static UpdateServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = AppLauncher.startSampleServer();
    }

    @Test
    public void downloadPushQueriesAfterItsAlarmThenArmsThePushDownload() throws Exception {
        Application app = AppLauncher.startApp();
        OTAService service = AppLauncher.startOtaService(app);
        long pushedAt = System.currentTimeMillis();

        push(app, message("downloadOta", AppLauncher.NEW_VERSION, "00-99", new JSONArray()));
        ScheduledAlarm alarm = AppLauncher.alarmFor(app, PUSH_CHECK);
        assertNotNull(alarm);
        // The upper bound is two hours (2 × 3,600,000 ms), matching the randomTime of 2 that
        // message() puts in every push.
        assertTrue(alarm.triggerAtTime >= pushedAt && alarm.triggerAtTime <= pushedAt + 2 * 3600_000L);

        // the alarm goes off: its intent starts OTAService, which asks the server
        AppLauncher.idle(Duration.ofMillis(1200)); // past the 1 s query debounce
        long queriedAt = System.currentTimeMillis();
        // The alarm is fired by hand: the Intent saved in its PendingIntent goes straight to
        // onStartCommand.
        service.onStartCommand(shadowOf(alarm.operation).getSavedIntent(), 0, 2);
        AppLauncher.waitFor(() -> AppLauncher.alarmFor(app, "oppo.intent.action.OTA_AUTO_DOWNLOAD") != null);
        assertTrue(sServer.received.stream().anyMatch(r -> r.type.equals("Query_Update")));
        // the pushed version was found: its download starts 10 minutes after the answer
        ScheduledAlarm download = AppLauncher.alarmFor(app, "oppo.intent.action.OTA_AUTO_DOWNLOAD");
        // Taking off the 10-minute delay (600,000 ms) must land between the moment before the
        // query and now. For example, an answer at time t gives a trigger at t + 600,000.
        assertTrue(download.triggerAtTime - 600_000L >= queriedAt
                && download.triggerAtTime - 600_000L <= System.currentTimeMillis());
    }

    @Test
    public void pushNotMeantForThisDeviceSetsNoAlarm() throws Exception {
        Application app = AppLauncher.startApp();
        // The stored guid ends in 35, which the imeiLimit ranges are matched against: 40-59 misses
        // it and 20-39 covers it.
        SharedPrefHelper.getHelper().getDefaultSharedPref().writePref("openid_guid", "a1b2c35");
        String otherLine = "PBAM00_12.B.01_0010_202101011200";
        JSONObject operatorNotListed = message("queryOtaUpdate", AppLauncher.NEW_VERSION, "00-99", new JSONArray())
                .put("operatorLimitType", "1").put("operators", new JSONArray().put("TMOBILE"));

        // Each of these four pushes differs from the final matching one in one field: another
        // version line, an operator limit naming only TMOBILE, a guid range of 40-59, or a product
        // list holding only OTHER.
        push(app, message("queryOtaUpdate", otherLine, "00-99", new JSONArray()));
        push(app, operatorNotListed);
        push(app, message("queryOtaUpdate", AppLauncher.NEW_VERSION, "40-59", new JSONArray()));
        push(app, message("queryOtaUpdate", AppLauncher.NEW_VERSION, "00-99", new JSONArray().put("OTHER")));
        assertNull(AppLauncher.alarmFor(app, CHECK));

        // the same push for this version, guid range (…35) and product sets the check alarm
        push(app, message("queryOtaUpdate", AppLauncher.NEW_VERSION, "20-39",
                new JSONArray().put(AppLauncher.PRODUCT)));
        assertNotNull(AppLauncher.alarmFor(app, CHECK));
        // A queryOtaUpdate push arms the check alarm, not the push-check alarm that the
        // downloadOta push used.
        assertNull(AppLauncher.alarmFor(app, PUSH_CHECK));
    }

    /**
     * Leaves operatorLimitType and operators empty and sets randomTime to 2; callers choose the
     * action, version, guid range and product list.
     */
    private static JSONObject message(String action, String version, String imeiLimit, JSONArray products)
            throws Exception {
        return new JSONObject().put("action", action).put("expectOtaVersion", version).put("randomTime", 2)
                .put("imeiLimit", imeiLimit).put("operatorLimitType", "").put("productNames", products)
                .put("operators", new JSONArray());
    }

    /** Delivers an SPT data message (encrypted as the push server sends it) and waits until it is handled. */
    private static void push(Application app, JSONObject message) throws Exception {
        // create() and startCommand(0, 1) run the service's lifecycle on the spot, with content
        // sealed by UpdateServer.seal.
        OtaPushService service = Robolectric.buildService(OtaPushService.class, new Intent()
                .putExtra(AppPushService.EXTRA_TYPE, AppPushService.TYPE_SPT_DATA)
                .putExtra(AppPushService.EXTRA_CONTENT, UpdateServer.seal(message.toString())))
                .create().startCommand(0, 1).get();
        // Returns only once the service has stopped itself, so callers see every alarm its
        // handling set.
        AppLauncher.waitFor(() -> shadowOf(service).isStoppedBySelf());
    }
}
