package com.garlelor.praytimes;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.onesignal.OneSignal;
import com.garlelor.praytimes.utils.DataHelper;
import com.garlelor.praytimes.utils.EventsManager;
import com.garlelor.praytimes.utils.Settings;
import com.garlelor.praytimes.utils.TimesScheduler;

import java.util.List;
import java.util.Locale;

/**
 * Implementation application class, define it's services, initialize user settings
 */
public class MyApp extends Application 
{

	/**
	 * Assigned in onCreate. setLanguage, getAppVersion, isOnline() and isEmulator dereference it.
	 */
	private static Context context;
	
	private static Settings pref;
	private static DataHelper db;

	//a flag for setting changes overall the application
	private static boolean SettingsChanges=false;

// -- GA
	private static final int GA_DISPATCH_PERIOD = 30;
	private static final boolean GA_IS_DRY_RUN = false;
	private static final String GA_PROPERTY_ID = "UA-00000000-0";
	private static final String TRACKING_PREF_KEY = "trackingPreference";

	private static GoogleAnalytics analytics;
	private static Tracker tracker;
	// Preferences keep their listeners weakly, so the tracking listener is held here.
	private SharedPreferences.OnSharedPreferenceChangeListener trackingListener;

	/**
	 * Must run before any gaSend* call, since those use tracker without a null check.
	 */
	private void initializeGa() {
		analytics = GoogleAnalytics.getInstance(this);
		analytics.setLocalDispatchPeriod(GA_DISPATCH_PERIOD);

		analytics.setDryRun(GA_IS_DRY_RUN);

		tracker = analytics.newTracker(GA_PROPERTY_ID);

		// Mirrors the tracking preference into the analytics opt-out flag. A missing value reads
		// as false, so tracking stays on.
		PreferenceManager.getDefaultSharedPreferences(this)
				.registerOnSharedPreferenceChangeListener(trackingListener =
						new SharedPreferences.OnSharedPreferenceChangeListener() {
							@Override
							public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
								// Set the opt out flag when user updates the tracking preference.
								if (key.equals(TRACKING_PREF_KEY)) {
									GoogleAnalytics.getInstance(getApplicationContext())
											.setAppOptOut(sharedPreferences.getBoolean(key, false));
								}
							}
						});
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		//initialize local variables
		context=getBaseContext();
		// Created before anything below can call getUserSettings.
		pref= new Settings(this);
		db= new DataHelper(this);

		// getAppVersion reads the static context, so context must already be assigned.
		LogInfo("PrayerTimes v"+getAppVersion());
		LogInfo("Developed By A.Developer<developer@mail.example> 2018");

        OneSignal.startInit(this)
				.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
				.unsubscribeWhenNotificationsAreDisabled(true)
                .init();

