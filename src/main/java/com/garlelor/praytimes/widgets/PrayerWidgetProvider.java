/*
 * Renders the main home-screen widget: weekday and Hijri date, the Hijri day's event, the upcoming
 * prayer time and the one after it. updateAppWidget switches resources to the user's language and
 * computes today's times. It asks currentSalatId for the first time still ahead and nextSalatId
 * for its successor, then maps both ids to names through Utils.getSalatMsgid. The id helpers step
 * through PrayTime's ids, skip those hidden by settings and wrap to firstSalatId. Arabic selects a
 * right-to-left layout.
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

import com.garlelor.praytimes.MyApp;
import com.garlelor.praytimes.PrayTimes;
import com.garlelor.praytimes.R;
import com.garlelor.praytimes.utils.EventsManager;
import com.garlelor.praytimes.utils.HijriDate;
import com.garlelor.praytimes.utils.PrayTime;
import com.garlelor.praytimes.utils.Utils;

import java.util.Calendar;
import java.util.Locale;

public class PrayerWidgetProvider extends AppWidgetProvider {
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

	public static void updateAppWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId) {

		Resources res = context.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		// Must precede all resource lookups below so day names, events and prayer names follow the
		// user's language.
		conf.locale = new Locale(MyApp.getUserSettings().getLanguage());
		res.updateConfiguration(conf, dm);

		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		int month = now.get(Calendar.MONTH) + 1;
		int day = now.get(Calendar.DAY_OF_MONTH);
		int weekday = now.get(Calendar.DAY_OF_WEEK) - 1;

		HijriDate hcal = new HijriDate(context);
		hcal.setDate(year, month, day);
		String[] names = res.getStringArray(R.array.days);
		String today = names[weekday] + " " + hcal.getHijriDate("j F");
		String hijriEvent = EventsManager.getEvents(res,
				hcal.get(HijriDate.ISLAMIC_MONTH),
				hcal.get(HijriDate.ISLAMIC_DAY), true);

		PrayTime prayers = new PrayTime(context);
		// The short am/pm strings are set before getTimes, so the time strings it returns carry
		// them.
		prayers.setTimeSuffixes(new String[] { res.getString(R.string.am_short),
				res.getString(R.string.pm_short) });
		String[] prayerTimes = prayers.getTimes(year, month, day);
		double[] times = prayers.getFloatTimes(year, month, day);

		// Encodes hh:mm as hours plus minutes-as-hundredths, e.g. 13:30 becomes 13.30.
		double cur = Double.parseDouble(now.get(Calendar.HOUR_OF_DAY) + "."
				+ PrayTime.twoDigitsFormat(now.get(Calendar.MINUTE)));

		int curId = currentSalatId(times, cur);
		prevSalatId(curId);
		int nextId = nextSalatId(curId);

		String curTime = prayerTimes[curId];
		String curName = res.getString(Utils.getSalatMsgid(curId));

		String nextTime = prayerTimes[nextId];
		String nextName = res.getString(Utils.getSalatMsgid(nextId));

		RemoteViews views;
		// Arabic, matched case-insensitively, gets the right-to-left layout; both layouts must
		// contain every view id set below.
		if (MyApp.getUserSettings().getLanguage().equalsIgnoreCase("ar")) {
			// Construct the RemoteViews object
			views = new RemoteViews(context.getPackageName(),
					R.layout.appwidget_provider_rtl);
		} else {
			// Construct the RemoteViews object
			views = new RemoteViews(context.getPackageName(),
					R.layout.appwidget_provider);
		}

		views.setTextViewText(R.id.txtWgDate, today);
		views.setTextViewText(R.id.txtWgEvents, hijriEvent);

		views.setTextViewText(R.id.textView4, curName);
		views.setTextViewText(R.id.textView5, curTime);

		views.setTextViewText(R.id.textView1, nextName);
		views.setTextViewText(R.id.textView2, nextTime);

		Intent openIntent = new Intent();
		openIntent.setClass(context, PrayTimes.class);

		views.setOnClickPendingIntent(R.id.layOpenApp,
				PendingIntent.getActivity(context, 0, openIntent, 0));

		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * Returns the first id whose time is strictly after cur, checking in day order. It skips Asr
	 * without showAsr, sunset unless Shia, Isha without showIshaa and midnight without
	 * showMidnight, and falls back to firstSalatId once all have passed. With cur 13.30, dhuhr
	 * 12.5 and asr 15.7, the result is asr when showAsr is on; otherwise it is sunset for Shia
	 * settings, else maghrib.
	 */
	public static int currentSalatId(double[] times, double cur) {
		double fajr = times[PrayTime.fajr];
		double sunrise = times[PrayTime.sunrise];
		double dhuhr = times[PrayTime.dhuhr];
		double asr = times[PrayTime.asr];
		double sunset = times[PrayTime.sunset];
		double maghrib = times[PrayTime.maghrib];
		double isha = times[PrayTime.isha];
		double midnight = times[PrayTime.midnight];

		int ret = firstSalatId();
		if (fajr > cur) {
			ret = PrayTime.fajr;
		} else if (sunrise > cur) {
			ret = PrayTime.sunrise;
		} else if (dhuhr > cur) {
			ret = PrayTime.dhuhr;
		} else if (asr > cur && MyApp.getUserSettings().showAsr()) {
			ret = PrayTime.asr;
		} else if (sunset > cur && MyApp.getUserSettings().isShia()) {
			ret = PrayTime.sunset;
		} else if (maghrib > cur) {
			ret = PrayTime.maghrib;
		} else if (isha > cur && MyApp.getUserSettings().showIshaa()) {
			ret = PrayTime.isha;
		} else if (midnight > cur && MyApp.getUserSettings().showMidnight()) {
			ret = PrayTime.midnight;
		}
		return ret;
	}

	/**
	 * Steps one id back, so it relies on the ids running consecutively in day order. From id 0 it
	 * wraps to midnight if shown, else Isha if shown, else Maghrib. The checks then run from
	 * midnight down to Asr so that one hidden time can chain into the next. From Maghrib with
	 * non-Shia settings and Asr hidden, sunset becomes Asr and then Dhuhr.
	 */
	public static int prevSalatId(int cur) {
		int ret = cur - 1;
		if (ret == -1) {
			if (MyApp.getUserSettings().showMidnight()) {
				ret = PrayTime.midnight;
			} else if (MyApp.getUserSettings().showIshaa()) {
				ret = PrayTime.isha;
			} else {
				ret = PrayTime.maghrib;
			}
		}

		if (ret == PrayTime.midnight && !MyApp.getUserSettings().showMidnight()) {
			ret = PrayTime.isha;
		}

		if (ret == PrayTime.isha && !MyApp.getUserSettings().showIshaa()) {
			ret = PrayTime.maghrib;
		}

		if (ret == PrayTime.sunset && !MyApp.getUserSettings().isShia()) {
			ret = PrayTime.asr;
		}

		if (ret == PrayTime.asr && !MyApp.getUserSettings().showAsr()) {
			ret = PrayTime.dhuhr;
		}

		return ret;
	}

	/**
	 * Steps one id forward and wraps to firstSalatId past midnight. The checks run in forward
	 * order so skips chain: from Dhuhr with Asr hidden and non-Shia settings, Asr becomes sunset
	 * and then Maghrib. From Maghrib with Isha and midnight both hidden, the result is
	 * firstSalatId.
	 */
	public static int nextSalatId(int cur) {
		int ret = cur + 1;
		if (ret > PrayTime.midnight) {
			ret = firstSalatId();
		}

		if (ret == PrayTime.asr && !MyApp.getUserSettings().showAsr()) {
			ret = PrayTime.sunset;
		}

		if (ret == PrayTime.sunset && !MyApp.getUserSettings().isShia()) {
			ret = PrayTime.maghrib;
		}

		if (ret == PrayTime.isha && !MyApp.getUserSettings().showIshaa()) {
			ret = PrayTime.midnight;
		}

		if (ret == PrayTime.midnight && !MyApp.getUserSettings().showMidnight()) {
			ret = firstSalatId();
		}

		return ret;
	}

	/**
	 * The day starts with Imsak when it is shown, otherwise with Fajr; this is the wrap-around
	 * target for both currentSalatId and nextSalatId.
	 */
	public static int firstSalatId() {
		if (MyApp.getUserSettings().showImsak()) {
			return PrayTime.imsak;
		}
		return PrayTime.fajr;
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
	}
}
