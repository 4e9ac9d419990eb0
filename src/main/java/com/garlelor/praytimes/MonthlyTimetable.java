/*
 * Shows one month of prayer times as columns, one TextView per prayer with each day's time on its
 * own line, and lets the user step between months and share the table as plain text. onCreate
 * applies the stored theme and language, finds the column views, and for Shia users removes the
 * Asr and Isha columns before drawing the current month. mYear and mMonth are the shared state:
 * the next and previous handlers wrap them, redraw and retitle the month menu item through the
 * menu stored by onCreateOptionsMenu. drawTable rebuilds both the visible columns and shareText,
 * so sharing sends the month last drawn.
 */
package com.garlelor.praytimes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TableRow;
import android.widget.TextView;

import com.garlelor.praytimes.utils.PrayTime;

import java.util.Calendar;
import java.util.Locale;

@SuppressLint("DefaultLocale")
@SuppressWarnings("deprecation")
public class MonthlyTimetable extends Activity {
	
	private PrayTime	prayTime;
	private TextView	fajerTime;
	private TextView 	sunriseTime;

	private TextView 	dhuhrTime;
	private TextView 	asrTime;
	private TextView	asrTitle;
	private TextView	ishaaTitle;
	private TextView	ishaaTime;
	private TextView	sunsetTime;

	private TextView 	mghribTime;
	
	private TextView day;
	private Menu menu;
	
	/**
	 * Filled from R.array.months in onCreate and indexed by the zero-based mMonth when building
	 * the menu title.
	 */
	private String[] monthsNames= new String[]{};
	
	private int mYear;
	/**
	 * Zero-based month as returned by Calendar (0 is January); drawTable is always called with
	 * mMonth+1.
	 */
	private int mMonth;
	
	private Resources res;
	/**
	 * Rebuilt from scratch by each drawTable call and sent unchanged by onClickShare.
	 */
	private String shareText="";
	
	//shiaa layout 
	private TableRow titlesRow;
	/**
	 * Looked up only when the Shia setting is on; otherwise both rows stay null.
	 */
	private TableRow timesRow;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(MyApp.getUserSettings().getAppTheme());
		super.onCreate(savedInstanceState);
		
		prayTime = new PrayTime(getBaseContext());
		
		res=getResources();
		// The locale is set before getStringArray and drawTable read resources, so month names,
		// headers and am/pm suffixes come from the user's language.
		Locale locale = new Locale(MyApp.getUserSettings().getLanguage()); 
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		res.updateConfiguration(config, res.getDisplayMetrics());
		
		if(getActionBar()!=null)
			getActionBar().setDisplayHomeAsUpEnabled(true);
			
		monthsNames=res.getStringArray(R.array.months);

		setContentView(R.layout.timestable);
		
		Calendar c = Calendar.getInstance();
		mYear= c.get(Calendar.YEAR);
        mMonth= c.get(Calendar.MONTH);
        
		day = (TextView)findViewById(R.id.day) ;
		fajerTime = (TextView)findViewById(R.id.fajer);
		sunriseTime = (TextView)findViewById(R.id.sunrise);
		dhuhrTime = (TextView)findViewById(R.id.dhuhr);
		sunsetTime = (TextView)findViewById(R.id.sunset);
		mghribTime = (TextView)findViewById(R.id.maghrib);
		asrTime = (TextView)findViewById(R.id.asr);
		ishaaTime = (TextView)findViewById(R.id.ishaa);

		// Removing the Asr and Isha title and time views here matches drawTable, which skips
		// filling those columns and omits them from the share text under the same setting.
		if(MyApp.getUserSettings().isShia()){
			asrTitle=(TextView)findViewById(R.id.asrTitle);
			ishaaTitle=(TextView)findViewById(R.id.ishaaTitle);
			
			titlesRow=((TableRow)findViewById(R.id.tableTitlesRow));
			timesRow=((TableRow)findViewById(R.id.timerow));
			
			titlesRow.removeView(asrTitle);
			titlesRow.removeView(ishaaTitle);
			
			timesRow.removeView(asrTime);
			timesRow.removeView(ishaaTime);
		}

