/*
 * Finds the user's location for a caller's LocationHandler by one of three routes: a Geocoder
 * search by city name, the fused provider when online and the provider is not GPS, or
 * LocationManager GPS updates otherwise. Fixes from either location route go to setLocation. It
 * rounds the fix, saves the coordinates and a city name in the user settings, and then either
 * reverse-geocodes in findCityLocTask or reports at once. The fields handler, Loc, pd and
 * currentProvider are shared and overwritten on each request. A request made without permission
 * asks for it and reports failure with null; requestLocationAgain repeats it later.
 */
package com.garlelor.praytimes.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.garlelor.praytimes.MyApp;
import com.garlelor.praytimes.R;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

@SuppressLint("MissingPermission")
public class LocationUtils {
	private Context context;
	/**
	 * A single LocationInfo is reused and mutated by every request, so handlers receive the same
	 * object each time.
	 */
	private LocationInfo Loc;
	private LocationHandler handler;
	private ProgressDialog pd;
	private Dialog searchDialog;
	private LocationManager lm;
	private LocationListener locationListener = null;
	private String currentProvider;
	private FusedLocationProviderClient mFusedLocationClient;
	private LocationRequest mLocationRequest;
	private LocationCallback mLocationCallback;
	public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
	/**
	 * Works out to 5000 ms, half the 10000 ms update interval.
	 */
	public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;
	private static final String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	public static String GPS = LocationManager.GPS_PROVIDER;
	public static String NETWORK = LocationManager.NETWORK_PROVIDER;
	public static String AUTO = LocationManager.PASSIVE_PROVIDER;
	/**
	 * App-defined value, not a LocationManager provider, that selects the fused client's last
	 * known location in updateLocation.
	 */
	public static String LAST_LOCATION = "LAST_LOCATION";

	public class LocationInfo {
		public Double Latitude;
		public Double Longitude;
		public String CityName;
		public String CountryName;
		public String FullCityName;
	}

	/**
	 * The empty bodies let callers override only the callback they need. onFailure receives null
	 * when permission is missing, and Loc otherwise.
	 */
	public static class LocationHandler {
		public void onSuccess(LocationInfo loc) {
		}

		public void onFailure(LocationInfo loc) {
		}
	}

	/**
	 * The context must be able to host the progress and search dialogs built here.
	 */
	public LocationUtils(final Context c) {
		context = c;
		mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);

		Loc = new LocationInfo();
		pd = new ProgressDialog(c);

