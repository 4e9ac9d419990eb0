/*
 * Checks home-screen widgets and DashClock extensions against the day's values, computed
 * separately through PrayTime, HijriDate and EventsManager. atLocalHour fixes the hour, so the
 * current and next prayer are predictable. After each settings change a new widget is created
 * through ShadowAppWidgetManager, and its view shows the change. DashClock is played by binding
 * each extension to a stub host that queues what it publishes.
 */
package com.garlelor.praytimes;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garlelor.praytimes.utils.EventsManager;
import com.garlelor.praytimes.utils.HijriDate;
import com.garlelor.praytimes.utils.PrayTime;
import com.garlelor.praytimes.widgets.EventsWidgetProvider;
import com.garlelor.praytimes.widgets.IslamicEventsDashClockExtension;
import com.garlelor.praytimes.widgets.NextPrayerWidget;
import com.garlelor.praytimes.widgets.PrayerDashClockExtension;
import com.garlelor.praytimes.widgets.PrayerWidgetProvider;
import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.google.android.apps.dashclock.api.internal.IExtension;
import com.google.android.apps.dashclock.api.internal.IExtensionHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Calendar;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.garlelor.praytimes.AppTestSupport.atLocalHour;
import static com.garlelor.praytimes.AppTestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private Application app;
    /**
     * Creates widgets of a provider class and returns their rendered views.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        AppTestSupport.setUp("en");
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /** Today's times with the given am and pm suffixes. */
    private String[] todaysTimes(String am, String pm) {
        Calendar c = Calendar.getInstance();
        PrayTime pt = new PrayTime(app);
        pt.setTimeSuffixes(new String[]{am, pm});
        return pt.getTimes(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /** Today's weekday with the Hijri date in the given format, and today's event or "". */
    private String[] today(String format) {
        Calendar c = Calendar.getInstance();
        HijriDate hd = new HijriDate(app);
        hd.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        // DAY_OF_WEEK counts from 1, hence the -1 to index the days array. Element 1 is the day's
        // event text, empty when there is none.
        return new String[]{app.getResources().getStringArray(R.array.days)[c.get(Calendar.DAY_OF_WEEK) - 1] + " "
                + hd.getHijriDate(format), EventsManager.getEvents(app.getResources(), hd.get(HijriDate.ISLAMIC_MONTH),
                hd.get(HijriDate.ISLAMIC_DAY), false)};
    }

    @Test
    public void widgetsShowTheDayAndOpenTheApp() {
        // At 10:00 the test expects Dhuhr to be the coming prayer.
        atLocalHour(10);
        String[] t = todaysTimes("am", "pm");
        String[] bare = todaysTimes("", "");
        String[] today = today("j F");
        View prayer = widgets.getViewFor(widgets.createWidget(PrayerWidgetProvider.class, R.layout.appwidget_provider));
        assertEquals(today[0], text(prayer, R.id.txtWgDate));
        // Name and time sit in separate text views, so they are joined with a space before
        // comparing.
        assertEquals("Dhuhr " + t[PrayTime.dhuhr], text(prayer, R.id.textView4) + " " + text(prayer, R.id.textView5));
        assertEquals("Sunset " + t[PrayTime.sunset], text(prayer, R.id.textView1) + " " + text(prayer, R.id.textView2));
        // An empty event text is shown as "No events".
        assertEquals(today[1].isEmpty() ? "No events" : today[1], text(prayer, R.id.txtWgEvents));
        prayer.findViewById(R.id.layOpenApp).performClick();
        assertEquals(PrayTimes.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        View next = widgets.getViewFor(widgets.createWidget(NextPrayerWidget.class, R.layout.nextprayer_widget));
        assertEquals(today[0], text(next, R.id.txtWgDate));
        // The next line names Maghrib, not Asr, under the default settings.
        assertEquals("Dhuhr " + bare[PrayTime.dhuhr], text(next, R.id.txtWgSalat) + " " + text(next, R.id.txtWgTime));
        assertEquals("Maghrib " + bare[PrayTime.maghrib], text(next, R.id.txtWgNextSalat));

        View events = widgets.getViewFor(widgets.createWidget(EventsWidgetProvider.class, R.layout.events_widget));
        // The events widget uses the format with the year, "j F y ".
        assertEquals(today("j F y ")[0], text(events, R.id.txtWgDate));
        assertEquals("Dhuhr " + todaysTimes("AM", "PM")[PrayTime.dhuhr], text(events, R.id.txtWgSalat) + " " + text(events, R.id.txtWgTime));
        assertEquals(today[1].isEmpty() ? "No events" : today[1], text(events, R.id.txt_events));
        events.findViewById(R.id.layOpenApp).performClick();
        assertEquals(PrayTimes.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        prefs().edit().putString("app_lang", "ar").commit();
        View rtl = widgets.getViewFor(widgets.createWidget(PrayerWidgetProvider.class, R.layout.appwidget_provider));
        // With Arabic stored, a new widget is laid out right to left and shows the Arabic prayer
        // names.
        assertEquals(View.LAYOUT_DIRECTION_RTL, rtl.getRawLayoutDirection());
        assertEquals("الظهر", text(rtl, R.id.textView4));
    }

    @Test
    public void currentAndNextPrayerAcrossTheDay() {
        // At 21:00 currentSalatId gives fajr, and nextSalatId(fajr) gives sunrise, yet the
        // widget's next line starts with Dhuhr.
        atLocalHour(21); // after the last prayer: tomorrow's first
        assertEquals(PrayTime.fajr, PrayerWidgetProvider.currentSalatId(floatTimes(), now()));
        assertEquals(PrayTime.sunrise, PrayerWidgetProvider.nextSalatId(PrayTime.fajr));
        View next = widgets.getViewFor(widgets.createWidget(NextPrayerWidget.class, R.layout.nextprayer_widget));
        assertEquals("Fajr", text(next, R.id.txtWgSalat));
        assertTrue(text(next, R.id.txtWgNextSalat).startsWith("Dhuhr "));

        prefs().edit().putBoolean("show_imsak", true).commit();
        // Turning imsak on makes imsak the pending time before fajr.
        assertEquals(PrayTime.imsak, PrayerWidgetProvider.currentSalatId(floatTimes(), now()));
        assertEquals(PrayTime.fajr, PrayerWidgetProvider.nextSalatId(PrayTime.imsak));
        next = widgets.getViewFor(widgets.createWidget(NextPrayerWidget.class, R.layout.nextprayer_widget));
        assertEquals("Imsak", text(next, R.id.txtWgSalat));

        // midnight between sunset and fajr falls before the clock's midnight
        prefs().edit().putBoolean("show_midnight", true).putString("night_method", "1").commit();
        // With show_midnight on and night method "1", midnight is current at 21:00 and its next is
        // imsak; the widget's next line still shows Fajr.
        assertEquals(PrayTime.midnight, PrayerWidgetProvider.currentSalatId(floatTimes(), now()));
        assertEquals(PrayTime.imsak, PrayerWidgetProvider.nextSalatId(PrayTime.midnight));
        next = widgets.getViewFor(widgets.createWidget(NextPrayerWidget.class, R.layout.nextprayer_widget));
        assertEquals("Midnight", text(next, R.id.txtWgSalat));
        assertTrue(text(next, R.id.txtWgNextSalat).startsWith("Fajr "));

        atLocalHour(16);
        // At 16:00 currentSalatId gives sunset while the widget labels it Maghrib; the next line
        // is Midnight because show_midnight is still on.
        assertEquals(PrayTime.sunset, PrayerWidgetProvider.currentSalatId(floatTimes(), now()));
        next = widgets.getViewFor(widgets.createWidget(NextPrayerWidget.class, R.layout.nextprayer_widget));
        assertEquals("Maghrib", text(next, R.id.txtWgSalat));
        assertTrue(text(next, R.id.txtWgNextSalat).startsWith("Midnight "));

        // Religion "1" brings Asr back: at 13:00 Asr is current and Maghrib is next.
        MyApp.getUserSettings().setIslamicReligon("1");
        atLocalHour(13);
        assertEquals(PrayTime.asr, PrayerWidgetProvider.currentSalatId(floatTimes(), now()));
        assertEquals(PrayTime.maghrib, PrayerWidgetProvider.nextSalatId(PrayTime.asr));
        next = widgets.getViewFor(widgets.createWidget(NextPrayerWidget.class, R.layout.nextprayer_widget));
        assertEquals("Asr", text(next, R.id.txtWgSalat));
        assertTrue(text(next, R.id.txtWgNextSalat).startsWith("Maghrib "));

        prefs().edit().putString("calc_method", "8").putString("ishaa_angle", "30").commit(); // Isha near 20:00
        atLocalHour(19);
        // At 19:00 Isha is current; Midnight still follows.
        next = widgets.getViewFor(widgets.createWidget(NextPrayerWidget.class, R.layout.nextprayer_widget));
        assertEquals("Isha", text(next, R.id.txtWgSalat));
        assertTrue(text(next, R.id.txtWgNextSalat).startsWith("Midnight "));
    }

    /**
     * The day's times as hours in double form, the scale currentSalatId compares now() against.
     */
    private double[] floatTimes() {
        Calendar c = Calendar.getInstance();
        return new PrayTime(app).getFloatTimes(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    private static double now() {
        Calendar c = Calendar.getInstance();
        // Joins hour and two-digit minute as text: 13:05 becomes "13.05" and parses as 13.05.
        return Double.parseDouble(c.get(Calendar.HOUR_OF_DAY) + "." + PrayTime.twoDigitsFormat(c.get(Calendar.MINUTE)));
    }

    /** Plays DashClock: binds the extension, asks for an update and returns what it publishes. */
    private ExtensionData dashClock(Class<? extends DashClockExtension> type) throws Exception {
        // The intent names the extension action and class and is passed to both buildService and
        // onBind.
        Intent bind = new Intent(DashClockExtension.ACTION_EXTENSION).setClass(app, type);
        DashClockExtension extension = Robolectric.buildService(type, bind).create().get();
        // The binder is local, so asInterface returns the stub itself and calls reach the
        // extension directly.
        IExtension binder = IExtension.Stub.asInterface(extension.onBind(bind));
        // poll waits up to 10 seconds, so an update published from another thread is still caught;
        // it returns null if nothing arrives.
        BlockingQueue<ExtensionData> published = new ArrayBlockingQueue<>(4);
        binder.onInitialize(new IExtensionHost.Stub() {
            @Override
            public void publishUpdate(ExtensionData data) {
                published.add(data);
            }

            @Override
            public void addWatchContentUris(String[] uris) {
            }

            @Override
            public void setUpdateWhenScreenOn(boolean on) {
            }

            @Override
            public void removeAllWatchContentUris() {
            }
        }, false);
        binder.onUpdate(DashClockExtension.UPDATE_REASON_MANUAL);
        ExtensionData data = published.poll(10, TimeUnit.SECONDS);
        // Destroys the service once one update is taken, so each call starts fresh.
        extension.onDestroy();
        return data;
    }

    @Test
    public void dashClockExtensionsPublishTheNextPrayerAndTheDay() throws Exception {
        atLocalHour(10);
        // DashClock shows time with "AM"/"PM". The status puts name and time on two lines, and the
        // body joins them with ": ".
        String dhuhr = todaysTimes("AM", "PM")[PrayTime.dhuhr];
        ExtensionData prayer = dashClock(PrayerDashClockExtension.class);
        assertTrue(prayer.visible());
        assertEquals("Dhuhr\n" + dhuhr, prayer.status());
        assertEquals("Next prayer", prayer.expandedTitle());
        assertEquals("Dhuhr: " + dhuhr, prayer.expandedBody());
        assertEquals(PrayTimes.class.getName(), prayer.clickIntent().getComponent().getClassName());

        ExtensionData events = dashClock(IslamicEventsDashClockExtension.class);
        String[] today = today("j F y ");
        String event = today[1].isEmpty() ? "No events" : today[1];
        assertEquals(today[0], events.expandedTitle());
        // The status drops the weekday: it takes the "j F" date after its first space, then the
        // event on a second line.
        assertEquals(today("j F")[0].substring(today[0].indexOf(' ') + 1) + "\n" + event, events.status());
        assertEquals(event, events.expandedBody());
        assertEquals(PrayTimes.class.getName(), events.clickIntent().getComponent().getClassName());
    }
}
