/*
 * Drives the Preferences settings screen the way a user would. It opens the activity, finds
 * preferences in the fragment attached to android.R.id.content, clicks rows of its ListView and
 * items of the dialogs they open, then checks summaries, enabled states, stored user settings,
 * scheduled alarms, started activities and widget views. AsyncTasks run inline through the
 * executor override in setUp, and idle drains the main looper after each tap, so every assertion
 * sees finished work. City lookups go through TestGeocoder, and the location tests register their
 * places before opening the screen.
 */
package com.garlelor.praytimes;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.Preference;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garlelor.praytimes.widgets.PrayerWidgetProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static com.garlelor.praytimes.AppTestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestGeocoder.class)
public class PreferencesTest {

    /**
     * Kept so a test can drive the later lifecycle steps (pause, stop, destroy) after open.
     */
    private ActivityController<Preferences> controller;
    private Preferences activity;

    @Before
    public void setUp() {
        AppTestSupport.setUp("en");
        // AsyncTasks started by the screen run their body on the calling thread, so what they post
        // is already queued when idle runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void open() {
        // setup() runs create, start, resume and the first layout, so the preference list exists
        // before any lookup or tap.
        controller = Robolectric.buildActivity(Preferences.class).setup();
        activity = controller.get();
    }

    private Preference pref(String key) {
        // This assumes the settings fragment is the one attached to android.R.id.content; the cast
        // requires that fragment type.
        Preference p = ((Preferences.MyPreferenceFragment) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference(key);
        // The key is the failure message, so a missing preference names itself.
        assertNotNull(key, p);
        return p;
    }

    /** Taps the preference in the list, as a user does. */
    private void tap(String key) {
        Preference p = pref(key);
        ListView list = activity.findViewById(android.R.id.list);
        // Matches the adapter's items by identity rather than by position, so it finds the row
        // wherever categories or other rows put it.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == p) {
                // The click goes to a freshly inflated row view at that position, through the
                // list's normal item-click path; position and id are both i.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                // Drains what the click posted, such as a dialog being shown or a summary update.
                idle();
                return;
            }
        // Reached when the preference is not one of this list's rows.
        throw new AssertionError(key + " not listed");
    }