		searchDialog = new Dialog(c);
		searchDialog.setContentView(R.layout.dlg_findcity);
		searchDialog.setTitle(R.string.location);
	}

	private void requestPermissions() {
		// Request code 23 is the code the permission result will carry back to the Activity found
		// by scanForActivity.
		ActivityCompat.requestPermissions(scanForActivity(context), permissions, 23);

	}

	private boolean isPermissionGranted() {
		// True only if both fine and coarse location are granted.
		return !((PermissionChecker.checkSelfPermission(context, permissions[0]) != PackageManager.PERMISSION_GRANTED) ||
				(PermissionChecker.checkSelfPermission(context, permissions[1]) != PackageManager.PERMISSION_GRANTED));
	}

	/**
	 * Unwraps ContextWrapper base contexts recursively, and returns null if the chain ends without
	 * an Activity.
	 */
	private static Activity scanForActivity(Context cont) {
		if (cont == null)
			return null;
		else if (cont instanceof Activity)
			return (Activity) cont;
		else if (cont instanceof ContextWrapper)
			return scanForActivity(((ContextWrapper) cont).getBaseContext());

		return null;
	}

	/**
	 * The three button listeners are set again on each call, replacing those of the earlier
	 * request, and each listener captures this call's handler.
	 */
	public void requestLocation(final LocationHandler h) {
		handler = h;

		if (!isPermissionGranted()) {
			requestPermissions();
			handler.onFailure(null);
			return;
		}

		EditText txt = ((EditText) searchDialog.findViewById(R.id.txtName));
		Button btnFindCity = (Button) searchDialog.findViewById(R.id.btnFindCity);
		Button btnFindGPS = (Button) searchDialog.findViewById(R.id.btnFindGPS);
		Button btnFindInternet = (Button) searchDialog.findViewById(R.id.btnFindInternet);

		btnFindCity.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MyApp.gaSendEvent("Location", "Click", "Find By Name");
				// Offline, the dialog stays open and only a toast is shown, so the user can retry.
				if (MyApp.isOnline(context)) {
					searchDialog.dismiss();
					requestLocationByName(txt.getText().toString(), true, h);
				} else {
					Toast.makeText(context, R.string.search_error, Toast.LENGTH_SHORT).show();
				}
			}
		});

		btnFindInternet.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchDialog.dismiss();
				MyApp.gaSendEvent("Location", "Click", "Find By Network");
				// Checks that location services are on at all, not that GPS in particular is
				// enabled.
				if (!isLocationEnabled(context))
					showGPSDisabledAlert();
				else
					requestLocation(NETWORK, true, h);
			}
		});

		btnFindGPS.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchDialog.dismiss();
				MyApp.gaSendEvent("Location", "Click", "Find By GPS");
				if (!isLocationEnabled(context))
					showGPSDisabledAlert();
				else
					requestLocation(GPS, true, h);
			}
		});

		searchDialog.show();
	}

	/**
	 * Asks again with the handler of the last request, once the permission it asked for is granted.
	 */
	public void requestLocationAgain() {
		requestLocation(handler);
	}

	public void requestLastLocation(boolean showProgressDialog, LocationHandler h) {
		requestLocation(LAST_LOCATION, showProgressDialog, h);
	}

	/**
	 * Routing: when online and the provider is not GPS, the fused client is used. Otherwise
	 * LocationManager GPS updates start, every 10 s with a minimum distance of 0, even when
	 * NETWORK or LAST_LOCATION was asked for offline.
	 */
	public void requestLocation(String provider, boolean showProgressDialog, final LocationHandler h) {
		handler = h;
		currentProvider = provider;

		if (!isPermissionGranted()) {
			requestPermissions();
			handler.onFailure(null);
			return;
		}

		pd.setMessage(context.getResources().getString(R.string.gpsloading));
		pd.setCancelable(true);
		// Cancelling the progress dialog stops whichever update source is running.
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				MyApp.gaSendEvent("Location", "Click", "Cancel Search");
				removeLocationUpdates();
			}
		});
		if (showProgressDialog) {
			pd.show();
		}

		if ((MyApp.isOnline(context)) && (!provider.equalsIgnoreCase(GPS))) {
			updateLocation();
		} else {
			if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
					(ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
				noPermissions();
				return;
			}
			lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			locationListener = new MyLocationListener();
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, locationListener);
		}
	}

	private void noPermissions() {
		if (pd.isShowing())
			pd.cancel();
	}

	/**
	 * Removing updates first makes the first fix end the search. A null fix reports failure with
	 * whatever Loc still holds.
	 */
	private void setLocation(Location location) {
		removeLocationUpdates();

		if (location == null) {
			handler.onFailure(Loc);
			return;
		}

		Loc.Latitude = round(location.getLatitude(), 3);
		Loc.Longitude = round(location.getLongitude(), 3);

		// Online, the placeholder "NET" is saved and findCityLocTask later replaces the city name
		// and dismisses the progress dialog. Offline, "GPS" is saved and success is reported here.
		if (MyApp.isOnline(context)) {
			Loc.FullCityName = "NET";
			MyApp.getUserSettings().setLocationLat(Loc.Latitude);
			MyApp.getUserSettings().setLocationLong(Loc.Longitude);
			MyApp.getUserSettings().setCityName(Loc.FullCityName);
			new findCityLocTask().execute(Loc.Latitude, Loc.Longitude);
		} else {
			if (pd.isShowing())
				pd.dismiss();

			Loc.FullCityName = "GPS";
			MyApp.getUserSettings().setLocationLat(Loc.Latitude);
			MyApp.getUserSettings().setLocationLong(Loc.Longitude);
			MyApp.getUserSettings().setCityName(Loc.FullCityName);
			handler.onSuccess(Loc);
			Toast.makeText(context, R.string.search_ok, Toast.LENGTH_SHORT).show();
		}
	}

	private void removeLocationUpdates() {
		if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
				(ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
			noPermissions();
			return;
		}
		// Both are removed, since either may be the one running, and the fused client takes no
		// null callback.
		if (locationListener != null) {
			lm.removeUpdates(locationListener);
		}
		if (mLocationCallback != null) {
			mFusedLocationClient.removeLocationUpdates(mLocationCallback);
		}
	}

	/**
	 * The typed name fills all three name fields, so a failed search hands back the query itself.
	 * This path makes no permission check.
	 */
	public void requestLocationByName(String cityName, boolean showProgressDialog, LocationHandler h) {
		handler = h;
		Loc.CityName = cityName;
		Loc.CountryName = cityName;
		Loc.FullCityName = cityName;

		pd.setMessage(context.getResources().getString(R.string.searching));
		if (showProgressDialog) {
			pd.show();
		}
		new findCityTask().execute(cityName);
	}

	/**
	 * Going through Double.toString rounds the double's decimal text half up, so 1.2345 gives
	 * 1.235 and 31.77654 gives 31.777.
	 */
	private static double round(double value, int places) {
		BigDecimal bd = new BigDecimal(Double.toString(value));
		bd = bd.setScale(places, BigDecimal.ROUND_HALF_UP);
		return bd.doubleValue();
	}

	@SuppressLint("MissingPermission")
	private void updateLocation() {
		if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
				(ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
			noPermissions();
			return;
		}


		// A null last location calls nothing, so neither handler method runs and the progress
		// dialog stays until the user cancels it.
		if (currentProvider.equalsIgnoreCase(LAST_LOCATION)) {
			mFusedLocationClient.getLastLocation()
					.addOnSuccessListener(new OnSuccessListener<Location>() {
						@Override
						public void onSuccess(Location location) {
							if (location != null) {
								setLocation(location);
							}
						}
					});
		} else {
			// Updates use high accuracy, and only the first result is used before updates are
			// removed.
			mLocationRequest = LocationRequest.create();
			mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
			mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
			mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			mLocationCallback = new LocationCallback() {
				@Override
				public void onLocationResult(LocationResult locationResult) {
					setLocation(locationResult.getLastLocation());
					mFusedLocationClient.removeLocationUpdates(mLocationCallback);
				}
			};
			// A null Looper delivers callbacks on the calling thread's looper.
			mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null /* Looper */);
		}
	}

	/**
	 * On KitKat and later, a missing LOCATION_MODE setting counts as off. Earlier versions treat
	 * any non-empty list of allowed providers as enabled.
	 */
	private static boolean isLocationEnabled(Context mContext) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			int locationMode;
			try {
				locationMode = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
				locationMode = 0;
			}
			return locationMode != Settings.Secure.LOCATION_MODE_OFF;
		} else {
			String locationProviders = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			return !TextUtils.isEmpty(locationProviders);
		}
	}

	private void showGPSDisabledAlert() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		// The alert cannot be dismissed by tapping outside it. OK opens the system location
		// settings.
		alertDialogBuilder.setMessage(R.string.gpsds).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent callGPSSettingIntent = new Intent(
						android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				context.startActivity(callGPSSettingIntent);
			}
		});
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}

	/**
	 * Any fix goes straight to setLocation, which ends the updates.
	 */
	private class MyLocationListener implements LocationListener {

		public void onLocationChanged(Location loc) {
			setLocation(loc);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			// When the provider is out of service, updates stop without calling the handler, so
			// only the progress dialog shows the search is over.
			if (status == LocationProvider.OUT_OF_SERVICE) {
				if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
						(ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
					noPermissions();
					return;
				}

				lm.removeUpdates(locationListener);
			}

		}
	}

	/**
	 * Runs the forward geocoding off the main thread and handles the result on it.
	 */
	private class findCityTask extends AsyncTask<String, Void, Void> {
		private List<Address> addresses = null;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(String... params) {
			// Returns up to 10 matches, localized to the user's language. Any exception leaves
			// addresses null, which leads to the failure path.
			final Geocoder geocoder = new Geocoder(context, new Locale(MyApp.getUserSettings().getLanguage()));
			try {
				addresses = geocoder.getFromLocationName(params[0], 10);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (pd.isShowing())
				pd.dismiss();

			int i;
			// With several matches the user picks one from a list, and with one match it is used
			// directly.
			if (addresses == null || addresses.isEmpty()) {
				Toast.makeText(context, R.string.search_error, Toast.LENGTH_SHORT).show();
				handler.onFailure(Loc);
			} else if (addresses.size() > 1) {
				String adds[] = new String[addresses.size()];
				for (i = 0; i < addresses.size(); i++) {
					adds[i] = "";

					// A feature name, when present and not the same String object as the
					// sub-locality, replaces the sub-locality prefix rather than adding to it. For
					// sub-locality A, feature B, locality C and country D the label is "B - C -
					// D".
					if (addresses.get(i).getSubLocality() != null)
						adds[i] = addresses.get(i).getSubLocality() + " - ";

					if ((addresses.get(i).getFeatureName() != null) && (addresses.get(i).getFeatureName() != addresses.get(i).getSubLocality()))
						adds[i] = addresses.get(i).getFeatureName() + " - ";

					// The country name is rewritten inside the Address, so selectCity reads the
					// changed value.
					addresses.get(i).setCountryName(fixCityName(i));

					adds[i] += addresses.get(i).getLocality() + " - " + addresses.get(i).getCountryName();
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.sel_loc).setItems(adds, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selectCity(which);
					}
				});
				builder.show();
			} else if (addresses.size() == 1) {
				selectCity(0);
			}
		}

		/**
		 * Returns "" for a missing country name, and otherwise swaps occurrences of one string
		 * resource for another.
		 */
		private String fixCityName(int i) {
			if (addresses.get(i).getCountryName() == null)
				return "";

			try {
				String israel = context.getResources().getString(R.string.israel);
				String palestine = context.getResources().getString(R.string.palestine);
				if (addresses.get(i).getCountryName() != null)
					return addresses.get(i).getCountryName().replace(israel, palestine);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			return addresses.get(i).getCountryName();
		}

		private void selectCity(int i) {
			addresses.get(i).setCountryName(fixCityName(i));
			Loc.Latitude = round(addresses.get(i).getLatitude(), 3);
			Loc.Longitude = round(addresses.get(i).getLongitude(), 3);
			Loc.CityName = addresses.get(i).getLocality();
			Loc.CountryName = addresses.get(i).getCountryName();
			// Uses " - " between locality and country, while findCityLocTask uses "-" with no
			// spaces.
			Loc.FullCityName = addresses.get(i).getLocality() + " - " + addresses.get(i).getCountryName();

			MyApp.getUserSettings().setLocationLat(Loc.Latitude);
			MyApp.getUserSettings().setLocationLong(Loc.Longitude);
			MyApp.getUserSettings().setCityName(Loc.FullCityName);
			handler.onSuccess(Loc);
			Toast.makeText(context, R.string.search_ok, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reverse-geocodes the fix that setLocation already saved.
	 */
	private class findCityLocTask extends AsyncTask<Double, Void, Void> {
		private Address address = null;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Double... l) {
			final Geocoder geocoder = new Geocoder(context, new Locale(MyApp.getUserSettings().getLanguage()));
			try {
				// Asks for one result. An empty list makes get(0) throw, which is caught and
				// leaves address null.
				address = geocoder.getFromLocation(l[0], l[1], 1).get(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (pd.isShowing())
				pd.dismiss();

			// On failure only a toast is shown and the handler is not called. The coordinates and
			// "NET" saved by setLocation remain in the user settings.
			if (address == null) {
				Toast.makeText(context, R.string.search_error, Toast.LENGTH_SHORT).show();
			} else {
				Loc.CityName = address.getLocality();
				Loc.CountryName = address.getCountryName();
				Loc.FullCityName = address.getLocality() + "-" + address.getCountryName();
				MyApp.getUserSettings().setCityName(Loc.FullCityName);
				handler.onSuccess(Loc);
				Toast.makeText(context, R.string.search_ok, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
