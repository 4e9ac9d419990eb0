/*
 * Publishes a DashClock card showing today's Hijri date and the Islamic event for it, with a tap
 * opening PrayTimes. onUpdateData forces the app's chosen language onto the resources, converts
 * today's Gregorian date to Hijri, and passes the Hijri month and day to getEvents for the event
 * text.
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

public class IslamicEventsDashClockExtension extends DashClockExtension {
	@Override
	protected void onUpdateData(int reason) {
		Settings pref=new Settings(this);
		
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();		
		Configuration conf = res.getConfiguration();
		// Applies the language from Settings so the day names, month names and event strings below
		// resolve in it.
		conf.locale = new Locale(pref.getLanguage());
		res.updateConfiguration(conf, dm);
		
		Calendar c = Calendar.getInstance();
		int y=c.get(Calendar.YEAR);
		int m=c.get(Calendar.MONTH)+1;
		int d=c.get(Calendar.DATE);
		// DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7, so subtracting one indexes the days
		// array from Sunday at 0.
		int wDay = c.get(Calendar.DAY_OF_WEEK)-1;		
		HijriDate HDate=new HijriDate(this);
		HDate.setDate(y,m,d);
		String [] arrdays = res.getStringArray(R.array.days);
		String hdate=arrdays[wDay]+" "+HDate.getHijriDate("j F y ");
		String hdate_short=HDate.getHijriDate("j F");
		String ev=getEvents(res, HDate.get(HijriDate.ISLAMIC_MONTH), HDate.get(HijriDate.ISLAMIC_DAY));			
		publishUpdate(new ExtensionData()
				.visible(true)
				.icon(R.drawable.ic_event)
				.status(hdate_short+"\n"+ev)
				.expandedTitle(hdate)			
				.expandedBody(ev)
				.clickIntent(new Intent(this, PrayTimes.class)));
	}
	
	/**
	 * Picks the month's event array by 1-based Hijri month and takes entry day-1; an empty entry
	 * is replaced by the short no-events string, so a day without an event still shows text.
	 */
	public static String getEvents (Resources res,int month,int day){
		String[] events = new String[0];
		if (month==1){
			events = res.getStringArray(R.array.event1);
		}else if (month==2){
			events = res.getStringArray(R.array.event2);
		}else if (month==3){
			events = res.getStringArray(R.array.event3);			
		}else if (month==4){
			events = res.getStringArray(R.array.event4);			
		}else if (month==5){
			events = res.getStringArray(R.array.event5);			
		}else if (month==6){
			events = res.getStringArray(R.array.event6);			
		}else if (month==7){
			events = res.getStringArray(R.array.event7);			
		}else if (month==8){
			events = res.getStringArray(R.array.event8);			
		}else if (month==9){
			events = res.getStringArray(R.array.event9);			
		}else if (month==10){
			events = res.getStringArray(R.array.event10);			
		}else if (month==11){
			events = res.getStringArray(R.array.event11);			
		}else if (month==12){
			events = res.getStringArray(R.array.event12);			
		}
		String ev=events[day-1];
		if (ev.length()==0){
			ev=res.getString(R.string.no_events_short);
		}		
		return ev;
	}	
}
