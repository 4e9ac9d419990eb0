/*
 * Checks PrayJob under Robolectric. enqueueWork must leave a job pending for PrayJob, and handing
 * the same Intent to the service's onHandleWork must post the Maghrib notification. The test runs
 * the work itself rather than through the scheduler.
 */
package com.garlelor.praytimes.utils;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.garlelor.praytimes.PrayTimes;
import com.garlelor.praytimes.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrayJobTest {

    @Test
    public void enqueuedWorkPostsThePrayerNotification() {
        Application app = RuntimeEnvironment.getApplication();
        // English is set before the work runs, so the title and text checked below come out in
        // English.
        com.garlelor.praytimes.MyApp.getUserSettings().setLanguage("en");
        Intent work = new Intent().putExtra("prayer", PrayTime.maghrib).putExtra("sound", "content://azan");
        PrayJob.enqueueWork(app, work);
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The pending job under id 1000 must name PrayJob as its service.
        assertEquals(PrayJob.class.getName(), shadowOf(scheduler).getPendingJob(1000).getService().getClassName());

        // the job service runs the work it was handed
        Robolectric.buildService(PrayJob.class).create().get().onHandleWork(work);
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.timerow);
        assertEquals("Maghrib", shadowOf(n).getContentTitle().toString());
        assertEquals("It is now time for the prayer of Maghrib", shadowOf(n).getContentText().toString());
        // The sound is read from the notification's channel, not from the notification, so the
        // "sound" extra must reach the channel the notification was posted on.
        assertEquals("content://azan", ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(n.getChannelId()).getSound().toString());
        // Tapping the notification must open the PrayTimes activity.
        assertEquals(PrayTimes.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
