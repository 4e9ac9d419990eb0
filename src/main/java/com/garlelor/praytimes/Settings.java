/*
 * Wraps the app's default SharedPreferences with typed getters and setters for location, prayer
 * calculation, Hijri offset, theme, azan sound and notification options. Most numeric options are
 * stored as strings and parsed on each read, so a stored value that is not a number makes the
 * getter throw NumberFormatException. Each setter opens its own editor and calls commit, which
 * writes synchronously. A few methods combine others: setAzan may switch notifications on, and
 * isPrayOn checks a different set of per-prayer flags depending on getIslamicReligon.
 */
package com.garlelor.praytimes;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.TimeZone;

public class Settings {

	/**
	 * Public, so a caller holding a Settings can read or edit the same preference store directly.
	 */
	public SharedPreferences prefs;
	@SuppressWarnings("unused")
	private Context context;

	/**
	 * Every instance built from a context of this package reads and writes the same default
	 * preference file.
	 */
	public Settings(Context con) {
		context = con;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public String getLanguage() {
		String default_lan = "ar";
		return prefs.getString("app_lang", default_lan);
	}

	public void setLanguage(String lang) {
		Editor editor = prefs.edit();
		editor.putString("app_lang", lang);
		editor.commit();
	}

	public String getCityName() {
		// With no stored city, returns a fixed Arabic fallback string.
		return prefs.getString("loc_city", "غير معروفة");
	}

	public void setCityName(String cityname) {
		Editor editor = prefs.edit();
		editor.putString("loc_city", cityname);
		editor.commit();
	}

	public int getTimeFormat() {
		// Stored as a string, so it is parsed on each call; the default "0" gives 0.
		return Integer.parseInt(prefs.getString("time_dsp", "0"));
	}

	public double getLocationLat() {
		return Double.parseDouble(prefs.getString("loc_lat", "26.16"));
	}

	public double getLocationLong() {
		return Double.parseDouble(prefs.getString("loc_long", "50.56"));
	}

	public void setLocationLat(double lat) {
		Editor editor = prefs.edit();
		// Stored as text so getLocationLat can parse it back, e.g. 26.16 becomes "26.16".
		editor.putString("loc_lat", "" + lat);
		editor.commit();
	}

	public void setLocationLong(double lng) {
		Editor editor = prefs.edit();
		editor.putString("loc_long", "" + lng);
		editor.commit();
	}

	public void setLocation(String city, String lat, String lng, String tz) {
		// All four keys go into one commit, so they are written together; the values are stored as
		// given, without parsing.
		Editor editor = prefs.edit();
		editor.putString("loc_city", city);
		editor.putString("loc_lat", lat);
		editor.putString("loc_long", lng);
		editor.putString("loc_tz", tz);
		editor.commit();
	}

	/**
	 * Uses the device's default time zone, not the stored loc_tz, measured at local midnight of
	 * the given date so daylight saving on that day is included. The month is 1-based and
	 * converted to Calendar's 0-based month. The offset in ms is divided to whole minutes, then by
	 * 60.0: 19800000 ms gives 330 min, which gives 5.5.
	 */
	public double getLocationTimezone(int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month - 1, day, 0, 0 ,0);
		TimeZone timeZone = TimeZone.getDefault();
		return timeZone.getOffset(calendar.getTimeInMillis()) / (1000L * 60L) / 60.0;
	}

	public int getCalcMethod() {
		return Integer.parseInt(prefs.getString("calc_method", "0"));
	}

	public int getNightMethod() {
		return Integer.parseInt(prefs.getString("night_method", "0"));
	}

	public int getIslamicReligon() {
		return Integer.parseInt(prefs.getString("religon", "0"));
	}

	public void setIslamicReligon(String val) {
		Editor editor = prefs.edit();
		editor.putString("religon", val);
		editor.commit();

	}

	public boolean isShia() {
		// Zero, which is also the default when nothing is stored, makes this true.
		return (getIslamicReligon() == 0);
	}

	public boolean showImsak() {
		return prefs.getBoolean("show_imsak", false);
	}

	public boolean showMidnight() {
		return prefs.getBoolean("show_midnight", false);
	}

	public boolean angleBased() {
		return prefs.getBoolean("anglebased", false);
	}

	public int getFixTime(int no) {
		// Unlike most options this key holds an int; offset 0 defaults to -10 and every other
		// offset to 0.
		int def = 0;
		if (no == 0)
			def = -10;
		return prefs.getInt("fix_time_" + no, def);
	}

