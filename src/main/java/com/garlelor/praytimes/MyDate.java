package com.garlelor.praytimes;

public class MyDate {
	
	// ---------------------- Helper Functions --------------------
	// integer part of a float number
	public double int_part(double n) {
	// Truncates toward zero, with a 1e-7 tolerance so floating error lands on the intended
	// integer: int_part(2.99999995) is 3, int_part(-2.5) is -2.
	if (n < -0.0000001) return Math.ceil(n - 0.0000001);
	return Math.floor(n + 0.0000001);
	}

	// Gregorian date to Julian day
	public double julianDate(int y, int m, int d) {
	// 15 October 1582 packed as d + 31 * (m + 12 * y), which is 588829; dates packed the same way
	// at or after it get the Gregorian correction below.
	int JGREG = 15 + 31 * (10 + 12 * 1582);
	int julianYear = y;
	if (y < 0) julianYear++;
	int julianMonth = m;
	// January and February count as months 13 and 14 of the previous year, so any leap day falls
	// at the end of the counted year.
	if (m > 2) { julianMonth++; }
	else { julianYear--; julianMonth += 13; }
	double julian = (Math.floor(365.25 * julianYear) + Math.floor(30.6001 * julianMonth) + d + 1720995.0);
	if (d + 31 * (m + 12 * y) >= JGREG)
	{
	int ja = (int) (0.01 * julianYear);
	julian += 2 - ja + (0.25 * ja);
	}
	return Math.floor(julian);
	}

	
	// ---------------------- Calculation Functions --------------------
	// Hijri date for the given Gregorian date, formatted with the
	// placeholders j (day), F (month name), n (month number) and y (year)

	public String hdate(String f, int y, int m, int d, String hm[], int fixday) {
		
	// Because d is only added, d + fixday may run past the month's end or below 1 and still gives
	// a valid day number.
	double jd = julianDate(y,m,d+fixday);
	double l = jd - 1948440 + 10632;
	double n = int_part((l - 1) / 10631);
	l = l - 10631 * n + 354;
	double j = (int_part((10985 - l) / 5316)) *
	(int_part((50 * l) / 17719)) + (int_part(l / 5670)) *
	(int_part((43 * l) / 15238));
	l = l - (int_part((30 - j) / 15)) *
	(int_part((17719 * j) / 50)) - (int_part(j / 16)) *
	(int_part((15238 * j) / 43)) + 29;
	Double mm = int_part((24 * l) / 709);
	Double dd = l - (int)(709 * mm) / 24;
	Double yy = 30 * n + j - 30;
	
	// The replacements run in order over the whole string, so the month name from hm goes in
	// last, after the letters j, n and y are replaced.
	f = f.replaceAll("j", "" + (dd.intValue()));
	f = f.replaceAll("n", ""+mm.intValue());
	f = f.replaceAll("y", ""+yy.intValue());
	// mm is 1-based, so hm must hold at least 12 names in month order.
	f = f.replaceAll("F", hm[mm.intValue()-1]);
	return f;
	}

}
