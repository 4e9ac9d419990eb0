/*
 * Robolectric tests for the main PrayTimes screen and the helpers behind it. They cover the
 * first-run language, branch and location flow, Arabic right-to-left layout, the rows shown for
 * each setting, the highlighted row, date navigation across month ends and a leap day, Hijri
 * events and sharing, the drawer, saved cities, the CitiesDB file and polar dates. Expected rows
 * are built from a fresh PrayTime, which reads the settings in force at that moment, so they match
 * what the activity computed. Dialogs are driven through their buttons, and the main looper is
 * idled so that work posted by a click runs before any assertion.
 */
package com.garlelor.praytimes;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garlelor.praytimes.utils.DataHelper;
import com.garlelor.praytimes.utils.HijriDate;
import com.garlelor.praytimes.utils.PrayTime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import static com.garlelor.praytimes.AppTestSupport.atLocalHour;
import static com.garlelor.praytimes.AppTestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrayTimesTest {

    @Before
    public void setUp() {
        AppTestSupport.setUp("en");
    }

    /**
     * setup() takes the activity through create, start and resume, so its views are filled before
     * tests read them.
     */
    private static PrayTimes start() {
        return Robolectric.buildActivity(PrayTimes.class).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The rows of the times list as "name time" (or "time name" right to left). */
    private static List<String> rows(Activity activity) {
        return AppTestSupport.listRows(activity, R.id.lstTimes, " ", R.id.labelLeft, R.id.labelRight);
    }

    /**
     * A new PrayTime per call picks up the current settings, including a city changed during the
     * test.
     */
    private static String[] timesOf(Activity activity, int y, int m, int d) {
        return new PrayTime(activity).getTimes(y, m, d);
    }

    private static void goToDate(PrayTimes activity, int y, int m, int d) {
        shadowOf(activity).clickMenuItem(R.id.menu_godate);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are 0-based, hence m - 1.
        dialog.updateDate(y, m - 1, d);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstRunAsksLanguageThenBranchAndLocation() {
        // Removing conf_app and app_lang makes the activity run its first-run dialogs.
        prefs().edit().remove("conf_app").remove("app_lang").commit();
        ActivityController<PrayTimes> main = Robolectric.buildActivity(PrayTimes.class).setup();

        AlertDialog language = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Language", shadowOf(language).getTitle().toString());
        // Item 1 of the language list stores "en".
        shadowOf(language).clickOnItem(1);
        assertEquals("en", prefs().getString("app_lang", null));

        // After the language is chosen, the activity opens Preferences for a result.
        Intent settings = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(Preferences.class.getName(), settings.getComponent().getClassName());
        Preferences preferences = Robolectric.buildActivity(Preferences.class, settings).setup().get();
        assertTrue(prefs().getBoolean("conf_app", false));
        AlertDialog branch = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Branch", shadowOf(branch).getTitle().toString());
        // Item 1 of the branch list stores religon "1".
        shadowOf(branch).clickOnItem(1);
        assertEquals("1", prefs().getString("religon", null));
        String[] asked = shadowOf(preferences).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // Request code 23 is passed with every requested permission granted, which makes
        // Preferences show the find-city dialog.
        preferences.onRequestPermissionsResult(23, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Dialog findCity = ShadowDialog.getLatestDialog();
        assertTrue(findCity.isShowing());
        assertNotNull(findCity.findViewById(R.id.btnFindGPS));

        // Returning RESULT_OK reloads the list. Under branch "1" it has six rows with Asr and
        // Isha, while the default branch at 341 shows Sunset instead.
        shadowOf(main.get()).receiveResult(settings, Activity.RESULT_OK, null);
        Calendar c = Calendar.getInstance();
        String[] t = timesOf(main.get(), c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        assertEquals(List.of("Fajr " + t[PrayTime.fajr], "Sunrise " + t[PrayTime.sunrise], "Dhuhr " + t[PrayTime.dhuhr],
                "Asr " + t[PrayTime.asr], "Maghrib " + t[PrayTime.maghrib], "Isha " + t[PrayTime.isha]), rows(main.get()));
    }

    @Test
    public void arabicShowsRightToLeft() {
        prefs().edit().putString("app_lang", "ar").commit();
        PrayTimes activity = start();

        assertEquals(View.LAYOUT_DIRECTION_RTL, activity.getWindow().getDecorView().getLayoutDirection());
        // In right-to-left order a row reads "time name", so the prayer name ends it.
        assertTrue(rows(activity).get(0).endsWith(" الفجر"));
        Calendar c = Calendar.getInstance();
        String weekday = activity.getResources().getStringArray(R.array.days)[c.get(Calendar.DAY_OF_WEEK) - 1];
        assertTrue(text(activity, R.id.txtHDate).startsWith(weekday));
        // The weekday must be only characters from the Arabic Unicode block.
        assertTrue(weekday.matches("[\\u0600-\\u06FF]+"));
    }

    @Test
    public void showsTheTimesOfTheDefaultCity() {
        PrayTimes activity = start();

        assertEquals("Tubli - Bahrain", text(activity, R.id.cityName));
        Calendar c = Calendar.getInstance();
        String[] t = timesOf(activity, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        assertEquals(List.of("Fajr " + t[PrayTime.fajr], "Sunrise " + t[PrayTime.sunrise], "Dhuhr " + t[PrayTime.dhuhr],
                "Sunset " + t[PrayTime.sunset], "Maghrib " + t[PrayTime.maghrib]), rows(activity));
        // The Gregorian date reads day, month name from R.array.months, then year.
        assertEquals(c.get(Calendar.DAY_OF_MONTH) + " " + activity.getResources().getStringArray(R.array.months)[c.get(Calendar.MONTH)]
                + " " + c.get(Calendar.YEAR), text(activity, R.id.txtDate));
    }

    @Test
    public void rowsFollowTheSettings() {
        prefs().edit().putBoolean("show_imsak", true).putBoolean("show_midnight", true).commit();
        // Branch "2" with imsak and midnight switched on gives eight rows; each name is the text
        // before the row's first space.
        MyApp.getUserSettings().setIslamicReligon("2");
        PrayTimes activity = start();

        List<String> names = new ArrayList<>();
        for (String row : rows(activity))
            names.add(row.substring(0, row.indexOf(' ')));
        assertEquals(List.of("Imsak", "Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha", "Midnight"), names);
    }

    /**
     * A row counts as highlighted when its background is a ColorDrawable of the theme's row
     * colour. The last match wins, and null means none matched.
     */
    private static String highlighted(PrayTimes activity) {
        ListView list = activity.findViewById(R.id.lstTimes);
        // The colour comes from the current theme, so the check still holds after the theme is
        // changed at 382.
        int colour = activity.getResources().getColor(MyApp.getUserSettings().getThemeRowColor());
        String found = null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.getBackground() instanceof ColorDrawable && ((ColorDrawable) row.getBackground()).getColor() == colour)
                found = ((TextView) row.findViewById(R.id.labelLeft)).getText().toString();
        }
        return found;
    }

    @Test
    public void highlightsTheCurrentPrayer() {
        // Each case expects the next time still to come to be highlighted, wrapping to Fajr late
        // at night; each start() rebuilds the activity at the new hour.
        atLocalHour(10);
        assertEquals("Dhuhr", highlighted(start()));
        atLocalHour(16);
        assertEquals("Sunset", highlighted(start()));
        atLocalHour(21);
        assertEquals("Fajr", highlighted(start()));
        MyApp.getUserSettings().setIslamicReligon("1");
        atLocalHour(17);
        assertEquals("Maghrib", highlighted(start()));
        prefs().edit().putString("theme", "2").commit();
        atLocalHour(10);
        assertEquals("Dhuhr", highlighted(start()));
    }

    @Test
    public void movesTheDayAcrossAMonthEnd() {
        PrayTimes activity = start();
        // 31 January 2026 is a Saturday, so the next day crosses into February on a Sunday.
        goToDate(activity, 2026, 1, 31);
        assertEquals("31 January 2026", text(activity, R.id.txtDate));
        assertTrue(text(activity, R.id.txtHDate).startsWith("Saturday "));
        assertEquals("Fajr " + timesOf(activity, 2026, 1, 31)[PrayTime.fajr], rows(activity).get(0));

        activity.onClickNext(null);
        assertEquals("1 February 2026", text(activity, R.id.txtDate));
        assertTrue(text(activity, R.id.txtHDate).startsWith("Sunday "));
        assertEquals("Fajr " + timesOf(activity, 2026, 2, 1)[PrayTime.fajr], rows(activity).get(0));

        activity.onClickPrev(null);
        activity.onClickPrev(null);
        assertEquals("30 January 2026", text(activity, R.id.txtDate));

        // 2024 is a leap year, so the day before 1 March is 29 February.
        goToDate(activity, 2024, 3, 1);
        activity.onClickPrev(null);
        assertEquals("29 February 2024", text(activity, R.id.txtDate));

        activity.onClickToday(null);
        Calendar c = Calendar.getInstance();
        assertTrue(text(activity, R.id.txtDate).startsWith(c.get(Calendar.DAY_OF_MONTH) + " "));
    }

    @Test
    public void showsAndSharesTodaysAndTonightsEvents() {
        PrayTimes activity = start();
        HijriDate hd = new HijriDate(activity);
        Calendar c = Calendar.getInstance();
        // The loop adds a day before testing, so the search starts at 2 January 2026 and stops on
        // Hijri month 1, day 10; that event sits at index 9 of R.array.event1.
        c.set(2026, Calendar.JANUARY, 1);
        do {
            c.add(Calendar.DATE, 1);
            hd.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        } while (hd.get(HijriDate.ISLAMIC_MONTH) != 1 || hd.get(HijriDate.ISLAMIC_DAY) != 10);
        String ashura = activity.getResources().getStringArray(R.array.event1)[9];

        goToDate(activity, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        // On the event's own day it shows with "Today", the day before with "Tonight", and two
        // days before the list holds only "No events".
        assertEquals(List.of(ashura + "|Today"), events(activity));
        activity.onClickPrev(null);
        assertEquals(List.of(ashura + "|Tonight"), events(activity));
        activity.onClickPrev(null);
        assertEquals(List.of("No events|Today"), events(activity));

        // Back on the day before the event, the shared text lists that day's dates and times, then
        // tonight's event.
        activity.onClickNext(null);
        shadowOf(activity).clickMenuItem(R.id.menu_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        String[] t = timesOf(activity, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH) - 1);
        assertTrue(shared, shared.startsWith(text(activity, R.id.txtHDate) + "\n" + text(activity, R.id.txtDate)
                + "\nFajr: " + t[PrayTime.fajr] + "\nSunrise: " + t[PrayTime.sunrise] + "\nDhuhr: " + t[PrayTime.dhuhr]
                + "\nSunset: " + t[PrayTime.sunset] + "\nMaghrib: " + t[PrayTime.maghrib] + "\n"));
        assertTrue(shared, shared.contains("Events: \nTonight\n" + ashura));
    }

    private static List<String> events(Activity activity) {
        return AppTestSupport.listRows(activity, R.id.lstEvents, "|", R.id.event_cell, R.id.date_cell);
    }

    @Test
    public void drawerOpensEveryScreen() {
        PrayTimes activity = start();
        View drawer = activity.findViewById(R.id.drawer_layout);
        // Drawer tags "1" to "7" map in order to these screens; the first two both open Duaa.
        Class<?>[] screens = {Duaa.class, Duaa.class, Qibla.class, MonthlyTimetable.class, MonthEvents.class,
                Preferences.class, About.class};
        for (int i = 1; i <= 7; i++) {
            drawer.findViewWithTag(String.valueOf(i)).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i - 1].getName(), intent.getComponent().getClassName());
            // Each screen is built from the intent the drawer started and must not finish at once.
            Activity screen = Robolectric.buildActivity(screens[i - 1].asSubclass(Activity.class), intent).setup().get();
            assertTrue(!screen.isFinishing());
        }
    }

    @Test
    public void savesChoosesAndDeletesCities() {
        PrayTimes activity = start();
        activity.findViewById(R.id.cityName).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button saves the current city.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        DataHelper db = MyApp.getDB();
        assertEquals(List.of("Tubli - Bahrain"), List.of(db.getLocations()));

        activity.findViewById(R.id.cityName).performClick();
        // Saving the same city again shows a toast and adds no row.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("This city is already saved", ShadowToast.getTextOfLatestToast());
        assertEquals(1, db.getLocations().length);

        db.saveLocation("Makkah", "21.42", "39.83", "3");
        activity.findViewById(R.id.cityName).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(0);
        // Item 0 is expected to be Makkah; the negative button loads it, and the city name,
        // latitude and times follow.
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Makkah", text(activity, R.id.cityName));
        assertEquals(21.42, MyApp.getUserSettings().getLocationLat(), 0);
        Calendar c = Calendar.getInstance();
        String[] t = timesOf(activity, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        assertEquals("Fajr " + t[PrayTime.fajr], rows(activity).get(0));

        activity.findViewById(R.id.cityName).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(1);
        // Item 1 is expected to be Tubli; the neutral button deletes it, leaving only Makkah.
        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(List.of("Makkah"), List.of(db.getLocations()));
        assertEquals("The city was deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void citiesFileKeepsEachCityAndRemovesTheListedOne() {
        CitiesDB cities = new CitiesDB(RuntimeEnvironment.getApplication());
        cities.addRow("Tubli", "26.16,50.56");
        cities.addRow("Makkah", "21.42,39.83");
        cities.addRow("Madina", "24.47,39.61");
        // Rows are removed by the index that rowIndex finds by name; names are sorted because list
        // order is not under test.
        cities.removeRow(cities.rowIndex("Tubli"));
        cities.addRow("Najaf", "32.00,44.31");
        cities.removeRow(cities.rowIndex("Najaf"));
        List<String> names = new ArrayList<>();
        for (HashMap<String, String> row : cities.getList())
            names.add(row.get("name"));
        Collections.sort(names);
        assertEquals(List.of("Madina", "Makkah"), names);
    }

    @Test
    public void farNorthShowsTheTimesThatDontOccur() {
        prefs().edit().putString("loc_lat", "78.22").putString("loc_long", "15.65").commit();
        PrayTimes activity = start();
        goToDate(activity, 2026, 12, 21); // polar night
        // At latitude 78.22 on 21 December the sun does not rise, so Sunrise shows "--:--" while
        // Dhuhr is still computed and stays the third row.
        assertTrue(rows(activity).toString(), rows(activity).contains("Sunrise --:--"));
        assertEquals("Dhuhr " + timesOf(activity, 2026, 12, 21)[PrayTime.dhuhr], rows(activity).get(2));
    }

    @Test
    public void timesOfADateAndTheZoneOffsets() {
        PrayTime pt = new PrayTime(RuntimeEnvironment.getApplication());
        double[] city = {MyApp.getUserSettings().getLocationLat(), MyApp.getUserSettings().getLocationLong()};
        // The deprecated Date constructor counts years from 1900 with 0-based months, so Date(126,
        // 2, 1) is 1 March 2026. With zone 3, the overload that takes coordinates must match the
        // one that reads the settings.
        assertEquals(List.of(pt.getTimes(2026, 3, 1)), List.of(pt.getTimes(new Date(126, 2, 1), city, 3, "0")));

        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // India's offset is fractional, and getTimeZone keeps the half hour.
        assertEquals(5.5, pt.getTimeZone(new Date()), 0);
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        // Date(126, 3, 15) is 15 April 2026.
        assertEquals(1, pt.gmtOffset(new Date(126, 3, 15)), 0); // summer time on 15 April
    }
}