    /** Taps a list preference and picks the entry at index. */
    private void choose(String key, int index) {
        tap(key);
        // This relies on the list preference's choice dialog being the most recently created alert
        // dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void listsSummariesAndAppliesChanges() {
        // Raw stored values written before the screen opens. The test expects "1" to show as
        // "Sunni" and "-1" to show as "One day earlier".
        prefs().edit().putString("religon", "1").putString("fix_hday", "-1").commit();
        open();
        // pref asserts that each key resolves, so this loop fails on the first key the screen
        // lacks.
        for (String key : new String[]{"religon", "calc_method", "fajer_angle", "magrib_angle", "ishaa_angle", "sel_city",
                "loc_lat", "loc_long", "show_notifi", "azan_sound", "night_method", "event_notifications",
                "event_before_day", "event_noti_time", "fix_hday", "theme", "app_lang", "play_vibrator", "about",
                "ignore_battery_optimization", "show_imsak", "show_midnight", "time_24hrs", "anglebased", "melad_wafat",
                "azan_sound_level"})
            pref(key);
        assertEquals("Sunni", pref("religon").getSummary());
        assertEquals("One day earlier", pref("fix_hday").getSummary());
        // No city is stored, so the test expects this summary and the latitude summary from the
        // defaults.
        assertEquals("Tubli - Bahrain", pref("sel_city").getSummary());
        assertEquals("26.16", pref("loc_lat").getSummary());
        // Under the default method the angle fields start disabled; only method index 8 enables
        // them, as below.
        assertFalse(pref("fajer_angle").isEnabled());

        // Method index 8 is stored as 8 and enables all three angle fields; choosing index 3
        // afterwards disables them again.
        choose("calc_method", 8);
        assertEquals("Custom angles", pref("calc_method").getSummary());
        assertEquals(8, MyApp.getUserSettings().getCalcMethod());
        assertTrue(pref("fajer_angle").isEnabled() && pref("magrib_angle").isEnabled() && pref("ishaa_angle").isEnabled());
        choose("calc_method", 3);
        assertFalse(pref("fajer_angle").isEnabled() || pref("ishaa_angle").isEnabled());

        // Entry index 4 is stored as -2. The list position is not the stored value: the stored
        // "-1" above showed as a different entry.
        choose("fix_hday", 4);
        assertEquals("Two days earlier", pref("fix_hday").getSummary());
        assertEquals(-2, MyApp.getUserSettings().getHijriFixDate());
        // Index 0 makes the user setting Shia, and with it showAsr turns false.
        choose("religon", 0);
        assertTrue(MyApp.getUserSettings().isShia());
        assertFalse(MyApp.getUserSettings().showAsr());
        choose("night_method", 2);
        assertEquals("Maghrib to sunrise", pref("night_method").getSummary());

        // The theme also recolours the status bar of the activity that is already open, not only
        // later screens.
        choose("theme", 1);
        assertEquals("Blue", pref("theme").getSummary());
        assertEquals(activity.getResources().getColor(R.color.pt_actionbar_dark_2), activity.getWindow().getStatusBarColor());

        // A language change finishes this screen and starts Preferences again.
        choose("app_lang", 0);
        assertEquals("ar", MyApp.getUserSettings().getLanguage());
        assertTrue(activity.isFinishing());
        assertEquals(Preferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationSwitchesScheduleAndCancel() {
        open();
        // The first tap turns notifications on: prayer 1's sound becomes "none" and an alarm is
        // scheduled. The second tap clears the sound to null and cancels every alarm.
        tap("show_notifi");
        assertEquals("none", MyApp.getUserSettings().getAzanSoundString(1));
        assertNotNull(shadowOf(alarms()).peekNextScheduledAlarm());
        tap("show_notifi");
        assertNull(MyApp.getUserSettings().getAzanSoundString(1));
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());

        // Event notifications schedule and cancel an alarm the same way.
        tap("event_notifications");
        assertNotNull(shadowOf(alarms()).peekNextScheduledAlarm());
        tap("event_notifications");
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
    }

    private static android.app.AlarmManager alarms() {
        return (android.app.AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void findsTheCityByName() {
        // Without this grant, tapping sel_city asks for permission instead of showing the search
        // dialog, as withoutPermissionAsksForIt checks.
        grantLocation();
        // "manama" matches two of these: "Manama Manama" and "Manama Souq Manama" both contain it.
        // "Tel Aviv Jaffa" does not.
        TestGeocoder.place("Manama", "Manama", "Bahrain", 26.2285, 50.586);
        TestGeocoder.place("Tel Aviv", "Jaffa", "Israel", 32.0853, 34.7818);
        TestGeocoder.place("Manama Souq", "Manama", "Bahrain", 26.2361, 50.5753);
        open();
        tap("sel_city");
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.txtName)).setText("manama");
        search.findViewById(R.id.btnFindCity).performClick();
        idle();
        AlertDialog matches = ShadowAlertDialog.getLatestAlertDialog();
        // Two matches bring up a choice list. Item 1 is Manama Souq, so 26.2361 and 50.5753 are
        // saved with three decimals as 26.236 and 50.575.
        assertEquals(2, matches.getListView().getCount());
        shadowOf(matches).clickOnItem(1);
        idle();

        assertEquals("Manama - Bahrain", MyApp.getUserSettings().getCityName());
        assertEquals(26.236, MyApp.getUserSettings().getLocationLat(), 0);
        assertEquals(50.575, MyApp.getUserSettings().getLocationLong(), 0);
        assertEquals("Manama - Bahrain", pref("sel_city").getSummary());
        assertEquals("26.236", pref("loc_lat").getSummary());

        tap("sel_city");
        search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.txtName)).setText("jaffa");
        search.findViewById(R.id.btnFindCity).performClick();
        idle();
        assertEquals("Jaffa - Palestine", MyApp.getUserSettings().getCityName());

