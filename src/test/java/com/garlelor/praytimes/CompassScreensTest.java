/*
 * Robolectric tests of the direction, mosque and setup screens. A shared English setup in
 * Bahrain's zone, fake accelerometer and magnetometer sensors and an inline AsyncTask executor let
 * each activity be built and fed sensor events and location updates. Each activity is then checked
 * through its views, menus and started intents. Place lookups go through the TestGeocoder shadow,
 * which tests fill before a lookup, and turn angles are read back from the views' RotateAnimation.
 */
package com.garlelor.praytimes;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ListView;
import android.widget.TextView;

import com.garlelor.praytimes.utils.Direction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestGeocoder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompassScreensTest {

    private ShadowSensorManager sensors;
    private Sensor accelerometer, magnetometer;

    @Before
    public void setUp() {
        AppTestSupport.setUp("en");
        // Running AsyncTask bodies on the calling thread makes background work finish before the
        // next line, so assertions see its result without waiting.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Both sensors are added to the shadow manager so the screens can find and register them;
        // Qiblah still has no orientation sensor until its test adds one.
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A device lying flat with its top towards the east: heading 90 degrees. */
    private void faceEast() {
        // Gravity along +z means the device lies flat. The cross product of this field and gravity
        // points along the device's y axis, so east is towards the top edge and the azimuth is 90.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.81f}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[]{-20, 0, -40}).build());
    }

    private static float toDegrees(View view) throws Exception {
        Animation a = view.getAnimation();
        // mToDegrees is a private field of RotateAnimation, read by reflection to get the angle
        // the view was last turned to.
        Field to = RotateAnimation.class.getDeclaredField("mToDegrees");
        to.setAccessible(true);
        return to.getFloat(a);
    }

    @Test
    public void bearingAndDistanceOfKnownPlaces() {
        Direction d = new Direction();
        // London to the Kaaba: about 119 degrees from north, 4790 km
        double london = 360 - d.getDirection(51.5074, -0.1278, Direction.KABA)[0];
        assertEquals(119, london, 1);
        assertEquals(4790, d.getDistance(51.5074, -0.1278, Direction.KABA), 15);
        // Karbala to Najaf: south, about 70 km
        assertEquals(180, 360 - d.getDirection(32.6163, 44.0323, Direction.NAJAF)[0], 25);
        assertEquals(70, d.getDistance(32.6163, 44.0323, Direction.NAJAF), 10);
    }

    @Test
    public void qiblaShowsDirectionTurnsWithTheSensorsAndUpdatesLocation() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // setup() runs create, start and resume, so the sensors are registered and the saved city
        // is shown before the first assertions.
        ActivityController<Qibla> controller = Robolectric.buildActivity(Qibla.class).setup();
        Qibla qibla = controller.get();
        assertEquals("Tubli - Bahrain", text(qibla, R.id.txtCityName));
        // The expected text comes from the same calculation for the shown city's coordinates,
        // rounded up with Math.ceil, so 246.3 would read 247.
        double bearing = 360 - new Direction().getDirection(26.16, 50.56, Direction.KABA)[0];
        assertEquals(246.5, bearing, 1);
        assertEquals("Direction of the Kaaba " + (int) Math.ceil(bearing) + " degrees from north", text(qibla, R.id.txtDirction));
        assertTrue(text(qibla, R.id.txtDistnace).matches("Distance to the Kaaba 1[23]\\d\\d km"));

        faceEast();
        // A heading of 90 turns the dial to -90, which cancels the device's turn.
        assertEquals(-90, toDegrees(qibla.findViewById(R.id.main_image_dial)), 0.5);
        double[] dir = new Direction().getDirection(26.16, 50.56, Direction.KABA);
        // The direction arrow is offset by the same heading: its angle is getDirection's index 1
        // minus 90.
        assertEquals(dir[1] - 90, toDegrees(qibla.findViewById(R.id.main_image_direction)), 0.5);
        // Pausing must unregister the sensor listeners and resuming must register them again.
        controller.pause();
        assertTrue(sensors.getListeners().isEmpty());
        controller.resume();
        assertFalse(sensors.getListeners().isEmpty());

        RoboMenu menu = new RoboMenu(qibla);
        qibla.onCreateOptionsMenu(menu);
        // Six menu items are shown with the default branch; after setIslamicReligon("1") the
        // rebuilt menu has three.
        assertEquals(6, menu.size());
        shadowOf(qibla).clickMenuItem(R.id.menu_compass_3);
        assertTrue(text(qibla, R.id.txtDirction).startsWith("Direction of Imam Ali (Najaf) "));

        TestGeocoder.place("Haram", "Madina", "Saudi Arabia", 24.467, 39.611);
        LocationManager lm = (LocationManager) qibla.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        // The menu item starts a location request. The simulated GPS location and the looper idle
        // deliver it and the geocoder lookup, which renames the city and shortens the distance.
        shadowOf(qibla).clickMenuItem(R.id.menu_update_location);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(24.467);
        fix.setLongitude(39.611);
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Madina-Saudi Arabia", text(qibla, R.id.txtCityName));
        assertTrue(text(qibla, R.id.txtDistnace).matches("Distance to the Kaaba 3\\d\\d km"));

        MyApp.getUserSettings().setIslamicReligon("1");
        menu = new RoboMenu(qibla);
        qibla.onCreateOptionsMenu(menu);
        assertEquals(3, menu.size());
    }

    @Test
    public void qiblahTurnsItsCompassViewOrClosesWithoutSensor() {
        Qiblah closed = Robolectric.buildActivity(Qiblah.class).setup().get();
        // Without an orientation sensor, Qiblah shows a toast and finishes during setup.
        assertTrue(closed.isFinishing());
        assertEquals("problem with sensor", ShadowToast.getTextOfLatestToast());

        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        sensors.addSensor(orientation);
        Qiblah qiblah = Robolectric.buildActivity(Qiblah.class).setup().get();
        assertFalse(qiblah.isFinishing());
        assertTrue(text(qiblah, R.id.txtDirction).startsWith("Direction of the Kaaba "));
        shadowOf(qiblah).clickMenuItem(R.id.menu_compass_2);
        assertTrue(text(qiblah, R.id.txtDirction).startsWith("Direction of the Prophet's Mosque (Madina) "));
        // An orientation event is sent, then the compass view is laid out and drawn into a bitmap.
        // A non-transparent centre pixel shows that something was drawn.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[]{90, 0, 0}).build());
        View view = qiblah.findViewById(R.id.mycompassview);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        view.layout(0, 0, 300, 300);
        view.draw(new Canvas(bitmap));
        assertTrue(bitmap.getPixel(150, 150) != 0);
    }

    @Test
    public void compassScreenFindsTheCityAndTurnsItsPointer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Compass compass = Robolectric.buildActivity(Compass.class).setup().get();
        assertTrue(text(compass, R.id.txtDirction).startsWith("Direction of the Kaaba "));
        faceEast();
        assertEquals(-90, toDegrees(compass.findViewById(R.id.pointer)), 0.5);
        shadowOf(compass).clickMenuItem(R.id.menu_compass_2);
        assertTrue(text(compass, R.id.txtDistnace).startsWith("Distance to the Prophet's Mosque (Madina) "));

        TestGeocoder.place("Corniche", "Dammam", "Saudi Arabia", 26.43, 50.10);
        LocationManager lm = (LocationManager) compass.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        // findCity is called with null here. The simulated location and the looper idle then let
        // it store the geocoded name in the user settings.
        compass.findCity(null);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(26.43);
        fix.setLongitude(50.10);
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Dammam-Saudi Arabia", MyApp.getUserSettings().getCityName());
    }

    @Test
    public void nearbyMosquesListedWithDistancesAndOpenTheMap() {
        // The two mosques placed in the geocoder shadow are the rows the list is expected to show.
        AppTestSupport.prefs().edit().putString("loc_city", "Manama - Bahrain").commit();
        TestGeocoder.place("Al Fateh Mosque", "Manama", "Bahrain", 26.1650, 50.5600);
        TestGeocoder.place("Al Noor Mosque", "Manama", "Bahrain", 26.1600, 50.5602);
        NearbyMosque activity = Robolectric.buildActivity(NearbyMosque.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.list_mosques);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Al Fateh Mosque", ((TextView) first.findViewById(R.id.name_cell)).getText().toString());
        // The distance is printed in metres. Clicking the row starts a geo: view intent whose
        // coordinates print as doubles, so 50.5600 becomes 50.56.
        assertEquals("555 m", ((TextView) first.findViewById(R.id.dist_cell)).getText().toString());
        list.performItemClick(first, 0, 0);
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:26.165,50.56", map.getDataString());
    }

    @Test
    public void setupPagesAndFirstRunStart() {
        Setup setup = Robolectric.buildActivity(Setup.class).setup().get();
        ViewPager pager = setup.findViewById(R.id.pager);
        // There are four setup pages. Back is disabled on the first and Next on the last, and both
        // are enabled in between.
        assertEquals(4, pager.getAdapter().getCount());
        assertFalse(setup.findViewById(R.id.btnBack).isEnabled());
        assertEquals("Language", ((TextView) pager.getChildAt(0).findViewById(R.id.prefTitle)).getText().toString());
        for (int i = 0; i < 3; i++)
            setup.findViewById(R.id.btnNext).performClick();
        assertEquals(3, pager.getCurrentItem());
        assertFalse(setup.findViewById(R.id.btnNext).isEnabled());
        setup.findViewById(R.id.btnBack).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(setup.findViewById(R.id.btnNext).isEnabled() && setup.findViewById(R.id.btnBack).isEnabled());
        // A second Setup starts again at page 0, so one Next moves it to page 1.
        Setup again = Robolectric.buildActivity(Setup.class).setup().get();
        again.findViewById(R.id.btnNext).performClick();
        assertEquals(1, ((ViewPager) again.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(again.findViewById(R.id.btnNext).isEnabled());

        // FirstRun must stay open after setup.
        Activity firstRun = Robolectric.buildActivity(FirstRun.class).setup().get();
        assertFalse(firstRun.isFinishing());
    }
}
