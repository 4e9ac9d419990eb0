/*
 * Publishes a DashClock entry naming the upcoming prayer and its time. onUpdateData switches
 * resources to the user's language and computes today's times. It then walks Fajr, Dhuhr, Asr,
 * Maghrib, Isha and midnight in order, taking the first whose value is not below the current time.
 * Asr and Isha are skipped for Shia settings, and midnight needs its own setting; clicking the
 * entry opens PrayTimes.
 */
package com.garlelor.praytimes.widgets;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.garlelor.praytimes.MyApp;
import com.garlelor.praytimes.PrayTimes;
import com.garlelor.praytimes.R;
import com.garlelor.praytimes.utils.PrayTime;

import java.util.Calendar;
import java.util.Locale;

/**
 * DashClock extension that shows the next prayer and its time.
 */
public class PrayerDashClockExtension extends DashClockExtension {

	@Override
	protected void onUpdateData(int reason) {
		Resources resources = getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		Configuration conf = resources.getConfiguration();
		// Must run before the getString calls below so prayer names use the user's language.
		conf.locale = new Locale(MyApp.getUserSettings().getLanguage());
		resources.updateConfiguration(conf, dm);

		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		// Calendar months are 0-based; PrayTime receives the 1-based month.
		int month = now.get(Calendar.MONTH) + 1;
		int day = now.get(Calendar.DAY_OF_MONTH);

		PrayTime prayers = new PrayTime(this);
		String[] prayerTimes = prayers.getTimes(year, month, day);
		double[] salats = prayers.getFloatTimes(year, month, day);

		double eFajr = salats[PrayTime.fajr];
		double eZuhr = salats[PrayTime.dhuhr];
		double eAsr = salats[PrayTime.asr];
		double eMaghrib = salats[PrayTime.maghrib];
		double eIsha = salats[PrayTime.isha];
		// Encodes hh:mm as hours plus minutes-as-hundredths, e.g. 9:07 becomes "9.07" and parses
		// to 9.07.
		double eCur = Double.parseDouble(now.get(Calendar.HOUR_OF_DAY) + "."
				+ PrayTime.twoDigitsFormat(now.get(Calendar.MINUTE)));

		String eName = resources.getString(R.string.fajer);
		String eTime = prayerTimes[PrayTime.fajr];

		// Kept only when every time below has passed; it then shows today's imsak string when
		// enabled, else fajr.
		if (MyApp.getUserSettings().showImsak()) {
			eName = resources.getString(R.string.imsak);
			eTime = prayerTimes[PrayTime.imsak];
		}

		if (eFajr >= eCur) {
			eName = resources.getString(R.string.fajer);
			eTime = prayerTimes[PrayTime.fajr];
		} else if (eZuhr >= eCur) {
			eName = resources.getString(R.string.dhuhr);
			eTime = prayerTimes[PrayTime.dhuhr];
		} else if (eAsr >= eCur && !MyApp.getUserSettings().isShia()) {
			eName = resources.getString(R.string.asr);
			eTime = prayerTimes[PrayTime.asr];
		} else if (eMaghrib >= eCur) {
			eName = resources.getString(R.string.maghrib);
			eTime = prayerTimes[PrayTime.maghrib];
		} else if (eIsha >= eCur && !MyApp.getUserSettings().isShia()) {
			eName = resources.getString(R.string.ishaa);
			eTime = prayerTimes[PrayTime.isha];
		} else if (salats[PrayTime.midnight] >= eCur
				&& MyApp.getUserSettings().showMidnight()) {
			eName = resources.getString(R.string.mid_night);
			eTime = prayerTimes[PrayTime.midnight];
		}

		// Publish the extension data update.
		publishUpdate(new ExtensionData().visible(true).icon(R.drawable.ic_quba)
				.status(eName + "\n" + eTime)
				.expandedTitle(resources.getString(R.string.nextSalat))
				.expandedBody(eName + ": " + eTime)
				.clickIntent(new Intent(this, PrayTimes.class)));
	}
}
