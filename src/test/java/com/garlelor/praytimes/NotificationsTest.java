/*
 * Robolectric tests for prayer and event alarms: where the scheduler sets the next alarm, what the
 * receivers post when that alarm's intent is replayed by hand, and how each firing sets the alarm
 * after it. Prayer alarms carry the prayer index. When one fires, a notification is posted and
 * AthanService is started with a sound URI, and dismissing the notification stops that service.
 * Event alarms carry the event text and title, and their notification has a share action. Expected
 * times are recomputed with PrayTime or HijriDate from the same settings, so no test holds fixed
 * clock values.
 */
package com.garlelor.praytimes;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.garlelor.praytimes.utils.AthanService;
import com.garlelor.praytimes.utils.EventsManager;
import com.garlelor.praytimes.utils.HijriDate;
import com.garlelor.praytimes.utils.PrayTime;
import com.garlelor.praytimes.utils.TimesScheduler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Calendar;

import static com.garlelor.praytimes.AppTestSupport.atLocalHour;
import static com.garlelor.praytimes.AppTestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Set in setUp after AppTestSupport.setUp, so each test reads the alarm and notification
     * shadows of the current application.
     */
    private Application app;

    @Before
    public void setUp() {
        AppTestSupport.setUp("en");
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Peeks without removing, so calling it twice in a row returns the same alarm; returns null
     * once nothing is scheduled.
     */
    private ShadowAlarmManager.ScheduledAlarm nextAlarm() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    /**
     * Robolectric does not fire alarms, so tests take the intent saved in the alarm's
     * PendingIntent and hand it to the receiver themselves.
     */
    private Intent firedIntent(ShadowAlarmManager.ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    private Notification posted(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The calendar at the given day's time of the prayer, as the settings compute it. */
    private Calendar prayerTime(int dayOffset, int prayer) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, dayOffset);
        PrayTime pt = new PrayTime(app);
        // The 24-hour format makes split(":") yield plain numbers, e.g. "12:05" gives hour 12 and
        // minute 5.
        pt.setTimeFormat("24h");
        // Calendar months run 0-11 but getTimes takes 1-12, hence the +1.
        String[] hm = pt.getTimes(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))[prayer].split(":");
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
        c.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
        // Milliseconds from getInstance are left as they are, which is why callers compare times
        // after dividing by 1000.
        c.set(Calendar.SECOND, 0);
        return c;
    }

    @Test
    public void prayerAlarmNotifiesPlaysAndChains() {
        atLocalHour(10);
        // Only dhuhr and maghrib are given sounds here; maghrib's "none" is later expected to post
        // a notification without starting AthanService.
        MyApp.getUserSettings().setAzanSound(PrayTime.dhuhr, "azan1");
        MyApp.getUserSettings().setAzanSound(PrayTime.maghrib, "none");
        TimesScheduler.schedulePrayerNotification(app);
        ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm();
        // At 10:00 dhuhr is the next prayer with a sound, so the alarm is set for today's dhuhr,
        // compared to the second.
        assertEquals(prayerTime(0, PrayTime.dhuhr).getTimeInMillis() / 1000, alarm.triggerAtTime / 1000);
        Intent fired = firedIntent(alarm);
        assertEquals(PrayTime.dhuhr, fired.getIntExtra("prayer", -1));

        atLocalHour(14); // it fires after dhuhr's time, so it chains maghrib's alarm (alert only)
        new PrayReceiver().onReceive(app, fired);
        Notification n = posted(R.id.timerow);
        assertEquals("Dhuhr", shadowOf(n).getContentTitle().toString());
        assertEquals("It is now time for the prayer of Dhuhr", shadowOf(n).getContentText().toString());
        // Tapping the notification opens the PrayTimes activity.
        assertEquals(PrayTimes.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AthanService.class.getName(), service.getComponent().getClassName());
        // The sound name "azan1" resolves to the package's raw azan resource URI.
        assertEquals("android.resource://com.garlelor.praytimes/" + R.raw.azan, service.getStringExtra(AthanService.EXTRA_SOUND));

        // Dismissing the notification sends its delete intent to StopReceiver, which stops
        // AthanService.
        new PrayReceiver.StopReceiver().onReceive(app, shadowOf(n.deleteIntent).getSavedIntent());
        assertEquals(AthanService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Handling dhuhr's alarm scheduled today's maghrib as the next one.
        alarm = nextAlarm();
        assertEquals(prayerTime(0, PrayTime.maghrib).getTimeInMillis() / 1000, alarm.triggerAtTime / 1000);
        // The language is changed before maghrib fires and the title comes out in Arabic, so the
        // text is chosen at firing time; commit writes synchronously.
        prefs().edit().putString("app_lang", "ar").commit();
        new PrayReceiver().onReceive(app, firedIntent(alarm));
        assertEquals("المغرب", shadowOf(posted(R.id.timerow)).getContentTitle().toString());
        // Maghrib's sound is "none", so no service is started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void pastTodayRollsToTomorrowAndNothingEnabledCancels() {
        // At 20:00 today's fajr and dhuhr have passed, so the alarm rolls to tomorrow's fajr
        // (dayOffset 1).
        atLocalHour(20);
        MyApp.getUserSettings().setAzanSound(PrayTime.fajr, "default");
        MyApp.getUserSettings().setAzanSound(PrayTime.dhuhr, "default");
        TimesScheduler.schedulePrayerNotification(app);
        assertEquals(prayerTime(1, PrayTime.fajr).getTimeInMillis() / 1000, nextAlarm().triggerAtTime / 1000);
        assertEquals(PrayTime.fajr, firedIntent(nextAlarm()).getIntExtra("prayer", -1));

        // With both sounds cleared to null and no other prayer enabled in this test, rescheduling
        // leaves no alarm at all.
        MyApp.getUserSettings().setAzanSound(PrayTime.fajr, null);
        MyApp.getUserSettings().setAzanSound(PrayTime.dhuhr, null);
        TimesScheduler.schedulePrayerNotification(app);
        assertNull(nextAlarm());
    }

    /** The first day from the given one (included) with an event, and its text. */
    private String[] nextEventDay(Calendar c, boolean birthsAndDeaths) {
        // The loop has no bound; it advances c one day per pass and leaves c on the day found, so
        // callers read that day back from their own calendar.
        HijriDate hd = new HijriDate(app);
        for (; ; c.add(Calendar.DATE, 1)) {
            hd.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
            int m = hd.get(HijriDate.ISLAMIC_MONTH), d = hd.get(HijriDate.ISLAMIC_DAY);
            String event = EventsManager.getEvents(app.getResources(), m, d, false);
            // Type arrays are per Hijri month and indexed by day - 1; with birthsAndDeaths only
            // days typed "m" or "w" count.
            String type = app.getResources().getStringArray(typeArray(m))[d - 1];
            if (event.length() != 0 && (!birthsAndDeaths || type.equals("m") || type.equals("w")))
                return new String[]{event, hd.getHijriDate("j F y")};
        }
    }

    /**
     * Maps Hijri month 1-12 to its type array; any other month throws
     * ArrayIndexOutOfBoundsException.
     */
    private static int typeArray(int month) {
        return new int[]{R.array.etype1, R.array.etype2, R.array.etype3, R.array.etype4, R.array.etype5, R.array.etype6,
                R.array.etype7, R.array.etype8, R.array.etype9, R.array.etype10, R.array.etype11, R.array.etype12}[month - 1];
    }

    @Test
    public void eventAlarmNotifiesWithShareAndChains() {
        prefs().edit().putBoolean("event_notifications", true).putString("event_noti_time", "4:30").commit();
        Calendar expected = Calendar.getInstance();
        // The search starts two days ahead, and nextEventDay moves expected onto the first event
        // day.
        expected.add(Calendar.DATE, 2);
        String[] event = nextEventDay(expected, false);

        // from 4:05 of that day, before its 4:30 notification time
        Calendar day = (Calendar) expected.clone();
        day.set(Calendar.HOUR_OF_DAY, 4);
        day.set(Calendar.MINUTE, 5);
        // Starting at 4:05, before the 4:30 notification time, puts the alarm on that same day.
        EventsManager.setNextEvent(day, app, false);
        ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(4, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        Intent fired = firedIntent(alarm);
        assertEquals(event[0], fired.getStringExtra("event"));
        assertEquals(event[1], fired.getStringExtra("title"));

        new EventsReceiver().onReceive(app, fired);
        Notification n = posted(R.id.event_cell);
        assertEquals(event[1], shadowOf(n).getContentTitle().toString());
        assertEquals(event[0], shadowOf(n).getContentText().toString());
        // The first action's PendingIntent holds a chooser whose EXTRA_INTENT is the send intent
        // carrying the text.
        Intent share = shadowOf(n.actions[0].actionIntent).getSavedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(event[1] + "\n" + event[0]));
        // Handling the event also schedules a further alarm in the future.
        assertTrue(nextAlarm().triggerAtTime > System.currentTimeMillis());
    }

    @Test
    public void eventsADayBeforeAndOfTheChosenType() {
        prefs().edit().putBoolean("event_before_day", true).putBoolean("melad_wafat", true)
                .putString("event_noti_time", "21:00").commit();
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DATE, 2);
        // 01:00 on the start day is before the 21:00 notification time.
        from.set(Calendar.HOUR_OF_DAY, 1);
        Calendar expected = (Calendar) from.clone();
        String[] event = nextEventDay(expected, true);

        // A copy is passed so that from stays as it is whatever setNextEvent does with its
        // argument.
        EventsManager.setNextEvent((Calendar) from.clone(), app, false);
        Intent fired = firedIntent(nextAlarm());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(nextAlarm().triggerAtTime);
        // With event_before_day, the alarm falls on the evening before the event day at 21:00, and
        // the text gets a "Tonight: " prefix.
        expected.add(Calendar.DATE, -1);
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(21, at.get(Calendar.HOUR_OF_DAY));
        assertEquals("Tonight: " + event[0], fired.getStringExtra("event"));

        // Stopping event notifications cancels the pending alarm.
        EventsManager.stopEventNotification(app);
        assertNull(nextAlarm());
    }

    @Test
    public void athanStopsTheServiceAtItsEnd() {
        Uri sound = Uri.parse("android.resource://com.garlelor.praytimes/" + R.raw.azan);
        // MediaInfo(1000, 0) registers a 1000 ms track with no preparation delay for that URI, so
        // ShadowMediaPlayer can prepare and complete it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AthanService service = Robolectric.buildService(AthanService.class,
                new Intent().putExtra(AthanService.EXTRA_SOUND, sound.toString())).create().startCommand(0, 1).get();
        // Idling two seconds runs past the one-second track, so its completion is delivered and
        // the service must have stopped itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
