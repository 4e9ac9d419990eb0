/*
 * Runs in the background and raises a notification when the clock reaches one of today's computed
 * prayer times. onCreate copies the user's preferences into static fields, switches the resources
 * to the chosen language, computes the times with refreshTimes and starts a timer that calls
 * checkTimes every DELAY milliseconds. checkTimes recomputes the times when the day of month
 * changes, then compares the current hour and minute with each stored time and calls Notification
 * once per prayer. Both sides of each comparison are doubles of the form hours.minutes, so they
 * must be built the same way. onDestroy removes the notification and cancels the timer.
 */
package com.garlelor.praytimes;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class PrayTimesService extends Service{
	/**
	 * Day of month that the stored times belong to; it is static, so every instance of the service
	 * shares it.
	 */
	public static int d = 0;
	
	/**
	 * Method number passed to PrayTime; 0 and 1 also set shia, which skips the Asr and Ishaa
	 * alerts, and 7 makes refreshTimes apply the three custom angles below.
	 */
	public static int calc_method = 0;
	public static int azan_sound = 0;
	public static String azan_path = "";
	public static boolean play_azan = false;
	public static boolean play_vibrator = false;
	public static boolean show_notifi = false;
	/**
	 * Timezone offset in hours, coordinates in degrees and custom twilight angles; the initial
	 * values match the fallbacks onCreate uses when a preference is missing.
	 */
	public static double tz = 3.0;
	public static double llat = 26.16;
	public static double llong = 50.56;
	public static double fangle = 18;
	public static double mangle = 4;
	public static double iangle = 14;
	/**
	 * Per-prayer switches; each number is one more than the index of that prayer's entry in the
	 * array from getDatePrayerTimes (1 Fajr, 3 Dhuhr, 4 Asr, 6 Maghrib, 7 Ishaa).
	 */
	public static boolean play_azan_1 = false;
	public static boolean play_azan_3 = false;
	public static boolean play_azan_4 = false;
	public static boolean play_azan_6 = false;
	public static boolean play_azan_7 = false;
	
	/**
	 * Today's times as hours.minutes doubles, so "05:07" is held as 5.07; set by refreshTimes.
	 */
	private double tFajr;
	private double tDhuhr;
	private double tAsr;
	private double tMagrib;
	private double tIshaa;
	
	private boolean shia = false;
	
	/**
	 * Marks a prayer whose notification has already gone out, so later timer ticks within the same
	 * minute do not repeat it; refreshTimes clears them all.
	 */
	private boolean sFajr = false;
	private boolean sDhuhr = false;
	private boolean sMagrib = false;
	private boolean sAsr = false;
	private boolean sIshaa = false;
	
	private double cTime;
	/**
	 * Every notification uses this id, so each new one replaces the previous one and onDestroy can
	 * cancel it.
	 */
	static final int  NOTIFY_ID= 7885755;
	/**
	 * Timer period in milliseconds; at 20 seconds each minute is checked about three times, and
	 * the s flags keep that to one notification.
	 */
	static final long DELAY = 20000L;
	
	/**
	 * Timer runs checkTimes on its own background thread, not on the main thread.
	 */
	Timer timer = new Timer();
	public static NotificationManager mNM;
	PrayTime prayTime = new PrayTime();
	Handler handler;
	
    // Binder handed to clients that bind to this service.
    private final IBinder mBinder = new LocalBinder();

    @Override
    public void onCreate() {
    	// Numeric settings are stored as strings and parsed here; a non-numeric value throws
    	// NumberFormatException and aborts creation.
    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		calc_method = Integer.parseInt(prefs.getString("calc_method", "0"));
		show_notifi = prefs.getBoolean("show_notifi", false);
		azan_sound = Integer.parseInt(prefs.getString("azan_sound", "0"));
		azan_path = prefs.getString("azan_path", "");
		play_azan = prefs.getBoolean("play_azan", false);
		play_azan_1 = prefs.getBoolean("play_azan_1", false);
		play_azan_3 = prefs.getBoolean("play_azan_3", false);
		play_azan_4 = prefs.getBoolean("play_azan_4", false);
		play_azan_6 = prefs.getBoolean("play_azan_6", false);
		play_azan_7 = prefs.getBoolean("play_azan_7", false);
		play_vibrator = prefs.getBoolean("play_vibrator", true);
		llat = Double.parseDouble(prefs.getString("loc_lat", "26.16"));
		llong = Double.parseDouble(prefs.getString("loc_long", "50.56"));
		tz = Double.parseDouble(prefs.getString("loc_timezone", "3.0"));
		fangle = Double.parseDouble(prefs.getString("fajer_angle", "18"));
		mangle = Double.parseDouble(prefs.getString("magrib_angle", "4"));
		iangle = Double.parseDouble(prefs.getString("ishaa_angle", "14"));
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        
        if(calc_method == 0 || calc_method == 1) shia = true;
        
        String lang = prefs.getString("app_lang", "ar");
        
        // Forcing the locale on the resources makes the prayer names that checkTimes reads come
        // out in the chosen language.
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        android.content.res.Configuration conf = res.getConfiguration();
        conf.locale = new Locale(lang);
        res.updateConfiguration(conf, dm);
        
        // The times must exist before the timer starts, because its first run happens at once with
        // a delay of 0.
        refreshTimes();
        startService();
        
    }
    
    public void onStart(Intent i,int startId)
    {
    	super.onStart(i, startId);
    }
 
    public void onDestroy() {
    	mNM.cancel(NOTIFY_ID);
    	stopService();
    }
    
    public void checkTimes(){
    	Calendar c = Calendar.getInstance();
    	
    	int dd = c.get(Calendar.DAY_OF_MONTH);
    	// Consecutive days always differ in day of month, so this catches midnight and recomputes
    	// the times, which also clears the sent flags.
    	if(d != dd) refreshTimes();
    	
    	// Builds hours.minutes exactly like the stored times; 17:05 becomes "17.05", which equals
    	// a tMagrib of 17.05. Two-digit minutes keep 17:05 from turning into 17.5.
    	cTime = Double.parseDouble(c.get(Calendar.HOUR_OF_DAY)+"."+prayTime.twoDigitsFormat(c.get(Calendar.MINUTE)));
    	Resources res = this.getResources();
    	// Only one branch runs per tick; it sets its own flag and clears the others so the next
    	// prayer can still fire.
    	if(cTime == tFajr && !sFajr && play_azan_1){
    		sFajr = true; sDhuhr = false; sAsr = false; sMagrib = false; sIshaa = false;
    		Notification(res.getString(R.string.fajer), res.getString(R.string.now_salat)+" "+res.getString(R.string.fajer), false);
    	}else if(cTime == tDhuhr && !sDhuhr && play_azan_3){
    		sFajr = false; sDhuhr = true; sAsr = false; sMagrib = false; sIshaa = false;
    		Notification(res.getString(R.string.dhuhr), res.getString(R.string.now_salat)+" "+res.getString(R.string.dhuhr), false);
    	}else if(cTime == tAsr && !sAsr && !shia && play_azan_4){
    		sFajr = false; sDhuhr = true; sAsr = true; sMagrib = false; sIshaa = false;
    		Notification(res.getString(R.string.asr), res.getString(R.string.now_salat)+" "+res.getString(R.string.asr), false);
    	}else if(cTime == tMagrib && !sMagrib && play_azan_6){
    		sFajr = false; sDhuhr = true; sAsr = false; sMagrib = true; sIshaa = false;
    		Notification(res.getString(R.string.maghrib), res.getString(R.string.now_salat)+" "+res.getString(R.string.maghrib), false);
    	}else if(cTime == tIshaa && !sIshaa && !shia && play_azan_7){
    		sFajr = false; sDhuhr = true; sAsr = false; sMagrib = false; sIshaa = true;
    		Notification(res.getString(R.string.ishaa), res.getString(R.string.now_salat)+" "+res.getString(R.string.ishaa), false);
    	}
    }
    
    public void refreshTimes(){	
    	sFajr = false; sDhuhr = false; sAsr = false; sMagrib = false; sIshaa = false;
    	Calendar c = Calendar.getInstance();
    	int y = c.get(Calendar.YEAR);
    	int m = c.get(Calendar.MONTH)+1;
    	d = c.get(Calendar.DAY_OF_MONTH);
		String[] time, AmPm = {" am", " pm"};
		prayTime.setTimeFormat(0);
		prayTime.setCalcMethod(calc_method);
		if(calc_method == 7){
			prayTime.setFajrAngle(fangle);
			prayTime.setMaghribAngle(mangle);
			prayTime.setIshaAngle(iangle);
		}
		time = prayTime.getDatePrayerTimes(y, m, d, llat, llong, tz, AmPm);
		
		// The parsing needs each entry to be hours and minutes joined by a colon with no suffix;
		// indexes 0, 2, 3, 5 and 6 hold Fajr, Dhuhr, Asr, Maghrib and Ishaa.
		tFajr = Double.parseDouble(time[0].replace(":", "."));
		tDhuhr = Double.parseDouble(time[2].replace(":", "."));
		tAsr = Double.parseDouble(time[3].replace(":", "."));
		tMagrib = Double.parseDouble(time[5].replace(":", "."));
		tIshaa = Double.parseDouble(time[6].replace(":", "."));
		
    }
    
    /**
     * Sound and vibration are added only when first is false and show_notifi is on; otherwise the
     * notification carries default lights alone. Tapping it opens the PrayTimes activity.
     */
    public void Notification(CharSequence title,
    		CharSequence body, boolean first) {
		  int icon = R.drawable.stat_prayertimes_icon;
		  CharSequence tickerText = body;
		  long when = System.currentTimeMillis();
		  Notification notification = new Notification(icon, tickerText, when);
		  
		  Context context = getApplicationContext();
		  CharSequence contentTitle = title;
		  CharSequence contentText = body;
		  Intent notificationIntent = new Intent(this, PrayTimes.class);
		  PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		  notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		  notification.defaults |= Notification.DEFAULT_LIGHTS ;
		  if(!first && show_notifi){
			  
			  // Values 1 to 3 pick a bundled recording and 4 a user file path when one is set; any
			  // other value leaves sound unset.
			  if(azan_sound == 1)
				  notification.sound = Uri.parse("android.resource://com.garlelor.praytimes/"+R.raw.al_haram);
			  else if(azan_sound==2)
				  notification.sound = Uri.parse("android.resource://com.garlelor.praytimes/"+R.raw.tofic);
			  else if(azan_sound==3)
				  notification.sound = Uri.parse("android.resource://com.garlelor.praytimes/"+R.raw.shefaa_hospital);
			  else if(azan_sound==4 && !"".equals(azan_path))
				  notification.sound = Uri.parse(azan_path);
			  
			  if(play_vibrator) notification.defaults |= Notification.DEFAULT_VIBRATE;
		  }

		  mNM.notify(NOTIFY_ID, notification);
	}
    
    public void startService() {
    	// The task starts with no delay, and fixed-rate scheduling keeps the ticks on a 20-second
    	// grid even when one runs late.
    	timer.scheduleAtFixedRate(new TimerTask() {
    		@Override
    		public void run() {
    			checkTimes();
    		}
    	}, 0, DELAY); // every 20 seconds
    }
    
    public void stopService() {
    	// A cancelled Timer cannot take new tasks, so startService works only once for each
    	// instance.
    	if (timer != null) timer.cancel();
    }
    
    /**
     * Binder that gives clients direct access to this service.
     */
    public class LocalBinder extends Binder {
    	/**
    	 * Hands out this same instance, which clients can use only from within the same process.
    	 */
    	PrayTimesService getService() {
            return PrayTimesService.this;
        }
    }
 
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
