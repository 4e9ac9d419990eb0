/*
 * Saves cities in the private "cities" SharedPreferences file, each under a key "rowN" with the
 * value "name;loc". Every read calls getAll() and walks its key set, so the positions used by
 * getList, rowIndex and removeRow(int) all follow that map's iteration order and only line up
 * while the stored set is unchanged. Lookups by nid use substring containment on the whole stored
 * value. Each write commits its editor at once.
 */
package com.garlelor.praytimes;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CitiesDB {
	private SharedPreferences prefs;
	/**
	 * Rebuilt on each getList call; the caller gets this same list object back.
	 */
	private ArrayList<HashMap<String, String>> citieslist=new ArrayList<HashMap<String, String>> ();
	
	  public CitiesDB(Context context){	 
		  this.prefs = context.getSharedPreferences("cities", Context.MODE_PRIVATE);
	  }
 
	  public ArrayList<HashMap<String, String>>  getList(){
		  citieslist=new ArrayList<HashMap<String, String>> ();
		  Map<String, ?> items = prefs.getAll();
		  for(String key: items.keySet()){
			  // row[0] is the text before the first ';' and row[1] the text after it.
			  String row[]=items.get(key).toString().split(";");
			citieslist.add(rowMap(row[0],row[1]));
		  }
		  return(citieslist);
	  }
	  
	  public String[] getLoc(){
		  ArrayList<String> citieslist= new ArrayList<String>();
		  Map<String, ?> items = prefs.getAll();
		  // Keeps only the first ';' field of each value, in the same key order as getList.
		  for(String key: items.keySet()){String row[]=items.get(key).toString().split(";");citieslist.add(row[0]);}
		  return citieslist.toArray(new String[citieslist.size()]);
	  }
	  
	  public  HashMap<String, String> rowMap(String name,String loc) {
	        HashMap<String, String> temp = new HashMap<String, String>();
	        temp.put("name", name);
	        temp.put("loc", loc);        
	        return temp;
	    }
	  
	  public void clearBD()
	  {
    	SharedPreferences.Editor prefsEditor = prefs.edit();
    	prefsEditor.clear();
    	prefsEditor.commit();
	  }
	 
  public  boolean isInDB(String nid){
	  boolean flag=false;
	  Map<String, ?> items = prefs.getAll();
	  // The nid may match anywhere in "name;loc", so a short nid can match a longer value; the
	  // first hit in key order decides.
	  for(String key: items.keySet()){if(items.get(key).toString().contains(nid)){flag= true;break;}}
	  return flag;
  } 
 
  public int rowIndex(String nid){
	  Map<String, ?> items = prefs.getAll(); int i=0;int found=-1;
	  // Position counts in getAll() iteration order; -1 when nothing matches.
	  for(String key: items.keySet()){if(items.get(key).toString().contains(nid)){found=i;break;}i++;}
	  return found ;
  } 
 
  public void addRow(String name,String loc) {
	  // Example: with row1 and row3 left after removing row2, size 2 gives row3, which is taken,
	  // so the loop settles on row4.
	  int no=prefs.getAll().size()+1;
	  // After a removal that number may still be in use: take the next free one.
	  while(prefs.contains("row"+no)) no++;
      SharedPreferences.Editor prefsEditor = prefs.edit();
      prefsEditor.putString("row"+no, name+";"+loc);
      prefsEditor.commit();
  }
  
  public void removeRow(int pos) {
	  // Positions count in getAll() iteration order, as in getList.
	  String key=new ArrayList<String>(prefs.getAll().keySet()).get(pos);
      SharedPreferences.Editor prefsEditor = prefs.edit();
      prefsEditor.remove(key);
      prefsEditor.commit();
  }

  public void removeRow(String nid) {
	  Map<String, ?> items = prefs.getAll();
	  for(String key: items.keySet()){
		  // Only the first matching key in iteration order is removed.
		  if(items.get(key).toString().contains(nid)){
			  SharedPreferences.Editor prefsEditor = prefs.edit();
		      prefsEditor.remove(key);
		      prefsEditor.commit();
			  break;
		  }
	  }

  }

  
}