	public double getCalcFajerAngle() {
		return Double.parseDouble(prefs.getString("fajer_angle", "18"));

	}

	public double getCalcMagribAngle() {
		return Double.parseDouble(prefs.getString("magrib_angle", "4"));
	}

	public double getCalcIshaaAngle() {
		return Double.parseDouble(prefs.getString("ishaa_angle", "14"));
	}

	public int getHijriFixDate() {
		return Integer.parseInt(prefs.getString("fix_hday", "0"));
	}

	/**
	 * Other values pass through unchanged, so offsets -2 to 2 give indices 4, 3, 0, 1, 2; values
	 * below -2 stay negative.
	 */
	public int getHijriDateIndex(int index) {
		// negative offsets map to the last two indices
		return (index == -1 ? 3 : index == -2 ? 4 : index);
	}

	public int getHijriDateIndex() {
		int index = getHijriFixDate();
		return getHijriDateIndex(index);
	}

	public boolean showNotification() {
		return prefs.getBoolean("show_notifi", false);
	}

	public void setNotification(boolean show) {
		Editor editor = prefs.edit();
		editor.putBoolean("show_notifi", show);
		editor.commit();
	}

	public boolean showEventsNotification() {
		return prefs.getBoolean("event_notifications", false);
	}

	public boolean eventsNotificationsType() {
		return prefs.getBoolean("melad_wafat", false);
	}

	public int[] getEventsNotificationsTimes() {
		// Expects "H:M"; the default gives {4, 30}, and a value without a colon throws
		// ArrayIndexOutOfBoundsException.
		String str = prefs.getString("event_noti_time", "4:30");
		String d[] = str.split(":");
		return new int[] { Integer.parseInt(d[0]), Integer.parseInt(d[1]) };
	}

	public Double getEventsNotificationsTime() {
		// The colon becomes a decimal point, so "4:30" reads as 4.3 and "4:05" as 4.05.
		String str = prefs.getString("event_noti_time", "4:30").replace(":",
				".");
		return Double.parseDouble(str);
	}

	public Uri getEventsNotificationsSound() {
		// The default text is not a real path; it is parsed as a URI as it stands.
		String azan_path = prefs.getString("event_sound", "DEFAULT_SOUND");
		return Uri.parse(azan_path);
	}

	public int getThemeColor() {
		// Theme ids 1 to 3 pick a variant; any other id, including the default 0, gives bgmain.
		int resid = R.drawable.bgmain;
		int themeid = Integer.parseInt(prefs.getString("theme", "0"));
		if (themeid == 1)
			resid = R.drawable.bgmain1;
		else if (themeid == 2)
			resid = R.drawable.bgmain2;
		else if (themeid == 3)
			resid = R.drawable.bgmain3;
		return resid;
	}

	/**
	 * The boolean is never read; it only selects this overload, which maps the stored theme to
	 * widget backgrounds.
	 */
	public int getThemeColor(boolean widget) {
		int resid = R.drawable.wgbg;
		int themeid = Integer.parseInt(prefs.getString("theme", "0"));
		if (themeid == 1)
			resid = R.drawable.wgbg1;
		else if (themeid == 2)
			resid = R.drawable.wgbg2;
		else if (themeid == 3)
			resid = R.drawable.wgbg3;
		return resid;
	}
	
	/**
	 * Same mapping as getThemeColor(), but from the given id instead of the stored one.
	 */
	public int getThemeColor(int themeid) {
		int resid = R.drawable.bgmain;
		if (themeid == 1)
			resid = R.drawable.bgmain1;
		else if (themeid == 2)
			resid = R.drawable.bgmain2;
		else if (themeid == 3)
			resid = R.drawable.bgmain3;
		return resid;
	}

	public int getTheme() {
		return Integer.parseInt(prefs.getString("theme", "0"));
	}

	public Uri getAzanSound() {
		// Choices 1 to 3 map to fixed android.resource URIs in this package. Choice 4 uses the
		// path saved by saveAzanFile. Any other choice leaves path empty.
		int azan_sound = Integer.parseInt(prefs.getString("azan_sound", "0"));
		String azan_path = prefs.getString("azan_path", "");
		String path = "";
		if (azan_sound == 1)
			path = "android.resource://com.garlelor.praytimes/2131034112";
		else if (azan_sound == 2)
			path = "android.resource://com.garlelor.praytimes/2131034113";
		else if (azan_sound == 3)
			path = "android.resource://com.garlelor.praytimes/2131034114";
		else if (azan_sound == 4 && azan_path != "")
			path = azan_path;
		return Uri.parse(path);
	}

