package com.zalvonor.fingerboardpro;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * One obstacle: its bitmap, position, score and hit rules.
 */
public class ObstacleView {
	
	//x and y coordinates corresponding to the start of this obstacle
	public int xPos;
	public int yPos;	
	//the 'image' of our obstacle that we use to draw onto our screen
	public Bitmap bitmap;
	//how much score to add when we pass this obstacle without failing
	public int scoreModifier;
	public boolean clearWhenHit;
	public boolean failWhenHit;
	public boolean isGrindable;
	//how tall and wide it is
	public int width, height;
	
	//number of points is set depending on which obstacle is active
	public ObstacleView(Resources resources, int resource, 
			int clearHitSound, int score, boolean clearWhenHit, boolean failWhenHit, 
			boolean grindable) {
		bitmap = BitmapFactory.decodeResource(resources, resource);
		scoreModifier = score;
		this.clearWhenHit = clearWhenHit; 
		this.isGrindable = grindable;
		this.failWhenHit = failWhenHit;	
		// Size is the decoded bitmap's pixel size. yPos is still 0 here, so after the offset below
		// it is -height, e.g. -40 for a 40 px bitmap.
		height = bitmap.getHeight();
		width = bitmap.getWidth();		
		
		// Offset our Y-Pos by the height of the obstacle
		yPos -= height;
	}
}
