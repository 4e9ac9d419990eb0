/*
 * Compass screen that points from the stored location toward a chosen site. onCreate applies theme
 * and language, finds the views, computes direction and distance to the Kaaba, and registers a
 * compass listener. Each new heading rotates the dial against the heading and turns a pointer
 * toward the site. The compass is started in onStart and onResume and stopped in onPause and
 * onStop. The menu picks another site, with a separate menu for Shia users, or refreshes the
 * location from the network.
 */
package com.garlelor.praytimes;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlelor.praytimes.utils.Compass;
import com.garlelor.praytimes.utils.Direction;
import com.garlelor.praytimes.utils.LocationUtils;

import java.util.Locale;

public class Qibla extends Activity {
    /**
     * Holds the two values returned by Direction.getDirection: index 0 is shown as text in degrees
     * and index 1 sets the pointer angle. It is {0, 0} until getDirection runs, which onCreate
     * does before the compass is started.
     */
    private double[] direction = new double[]{0, 0};
    /**
     * Last end angles of the dial and pointer animations; each new animation starts from these, so
     * the views turn on from where they stopped.
     */
    private float currentAzimuth, currentDirectionAzimuth;
    private Compass compass;
    private ImageView arrowView, directionView;
    private TextView txtDirection, txtDistance, txtCity;
    private LocationUtils locUtils;

    public void onCreate(Bundle savedInstanceState) {
        // Here the theme is set before super.onCreate, so it applies to the first inflation.
        this.setTheme(MyApp.getUserSettings().getAppTheme());
        super.onCreate(savedInstanceState);

        if(getActionBar() != null) getActionBar().setDisplayHomeAsUpEnabled(true);

        Resources resources = getResources();

        Locale locale = new Locale(MyApp.getUserSettings().getLanguage());
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        setContentView(R.layout.qibla);

        locUtils = new LocationUtils(this);

        txtCity = findViewById(R.id.txtCityName);
        txtDirection = findViewById(R.id.txtDirction);
        txtDistance = findViewById(R.id.txtDistnace);
        txtCity.setText(MyApp.getUserSettings().getCityName());

        arrowView = findViewById(R.id.main_image_dial);
        directionView = findViewById(R.id.main_image_direction);

        // Needs the text and image views found above, since getDirection writes to them, and sets
        // direction before any compass heading arrives.
        getDirection(Direction.KABA);

        compass = new Compass(this);
        Compass.CompassListener cl = new Compass.CompassListener() {
            @Override
            public void onNewAzimuth(float azimuth) {
                adjustArrow(azimuth);
            }
        };
        compass.setListener(cl);
    }

    @Override
    protected void onStart() {
        super.onStart();
        MyApp.gaSendScreenName("Compass Screen");
        // start is also called in onResume, so a normal launch calls it twice in a row.
        compass.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        compass.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        compass.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        MyApp.gaSendClearScreen();
        compass.stop();
    }

    private void adjustArrow(float azimuth) {
        // Turns the dial from minus the previous heading to minus the new one around its center,
        // so the dial's north stays at true north; a heading of 90 rotates it to -90. Fill-after
        // keeps the dial at the end angle once the 600 ms animation ends.
        RotateAnimation ra = new RotateAnimation(-currentAzimuth, -azimuth, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        currentAzimuth = azimuth;
        ra.setDuration(600);
        ra.setRepeatCount(0);
        ra.setFillAfter(true);
        arrowView.startAnimation(ra);

        // The pointer angle is the site value minus the heading. For example, 250 - 90 = 160, so
        // the pointer is rotated to 160.
        float dr = (float) direction[1] - azimuth;

        // Animates the pointer from its last angle to dr over 400 ms; like the dial, it keeps its
        // final angle.
        RotateAnimation rad = new RotateAnimation(currentDirectionAzimuth, dr, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        currentDirectionAzimuth = dr;
        rad.setDuration(400);
        rad.setRepeatCount(0);
        rad.setFillAfter(true);
        directionView.startAnimation(rad);
    }

    public void getDirection(double lat, double lng, int directionId) {
        // icons indexed by direction id
        int directionIcon = (new int[]{R.drawable.cp_icon_kaba, R.drawable.cp_icon_hussain, R.drawable.cp_icon_ali,
                R.drawable.cp_icon_reda, R.drawable.cp_icon_nabi})[directionId];

        // The direction id indexes both this icon array and the dirction_cites array, so the
        // Direction constants must match the positions kaba, hussain, ali, reda, nabi; an id
        // outside 0 to 4 throws.
        directionView.setImageResource(directionIcon);

        Direction directionCalc = new Direction();
        direction = directionCalc.getDirection(lat, lng, directionId);
        // The shown angle is 360 minus the truncated value, not a rounded one: 45.7 becomes 45, so
        // 315 is shown.
        int giblaDirction = 360 - (int) direction[0];
        int distance = directionCalc.getDistance(lat, lng, directionId);
        String[] cites = getResources().getStringArray(R.array.dirction_cites);
        txtDirection.setText(String.format("%s %s %s %s", getResources().getString(R.string.dirction), cites[directionId], giblaDirction, getResources().getString(R.string.fromnorth)));

        txtDistance.setText(String.format("%s %s %s %s", getResources().getString(R.string.distance), cites[directionId], distance, getResources().getString(R.string.km)));
    }

    public void getDirection(int directionId) {
        // Uses the latitude and longitude saved in settings.
        getDirection(MyApp.getUserSettings().getLocationLat(), MyApp.getUserSettings().getLocationLong(), directionId);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (MyApp.getUserSettings().isShia()) {
            getMenuInflater().inflate(R.menu.compass, menu);
        } else {
            getMenuInflater().inflate(R.menu.qibla_sunna, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                break;

            case R.id.menu_update_location:
                MyApp.gaSendEvent("Location", "Click", "Update Location");
                // Asks the network provider for the location. On success the city text is read
                // back from settings and the direction is recomputed for the Kaaba, so a site
                // chosen earlier is replaced.
                locUtils.requestLocation(LocationUtils.NETWORK, true, new LocationUtils.LocationHandler() {
                    @Override
                    public void onSuccess(LocationUtils.LocationInfo location) {
                        txtCity.setText(MyApp.getUserSettings().getCityName());
                        getDirection(Direction.KABA);
                    }
                });
                break;

            case R.id.menu_compass_1:
                MyApp.gaSendEvent("Location", "Click", "Qibla");
                getDirection(Direction.KABA);
                break;

            case R.id.menu_compass_2:
                MyApp.gaSendEvent("Location", "Click", "Masjid Nabi");
                getDirection(Direction.MADINA);
                break;

            case R.id.menu_compass_3:
                MyApp.gaSendEvent("Location", "Click", "Imam Ali");
                getDirection(Direction.NAJAF);
                break;

            case R.id.menu_compass_4:
                MyApp.gaSendEvent("Location", "Click", "Imam Hussain");
                getDirection(Direction.KARBALA);
                break;

            case R.id.menu_compass_5:
                MyApp.gaSendEvent("Location", "Click", "Imam Redha");
                getDirection(Direction.MASHHAD);
                break;

            default:
                break;
        }
        // Returns true for every item, including ids that match no case.
        return true;
    }
}
