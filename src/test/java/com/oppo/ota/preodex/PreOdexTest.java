package com.oppo.ota.preodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.oppo.ota.db.DbHelper;
import com.oppo.ota.db.SharedPrefHelper;
import com.oppo.ota.service.OTAService;
import com.oppo.ota.util.FileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;

import stubs.device.Dex2oat;
import stubs.launcher.AppLauncher;

/** After a patch download, the pre-odex retry action copies the device's boot images (this
 *  host has none, so it fails); from the images where that copy puts them, the dex2oat service
 *  compiles each third-party app with dex2oat (the device stand-in) and ends in status 1003; the
 *  system's own dex2oat finish removes those odex files again. */
@RunWith(RobolectricTestRunner.class)
public class PreOdexTest {
    private Application mApp;
    private File mDevice;
    private File mApk;

    /** A device with a third-party app in /data/app and dex2oat. */
    @Before
    public void setUpDevice() throws Exception {
        mApp = AppLauncher.startApp();
        mDevice = Files.createTempDirectory("device").toFile();
        // the device's /data/oppo/coloros/OTA is one folder for the process, as on a device: the
        // one Odex2OtaUtil built its paths from when it was loaded
        ReflectionHelpers.setStaticField(FileManager.class, "sOtaDataDir",
                new File(Odex2OtaUtil.CMD_ROOT_PATH).getParentFile().getParent());
        Dex2oat.install(mDevice);
        Odex2OtaUtil.sDataAppLocation = new File(mDevice, "app").getPath() + "/";
        mApk = new File(mDevice, "app/com.example.notes-1/base.apk");
        mApk.getParentFile().mkdirs();
        Files.write(mApk.toPath(), new byte[] {1, 2, 3});
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        notes.applicationInfo.sourceDir = mApk.getPath();
        shadowOf(mApp.getPackageManager()).installPackage(notes);
    }

    @Test
    public void retryActionCopiesBootImagesAndServiceCompilesEachThirdPartyApp() throws Exception {
        File patch = downloadedPatch(null);
        OTAService service = AppLauncher.startOtaService(mApp);

        // this host has no /system/framework/arm and arm64 to copy the boot images from
        service.onStartCommand(new Intent("oppo.intent.action.OTA_RETRY_PRE_DEX2OAT"), 0, 2);
        AppLauncher.waitFor(() -> DbHelper.getOTAUpdateStatus(mApp) == 1002);
        assertEquals("odex_fail", mApp.getSharedPreferences("state_tracker", 0).getString("patch_finish_no_odex", ""));

        // the images where the copy puts them on a device (download storage at its default)
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().remove("ota_download_storage_path").commit();
        for (String boot : new String[] {FileManager.FILE_ARM_BOOT_ART, FileManager.FILE_ARM_BOOT_OAT,
                FileManager.FILE_ARM64_BOOT_ART, FileManager.FILE_ARM64_BOOT_OAT}) {
            File image = new File(FileManager.getDownloadDir(mApp), boot);
            image.getParentFile().mkdirs();
            image.createNewFile();
        }
        Robolectric.buildService(ThirdAppDex2OatService.class, new Intent("com.oppo.ota.intent.action.THIRD_APP_DEX2OAT_SERVICE")
                .putExtra("odex_ota_version", AppLauncher.NEW_VERSION)).create().startCommand(0, 1);
        // the finish broadcast goes to StrategyReceiver, which starts OTAService
        service.onStartCommand(waitForStart("oppo.intent.action.OTA_PREODEX_SUCCESS"), 0, 3);
        AppLauncher.waitFor(() -> DbHelper.getOTAUpdateStatus(mApp) == 1003);

        List<String> commands = Dex2oat.commands();
        assertEquals(1, commands.size());
        assertTrue(commands.get(0).contains("--dex-file=" + mApk.getPath() + " "));
        assertTrue(commands.get(0).contains("--oat-file=" + new File(FileManager.getOdexBoxPath(), "com.example.notes-1/arm64/base.odex")));
        // what the pre-odex step recorded is what the odex service and removal read
        assertEquals(AppLauncher.NEW_VERSION,
                SharedPrefHelper.getHelper().getDefaultSharedPref().readString("odex_ota_version"));
        assertTrue(patch.exists());
    }

    @Test
    public void patchThatFailsItsCheckIsNotCompiled() throws Exception {
        downloadedPatch("0123456789abcdef0123456789abcdef");
        OTAService service = AppLauncher.startOtaService(mApp);

        service.onStartCommand(new Intent("oppo.intent.action.OTA_RETRY_PRE_DEX2OAT"), 0, 2);
        AppLauncher.waitFor(() -> DbHelper.getOTAUpdateStatus(mApp) == 1002);
        assertTrue(Dex2oat.commands().isEmpty());
    }

    @Test
    public void systemDex2oatFinishRemovesThirdPartyOdexFiles() throws Exception {
        File odex = new File(mApk.getParentFile(), "arm64/base.odex");
        odex.getParentFile().mkdirs();
        Files.write(odex.toPath(), new byte[] {1});
        SharedPrefHelper.getHelper().getDefaultSharedPref().writePref("odex_ota_version", AppLauncher.NEW_VERSION);

        mApp.sendBroadcast(new Intent("oppo.intent.action.SYSTEM_DEX2OAT_FINISH").setPackage(mApp.getPackageName()));
        Intent remove = waitForStart("com.oppo.ota.intent.action.REMOVE_THIRD_APP_ODEX");
        Robolectric.buildService(ThirdAppDex2OatService.class, remove).create().startCommand(0, 1);
        AppLauncher.waitFor(() -> !odex.exists());

        assertEquals("", SharedPrefHelper.getHelper().getDefaultSharedPref().readString("odex_ota_version"));
    }

    /** A downloaded type-0 patch of the new version (status 6), recorded with its md5, or the given one. */
    private File downloadedPatch(String md5) throws Exception {
        File patch = new File(mDevice, "patch.zip");
        Files.write(patch.toPath(), "patch bytes".getBytes());
        ContentValues row = new ContentValues();
        row.put("name", patch.getName());
        row.put("type", 0);
        row.put("old_version", AppLauncher.DEVICE_VERSION);
        row.put("new_version", AppLauncher.NEW_VERSION);
        row.put("install_pkg_path", patch.getPath());
        row.put("size", patch.length());
        row.put("md5", md5 != null ? md5 : String.format("%032x",
                new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(patch.toPath())))));
        mApp.getContentResolver().insert(Uri.parse("content://com.oppo.ota/patch"), row);
        DbHelper.changeUpdateStatus(mApp, 6);
        return patch;
    }

    /** The next service start with this action, waiting for it a while. */
    private Intent waitForStart(String action) throws Exception {
        for (int i = 0; i < 50; i++) {
            for (Intent started; (started = shadowOf(mApp).getNextStartedService()) != null; ) {
                if (action.equals(started.getAction())) {
                    return started;
                }
            }
            AppLauncher.idle(Duration.ofMillis(100));
        }
        assertNotNull(action + " not started", null);
        return null;
    }
}
