/*
 * Shows one day's prayer times, its Hijri and Gregorian dates and its religious events for the
 * saved city. It lets the user step or pick dates, change city, share the day and open other
 * screens from a drawer. On first run a language dialog leads to Preferences, and the settings
 * result re-enters init, which applies the locale, inflates the layout, wires the drawer and
 * schedules notifications. Each date change updates mYear, mMonth, mDay and wDay, then calls
 * showtimes, which rebuilds the times list, the share text and tTimes. The row adapter and
 * getCurrentTime read those shared fields to tag each row with its prayer index and highlight the
 * current one.
 */
package com.garlelor.praytimes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.garlelor.praytimes.utils.DataHelper;
import com.garlelor.praytimes.utils.EventsManager;
import com.garlelor.praytimes.utils.HijriDate;
import com.garlelor.praytimes.utils.PowerSaverHelper;
import com.garlelor.praytimes.utils.PrayTime;
import com.garlelor.praytimes.utils.TimesScheduler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class PrayTimes extends Activity {
	public static final int DATE_DIALOG_ID = 0;
	/**
	 * Both request codes are 0, so onActivityResult treats any request with code 0 as a settings
	 * update.
	 */
	public static final int UPDATE_APP_SETTING = 0;

	private PrayTime prayTime;

	/**
	 * These values are only placeholders, because init and every date handler overwrite them from
	 * Calendar. mMonth is 0-based like Calendar.MONTH, so callers pass mMonth + 1 to showtimes.
	 */
	private int mYear = 2011;
	private int mMonth = 1;
	private int mDay = 14;
	/**
	 * This holds Calendar.DAY_OF_WEEK minus 1, so Sunday (Calendar value 1) becomes 0 and picks
	 * the first entry of the days array.
	 */
	private int wDay = 3;
	/**
	 * These are the row maps for the times list. MySimpleAdapter reads this same list object by
	 * position, so it is cleared and refilled rather than replaced.
	 */
	private ArrayList<HashMap<String, String>> times = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> evnts = new ArrayList<HashMap<String, String>>();
	/**
	 * Numeric times from PrayTime.getFloatTimes for the shown date, indexed by the PrayTime
	 * constants. getCurrentTime reads them, so showtimes must have run first.
	 */
	private double[] tTimes;

	/**
	 * The plain text of the shown day, built by showtimes and sent by the share menu item.
	 */
	private String shareText = "";
	/**
	 * The checked row in the city dialog, first set from the database row index of the current
	 * city and then updated as the user taps a city.
	 */
	private int idx = -1;
	private ListView lstTimes, lstEvents;
	private TextView txtCity;
	private TextView txtDate;
	private TextView txtHDate;

	private DrawerLayout mDrawerLayout = null;

	private ActionBarDrawerToggle mDrawerToggle;

	private View mDrawerMenu;

	public String getWeekString(int wDay) {
		String[] weekDays = getResources().getStringArray(R.array.days);
		return weekDays[wDay];
	}

	public String getMonthString(int month) {
		String[] monthNames = getResources().getStringArray(R.array.months);
		// month is 0-based here, so showtimes passes month - 1 for its own 1-based month.
		return monthNames[month];
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that views created afterwards use it.
		setTheme(MyApp.getUserSettings().getAppTheme());
		super.onCreate(savedInstanceState);

		// Until setup is finished, the language dialog runs instead of init, so no layout is set
		// at this point.
		if (MyApp.getUserSettings().getSetup() == false)
			languageDialog();
		else
			init();
	}

	private void languageDialog() {

		final String[] languagesNames = getResources().getStringArray(R.array.languages);
		final String[] languagesValues = getResources().getStringArray(R.array.languages_vals);

		AlertDialog.Builder builder = new AlertDialog.Builder(PrayTimes.this);
		builder.setTitle(R.string.app_language);
		builder.setCancelable(false);
		// Item 0 is preselected, and tapping any item saves that language at once and opens
		// Preferences. The dialog cannot be cancelled, so setup only moves on through a choice,
		// and the result reaches onActivityResult, which calls init.
		builder.setSingleChoiceItems(languagesNames, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String language = languagesValues[which];
				MyApp.getUserSettings().setLanguage(language);

				dialog.dismiss();

				Intent intent = new Intent(PrayTimes.this, Preferences.class);
				startActivityForResult(intent, UPDATE_APP_SETTING);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void init() {
		// This is checked again because onActivityResult calls init after Preferences; if setup is
		// still unfinished, the language dialog is shown again.
		if (MyApp.getUserSettings().getSetup() == false) {
			languageDialog();
			return;
		}

		// change language
		Locale locale = new Locale(MyApp.getUserSettings().getLanguage());
		// The locale is updated before setContentView so the layout and its strings inflate in the
		// chosen language.
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());

		setContentView(R.layout.main);

		mDrawerLayout = ((DrawerLayout) findViewById(R.id.drawer_layout));
		// The drawer menu is a ViewStub inflated here, and the returned view is the target of
		// later open, close and isDrawerOpen calls.
		mDrawerMenu = ((ViewStub) findViewById(R.id.menu_drawer)).inflate();
		setUpIndicator(R.drawable.ic_menu_white);

		// The toggle shows the menu icon while the drawer is closed and an arrow that follows text
		// direction while it is open. It also invalidates the menu, so onPrepareOptionsMenu hides
		// the share and date items while the drawer is open.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_menu_white,
				R.string.app_name, R.string.app_name) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				setUpIndicator(R.drawable.ic_menu_white);
				invalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (MyApp.isRTL(PrayTimes.this))
					setUpIndicator(R.drawable.ic_arrow_forward);
				else
					setUpIndicator(R.drawable.ic_arrow_back);
				invalidateOptionsMenu();
			}
		};

		mDrawerToggle.setDrawerIndicatorEnabled(true);
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		invalidateOptionsMenu();
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
		}

		// The screen starts on today's date, with mMonth keeping Calendar's 0-based month.
		Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		wDay = c.get(Calendar.DAY_OF_WEEK) - 1;
		txtCity = (TextView) findViewById(R.id.cityName);
		txtCity.setText(MyApp.getUserSettings().getCityName());

		txtDate = (TextView) findViewById(R.id.txtDate);
		txtHDate = (TextView) findViewById(R.id.txtHDate);
		lstTimes = (ListView) findViewById(R.id.lstTimes);
		lstEvents = (ListView) findViewById(R.id.lstEvents);

		// The id passed here comes from MySimpleAdapter.getItemId, which is the row's PrayTime
		// index rather than its list position. Returning from SetAzan with UPDATE_APP_SETTING
		// rebuilds the screen.
		lstTimes.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MyApp.gaSendEvent("UX", "Click", "Set Prayer Azan");
				startActivityForResult(new Intent(getBaseContext(), SetAzan.class).putExtra("time",
						(int) id), UPDATE_APP_SETTING);
			}

		});

		// showtimes takes a 1-based month, so February (Calendar value 1) is passed as 2.
		showtimes(mYear, mMonth + 1, mDay);

		if (MyApp.getUserSettings().showAzanNotification()) {

			// If a battery-optimisation prompt intent is returned, it is started. A missing
			// handler is caught, so prayer notifications are still scheduled below.
			Intent intent = PowerSaverHelper.prepareIntentForWhiteListingOfBatteryOptimization(
					getBaseContext(), false);
			if (intent != null) {
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					ex.getStackTrace();
				}
			}

			TimesScheduler.schedulePrayerNotification(this);
		}

		// Event notifications are scheduled independently of prayer notifications.
		if (MyApp.getUserSettings().showEventsNotification())
			EventsManager.scheduleEventNotification(this);
	}

	/**
	 * Changes the icon of the drawer toggle button
	 */
	public void setUpIndicator(int resourceId) {
		// setHomeAsUpIndicator exists only from API 18, so older devices keep the default icon.
		if (Build.VERSION.SDK_INT >= 18 && getActionBar() != null) {
			getActionBar().setHomeAsUpIndicator(resourceId);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		MyApp.forceRTLIfSupported(this);
		MyApp.gaSendScreenName("Times Screen");
	}

	@Override
	public void onStop() {
		super.onStop();
		MyApp.gaSendClearScreen();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result for request code 0, whatever its resultCode, recolours the action bar and
		// runs init again, which reapplies the locale, layout and schedules.
		switch (requestCode) {
		case UPDATE_APP_SETTING:
			MyApp.updateActionBarColor(this);
			init();
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void onSelectCity(View v) {
		MyApp.gaSendEvent("UX", "Click", "Change City");

		// The cities are read once when the dialog opens, and the button handlers index this array
		// by the list's checked position.
		final DataHelper cdb = new DataHelper(this);
		final String[] cities = cdb.getLocations();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.sel_loc);
		builder.setNegativeButton(getResources().getString(R.string.select_city),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The position is read from the dialog's own list view; when nothing is
						// checked it is -1 and the button does nothing.
						int idx = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
						if (idx >= 0) {
							String[] loc = cdb.getLocation(cities[idx]);
							// The three values from getLocation are passed straight to the
							// settings, and then init redraws the screen for the new city.
							MyApp.getUserSettings().setLocation(cities[idx], loc[0], loc[1], loc[2]);
							init();
						}
					}
				});

		builder.setNeutralButton(getResources().getString(R.string.delete_city),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int idx = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
						if (idx >= 0) {
							cdb.deleteLocation(cities[idx]);
							Toast.makeText(getApplicationContext(),
									getResources().getString(R.string.delete_city_msg),
									Toast.LENGTH_SHORT).show();
						}
					}
				});

		builder.setPositiveButton(getResources().getString(R.string.save_current_city),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Saving is skipped when a city with the same name is already stored;
						// otherwise the current latitude and longitude are stored as strings.
						if (cdb.isSaved(MyApp.getUserSettings().getCityName())) {
							Toast.makeText(getApplicationContext(),
									getResources().getString(R.string.exist_city), Toast.LENGTH_SHORT)
									.show();
						} else {
							cdb.saveLocation(MyApp.getUserSettings().getCityName(), "" + MyApp.getUserSettings().getLocationLat(), "" + MyApp.getUserSettings().getLocationLong(), "3");
						}
					}
				});

		// rowIndex places the initial check on the current city.
		idx = cdb.rowIndex(MyApp.getUserSettings().getCityName());
		builder.setSingleChoiceItems(cities, idx, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				idx = which;
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Jump to today
	 * 
	 * @param v
	 */
	public void onClickToday(View v) {
		MyApp.gaSendEvent("UX", "Click", "Go Today");

		Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		wDay = c.get(Calendar.DAY_OF_WEEK) - 1;
		showtimes(mYear, mMonth + 1, mDay);
	}

	/**
	 * Back one day
	 * 
	 * @param v
	 */
	public void onClickPrev(View v) {
		MyApp.gaSendEvent("UX", "Click", "Back Day");

		Calendar c = Calendar.getInstance();
		// Calendar is lenient by default, so day - 1 on the 1st rolls back to the previous month's
		// last day; for example, 1 March gives 28 or 29 February. The fields are then read back
		// already normalised.
		c.set(mYear, mMonth, mDay - 1);
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		wDay = c.get(Calendar.DAY_OF_WEEK) - 1;
		showtimes(mYear, mMonth + 1, mDay);
	}

	/**
	 * Forward one day
	 * 
	 * @param v
	 */
	public void onClickNext(View v) {
		MyApp.gaSendEvent("UX", "Click", "Next Day");

		Calendar c = Calendar.getInstance();
		// Day + 1 rolls over the same way, so 31 January plus one becomes 1 February.
		c.set(mYear, mMonth, mDay + 1);
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		wDay = c.get(Calendar.DAY_OF_WEEK) - 1;
		showtimes(mYear, mMonth + 1, mDay);
	}

	/**
	 * Build the data structure for a given time row
	 * 
	 * @param name
	 * @param time
	 * @param prayer
	 * @return
	 */
	private HashMap<String, String> timeRow(String name, String time, int prayer) {
		// Rows built through this overload get sound 1, while imsak, sunrise, sunset and midnight
		// pass 0 through the four-argument form.
		return timeRow(name, time, prayer, 1);
	}

	/**
	 * Build the data structure for a given time row for a customized sound option
	 * 
	 * @param name
	 * @param time
	 * @param prayer
	 * @param sound
	 * @return
	 */
	private HashMap<String, String> timeRow(String name, String time, int prayer, int sound) {
		// The name and time keys feed the list labels. The for key holds the PrayTime index that
		// MySimpleAdapter uses for the row id, the sound icon and the highlight.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("name", name);
		map.put("time", time);
		map.put("for", String.valueOf(prayer));
		map.put("sound", String.valueOf(sound));
		return map;
	}

	/**
	 * Build the data structure for a given event row
	 * 
	 * @param event
	 * @param time
	 * @return
	 */
	private HashMap<String, String> eventRow(String event, String time) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("event", event);
		map.put("time", time);
		return map;
	}

	/**
	 * Set the list view of prayer times
	 * 
	 * @param year
	 * @param month
	 * @param day
	 */
	public void showtimes(int year, int month, int day) {
		// A new PrayTime is built on each call and kept in the field, because getCurrentTime and
		// the adapter read it.
		prayTime = new PrayTime(this);
		// Both arrays are indexed by the PrayTime constants such as fajr and isha.
		String[] prayerTimes = prayTime.getTimes(year, month, day);
		tTimes = prayTime.getFloatTimes(year, month, day);
		HijriDate hd = new HijriDate(this);
		hd.setDate(year, month, day);
		// The weekday comes from the wDay field, not from the arguments, so callers must update
		// wDay before calling.
		String hDate = getWeekString(wDay) + " " + hd.getHijriDate("j F y");
		String gDate = day + " " + getMonthString(month - 1) + " " + year;
		txtHDate.setText(hDate);
		txtDate.setText(gDate);
		times.clear();
		// Optional rows follow the user settings, and the order here is the display order.
		if (MyApp.getUserSettings().showImsak())
			times.add(timeRow(getResources().getString(R.string.imsak), prayerTimes[prayTime.imsak],
					prayTime.imsak, 0));
		times.add(timeRow(getResources().getString(R.string.fajer), prayerTimes[prayTime.fajr],
				prayTime.fajr));
		times.add(timeRow(getResources().getString(R.string.sunrise), prayerTimes[prayTime.sunrise],
				prayTime.sunrise, 0));
		times.add(timeRow(getResources().getString(R.string.dhuhr), prayerTimes[prayTime.dhuhr],
				prayTime.dhuhr));
		if (MyApp.getUserSettings().showAsr())
			times.add(timeRow(getResources().getString(R.string.asr), prayerTimes[prayTime.asr],
					prayTime.asr));
		if (MyApp.getUserSettings().isShia()) 
			times.add(timeRow(getResources().getString(R.string.sunset), prayerTimes[prayTime.sunset], prayTime.sunset, 0));
		
		times.add(timeRow(getResources().getString(R.string.maghrib), prayerTimes[prayTime.maghrib],
				prayTime.maghrib));
		if (MyApp.getUserSettings().showIshaa())
			times.add(timeRow(getResources().getString(R.string.ishaa), prayerTimes[prayTime.isha],
					prayTime.isha));
		if (MyApp.getUserSettings().showMidnight())
			times.add(timeRow(getResources().getString(R.string.mid_night),
					prayerTimes[prayTime.midnight], prayTime.midnight, 0));

		// In a right-to-left language, the name goes into the right label and the time into the
		// left.
		int[] labelIds = { R.id.labelLeft, R.id.labelRight };
		if (MyApp.getUserSettings().isRtlLanguage()) {
			labelIds = new int[] { R.id.labelRight, R.id.labelLeft };
		}

    	MySimpleAdapter adapter = new MySimpleAdapter(this, times, R.layout.time_row,
           	 new String[] {"name", "time"}, labelIds);
		lstTimes.setAdapter(adapter);
		// The share text repeats the list rows under the same settings checks, so any row added
		// above needs the same condition here.
		shareText = hDate + "\n" + gDate + "\n";
		if (MyApp.getUserSettings().showImsak())
			shareText += getResources().getString(R.string.imsak) + ": "
					+ prayerTimes[prayTime.imsak] + "\n";
		shareText += getResources().getString(R.string.fajer) + ": " + prayerTimes[prayTime.fajr]
				+ "\n";
		shareText += getResources().getString(R.string.sunrise) + ": " + prayerTimes[prayTime.sunrise]
				+ "\n";
		shareText += getResources().getString(R.string.dhuhr) + ": " + prayerTimes[prayTime.dhuhr]
				+ "\n";
		if (MyApp.getUserSettings().showAsr())
			shareText += getResources().getString(R.string.asr) + ": " + prayerTimes[prayTime.asr]
					+ "\n";
		if (MyApp.getUserSettings().isShia())
			shareText += getResources().getString(R.string.sunset) + ": " + prayerTimes[prayTime.sunset]
					+ "\n";
		shareText += getResources().getString(R.string.maghrib) + ": "
				+ prayerTimes[prayTime.maghrib] + "\n";
		if (MyApp.getUserSettings().showIshaa())
			shareText += getResources().getString(R.string.ishaa) + ": " + prayerTimes[prayTime.isha]
					+ "\n";
		if (MyApp.getUserSettings().showMidnight())
			shareText += getResources().getString(R.string.mid_night) + ": "
					+ prayerTimes[prayTime.midnight] + "\n";

		// Events are looked up by the Hijri month and day of the shown date.
		String eventStr = EventsManager.getEvents(getResources(),
				hd.get(HijriDate.ISLAMIC_MONTH), hd.get(HijriDate.ISLAMIC_DAY), false);
		
		// The Hijri date of the next Gregorian day gives the events labelled as night. hd is
		// reused, so the values for the shown date must be read before this line.
		hd.setDate(year, month, day + 1); // tomorrow
		String evnextnightStr = EventsManager.getEvents(getResources(),
				hd.get(HijriDate.ISLAMIC_MONTH), hd.get(HijriDate.ISLAMIC_DAY), false);
		evnts.clear();
		if (eventStr.length() != 0)
		    evnts.add(eventRow(eventStr, getResources().getString(R.string.today)));
	
		if (evnextnightStr.length() != 0)
			evnts.add(eventRow(evnextnightStr,
				getResources().getString(R.string.night)));

		// If neither day has events, one no-events row is shown and the share text gets no events
		// section. Otherwise the night events are appended under the night label.
		if (eventStr.length() == 0 && evnextnightStr.length() == 0) {
			String noevents = getResources().getString(R.string.no_events);
			evnts.add(eventRow(noevents, getResources().getString(R.string.today)));
		} else {
			if (evnextnightStr.length() != 0) {
				eventStr = eventStr
						+ "\n"
						+ getResources().getString(R.string.night)
						+ "\n"				
						+ evnextnightStr;
			}
			shareText += "\n\n"
					+ getResources().getString(R.string.today_event)
					+ ": " + eventStr;
		}

		SimpleAdapter evAdapter = new SimpleAdapter(this, evnts, R.layout.e_row, new String[] {
				"event", "time" }, new int[] { R.id.event_cell, R.id.date_cell });
		lstEvents.setAdapter(evAdapter);
	}

	// check if current real time is in a row time, and then return it
	private int getCurrentTime(boolean optional) {
		Calendar c = Calendar.getInstance();
		// The clock is turned into hour.minute digits, so 14:05 becomes 14.05, and that number is
		// compared with tTimes.
		double t = Double.parseDouble(c.get(Calendar.HOUR_OF_DAY) + "."
				+ prayTime.twoDigitsFormat(c.get(Calendar.MINUTE)));
		// This default is used when no branch below matches, for example after the last shown
		// time. It is fajr, or imsak when imsak is shown and optional is false.
		int cp = prayTime.fajr;
		if (!optional) {
			if (MyApp.getUserSettings().showImsak()) {
				cp = prayTime.imsak;
			}
		}

		// An empty tTimes array returns fajr before any index is read.
		if (tTimes.length == 0) {
			return prayTime.fajr;
		}
		// Branches run in day order and the first time not yet passed wins, while optional true
		// skips imsak, sunrise, sunset and midnight. For example, t = 14.05 with dhuhr 12.3 and
		// asr 15.4 picks asr when Asr is shown, and otherwise falls through to maghrib.
		if ((tTimes[prayTime.imsak] >= t)
				&& (MyApp.getUserSettings().showImsak() && !optional)) {
			cp = prayTime.imsak;
		} else if (tTimes[prayTime.fajr] >= t) {
			cp = prayTime.fajr;
		} else if (tTimes[prayTime.sunrise] >= t && !optional) {
			cp = prayTime.fajr;
		} else if (tTimes[prayTime.dhuhr] >= t) {
			cp = prayTime.dhuhr;
		} else if (tTimes[prayTime.asr] >= t && MyApp.getUserSettings().showAsr()) {
			cp = prayTime.asr;
		} else if (tTimes[prayTime.sunset] >= t && (MyApp.getUserSettings().isShia() && !optional)) {
			cp = prayTime.sunset;
		} else if (tTimes[prayTime.maghrib] >= t) {
			cp = prayTime.maghrib;
		} else if (tTimes[prayTime.isha] >= t && MyApp.getUserSettings().showIshaa()) {
			cp = prayTime.isha;
		} else if (tTimes[prayTime.midnight] >= t
				&& MyApp.getUserSettings().showMidnight() && !optional) {
			cp = prayTime.midnight;
		}
		return cp;
	}

	/**
	 * Pops up a date picker dialog
	 */
	private void changeDateDialog() {
		// The picker opens on the shown date, and its months are 0-based both ways, which matches
		// mMonth.
		DatePickerDialog dlg = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear,
							int dayOfMonth) {
						Calendar c = Calendar.getInstance();
						c.set(year, monthOfYear, dayOfMonth);
						mYear = c.get(Calendar.YEAR);
						mMonth = c.get(Calendar.MONTH);
						mDay = c.get(Calendar.DAY_OF_MONTH);
						wDay = c.get(Calendar.DAY_OF_WEEK) - 1;
						showtimes(mYear, mMonth + 1, mDay);
					}
				}, mYear, mMonth, mDay);
		dlg.show();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// drawer menu item clicks
	public void onSelectMenu(View v) {
		// The drawer closes first. The clicked view's tag must parse as an integer, and tags other
		// than 1 to 7 only close the drawer.
		mDrawerLayout.closeDrawer(mDrawerMenu);
		switch (Integer.parseInt(v.getTag().toString())) {
		case 1:
			MyApp.gaSendEvent("UX", "Click", "Payer Duaa");
			// getCurrentTime(true) picks the prayer while ignoring imsak, sunrise, sunset and
			// midnight, and it needs tTimes from an earlier showtimes call.
			startActivity(new Intent(getBaseContext(), Duaa.class)
					.putExtra("type", 2).putExtra("salat", getCurrentTime(true)));
			break;
		case 2:
			MyApp.gaSendEvent("UX", "Click", "Day Duaa");
			startActivity(new Intent(getBaseContext(), Duaa.class).putExtra("type", 1));
			break;
		case 3:
			MyApp.gaSendEvent("UX", "Click", "Compass");
			startActivity(new Intent(getBaseContext(), Qibla.class));
			break;
		case 4:
			MyApp.gaSendEvent("UX", "Click", "TimesTable");
			startActivity(new Intent(getBaseContext(), MonthlyTimetable.class));
			break;
		case 5:
			MyApp.gaSendEvent("UX", "Click", "Event");
			// MonthEvents receives a 1-based month.
			startActivity(new Intent(getBaseContext(), MonthEvents.class).putExtra(
					"month", mMonth + 1).putExtra("year", mYear));
			break;
		case 6:
			MyApp.gaSendEvent("UX", "Click", "Settings");
			// Settings is started for a result so that returning from it runs init again.
			startActivityForResult(new Intent(getBaseContext(), Preferences.class),
					UPDATE_APP_SETTING);
			break;
		case 7:
			MyApp.gaSendEvent("UX", "Click", "Help");
			startActivity(new Intent(getBaseContext(), About.class));
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// drawerOpen starts as true, so the share and date items stay hidden while mDrawerLayout
		// is still null, as it is before init has run.
		boolean drawerOpen = true;
		if (mDrawerLayout != null) 
		    drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerMenu);
		menu.findItem(R.id.menu_share).setVisible(!drawerOpen);
		menu.findItem(R.id.menu_godate).setVisible(!drawerOpen);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_godate:
			MyApp.gaSendEvent("UX", "Click", "Change Date");
			changeDateDialog();
			break;

		case R.id.menu_share:
			MyApp.gaSendEvent("UX", "Click", "Share");
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TITLE, getResources().getString(R.string.app_name));
			// The text comes from showtimes, so sharing reflects the day currently shown.
			sendIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s \n\n@sample_handle", shareText));
			startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share)));
			break;
		case android.R.id.home:
			// The home button opens or closes the drawer depending on its current state.
			if (mDrawerLayout.isDrawerOpen(mDrawerMenu)) {
				MyApp.gaSendEvent("UX", "Click", "Open Drawer");
				mDrawerLayout.closeDrawer(mDrawerMenu);
			} else {
				MyApp.gaSendEvent("UX", "Click", "Close Drawer");
				mDrawerLayout.openDrawer(mDrawerMenu);
			}
			break;
		default:
			break;
		}
		// Returns true for every item, including items it does not handle.
		return true;
	}

	// adapter to dynamically place the image
	private class MySimpleAdapter extends SimpleAdapter {

		public MySimpleAdapter(Context context, List<HashMap<String, String>> items,
			   int resource, String[] from, int[] to) {
    		super(context, items, resource, from, to);
	    }

	   /**
	    * Returns the row's PrayTime index, so list clicks pass that index as the id to SetAzan.
	    */
	   public long getItemId(int position) {
		   return Integer.valueOf(times.get(position).get("for"));
	   }
       
	   public Object getItem(int position) {
		   return times.get(position);
	   }
	
    	@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
    		// super.getView fills the name and time labels, possibly into a recycled convertView.
    		View v = super.getView(position, convertView, parent);

    		int index = Integer.valueOf(times.get(position).get("for"));
    		
    		ImageView imgSound = ((ImageView) v.findViewById(R.id.sound_icon));
    		
    		// A resource id of zero means no sound icon, so the image is cleared.
    		int musicIcon = MyApp.getUserSettings().getAzanResId(index);
    		if (musicIcon == 0)
    			imgSound.setImageDrawable(null); 
    		else 
    			imgSound.setImageResource(musicIcon);
    		// The background is reset before the highlight check, because a recycled row could
    		// still carry the highlight from another position.
    		v.setBackgroundResource(android.R.color.transparent);

        	// getCurrentTime runs for each row and compares the current clock with the shown
        	// date's times.
        	int cIndex = getCurrentTime(false);
        	if (index == cIndex)
         		v.setBackgroundResource(MyApp.getUserSettings().getThemeRowColor());
    	
    		return v;
    	}
	}
	
}
