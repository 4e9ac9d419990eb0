/*
 * Renders a home-screen widget showing the weekday and Hijri date, the upcoming prayer with its
 * time, and the Islamic event for the current Hijri day. onUpdate hands each widget id to
 * updateAppWidget. That method switches the app's resources to the user's language, computes
 * today's prayer times and picks the first one not yet passed. It then pushes the result to the
 * widget manager as a RemoteViews. getEvents maps a Hijri month and day to one entry of a
 * per-month string array, and tapping the widget opens PrayTimes.
 */
package com.garlelor.praytimes.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;

import com.garlelor.praytimes.PrayTimes;
import com.garlelor.praytimes.R;
import com.garlelor.praytimes.utils.HijriDate;
import com.garlelor.praytimes.utils.PrayTime;
import com.garlelor.praytimes.utils.Settings;

import java.util.Calendar;
import java.util.Locale;

public class EventsWidgetProvider extends AppWidgetProvider {

	/**
	 * Both static fields are reassigned on every updateAppWidget call, so they only hold the
	 * settings and resources of the latest update.
	 */
	private static Settings pref;
	private static Resources resources;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
						 int[] appWidgetIds) {
		// There may be multiple widgets active, so update all of them
		for (int appWidgetId : appWidgetIds) {
			updateAppWidget(context, appWidgetManager, appWidgetId);
		}
	}

	@Override
	public void onEnabled(Context context) {
	}

	@Override
	public void onDisabled(Context context) {
	}

	static void updateAppWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId) {
		pref = new Settings(context);

		resources = context.getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		Configuration conf = resources.getConfiguration();
		// Overwrites the locale of the shared Resources configuration. This has to come before
		// every getString and getStringArray below, or day names, prayer names and events come out
		// in the device language.
		conf.locale = new Locale(pref.getLanguage());
		resources.updateConfiguration(conf, dm);

		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		// Calendar months are 0-based, so adding 1 gives the 1-based month passed to HijriDate and
		// PrayTime; January becomes 1.
		int month = now.get(Calendar.MONTH) + 1;
		int day = now.get(Calendar.DAY_OF_MONTH);
		// Calendar.SUNDAY is 1, so Sunday maps to index 0 and Saturday to 6; the days array must
		// list seven names starting with Sunday.
		int weekday = now.get(Calendar.DAY_OF_WEEK) - 1;

		HijriDate hcal = new HijriDate(context);
		hcal.setDate(year, month, day);
		String[] names = resources.getStringArray(R.array.days);

		PrayTime prayers = new PrayTime(context);
		String[] prayerTimes = prayers.getTimes(year, month, day);
		double[] salats = prayers.getFloatTimes(year, month, day);

		double eFajr = salats[PrayTime.fajr];
		double eZuhr = salats[PrayTime.dhuhr];
		double eAsr = salats[PrayTime.asr];
		double eMaghrib = salats[PrayTime.maghrib];
		double eIsha = salats[PrayTime.isha];
		// Builds the current time as hours plus minutes-as-hundredths by joining text, e.g. 14:05
		// becomes "14.05" and parses to 14.05; the two-digit minute keeps 14:05 from reading as
		// 14.5.
		double eCur = Double.parseDouble(now.get(Calendar.HOUR_OF_DAY) + "."
				+ PrayTime.twoDigitsFormat(now.get(Calendar.MINUTE)));

		String today = names[weekday] + " " + hcal.getHijriDate("j F y ");
		String eName = resources.getString(R.string.fajer);
		String eTime = prayerTimes[PrayTime.fajr];

		// This default survives only if no branch below matches, that is when every listed time
		// today has passed. The widget then shows imsak when enabled, otherwise fajr, using
		// today's computed time string.
		if (pref.showImsak()) {
			eName = resources.getString(R.string.imsak);
			eTime = prayerTimes[PrayTime.imsak];
		}

		if (eFajr >= eCur) {
			eName = resources.getString(R.string.fajer);
			eTime = prayerTimes[PrayTime.fajr];
		} else if (eZuhr >= eCur) {
			eName = resources.getString(R.string.dhuhr);
			eTime = prayerTimes[PrayTime.dhuhr];
		} else if (eAsr >= eCur && !pref.isShia()) {
			eName = resources.getString(R.string.asr);
			eTime = prayerTimes[PrayTime.asr];
		} else if (eMaghrib >= eCur) {
			eName = resources.getString(R.string.maghrib);
			eTime = prayerTimes[PrayTime.maghrib];
		} else if (eIsha >= eCur && !pref.isShia()) {
			eName = resources.getString(R.string.ishaa);
			eTime = prayerTimes[PrayTime.isha];
		} else if (salats[PrayTime.midnight] >= eCur && pref.showMidnight()) {
			eName = resources.getString(R.string.mid_night);
			eTime = prayerTimes[PrayTime.midnight];
		}

		// Construct the RemoteViews object
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.events_widget);

		views.setTextViewText(R.id.txtWgDate, today);
		views.setTextViewText(R.id.txtWgTime, eTime);
		views.setTextViewText(R.id.txtWgSalat, eName);
		views.setTextViewText(R.id.txt_events,
				getEvents(resources, hcal.get(HijriDate.ISLAMIC_MONTH),
						hcal.get(HijriDate.ISLAMIC_DAY)));

		Intent openIntent = new Intent();
		openIntent.setClass(context, PrayTimes.class);

		// Request code 0 and flags 0 give the same activity PendingIntent for every widget
		// instance.
		views.setOnClickPendingIntent(R.id.layOpenApp, PendingIntent.getActivity(
				context, 0, openIntent, 0));

		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * Selects the event array of the Hijri month (1 to 12) and returns the entry at day - 1, so
	 * day 1 reads index 0. Any other month leaves the empty array, and the lookup then throws
	 * ArrayIndexOutOfBoundsException; so does a day beyond the array length.
	 */
	public static String getEvents(Resources resources, int month, int day) {
		String[] event = new String[] {};

		if (month == 1) {
			event = resources.getStringArray(R.array.event1);
		} else if (month == 2) {
			event = resources.getStringArray(R.array.event2);
		} else if (month == 3) {
			event = resources.getStringArray(R.array.event3);
		} else if (month == 4) {
			event = resources.getStringArray(R.array.event4);
		} else if (month == 5) {
			event = resources.getStringArray(R.array.event5);
		} else if (month == 6) {
			event = resources.getStringArray(R.array.event6);
		} else if (month == 7) {
			event = resources.getStringArray(R.array.event7);
		} else if (month == 8) {
			event = resources.getStringArray(R.array.event8);
		} else if (month == 9) {
			event = resources.getStringArray(R.array.event9);
		} else if (month == 10) {
			event = resources.getStringArray(R.array.event10);
		} else if (month == 11) {
			event = resources.getStringArray(R.array.event11);
		} else if (month == 12) {
			event = resources.getStringArray(R.array.event12);
		}
		String eve = event[day - 1];
		// An empty entry means the day has no event, so the localized no_events text is returned
		// instead.
		if (eve.length() == 0) {
			eve = resources.getString(R.string.no_events);
		}
		return eve;
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
	}
}
