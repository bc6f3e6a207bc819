/*
 * Sets up the game screen as a fullscreen, untitled, portrait-locked window built from the game
 * layout, then hands the GameView the overlay widgets it works with: tool tip, alert view, restart
 * table, score texts, score image, the five letter images and a styled timer. The restart button
 * launches a fresh GameActivity with no transition and no history entry. Portrait is requested
 * again on every configuration change.
 */
package com.zalvonor.fingerboardpro;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

public class GameActivity extends Activity {
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	  
		
		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC); 
		
		//Removes title bar and fullscreen
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The title feature must be requested before setContentView adds content, so the window
		// setup has to stay ahead of the layout call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.game);
		
		// findViewById only finds these views after setContentView has inflated the layout; each
		// cast assumes the widget with that id in the game layout has the matching type.
		GameView gameView = (GameView) findViewById(R.id.GameView);  	
		//Associates the xml resource files to the corresponding views
		gameView.setToolTip((TextView) findViewById(R.id.toolTip));
		gameView.setAlertView(findViewById(R.id.alertView));
		gameView.setRestartView((TableLayout) 
		findViewById(R.id.restartTable));
		gameView.setHighScoreView((TextView) findViewById(R.id.highScore));
		gameView.setCurrentScoreView((TextView) 
				findViewById(R.id.currentScore));
		gameView.setSkateScoreView((TextView) 
				findViewById(R.id.skateScore));    
		gameView.setScoreView((ImageView) findViewById(R.id.scoreView));
		// The five letter images are assigned straight to GameView fields rather than through
		// setters.
		gameView.sLetter = (ImageView) findViewById(R.id.sLetter);
		gameView.kLetter = (ImageView) findViewById(R.id.kLetter);
		gameView.aLetter = (ImageView) findViewById(R.id.aLetter);
		gameView.tLetter = (ImageView) findViewById(R.id.tLetter);
		gameView.eLetter = (ImageView) findViewById(R.id.eLetter);
		//Adds action to restart button 
		Button _restartButton = (Button) findViewById(R.id.restartButton);	
		//Button OnClick Event
    	_restartButton.setOnClickListener(new OnClickListener() {  	
    		public void onClick(View v) {    		
				//create intent to handle new game effect, pass 
    			//NO_ANIMATION and NO_HISTORY flags
    			Intent restartGameIntent = new Intent(GameActivity.this,
    	        		GameActivity.class);	
    			// NO_ANIMATION suppresses the transition so the restart looks immediate;
    			// NO_HISTORY keeps the new instance out of the back stack once the user leaves it.
    			restartGameIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    			restartGameIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    			startActivity(restartGameIntent); 			
    		}       
    	});
    	
		// The timer uses the font from the app assets, white text with a black shadow of radius 1
		// offset one pixel right and down, and a size of 32, which setTextSize(float) treats as
		// scaled pixels.
		Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/future.ttf");
		TextView timerView = (TextView) findViewById(R.id.timer);
		timerView.setTypeface(typeFace);
		timerView.setTextColor(Color.WHITE);
		timerView.setShadowLayer(1, 1, 1, Color.BLACK);
		timerView.setTextSize(32);
		gameView.setTimerView(timerView);

	}
	
	/**
	 * Repeats the portrait lock from onCreate whenever the system reports a configuration change.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig); 
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}	
	
}
