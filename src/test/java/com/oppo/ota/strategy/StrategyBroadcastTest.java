/*
 * Drives the strategy receiver with three broadcasts and checks the state each one leaves: a
 * shared-preferences value, a system property and a secure setting. Each test starts a fresh app
 * in setUp and sends its intents through broadcast(). That helper idles the app for 100 ms after
 * sending, so the receiver has run before the assertions.
 */
package com.oppo.ota.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemProperties;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import stubs.device.RomUpdateProvider;
import stubs.launcher.AppLauncher;

/** StrategyReceiver broadcasts: remote configuration, operator flag and the
 *  post-upgrade questionnaire. */
@RunWith(RobolectricTestRunner.class)
public class StrategyBroadcastTest {
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = AppLauncher.startApp();
    }

    /**
     * The intent is limited to the app's own package. The fixed 100 ms idle does not wait for the
     * work to finish, so the slower config test also polls with waitFor.
     */
    private void broadcast(Intent intent) throws Exception {
        mApp.sendBroadcast(intent.setPackage(mApp.getPackageName()));
        AppLauncher.idle(Duration.ofMillis(100));
    }

    @Test
    public void newRemoteConfigChangesReminderInterval() throws Exception {
        // Publishing first gives this config a version the app has not yet read, so the broadcast
        // that names it leads the app to the xml. The 3 in DownloadDelaySingleAlarm is the value
        // the poll below waits for in update_status.
        RomUpdateProvider.publish("sys_ota_alarmtime_list",
                "<config><DownloadDelaySingleAlarm>3</DownloadDelaySingleAlarm></config>");
        broadcast(new Intent("oppo.intent.action.ROM_UPDATE_CONFIG_SUCCESS").putStringArrayListExtra(
                "ROM_UPDATE_CONFIG_LIST", new ArrayList<>(Arrays.asList("sys_ota_alarmtime_list"))));
        AppLauncher.waitFor(() -> mApp.getSharedPreferences("update_status", 0)
                .getInt("com.oppo.ota.download_delay_single_time", 0) == 3);
    }

    @Test
    public void onlyTmobileGermanyCustomisationSetsFlag() throws Exception {
        // Region AT is sent first and must leave the property at its default of false. The
        // following broadcast, for the same operator with region DE, is the one expected to set
        // it.
        broadcast(new Intent("oppo.intent.action.OPPO_START_CUSTOMIZE").putExtra("operator", "TMOBILE").putExtra("region", "AT"));
        assertFalse(SystemProperties.getBoolean("persist.sys.ota.tmobile_dt", false));
        broadcast(new Intent("oppo.intent.action.OPPO_START_CUSTOMIZE").putExtra("operator", "TMOBILE").putExtra("region", "DE"));
        assertTrue(SystemProperties.getBoolean("persist.sys.ota.tmobile_dt", false));
    }

    @Test
    public void questionnaireAlarmSetsSettingsFlag() throws Exception {
        // The questionnaire feature is declared before the broadcast, and the extra marks the
        // broadcast as coming from the alarm. The receiver is then expected to write 1 to the
        // secure setting.
        shadowOf(mApp.getPackageManager()).setSystemFeature("oppo.ota.questionnaire.support", true);
        broadcast(new Intent("oppo.intent.action.START_OTA_QUESTIONNAIRE").putExtra("extra_questionnaire_from_alarm", true));
        assertEquals(1, Settings.Secure.getInt(mApp.getContentResolver(), "settings_need_start_ota_questionnaire", 0));
    }
}
