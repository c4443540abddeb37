/*
 * Exercises the export provider through OtaConnectHelper in three ways. It round-trips mixed-type
 * values through shared preferences, checks the manual install and download strategies against a
 * low battery and an oversized patch row, and makes a call from a package the provider refuses.
 * setUp starts the app afresh for each test.
 */
package com.oppo.ota.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;

import com.oppo.ota.strategy.OTAStrategy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.HashMap;
import java.util.Map;

import stubs.launcher.AppLauncher;

/** The UI side reaches the core through OtaConnectHelper and the export provider. */
@RunWith(RobolectricTestRunner.class)
public class OTAExportUiProviderTest {
    private Application mApp;
    /**
     * The helper comes from getInstance, so every test in the class holds the same object.
     */
    private OtaConnectHelper mHelper = OtaConnectHelper.getInstance();

    @Before
    public void setUp() throws Exception {
        mApp = AppLauncher.startApp();
    }

    @Test
    public void mapWrittenThroughHelperIsReadBack() {
        Map<String, Object> values = new HashMap<>();
        values.put("install_entry", "ui_install");
        values.put("data_network_notify_count", 3);
        // The same first number argument, 1, is passed to the write and the read, so both address
        // the same stored values.
        mHelper.callWriteToSharedPreference(mApp, 1, values);

        // Each key is paired with the class name of its value type, String for install_entry and
        // Integer for the count, matching what was written.
        Bundle read = mHelper.callReadFromSharedPreference(mApp, 1,
                OtaConnectHelper.appendKeyAndValueType("install_entry", String.class.getName()),
                OtaConnectHelper.appendKeyAndValueType("data_network_notify_count", Integer.class.getName()));
        assertEquals("ui_install", read.getString("install_entry"));
        assertEquals(3, read.getInt("data_network_notify_count"));
    }

    @Test
    public void strategiesRefuseLowBatteryAndMissingSpace() {
        // Level 5 on scale 100 is five percent. A sticky broadcast stays available to later
        // readers of ACTION_BATTERY_CHANGED, so the strategy sees this level when it is asked.
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 5).putExtra(BatteryManager.EXTRA_SCALE, 100));
        assertEquals(OTAStrategy.LOW_POWER, mHelper.callOtaStrategyInterface(mApp,
                OTAExportUiProvider.ALLOW_MANUAL_INSTALL_STRATEGY, null)
                .getInt(OTAExportUiProvider.ALLOW_MANUAL_INSTALL_STATE));

        ContentValues row = new ContentValues();
        row.put("type", 1);
        // Long.MAX_VALUE / 2 is about 4.6e18 bytes, far beyond any storage, so the download
        // strategy has to refuse for lack of space.
        row.put("size", Long.MAX_VALUE / 2);
        mApp.getContentResolver().insert(OTADb.PatchColumns.CONTENT_URI, row);
        assertEquals(OTAStrategy.NOALLOW_MANUAL_DOWNLOAD, mHelper.callOtaStrategyInterface(mApp,
                OTAExportUiProvider.ALLOW_MANUAL_DOWNLOAD_STRATEGY, null)
                .getInt(OTAExportUiProvider.ALLOW_MANUAL_DOWNLOAD_STATE));
    }

    @Test
    public void otherCallerIsRefused() {
        // setCallingPackage makes the provider see a foreign caller, and the test expects the
        // helper to return null instead of a Bundle.
        shadowOf(ShadowContentResolver.getProvider(OTAExportUiProvider.CONTENT_URI))
                .setCallingPackage("com.example.other");
        assertNull(mHelper.callOtaStrategyInterface(mApp, OTAExportUiProvider.ALLOW_MANUAL_DOWNLOAD_STRATEGY, null));
    }
}
