/*
 * Host launcher (stands in for the device that starts the app): runs the app in Robolectric as the
 * system would. It starts the update server stand-in over a package folder (-Dpackages=<folder>,
 * else a sample package in a temp folder), sets the device state, lets Robolectric create the
 * Application from the manifest, starts OTAService by its start intent, then the start picked by
 * -Dlaunch (default: EntryActivity by action com.oppo.ota.MAIN; else a service, activity or
 * broadcast action, or an activity class name; several, comma-separated, run one after another),
 * lets the app settle, prints the texts on screen and the notifications, and writes
 * target/screen-<start>.png. Package folder convention: see stubs.server.UpdateServer.
 *   mvn -q test -Dtest=AppLauncher -Dtest.quiet=false [-Dlaunch=<action-or-screen>[,...]]
 *       [-Dpackages=<folder>] [-Dport=<n>] [-Dlog=true]
 */
package stubs.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.oppo.ota.db.DbHelper;
import com.oppo.ota.db.OTAExportUiProvider;
import com.oppo.ota.download.DownloadService;
import com.oppo.ota.service.IOTAUICtrl;
import com.oppo.ota.service.OTAService;
import com.oppo.ota.util.FileManager;
import com.oppo.ota.util.NotificationHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.device.RomUpdateProvider;
import stubs.server.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp") // a phone-sized screen for the screenshot
public class AppLauncher {
    public static final String DEVICE_VERSION = "PAFM00_11.A.05_0050_202012171729";
    public static final String NEW_VERSION = "PAFM00_11.A.06_0060_202101011200";
    public static final String PRODUCT = "PAFM00";
    private static UpdateServer sServer;

    /** Runs before Robolectric creates the Application, which reads the server address. */
    @BeforeClass
    public static void startServer() throws IOException {
        String dir = System.getProperty("packages", "");
        File packages = dir.isEmpty() ? Files.createTempDirectory("ota-packages").toFile() : new File(dir);
        if (dir.isEmpty()) {
            UpdateServer.writeSamplePackage(packages, NEW_VERSION);
            Files.write(new File(packages, DEVICE_VERSION + ".html").toPath(),
                    "Security and stability fixes.".getBytes(StandardCharsets.UTF_8));
        }
        sServer = new UpdateServer(packages, Integer.getInteger("port", 0));
        useServer(sServer);
        if (Boolean.getBoolean("log")) {
            ShadowLog.stream = System.out;
            ShadowSystemProperties.override("persist.sys.assert.panic", "true"); // the app's debug-log switch
        }
    }

    /** Starts the server over a temporary folder with a sample package of NEW_VERSION and points
     *  the app at it. */
    public static UpdateServer startSampleServer() throws IOException {
        File packages = packagesFolder();
        UpdateServer.writeSamplePackage(packages, NEW_VERSION);
        return startServer(packages);
    }

    /** A new temporary folder for the server's packages. */
    public static File packagesFolder() throws IOException {
        return Files.createTempDirectory("ota-packages").toFile();
    }

    /** Starts the server over the package folder and points the app at it. */
    public static UpdateServer startServer(File packages) throws IOException {
        UpdateServer server = new UpdateServer(packages, 0);
        useServer(server);
        return server;
    }

    /** The settings that point the app at the server: the update-server feature and, for the
     *  compatibility base (a plain-http host), the JVM's http proxy. */
    public static void useServer(UpdateServer server) {
        System.setProperty("com.oplus.ota.component_update_url", server.baseUrl());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", server.root().replaceAll(".*:(\\d+)/$", "$1"));
    }

    /** The device state the app's jobs expect. */
    public static void setDeviceState(Context app) throws IOException {
        ShadowSystemProperties.override("ro.boot.veritymode", "enforcing");
        ShadowSystemProperties.override("ro.build.version.ota", DEVICE_VERSION);
        ShadowSystemProperties.override("ro.product.name", PRODUCT);
        Settings.Secure.putInt(app.getContentResolver(), "user_setup_complete", 1);
        String storage = Files.createTempDirectory("ota-download").toString();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ota_download_storage_path", storage).commit();
        ShadowStatFs.registerStats(storage, 1 << 20, 1 << 20, 1 << 20); // 4 GiB free in 4 KiB blocks
        // external storage mounted and room on the device's /data, as on a phone
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
        // the device's /data/oppo/coloros folders, in a temporary folder of this host; the OTA one
        // is the download storage when that setting is cleared
        File data = Files.createTempDirectory("ota-data").toFile();
        ReflectionHelpers.setStaticField(FileManager.class, "sOtaDataDir", new File(data, "OTA").getPath());
        ShadowStatFs.registerStats(new File(data, "OTA"), 1 << 20, 1 << 20, 1 << 20);
        ReflectionHelpers.setStaticField(FileManager.class, "sOtaBackUpDataDir", new File(data, "OTA_Backup").getPath());
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // the app calls its own export provider, so on a device the calling package is the app's
        shadowOf(ShadowContentResolver.getProvider(OTAExportUiProvider.CONTENT_URI)).setCallingPackage(app.getPackageName());
        Robolectric.setupContentProvider(RomUpdateProvider.class, RomUpdateProvider.AUTHORITY);
    }

