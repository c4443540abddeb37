/*
 * Opens the settings screen and the release-notes viewer by their intent actions, against a sample
 * update server started once for the class. The night-switch test stores a patch row and an update
 * status, runs the switch's change listener, and checks both a global setting and an alarm. The
 * release-notes test waits for the viewer's WebView to load a description address built from the
 * server root.
 */
package com.oppo.otaui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.oppo.ota.db.OTADb;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.launcher.AppLauncher;
import stubs.server.UpdateServer;

/** Settings screen and release-notes viewer, each started by its action. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private static UpdateServer sServer;
    private Application mApp;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = AppLauncher.startSampleServer();
    }

    @Before
    public void setUp() throws Exception {
        mApp = AppLauncher.startApp();
    }

    @Test
    public void nightSwitchWritesSettingAndArmsNightInstall() throws Exception {
        // The patch row and the ota_update_status of 6 are both written before the screen opens,
        // so the listener sees them when the switch turns on.
        ContentValues row = new ContentValues();
        row.put("type", 1);
        row.put("ota_status", 1);
        mApp.getContentResolver().insert(OTADb.PatchColumns.CONTENT_URI, row);
        // commit writes synchronously, unlike apply, so the value is stored before the activity
        // starts.
        mApp.getSharedPreferences("update_status", 0).edit().putInt("ota_update_status", 6).commit();

        OtaFeatureSelectActivity activity = AppLauncher.startActivity(OtaFeatureSelectActivity.class,
                new Intent("oppo.intent.action.Ota_Feature_Select"));
        PreferenceFragmentCompat fragment = null;
        // The loop keeps the last PreferenceFragmentCompat among the fragments. If there is none,
        // fragment stays null and findPreference below throws.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            fragment = f instanceof PreferenceFragmentCompat ? (PreferenceFragmentCompat) f : fragment;
        }
        Preference night = fragment.findPreference("at_night_switch_key");
        // callChangeListener returns true only when the listener accepts the new value.
        assertTrue(night.callChangeListener(true)); // what a tap on the switch runs
        assertEquals(1, Settings.Global.getInt(mApp.getContentResolver(), "can_update_at_night", 0));
        assertNotNull(AppLauncher.alarmFor(mApp, "oppo.intent.action.OTA_DELAY_AUTO_INSTALL"));
    }

    @Test
    public void releaseNotesOpenAfterServerCheck() throws Exception {
        // Built as the server root plus "desc/" plus DEVICE_VERSION. The startsWith check below
        // lets the viewer append to this address.
        String url = sServer.root() + "desc/" + AppLauncher.DEVICE_VERSION;
        VersionInfoActvitiy activity = AppLauncher.startActivity(VersionInfoActvitiy.class,
                new Intent("com.oppo.otaui.action.showVersionInfo").putExtra("url", url));
        AppLauncher.waitFor(() -> loadedUrl(activity) != null);
        assertTrue(loadedUrl(activity).startsWith(url));
    }

    /** The address the screen's WebView loaded, or null. */
    private static String loadedUrl(VersionInfoActvitiy activity) {
        WebView web = AppLauncher.findWebView(activity.getWindow().getDecorView());
        // Also null while no WebView exists yet, which lets waitFor keep polling.
        return web == null ? null : shadowOf(web).getLastLoadedUrl();
    }
}
