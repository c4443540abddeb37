/*
 * Tests the patch table and the get-update-info call of the OTA provider. One test inserts a row
 * and reads it back by query, then reads it again through the provider's call once the permission
 * is granted. The other denies that permission and expects the call to throw SecurityException.
 * setUp makes the settings package the caller before any resolver use.
 */
package com.oppo.ota.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class OTAProviderTest {

    /**
     * The first test grants this permission only after its insert and query, so those two steps
     * run without it.
     */
    private static final String PERMISSION = "oppo.permission.OPPO_COMPONENT_SAFE";

    private Application mApp;
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mResolver = mApp.getContentResolver();
        shadowOf(ShadowContentResolver.getProvider(OTADb.PatchColumns.CONTENT_URI))
                .setCallingPackage("com.android.settings");
    }

    @Test
    public void insertedRowIsReadBackByQueryAndCall() {
        ContentValues values = new ContentValues();
        values.put("name", "update.zip");
        values.put("type", 1);
        // This version string comes back unchanged from the call, which ties the call's answer to
        // the row inserted here.
        values.put("new_version", "PAFM00_11.A.06_0060_202101011200");
        Uri row = mResolver.insert(OTADb.PatchColumns.CONTENT_URI, values);
        assertNotNull(row);

        try (Cursor c = mResolver.query(OTADb.PatchColumns.CONTENT_URI,
                new String[] {"name", "new_version"}, null, null, null)) {
            // A count of one means the row inserted above is the table's only row.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("update.zip", c.getString(0));
        }

        shadowOf(mApp).grantPermissions(PERMISSION);
        Bundle extras = new Bundle();
        // The GetUpdateInfo extra names the column to read, and the result Bundle carries that
        // column under the same key.
        extras.putString("GetUpdateInfo", "new_version");
        Bundle result = mResolver.call(OTAProvider.CONTENT_URI, OTAProvider.CALL_GET_UPDATE_INFO,
                null, extras);
        assertEquals("PAFM00_11.A.06_0060_202101011200", result.getString("new_version"));
    }

    @Test(expected = SecurityException.class)
    public void callWithoutPermissionIsRefused() {
        // denyPermissions removes the grant, and the expected attribute makes the test pass only
        // if the call throws SecurityException.
        shadowOf(mApp).denyPermissions(PERMISSION);
        Bundle extras = new Bundle();
        extras.putString("GetUpdateInfo", "new_version");
        mResolver.call(OTAProvider.CONTENT_URI, OTAProvider.CALL_GET_UPDATE_INFO, null, extras);
    }
}
