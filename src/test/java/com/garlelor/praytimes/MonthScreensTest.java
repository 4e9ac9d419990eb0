/*
 * Robolectric tests of the month timetable, the month events, Hijri date conversion and the duaa
 * screens. Each test starts from completed setup in English in Bahrain's zone. The timetable is
 * checked against a PrayTime built on the same activity, so expected times follow the same
 * settings the screen reads. Shared text is read from the chooser intent the activity starts. The
 * duaa test moves the saved city so its clock reads 10 in the morning.
 */
package com.garlelor.praytimes;

import android.app.Activity;
import android.content.Intent;
import android.widget.TableRow;
import android.widget.TextView;

import com.garlelor.praytimes.utils.HijriDate;
import com.garlelor.praytimes.utils.PrayTime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.util.Calendar;
import java.util.List;

import static com.garlelor.praytimes.AppTestSupport.atLocalHour;
import static com.garlelor.praytimes.AppTestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MonthScreensTest {

    @Before
    public void setUp() {
        AppTestSupport.setUp("en");
    }

    private static String[] column(Activity activity, int id) {
        // Each time column is one TextView with a line per day, so splitting on newlines gives one
        // entry per day of the month.
        return ((TextView) activity.findViewById(id)).getText().toString().split("\n");
    }

    private static String sharedText(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Sharing starts a chooser, and the text sits in the intent wrapped in the chooser's
        // EXTRA_INTENT.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void timetableShowsTheMonthAndMovesAcrossYears() {
        MonthlyTimetable activity = Robolectric.buildActivity(MonthlyTimetable.class).setup().get();
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR), month = c.get(Calendar.MONTH) + 1;
        PrayTime pt = new PrayTime(activity);
        // Times are compared as strings, so this PrayTime must use the same am/pm suffixes as the
        // screen's output.
        pt.setTimeSuffixes(new String[]{"am", "pm"});
        String[] fajr = column(activity, R.id.fajer);
        assertEquals(c.getActualMaximum(Calendar.DAY_OF_MONTH), column(activity, R.id.day).length);
        for (int d = 1; d <= fajr.length; d++)
            assertEquals(pt.getTimes(year, month, d)[PrayTime.fajr], fajr[d - 1]);
        assertNull(activity.findViewById(R.id.asrTitle));
        // With the default branch the row has six cells and no Asr title; with branch "1" it has
        // eight.
        assertEquals(6, ((TableRow) activity.findViewById(R.id.timerow)).getChildCount());

        RoboMenu menu = new RoboMenu(activity); // the action bar's menu, as the host builds it
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertEquals(activity.getResources().getStringArray(R.array.months)[month - 1] + " " + year,
                menu.findItem(R.id.menu_month).getTitle().toString());

        // to February of the next year: back to December first, then over the year end
        for (int i = month; i < 12; i++)
            shadowOf(activity).clickMenuItem(R.id.menu_next);
        shadowOf(activity).clickMenuItem(R.id.menu_next);
        shadowOf(activity).clickMenuItem(R.id.menu_next);
        int next = year + 1;
        // February's row count follows the Gregorian leap rule: 29 days when the year divides by 4
        // but not 100, or by 400. So 2028 gives 29 and 2100 gives 28.
        assertEquals(((next % 4 == 0 && next % 100 != 0) || next % 400 == 0) ? 29 : 28, column(activity, R.id.day).length);
        // Index 27 is the 28th day, the last day present in every February.
        assertEquals(pt.getTimes(next, 2, 28)[PrayTime.maghrib], column(activity, R.id.maghrib)[27]);
        assertEquals("February " + next, menu.findItem(R.id.menu_month).getTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.menu_back);
        shadowOf(activity).clickMenuItem(R.id.menu_back);
        // Two Back clicks return over the year end to December of the starting year, which has 31
        // rows.
        assertEquals("December " + year, menu.findItem(R.id.menu_month).getTitle().toString());
        assertEquals(31, column(activity, R.id.day).length);

        shadowOf(activity).clickMenuItem(R.id.menu_share);
        String shared = sharedText(activity);
        // The shared text starts with the header row and a dashed line, then one row per day with
        // its times separated by "|".
        assertTrue(shared, shared.startsWith("Day | Fajr | Sunrise | Dhuhr | Sunset | Maghrib\n--------------\n1|"
                + pt.getTimes(year, 12, 1)[PrayTime.fajr] + "|"));
    }

    @Test
    public void timetableShowsAsrAndIshaForTheOtherBranches() {
        MyApp.getUserSettings().setIslamicReligon("1");
        MonthlyTimetable activity = Robolectric.buildActivity(MonthlyTimetable.class).setup().get();
        Calendar c = Calendar.getInstance();
        PrayTime pt = new PrayTime(activity);
        pt.setTimeSuffixes(new String[]{"am", "pm"});
        assertEquals(8, ((TableRow) activity.findViewById(R.id.timerow)).getChildCount());
        assertEquals(pt.getTimes(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, 3)[PrayTime.isha], column(activity, R.id.ishaa)[2]);
        assertEquals(pt.getTimes(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, 3)[PrayTime.asr], column(activity, R.id.asr)[2]);
    }

    private static List<String> events(Activity activity) {
        return AppTestSupport.listRows(activity, R.id.listEvents, " | ", R.id.date_cell, R.id.hdate_cell, R.id.event_cell);
    }

    @Test
    public void monthEventsListsTheDaysWithEvents() {
        // The extras fix the month and year shown, so the expected events don't depend on the day
        // the test runs.
        MonthEvents activity = Robolectric.buildActivity(MonthEvents.class, new Intent(RuntimeEnvironment.getApplication(),
                MonthEvents.class).putExtra("month", 3).putExtra("year", 2026)).setup().get();
        assertEquals("March 2026", ((TextView) activity.findViewById(R.id.txtDate)).getText().toString());
        // Only days with events are listed, each with its Gregorian date, Hijri date and event
        // text.
        assertEquals(List.of("4 March 2026 | 15 Ramadan | Birth of Imam Hasan",
                        "8 March 2026 | 19 Ramadan | Night of Qadr, Imam Ali struck", "10 March 2026 | 21 Ramadan | Martyrdom of Imam Ali",
                        "12 March 2026 | 23 Ramadan | Night of Qadr", "20 March 2026 | 1 Shawwal | Eid al-Fitr"),
                events(activity));

        shadowOf(activity).clickMenuItem(R.id.menu_share);
        assertTrue(sharedText(activity).startsWith("4 March 2026 | 15 Ramadan\nBirth of Imam Hasan\n-----------\n\n"));

        // Ten Next clicks from March 2026 cross the year end to January 2027. Prev then gives
        // December 2026, and Main returns to the month from the intent.
        for (int i = 0; i < 10; i++)
            activity.onClickNext(null);
        assertEquals("January 2027", ((TextView) activity.findViewById(R.id.txtDate)).getText().toString());
        activity.onClickPrev(null);
        assertEquals("December 2026", ((TextView) activity.findViewById(R.id.txtDate)).getText().toString());
        assertTrue(events(activity).get(0).startsWith("1 December 2026 | "));
        activity.onClickMain(null);
        assertEquals("March 2026", ((TextView) activity.findViewById(R.id.txtDate)).getText().toString());
    }

    @Test
    public void hijriDatesOfKnownDaysAndTheFixSetting() {
        HijriDate hd = new HijriDate(RuntimeEnvironment.getApplication());
        // Each row holds the Gregorian year, month and day, then the expected Hijri day, month and
        // year.
        int[][] known = {{2025, 1, 1, 1, 7, 1446}, {2025, 3, 31, 1, 10, 1446}, {2025, 12, 31, 11, 7, 1447}, {2026, 1, 1, 12, 7, 1447},
                {2026, 2, 18, 1, 9, 1447}, {2026, 5, 27, 10, 12, 1447}};
        for (int[] k : known) {
            hd.setDate(k[0], k[1], k[2]);
            assertEquals(k[3] + "/" + k[4] + "/" + k[5], hd.get(HijriDate.ISLAMIC_DAY) + "/" + hd.get(HijriDate.ISLAMIC_MONTH)
                    + "/" + hd.get(HijriDate.ISLAMIC_YEAR));
        }
        hd.setDate(2026, 2, 18);
        assertEquals("1 Ramadan 1447", hd.getHijriDate("j F y"));
        String[] hmonths = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.hmonths);
        // MyDate.hdate with a last argument of 0 must give the same date as HijriDate for the same
        // day.
        assertEquals("1 Ramadan 1447", new MyDate().hdate("j F y", 2026, 2, 18, hmonths, 0));
        hd.setDate(2025, 12, 31);
        // WEEK_DAY uses Calendar's day constants.
        assertEquals(Calendar.WEDNESDAY, hd.get(HijriDate.WEEK_DAY));

        // fix_hday shifts the Hijri date by whole days. With +1, 17 February 2026 reads as 1
        // Ramadan, and with -1, 18 February reads as 29 Shaban.
        prefs().edit().putString("fix_hday", "1").commit();
        hd.setDate(2026, 2, 17);
        assertEquals("1 Ramadan 1447", hd.getHijriDate("j F y"));
        prefs().edit().putString("fix_hday", "-1").commit();
        hd.setDate(2026, 2, 18);
        assertEquals("29 Shaban 1447", hd.getHijriDate("j F y"));
    }

    @Test
    public void duaaOfThePrayerAndOfTheDay() {
        // The drawer item tagged "1" opens the prayer duaa. At 10 local time the title below
        // expects the Dhuhr prayer.
        atLocalHour(10);
        PrayTimes main = Robolectric.buildActivity(PrayTimes.class).setup().get();
        main.findViewById(R.id.drawer_layout).findViewWithTag("1").performClick();
        Duaa duaa = Robolectric.buildActivity(Duaa.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Duaa of the prayer of Dhuhr", ((TextView) duaa.findViewById(R.id.txt_title)).getText().toString());
        assertEquals(duaa.getString(R.string.prayduaa2), ((TextView) duaa.findViewById(R.id.txt_content)).getText().toString());
        RoboMenu menu = new RoboMenu(duaa);
        duaa.onCreateOptionsMenu(menu);
        assertEquals("Maghrib", menu.getItem(3).getTitle().toString());
        shadowOf(duaa).clickMenuItem(4);
        assertEquals(duaa.getString(R.string.prayduaa4), ((TextView) duaa.findViewById(R.id.txt_content)).getText().toString());

        main.findViewById(R.id.drawer_layout).findViewWithTag("2").performClick();
        duaa = Robolectric.buildActivity(Duaa.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Calendar c = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting 1 indexes the days array from 0.
        int day = c.get(Calendar.DAY_OF_WEEK) - 1;
        assertEquals("Duaa of " + duaa.getResources().getStringArray(R.array.days)[day],
                ((TextView) duaa.findViewById(R.id.txt_title)).getText().toString());
        // Menu id 6 shows Friday's duaa, dayduaa5, which is index 5 of the days array.
        shadowOf(duaa).clickMenuItem(6);
        assertEquals("Duaa of Friday", ((TextView) duaa.findViewById(R.id.txt_title)).getText().toString());
        assertEquals(duaa.getString(R.string.dayduaa5), ((TextView) duaa.findViewById(R.id.txt_content)).getText().toString());
    }
}
