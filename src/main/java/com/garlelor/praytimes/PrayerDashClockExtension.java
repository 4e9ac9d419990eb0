/*
 * Publishes a DashClock card naming the next prayer and its time for today, with a tap opening
 * PrayTimes. onUpdateData computes today's times both as display strings and as numbers, encodes
 * the current clock as a number too, and picks the first time not yet passed.
 */
package com.garlelor.praytimes;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;

import java.util.Calendar;
import java.util.Locale;

public class PrayerDashClockExtension extends DashClockExtension {
	@Override
	protected void onUpdateData(int reason) {
		Settings pref=new Settings(this);
		
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();		
		Configuration conf = res.getConfiguration();
		// Forces the app's chosen language so the prayer names below resolve in it.
		conf.locale = new Locale(pref.getLanguage());
		res.updateConfiguration(conf, dm);
		
		Calendar c = Calendar.getInstance();
		int y=c.get(Calendar.YEAR);
		int m=c.get(Calendar.MONTH)+1;
		int d=c.get(Calendar.DATE);
		PrayTime pt = new PrayTime(this);
		String time[] = pt.getTimes(y,m,d);
		double ftime[] = pt.getFloatTimes(y,m,d);
		double tFajr = ftime[PrayTime.fajr];
	    double tDhuhr= ftime[PrayTime.dhuhr];
	    double tAsr = ftime[PrayTime.asr];
	    double tMagrib = ftime[PrayTime.maghrib];
	    double tIshaa = ftime[PrayTime.isha];
	    // Current time as hours.minutes, e.g. 13:05 gives 13.05, compared against the numeric
	    // prayer times.
	    double cTime=Double.parseDouble(c.get(Calendar.HOUR_OF_DAY)+"."+PrayTime.twoDigitsFormat(c.get(Calendar.MINUTE)));
		String currentSalat=res.getString(R.string.fajer);
		String currentSalatTime=time[PrayTime.fajr];
		// Fallback kept only when every checked time has passed: Fajr, or Imsak if enabled; any
		// match below overwrites it.
		if (pref.showImsak()){
			currentSalat=res.getString(R.string.imsak);
			currentSalatTime=time[PrayTime.imsak];
		}
		// The first time at or after now wins, in day order; Asr and Isha are skipped when isShia
		// is set, and midnight is considered only when showMidnight is on.
		if (tFajr>=cTime){				
			currentSalat=res.getString(R.string.fajer);
			currentSalatTime=time[PrayTime.fajr];								
		}else if (tDhuhr>=cTime){				
			currentSalat=res.getString(R.string.dhuhr);
			currentSalatTime=time[PrayTime.dhuhr];								
		}else if (tAsr>=cTime && !pref.isShia()){				
			currentSalat=res.getString(R.string.asr);
			currentSalatTime=time[PrayTime.asr];								
		}else if (tMagrib>=cTime){				
			currentSalat=res.getString(R.string.maghrib);
			currentSalatTime=time[PrayTime.maghrib];								
		}else if (tIshaa>=cTime && !pref.isShia()){				
			currentSalat=res.getString(R.string.ishaa);
			currentSalatTime=time[PrayTime.isha];								
		}else if (ftime[PrayTime.midnight]>=cTime && pref.showMidnight()){
			currentSalat=res.getString(R.string.mid_night);
			currentSalatTime=time[PrayTime.midnight];
		}				
		publishUpdate(new ExtensionData()
				.visible(true)
				.icon(R.drawable.ic_quba)
				.status(currentSalat+"\n"+currentSalatTime)
				.expandedTitle(res.getString(R.string.nextSalat))
				.expandedBody(currentSalat+": "+currentSalatTime)
				.clickIntent(new Intent(this, PrayTimes.class)));		
	}
}
