/*
 * Shows a compass whose dial turns with the device heading, and a second needle that points toward
 * a chosen site, with text giving that site's bearing and distance from the saved location.
 * onCreate applies the theme and language, finds the views and sensors, then selects the first
 * site. onResume and onPause register and drop the accelerometer and magnetometer listeners. Each
 * sensor event stores the latest reading of its sensor; once both exist, the heading is derived
 * and both needles are animated from their previous angle. Menu items switch the site, which
 * refreshes the icon, the texts and the bearing the needle uses.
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
import android.view.MenuItem;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlelor.praytimes.utils.Direction;
import com.garlelor.praytimes.utils.LocationUtils;

import java.util.Locale;

public class Compass extends Activity implements SensorEventListener {

	private Sensor mAccelerometer;
	private Sensor mMagnetometer;
	private SensorManager mSensorManager;

	private ImageView mPointer;
	private ImageView mDirctionPointer;
	private ImageView mDirctionLogo;

	private TextView txtCity;
	private TextView txtDirction;
	private TextView txtDistnace;

	private LocationUtils locUtils;

	/**
	 * Indexed by the site constant passed to getDirction, so the order must match the site
	 * constants and the dirction_cites string array.
	 */
	private int[] siteIcons = { R.drawable.compasskaba, R.drawable.compasshuss,
			R.drawable.compassali, R.drawable.compassreda, R.drawable.compassnabi };

	/**
	 * Result of Direction.getDirection for the current site. Index 0 feeds the bearing text, and
	 * index 1 is the bearing the site needle is turned to, which is read on every sensor event.
	 */
	private double[] dir = { 0, 0 };

	private float[] mLastAccelerometer = new float[3];
	private float[] mLastMagnetometer = new float[3];
	/**
	 * Both flags must be true before a rotation matrix can be built, since it needs one reading
	 * from each sensor.
	 */
	private boolean mLastAccelerometerSet = false;
	private boolean mLastMagnetometerSet = false;

	private float[] mR = new float[9];
	private float[] mOrientation = new float[3];
	/**
	 * Last angle each image was rotated to. It is kept so the next animation starts where the
	 * previous one ended instead of jumping from zero.
	 */
	private float mCurrentDegree = 0f;
	private float mCurrentLocationDegree = 0f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the theme is in place when the window and views are built.
		setTheme(MyApp.getUserSettings().getAppTheme());
		super.onCreate(savedInstanceState);

		if(getActionBar()!=null)
			getActionBar().setDisplayHomeAsUpEnabled(true);

		Resources resources = getResources();
		Locale locale = new Locale(MyApp.getUserSettings().getLanguage());
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		// Applies the user's chosen language to resources before setContentView, so the layout and
		// the strings read later use it.
		resources.updateConfiguration(config,
				resources.getDisplayMetrics());

		setContentView(R.layout.compass);
		locUtils = new LocationUtils(this);

		txtCity = (TextView) findViewById(R.id.txtCityName);
		txtDirction = (TextView) findViewById(R.id.txtDirction);
		txtDistnace = (TextView) findViewById(R.id.txtDistnace);

		txtCity.setText(MyApp.getUserSettings().getCityName());

		mPointer = (ImageView) findViewById(R.id.pointer);
		mDirctionPointer = (ImageView) findViewById(R.id.dirction);
		mDirctionLogo = (ImageView) findViewById(R.id.dirctionLogo);
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mAccelerometer = mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mMagnetometer = mSensorManager
				.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		// Runs last because it writes to the logo and text views found above.
		getDirction(Direction.KABA);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listening only between onResume and onPause keeps the sensors off while the screen is
		// hidden.
		mSensorManager.registerListener(this, mAccelerometer,
				SensorManager.SENSOR_DELAY_GAME);
		mSensorManager.registerListener(this, mMagnetometer,
				SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mSensorManager.unregisterListener(this, mAccelerometer);
		mSensorManager.unregisterListener(this, mMagnetometer);
	}

	/**
	 * Start the activity
	 */
	@Override
	public void onStart() {
		super.onStart();
		MyApp.gaSendScreenName("Compass Screen");
	}

	/**
	 * When the activity is stopped, clear the tracked screen
	 */
	@Override
	public void onStop() {
		super.onStop();
		MyApp.gaSendClearScreen();
	}

	/**
	 * When the sensor values change, record the new status and update the
	 * display.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {

		if (event.sensor == mAccelerometer) {
			System.arraycopy(event.values, 0, mLastAccelerometer, 0,
					event.values.length);
			mLastAccelerometerSet = true;
		} else if (event.sensor == mMagnetometer) {
			System.arraycopy(event.values, 0, mLastMagnetometer, 0,
					event.values.length);
			mLastMagnetometerSet = true;
		}
		// Nothing is drawn until each sensor has reported at least once.
		if (mLastAccelerometerSet && mLastMagnetometerSet) {
			SensorManager.getRotationMatrix(mR, null, mLastAccelerometer,
					mLastMagnetometer);
			SensorManager.getOrientation(mR, mOrientation);
			// getOrientation gives the azimuth in radians within -pi..pi. Adding 360 to the
			// degrees and taking the remainder maps it to 0..360, so -90 becomes 270.
			float azimuthInDegress = (float) (Math
					.toDegrees(mOrientation[0]) + 360) % 360;
			// The dial turns by the negative heading, so its north mark keeps pointing at magnetic
			// north as the device rotates.
			final RotateAnimation ra = makeRotateAnimation(mCurrentDegree,
					-azimuthInDegress);
			mPointer.startAnimation(ra);

			// Site bearing relative to the device: with a site bearing of 120 and a heading of 30,
			// the needle is turned 90 degrees.
			float siteDirection = (float) dir[1] - azimuthInDegress;
			final RotateAnimation rad = makeRotateAnimation(
					mCurrentLocationDegree, siteDirection);
			mDirctionPointer.startAnimation(rad);
			mCurrentLocationDegree = siteDirection;

			mCurrentDegree = -azimuthInDegress;
		}
	}

	// create and set common stuff for RotateAnimation
	private RotateAnimation makeRotateAnimation(float from, float to) {
		// Pivots at the centre of the image. setFillAfter keeps the end angle after the 250 ms
		// run; without it the image would return to its unrotated state.
		RotateAnimation rotateAnimation = new RotateAnimation(from, to,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(250);
		rotateAnimation.setFillAfter(true);
		return rotateAnimation;
	}

	// On Accuracy change
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void findCity(View view) {
		locUtils.requestLocation(LocationUtils.NETWORK, true,
				new LocationUtils.LocationHandler() {
					@Override
					public void onSuccess(LocationUtils.LocationInfo locInfo) {
					}
				});
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.compass, menu);
		return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
    	
	    switch (item.getItemId()) {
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
	    case android.R.id.home:
	        finish();
	        break;
    	}
        return true;
    }

	/**
	 * dirction indexes both siteIcons and the cities array, so it must be a valid index for each.
	 * The bearing text shows 360 minus the whole part of dir[0].
	 */
	private void getDirction(double myLat, double myLong, int dirction) {
		mDirctionLogo.setImageResource(siteIcons[dirction]);

		Direction directionHelper = new Direction();
		dir = directionHelper.getDirection(myLat, myLong, dirction);
		int angle = 360 - (int) dir[0];

		int distance = directionHelper.getDistance(myLat, myLong, dirction);

		Resources res = getResources();
		String[] cities = res.getStringArray(R.array.dirction_cites);
		txtDirction.setText(getResources().getString(R.string.dirction) + " "
				+ cities[dirction] + " " + angle + getResources().getString(R.string.fromnorth));
		txtDistnace.setText(getResources().getString(R.string.distance) + " "
				+ cities[dirction] + " " + distance + getResources().getString(R.string.km));
	}

	/**
	 * Uses the latitude and longitude saved in user settings rather than a live fix.
	 */
	private void getDirction(int dirction) {
		getDirction(MyApp.getUserSettings().getLocationLat(),
				MyApp.getUserSettings().getLocationLong(), dirction);
	}

}
