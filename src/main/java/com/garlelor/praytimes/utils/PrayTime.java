/*
 * Computes daily prayer times for one location from the sun's position. The constructor copies
 * location, clock format, method angles and minute offsets from Settings into the setting map and
 * the offset array. Each getTimes or getFloatTimes call sets the time zone and a longitude-shifted
 * Julian date. computeTimes then runs computePrayerTimes, adjustTimes, the midnight choice and
 * tuneTimes, and modifyFormats turns the hours into strings. Results hold nine entries indexed by
 * the static constants. jDate, lat, lng and timeZone are instance state that each call overwrites.
 */
package com.garlelor.praytimes.utils;

import android.content.Context;

import com.garlelor.praytimes.R;

import java.util.Date;
import java.util.HashMap;

public class PrayTime {
	
	/**
	 * Slot numbers shared by the time arrays, the offset array and the formatted output.
	 */
	public static int imsak =0,
	fajr =1,
	sunrise=2,
	dhuhr=3,
	asr=4,
	sunset =5,
	maghrib=6,
	isha=7,
	midnight =8;
	private Settings pref;
	private Context context;
 	/**
 	 * Each value is either a bare number (degrees) or "N min"; eval reads the leading number and
 	 * isMin tells the two apart.
 	 */
 	private HashMap<String, String> setting = new HashMap<String, String>();

	private 

	String invalidTime = "--:--";

	private String timeFormat = "24h" ;
	private String[] timeSuffixes ={"",""};

	private double elv = 0;

	private double lat,lng,jDate;
	private double timeZone = 1;

	/**
	 * Passes in computeTimes; each pass feeds the previous times back in as estimates for the
	 * sun's position.
	 */
	private int numIterations = 1;
	/**
	 * Minutes added in tuneTimes; the imsak, sunrise, dhuhr and sunset slots stay 0, since dhuhr
	 * minutes go through setting instead.
	 */
	private double[] offset = new double[]{0, 0, 0, 0 , 0 , 0 , 0 , 0 ,0};
	
	public PrayTime(Context context){
		this.context=context;
		pref = new Settings(this.context);
		
		lat=pref.getLocationLat();
		lng=pref.getLocationLong();
		elv=0;
		// Picks a row of methodParams for 0 to 7; 8 means custom angles from Settings.
		int m=pref.getCalcMethod();

    	if (!pref.time24Hrs()) {
    		timeFormat= "12h";
    		timeSuffixes = new String[] {this.context.getResources().getString(R.string.am), this.context.getResources().getString(R.string.pm)} ;
    	}
    	
		setting= new HashMap<String, String>();
		// The sign is dropped because adjustTimes subtracts imsak minutes from fajr: a fix of -10
		// becomes "10 min", so imsak = fajr - 10/60 h.
		setting.put("imsak", String.valueOf(pref.getFixTime(imsak)).replace("-", "")+" min");
		setting.put("dhuhr", pref.getFixTime(dhuhr)+" min");
		
		offset[fajr] =pref.getFixTime(fajr);
		offset[asr] = pref.getFixTime(asr);
		offset[maghrib] =pref.getFixTime(maghrib);
		offset[isha] = pref.getFixTime(isha);
		offset[midnight] = pref.getFixTime(midnight);

		// asrFactor turns "Standard" into shadow factor 1 and "Hanafi" into 2.
		if (pref.getIslamicReligon()==2) setting.put("asr","Standard");
	  	else setting.put("asr", "Hanafi");
		
		 // nightPortion has no case for "NightMiddle", so it falls back to half the night.
		 if (pref.angleBased()) setting.put("highLats", "AngleBased"); 
		 else setting.put("highLats","NightMiddle");
		 
		  // Parsed in computeTimes: 1, 2 and 3 pick start and end pairs; any other number uses
		  // sunset to sunrise.
		  setting.put("midnight",pref.getNightMethod()+"");
		
		// per method: fajr angle, maghrib angle (empty means 0 min), isha angle or minutes
		String[][] methodParams ={{"18", "4", "14"}, 
								{"16", "4", "14"},
								{"18", "", "18"}, 
								{"15", "", "15"},
								{"18", "", "17"},
								{"18.5", "", "90 min"}, 
								{"19.5","", "17.5"},
								{"17.7", "4.5", "14"} 
								};
		if (m==8){
			setting.put("fajr",pref.getCalcFajerAngle()+"");  
			setting.put("isha",pref.getCalcIshaaAngle()+"");
			setting.put("maghrib",pref.getCalcMagribAngle()+"");

		}else{
 
			// For a table row, an empty maghrib entry becomes "0 min", so maghrib equals sunset.
			// "90 min" for isha puts isha 1.5 h after maghrib.
			setting.put("fajr",methodParams[m][0]);
			setting.put("isha",methodParams[m][2]);
			
			if (methodParams[m][1].length()!=0) setting.put("maghrib",methodParams[m][1]);
			else setting.put("maghrib","0 min");
		}

	}
	

