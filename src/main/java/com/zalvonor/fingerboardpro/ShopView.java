/*
 * Shows the eight fingerboard styles as images in a Gallery and lets the player pick one or learn
 * how to unlock it. Lock state comes from isUnlocked, which checks the highscore read once in
 * onCreate and boolean achievement flags in the "boardStyle" preferences. The adapter greys out
 * locked images by calling isUnlocked. Tapping an unlocked board saves its position as the chosen
 * style and starts GameActivity. Tapping a locked board shows a toast with its condition.
 */
package com.zalvonor.fingerboardpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Lets the player pick one of the unlocked fingerboard styles,
 * or see what is needed to unlock the others
 */
public class ShopView extends Activity 
{
	/**
	 * Backs both the chosen style under key "boardStyle" and the achievement flags that isUnlocked
	 * reads.
	 */
	SharedPreferences gameSettings;
	SharedPreferences scoreSettings;
	static final String TROPHY = "trophy";

	TextView txtTooltip;
	/**
	 * A snapshot taken in onCreate; isUnlocked compares against this field rather than re-reading
	 * preferences.
	 */
	int highscore;
	int currentTrophies;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    setContentView(R.layout.unlock);
	    
	    gameSettings = getBaseContext().getSharedPreferences("boardStyle", Context.MODE_PRIVATE);
	    scoreSettings = getBaseContext().getSharedPreferences("Highscore", Context.MODE_PRIVATE);
	    
	    highscore = scoreSettings.getInt("Highscore",0);
	    // The preferences file and the key are both named by TROPHY, and the value defaults to 0
	    // when never written.
	    currentTrophies = getBaseContext().getSharedPreferences(TROPHY, Context.MODE_PRIVATE).getInt(TROPHY,0);
	    
	    //Tell the user how to pick a board or see its unlock condition
	    txtTooltip = (TextView)findViewById(R.id.tip);
	    txtTooltip.setTextColor(Color.WHITE);
	    txtTooltip.setTypeface(Typeface.createFromAsset(getBaseContext().getAssets(),"fonts/future.ttf"));
	    txtTooltip.setText("点击滑板来选择或者查看解锁条件!");
	    	    
	    Gallery g = (Gallery) findViewById(R.id.gallery);
	    // ImageAdapter is an inner class, so its getView can call this activity's isUnlocked.
	    g.setAdapter(new ImageAdapter(this));
	
