/*
 * Shows a text page titled with the app name, a version label and MyApp's version string, with the
 * about text below. The home button closes it, and while visible it reports its screen name and
 * clears it on stop.
 */
package com.garlelor.praytimes;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * Shows the about text with the app's name and version.
 */
public class About extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView, or the layout is
        // inflated with the default theme.
        setTheme(MyApp.getUserSettings().getAppTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_page);
        if (getActionBar() != null)
            getActionBar().setDisplayHomeAsUpEnabled(true);

        ((TextView) findViewById(R.id.txt_title)).setText(String.format("%s %s %s",
                getResources().getString(R.string.app_name), getResources().getString(R.string.app_ver),
                MyApp.getAppVersion()));
        ((TextView) findViewById(R.id.txt_content)).setText(R.string.about_text);
    }

    @Override
    public void onStart() {
        super.onStart();
        MyApp.forceRTLIfSupported(this);
        MyApp.gaSendScreenName("About Screen");
    }

    @Override
    public void onStop() {
        super.onStop();
        MyApp.gaSendClearScreen();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return true;
    }
}