	// set time format
	public void setTimeFormat(String timeFormat){
		this.timeFormat= timeFormat;
	}

	// set time suffixes
	public void setTimeSuffixes(String[] timeSuffixes){
		this.timeSuffixes= timeSuffixes;
	}
	
	// get prayer times
	public   String[] getTimes(int year, int month,int day){
		timeZone=pref.getLocationTimezone(year, month, day);
		 jDate = julian(year, month, day);
		 // Moves the date by lng/15 hours: at longitude 45 that is 0.125 day earlier.
		 jDate = jDate  - (lng/ 360);

		 return (modifyFormats(computeTimes()));
		 
	}
	
	public   double[] getFloatTimes(int year, int month,int day){
		timeZone=pref.getLocationTimezone(year, month, day);
		 // The caller's format and suffixes are put back once the times are read.
		 String format=timeFormat;
		 String[] suffixes=timeSuffixes;
		 timeFormat="24h";
		 timeSuffixes=new String[] {"", ""} ;
		 jDate = julian(year, month, day);
		 jDate = jDate  - (lng/ 360);

		 double t[]=computeTimes();
		 String s[]=modifyFormats(t);
		 timeFormat=format;
		 timeSuffixes=suffixes;
		 for (int i=0;i<s.length;i++) {
			 // "HH:MM" becomes HH.MM, so "05:30" gives 5.30, not 5.5 hours. A "--:--" time gives
			 // NaN.
			 t[i]=s[i].equals(invalidTime)? Double.NaN : Double.parseDouble(s[i].replace(":", "."));
		 }
		 
		 return t;
		 
	}

	// get prayer times
	public String[] getTimes(Date date, double[] coordinates,double timezone, String dst){
		lat = coordinates[0];
		lng = coordinates[1];
		elv = 0;
		timeZone = timezone;
		// Date.getYear counts from 1900 and getMonth from 0, hence the +1900 and +1.
		jDate = julian(date.getYear()+1900, date.getMonth()+1, date.getDate());
		jDate = jDate  - (lng/ 360);

		return (modifyFormats(computeTimes()));
		}


	private String getFormattedTime(double time, String format, String[] suffixes) {
		String formattedTime;
		// NaN arises when arccos gets a value outside [-1, 1], i.e. the sun never reaches the
		// angle that day.
		if (Double.isNaN(time)) return invalidTime;
		
	 if (format.equalsIgnoreCase("Float")) return String.valueOf( time);
     if (suffixes.length==0) suffixes=timeSuffixes;
		
      // Example: 5.4958 h becomes 5.5041, giving 5 hours and floor(30.25) = 30 minutes, "05:30".
      time = DMath.fixHour(time+ 0.008333333333333333 );  // add 0.5/60 to round
	      int hours = (int)Math.floor(time);
	      double minutes = Math.floor((time - hours) * 60 );
	      String suffix=null;
	      if (format.equalsIgnoreCase("12h")) suffix=suffixes[(hours < 12)? 0:1];
	      String hour;
	  	
		if (format.equalsIgnoreCase("24h")){ hour = twoDigitsFormat(hours);}
		else{
      	// Maps 0 to 12, 13 to 1 and 12 to 12; the 12h hour is not zero-padded.
      	hour=String.valueOf((hours + 12 -1)%12+1);
		}
      formattedTime  = hour+":"+twoDigitsFormat((int)minutes)+(suffix != null ?(" " + suffix):"");
	      return formattedTime;	
	}

	private String getFormattedTime(double time, String format){
		return (getFormattedTime(time, format, new String[0]));
		}
	

	private double midDay(double time) {
		 double eqt = equationOfTime(jDate +time);
		 // Solar noon in local mean hours is 12 minus the equation of time, wrapped into 0..24.
		 double noon = DMath.fixHour(12 - eqt);
		 return noon;
	}


