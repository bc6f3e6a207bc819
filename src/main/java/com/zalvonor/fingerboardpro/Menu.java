/*
 * Shows the main menu in a fullscreen portrait window and wires four buttons. Start and Free Skate
 * both launch GameActivity with no history entry and differ only in the boolean they store under
 * the "freeSkate" key of the "freeSkate" preferences file: false for Start, true for Free Skate.
 * The value is committed before startActivity, so it is stored before the game screen starts. Shop
 * and Instructions open their screens without flags.
 */
package com.zalvonor.fingerboardpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class Menu extends Activity {
	/**
	 * Opened in onCreate before any listener is attached, so the click handlers can always use it.
	 */
	SharedPreferences gameSettings;
	
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);    	
    	// Volume keys control the music stream
    	setVolumeControlStream(AudioManager.STREAM_MUSIC); 
    	
		// Forces app to go into portrait mode
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);    	
    	//Removes title bar and fullscreen
    	requestWindowFeature(Window.FEATURE_NO_TITLE);  
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
    			WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	setContentView(R.layout.main); //Sets layout view to main.xml

    	gameSettings = getBaseContext().
				getSharedPreferences("freeSkate", Context.MODE_PRIVATE);
    	
    	//Adds an action event to the Start Button 
        Button StartGameButton = (Button) findViewById(R.id.StartButton);   
    	//Button OnClick Event
        StartGameButton.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {   										
				// commit() writes synchronously; its success result is ignored. Storing false
				// selects the normal mode for the next game.
				SharedPreferences.Editor prefEditor = gameSettings.edit();
				prefEditor.putBoolean("freeSkate", false);
				prefEditor.commit();
    			
    			Intent StartGameIntent = new Intent(Menu.this, GameActivity.class);	  
    			// With NO_HISTORY the game screen is dropped from the back stack once the user
    			// leaves it, so Back from later screens does not return to a finished game.
    			StartGameIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    			startActivity(StartGameIntent); 			
    		}       
    	});	 	
        
      //Adds an action event to the Free Skate Button 
        Button FreeSkateButton = (Button) findViewById(R.id.FreeSkateButton);   
    	//Button OnClick Event
        FreeSkateButton.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {   								
				// Same flow as Start, but stores true to select free skate.
				SharedPreferences.Editor prefEditor = gameSettings.edit();
				prefEditor.putBoolean("freeSkate", true);
				prefEditor.commit();
    			
    			Intent StartGameIntent = new Intent(Menu.this, GameActivity.class);	  
    			StartGameIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    			startActivity(StartGameIntent); 			
    		}       
    	});	 	
        
		Button ShopButton = (Button) findViewById(R.id.ShopButton);  
    	ShopButton.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			// Opened without flags, so Back from the shop returns to this menu.
    			Intent ShopIntent = new Intent(Menu.this, ShopView.class);
    			startActivity(ShopIntent);
    		}
    	});
    	
    	Button InstructionsButton = (Button) findViewById(R.id.InstructionsButton);  
    	InstructionsButton.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			Intent InstructionIntent = new Intent(Menu.this, 
    					InstructionsActivity.class);
    			startActivity(InstructionIntent);
    		}
    	});
    	
 
    	   	
    }
    
    /**
     * Keeps the menu in portrait by requesting it again after any configuration change.
     */
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig); 
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}	
    
}