	    g.setOnItemClickListener(new OnItemClickListener() 
	    {
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	        {
	        	// The Gallery position is also the index into mImageIds and the case label in
	        	// isUnlocked, so all three must keep the same order.
	        	if(isUnlocked(position))
	        	{
	            	SharedPreferences.Editor prefEditor = gameSettings.edit();
			        // commit writes synchronously, so the choice is stored before GameActivity is
			        // started.
			        prefEditor.putInt("boardStyle", position);
			        prefEditor.commit();
			        
			        Intent StartGameIntent = new Intent(ShopView.this, GameActivity.class);
		            // With NO_HISTORY, GameActivity is not kept on the back stack once the user
		            // leaves it.
		            StartGameIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			        startActivity(StartGameIntent);
	        	}
	        	else
	        	{
	        		switch(position)
		        	{
		        	// Position 0 is always unlocked, so this branch is never reached.
		        	case 0:
		        		break;
		        	case 1:
		        		// The thresholds in these messages must match isUnlocked, where a
		        		// highscore of exactly 10,000 unlocks, as its achievement says.
		        		Toast.makeText(ShopView.this, "获得10,000分解锁!", Toast.LENGTH_SHORT).show();
		        		break;
		        	case 2:
		        		Toast.makeText(ShopView.this, "收集S-K-A-T-E!", Toast.LENGTH_SHORT).show();
		        		break;
		        	case 3:
		        		Toast.makeText(ShopView.this, "获得25,000分解锁!", Toast.LENGTH_SHORT).show();
		        		
		        		break;
		        	case 4:
		        		Toast.makeText(ShopView.this, "打破黑暗滑行!", Toast.LENGTH_SHORT).show();
		        		break;
		        	case 5:
		        		Toast.makeText(ShopView.this, "获得35,000分来解锁!", Toast.LENGTH_SHORT).show();
		        		break;
		        	case 6:
		        		Toast.makeText(ShopView.this, "在障碍课程里躲开所有的圆锥并且速度冲撞!", Toast.LENGTH_LONG).show();
		        		break;
		        	case 7:
		        		Toast.makeText(ShopView.this, "收集3个能量推进器并且在加速的期间没有撞到单独的圆锥或者速度冲撞!", Toast.LENGTH_LONG).show();
		        		break;
		        	}
	        	}
	        }
	    });
	}
	
	/**
	 * Check whether the unlock condition of the board style at the given position is satisfied
	 */
	boolean isUnlocked(int position)
	{
		// A position outside 0 to 7 matches no case and returns false.
		boolean isUnlocked = false;
		
		switch(position)
    	{
    	// Case 0 has no break and runs into case 1, which can only set the flag to true again, so
    	// position 0 stays unlocked whatever the highscore.
    	case 0:
    		isUnlocked = true;
    	case 1:
    		if(highscore >= 10000)
    			isUnlocked = true;
    		break;
    	case 2:
    		// An achievement flag that was never written defaults to false, so the board stays
    		// locked.
    		if(gameSettings.getBoolean("playedSkate", false))
    			isUnlocked = true;
    		break;
    	case 3:
    		// For example, a highscore of 30,000 unlocks positions 1 and 3 but not 5.
    		if(highscore >= 25000)
    			isUnlocked = true;
    		break;
    	case 4:
    		if(gameSettings.getBoolean("darkslide", false))
    			isUnlocked = true;
    		break;
    	case 5:
    		if(highscore >= 35000)
    			isUnlocked = true;
    		break;
    	case 6:
    		if(gameSettings.getBoolean("dodgedObstacles", false))
    			isUnlocked = true;
    		break;
    	case 7:
    		if(gameSettings.getBoolean("consecutiveEnergyBoost", false))
    			isUnlocked = true;
    		break;
    	}
		
		return isUnlocked;
	}
	
	public class ImageAdapter extends BaseAdapter 
	{
	    public ImageAdapter(Context c) 
	    {
	        mContext = c;
	    }
	
	    public int getCount() 
	    {
	        // Eight image ids give positions 0 to 7, matching the cases in isUnlocked.
	        return mImageIds.length;
	    }
	
	    public Object getItem(int position) 
	    {
	        // The item and the id are both just the position, which the click listener uses
	        // directly.
	        return position;
	    }
	
	    public long getItemId(int position) 
	    {
	        return position;
	    }
	
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	        // A new view is built on every call, ignoring convertView, so the lock state is
	        // re-evaluated each time a board is bound.
	        ImageView imageView = new ImageView(mContext);
	
	        imageView.setImageResource(mImageIds[position]);
	        Gallery.LayoutParams layout = new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.WRAP_CONTENT);
	        imageView.setPadding(80, 40, 0, 0);
	        imageView.setLayoutParams(layout);
	        
	        boolean isLocked = !(isUnlocked(position));

	        if(isLocked)
	        {
		        // SRC_ATOP tints only the opaque pixels of the board, so transparent areas stay
		        // clear.
		        imageView.setColorFilter(Color.DKGRAY, android.graphics.PorterDuff.Mode.SRC_ATOP);
	        }
	        
	        return imageView;
	    }
	
	    private Context mContext;
	
	    // references to our images
	    private Integer[] mImageIds = 
	    {
	    		R.drawable.fingerboard_style_1,
	    		R.drawable.fingerboard_style_2,
	    		R.drawable.fingerboard_style_3,
	    		R.drawable.fingerboard_style_4,
	    		R.drawable.fingerboard_style_5,
	    		R.drawable.fingerboard_style_6,
	    		R.drawable.fingerboard_style_7,
	    		R.drawable.fingerboard_style_8
	    };
	}
	
	/**
	 * Lock orientation to portrait mode
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{ 
		super.onConfigurationChanged(newConfig); 
		// Re-requests portrait after any configuration change, matching the request in onCreate.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
	}
}
