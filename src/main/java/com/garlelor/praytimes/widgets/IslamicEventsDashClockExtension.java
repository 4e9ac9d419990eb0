/*
 * Publishes a DashClock entry that shows today's Hijri date stacked above the event for that Hijri
 * day, with the weekday and fuller Hijri date as the expanded title. Each onUpdateData call
 * recomputes everything from the current clock after switching resources to the user's language,
 * and clicking the entry opens PrayTimes.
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
import com.garlelor.praytimes.utils.EventsManager;
import com.garlelor.praytimes.utils.HijriDate;

import java.util.Calendar;
import java.util.Locale;

/**
 * DashClock extension that shows today's Hijri date and Islamic events.
 */
public class IslamicEventsDashClockExtension extends DashClockExtension {

	@Override
	protected void onUpdateData(int reason) {
		Resources resources = getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		Configuration conf = resources.getConfiguration();
		// Must run before the string lookups so that day names and events come from the user's
		// language rather than the device locale.
		conf.locale = new Locale(MyApp.getUserSettings().getLanguage());
		resources.updateConfiguration(conf, dm);

		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		int month = now.get(Calendar.MONTH) + 1;
		int day = now.get(Calendar.DAY_OF_MONTH);
		int weekday = now.get(Calendar.DAY_OF_WEEK) - 1;

		HijriDate hcal = new HijriDate(this);
		hcal.setDate(year, month, day);
		String[] names = resources.getStringArray(R.array.days);
		// The title's format adds " y" to the "j F" format used for the status line, and it is
		// prefixed with the weekday name.
		String today = names[weekday] + " " + hcal.getHijriDate("j F y ");
		String dateHijri = hcal.getHijriDate("j F");
		String todayEvent = EventsManager.getEvents(resources,
				hcal.get(HijriDate.ISLAMIC_MONTH),
				hcal.get(HijriDate.ISLAMIC_DAY), true);

		// Publish the extension data update.
		publishUpdate(new ExtensionData()
			.visible(true)
			.icon(R.drawable.ic_event)
			.status(dateHijri + "\n" + todayEvent)
			.expandedTitle(today)
			.expandedBody(todayEvent)
			.clickIntent(new Intent(this, PrayTimes.class)));
	}
}
