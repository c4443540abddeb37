package com.oppo.ota.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;

import com.oppo.ota.R;
import com.oppo.ota.service.OTAService;
import com.oppo.ota.util.NotificationHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.launcher.AppLauncher;

/** Reminder alarms of a found update: download reminder (job 19), install reminder (job 20) and
 *  the two-day limit on a scheduled auto-download job. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private Application mApp;
    private OTAService mService;
    private SharedPreferences mStatus;
    private NotificationManager mNotifications;

    @BeforeClass
    public static void startServer() throws Exception {
        AppLauncher.startSampleServer();
    }

    /** A device that has found the server's new version (job 3): status 1. */
    @Before
    public void findNewVersion() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        AppLauncher.setDeviceState(mApp);
        AppLauncher.newProcess(mApp);
        shadowOf(mApp.getPackageManager()).setSystemFeature("oppo.jobscheduler.support", true);
        mService = AppLauncher.startOtaService(mApp);
        mStatus = mApp.getSharedPreferences("update_status", 0);
        mNotifications = mApp.getSystemService(NotificationManager.class);
        AppLauncher.idle(Duration.ofMillis(1100)); // past the 1 s query debounce
        mService.onStartCommand(new Intent("oppo.intent.action.OTA_CHECK_NEW_VERSION_UPDATE"), 0, 2);
        await(() -> mStatus.getInt("ota_update_status", 0) == 1);
    }

    private static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            AppLauncher.idle(Duration.ofMillis(200));
        }
        assertTrue(done.getAsBoolean());
    }

    /** The pending alarm whose intent has the action. */
    private PendingIntent alarm(String action) {
        ShadowAlarmManager alarms = shadowOf(mApp.getSystemService(AlarmManager.class));
        return alarms.getScheduledAlarms().stream().map(a -> a.operation)
                .filter(p -> action.equals(shadowOf(p).getSavedIntent().getAction())).findFirst().orElse(null);
    }

    private CharSequence notificationTitle() {
        Notification n = shadowOf(mNotifications).getNotification(NotificationHelper.NOTIFY_SHARE_ID);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE);
    }

    @Test
    public void downloadReminderAlarmRepostsNewVersionNotice() throws Exception {
        await(() -> alarm("oppo.intent.action.reminder_download_alarm") != null); // armed with the notice
        PendingIntent reminder = alarm("oppo.intent.action.reminder_download_alarm");
        mNotifications.cancelAll();
        reminder.send();
        await(() -> notificationTitle() != null);
        assertEquals(mApp.getText(R.string.notice_string_update), notificationTitle());
    }

    @Test
    public void installReminderAlarmPostsInstallNoticeAndRearms() throws Exception {
        mStatus.edit().putInt("ota_update_status", 6).commit();
        mNotifications.cancelAll();
        mApp.sendBroadcast(new Intent("oppo.intent.action.reminder_install_alarm").setPackage(mApp.getPackageName()));
        await(() -> notificationTitle() != null);
        assertEquals(mApp.getText(R.string.notice_string_install), notificationTitle());
        assertNotNull(alarm("oppo.intent.action.reminder_install_alarm"));
    }

    @Test
    public void autoDownloadJobEndsAfterTwoDays() throws Exception {
        mService.onStartCommand(new Intent("oppo.intent.action.OTA_AUTO_DOWNLOAD"), 0, 3);
        JobScheduler jobs = mApp.getSystemService(JobScheduler.class);
        await(() -> jobs.getPendingJob(2002101) != null);
        PendingIntent twoDays = alarm("oppo.intent.action.FORCE_DOWNLOAD_TWO_DAYS_ALARM");
        assertNotNull(twoDays);

        mService.onStartCommand(shadowOf(twoDays).getSavedIntent(), 0, 4); // the system starts OTAService
        await(() -> mStatus.getBoolean("origin_download_way", false)); // the next download goes direct
        assertNull(jobs.getPendingJob(2002101));
    }
}
