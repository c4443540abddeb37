/*
 * Checks the reminder paths that follow a found update. setUp brings a fresh app to status 1 with
 * the job scheduler feature on. Each test fires one alarm or broadcast and then reads the
 * notification, the alarms or the pending job left afterwards. The download reminder must post the
 * update notice again, and the install reminder must post the install notice and arm itself again.
 * The two-days alarm must end the scheduled auto-download job.
 */
package com.oppo.ota.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;

import com.oppo.ota.R;
import com.oppo.ota.service.OTAService;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import stubs.launcher.AppLauncher;

/** Reminder alarms of a found update: download reminder, install reminder and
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

    /** A device that has found the server's new version: status 1. */
    @Before
    public void findNewVersion() throws Exception {
        mApp = AppLauncher.startApp();
        // Set before the service starts; the auto-download test then expects its work as a pending
        // job.
        shadowOf(mApp.getPackageManager()).setSystemFeature("oppo.jobscheduler.support", true);
        mService = AppLauncher.startOtaService(mApp);
        mStatus = mApp.getSharedPreferences("update_status", 0);
        mNotifications = mApp.getSystemService(NotificationManager.class);
        AppLauncher.findNewVersion(mService);
    }

    @Test
    public void downloadReminderAlarmRepostsNewVersionNotice() throws Exception {
        // armed with the notice
        AppLauncher.waitFor(() -> AppLauncher.alarmFor(mApp, "oppo.intent.action.reminder_download_alarm") != null);
        PendingIntent reminder = AppLauncher.alarmFor(mApp, "oppo.intent.action.reminder_download_alarm").operation;
        mNotifications.cancelAll();
        // send() fires the alarm's PendingIntent at once, without moving the clock.
        reminder.send();
        AppLauncher.waitFor(() -> AppLauncher.notificationTitle(mApp) != null);
        assertEquals(mApp.getString(R.string.notice_string_update), AppLauncher.notificationTitle(mApp));
    }

    @Test
    public void installReminderAlarmPostsInstallNoticeAndRearms() throws Exception {
        // The install reminder is tested from status 6, written straight into update_status.
        mStatus.edit().putInt("ota_update_status", 6).commit();
        mNotifications.cancelAll();
        mApp.sendBroadcast(new Intent("oppo.intent.action.reminder_install_alarm").setPackage(mApp.getPackageName()));
        AppLauncher.waitFor(() -> AppLauncher.notificationTitle(mApp) != null);
        assertEquals(mApp.getString(R.string.notice_string_install), AppLauncher.notificationTitle(mApp));
        assertNotNull(AppLauncher.alarmFor(mApp, "oppo.intent.action.reminder_install_alarm"));
    }

    @Test
    public void autoDownloadJobEndsAfterTwoDays() throws Exception {
        mService.onStartCommand(new Intent("oppo.intent.action.OTA_AUTO_DOWNLOAD"), 0, 3);
        JobScheduler jobs = mApp.getSystemService(JobScheduler.class);
        // The auto-download start must leave job 2002101 pending and the two-days alarm armed.
        AppLauncher.waitFor(() -> jobs.getPendingJob(2002101) != null);
        ScheduledAlarm twoDays = AppLauncher.alarmFor(mApp, "oppo.intent.action.FORCE_DOWNLOAD_TWO_DAYS_ALARM");
        assertNotNull(twoDays);

        // Handing the saved intent to onStartCommand stands for the two-days alarm going off.
        mService.onStartCommand(shadowOf(twoDays.operation).getSavedIntent(), 0, 4); // the system starts OTAService
        AppLauncher.waitFor(() -> mStatus.getBoolean("origin_download_way", false)); // the next download goes direct
        // Once origin_download_way is true, the job must be gone from the scheduler.
        assertNull(jobs.getPendingJob(2002101));
    }
}
