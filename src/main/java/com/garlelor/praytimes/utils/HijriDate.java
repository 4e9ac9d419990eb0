/*
 * Converts a Gregorian date to an Islamic (Hijri) date through a Julian day number, and formats
 * the result with localized month and weekday names. setDate stores the date, moves the Calendar c
 * to it and recomputes hdate, a seven-slot array that get and getHijriDate read. The constructor
 * computes hdate from the field defaults.
 */
package com.garlelor.praytimes.utils;

import android.content.Context;

import com.garlelor.praytimes.MyApp;
import com.garlelor.praytimes.R;

import java.util.Calendar;

public class HijriDate {
    /**
     * Index constants for the array that calcDate builds and get reads.
     */
    public static int DAY = 0;
    public static int MONTH = 1;
    public static int YEAR = 2;
    public static int WEEK_DAY = 3;
    public static int ISLAMIC_DAY = 4;
    public static int ISLAMIC_MONTH = 5;
    public static int ISLAMIC_YEAR = 6;

    private int[] hdate;
    private int day = 22;
    private int month = 5;
    private int year = 1985;
    private String[] hMonth;
    private String[] wdays;
    private Calendar c = Calendar.getInstance();

    public HijriDate(Context context) {
        hMonth = context.getResources().getStringArray(R.array.hmonths);
        wdays = context.getResources().getStringArray(R.array.days);
        hdate = calcDate();
    }

    public void setDate(int y, int m, int d) {
        day = d;
        month = m;
        year = y;

        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.MONTH, month - 1);
        c.set(Calendar.YEAR, year);

        hdate = calcDate();
    }

    /**
     * t must be one of the index constants, 0 to 6.
     */
    public int get(int t) {
        return hdate[t];
    }

    /**
     * Each letter is a regex replaced in turn on the previous result, so text inserted by an
     * earlier step is scanned by later ones. With day 5, month 9 and year 1445, "j/n/y" gives
     * "5/9/1445". The w and F steps subtract 1 to turn the 1-based values into array indexes.
     */
    public String getHijriDate(String format) {
        return format
                .replaceAll("j", (hdate[ISLAMIC_DAY]) + "")
                .replaceAll("n", (hdate[ISLAMIC_MONTH]) + "")
                .replaceAll("y", (hdate[ISLAMIC_YEAR]) + "")
                .replaceAll("w", wdays[hdate[WEEK_DAY] - 1])
                .replaceAll("F", hMonth[hdate[ISLAMIC_MONTH] - 1]);
    }

    /**
     * Traced for 2000-01-01: jy is 1999 and jm is 14, so jd is 730134+428+1+1720995, or 2451558.
     * The correction, with ja of 19, adds -12.25, and the floor returns 2451545.
     */
    private double julianDate(int year, int month, int day) {
        int jy = year < 0 ? year + 1 : year;
        int jm;
        if (month > 2) {
            jm = month + 1;
        } else {
            jy--;
            jm = month + 13;
        }

        double jd = Math.floor(365.25 * jy) + Math.floor(30.6001 * jm) + day + 1720995.0;

        // Gregorian calendar correction
        if (day + (month + year * 12) * 31 >= 588829) {
            int ja = (int) (0.01 * jy);
            jd += (2 - ja) + 0.25 * ja;
        }

        return Math.floor(jd);
    }

    private int[] calcDate() {
        double jd, l, n, j;
        // The user's day offset shifts the Julian day before the conversion, which moves the Hijri
        // result by whole days.
        jd = julianDate(year, month, day) + MyApp.getUserSettings().getHijriFixDate();
        l = jd - 1948440 + 10632;
        n = int_part((l - 1) / 10631);
        l = l - 10631 * n + 354;
        j = (int_part((10985 - l) / 5316)) *
                (int_part((50 * l) / 17719)) +
                (int_part(l / 5670)) *
                        (int_part((43 * l) / 15238));
        l = l - (int_part((30 - j) / 15)) *
                (int_part((17719 * j) / 50)) -
                (int_part(j / 16)) *
                        (int_part((15238 * j) / 43)) + 29;
        int hmonth = (int) int_part((24 * l) / 709);
        int hday = (int) (l - int_part((709.0 * hmonth) / 24));
        int hyear = (int) (30 * n + j - 30);

        int dateInfo[] = new int[7];
        dateInfo[DAY] = this.day;
        dateInfo[MONTH] = this.month;
        dateInfo[YEAR] = this.year;
        // WEEK_DAY is read from c, and only setDate moves c to the stored date.
        dateInfo[WEEK_DAY] = c.get(Calendar.DAY_OF_WEEK);
        dateInfo[ISLAMIC_DAY] = hday;
        dateInfo[ISLAMIC_MONTH] = hmonth;
        dateInfo[ISLAMIC_YEAR] = hyear;

        return dateInfo;
    }

    /**
     * Truncates toward zero with a 1e-7 tolerance, so 2.99999995 gives 3 and -2.5 gives -2.
     */
    private double int_part(double n) {
        double t = 1.0e-7;

        if (n < -t) {
            n = Math.ceil(n - t);
        } else
            n = Math.floor(n + t);

        return n;
    }

}