	/**
	 * Same fixed mapping as getAzanSound() without the custom-file choice 4.
	 */
	public Uri getAzanSound(int azan_sound) {
		String path = "";
		if (azan_sound == 1)
			path = "android.resource://com.garlelor.praytimes/2131034112";
		else if (azan_sound == 2)
			path = "android.resource://com.garlelor.praytimes/2131034113";
		else if (azan_sound == 3)
			path = "android.resource://com.garlelor.praytimes/2131034114";
		return Uri.parse(path);
	}

	public int azan_Sound() {
		return Integer.parseInt(prefs.getString("azan_sound", "0"));
	}

	public void setAzanSound(int sound) {
		Editor editor = prefs.edit();
		editor.putString("azan_sound", String.valueOf(sound));
		editor.commit();
	}

	/**
	 * Writes the same five indices the playAzan getters read: 1 Fajr, 3 Dhuhr, 4 Asr, 6 Magrib, 7
	 * Ishaa. Unlike setAzan, it does not change show_notifi.
	 */
	public void setAllAzan(boolean pray_in_all) {
		Editor editor = prefs.edit();

		editor.putBoolean("play_azan_1", pray_in_all);
		editor.putBoolean("play_azan_3", pray_in_all);
		editor.putBoolean("play_azan_4", pray_in_all);
		editor.putBoolean("play_azan_6", pray_in_all);
		editor.putBoolean("play_azan_7", pray_in_all);
		editor.commit();
	}

	public void setAzan(int no, boolean val) {
		// The notification flag is committed first, in its own commit; turning a prayer off leaves
		// it untouched.
		if (!showNotification() && val)// if notification was off then, turn on
			setNotification(true);

		Editor editor = prefs.edit();
		editor.putBoolean("play_azan_" + no, val);
		editor.commit();
	}

	public boolean getAzan(int no) {
		return prefs.getBoolean("play_azan_" + no, false);
	}

	/**
	 * When isShia is true, only Fajr, Dhuhr and Magrib are checked; otherwise all five are. The
	 * result is false only when every checked flag is off, so with isShia true and only Asr on, it
	 * is false.
	 */
	public boolean isPrayOn() {
		boolean ispray = true;
		if (isShia() && !playAzanFajr() && !playAzanDhuhr()
				&& !playAzanMagrib())
			ispray = false;
		else if (!isShia() && !playAzanAsr() && !playAzanIshaa()
				&& !playAzanFajr() && !playAzanDhuhr() && !playAzanMagrib())
			ispray = false;
		return ispray;
	}

	public boolean azanSound() {
		return prefs.getBoolean("play_azan", false);
	}

	public boolean azanVibrat() {
		return prefs.getBoolean("play_vibrator", true);
	}

	public boolean playAzanFajr() {
		return prefs.getBoolean("play_azan_1", false);
	}

	public boolean playAzanDhuhr() {
		return prefs.getBoolean("play_azan_3", false);
	}

	public boolean playAzanMagrib() {
		return prefs.getBoolean("play_azan_6", false);
	}

	public boolean playAzanIshaa() {
		return prefs.getBoolean("play_azan_7", false);
	}

	public boolean playAzanAsr() {
		return prefs.getBoolean("play_azan_4", false);
	}

	public boolean getSetup() {
		return prefs.getBoolean("conf_app", false);
	}

	public void setSetup(boolean done) {
		Editor editor = prefs.edit();
		editor.putBoolean("conf_app", done);
		editor.commit();
	}

	public void saveAzanFile(String fullpath) {
		Editor editor = prefs.edit();
		editor.putString("azan_path", fullpath);
		editor.commit();
	}

	public boolean getTashkeel() {
		return prefs.getBoolean("taxt_tashkeel", false);
	}

	public void updateTashkeel() {
		// Flips the stored flag: false or absent becomes true, and true becomes false.
		boolean c = false;
		if (!getTashkeel())
			c = true;

		Editor editor = prefs.edit();
		editor.putBoolean("taxt_tashkeel", c);
		editor.commit();
	}

}
