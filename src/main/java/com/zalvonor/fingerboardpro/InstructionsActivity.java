/*
 * Shows the instructions layout in a fullscreen, untitled, portrait-locked window, and requests
 * portrait again whenever the configuration changes.
 */
package com.zalvonor.fingerboardpro;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class InstructionsActivity extends Activity {
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	  
		
		// Forces app to go into portrait mode
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);      		
		//Removes title bar and fullscreen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Here the title feature is requested after the fullscreen flags; it still comes before
		// setContentView, which is the order Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//Sets layout view to instructions.xml
		setContentView(R.layout.instructions);   
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}	
	
}