    /** The app's singletons; Robolectric keeps them from one test to the next in its class loader. */
    private static final String[] SINGLETONS = {"com.oppo.ota.db.SharedPrefHelper.sHelper",
            "com.oppo.ota.download.DownloadManager.sDownloadManager", "com.oppo.ota.util.NotificationHelper.sHelper",
            "com.oppo.ota.otaTracker.OtaStateTracker.sStateTracker", "com.oppo.ota.otaTracker.OppoTrackUtil.sOppoTrackUtil",
            "com.oppo.ota.util.StorageCheckUtil.sStorageCheckUtil", "com.oppo.ota.util.ConfigUpdateUtil.sConfigUpdateUtil",
            "com.oppo.ota.abupdate.ABUpdateManager.sABUpdateManager", "com.oppo.ota.util.OTADialogHelper.sOtaDialogHelper",
            "com.oppo.otaui.util.OTADialogHelper.sOtaDialogHelper"};

    /** Starts the app as a new process does: without the singletons an earlier test's app left
     *  (they hold its context), then Application.onCreate again, now on the device state. */
    public static void newProcess(Application app) throws ReflectiveOperationException {
        for (String name : SINGLETONS) {
            int dot = name.lastIndexOf('.');
            Field field = Class.forName(name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
            field.setAccessible(true);
            field.set(null, null);
        }
        app.onCreate();
    }

    /** Sets the device state, then starts the app on it as a new process does. */
    public static Application startApp() throws IOException, ReflectiveOperationException {
        Application app = RuntimeEnvironment.getApplication();
        setDeviceState(app);
        newProcess(app);
        return app;
    }

    /** Creates OTAService from the start intent the Application sent, as the system would, with
     *  the DownloadService it binds; activities that bind OTAService get its binder. */
    public static OTAService startOtaService(Application app) {
        Intent start = shadowOf(app).getNextStartedService();
        bindable(app, DownloadService.class, new Intent(app, DownloadService.class));
        return bindable(app, OTAService.class, start != null ? start : new Intent(app, OTAService.class));
    }

    private static <T extends Service> T bindable(Application app, Class<T> cls, Intent intent) {
        T service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), service.onBind(intent));
        return service;
    }

    /** Runs the main looper (advancing the clock) and every background looper for a while. */
    public static void idle(Duration time) throws InterruptedException {
        for (long end = System.nanoTime() + time.toNanos(); System.nanoTime() < end; ) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /** Waits a bounded while, running the app, until done holds; fails if it never does. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            idle(Duration.ofMillis(200));
        }
        assertTrue(done.getAsBoolean());
    }

    /** Sends the check action past the 1 s query debounce, as the check alarm does. */
    public static void checkForUpdate(OTAService service) throws InterruptedException {
        idle(Duration.ofMillis(1100));
        service.onStartCommand(new Intent("oppo.intent.action.OTA_CHECK_NEW_VERSION_UPDATE"), 0, 2);
    }

    /** The check finds the server's new version: status 1. */
    public static void findNewVersion(OTAService service) throws InterruptedException {
        checkForUpdate(service);
        waitFor(() -> DbHelper.getOTAUpdateStatus(service) == 1);
    }

    /** The auto-download action, until the status it ends in. */
    public static void autoDownload(OTAService service, int endStatus) throws InterruptedException {
        service.onStartCommand(new Intent("oppo.intent.action.OTA_AUTO_DOWNLOAD"), 0, 3);
        waitFor(() -> DbHelper.getOTAUpdateStatus(service) == endStatus);
    }

    /** Starts OTAService, whose check finds the new version and whose auto-download fetches it. */
    public static OTAService downloadNewVersion(Application app, int endStatus) throws InterruptedException {
        OTAService service = startOtaService(app);
        findNewVersion(service);
        autoDownload(service, endStatus);
        return service;
    }

    /** OTAService's UI binder, as a screen that binds the service gets it. */
    public static IOTAUICtrl uiControl(OTAService service) {
        return IOTAUICtrl.Stub.asInterface(service.onBind(new Intent(service, OTAService.class)));
    }

    /** The title of the notification the app shows, or null. */
    public static String notificationTitle(Context app) {
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(NotificationHelper.NOTIFY_SHARE_ID);
        return shown == null ? null : String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** The alarm whose intent has the action, or null. */
    public static ScheduledAlarm alarmFor(Context app, String action) {
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** Starts the app's activity the intent resolves to, as the system would; it must be cls. */
    public static <T extends Activity> T startActivity(Class<T> cls, Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        intent.setPackage(app.getPackageName());
        assertEquals(cls.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The first WebView in the view tree, or null. */
    public static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        setDeviceState(app);
        OTAService otaService = startOtaService(app);
        String launch = System.getProperty("launch", "");
        Activity activity = null;
        // several starts may follow each other, e.g. -Dlaunch=<check action>,<download action>
        for (String start : (launch.isEmpty() ? "com.oppo.ota.MAIN" : launch).split(",")) {
            Activity started = start(app, otaService, start.trim());
            activity = started != null ? started : activity;
            // let the app settle: stop when the screen, notifications and server log stay the same for 2 s
            String last = "";
            for (int i = 0, same = 0; i < 30 && same < 4; i++) {
                idle(Duration.ofMillis(500));
                String now = screenTexts(activity) + notificationTexts(app) + sServer.received.size();
                same = now.equals(last) ? same + 1 : 0;
                last = now;
            }
        }
        System.out.println("[AppLauncher] screen texts:\n" + screenTexts(activity));
        System.out.println("[AppLauncher] notifications:\n" + notificationTexts(app));
        System.out.println("[AppLauncher] server received: " + sServer.received);
        if (activity != null) {
            screenshot(activity.getWindow().getDecorView(), new File("target",
                    "screen-" + (launch.isEmpty() ? "EntryActivity" : launch.replace(',', '+')) + ".png"));
        }
        sServer.stop();
    }

    /** Starts what the action or class name names: a service, an activity (returned) or a broadcast. */
    private static Activity start(Application app, OTAService otaService, String start) throws Exception {
        Intent intent = new Intent(start).setPackage(app.getPackageName());
        PackageManager pm = app.getPackageManager();
        List<ResolveInfo> services = pm.queryIntentServices(intent, 0);
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
        Class<?> screen = !activities.isEmpty() ? Class.forName(activities.get(0).activityInfo.name) : findClass(start);
        if (!services.isEmpty()) {
            String name = services.get(0).serviceInfo.name;
            System.out.println("[AppLauncher] service " + name + " <- " + start);
            if (name.equals(OTAService.class.getName())) {
                otaService.onStartCommand(intent.setClassName(app, name), 0, 2);
            } else {
                Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, 1);
            }
        } else if (screen != null && Activity.class.isAssignableFrom(screen)) {
            System.out.println("[AppLauncher] activity " + screen.getName());
            return Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup().get();
        } else {
            System.out.println("[AppLauncher] broadcast " + start);
            app.sendBroadcast(intent);
        }
        return null;
    }

    private static String notificationTexts(Application app) {
        StringBuilder out = new StringBuilder();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (n.extras.getCharSequence(Notification.EXTRA_TITLE) != null) {
                out.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" / ")
                        .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
            }
        }
        return out.toString();
    }

    private static Class<?> findClass(String name) {
        for (String n : new String[] {name, "com.oppo.otaui.activity." + name}) {
            try {
                return Class.forName(n);
            } catch (ClassNotFoundException | LinkageError e) {
                // not a class name
            }
        }
        return null;
    }

    /** Visible texts of the screen and of a dialog on top of it, one a line. */
    public static String screenTexts(Activity activity) {
        StringBuilder out = new StringBuilder();
        if (activity != null) {
            collect(activity.getWindow().getDecorView(), out);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), out.append("[dialog]\n"));
        }
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static void screenshot(View root, File png) throws IOException {
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            DisplayMetrics dm = root.getResources().getDisplayMetrics();
            root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, dm.widthPixels, dm.heightPixels);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[AppLauncher] screenshot " + png.getAbsolutePath());
    }
}
