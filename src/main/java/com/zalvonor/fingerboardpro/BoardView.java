package com.zalvonor.fingerboardpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Board sprite state. Flip strips hold 8 frames side by side, each spriteWidth wide; update()
 * steps the frame at about 30 fps and draw() picks the bitmap to show.
 */
public class BoardView {

	/*
	 * Variables
	 */
	private int varialDegrees;
	
	private int spriteWidth; 							// The width of a single frame
	private int spriteHeight;							// The height of the animation
	
	public int btmTrucksY;								// The co-ordinates for the truck positions
	public int topTrucksY;
	
	private int canvasY; 								// The height of the screen
	
	public int boardX;									// X-coordinate of the board
	public int boardY;									// Y-coordinate of the board
	
	private long frameTicker; 							// The time of the last frame update
	private int framePeriod; 							// Milliseconds between each frame (1000/fps)

	private Paint paint;								// Paint used when drawing the bitmaps
	private Rect sourceRect;							// The source restrictions of the bitmap
	private Rect destRect;								// The destination restrictions of the bitmap
	
	private SharedPreferences gameSettings;

	private int numberOfFrames;							// The number of frames for the current animation

	public int currentFrame;							// The current animation frame
	public boolean isFlipping;							// True if we are playing a flip animation
	
	public boolean isGrinding;							// True if it's time to grind
	public boolean isBustingTrick;						// True if the board is doing a trick
	public boolean isFailingTrick;						// True if we crashed on an obstacle
	public boolean isRollingOver;						// True if the board is rolling over the top
	public boolean didDarkSlide;

	public boolean isRotating;							// True if we are varialing
	private boolean isRotatingBS;						// Do we go clockwise or counter-clockwise		
	
	private boolean isFlippingBS;						// Front side or back side sprite
	
	public boolean unlockDarkslideAchievement;			// Did we unlock the 'Darkslide' goal?
	
	public Bitmap boardUp;								// Our board going up
	public Bitmap boardReset;							// Our board on the edge
	public Bitmap boardFlip_FS;							// Animation sequence for our board flipping FS
	public Bitmap boardFlip_BS;							// Animation sequence for our board flipping BS
		
	public BoardView(Context gameContext) {
		
		paint = new Paint();
		paint.setDither(true);
		paint.setFilterBitmap(true);
		
		gameSettings = gameContext.getSharedPreferences("boardStyle", Context.MODE_PRIVATE);
		
		// Determine which board style to use, default to the original style
		int boardStyle = gameSettings.getInt("boardStyle", 0);
		
		boardReset = BitmapFactory.decodeResource(gameContext.getResources(),
				R.drawable.fingerboard_top);
		
		boardUp = BitmapFactory.decodeResource(gameContext.getResources(),
				R.drawable.fingerboard_up);
		
		// Only styles 0 to 7 load flip strips; any other stored value leaves boardFlip_BS and
		// boardFlip_FS null.
		switch(boardStyle) {
		case 0:
			boardFlip_BS = BitmapFactory.decodeResource(gameContext.getResources(),
					R.drawable.flip_bs);
			
			boardFlip_FS = BitmapFactory.decodeResource(gameContext.getResources(),
					R.drawable.flip_fs);
			break;
		case 1:
			boardFlip_BS = BitmapFactory.decodeResource(gameContext.getResources(),
					R.drawable.flip_bs_style2);
			
			boardFlip_FS = BitmapFactory.decodeResource(gameContext.getResources(),
					R.drawable.flip_fs_style2);
			break;
		case 2:
			boardFlip_BS = BitmapFactory.decodeResource(gameContext.getResources(),
					R.drawable.flip_bs_style3);
			
			boardFlip_FS = BitmapFactory.decodeResource(gameContext.getResources(),
					R.drawable.flip_fs_style3);		
			break;
		case 3:
			boardFlip_BS = BitmapFactory.decodeResource(gameContext.getResources(),
					R.drawable.flip_bs_style4);
			
			boardFlip_FS = BitmapFactory.decodeResource(gameContext.getResources(),
					R.drawable.flip_fs_style4);				
			break;
		case 4:
			boardFlip_BS = BitmapFactory.decodeResource(gameContext.getResources(),
					R.drawable.flip_bs_style5);
			
			boardFlip_FS = BitmapFactory.decodeResource(gameContext.getResources(),
					R.drawable.flip_fs_style5);		
			break;
		case 5:
			boardFlip_BS = BitmapFactory.decodeResource(gameContext.getResources(),
					R.drawable.flip_bs_style6);
			
			boardFlip_FS = BitmapFactory.decodeResource(gameContext.getResources(),
					R.drawable.flip_fs_style6);		
			break;
		case 6:	
			boardFlip_BS = BitmapFactory.decodeResource(gameContext.getResources(),
					R.drawable.flip_bs_style7);
			
			boardFlip_FS = BitmapFactory.decodeResource(gameContext.getResources(),
					R.drawable.flip_fs_style7);		
			break;
		case 7:
			boardFlip_BS = BitmapFactory.decodeResource(gameContext.getResources(),
					R.drawable.flip_bs_style8);
			
			boardFlip_FS = BitmapFactory.decodeResource(gameContext.getResources(),
					R.drawable.flip_fs_style8);		
		}	
		
		spriteWidth = gameContext.getResources().getDimensionPixelSize(R.dimen.sprite_width);
		currentFrame = 0;	
		numberOfFrames = 8;
		// Frame height comes from boardUp, so every flip strip must be as tall as boardUp.
		spriteHeight = boardUp.getHeight();
		sourceRect = new Rect(0, 0, spriteWidth, spriteHeight);
				
		// Integer division gives 33 ms, so frames run at about 30.3 fps.
		framePeriod = 1000 / 30;
		frameTicker = 0l;
		
		// 180 / 8 = 22 degrees per frame, so the last frame turns 22 * 8 = 176 degrees rather than
		// 180.
		varialDegrees = 180 / numberOfFrames;	
	}
	
