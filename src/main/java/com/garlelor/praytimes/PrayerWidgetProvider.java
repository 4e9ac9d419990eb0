/*
 * Home-screen widget that shows today's Hijri date and the next prayer with its time. onUpdate
 * reloads the preferences into static fields, applies the chosen language to the resources and
 * redraws each widget through updateAppWidget. updateAppWidget computes the day's times, picks the
 * first one not yet passed and builds the RemoteViews. onEnabled and onDisabled switch the
 * PrayerBroadcastReceiver component on when the first widget is placed and off when the last is
 * removed. updateAppWidget reads res and the settings from the static fields, so onUpdate must
 * have run first in this process.
 */
package com.garlelor.praytimes;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Locale;

public class PrayerWidgetProvider extends AppWidgetProvider {
	public static int d = 0;
	static Resources res;
	
	/**
	 * True for methods 0 and 1, where Asr and Ishaa are skipped when choosing the next prayer.
	 */
	public static boolean shia = false;
	public static int calc_method = 0;
	public static int azan_sound = 0;
	public static String azan_path = "";
	public static boolean play_azan = false;
	public static boolean play_vibrator = false;
	public static boolean show_notifi = false;
	public static double tz = 3.0;
	public static double llat = 26.16;
	public static double llong = 50.56;
	public static double fangle = 18;
	public static double mangle = 4;
	public static double iangle = 14;
	public static int td = 0;
	/**
	 * Whole days, positive or negative, added to the Gregorian day before the Hijri conversion.
	 */
	static int fixDay = 0;
	static PrayTime prayTime = new PrayTime();
	static MyDate md = new MyDate();
	Handler handler;
	int prayNow = 1;
	
