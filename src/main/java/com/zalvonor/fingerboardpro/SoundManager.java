package com.zalvonor.fingerboardpro;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

/**
 * Manages loading and playing sound effects
 */
public class SoundManager 
{
	private SoundPool _soundPool;
    private HashMap<Integer, Integer> _soundPoolMap;
    private HashMap<Integer, Integer> _streamPoolMap;
    private Context _context;
    /**
     * This defaults to false, so nothing plays until a caller enables it.
     */
    public boolean isSoundEnabled;

    /**
     * Call once to initialize SoundManager
     * 
     * @param context
     */
    public SoundManager(Context context) 
    {
    	this._context = context;
    	// At most 7 streams play at once on the music stream.
    	_soundPool = new SoundPool(7, AudioManager.STREAM_MUSIC, 0);
    	_soundPoolMap = new HashMap<Integer, Integer>();
    	_streamPoolMap = new HashMap<Integer, Integer>();
    }

    /**
     * Load sound effect into memory
     * 
     * @param Index
     * @param SoundID
     */
    public void addSound(int Index,int SoundID){
    	// Every Index must be added here before it is played, since play looks up the loaded id.
    	_soundPoolMap.put(Index, _soundPool.load(_context, SoundID, 1));
    }

    /**
     * Play sound effect once
     * 
     * @param Index
     */
    public void playSFX(int Index){

    	if(isSoundEnabled){
    		// The stream id is recorded so stopSFX can stop it. This also makes playSFXLoop skip
    		// this Index until stopSFX runs.
    		_streamPoolMap.put(Index, _soundPool.play(_soundPoolMap.get(Index), 0.33f, 0.33f, 1, 0, 1.0f));
    	}
    }
    
    /**
     * Loop sound effect
     * Will only work if sound effect is not currently playing.
     * 
     * @param Index
     */
    public void playSFXLoop(int Index)
    {
    	if(isSoundEnabled)
    	{
    		//Play sound only if not already playing
    		if (_streamPoolMap.get(Index) == null)
    		{
	    		// A loop of -1 repeats until stopSFX; both channels play at 0.33 volume and normal
	    		// rate.
	    		_streamPoolMap.put(Index, _soundPool.play(_soundPoolMap.get(Index), 0.33f, 0.33f, 1, -1, 1.0f));
    		}
    	}
    }
    
    /**
     * Stop playing sound effect immediately
     * 
     * @param Index
     */
    public void stopSFX(int Index)
    {
    	//Stop playing only if current
    	if (_streamPoolMap.get(Index) != null)
    	{
    		_soundPool.stop(_streamPoolMap.get(Index));
    		// Removing the entry lets playSFXLoop start this Index again.
    		_streamPoolMap.remove(Index);
    	}
    }

    /**
     * Clean up SoundPool resources
     */
    public void release()
    {
    	_soundPool.release();
    }
}
