/*
 * Lists the events of one Gregorian month, found by converting each day to a Hijri date and asking
 * EventsManager for that date's events. The start month and year come from the intent's "month"
 * and "year" extras. Next, previous and current buttons move between months and rebuild the list.
 * Each rebuild also fills a plain-text copy of the events, which the share menu item sends.
 */
package com.garlelor.praytimes;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.garlelor.praytimes.utils.EventsManager;
import com.garlelor.praytimes.utils.HijriDate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class MonthEvents extends Activity {

	private String[] monthsNames = new String[0];
	/**
	 * Share text for the month now shown. It is rebuilt by fillEventArray, so it matches the list.
	 */
	private String monthsEvents ="";

	private ArrayList<HashMap<String, String>> events_list = new ArrayList<>();
	private ListView lstEvents;
	/**
	 * Months are 1-based, from 1 to 12, as used for monthsNames and daysInMonth.
	 */
	private int mMonth;
	private int mYear;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		setTheme(MyApp.getUserSettings().getAppTheme());
		super.onCreate(savedInstanceState);

		if(getActionBar()!=null)
			getActionBar().setDisplayHomeAsUpEnabled(true);

		Resources resources = getResources();
		Locale locale = new Locale(MyApp.getUserSettings().getLanguage());
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		resources.updateConfiguration(config,
				resources.getDisplayMetrics());

		monthsNames = getResources().getStringArray(R.array.months);
		setContentView(R.layout.month_events);
		lstEvents = (ListView) findViewById(R.id.listEvents);

		Bundle extras = getIntent().getExtras();

		// getExtras is used directly, so the starting intent must carry both values.
		mMonth = extras.getInt("month");
		mYear = extras.getInt("year");

		fillEventArray(mYear, mMonth);

	}

	/**
	 * Start the activity
	 */
	@Override
	public void onStart() {
		super.onStart();
		MyApp.gaSendScreenName("Events Screen");
	}

	/**
	 * When the activity is stopped, clear the tracked screen
	 */
	@Override
	public void onStop() {
		super.onStop();
		MyApp.gaSendClearScreen();
	}

	public void onClickMain(View v) {
		MyApp.gaSendEvent("UX", "Click", "Current Month");
		Bundle extras = getIntent().getExtras();
		// Returns to the month the screen was opened with, discarding any navigation.
		mMonth = extras.getInt("month");
		mYear = extras.getInt("year");
		fillEventArray(mYear, mMonth);
	}

	public void onClickNext(View v) {
		MyApp.gaSendEvent("UX", "Click", "Next Month");
		// Month 12 is not at or below 11, so it wraps to January of the next year; 11 goes to 12.
		if (mMonth <= 11)
			mMonth = mMonth + 1;
		else {
			mMonth = 1;
			mYear = mYear + 1;
		}
		fillEventArray(mYear, mMonth);
	}

	public void onClickPrev(View v) {
		MyApp.gaSendEvent("UX", "Click", "Back Month");
		// Month 1 wraps to December of the previous year.
		if (mMonth > 1)
			mMonth = mMonth - 1;
		else {
			mMonth = 12;
			mYear = mYear - 1;
		}
		fillEventArray(mYear, mMonth);
	}

	/**
	 * The parameters hide the fields of the same name; callers pass the fields in.
	 */
	private void fillEventArray(int mYear, int mMonth) {

		TextView txtDate = (TextView) findViewById(R.id.txtDate);

		txtDate.setText(String.format("%s %d", monthsNames[mMonth - 1], mYear));

		int days = daysInMonth(mYear, mMonth);
		HijriDate hCal = new HijriDate(this);

		monthsEvents = "";
		// Cleared so events of a previously shown month do not remain in the list or the share
		// text.
		events_list.clear();

		for (int i = 1; i <= days; i++) {

			hCal.setDate(mYear, mMonth, i);

			int iCal[] = {
					hCal.get(HijriDate.ISLAMIC_DAY),
					hCal.get(HijriDate.ISLAMIC_MONTH)
			};

			String date_hijri = hCal.getHijriDate("j F");
			String event = EventsManager.getEvents(getResources(), iCal[1], iCal[0], false);

			// Days with no events get no row.
			if (event.length() != 0) {

				HashMap<String, String> map = new HashMap<>();
				map.put("date", String.format("%d %s %d", i, monthsNames[mMonth - 1], mYear));
				map.put("hdate", date_hijri);
				map.put("event", event);
				events_list.add(map);

				monthsEvents += String.format("%d %s %d | %s", i, monthsNames[mMonth - 1], mYear, date_hijri);
				monthsEvents += String.format("\n%s\n-----------\n\n", event);
			}
		}

		// Each row shows the Hijri date, the Gregorian date and the event text in the cells of the
		// event_row layout.
		SimpleAdapter adapter = new SimpleAdapter(this, events_list,
				R.layout.event_row, new String[]{"hdate", "date", "event"},
				new int[]{R.id.hdate_cell, R.id.date_cell,
						R.id.event_cell});

		lstEvents.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.monthevents, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.menu_share:
				MyApp.gaSendEvent("UX", "Click", "Share");
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TITLE, getResources().getString(R.string.month_events));
				shareIntent.putExtra(Intent.EXTRA_TEXT, monthsEvents);
				startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share)));
				break;
			case android.R.id.home:
				finish();
				break;
		}
		return true;
	}

	private int daysInMonth(int year, int month) {
		int days;
		// Leap years are divisible by 4 but not by 100, or are divisible by 400. So 2024 and 2000
		// give February 29 days, and 1900 gives 28.
		if(month == 1 || month == 3 || month == 5 || month == 7 || month == 8 || month == 10 || month == 12)
			days = 31;
		else if (month == 2)
			// February has 29 days in leap years
			days = ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) ? 29 : 28;
		else
			days = 30;
		return days;
	}
}