		// After this, tracker is non-null and the gaSend* helpers can be used.
		initializeGa();

	}

	@Override
	public void onTerminate()
	{
		super.onTerminate();
	}

	/**
	 * Sets both the JVM default locale and the locale of the application context's resources.
	 */
	public static void setLanguage(String lang){
		Locale loc= new Locale(lang);
		Locale.setDefault(loc);
		Configuration config = new Configuration();
		config.locale = loc;
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
	}


	/**
	 * Method to schedule notifications
	 * @param context is the Context
	 */
	public static void scheduleNotifications(Context context){
		//check user setting
		if(getUserSettings().showAzanNotification())
			TimesScheduler.schedulePrayerNotification(context);
		if(getUserSettings().showEventsNotification())
			EventsManager.scheduleEventNotification(context);
	}

	/**
	 * Applies the given theme id to the application context.
	 */
	public static void setAppTheme(int theme){
		context.setTheme(theme);
	}



	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static void forceRTLIfSupported(Activity act)
	{
	        // setLayoutDirection exists from API 17. Older versions keep their default direction.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
	        {
	            // Only Arabic and Persian force right-to-left. Every other language is forced
	            // left-to-right.
	            if (MyApp.getUserSettings().getLanguage().equalsIgnoreCase("ar") || MyApp.getUserSettings().getLanguage().equalsIgnoreCase("fa"))
	            	act.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
	            else
	            	act.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
	        }
	}

	@SuppressLint("NewApi")
	public static boolean isRTL(Activity act) {
		
		// Before API 17 this always reports left-to-right.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			return act.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
		
		return false;
	}

	/**
	 * Method to override action bar colors
	 * @param act
	 * 			Activity
	 */
	@SuppressLint("NewApi")
	public static void updateActionBarColor(Activity act){
		//read the theme color from preferences and set it
		if(act.getActionBar() != null)
			act.getActionBar().setBackgroundDrawable(ContextCompat.getDrawable(act,getUserSettings().getActionBarDrawable()));
		//For Android Lollipop and up...
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Status bar colour can only be set from API 21.
			act.getWindow().setStatusBarColor(act.getResources().getColor(getUserSettings().getStatusColor()));
		}
	}
	/**
	 * Method to override action bar colors
	 * @param act,theme
	 * 			Activity
	 */
	@SuppressLint("NewApi")
	public static void updateActionBarColor(Activity act,int theme){
		//read the theme color from preferences and set it
		if(act.getActionBar() != null)
			act.getActionBar().setBackgroundDrawable(ContextCompat.getDrawable(act,getUserSettings().getActionBarDrawable(theme)));
		//For Android Lollipop and up...
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			act.getWindow().setStatusBarColor(act.getResources().getColor(getUserSettings().getStatusColor(theme)));
		}
	}

	/**
	 * position must lie within the array, or an ArrayIndexOutOfBoundsException is thrown.
	 */
	public String getArrayString(int arrayId, int position){
	    return context.getResources().getStringArray(arrayId)[position];
	}
	
	//Log level info helpful for debug
	public static void LogInfo(String msg){
		Log.i("PrayerTimes",msg);
	}

	//Log level debug helpful for debug
	public static void LogDebug(String msg){
		Log.d("PrayerTimes",msg);
	}
	
	//Log level error helpful for debug
	public static void LogError(String msg){
		Log.e("PrayerTimes",msg);
	}

	public static Tracker getGaTracker() {
		return tracker;
	}

	// GA
	public static synchronized Tracker getDefaultTracker() {
		if (tracker == null) {
			analytics = GoogleAnalytics.getInstance(context);

			// Use the local dispatch period to set how often we want hits dispatched.
			analytics.setLocalDispatchPeriod(GA_DISPATCH_PERIOD);

			// Disable dry run so we can see our reports in Google Analytics
			analytics.setDryRun(GA_IS_DRY_RUN);

			tracker = analytics.newTracker(GA_PROPERTY_ID);
		}

		return tracker;
	}

	public static GoogleAnalytics getGaInstance() {
		return analytics;
	}

	public static void gaSendScreenName(String title){
		tracker.setScreenName(title);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	public static void gaSendClearScreen(){
		// A null screen name keeps later hits from being attributed to the screen just left.
		tracker.setScreenName(null);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	//@param category class(MainActivity) name or UX,...
	//@param action type(Click, Update,...
	//@param label screen name or view name, or Settings name,..
	public static void gaSendEvent(String category,String action,String label){

		tracker.send(new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label)
				.build());

	}

	public static void gaSendTouchEvent(String category, String label) {

		tracker.send(new HitBuilders.EventBuilder()
				.setCategory(category).setAction("button_press").setLabel(label).build());

	}

	//get the DataHelper instance
	public static DataHelper getDB(){
		return db;
	}

	//get the UserSettings instance
	public static Settings getUserSettings(){
		return pref;
	}
	
	public static void settingsChanged(){
		SettingsChanges=true;
	}

	public static boolean settingsIsChanged(){
		return SettingsChanges;
	}
	
	//get the App Version
	public static String getAppVersion(){
		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// Returned only when the package lookup fails.
			return "2.4.0";
		}
	}
	
	public static String getSysVersion(){
		return android.os.Build.VERSION.RELEASE;
	}
	
	public static String getDeviceModel(){
		// Only spaces are percent-encoded, for use in a URL. Other characters pass through
		// unchanged.
		return android.os.Build.MODEL.replace(" ", "%20");
	}

	public static String getAppUserAgent(){
		// Yields e.g. "PrayerTimes/2.4.0 Android/8.1".
		return "PrayerTimes/"+getAppVersion()+" Android/"+android.os.Build.VERSION.RELEASE;
	}

	public static boolean isOnline() {
		return isOnline(context);
	}
	
	public static boolean isOnline(Context context) {
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // A missing manager and a missing active network both count as offline.
	    if (cm==null)
	        // no connectivity manager
	        return false;
	    NetworkInfo ni = cm.getActiveNetworkInfo();
	    if (ni == null) {
	        // no active connection
	        return false;
	    }
		return ni.isConnected();
	}
	
    // Detect if the application runs under an Android Emulator
    public static boolean isEmulator() {
        SensorManager sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null)
            return false;
        List<Sensor> deviceSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
        // A device reporting no sensors at all is treated as an emulator.
        return deviceSensors.isEmpty();
    }
	
}
