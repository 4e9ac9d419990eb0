/*
 * Holds one menu entry: its title, image resource id, target intent and whether the parent screen
 * should finish.
 */
package com.garlelor.praytimes;

import android.content.Intent;

public class MenuItem  {
	public Intent intent;
	public String title;
	public int imgid;
	public boolean finishparent;	
	public MenuItem (String t, int img,boolean finpar,Intent  i){
		title=t;
		imgid=img;
		intent=i;		
		finishparent=finpar;
	}			
}