        tap("sel_city");
        search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.txtName)).setText("atlantis");
        search.findViewById(R.id.btnFindCity).performClick();
        idle();
        assertEquals("The location could not be found", ShadowToast.getTextOfLatestToast());

        // With the geocoder throwing IOException, the search saves nothing and the previous city
        // stays.
        TestGeocoder.down = true;
        tap("sel_city");
        search = ShadowDialog.getLatestDialog();
        search.findViewById(R.id.btnFindCity).performClick();
        idle();
        assertEquals("Jaffa - Palestine", MyApp.getUserSettings().getCityName());
    }

    @Test
    public void findsTheCityByAFix() {
        grantLocation();
        // The reverse lookup finds this place because the fix below lies within 0.1 degree of it.
        TestGeocoder.place("Kaaba", "Makkah", "Saudi Arabia", 21.4225, 39.8262);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        open();

        tap("sel_city");
        // The GPS button waits for a fix. The simulated fix is reverse-geocoded and saved as
        // "locality-country" without spaces, unlike the "Name - Country" form of the name search.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnFindGPS).performClick();
        idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(21.42249);
        fix.setLongitude(39.82621);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        idle();
        assertEquals("Makkah-Saudi Arabia", MyApp.getUserSettings().getCityName());
        // 21.42249 is saved as 21.422.
        assertEquals(21.422, MyApp.getUserSettings().getLocationLat(), 0);
        assertEquals("Makkah-Saudi Arabia", pref("sel_city").getSummary());

        TestGeocoder.place("Masjid", "Madina", "Saudi Arabia", 24.4672, 39.6112);
        tap("sel_city");
        // The internet button also takes the next simulated fix; 39.6112 shows as 39.611 in the
        // longitude summary.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnFindInternet).performClick();
        idle();
        fix.setLatitude(24.4672);
        fix.setLongitude(39.6112);
        shadowOf(lm).simulateLocation(fix);
        idle();
        assertEquals("Madina-Saudi Arabia", MyApp.getUserSettings().getCityName());
        assertEquals("39.611", pref("loc_long").getSummary());
    }

    @Test
    public void withoutPermissionAsksForIt() {
        open();
        tap("sel_city");
        // Without the grant, the first permission requested is fine location, and no search dialog
        // stays showing.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        Dialog latest = ShadowDialog.getLatestDialog();
        assertTrue(latest == null || !latest.isShowing());
        assertEquals("Tubli - Bahrain", MyApp.getUserSettings().getCityName());
    }

    @Test
    public void opensSoundsAboutAndBatterySettings() {
        open();
        // azan_sound opens SetAzan for a result with time -1. The sound is set directly because
        // SetAzan itself does not run here; an OK result then leads to an alarm being scheduled.
        tap("azan_sound");
        Intent sounds = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SetAzan.class.getName(), sounds.getComponent().getClassName());
        assertEquals(-1, sounds.getIntExtra("time", 0));
        MyApp.getUserSettings().setAzanSound(-1, "azan2");
        shadowOf(activity).receiveResult(sounds, Activity.RESULT_OK, null);
        assertNotNull(shadowOf(alarms()).peekNextScheduledAlarm());

        // The battery option carries the system intent with the app's package URI as data.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pref("ignore_battery_optimization").getIntent().getAction());
        assertEquals("package:com.garlelor.praytimes", pref("ignore_battery_optimization").getIntent().getDataString());

        tap("about");
        Intent about = shadowOf(activity).getNextStartedActivity();
        // About is built from the intent it was started with; its title includes the version name.
        Activity screen = Robolectric.buildActivity(About.class, about).setup().get();
        assertEquals("Prayer Times version 2.4.0", ((TextView) screen.findViewById(R.id.txt_title)).getText().toString());
        assertEquals(screen.getString(R.string.about_text), ((TextView) screen.findViewById(R.id.txt_content)).getText().toString());
    }

    @Test
    public void leavingRedrawsThePlacedWidgets() {
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        // The widget is placed before the screen opens so that leaving the screen has a widget to
        // redraw.
        int id = shadowOf(manager).createWidget(PrayerWidgetProvider.class, R.layout.appwidget_provider);
        open();
        // The language is changed in storage, not through the screen. After destroy, the widget's
        // date must start with Arabic-script characters (the Unicode range U+0600 to U+06FF).
        prefs().edit().putString("app_lang", "ar").commit();
        controller.pause().stop().destroy();
        TextView date = shadowOf(manager).getViewFor(id).findViewById(R.id.txtWgDate);
        assertTrue(date.getText().toString(), date.getText().toString().matches("[\\u0600-\\u06FF]+ .*"));
    }
}
