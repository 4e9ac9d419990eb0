/*
 * Displays a supplication text chosen either by weekday or by prayer, depending on the "type"
 * intent extra. With type 1 it starts at today's weekday and fills daysNames with weekday names.
 * Otherwise it shows the prayer given by the "salat" extra and fills daysNames with the five
 * prayer names. The options menu is built from daysNames, and a selected item's id maps back to a
 * weekday or a prayer constant to replace the shown text.
 */
package com.garlelor.praytimes;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.garlelor.praytimes.utils.PrayTime;

import java.util.Calendar;

public class Duaa extends Activity {

    private int type;

    private TextView duaaText;
    private TextView duaaTitle;
    private String[] daysNames;
    private int wDay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(MyApp.getUserSettings().getAppTheme());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.text_page);

        if(getActionBar()!=null)
            getActionBar().setDisplayHomeAsUpEnabled(true);

        Resources res = getResources();
        Calendar cal = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so wDay is 0 for Sunday through 6
        // for Saturday, matching both the dayduaa strings and the days array.
        wDay = cal.get(Calendar.DAY_OF_WEEK) - 1;
        duaaTitle = (TextView) findViewById(R.id.txt_title);
        duaaText = (TextView) findViewById(R.id.txt_content);

        type = getIntent().getIntExtra("type", 0);

        // Any type other than 1, including the default 0 when the extra is absent, takes the
        // prayer branch.
        if (type == 1) {
            // Day Duaa
            daysNames = res.getStringArray(R.array.days);
            getDayDuaa();
        } else {
            // Salat Duaa
            getSalatDuaa(getIntent().getIntExtra("salat", 0));

            // The order here must match the salat array in onOptionsItemSelected, since menu
            // position i maps to element i of that array.
            daysNames = new String[]{res.getString(R.string.fajer), res.getString(R.string.dhuhr),
                    res.getString(R.string.asr), res.getString(R.string.maghrib), res.getString(R.string.ishaa)};
        }

    }

    /**
     * Start the activity
     */
    @Override
    public void onStart() {
        super.onStart();
        if (type == 1) {
            // Day Duaa
            MyApp.gaSendScreenName("DayDuaa Screen");
        } else {
            // Salat Duaa
            MyApp.gaSendScreenName("PrayDuaa Screen");
        }
    }

    /**
     * When the activity is stopped, clear the tracked screen
     */
    @Override
    public void onStop() {
        super.onStop();
        MyApp.gaSendClearScreen();
    }

    public void getDayDuaa() {

        String duaa = "";

        Resources res = getResources();

        if (wDay == 0)
            duaa = res.getString(R.string.dayduaa0);
        else if (wDay == 1)
            duaa = res.getString(R.string.dayduaa1);
        else if (wDay == 2)
            duaa = res.getString(R.string.dayduaa2);
        else if (wDay == 3)
            duaa = res.getString(R.string.dayduaa3);
        else if (wDay == 4)
            duaa = res.getString(R.string.dayduaa4);
        else if (wDay == 5)
            duaa = res.getString(R.string.dayduaa5);
        else if (wDay == 6)
            duaa = res.getString(R.string.dayduaa6);

        // daysNames must already hold the weekday names, which onCreate sets before calling this
        // method.
        duaaTitle.setText(String.format("%s %s", res.getString(R.string.today_duaa), daysNames[wDay]));
        duaaText.setText(duaa);
    }

    public void getSalatDuaa(int duaaType) {

        String duaa = "";
        String title = "";

        Resources res = getResources();

        // A value matching none of the five prayer constants leaves both strings empty, so only
        // the title label is shown.
        if (duaaType == PrayTime.fajr) {
            duaa = res.getString(R.string.prayduaa1);
            title = res.getString(R.string.fajer);
        } else if (duaaType == PrayTime.dhuhr) {
            duaa = res.getString(R.string.prayduaa2);
            title = res.getString(R.string.dhuhr);
        } else if (duaaType == PrayTime.asr) {
            duaa = res.getString(R.string.prayduaa3);
            title = res.getString(R.string.asr);
        } else if (duaaType == PrayTime.maghrib) {
            duaa = res.getString(R.string.prayduaa4);
            title = res.getString(R.string.maghrib);
        } else if (duaaType == PrayTime.isha) {
            duaa = res.getString(R.string.prayduaa5);
            title = res.getString(R.string.ishaa);
        }

        duaaTitle.setText(String.format("%s %s", res
                .getString(R.string.duaa_of_pray), title));
        duaaText.setText(duaa);
        duaaText.refreshDrawableState();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids start at 1, one above the array index; onOptionsItemSelected subtracts 1 to get
        // the index back.
        for (int i = 0; i < daysNames.length; i++)
            menu.add(0, i + 1, i, daysNames[i]).setShowAsAction(0);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home)
            finish();
        else {
            MyApp.gaSendEvent("UX", "Click", "Change Duaa");

            if (type == 1) {
                // For example, the third item has id 3 and selects wDay 2.
                wDay = item.getItemId() - 1;
                getDayDuaa();
            } else {
                int[] salat = new int[]{PrayTime.fajr, PrayTime.dhuhr, PrayTime.asr, PrayTime.maghrib, PrayTime.isha};
                getSalatDuaa(salat[item.getItemId() - 1]);
            }

        }
        return true;
    }
}