	private double sunAngleTime(double angle, double time){
		return sunAngleTime(angle, time, "");
	}

	private double sunAngleTime(double angle, double time, String direction) {
	 double decl = sunDeclination(jDate + time);
	 double noon = midDay(time);
	 // arccos yields the hour angle at which the sun is `angle` degrees below the horizon; the
	 // factor 1/15 turns degrees into hours, and "ccw" puts the result before noon.
	 double t = 0.06666666666666667*
		DMath.arccos((-DMath.sin(angle)- DMath.sin(decl)*DMath. sin(lat)) / 
			(DMath.cos(decl)*DMath.cos(lat) ));
	 return noon+ ((direction.equalsIgnoreCase("ccw"))? -t:t );
	}

	private double asrTime(double factor, double time) {
	 double decl = sunDeclination(jDate + time);
	 // Negated because sunAngleTime measures below the horizon, so this is an altitude above it
	 // where shadow length is factor plus the noon shadow.
	 double angle = -DMath.arccot(factor +DMath.tan( Math.abs(lat-decl) ));
	 return sunAngleTime (angle, time);
	}

	// compute equation of time
	private double equationOfTime(double jd) {
		 double eqt = sunPosition(jd)[1];
		 return eqt;
	}

	// compute declination angle of sun
	private double sunDeclination(double jd) {
		 double d =  sunPosition(jd)[0];
		 return d;
	}

	// compute declination angle of sun and equation of time
	private double[] sunPosition(double jd) {
		 // Days from the fixed epoch 2451545; g and q are wrapped into 0..360 degrees.
		 double D1 = jd - 2451545 ;
		 double g = DMath.fixAngle(357.529 + 0.98560028*D1)     ;
		 double q = DMath.fixAngle(280.459 + 0.98564736*D1)     ;
		 double L = DMath.fixAngle(q + (1.915*DMath.sin(g)) + (0.020*DMath.sin(2*g)));

		 double e = 23.439 - 0.00000036*D1;
		 double RA = DMath.arctan2(DMath.cos(e)*DMath. sin(L), DMath.cos(L))/ 15;
		 // The equation of time in hours is q/15 minus the right ascension in hours.
		 double eqt = q/15 - DMath.fixHour(RA);
		 double decl = DMath.arcsin(DMath. sin(e)*DMath. sin(L));

		 return  new double[] {decl, eqt};
	}

   // convert Gregorian date to Julian 00:00 UTC
	private double julian( int y, int m, int d) {
		 // January and February count as months 13 and 14 of the previous year. Example:
		 // 2000-01-01 gives y=1999, m=13, A=19, B=-13, JD = 2452653 + 428 + 1 - 13 - 1524.5 =
		 // 2451544.5.
		 if (m <= 2){
			y--;
			m += 12;
		 }
		 double A = Math.floor(y/ 100);
		 double B = 2 - A + Math.floor(A /4);
		 double JD = Math.floor(365.25*(y+ 4716))+ Math.floor(30.6001*(m+1))+ d+ B- 1524.5;
		 return JD;
	}

	// compute prayer times at given julian date
	private double[] computePrayerTimes(double [] times){
		// dayPortion divides the passed array in place, turning hour estimates into day fractions
		// that the sun functions add to jDate.
		double[] ds=dayPortion( times);
		 double  im = sunAngleTime(eval(setting.get("imsak")), ds[imsak], "ccw");
		 double fa = sunAngleTime(eval(setting.get("fajr")), ds[fajr], "ccw");
		 double sr = sunAngleTime(riseSetAngle(),ds[sunrise], "ccw");
		 double dh = midDay(ds[dhuhr]) ;
		 double as = asrTime(asrFactor(setting.get("asr")), ds[asr])  ;
		 double ss = sunAngleTime(riseSetAngle(), ds[sunset]) ;
		 double mg = sunAngleTime(eval(setting.get("maghrib")), ds[maghrib]) ;
		 double is = sunAngleTime(eval(setting.get("isha")), ds[isha]) ;
		 // Midnight is left at 0 here and set later in computeTimes.
		 return new double[] {im, fa, sr, dh, as, ss, mg, is,0};

	}

