/*
 * Wraps the app's default SharedPreferences with typed getters and setters for language, location,
 * calculation options, theme resources and per-prayer alert sounds. Most values are stored as
 * strings and parsed on every read, so each call reflects the latest saved value. Alert sounds
 * live under the keys azan_sound_0 to azan_sound_8, indexed by PrayTime slot. A slot counts as
 * enabled whenever its key holds any string, and the start and stop methods write the show_notifi
 * flag alongside these keys. The theme getters turn one stored index into matching style, color
 * and drawable resource ids.
 */
package com.garlelor.praytimes.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.garlelor.praytimes.R;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class Settings {

	/**
	 * Default preferences of the given context. Every accessor below reads or edits this store
	 * directly, without caching.
	 */
	private SharedPreferences prefs;

	public Settings(Context context) {
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public String getLanguage() {
		return prefs.getString("app_lang", "ar");
	}
	
	/**
	 * True for "ar" or "fa" in any letter case. Because the language defaults to "ar", a fresh
	 * install reports right-to-left.
	 */
	public boolean isRtlLanguage() {
		if (getLanguage().equalsIgnoreCase("ar"))
			return true;
		if (getLanguage().equalsIgnoreCase("fa"))
			return true;
		return false;
	}

	public void setLanguage(String value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("app_lang", value);
		// apply writes to disk in the background but changes the in-memory value at once, so a
		// following getLanguage already sees the new value.
		editor.apply();
	}

	public String getCityName() {
		return prefs.getString("loc_city", "Tubli - Bahrain");
	}

	public void setCityName(String value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("loc_city", value);
		editor.apply();
	}

	public boolean time24Hrs() {
		return prefs.getBoolean("time_24hrs", false);
	}

	/**
	 * Coordinates are kept as strings, so a stored value that is not a number makes parseDouble
	 * throw NumberFormatException.
	 */
	public double getLocationLat() {
		return Double.parseDouble(prefs.getString("loc_lat", "26.16"));
	}

	public double getLocationLong() {
		return Double.parseDouble(prefs.getString("loc_long", "50.56"));
	}

	/**
	 * Stored through string concatenation, so 26.16 is saved as "26.16" and getLocationLat can
	 * read it back.
	 */
	public void setLocationLat(double value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("loc_lat", "" + value);
		editor.apply();
	}

	public void setLocationLong(double value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("loc_long", "" + value);
		editor.apply();
	}

	/**
	 * All four keys go through one editor and are applied together. The strings are stored as
	 * given, without checking that they parse as numbers.
	 */
	public void setLocation(String city, String lat, String lon, String timezone) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("loc_city", city);
		editor.putString("loc_lat", lat);
		editor.putString("loc_long", lon);
		editor.putString("loc_tz", timezone);
		editor.apply();
	}

	/**
	 * Month m is 1-based and is converted to Calendar's 0-based month. The offset is taken at
	 * local midnight of that date, so any daylight saving in force then is included; an offset of
	 * +03:00 gives 10800000 / 3600000 = 3.0.
	 */
	public double getLocationTimezone(int y, int m, int d) {

		Calendar c = new GregorianCalendar(y, m - 1, d, 0, 0, 0);
		// offset of the default time zone in hours
		return TimeZone.getDefault().getOffset(c.getTimeInMillis()) / 3600000F;
	}

	/**
	 * Index values are parsed from strings. Unlike the angle getters below, a non-numeric stored
	 * value throws NumberFormatException here.
	 */
	public int getCalcMethod() {
		return Integer.parseInt(prefs.getString("calc_method", "0"));
	}

	public int getNightMethod() {
		return Integer.parseInt(prefs.getString("night_method", "0"));
	}

	public int getIslamicReligon() {
		return Integer.parseInt(prefs.getString("religon", "0"));
	}

	public int getHigherLatMethod() {
		return Integer.parseInt(prefs.getString("higher_latitude_method", "0"));
	}

	/**
	 * After saving, showAsrIshaa recomputes the show_asr and show_ishaa flags from the new value.
	 */
	public void setIslamicReligon(String value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("religon", value);
		editor.apply();
		showAsrIshaa();
	}

	/**
	 * True only when the stored value is 0, which is also the default.
	 */
	public boolean isShia() {
		if (getIslamicReligon() == 0)
			return true;
		return false;
	}

	/**
	 * Both flags get the same value: false when the stored value is 0, and true for any other
	 * value.
	 */
	public void showAsrIshaa() {
		boolean half = true;
		if (getIslamicReligon() == 0)
			half = false;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("show_asr", half);
		editor.putBoolean("show_ishaa", half);
		editor.apply();
	}

	public boolean showImsak() {
		return prefs.getBoolean("show_imsak", false);
	}

	public boolean showAsr() {
		return prefs.getBoolean("show_asr", false);
	}

	public boolean showIshaa() {
		return prefs.getBoolean("show_ishaa", false);
	}

	public boolean showMidnight() {
		return prefs.getBoolean("show_midnight", false);
	}

	public boolean angleBased() {
		return prefs.getBoolean("anglebased", false);
	}

	/**
	 * Slot 0 defaults to -10 and every other slot defaults to 0. These offsets are read with
	 * getInt, so they must be stored as integers, not strings.
	 */
	public int getFixTime(int i) {
		int dft = 0;
		if (i == 0)
			dft = -10;
		return prefs.getInt("fix_time_" + i, dft);
	}

	/**
	 * Falls back to 18 both when nothing is stored and when the stored text does not parse.
	 */
	public double getCalcFajerAngle() {
		try {
			return Double.parseDouble(prefs.getString("fajer_angle", "18"));
		} catch (NumberFormatException e) {
			return 18;
		}
	}

	public double getCalcMagribAngle() {
		try {
			return Double.parseDouble(prefs.getString("magrib_angle", "4"));
		} catch (NumberFormatException e) {
			return 4;
		}
	}

	public double getCalcIshaaAngle() {
		try {
			return Double.parseDouble(prefs.getString("ishaa_angle", "14"));
		} catch (NumberFormatException e) {
			return 14;
		}
	}

	public int getHijriFixDate() {
			return Integer.parseInt(prefs.getString("fix_hday", "0"));
	}

	/**
	 * Passes the stored offset through getHijriDateIndex(int), so a stored -1 comes back as 3.
	 */
	public int getHijriDateIndex() {
		int d = getHijriFixDate();
		return getHijriDateIndex(d);
	}
	

	public boolean showEventsNotification() {
		return prefs.getBoolean("event_notifications", false);
	}

	public boolean eventsNotificationsType() {
		return prefs.getBoolean("melad_wafat", false);
	}

	public boolean eventsShowBeforeDay() {
		return prefs.getBoolean("event_before_day", false);
	}

	/**
	 * "4:30" splits into {"4","30"} and gives {4, 30}. A value without a colon leaves t with one
	 * element, and reading t[1] then throws.
	 */
	public int[] getEventsNotificationsTimes() {
		String tt = prefs.getString("event_noti_time", "4:30");
		String[] t = tt.split(":");
		return new int[]{Integer.parseInt(t[0]), Integer.parseInt(t[1])};
	}

	/**
	 * Reads the same value as a number by swapping the colon for a dot, so "4:30" becomes 4.3 and
	 * "4:05" becomes 4.05. The minutes are read as a decimal fraction.
	 */
	public Double getEventsNotificationsTime() {
		String tt = prefs.getString("event_noti_time", "4:30").replace(":", ".");
		return Double.parseDouble(tt);
	}

	/**
	 * When nothing is stored, the literal text DEFAULT_SOUND is what gets parsed into the Uri.
	 */
	public Uri getEventsNotificationsSound() {
		String s = prefs.getString("event_sound", "DEFAULT_SOUND");
		return Uri.parse(s);
	}

	/**
	 * Indices 1 to 6 each pick a style. Index 4 maps to AppTheme7, while 5 and 6 map to AppTheme5
	 * and AppTheme6. 0 or any other number falls back to AppTheme1. getThemeRowColor,
	 * getStatusColor and getActionBarDrawable follow the same index-to-suffix mapping.
	 */
	public int getAppTheme() {
		int theme = Integer.parseInt(prefs.getString("theme", "0"));
		if (theme == 1)
			return R.style.AppTheme2;
		if (theme == 2)
			return R.style.AppTheme3;
		if (theme == 3)
			return R.style.AppTheme4;
		if (theme == 4)
			return R.style.AppTheme7;
		if (theme == 5)
			return R.style.AppTheme5;
		if (theme == 6)
			return R.style.AppTheme6;
		return R.style.AppTheme1;
	}

	public int getThemeRowColor() {
		int theme = Integer.parseInt(prefs.getString("theme", "0"));
		if (theme == 1)
			return R.color.pt_current_row_2;
		if (theme == 2)
			return R.color.pt_current_row_3;
		if (theme == 3)
			return R.color.pt_current_row_4;
		if (theme == 4)
			return R.color.pt_current_row_7;
		if (theme == 5)
			return R.color.pt_current_row_5;
		if (theme == 6)
			return R.color.pt_current_row_6;
		return R.color.pt_current_row_1;
	}

	public int getStatusColor() {
		int i = Integer.parseInt(prefs.getString("theme", "0"));
		return getStatusColor(i);
	}

	public int getActionBarDrawable() {
		int i = Integer.parseInt(prefs.getString("theme", "0"));
		return getActionBarDrawable(i);
	}

	/**
	 * Only indices 1 to 3 have their own background. Every other index, 0 and 4 to 6 included,
	 * uses wgbg.
	 */
	public int getThemeColor(boolean isTimeTable) {
		int theme = Integer.parseInt(prefs.getString("theme", "0"));
		if (theme == 1)
			return R.drawable.wgbg1;
		if (theme == 2)
			return R.drawable.wgbg2;
		if (theme == 3)
			return R.drawable.wgbg3;
		return R.drawable.wgbg;
	}

	public int getTheme() {
		return Integer.parseInt(prefs.getString("theme", "0"));
	}

	public Uri getSoundUri(String p) {
		return getAzanSound(p);
	}

	/**
	 * Returns the raw stored text for slot i, or null when the slot has no entry.
	 */
	public String getAzanSoundString(int i) {
		return prefs.getString("azan_sound_" + i, null);
	}

	public int getAzanLevel() {
		return Integer.parseInt(prefs.getString("azan_sound_level", "2"));
	}

	/**
	 * Level 4 selects media usage and 3 selects alarm usage. Any other level, including the
	 * default 2, selects notification usage.
	 */
	public int getAzanSoundUsage() {
		int level = getAzanLevel();
		if (level == 4)
			return AudioAttributes.USAGE_MEDIA;
		if (level == 3)
			return AudioAttributes.USAGE_ALARM;		
		return AudioAttributes.USAGE_NOTIFICATION;
	}

	public Uri getAzanSound(int i) {
		return getAzanSound(prefs.getString("azan_sound_" + i, null));
	}

	/**
	 * The null check comes first, so the string comparisons never run on null. "none" gives no
	 * sound and "default" gives the system notification ringtone. azan1 to azan3 give a bundled
	 * raw resource, and any other text is parsed as a URI as it is.
	 */
	public Uri getAzanSound(String p) {
		if (p == null || p.equalsIgnoreCase("none"))
			return null;
		if (p.equalsIgnoreCase("default"))
			return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		if (p.equalsIgnoreCase("azan1"))
			p = getRawAzanPath(R.raw.azan);
		else if (p.equalsIgnoreCase("azan2"))
			p = getRawAzanPath(R.raw.azan2);
		else if (p.equalsIgnoreCase("azan3"))
			p = getRawAzanPath(R.raw.azan3);
		return Uri.parse(p);
	}

	/**
	 * Scans slots 0 to 8 and returns the first entry that is not null, so the lowest-numbered
	 * enabled slot wins.
	 */
	public String getAzanSound() {
		for (int i = 0; i <= 8; i++)
			if (getAzanSoundString(i) != null)
				return getAzanSoundString(i);
		return null;
	}

	/**
	 * Any stored string enables the slot, including "none" and "stop"; only a missing key disables
	 * it.
	 */
	public boolean showAzanNotification(int i) {
		return prefs.getString("azan_sound_" + i, null) != null;
	}

	/**
	 * True when at least one of slots 0 to 8 has an entry. TimesScheduler uses this to decide
	 * whether to schedule or cancel.
	 */
	public boolean showAzanNotification() {
		for (int i = 0; i <= 8; i++)
			if (showAzanNotification(i))
				return true;
		return false;
	}

	/**
	 * Chooses an icon from the slot's entry. "stop" or no entry gives 0, "none" and "default" get
	 * their own icons, and any other sound text gets the generic sound icon.
	 */
	public int getAzanResId(int p) {
		String s = prefs.getString("azan_sound_" + p, null);
		if (s != null) {
			if (s.equalsIgnoreCase("stop"))
				return 0;
			if (s.equalsIgnoreCase("none"))
				return R.drawable.ic_alert_only;
			if (s.equalsIgnoreCase("default"))
				return R.drawable.ic_alert_ringtone;
			return R.drawable.ic_alert_sound;
		}
		return 0;
	}

	/**
	 * Builds an android.resource URI string from the package name and the raw resource id, which
	 * Uri.parse in getAzanSound turns into a URI.
	 */
	private String getRawAzanPath(int rid) {
		return "android.resource://com.garlelor.praytimes/" + rid;
	}

	/**
	 * Writes all nine slots at once. Imsak, sunrise, sunset and midnight are always cleared, and
	 * fajr, dhuhr and maghrib get value. Asr and isha get value too, unless isShia() is true, in
	 * which case they are cleared. Putting null removes the key, and that is what disables a slot.
	 */
	private void setAzanSound(String value) {
		String v2 = value;
		if (isShia())
			v2 = null;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("azan_sound_" + PrayTime.imsak, null);
		editor.putString("azan_sound_" + PrayTime.fajr, value);
		editor.putString("azan_sound_" + PrayTime.sunrise, null);
		editor.putString("azan_sound_" + PrayTime.dhuhr, value);
		editor.putString("azan_sound_" + PrayTime.asr, v2);
		editor.putString("azan_sound_" + PrayTime.sunset, null);
		editor.putString("azan_sound_" + PrayTime.maghrib, value);
		editor.putString("azan_sound_" + PrayTime.isha, v2);
		editor.putString("azan_sound_" + PrayTime.midnight, null);
		// commit blocks until the write finishes, unlike the apply used by the simple setters.
		editor.commit();
	}

	/**
	 * Index -1 addresses every slot through the private setAzanSound(String), while any other
	 * index changes only that slot. A non-null sound first sets show_notifi to true, and
	 * startNotification(null) leaves the slot entries untouched.
	 */
	public void setAzanSound(int i, String p) {
		if (p != null)
			startNotification(null);
		if (i == -1) {
			// Clearing all slots also turns show_notifi off. The following setAzanSound(null) then
			// writes the same cleared entries again.
			if (p == null)
				stopNotification();
			setAzanSound(p);
		} else {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("azan_sound_" + i, p);
			editor.commit();
		}
	}

	/**
	 * Makes show_notifi match whether any slot still has an entry.
	 */
	public void setNotification() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("show_notifi", showAzanNotification());
		editor.commit();
	}

	/**
	 * Clears all slots before writing the flag, so both end up disabled.
	 */
	public void stopNotification() {
		setAzanSound(null);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("show_notifi", false);
		editor.commit();
	}

	/**
	 * Writes "none" into the slots that setAzanSound(String) fills, which enables them without a
	 * sound file.
	 */
	public void startNotification() {
		startNotification("none");
	}

	/**
	 * A null argument only sets the flag and leaves the slot entries as they are.
	 */
	public void startNotification(String p) {
		if (p != null)
			setAzanSound(p);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("show_notifi", true);
		editor.commit();
	}

	public boolean azanVibrat() {
		return prefs.getBoolean("play_vibrator", true);
	}

    public boolean appUpdated() {
	    return prefs.getBoolean("app_updated", false);
    }

	public void setUpdated() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("app_updated", true);
		editor.apply();
	}

	public boolean getSetup() {
		return prefs.getBoolean("conf_app", false);
	}

	public void setSetup(boolean b) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("conf_app", b);
		editor.apply();
	}

	public boolean getTashkeel() {
		return prefs.getBoolean("taxt_tashkeel", false);
	}

	/**
	 * Flips the stored flag, so the default false becomes true on the first call.
	 */
	public void updateTashkeel() {
		boolean b = !getTashkeel();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("taxt_tashkeel", b);
		editor.apply();
	}

	public void setChannelId(String s) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("channel_id", s);
		editor.apply();
	}

	public String getLastChannelId() {
		return prefs.getString("channel_id", null);
	}
	
	/**
	 * Uses the same index mapping as getAppTheme: 4 selects the _7 drawable, and any value outside
	 * 1 to 6 gives the _1 drawable.
	 */
	public int getActionBarDrawable(int i) {
		if (i == 1)
			return R.drawable.pt_ab_bg_2;
		else if (i == 2)
			return R.drawable.pt_ab_bg_3;
		else if (i == 3)
			return R.drawable.pt_ab_bg_4;
		else if (i == 4)
			return R.drawable.pt_ab_bg_7;
		else if (i == 5)
			return R.drawable.pt_ab_bg_5;
		else if (i == 6)
			return R.drawable.pt_ab_bg_6;
		else
			return R.drawable.pt_ab_bg_1;
	}
	
	/**
	 * Only -1 and -2 are remapped, to 3 and 4. Any other value, for example 2, is returned
	 * unchanged.
	 */
	public int getHijriDateIndex(int d) {
		if (d == -1)
			d = 3;
		if (d == -2)
			d = 4;		
		return d;
	}

	public int getStatusColor(int i) {

		if (i == 1)
			return R.color.pt_actionbar_dark_2;
		else if (i == 2)
			return R.color.pt_actionbar_dark_3;
		else if (i == 3)
			return R.color.pt_actionbar_dark_4;
		else if (i == 4)
			return R.color.pt_actionbar_dark_7;
		else if (i == 5)
			return R.color.pt_actionbar_dark_5;
		else if (i == 6)
			return R.color.pt_actionbar_dark_6;
		else
			return R.color.pt_actionbar_dark_1;
	}

}
