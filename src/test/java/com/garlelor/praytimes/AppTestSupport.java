package com.garlelor.praytimes;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Settings as a user leaves them, and a clock placed at a chosen local hour. */
final class AppTestSupport {

    private AppTestSupport() {
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Setup done, in the given language, in Bahrain's zone. */
    static void setUp(String language) {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Bahrain"));
        prefs().edit().putBoolean("conf_app", true).putString("app_lang", language).commit();
    }

    /**
     * Puts the saved city on the equator at the longitude of a whole-hour zone in which it is now
     * the given hour, so that its sun times fall near the clock's 6, 12 and 18 whatever the real
     * time of the run.
     */
    static void atLocalHour(int hour) {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        int offset = ((hour - utcHour) % 24 + 24 + 12) % 24 - 12;
        TimeZone.setDefault(new SimpleTimeZone(offset * 3600000, "test"));
        prefs().edit().putString("loc_lat", "0").putString("loc_long", String.valueOf(offset * 15)).commit();
    }

    /** Each row of the activity's list as the texts of the given cells joined by the separator. */
    static List<String> listRows(Activity activity, int listId, String separator, int... cells) {
        ListView list = activity.findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder text = new StringBuilder();
            for (int c = 0; c < cells.length; c++)
                text.append(c > 0 ? separator : "").append(((TextView) row.findViewById(cells[c])).getText());
            rows.add(text.toString());
        }
        return rows;
    }
}
