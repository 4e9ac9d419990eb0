/*
 * Schedules one alarm for the next Hijri calendar event notification. setNextEvent walks forward a
 * day at a time from the given Calendar: it converts each date with HijriDate, looks up that day's
 * text in per-month resource arrays, and recurses with skip=true until it finds a day with an
 * event whose notification time, optionally moved a day earlier, is still ahead. It then sets an
 * RTC_WAKEUP alarm that broadcasts to EventsReceiver with the event text and a formatted Hijri
 * date title. Every PendingIntent uses request code 0 and targets EventsReceiver, so a new
 * schedule replaces the old one and stopEventNotification cancels it.
 */
package com.garlelor.praytimes.utils;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import com.garlelor.praytimes.EventsReceiver;
import com.garlelor.praytimes.R;

import java.util.Calendar;

public class EventsManager {

    /**
     * Mutates c in place. Each recursion with skip=true first advances one day, so the depth
     * equals the number of days checked.
     */
    @SuppressLint("NewApi")
    public static void setNextEvent(Calendar c, Context context, boolean skip) {

        Settings settings = new Settings(context);

        if (skip) c.add(Calendar.DATE, 1);

        // Builds hour.minute as a decimal: 9:05 becomes "9.05" and then 9.05, so minutes are read
        // as two decimal digits.
        double nowTime = Double.parseDouble(c.get(Calendar.HOUR_OF_DAY) + "." + PrayTime.twoDigitsFormat(c.get(Calendar.MINUTE)));

        // notification time of today already passed, start looking from tomorrow
        if (nowTime >= settings.getEventsNotificationsTime() && !skip)
            c.add(Calendar.DATE, 1);

        HijriDate hijriDate = new HijriDate(context);
        // Calendar.MONTH is zero-based, so +1 gives 1 to 12 for HijriDate.
        hijriDate.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DATE));

        // When the type setting is true, only days typed m or w count; otherwise any non-empty
        // text does.
        String event = getEvents(hijriDate.get(HijriDate.ISLAMIC_MONTH), hijriDate.get(HijriDate.ISLAMIC_DAY), settings.eventsNotificationsType(), context);

        if (event == null) {
            setNextEvent(c, context, true);
            return;
        }

        // this day has an event, but we need to check if its notification time has already passed
        int[] time = settings.getEventsNotificationsTimes();
        // time[0] is the hour and time[1] the minute of the notification.
        c.set(Calendar.HOUR_OF_DAY, time[0]);
        c.set(Calendar.MINUTE, time[1]);
        c.set(Calendar.SECOND, 0);

        Calendar calendar = Calendar.getInstance();

        // Show-before-day fires on the previous day at the same time: an event on the 10th at
        // 20:00 alarms on the 9th at 20:00.
        if (settings.eventsShowBeforeDay())
            c.add(Calendar.DATE, -1);

        // A positive compareTo means the current time is already past the alarm time.
        if (calendar.compareTo(c) > 0) {
            // Undo the day-before shift only: skip moves on to the next day.
            if (settings.eventsShowBeforeDay()) c.add(Calendar.DATE, 1);
            setNextEvent(c, context, true);
            return;
        }

        // all good, lets set alarm!
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, EventsReceiver.class);
        // When shown the day before, the text is prefixed with the night string, as "<night>:
        // event".
        intent.putExtra("event", settings.eventsShowBeforeDay() ? context.getResources().getString(R.string.night) + ": " + event : event);
        intent.putExtra("title", hijriDate.getHijriDate("j F y"));
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so only one event alarm is pending.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (alarmManager != null) {
            // API 23+ uses setExactAndAllowWhileIdle so the alarm fires in Doze; API 19 to 22 uses
            // setExact; older releases treat set as exact.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);
            }
            else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);
            }
        }

    }


    private static void setNextEvent(Calendar c, Context context) {
        setNextEvent(c, context, false);
    }


    /**
     * true schedules from the current time; false cancels. Cancel matches by intent equality,
     * which ignores extras, so this bare intent matches the scheduled one.
     */
    private static void scheduleEventNotification(Context context, boolean start) {

        if (start) {

            Calendar calendar = Calendar.getInstance();
            setNextEvent(calendar, context);

        }
        else {

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, EventsReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            if (alarmManager != null) alarmManager.cancel(pendingIntent);

        }
    }


    public static void scheduleEventNotification(Context context) {
        scheduleEventNotification(context, true);
    }

    public static void startEventNotification(Context context) {
        // The events-notification setting decides whether starting schedules an alarm or cancels
        // one.
        scheduleEventNotification(context, new Settings(context).showEventsNotification());
    }

    public static void stopEventNotification(Context context) {
        scheduleEventNotification(context, false);
    }


    /**
     * month and day are 1-based and are shifted to 0-based array indexes; month must be 1 to 12
     * and day within that month's array.
     */
    private static String getEvents(int month, int day, boolean eventsOnly, Context context) {

        int[] eventResources = {
                R.array.event1, R.array.event2, R.array.event3,
                R.array.event4, R.array.event5, R.array.event6,
                R.array.event7, R.array.event8, R.array.event9,
                R.array.event10, R.array.event11, R.array.event12
        };
        int[] eventTypeResources = {
                R.array.etype1, R.array.etype2, R.array.etype3,
                R.array.etype4, R.array.etype5, R.array.etype6,
                R.array.etype7, R.array.etype8, R.array.etype9,
                R.array.etype10, R.array.etype11, R.array.etype12
        };

        String[] events = context.getResources().getStringArray(eventResources[month - 1]);
        String[] eventsTypes = context.getResources().getStringArray(eventTypeResources[month - 1]);

        String event = null;

        if (eventsOnly) {

            // Only days typed m or w produce an event.
            if (eventsTypes[day - 1].equals("m") || eventsTypes[day - 1].equals("w"))
                event = events[day - 1];

        }
        else {

            // Any non-empty text counts as an event.
            if (events[day - 1].length() != 0)
                event = events[day - 1];

        }

        return event;

    }


    /**
     * Public lookup for display; month must be 1 to 12 so the chain picks that month's array.
     */
    public static String getEvents(Resources resources, int month, int day, boolean addNoMessage) {

        String[] events = new String[] {};

        if (month == 1)
            events = resources.getStringArray(R.array.event1);
        else if (month == 2)
            events = resources.getStringArray(R.array.event2);
        else if (month == 3)
            events = resources.getStringArray(R.array.event3);
        else if (month == 4)
            events = resources.getStringArray(R.array.event4);
        else if (month == 5)
            events = resources.getStringArray(R.array.event5);
        else if (month == 6)
            events = resources.getStringArray(R.array.event6);
        else if (month == 7)
            events = resources.getStringArray(R.array.event7);
        else if (month == 8)
            events = resources.getStringArray(R.array.event8);
        else if (month == 9)
            events = resources.getStringArray(R.array.event9);
        else if (month == 10)
            events = resources.getStringArray(R.array.event10);
        else if (month == 11)
            events = resources.getStringArray(R.array.event11);
        else if (month == 12)
            events = resources.getStringArray(R.array.event12);

        String text = events[day - 1];

        // An empty day becomes the no_events string only when addNoMessage is set; otherwise the
        // empty string is returned.
        if (text.length() == 0 && addNoMessage)
            text = resources.getString(R.string.no_events);

        return text;

    }

}
