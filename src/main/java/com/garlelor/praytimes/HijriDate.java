/*
 * Converts a Gregorian date into an Islamic day, month and year and fills a format string with
 * resource names. The day/month/year fields and the Calendar c hold the chosen date; setDate
 * updates both and recomputes the cached hdate array, which get and getHijriDate read through the
 * static index constants. calcDate goes from a Julian day number made by julianDate through
 * integer-part arithmetic to the Islamic date. It then shifts the day by the Hijri correction read
 * from Settings.
 */
package com.garlelor.praytimes;

import android.content.Context;

import java.util.Calendar;

public class HijriDate {
	/**
	 * Indexes into the seven-element array that calcDate returns.
	 */
	public static int DAY=0, MONTH=1, YEAR=2, WEEK_DAY=3 , ISLAMIC_DAY=4, ISLAMIC_MONTH=5, ISLAMIC_YEAR=6;
	private int day=22, month=5, year=1985;
	private Settings pref;
	private int[] hdate;
	private Context context;
	private Calendar c;
	private String[] wdays;
	private String[] hMonth;

	public HijriDate(Context context){
		this.context=context;
		pref = new Settings(this.context);
		c  = Calendar.getInstance();
        hMonth=context.getResources().getStringArray(R.array.hmonths);  
        wdays=context.getResources().getStringArray(R.array.days);
        hdate=calcDate();
	}

	public void setDate(int year,int month,int day){
		this.day=day;
		this.month=month;
		this.year=year;
		c.set(Calendar.DAY_OF_MONTH, day);
		// Calendar months are 0-based while the month argument is 1-based.
		c.set(Calendar.MONTH, month-1);
		c.set(Calendar.YEAR, year);
		hdate=calcDate();
	}

	public int get(int field){
		return hdate[field];
	}
	
	
	public String getHijriDate(String dateStr){
		// Calendar.DAY_OF_WEEK runs from 1 to 7, hence the -1 into wdays; F likewise looks up
		// hMonth by month-1. Example: "j F y" with day 5, month 9, year 1445 becomes "5 <ninth
		// hMonth entry> 1445".
		dateStr=dateStr.replaceAll("w", wdays[hdate[WEEK_DAY]-1]+"");
		dateStr=dateStr.replaceAll("j", hdate[ISLAMIC_DAY]+"");
		dateStr=dateStr.replaceAll("n", hdate[ISLAMIC_MONTH]+"");
		dateStr=dateStr.replaceAll("y", hdate[ISLAMIC_YEAR]+"");
		dateStr=dateStr.replaceAll("F", hMonth[hdate[ISLAMIC_MONTH]-1]);
		return dateStr;
	}
	
	
	private double julianDate(int y,int m,int d){		
	/**
	 *  This function determines the Julian Date number  
	 *  corresponding to the day starting at 0.0 hours Universal time
	 *  (Greenwich midnight).
	 */
		int igreg = 15 + 31*(10 + 12 *1582);  /** 1582 October 15 */
		int jy = y;
		int jm;
		double jd;
		if (y < 0){ jy++;	}
		// January and February count as months 13 and 14 of the previous year, e.g. m=2, y=2000
		// gives jy=1999, jm=15.
		if (m > 2){	jm = m + 1;	} else {jy--; jm = m + 13;}
		jd = Math.floor(365.25 * jy)+Math.floor(30.6001*jm)+d+1720995;
		/** test for whether transition to Gregorian calendar */
		if (d + m*31 + y*372 >= igreg){
			int ja = (int)(0.01 * jy);
			// Example: jy=1999 gives ja=19, so jd changes by 2 - 19 + 4.75.
			jd = jd + 2 - ja + (0.25 * ja);
		}
		return  Math.floor(jd);
	}
	
	private boolean isALeapYear(int year){
		// Eleven remainders out of each 30-year cycle give a 355-day year.
		switch(year%30){
		   case 2:
		   case 5:
		   case 7:
		   case 10:
		   case 13:
		   case 15:
		   case 18:
		   case 21:
		   case 24:
		   case 26:
		   case 29:
			   return true;
		   default:
			   return false;
		  }	  
	}

	private int getDaysInThisYear(int year){
		if (isALeapYear(year)) return 355; 
	    else return 354;
	}
	
	private double int_part(double f){
	  double fa;
	  // ceil or floor with a small tolerance
	  if(f<-1E-7)  fa=Math.ceil(f-1E-7); 
	  else  fa=Math.floor(f+1E-7); 
	  
	   return fa;
	}
	
	private int[] calcDate(){
		double l = julianDate(year,month,day) - 1948440 + 10632;
		// n counts whole blocks of 10631 days, and iy later adds 30 years per block.
		double n = int_part((l - 1) / 10631);
		l = l - 10631 * n + 354;
		double j = (int_part((10985 - l) / 5316))*(int_part((50 * l) / 17719))+(int_part(l / 5670))*(int_part((43 * l) / 15238));
		l = l - (int_part((30 - j) / 15))*(int_part((17719 * j) / 50))-(int_part(j / 16))*(int_part((15238 * j) / 43)) + 29;
		double im = int_part((24 * l) / 709);
		double id = l - int_part((709 * im) / 24);
		double iy = 30 * n + j - 30;
		int dd=(int) id;
		int mm=(int) im;
		int yy=(int) iy;
		// Adds the correction and wraps a day outside 1..30 into the neighbouring month, then a
		// month outside 1..12 into the neighbouring year. Example: day 30 of month 12 with +2
		// becomes day 2 of month 1 of the next year. Day 1 with -1 becomes day 30 of the previous
		// month.
		if (pref.getHijriFixDate()!=0){
			dd=dd+pref.getHijriFixDate();
			if (dd<1){dd=30;mm=mm-1;}
			else if (dd>30){dd=dd-30;mm=mm+1;}
			
			if (mm<1){mm=12;yy=yy-1;}
			else if (mm>12){mm=1;yy=yy+1;}
		}
		int myRes[]=new int[7];
		myRes[DAY]=day;
		myRes[MONTH]=month;
		myRes[YEAR]=year;
		// Taken from c rather than from the computed date, with 1 meaning Sunday.
		myRes[WEEK_DAY]=c.get(Calendar.DAY_OF_WEEK);
		myRes[ISLAMIC_DAY]=dd;
		myRes[ISLAMIC_MONTH]=mm;
		myRes[ISLAMIC_YEAR]=yy;
		return myRes;		
	}
}
