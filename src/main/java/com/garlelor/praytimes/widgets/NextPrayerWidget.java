/*
 * Renders a home-screen widget showing the weekday and Hijri date, the upcoming prayer with its
 * time, and the prayer after it. onUpdate passes each widget id to updateAppWidget. That method
 * switches resources to the user's language, computes today's prayer times and walks them in day
 * order to find the first one not yet passed. It then chooses that prayer's successor according to
 * the Shia, midnight and imsak settings. The result goes to the widget manager as a RemoteViews
 * whose tap opens PrayTimes, and getEvents maps a Hijri month and day to an event string.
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

public class NextPrayerWidget extends AppWidgetProvider {

	/**
	 * Reassigned on every updateAppWidget call, so these static fields only reflect the most
	 * recent update.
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
		// Has to precede every resource string lookup below, or names come out in the device
		// language.
		conf.locale = new Locale(pref.getLanguage());
		resources.updateConfiguration(conf, dm);

		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		int month = now.get(Calendar.MONTH) + 1;
		int day = now.get(Calendar.DAY_OF_MONTH);
		// Calendar.SUNDAY is 1, so Sunday maps to index 0 of the days array.
		int weekday = now.get(Calendar.DAY_OF_WEEK) - 1;

		HijriDate hcal = new HijriDate(context);
		hcal.setDate(year, month, day);
		String[] names = resources.getStringArray(R.array.days);

		PrayTime prayers = new PrayTime(context);
		// Empty suffixes are set here, whereas PrayerWidgetProvider passes the short am/pm strings
		// to the same call. It is called before getTimes so the strings returned there see this
		// setting.
		prayers.setTimeSuffixes(new String[] { "", "" });
		String[] prayerTimes = prayers.getTimes(year, month, day);
		double[] salats = prayers.getFloatTimes(year, month, day);
		
		double eFajr = salats[PrayTime.fajr];
		double eZuhr = salats[PrayTime.dhuhr];
		double eAsr = salats[PrayTime.asr];
		double eMaghrib = salats[PrayTime.maghrib];
		double eIsha = salats[PrayTime.isha];
		// Encodes hh:mm as hours plus minutes-as-hundredths, e.g. 18:40 becomes 18.40, which the
		// comparisons below use.
		double eCur = Double.parseDouble(now.get(Calendar.HOUR_OF_DAY) + "." + PrayTime.twoDigitsFormat( now.get(Calendar.MINUTE) ) );
		
		
		String today = names[weekday] + " " + hcal.getHijriDate("j F");
		String eName = resources.getString(R.string.fajer);
		String eTime = prayerTimes[PrayTime.fajr];
		// Dhuhr is the default successor, and it is what remains when every branch fails: after
		// the last of today's times the widget shows Fajr (or Imsak), followed by Dhuhr.
		String eNName = resources.getString(R.string.dhuhr);
		String eNTime = prayerTimes[PrayTime.dhuhr];

		if (pref.showImsak()) {
			eName = resources.getString(R.string.imsak);
			eTime = prayerTimes[PrayTime.imsak];
		}
		if (eFajr >= eCur) {
			eName = resources.getString(R.string.fajer);
			eTime = prayerTimes[PrayTime.fajr];
			
			eNName = resources.getString(R.string.dhuhr);
			eNTime = prayerTimes[PrayTime.dhuhr];
		} else if (eZuhr >= eCur) {
			eName = resources.getString(R.string.dhuhr);
			eTime = prayerTimes[PrayTime.dhuhr];
			// Shia settings do not show Asr, so Maghrib follows Dhuhr.
			if (!pref.isShia()) {
				eNName = resources.getString(R.string.asr);
				eNTime = prayerTimes[PrayTime.asr];
			}else {
				eNName = resources.getString(R.string.maghrib);
				eNTime = prayerTimes[PrayTime.maghrib];
			}
		} else if (eAsr >= eCur && !pref.isShia()) {
			eName = resources.getString(R.string.asr);
			eTime = prayerTimes[PrayTime.asr];
			
			eNName = resources.getString(R.string.maghrib);
			eNTime = prayerTimes[PrayTime.maghrib];
		} else if (eMaghrib >= eCur) {
			eName = resources.getString(R.string.maghrib);
			eTime = prayerTimes[PrayTime.maghrib];
			// After Maghrib the successor is Isha for non-Shia settings. For Shia settings it is
			// midnight when enabled, otherwise Fajr; Shia settings with midnight off show Maghrib,
			// then Fajr.
			if (!pref.isShia()) {
				eNName = resources.getString(R.string.ishaa);
				eNTime = prayerTimes[PrayTime.isha];
			}else if (pref.showMidnight()) {
				eNName = resources.getString(R.string.mid_night);
				eNTime = prayerTimes[PrayTime.midnight];
			}else {
				eNName = resources.getString(R.string.fajer);
				eNTime = prayerTimes[PrayTime.fajr];
			}
		} else if (eIsha >= eCur && !pref.isShia()) {
			eName = resources.getString(R.string.ishaa);
			eTime = prayerTimes[PrayTime.isha];
			// Midnight follows Isha if it is enabled, else Fajr.
			if (pref.showMidnight()) {
				eNName = resources.getString(R.string.mid_night);
				eNTime = prayerTimes[PrayTime.midnight];
			}else {
				eNName = resources.getString(R.string.fajer);
				eNTime = prayerTimes[PrayTime.fajr];
			}
		} else if (salats[PrayTime.midnight] >= eCur && pref.showMidnight()) {
			eName = resources.getString(R.string.mid_night);
			eTime = prayerTimes[PrayTime.midnight];
			
			eNName = resources.getString(R.string.fajer);
			eNTime = prayerTimes[PrayTime.fajr];
		}

		// Construct the RemoteViews object
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.nextprayer_widget);

		views.setTextViewText(R.id.txtWgDate, today);
		views.setTextViewText(R.id.txtWgTime, eTime);
		views.setTextViewText(R.id.txtWgSalat, eName);
		// The next prayer's name and time share one text view, separated by a space.
		views.setTextViewText(R.id.txtWgNextSalat, eNName + " "+eNTime);

		Intent openIntent = new Intent();
		openIntent.setClass(context, PrayTimes.class);

		views.setOnClickPendingIntent(R.id.layOpenApp,
				PendingIntent.getActivity(context, 0, openIntent, 0));

		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * Picks the event array for Hijri month 1 to 12 and returns the entry at day - 1. Any other
	 * month keeps the empty array, so the lookup throws ArrayIndexOutOfBoundsException. An empty
	 * entry is replaced by the localized no_events text.
	 */
	public static String getEvents(Resources res, int month, int day) {
		String[] event = new String[] {};

		if (month == 1) {
			event = res.getStringArray(R.array.event1);
		} else if (month == 2) {
			event = res.getStringArray(R.array.event2);
		} else if (month == 3) {
			event = res.getStringArray(R.array.event3);
		} else if (month == 4) {
			event = res.getStringArray(R.array.event4);
		} else if (month == 5) {
			event = res.getStringArray(R.array.event5);
		} else if (month == 6) {
			event = res.getStringArray(R.array.event6);
		} else if (month == 7) {
			event = res.getStringArray(R.array.event7);
		} else if (month == 8) {
			event = res.getStringArray(R.array.event8);
		} else if (month == 9) {
			event = res.getStringArray(R.array.event9);
		} else if (month == 10) {
			event = res.getStringArray(R.array.event10);
		} else if (month == 11) {
			event = res.getStringArray(R.array.event11);
		} else if (month == 12) {
			event = res.getStringArray(R.array.event12);
		}
		String eve = event[day - 1];
		if (eve.length() == 0) {
			eve = res.getString(R.string.no_events);
		}
		return eve;
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
	}
}
