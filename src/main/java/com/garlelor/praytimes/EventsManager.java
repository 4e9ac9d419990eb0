/*
 * Schedules one wake-up alarm for the next day that has an Islamic event, walking forward day by
 * day from a given Calendar. setNextEvent turns each candidate date into a Hijri month and day,
 * asks getEvents for its text, and sets a broadcast to EventsReceiver. Start and stop build the
 * same PendingIntent, so scheduling replaces an earlier alarm and stopping cancels it.
 */
package com.garlelor.praytimes;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class EventsManager {
	
	/**
	 * Mutates c; addday marks a day after one already rejected, so the time-of-day check is
	 * skipped.
	 */
	public static void setNextEvent(Calendar c,Context context,boolean addday){
		Settings pref=new Settings(context);
		if(addday){
			c.add(Calendar.DATE, 1);
		}
		double ntime=pref.getEventsNotificationsTime();
		// Clock as hours.minutes: 9:05 becomes 9.05, compared numerically with the stored
		// notification time.
		double current=Double.parseDouble(c.get(Calendar.HOUR_OF_DAY)+"."+PrayTime.twoDigitsFormat(c.get(Calendar.MINUTE)));
		if(current>=ntime && !addday){
			c.add(Calendar.DATE, 1);
		}
		HijriDate HDate=new HijriDate(context);
		HDate.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DATE));
		String tevents=EventsManager.getEvents(HDate.get(HijriDate.ISLAMIC_MONTH), HDate.get(HijriDate.ISLAMIC_DAY),pref.eventsNotificationsType(),context);
		// No qualifying event on this day, so try the next one.
		if(tevents==null){
			setNextEvent(c,context,true);
		}else{
			int t[]=pref.getEventsNotificationsTimes();
			c.set(Calendar.HOUR_OF_DAY, t[0]);
			c.set(Calendar.MINUTE, t[1]);
			c.set(Calendar.SECOND, 0);
			Calendar cc=Calendar.getInstance();
			// Day setting 0 fires the evening before the event, and the text gets the night label
			// prefix.
			if (pref.getEventsNotificationsDay()==0){
				c.add(Calendar.DATE, -1);
			}
			if(cc.compareTo(c)>0){
				// Restores the event day so recursion advances from it, not from the eve.
				if (pref.getEventsNotificationsDay()==0) c.add(Calendar.DATE, 1);
				setNextEvent(c,context,true);
			}else{
				AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				Intent intent = new Intent(context, EventsReceiver.class);
				if (pref.getEventsNotificationsDay()==0)
					tevents=context.getResources().getString(R.string.night)+": "+tevents;
				intent.putExtra("event", tevents);
				intent.putExtra("title", HDate.getHijriDate("j F y"));
				PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			    am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), sender);
			}
		}
	}
	
	public static void setNextEvent(Calendar c,Context context){
		setNextEvent(c,context,false);
	}	
	
	private static void startEventNotification(Context context,boolean stop){
		Intent intent = new Intent(context, EventsReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		if (stop){
			am.cancel(sender);
		}else{
			Settings pref=new Settings(context);
			if (pref.showEventsNotification()){
				setNextEvent(Calendar.getInstance(),context);
			}else{
				am.cancel(sender);
			}
		}		
	}
	
	public static void startEventNotification(Context context){
		startEventNotification(context,false);
	}
	
	public static void stopEventNotification(Context context){
		startEventNotification(context,true);
	}	
	
	/**
	 * month and day are 1-based Hijri indexes. With wmonly only days typed m or w count, otherwise
	 * any non-empty entry does; null means the day has no qualifying event.
	 */
	private static String getEvents (int month,int day,boolean wmonly,Context context){
		String[] events;
		String[] types;
		int eventsId[]={R.array.event1,R.array.event2,R.array.event3,R.array.event4,R.array.event5,R.array.event6,R.array.event7,R.array.event8,R.array.event9,R.array.event10,R.array.event11,R.array.event12};
		int typesId[]={R.array.etype1,R.array.etype2,R.array.etype3,R.array.etype4,R.array.etype5,R.array.etype6,R.array.etype7,R.array.etype8,R.array.etype9,R.array.etype10,R.array.etype11,R.array.etype12};
		events = context.getResources().getStringArray(eventsId[month-1]);
		types = context.getResources().getStringArray(typesId[month-1]);		
		if (wmonly){
			if (types[day-1].equals("m") || types[day-1].equals("w")){
				return events[day-1];				
			}			
		}else{
			if (events[day-1].length()!=0){
				return events[day-1];
			}	
		}
		return null;
	}
}
