/*
 * Finds the next prayer slot that has an alert entry in Settings and sets one exact wake-up alarm.
 * The alarm broadcasts to PrayReceiver with the slot index and, in test mode, a sound. Every alarm
 * uses the same request code and receiver intent, so a new schedule replaces the pending one and
 * cancel removes it. getAlarmTime computes the day's times through PrayTime, walks the slots in
 * order and moves on to the next day when none remain. Starting writes the settings before
 * scheduling, while stopping cancels the alarm before clearing the settings.
 */
package com.garlelor.praytimes.utils;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.garlelor.praytimes.MyApp;
import com.garlelor.praytimes.PrayReceiver;

import java.util.Calendar;

public class TimesScheduler {

    /**
     * Shared request code. Extras are ignored when PendingIntents are matched, so each
     * getBroadcast call here targets the same pending alarm.
     */
    private static int ALARM_ID = 1985;

    /**
     * In test mode the alarm fires two seconds from now with the given id. Otherwise getAlarmTime
     * supplies the time, and an id of -1 is replaced by the slot it found. The API-level branches
     * pick the most exact call available: setExactAndAllowWhileIdle, which also fires during Doze;
     * setExact on KitKat and later; and plain set on earlier versions.
     */
    @SuppressLint("NewApi")
    private static void scheduleNextPrayer(Context context, boolean test, String t, int id) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, PrayReceiver.class);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());


        if (test) {
            cal.setTimeInMillis(System.currentTimeMillis() + 2000);
        } else {
            PTime pt = getAlarmTime(cal, context, false);
            cal = pt.calendar;
            if (id == -1)
                id = pt.id;
        }
        intent.putExtra("prayer", id);
        if (t != null)
            intent.putExtra("sound", t);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent, so the new prayer
        // id and sound reach the receiver.
        PendingIntent pi = PendingIntent.getBroadcast(context, ALARM_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        long time = cal.getTimeInMillis();

        // Schedule the alarm!

        if (alarmMgr != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pi);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmMgr.setExact(AlarmManager.RTC_WAKEUP, time, pi);
            } else {
                alarmMgr.set(AlarmManager.RTC_WAKEUP, time, pi);
            }
        }
    }


    /**
     * This is called only after showAzanNotification() has reported at least one enabled slot, and
     * getAlarmTime relies on that to find a slot.
     */
    private static void scheduleNextPrayer(Context context) {
        scheduleNextPrayer(context, false, null, -1);
    }


    /**
     * Pairs the chosen slot index with the calendar that holds its date and time.
     */
    public static class PTime {
        PTime(int id, Calendar calendar) {
            this.id = id;
            this.calendar = calendar;
        }

        public int id;
        public Calendar calendar;
    }

    /**
     * Walks the slots in index order and returns the first one that has a sound entry and a float
     * time later than now. The passed calendar is modified and returned, not copied.
     */
    private static PTime getAlarmTime(Calendar cal, Context context, boolean nextPrayer) {
        // The month is converted to 1-based before it is passed to PrayTime.
        int y = cal.get(Calendar.YEAR);
        int m = cal.get(Calendar.MONTH) + 1;
        int d = cal.get(Calendar.DAY_OF_MONTH);
        PrayTime prayers = new PrayTime(context);
        // The 24h format gives "HH:mm" strings, which setTime splits on the colon.
        prayers.setTimeFormat("24h");
        String[] prayTimes = prayers.getTimes(y, m, d);
        double[] pt = prayers.getFloatTimes(y, m, d);
        double timeImsak = pt[PrayTime.imsak];
        double timeFajer = pt[PrayTime.fajr];
        double timeSun = pt[PrayTime.sunrise];
        double timeDhuhr = pt[PrayTime.dhuhr];
        double timeAsr = pt[PrayTime.asr];
        double timeSunset = pt[PrayTime.sunset];
        double timeMaghrib = pt[PrayTime.maghrib];
        double timeIsha = pt[PrayTime.isha];
        double timeMidnight = pt[PrayTime.midnight];

        // The current time is packed as hours plus minutes over 100. For example, 14:05 becomes
        // "14.05" and then 14.05, which is compared against the float times.
        String c = cal.get(Calendar.HOUR_OF_DAY) + "." + PrayTime.twoDigitsFormat(cal.get(Calendar.MINUTE));
        double curTime = Double.parseDouble(c);
        // On the next-day pass every slot is later than 0, so the first enabled slot of that day
        // is chosen.
        if (nextPrayer)
            curTime = 0;
        // Seconds are zeroed so the alarm lands at the start of the minute that setTime sets.
        cal.set(Calendar.SECOND, 0);
        Calendar calendar;
        int idd;
        // Slots are tested in day order. A later slot is taken only when every earlier one is past
        // or disabled.
        if (timeImsak > curTime && MyApp.getUserSettings().showAzanNotification(PrayTime.imsak)) {
            idd = PrayTime.imsak;
            calendar = setTime(cal, prayTimes[PrayTime.imsak]);
        } else if (timeFajer > curTime && MyApp.getUserSettings().showAzanNotification(PrayTime.fajr)) {
            idd = PrayTime.fajr;
            calendar = setTime(cal, prayTimes[PrayTime.fajr]);
        } else if (timeSun > curTime && MyApp.getUserSettings().showAzanNotification(PrayTime.sunrise)) {
            idd = PrayTime.sunrise;
            calendar = setTime(cal, prayTimes[PrayTime.sunrise]);
        } else if (timeDhuhr > curTime && MyApp.getUserSettings().showAzanNotification(PrayTime.dhuhr)) {
            idd = PrayTime.dhuhr;
            calendar = setTime(cal, prayTimes[PrayTime.dhuhr]);
        } else if (timeAsr > curTime && MyApp.getUserSettings().showAzanNotification(PrayTime.asr)) {
            idd = PrayTime.asr;
            calendar = setTime(cal, prayTimes[PrayTime.asr]);
        } else if (timeSunset > curTime && MyApp.getUserSettings().showAzanNotification(PrayTime.sunset)) {
            idd = PrayTime.sunset;
            calendar = setTime(cal, prayTimes[PrayTime.sunset]);
        } else if (timeMaghrib > curTime && MyApp.getUserSettings().showAzanNotification(PrayTime.maghrib)) {
            idd = PrayTime.maghrib;
            calendar = setTime(cal, prayTimes[PrayTime.maghrib]);
        } else if (timeIsha > curTime && MyApp.getUserSettings().showAzanNotification(PrayTime.isha)) {
            idd = PrayTime.isha;
            calendar = setTime(cal, prayTimes[PrayTime.isha]);
        } else if (timeMidnight > curTime && MyApp.getUserSettings().showAzanNotification(PrayTime.midnight)) {
            idd = PrayTime.midnight;
            calendar = setTime(cal, prayTimes[PrayTime.midnight]);
        } else {
            // nothing left today: look from the start of the next day
            cal.add(Calendar.DATE, 1);
            // cal.add rolls over months and years, so 31 December moves to 1 January of the next
            // year before y, m and d are read again.
            PTime ptime = getAlarmTime(cal, context, true);
            idd = ptime.id;
            calendar = ptime.calendar;
        }
        return new PTime(idd, calendar);
    }

    /**
     * Only the hour and minute change. The date already in the calendar is kept, and the same
     * calendar object is returned.
     */
    private static Calendar setTime(Calendar calendar, String timeS) {
        String[] time = timeS.split(":");
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(time[1]));
        return calendar;
    }

    /**
     * With cancel false, the alarm is rescheduled when any slot is enabled and cancelled
     * otherwise.
     */
    private static void schedulePrayerNotification(Context context, boolean cancel) {
        Intent intent = new Intent(context, PrayReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, ALARM_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmMgr != null) {
            if (cancel) {
                alarmMgr.cancel(pi);
            } else {
                if (MyApp.getUserSettings().showAzanNotification()) {
                    scheduleNextPrayer(context);
                } else {
                    alarmMgr.cancel(pi);
                }
            }
        }
    }

    public static void startPrayerNotification(Context context) {
        // show_notifi and the all-prayers sounds are written first, so the schedule sees them.
        MyApp.getUserSettings().startNotification();
        schedulePrayerNotification(context, false);
    }

    /**
     * The alarm is cancelled before the slots are cleared.
     */
    public static void stopPrayerNotification(Context context) {
        schedulePrayerNotification(context, true);
        MyApp.getUserSettings().stopNotification();
    }

    public static void schedulePrayerNotification(Context context) {
        schedulePrayerNotification(context, false);
    }

    /**
     * Skips the slot search and fires in two seconds with the given prayer id and sound text.
     */
    public static void testPrayerNotification(Context context, int id, String t) {
        scheduleNextPrayer(context, true, t, id);
    }

}