	// compute prayer times at given julian date
	private double[] computeTimes() {
		 // Starting guesses in hours for the first pass.
		 double t[] = {5,5,6,12,13,18,18,18,0};
		 for (int i=1;i<=numIterations;i++) t=computePrayerTimes (t);
		 t= adjustTimes(t);
		  // Example for method 1: sunset 18 and fajr 5 give timeDiff 11, so midnight is 18 + 5.5 =
		  // 23.5. Values past 24 are wrapped by fixHour when formatted.
		  if (Integer.parseInt(setting.get("midnight"))==1) t[midnight ]=  t[sunset] + timeDiff(t[sunset], t[fajr])/2;
		  else if (Integer.parseInt(setting.get("midnight"))==2) t[midnight ]=  t[maghrib] + timeDiff(t[maghrib], t[sunrise])/2;
		  else if (Integer.parseInt(setting.get("midnight"))==3) t[midnight ]=  t[maghrib] + timeDiff(t[maghrib], t[fajr])/2;
		  else  t[midnight ]=   t[sunset] + timeDiff(t[sunset], t[sunrise])/2;
		 t = tuneTimes(t);
		 return t;
	}

	// adjust times
	private double[] adjustTimes(double[]  times) {
		// Turns local mean solar time into zone time, e.g. zone 1 at longitude 10 adds 1/3 h.
		for (int i=0; i < times.length; i++)  times[i] += timeZone- (lng / 15);
		// The constructor only stores "AngleBased" or "NightMiddle", so this step always runs.
		if (!setting.get("highLats").equalsIgnoreCase("None")) times= adjustHighLats(times);
		// Imsak is taken after the high-latitude step so it follows the adjusted fajr; isha in
		// minutes likewise counts from the adjusted maghrib, so maghrib must be set first.
		if (isMin(setting.get("imsak"))) times[imsak ] =times[fajr]- eval(setting.get("imsak")) / 60;
		
		if (isMin(setting.get("maghrib"))) times[maghrib] = times[sunset]+ eval(setting.get("maghrib")) / 60;
		if (isMin(setting.get("isha"))) times[isha] = times[maghrib ]+ eval(setting.get("isha")) / 60;
		times[dhuhr ] += eval(setting.get("dhuhr")) / 60 ;

		return times;
	}

	// get asr shadow factor
	private double asrFactor(String  asrParam ) {
		 // These literals are the ones the constructor stores; any other value is read as a
		 // number.
		 double factor = (asrParam ==("Standard"))? 1:
			 ( asrParam ==("Hanafi"))? 2:eval( asrParam);
		  return factor;
	}

