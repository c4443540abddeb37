package com.oppo.otaui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import stubs.launcher.AppLauncher;
import stubs.server.UpdateServer;

/** Settings screen (job 24) and release-notes viewer (job 25), each started by its action. */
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
        mApp = RuntimeEnvironment.getApplication();
        AppLauncher.setDeviceState(mApp);
        AppLauncher.newProcess(mApp);
    }

    private <T extends android.app.Activity> T launch(Class<T> cls, Intent intent) {
        assertEquals(cls.getName(), mApp.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        return controller.get();
    }

    @Test
    public void nightSwitchWritesSettingAndArmsNightInstall() throws Exception {
        ContentValues row = new ContentValues();
        row.put("type", 1);
        row.put("ota_status", 1);
        mApp.getContentResolver().insert(OTADb.PatchColumns.CONTENT_URI, row);
        mApp.getSharedPreferences("update_status", 0).edit().putInt("ota_update_status", 6).commit();

        OtaFeatureSelectActivity activity = launch(OtaFeatureSelectActivity.class,
                new Intent("oppo.intent.action.Ota_Feature_Select").setPackage(mApp.getPackageName()));
        PreferenceFragmentCompat fragment = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            fragment = f instanceof PreferenceFragmentCompat ? (PreferenceFragmentCompat) f : fragment;
        }
        Preference night = fragment.findPreference("at_night_switch_key");
        assertTrue(night.callChangeListener(true)); // what a tap on the switch runs
        assertEquals(1, Settings.Global.getInt(mApp.getContentResolver(), "can_update_at_night", 0));
        assertTrue(shadowOf(mApp.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .anyMatch(a -> a.operation != null && "oppo.intent.action.OTA_DELAY_AUTO_INSTALL"
                        .equals(shadowOf(a.operation).getSavedIntent().getAction())));
    }

    @Test
    public void releaseNotesOpenAfterServerCheck() throws Exception {
        String url = sServer.root() + "desc/" + AppLauncher.DEVICE_VERSION;
        VersionInfoActvitiy activity = launch(VersionInfoActvitiy.class,
                new Intent("com.oppo.otaui.action.showVersionInfo").setPackage(mApp.getPackageName()).putExtra("url", url));
        WebView web = null;
        for (int i = 0; i < 50; i++) {
            AppLauncher.idle(Duration.ofMillis(100));
            web = findWebView(activity.getWindow().getDecorView());
            if (web != null && shadowOf(web).getLastLoadedUrl() != null) {
                break;
            }
        }
        assertNotNull(web);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(url));
    }

    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                WebView w = findWebView(((android.view.ViewGroup) view).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }
}
