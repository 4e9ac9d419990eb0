package com.garlelor.praytimes;

import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.garlelor.praytimes.utils.PrayTime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PrayTimesTest {

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Bahrain"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("conf_app", true).putString("app_lang", "en").commit();
    }

    @Test
    public void showsTheTimesOfTheDefaultCity() {
        PrayTimes activity = Robolectric.buildActivity(PrayTimes.class).setup().get();

        assertEquals("Tubli - Bahrain", ((TextView) activity.findViewById(R.id.cityName)).getText().toString());
        ListView times = activity.findViewById(R.id.lstTimes);
        Calendar c = Calendar.getInstance();
        String[] expected = new PrayTime(activity).getTimes(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH));
        String[] names = {"Fajr", "Sunrise", "Dhuhr", "Sunset", "Maghrib"};
        int[] slots = {PrayTime.fajr, PrayTime.sunrise, PrayTime.dhuhr, PrayTime.sunset, PrayTime.maghrib};
        assertEquals(names.length, times.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            TextView name = times.getAdapter().getView(i, null, times).findViewById(R.id.labelLeft);
            TextView time = times.getAdapter().getView(i, null, times).findViewById(R.id.labelRight);
            assertEquals(names[i], name.getText().toString());
            assertEquals(expected[slots[i]], time.getText().toString());
        }
    }
}
