/*
 * Activity whose onCreate only runs the SherlockActivity setup and sets no layout.
 */
package com.garlelor.praytimes;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

public class FirstRun extends SherlockActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


	}
	
}