        // drawTable expects a month from 1 to 12.
        drawTable(mYear, mMonth+1);
        
	}
	
	@Override
	public void onStart() {
	  super.onStart();
	  MyApp.gaSendScreenName("TimesTable Screen");
	}

	@Override
	public void onStop() {
	  super.onStop();
	  MyApp.gaSendClearScreen();
	}
	
	
	public void onClickNext() {
		
		MyApp.gaSendEvent("UX", "Click","Naxt Month");

		// Months 0 to 10 step forward; December (11) wraps to January (0) and the year grows by
		// one.
		if(mMonth<=10){
			mMonth++;
		}else{
			mMonth=0;
			mYear++;
		}
		
		drawTable(mYear, mMonth+1);
		
		// menu is the instance saved in onCreateOptionsMenu.
		menu.findItem(R.id.menu_month).setTitle(monthsNames[mMonth]+" "+mYear);
	}
	
	public void onClickPrev() {
		MyApp.gaSendEvent("UX", "Click","Back Month");

		// Months 1 to 11 step back; January (0) wraps to December (11) of the previous year.
		if(mMonth>=1){
			mMonth--;
		}else{
			mMonth=11;
			mYear--;
		}
		
		drawTable(mYear, mMonth+1);
		
		menu.findItem(R.id.menu_month).setTitle(monthsNames[mMonth]+" "+mYear);
	}
	public void onClickShare() {
		MyApp.gaSendEvent("UX", "Click","Share");

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TITLE,res.getString(R.string.app_name));
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		startActivity(Intent.createChooser(shareIntent,res.getString(R.string.share)));
	}
	
	@SuppressWarnings("deprecation")
	private void drawTable(int year,int month) {
		
		
		// Suffixes are set on every draw, from the resources of the language applied in onCreate.
		prayTime.setTimeSuffixes(new String[]{getResources().getString(R.string.am_short), getResources().getString(R.string.pm_short)});
		// month is 1-based here; the default of 30 covers April, June, September and November.
		int days=30;
		
		if(month==1 || month==3 || month==5 || month==7 || month==8 || month==10 || month==12 ){
			days=31;
		}else if(month==2){
			// Gregorian leap rule: 2024 gives 29, 1900 gives 28 (divisible by 100), 2000 gives 29
			// (divisible by 400).
			days=(year%4==0 && (year%100!=0 || year%400==0)) ? 29 : 28;
		}
		
		// share text holds only the month being shown
		shareText="";
		// The header order matches each day row below: day, fajr, sunrise, dhuhr, then asr if not
		// Shia, sunset, maghrib, then isha if not Shia.
		shareText+=String.format("%s | %s | %s | %s | ",getResources().getString(R.string.day),
				getResources().getString(R.string.fajer),
				getResources().getString(R.string.sunrise),
				getResources().getString(R.string.dhuhr));
		
		if(!MyApp.getUserSettings().isShia())
			shareText+=String.format("%s | ",getResources().getString(R.string.asr));

		shareText+=String.format("%s | %s",
				getResources().getString(R.string.sunset),
				getResources().getString(R.string.maghrib));

		if(!MyApp.getUserSettings().isShia())
			shareText+=String.format(" | %s",getResources().getString(R.string.ishaa));
		
		shareText+="\n--------------\n";

		// One accumulator per column: day numbers, fajr, sunrise, dhuhr, sunset, maghrib, asr,
		// isha; slots 6 and 7 stay empty for Shia users.
		String[] timesS= new String[]{"","","","","","","",""};
		
		for(int i=1;i<=days;i++){	
			// The returned array is indexed by the PrayTime constants, not by position in this
			// table.
			String[] times=prayTime.getTimes(year, month, i);

			shareText+=i+"|"+times[PrayTime.fajr]+"|"+times[PrayTime.sunrise]+"|"+times[PrayTime.dhuhr]+"|";
			
			if(!MyApp.getUserSettings().isShia())
				shareText+=times[PrayTime.asr]+"|";

			shareText+=times[PrayTime.sunset]+"|"+times[PrayTime.maghrib];

			if(!MyApp.getUserSettings().isShia())
				shareText+="|"+times[PrayTime.isha];

			shareText+="\n--------------\n";

			// Every column gets exactly one line per day, so line n of each TextView belongs to
			// day n and the columns line up.
			timesS[0]+=i+"\n";
			
			timesS[1]+=times[PrayTime.fajr]+"\n";
			timesS[2]+=times[PrayTime.sunrise]+"\n";
			timesS[3]+=times[PrayTime.dhuhr]+"\n";
			timesS[4]+=times[PrayTime.sunset]+"\n";
			timesS[5]+=times[PrayTime.maghrib]+"\n";
			
			if(!MyApp.getUserSettings().isShia()){
				timesS[6]+=times[PrayTime.asr]+"\n";
				timesS[7]+=times[PrayTime.isha]+"\n";
			}
		}

		day.setText(timesS[0]);
		fajerTime.setText(timesS[1]);
		sunriseTime.setText(timesS[2]);
		dhuhrTime.setText(timesS[3]);
		sunsetTime.setText(timesS[4]);
		mghribTime.setText(timesS[5]);
		// For Shia users these views were removed from the row in onCreate, so they are left
		// untouched.
		if(!MyApp.getUserSettings().isShia()){
			asrTime.setText(timesS[6]);
			ishaaTime.setText(timesS[7]);
		}

		
	}


	@Override
	public  boolean onPrepareOptionsMenu(Menu menu)	{
		// Formats with the default locale set in onCreate, so the year follows the chosen
		// language.
		menu.findItem(R.id.menu_month).setTitle(String.format("%s %d", monthsNames[mMonth],mYear));
			return super.onPrepareOptionsMenu(menu);
	}
	

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.monthtimes, menu);
		this.menu=menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, including ids not matched here.
		switch (item.getItemId()) {
			case R.id.menu_back:
				onClickPrev();
				break;
			case R.id.menu_next:
				onClickNext();
				break;
			case R.id.menu_share:
				onClickShare();
				break;
			case android.R.id.home:
				finish();
				break;
		}
		return true;
	}
}
