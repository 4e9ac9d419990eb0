/*
 * Computes the compass bearing and the great-circle distance from a given latitude/longitude to
 * one of five fixed reference points. The points are rows of a coordinate table indexed by the
 * public int constants. The target stored by setLocation is the default for the two-argument
 * getDirection.
 */
package com.garlelor.praytimes.utils;

public class Direction {
	public static int KABA = 0;
	public static int NAJAF = 1;
	public static int KARBALA = 2;
	public static int MASHHAD = 3;
	public static int MADINA = 4;

	/**
	 * Index into locList used by the two-argument getDirection; it starts at row 0.
	 */
	private int loc = KABA;
	
	/**
	 * {latitude, longitude}
	 */
	private double[][] locList = new double[][] { 
			{ 21.42252, 39.82621 }, 
			{ 31.9959, 44.3144 }, 
			{ 32.6163, 44.0323 },
			{ 36.2879, 59.6157}, 
			{ 24.469, 39.6114 } 
			};

	
	/**
	 * An index outside 0..4 is not checked here, so a later lookup throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setLocation(int loc) {
		this.loc = loc;
	}

	/**
	 * To find the Qibla Direction from a given location to a Destination
	 * @param latFrom
	 * @param lngFrom
	 * @param latTo
	 * @param lngTo
	 * @return direction in degrees
	 */
	private double findDirection(double latFrom, double lngFrom, double latTo, double lngTo) {
		double latFromRad = Math.toRadians(latFrom);
		double latToRad = Math.toRadians(latTo);
		double longDiffRad = Math.toRadians(lngFrom - lngTo);
		double rad = getDirectionRad(latFromRad, latToRad, longDiffRad);
		return Math.toDegrees(rad);
	}

	private double getDirectionRad(double latFromRad, double latToRad,
			double longDiffRad) {
		// This is the initial-bearing formula atan2(sin Δλ, cos φ1·tan φ2 − sin φ1·cos Δλ), where
		// Δλ is lngFrom − lngTo. The result lies in (−π, π].
		return Math.atan2(Math.sin(longDiffRad),
				(Math.cos(latFromRad) * Math.tan(latToRad))
						- (Math.sin(latFromRad) * Math.cos(longDiffRad)));
	}

	/**
	 * Return the Direction to the selected location in [0, 360) [0] and the negated raw direction [1] respectively
	 * @param latitude
	 * @param longitude
	 * @return
	 */
	public double[] getDirection(double latitude, double longitude) {
		return getDirection(latitude, longitude, loc);
	}
	
	public double[] getDirection(double latitude, double longitude, int location) {
		double latTo = locList[location][0];
		double lngTo = locList[location][1];
		double direction = 0;
		double degreesToNorth = 0;
		direction = findDirection(latitude, longitude, latTo, lngTo);
		// A bearing from atan2 is never below −180, so adding 360 once lands it in [0, 360). For
		// example, −45 becomes 315.
		if (direction < 0){
			direction = direction+360;
		}
		// The raw, unnormalised bearing is computed again, so for a raw −45 the array is {315,
		// 45}.
		degreesToNorth = findDirection(latitude, longitude, latTo, lngTo);
		
		double[] d = {direction, -degreesToNorth};
		return d;
	}
	
	public int getDistance(double latitude, double longitude, int location){
		int Radius = 6371;
		double latTo = locList[location][0];
		double lngTo = locList[location][1];
		double dLat = Math.toRadians(latitude-latTo);
		double dLng = Math.toRadians(longitude-lngTo);
		double latToRad = Math.toRadians(latTo);
		double latFromRad = Math.toRadians(latitude);
		
		// Haversine term; identical points give a = 0 and a distance of 0.
		double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
		        Math.sin(dLng/2) * Math.sin(dLng/2) * Math.cos(latToRad) * Math.cos(latFromRad); 
		double b = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a)); 
		double d = Radius * b;
		// The distance is the Earth radius 6371 times the central angle, cast to int, which
		// truncates toward zero.
		return (int) d;
	}
}