	public void reset(int screenWidth, int screenHeight) {
		canvasY = screenHeight;
		// Centres the board, e.g. screen 480 and bitmap 100 give x = 190.
		boardX = (screenWidth / 2) - (boardReset.getWidth() / 2);
		// Puts the bottom of boardUp on the bottom edge of the screen.
		boardY = screenHeight - (boardUp.getHeight());		
	}
	
	public void resetTrickFrame() {
        currentFrame = 0;
	}
	
	public void update(long gameTime) {	
		// frameTicker starts at 0, so the first frame step comes once gameTime passes 33.
		if (gameTime > frameTicker + framePeriod) {
			frameTicker = gameTime;

			// && binds tighter than ||, so outside a grind the frame always advances. In a grind a
			// flip only moves on from frames 3, 5 and 4 (4 only when not rotating), so a rotating
			// flip holds on frame 4. A failing trick freezes the frame.
			if((!isFailingTrick && !isGrinding) ||
				(!isFailingTrick && isGrinding && isFlipping) && 
					((currentFrame == 3 || currentFrame == 5 || 
							(currentFrame == 4 && !isRotating)))) {
						
				// Update anim frame if we are not failing a trick or if we are in the middle of a trick/barspin
				currentFrame++;
			}

			// didDarkSlide stops this block from running again on each held frame 4.
			if(!isFailingTrick && currentFrame == 4 && 
					isRotating && isGrinding && isFlipping && !didDarkSlide) {		
				
				// If it's our first darkslide
				if(!gameSettings.getBoolean("darkslide", false)) {
				
					unlockDarkslideAchievement = true;
					SharedPreferences.Editor prefEditor = gameSettings.edit();
					prefEditor.putBoolean("darkslide", true);
					// Synchronous disk write inside the frame update; the preference check above
					// keeps it to the first darkslide.
					prefEditor.commit();		
				}	
				
				didDarkSlide = true;
			}

			// Frame 8 is past the last column, so the trick ends here. isBustingTrick is left as
			// it is.
			if (currentFrame >= numberOfFrames) {       
				resetTrickFrame();
				isFlipping = false;
				isRotating = false;
			}
		}
				
		// Set on every call, not only on a frame step. Frame 3 with a 64 px width selects columns
		// 192 to 256.
		sourceRect.left = currentFrame * spriteWidth;      
		sourceRect.right = sourceRect.left + spriteWidth;
        
	}
	
	public void draw(Canvas canvas) {	
		// The rotation below must not carry over to later drawing on the shared canvas; restore()
		// undoes it.
		canvas.save();
		
		if(isRotating) {
			// Turns about the sprite centre. Frame 0 gives 22 degrees and frame 7 gives 176; back
			// side is positive (clockwise).
			canvas.rotate(isRotatingBS ? 
					varialDegrees * (currentFrame + 1) : 
					-varialDegrees * (currentFrame + 1),
					boardX + (spriteWidth / 2), 
					boardY + (spriteHeight / 2));
		}	
		
		if(isFlipping) {
			// Continuously run through the animation sprite map
			destRect = new Rect(boardX, boardY, boardX + spriteWidth, boardY + spriteHeight);
			
			canvas.drawBitmap(isFlippingBS ? boardFlip_BS : boardFlip_FS, 
					sourceRect, destRect, paint);
		}
		
		else if(isBustingTrick) {
			// canvasY - spriteHeight equals boardY after reset(), because spriteHeight is
			// boardUp's height.
			canvas.drawBitmap(boardUp,
					boardX,
					canvasY - spriteHeight,
					paint);
		}	
		
		else
			
			canvas.drawBitmap(boardReset,
					boardX, 
					canvasY - boardReset.getHeight(),
					paint);
			
		canvas.restore();
	}
	
	/**
	 * isBustingTrick stays true after the flip ends, so draw() then shows boardUp.
	 */
	public void flip(boolean isBack) {	
		isFlipping = true;
		isFlippingBS = isBack;	
		isBustingTrick = true;		
	}
		
	/**
	 * Without a flip, this rotates the still boardUp image while update() keeps stepping frames.
	 */
	public void rotate(boolean isBack) {		
		isRotating = true;
		isRotatingBS = isBack;	
		isBustingTrick = true;
	}
		
}
