/*
 * Lists mosques near the user's stored city with their distance from the stored location, and
 * opens a tapped entry as a geo: URI. onCreate binds the list to mosques_list through a
 * SimpleAdapter over the name and dist keys, then starts findNearbyMosques. That task shows a
 * progress dialog, geocodes a text query on a background thread for up to 20 results, then on the
 * UI thread fills mosques_list and reattaches the adapter. A null result shows an error toast and
 * leaves the list empty.
 */
package com.garlelor.praytimes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Utility activity for find near by mosques
 */
@SuppressWarnings("deprecation")
public class NearbyMosque extends Activity {

	private ListView lst_mosques;
	/**
	 * Each map holds name, dist and geo; geo is not displayed and is read only by the click
	 * listener.
	 */
	private ArrayList<HashMap<String, String>> mosques_list= new ArrayList<HashMap<String, String>>();
	private SimpleAdapter nList;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(MyApp.getUserSettings().getAppTheme());
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.nearby_mosque);

		if(getActionBar()!=null)
			getActionBar().setDisplayHomeAsUpEnabled(true);
		
		lst_mosques = (ListView) findViewById(R.id.list_mosques);
		nList = new SimpleAdapter(NearbyMosque.this, mosques_list, R.layout.mosque_row, new String[]{"name","dist"}, new int[]{R.id.name_cell,R.id.dist_cell});
		lst_mosques.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> p, View v, int pos, long arg3) {
				// pos indexes mosques_list because the adapter is backed by that same list.
				Uri geo=Uri.parse(mosques_list.get(pos).get("geo"));
				Intent in= new Intent(Intent.ACTION_VIEW,geo);
				startActivity(in);
				
			}
		});
        lst_mosques.setAdapter(nList);

		new NearbyMosque.findNearbyMosques().execute();

	}
	
	@Override
	public void onStart() {
	  super.onStart();
	  MyApp.gaSendScreenName("Mosque Screen");
	}

	@Override
	public void onStop() {
	  super.onStop();
	  MyApp.gaSendClearScreen();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.nearby_mosque, menu);
		return true;
	}

	/**
	 * The Double parameters are not used; the task is started with no arguments.
	 */
	private class findNearbyMosques extends AsyncTask<Double,Void,Void>{
    	private ProgressDialog pd= new ProgressDialog(NearbyMosque.this);
    	private List<Address> foundAdresses=null;
    	@Override
    	protected void onPreExecute() {
    		pd.setMessage(getResources().getString(R.string.searching));
    		pd.show();
    		}
    	
    	@Override
    	protected Void doInBackground(Double... d) {
    	    Geocoder geoCoder = new Geocoder(
    	    		NearbyMosque.this, new Locale(MyApp.getUserSettings().getLanguage()));
    	    	    try {
    	    	        // Any exception here leaves foundAdresses null, which onPostExecute turns
    	    	        // into the search error toast.
    	    	        foundAdresses = geoCoder.getFromLocationName("mosques near " + MyApp.getUserSettings().getCityName(), 20);
    	    	    } 
    	    	    catch (Exception e) {
    	    	    	
    	    	    } 

    	    	    
    		return null;
    		}
    	
    	@Override
    	protected void onPostExecute(Void v) {
    		pd.dismiss();
    		// Cleared before refilling so earlier results are not listed twice.
    		mosques_list.clear();
    		if(foundAdresses!=null){
    		for(int x=0;x<foundAdresses.size();x++){
    			Distance dist= getDistance(foundAdresses.get(x).getLatitude(),foundAdresses.get(x).getLongitude());
    			String distance=dist.km+" km";
    			// km is truncated, so anything under 1000 m shows in meters: 850 m gives km 0 and
    			// "850 m", while 2400 m gives "2 km".
    			if(dist.km==0)
	            	distance=dist.m+" m";
        		HashMap<String,String> temp= new HashMap<String,String>();
        		temp.put("name", foundAdresses.get(x).getFeatureName());
        		temp.put("dist",distance);
        		temp.put("geo","geo:"+foundAdresses.get(x).getLatitude()+","+foundAdresses.get(x).getLongitude());
        		mosques_list.add(temp);

    		}
    		}
    		else
    			Toast.makeText(NearbyMosque.this, R.string.search_error, Toast.LENGTH_SHORT).show();
    		
    		// Setting the adapter again makes the list reread mosques_list after it was changed.
    		lst_mosques.setAdapter(nList);
    		}
    	
    	public Distance getDistance(double lat, double lng) {  
	       	double userLat= MyApp.getUserSettings().getLocationLat();
	       	double userLng= MyApp.getUserSettings().getLocationLong();
	       	
	        // Haversine formula: a is the square of half the chord between the points and c the
	        // central angle in radians.
	        double earthRadius = 6371000; //meters  
	        double dLat = Math.toRadians(userLat-lat);  
	        double dLng = Math.toRadians(userLng-lng);  
	        double a = Math.sin(dLat/2) * Math.sin(dLat/2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(userLat)) * Math.sin(dLng/2) * Math.sin(dLng/2);  
	        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));  
	        Distance dist= new Distance();
	        // Meters and kilometers are each derived from c and truncated to int separately.
	        dist.m=(int)(earthRadius * c);  
	        dist.km=(int)(c * 6371.0);  
	        return dist;  
	    }  
    	
    	public class Distance{
    		public int m=0;
    		public int km=0;
    	}
	}
}
