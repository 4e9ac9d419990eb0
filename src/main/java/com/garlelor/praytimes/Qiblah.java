/*
 * Shows the direction and distance from the user's saved location to one of five destinations, and
 * turns a compass view with the device heading. onCreate applies the saved theme and language,
 * fills the texts for the KABA destination, then registers for orientation events. getDirction and
 * onSensorChanged share dir and currentIcon: each menu choice recomputes them, and each sensor
 * event passes the heading and the bearing offset to the compass view.
 */
package com.garlelor.praytimes;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.garlelor.praytimes.utils.Direction;
import com.garlelor.praytimes.utils.LocationUtils;

import java.util.List;
import java.util.Locale;

// Class to show compass view and direction
public class Qiblah extends Activity implements SensorEventListener {

	/**
	 * Static, so all instances share it; the listener is registered in onCreate and removed in
	 * onDestroy only when sensorRunning is set.
	 */
	private static SensorManager mySensorManager;
	private boolean sensorRunning;
    private LocationUtils locUtils;
	private MyCompassView myCompassView;
	private TextView txtCity;
	private TextView txtDirction;
	private TextView txtDistnace;
	/**
	 * Index 0 feeds the shown direction text and index 1 is the bearing subtracted from the
	 * heading; it stays {0, 0} until getDirction fills it.
	 */
	private double[] dir = { 0, 0 };
	/**
	 * Indexed by the destination code c, as is the dirction_cites array, so the order must follow
	 * the Direction code values.
	 */
	private int[] compassIcons = { R.drawable.compasskaba, R.drawable.compasshuss,
			R.drawable.compassali, R.drawable.compassreda, R.drawable.compassnabi };
	/**
	 * Holds a drawable resource id taken from compassIcons, not an index.
	 */
	private int currentIcon = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Set before any view is inflated so the chosen theme applies to the layout.
        setTheme(MyApp.getUserSettings().getAppTheme());
		super.onCreate(savedInstanceState);
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		Resources res = getResources();
		// The user's language is pushed into the resources before setContentView, so the layout's
		// strings come out in that language.
		Locale locale = new Locale(MyApp.getUserSettings().getLanguage());
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		res.updateConfiguration(config, res.getDisplayMetrics());
		setContentView(R.layout.qiblah);

        // location helper used to update the current city
        locUtils = new LocationUtils(this);

		txtCity = (TextView) findViewById(R.id.txtCityName);
		txtDirction = (TextView) findViewById(R.id.txtDirction);
		txtDistnace = (TextView) findViewById(R.id.txtDistnace);
		txtCity.setText(MyApp.getUserSettings().getCityName());
		// Runs after the text views are found and before the sensor is registered, so dir and
		// currentIcon are set before the first heading arrives.
		getDirction(Direction.KABA);
		// setup the MyCompassView.
		myCompassView = (MyCompassView) findViewById(R.id.mycompassview);
		// get a reference to a SensorManager
		mySensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// get a list of all the sensors
		List<Sensor> sensors = mySensorManager
				.getSensorList(Sensor.TYPE_ORIENTATION);
		// if we have some sensors
		if (sensors.size() > 0) {
			// register our sensor listener
			mySensorManager.registerListener(this,
					sensors.get(0),
					SensorManager.SENSOR_DELAY_FASTEST);
			sensorRunning = true;
		} else {
			Toast.makeText(this, "problem with sensor", Toast.LENGTH_LONG)
					.show();
			sensorRunning = false;
			// With no orientation sensor the screen closes; sensorRunning stays false so onDestroy
			// does not unregister.
			finish();
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		MyApp.gaSendScreenName("Compass Screen");
	}

	@Override
	public void onStop() {
		super.onStop();
		MyApp.gaSendClearScreen();
	}

	/**
	 * c must be a valid index into compassIcons and the city names, otherwise the array access
	 * throws.
	 */
	public void getDirction(double lat, double lng, int c) {
		currentIcon = compassIcons[c];
		Direction d = new Direction();
		dir = d.getDirection(lat, lng, c);
		// The bearing is truncated and shown as 360 minus it, e.g. dir[0] = 45.7 gives 45 and the
		// text shows 315.
		int deg360 = 360 - (int) dir[0];
		int distance = d.getDistance(lat, lng, c);
		String cites[] = this.getResources().getStringArray(
				R.array.dirction_cites);
		txtDirction.setText(String.format("%s %s %s %s",
				this.getResources().getString(R.string.dirction), cites[c],
				deg360, this.getResources().getString(R.string.fromnorth)));
		txtDistnace.setText(String.format("%s %s %s %s", this.getResources()
				.getString(R.string.distance), cites[c], distance, this
				.getResources().getString(R.string.km)));
	}

	/**
	 * Uses the coordinates saved in user settings rather than a fresh fix.
	 */
	public void getDirction(int c) {
		getDirction(MyApp.getUserSettings().getLocationLat(), MyApp
				.getUserSettings().getLocationLong(), c);
	}

	/**
	 * The second argument is not wrapped into 0..360: with dir[1] = 120 a heading of 30 gives 90,
	 * while a heading of 200 gives -80.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		// angle between the magnetic north direction
		// 0=North, 90=East, 180=South, 270=West
		double heading = event.values[0];
		// set the compass direction (in degrees)
		myCompassView.updateDirection((float) heading, (float) (dir[1] - heading),
				currentIcon);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// not used
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// unregister the sensor listener
		if (sensorRunning)
			mySensorManager.unregisterListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.compass, menu);
		return true;
	}

	/**
	 * Each destination item logs an event and recomputes the texts, icon and bearing; every item,
	 * handled or not, returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_compass_1:
            MyApp.gaSendEvent("Location", "Click", "Qibla");
			getDirction(Direction.KABA);
			break;
		case R.id.menu_compass_2:
            MyApp.gaSendEvent("Location", "Click", "Masjid Nabi");
			getDirction(Direction.MADINA);
			break;
		case R.id.menu_compass_3:
            MyApp.gaSendEvent("Location", "Click", "Imam Ali");
			getDirction(Direction.NAJAF);
			break;
		case R.id.menu_compass_4:
            MyApp.gaSendEvent("Location", "Click", "Imam Hussain");
			getDirction(Direction.KARBALA);
			break;
		case R.id.menu_compass_5:
            MyApp.gaSendEvent("Location", "Click", "Imam Redha");
			getDirction(Direction.MASHHAD);
			break;
        case R.id.menu_update_location:
            MyApp.gaSendEvent("Location", "Click", "Update Location");
            // On success, the city and coordinates are read back from user settings, and the
            // destination resets to KABA even if another was chosen.
            locUtils.requestLocation(LocationUtils.NETWORK, true, new LocationUtils.LocationHandler() {
                @Override
                public void onSuccess(LocationUtils.LocationInfo locationInfo) {
                    // refresh the city name and the direction
                    txtCity.setText(MyApp.getUserSettings().getCityName());
                    getDirction(Direction.KABA);
                }
            });
            break;
		}
		return true;
	}

}