	// return sun angle for sunset/sunrise
private double riseSetAngle(){
  // elv is 0 in the shown code, so the angle is 0.833.
  double angle = 0.0347* Math.sqrt(elv); // an approximation
  return 0.833+ angle;
}

// apply offsets to the times
private double[] tuneTimes(double[] times) {
	// Runs after the midnight choice, so the fajr, sunset or maghrib offsets do not move midnight.
	for (int i=0; i< times.length; i++) times[i] += offset[i]/ 60 ;
	return times;
}

// convert times array to given time format
private String[]  modifyFormats(double[] times) {
	String[] ftimes={"","","","","","","","",""};
	for (int i=0; i< times.length; i++)  ftimes[i] = getFormattedTime(times[i], timeFormat);
	return ftimes;
}

// adjust times for locations in higher latitudes
private double[] adjustHighLats(double[] times) {
	// Night length across midnight, e.g. sunset 19 and sunrise 5 give 10 h.
	double nightTime = timeDiff(times[sunset], times[sunrise]);

	// eval takes the leading number of the setting even when it is a minute value.
	times[imsak ] = adjustHLTime(times[imsak ], times[sunrise], eval(setting.get("imsak")), nightTime, "ccw");
	times[fajr ] = adjustHLTime(times[fajr], times[sunrise],
			eval(setting.get("fajr")), nightTime, "ccw");
	times[isha ] = adjustHLTime(times[isha], times[sunset],
			eval(setting.get("isha")), nightTime);
	times[maghrib ] = adjustHLTime(times[maghrib],
			times[sunset], eval(setting.get("maghrib")), nightTime);

	    return times;
}

// adjust a time for higher latitudes
private double adjustHLTime(double time, double base, double angle, double night, String direction) {
	 // Example: AngleBased with 18 degrees and a 10 h night gives a 3 h portion, so a fajr 4 h
	 // before sunrise is moved to 3 h before; a NaN time is moved the same way.
	 double portion = nightPortion(angle, night);
	 double diff = (direction.equalsIgnoreCase("ccw"))?
		timeDiff(time, base):
		timeDiff(base, time);
	    if (Double.isNaN(time)|| diff > portion){

	    return base+ ((direction.equalsIgnoreCase("ccw"))? -portion:portion) ;
	    }else{
	    return time;
	    }
}
private double adjustHLTime(double time, double base, double angle, double night){return adjustHLTime( time,  base,  angle,  night,"");}

// the night portion used for adjusting times in higher latitudes
private double nightPortion(double angle, double night) {
	 String method = setting.get("highLats");
	 double portion = 0.5; // MidNight
	  // AngleBased gives angle/60 of the night, OneSeventh a seventh, anything else half.
	  if (method == "AngleBased")
		portion = angle / 60.0;
	  if (method == "OneSeventh")
		portion = 0.14286 ;
	  return  portion * night;
}

// convert hours to day portions
private double[] dayPortion(double[] times) {
	for (int i=0; i<times.length; i++) times[i] /= 24;
	return times;
}

// get local time zone
public double getTimeZone(Date date) {

	int year=date.getYear();
	// Date(year, ...) also counts years from 1900, so getYear passes back unchanged; the smaller
	// of the January and July offsets leaves out daylight saving.
	double t1 = gmtOffset( new Date(year,0, 1));
	double t2 = gmtOffset( new Date(year,6, 1));
	return Math.min(t1, t2);
}

// get daylight saving for a given date
public double getDst(Date date) {
		return 0;
}



//get GMT offset
 public double gmtOffset( Date date){		
	// Noon keeps the date from changing when shifted. Reparsing the GMT text as local time makes
	// the difference the local offset, e.g. +3 at UTC+3.
	date=new Date(date.getYear(),date.getMonth(), date.getDate(), 12, 0, 0);
	String localDate = date.toGMTString();
	 Date gmt=new Date(localDate.substring(0, localDate.lastIndexOf(' ')-1)); 
	 double hoursDiff = (date.getTime() -  gmt .getTime()) / 3600000.0;

	return hoursDiff;
}


//convert a string to num
private double eval(String arg){
	// Reads the text before the first space: "90 min" gives 90 and "18" gives 18; non-numeric text
	// throws NumberFormatException.
	String x[]=arg.split(" ");
		return 1*Double.valueOf(x[0]);
	
	}

private boolean isMin(String arg){
	return arg.indexOf("min")!= -1;
	}


public  double timeDiff(double time1, double time2){
	// Wraps the forward difference into 0..24, e.g. timeDiff(18, 5) = 11.
	return (double) DMath.fixHour(time2- time1) ;}

public static String twoDigitsFormat(int num) {
	return (num < 10) ? "0" + num : num+"";
}


static class DMath{
	// Degree-Based Math Class
	
	// degree to radian
	public static double dtr(double d){
		return d * Math.PI /180; }
	
	// radian to degree
	public static double rtd(double r){
		return r * 180/ Math.PI; }
	
	// degree sin
	public static double sin(double d ){
		return Math.sin(dtr(d)); }
	
	// degree cos
	public static double cos(double d ){
		return Math.cos(dtr(d)); }
	
	// degree tan
	public static double tan(double d ){
		return Math.tan(dtr(d)); }
	
	// degree arcsin
	public static double arcsin( double x ){
		return rtd(Math.asin(x)); }
	
	// degree arccos
	public static double arccos( double x ){
		return rtd(Math.acos(x)); }
	
	// degree arctan
	public static double arctan( double x ){
		return rtd(Math.atan(x)); }
	
	// degree arccot
	public static double arccot( double x ){
		// For x = 0, 1/x is infinity and the result is 90.
		return rtd(Math.atan(1/x)); }
	
	// degree atan2
	public static double arctan2(double y, double x) {
		return rtd(Math.atan2(y,x)); }
	
	// degree fix angle
	public static double fixAngle( double a ){
		return fix(a, 360); }
	
	// degree fix hour
	public static double fixHour( double a ){
		return fix(a, 24 ); }
	
	// degree modulus
	public static double fix(double a, double b) {
		// Example: fix(-30, 360) = -30 - 360*(-1) = 330.
		a =  a - b*(Math.floor(a/b)) ;
		return (a<0) ? a+b : a;
	}
	
}
}