	@Override
	public void onEnabled(Context context) {
		
		PackageManager pm = context.getPackageManager();
		// DONT_KILL_APP changes the component state without stopping the app's process.
		pm.setComponentEnabledSetting(new ComponentName("com.garlelor.praytimes",
				".PrayerBroadcastReceiver"),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
	}

	@Override
	public void onDisabled(Context context) {

		PackageManager pm = context.getPackageManager();
		pm.setComponentEnabledSetting(new ComponentName("com.garlelor.praytimes",
				".PrayerBroadcastReceiver"),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, 
			int[] appWidgetIds) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		calc_method = Integer.parseInt(prefs.getString("calc_method", "0"));
		show_notifi = prefs.getBoolean("show_notifi", false);
		td = Integer.parseInt(prefs.getString("time_dsp", "0"));
		azan_sound = Integer.parseInt(prefs.getString("azan_sound", "0"));
		azan_path = prefs.getString("azan_path", "");
		play_azan = prefs.getBoolean("play_azan", false);
		play_vibrator = prefs.getBoolean("play_vibrator", true);
		llat = Double.parseDouble(prefs.getString("loc_lat", "26.16"));
		llong = Double.parseDouble(prefs.getString("loc_long", "50.56"));
		tz = Double.parseDouble(prefs.getString("loc_timezone", "3.0"));
		fangle = Double.parseDouble(prefs.getString("fajer_angle", "18"));
		mangle = Double.parseDouble(prefs.getString("magrib_angle", "4"));
		iangle = Double.parseDouble(prefs.getString("ishaa_angle", "14"));
		fixDay = Integer.parseInt(prefs.getString("fix_hday", "0"));
		shia = calc_method == 0 || calc_method == 1;
		
	    String lang = prefs.getString("app_lang", "ar");
	    res = context.getResources();
	    DisplayMetrics dm = res.getDisplayMetrics();
        android.content.res.Configuration conf = res.getConfiguration();
        conf.locale = new Locale(lang);
        // Changing the shared Resources configuration makes the day names, month names and prayer
        // names read below come out in lang.
        res.updateConfiguration(conf, dm);
        
		final int N = appWidgetIds.length;
		for (int i=0; i<N; i++) {
			int appWidgetId = appWidgetIds[i];
			updateAppWidget(context, appWidgetManager, appWidgetId);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {

	}
	
	static void updateAppWidget(Context context, AppWidgetManager appWgManager,
			int appWidgetId) {
		
		Calendar c = Calendar.getInstance();
    	int y = c.get(Calendar.YEAR);
    	int m = c.get(Calendar.MONTH)+1;
    	d = c.get(Calendar.DAY_OF_MONTH);
    	// DAY_OF_WEEK runs from 1 (Sunday) to 7, so wDay is 0 to 6 and indexes R.array.days
    	// starting at Sunday.
    	int wDay = c.get(Calendar.DAY_OF_WEEK)-1;
		String[] time, AmPm = {" am", " pm"};
		prayTime.setTimeFormat(0);
		prayTime.setCalcMethod(calc_method);
		if(calc_method == 7){
			prayTime.setFajrAngle(fangle);
			prayTime.setMaghribAngle(mangle);
			prayTime.setIshaAngle(iangle);
		}
		time = prayTime.getDatePrayerTimes(y, m, d, llat, llong, tz, AmPm);
		String[] arrdays = res.getStringArray(R.array.days);
		String[] hMonth = res.getStringArray(R.array.hmonths); 
		// The format "j F y " gives day, month name and year, for example "12 <month> 1445 ", and
		// fixDay shifts the day fed into the conversion.
		String hdate = arrdays[wDay] + " " + md.hdate("j F y ", y, m, d, hMonth,fixDay);
		
		String currentSalat;
		String currentSalatTime;
		
		// Hours.minutes doubles order correctly only because minutes have two digits: 13.45 <
		// 15.10, where an unpadded 13.5 would wrongly sort after 13.45.
		double cTime = Double.parseDouble(c.get(Calendar.HOUR_OF_DAY)+"."+prayTime.twoDigitsFormat(c.get(Calendar.MINUTE)));
		double tFajr = Double.parseDouble(time[0].replace(":", "."));
		double tDhuhr = Double.parseDouble(time[2].replace(":", "."));
		double tAsr = Double.parseDouble(time[3].replace(":", "."));
		double tMagrib = Double.parseDouble(time[5].replace(":", "."));
		double tIshaa = Double.parseDouble(time[6].replace(":", "."));
    	
      	// Chooses the first prayer whose time is now or later. At 13.45 with Dhuhr at 11.52 and
      	// Asr at 15.10, it shows Asr, or Maghrib when shia. After the last prayer it falls back to
      	// today's Fajr time.
      	if(tFajr >= cTime) {
      		currentSalat = res.getString(R.string.fajer);
      		currentSalatTime = time[0];
      	}else if(tDhuhr >= cTime) {
      		currentSalat = res.getString(R.string.dhuhr);
      		currentSalatTime = time[2];
      	}else if(tAsr >= cTime && !shia) {
      		currentSalat = res.getString(R.string.asr);
      		currentSalatTime = time[3];
      	}else if(tMagrib >= cTime) {
      		currentSalat = res.getString(R.string.maghrib);
      		currentSalatTime = time[5];
      	}else if(tIshaa >= cTime && !shia) {
      		currentSalat = res.getString(R.string.ishaa);
      		currentSalatTime = time[6];
      	}else {
      		currentSalat = res.getString(R.string.fajer);
      		currentSalatTime = time[0];
      	}
		
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_provider);
		
		views.setTextViewText(R.id.txtWgDate, hdate);
		views.setTextViewText(R.id.txtWgTime, currentSalatTime);
		views.setTextViewText(R.id.txtWgSalat, currentSalat);
		
		Intent intent = new Intent();
		intent.setClass(context, PrayTimes.class);
		// Request code 0 and equal intents make every widget share one PendingIntent that opens
		// the app.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.layOpenApp, pendingIntent);
		
		appWgManager.updateAppWidget(appWidgetId, views);
	}

}
