/*
 * Runs a finger-skateboard game on a SurfaceView. surfaceCreated reads the free-skate preference
 * and starts a GameThread whose loop locks the canvas, advances the physics, updates the board and
 * draws each frame. In a timed session it also starts a 60-second countdown that releases
 * S-K-A-T-E letters and, at the end, scores the session, saves the best score and stops the
 * thread. Touches reach the thread's doTouch on the UI thread and share its state under a lock on
 * the SurfaceHolder. The thread reports tool tips, obstacle positions and letter pickups back to
 * the UI as Bundle messages; surfaceDestroyed cancels the countdown, joins the thread and recycles
 * its bitmaps.
 */
package com.zalvonor.fingerboardpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

/**
 * View that runs the game loop on a GameThread and shows tool tips,
 * obstacle alerts, collected S-K-A-T-E letters and the results of a
 * timed session.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * SOUND_OPTION serves as both the preferences file name and the key inside it; LETTER,
     * OBSTACLEX and TEXT are the Bundle keys the game thread writes and the UI handler reads, so
     * both sides must use these same constants.
     */
    static final String SOUND_OPTION = "SOUND_OPTION",
            STRING_EMPTY = "",
            LETTER = "letter",
            OBSTACLEX = "obstacleX",
            TEXT = "text";

    /**
     * Created in surfaceCreated and set to null in surfaceDestroyed; onTouchEvent and both
     * countdown callbacks check it for null and for running before using it.
     */
    GameThread thread;
    /**
     * These views are stored only by the setters below. The handler and onFinish dereference them
     * without null checks, so each must be set before the surface is created.
     */
    TextView _toolTip,
            _timer,
            _highScoreView,
            _currentScoreView,
            _skateScoreView;
    /**
     * The five letter views are public and assigned from outside rather than through a setter;
     * surfaceCreated hides them in free skate, and the handler marks them as collected.
     */
    public ImageView _scoreView,
            sLetter,
            kLetter,
            aLetter,
            tLetter,
            eLetter;
    /**
     * Positioned horizontally at each new obstacle's x coordinate by the handler, so it warns
     * where the next obstacle will come down.
     */
    View _alertView;
    /**
     * setBoardView stores a value here, but the GameThread constructor then replaces it with a
     * BoardView of its own; the thread, onFinish and surfaceDestroyed all use that later instance.
     */
    BoardView _boardView;
    TableLayout _restartTable;
    /**
     * Shared by the UI thread (countdown beeps) and the game thread (trick, collision and grind
     * sounds); ids 1 to 7 are registered in the constructor.
     */
    SoundManager _sm;
    /**
     * Only created in a timed session, so it stays null in free skate; surfaceDestroyed checks for
     * null before cancelling it.
     */
    CountDownTimer _countDownTimer;
    /**
     * Pixel sizes read from resources and used as the width and height of the obstacle alert bar.
     */
    int _warningBarHeight,
        _warningBarWidth;
    /**
     * freeSkate is re-read on each surfaceCreated. The handler sets each hit flag when the
     * matching letter is picked up, and onFinish grants the bonus only when all five are true.
     */
    boolean freeSkate,
            hitS,
            hitK,
            hitA,
            hitT,
            hitE;

    /**
     * Constructor used by the inflater.
     */
    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // initialize sounds
        _sm = new SoundManager(context.getApplicationContext());
        // Sound ids as used below: 1 countdown beep, 2 trick pop, 3 landing, 4 energy boost, 5
        // cone hit, 6 the grind loop (started with playSFXLoop and stopped with stopSFX), 7 letter
        // pickup.
        _sm.addSound(1, R.raw.beep);
        _sm.addSound(2, R.raw.pop);
        _sm.addSound(3, R.raw.land);
        _sm.addSound(4, R.raw.boost);
        _sm.addSound(5, R.raw.conehit);
        _sm.addSound(6, R.raw.grind);
        _sm.addSound(7, R.raw.letterhit);

        // check if sound should be enabled
        SharedPreferences mSettings = context.getSharedPreferences(SOUND_OPTION, Context.MODE_PRIVATE);
        // Sound defaults to on when the preference has never been written.
        _sm.isSoundEnabled = mSettings.getBoolean(SOUND_OPTION, true);

        // register our interest in hearing about changes to our surface
        SurfaceHolder holder = getHolder();
        // Registering the callback is what ties the game thread's lifetime to the surface:
        // surfaceCreated starts it and surfaceDestroyed stops it.
        holder.addCallback(this);

        Resources res = context.getResources();

        // Pixel sizes for the alert bar; the handler lays the bar out from obstacleX to obstacleX
        // plus this width.
        _warningBarHeight = res.getDimensionPixelSize(R.dimen.warning_bar_height);
        _warningBarWidth = res.getDimensionPixelSize(R.dimen.warning_bar_width);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are handled only while the thread is running. Once onFinish clears running they
        // are consumed and ignored, so the board cannot move behind the restart table.
        if (thread != null && thread.running)
            return thread.doTouch(event);
        return true;
    }

    /**
     * The setters only store the references; nothing here validates them, and the handler and
     * countdown use them later on the UI thread.
     */
    public void setToolTip(TextView textView) {
        _toolTip = textView;
    }

    public void setAlertView(View view) {
        _alertView = view;
    }

    public void setBoardView(BoardView view) {
        _boardView = view;
    }

    public void setScoreView(ImageView imageView) {
        _scoreView = imageView;
    }

    public void setTimerView(TextView textView) {
        _timer = textView;
    }

    public void setHighScoreView(TextView textView) {
        _highScoreView = textView;
    }

    public void setCurrentScoreView(TextView textView) {
        _currentScoreView = textView;
    }

    public void setSkateScoreView(TextView textView) {
        _skateScoreView = textView;
    }

    public void setRestartView(TableLayout view) {
        _restartTable = view;
    }

    /* Callback invoked when the surface dimensions change. */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    /* Callback invoked when the Surface has been created and is ready to be used. */
    public void surfaceCreated(SurfaceHolder holder) {
        // check if the current skate is free (no timer or obstacles)
        SharedPreferences preferences = this.getContext().getSharedPreferences("freeSkate", Context.MODE_PRIVATE);
        // The preferences file and the key are both named "freeSkate"; the default of false means
        // a timed session with score, letters and obstacles.
        freeSkate = preferences.getBoolean("freeSkate", false);
        // create the thread; its handler updates the views from the UI thread
        thread = new GameThread(holder, getContext(),
                new Handler() {
                    // A Handler built without a looper binds to the thread that runs
                    // surfaceCreated, so handleMessage runs there and may touch views. The
                    // fade-out animation is loaded once and reused for every tool tip.
                    final Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);

                    // One message can carry any of the three keys, and each is checked on its own.
                    // Bundle.getInt returns 0 for an absent key, so 0 means "no value" for both
                    // obstacleX and letter.
                    @Override
                    public void handleMessage(Message m) {
                        // tool tip text
                        if (m.getData().getString(TEXT) != null) {
                            // The tip is made visible and the fade is started before visibility is
                            // set back to INVISIBLE, so the view's resting state after the fade is
                            // hidden; reset and clearAnimation let a new tip restart a fade that
                            // is still running.
                            anim.reset();
                            _toolTip.setTypeface(thread.typeFace);
                            _toolTip.setTextColor(Color.WHITE);
                            _toolTip.setText(m.getData().getString(TEXT));
                            _toolTip.setVisibility(View.VISIBLE);
                            _toolTip.clearAnimation();
                            _toolTip.startAnimation(anim);
                            _toolTip.setVisibility(View.INVISIBLE);
                        }

                        // Because 0 means "absent", an obstacle placed at exactly x = 0 by
                        // createObstacle shows no alert.
                        int obstacleX = m.getData().getInt(OBSTACLEX);
                        // alert for obstacle
                        if (obstacleX != 0) {
                            _alertView.setVisibility(View.INVISIBLE);
                            // The bar is hidden, laid out at its new bounds and shown again; for
                            // example, obstacleX 120 with a width of 40 gives left 120 and right
                            // 160, from the top of the view down to _warningBarHeight.
                            _alertView.layout(0, 0, 0, 0);
                            _alertView.layout(obstacleX, 0, _warningBarWidth + obstacleX, _warningBarHeight);
                            _alertView.setVisibility(View.VISIBLE);
                        }

                        // S-K-A-T-E letter hit
                        int hitLetter = m.getData().getInt(LETTER);
                        // The value is the thread's _lastLetter, which is already incremented when
                        // the letter is spawned: the first letter spawns with _lastLetter 0,
                        // becomes 1, and a pickup sends 1, so subtracting 1 selects S at case 0. A
                        // transparent color with SRC_ATOP replaces any earlier filter with one
                        // that leaves the pixels as drawn.
                        if (hitLetter != 0) {
                            switch (hitLetter - 1) {
                                case 0:
                                    sLetter.setColorFilter(0, PorterDuff.Mode.SRC_ATOP);
                                    hitS = true;
                                    break;
                                case 1:
                                    kLetter.setColorFilter(0, PorterDuff.Mode.SRC_ATOP);
                                    hitK = true;
                                    break;
                                case 2:
                                    aLetter.setColorFilter(0, PorterDuff.Mode.SRC_ATOP);
                                    hitA = true;
                                    break;
                                case 3:
                                    tLetter.setColorFilter(0, PorterDuff.Mode.SRC_ATOP);
                                    hitT = true;
                                    break;
                                case 4:
                                    eLetter.setColorFilter(0, PorterDuff.Mode.SRC_ATOP);
                                    hitE = true;
                                    break;
                            }
                        }
                    }
                });
        // running must be true before start, otherwise run's while loop would exit at once.
        thread.running = true;
        thread.start();

        // Free skate has no countdown, so onFinish never runs and the session lasts until the
        // surface is destroyed; updatePhysics also stops refreshing the score string.
        if (freeSkate) {
            sLetter.setVisibility(View.INVISIBLE);
            kLetter.setVisibility(View.INVISIBLE);
            aLetter.setVisibility(View.INVISIBLE);
            tLetter.setVisibility(View.INVISIBLE);
            eLetter.setVisibility(View.INVISIBLE);
            _scoreView.setVisibility(View.INVISIBLE);
        } else {
            // start a countdown
            _countDownTimer = new CountDownTimer(60000, 1000) {
                // count counts ticks since the last letter. The first letter comes after nextPump
                // × 3 ticks, that is 3 or 6; every later gap is 9 or 12 ticks because nextPump is
                // then drawn from 3 or 4. updatePhysics ignores requests after the fifth letter.
                int count = 0;
                int nextPump = thread._rand.nextInt(2) + 1;
                final String ONE_MINUTE = "01:00",
                        MORE_THAN_TEN = "00:",
                        LESS_THAN_TEN = "00:0",
                        HIGH_SCORE = "最高分",
                        HIGH_SCORE_LABEL = "最佳: ",
                        SKATE_BONUS_LABEL = "S-K-A-T-E收集奖励: ",
                        TOTAL_SCORE = "总数: ",
                        SESSION_LABEL = "这次: ";

                @Override
                public void onTick(long millisUntilFinished) {
                    // The timer is cancelled when the surface goes away; each tick still checks
                    // that the thread exists and runs.
                    if (thread != null && thread.running) {
                        count++;
                        if (count == (nextPump * 3)) {
                            // Only sets a flag; the game thread reads it on its next
                            // updatePhysics, which loads the next letter bitmap and places it.
                            thread._pumpNextLetter = true;
                            nextPump = thread._rand.nextInt(2) + 3;
                            count = 0;
                        }

                        // Integer division truncates, so 59,800 ms shows "00:59" and 9,400 ms
                        // shows "00:09". Every tick under ten seconds beeps and colors the timer
                        // yellow, and 60 appears only if a tick reports a full 60,000 ms.
                        int seconds = (int) (millisUntilFinished / 1000);
                        if (seconds == 60)
                            _timer.setText(ONE_MINUTE);
                        else if (seconds < 10) {
                            _sm.playSFX(1);
                            _timer.setTextColor(Color.argb(255, 221, 208, 27));
                            _timer.setText(LESS_THAN_TEN + seconds);
                        } else
                            _timer.setText(MORE_THAN_TEN + seconds);
                    }
                }

                @Override
                public void onFinish() {
                    // The same guard as onTick: after the surface is destroyed or the thread
                    // stops, the end-of-session work is skipped.
                    if (thread != null && thread.running) {
                        _timer.setGravity(Gravity.CENTER_VERTICAL);
                        _timer.setText(STRING_EMPTY);
                        // Ends any grind so that its looping sound does not continue behind the
                        // results screen.
                        if (_boardView.isGrinding) {
                            _boardView.isGrinding = false;
                            _sm.stopSFX(6);
                        }

                        // Achievement flags are stored in the "boardStyle" preferences. Each toast
                        // shows only while its flag is still false, and the flag is then committed
                        // so it never shows again.
                        SharedPreferences mSettings = thread._context.getSharedPreferences("boardStyle", Context.MODE_PRIVATE);
                        // The 2500-point bonus needs all five hit flags, so every letter must have
                        // been spawned and picked up within the 60 seconds.
                        boolean gotSkateAchievement = hitS && hitK && hitA && hitT && hitE;
                        int skateBonus = 0;
                        if (gotSkateAchievement) {
                            skateBonus = 2500;

                            if (!mSettings.getBoolean("playedSkate", false)) {
                                Toast.makeText(thread._context, "Unlocked achievement--Play S-K-A-T-E!", Toast.LENGTH_SHORT).show();
                                SharedPreferences.Editor prefEditor = mSettings.edit();
                                prefEditor.putBoolean("playedSkate", true);
                                prefEditor.commit();
                            }
                        }

                        // Give the user an achievement if they successfully avoided all the obstacles
                        if (!thread.hitAnObstacle && !mSettings.getBoolean("dodgedObstacles", false)) {
                            Toast.makeText(thread._context, "Unlocked achievement--Miss every cone and speed bump in the obstacle course!", Toast.LENGTH_LONG).show();
                            SharedPreferences.Editor prefEditor = mSettings.edit();
                            prefEditor.putBoolean("dodgedObstacles", true);
                            prefEditor.commit();
                        }

                        // Give the user an achievement if they got 3 consecutive energy boosts
                        // without hitting a single cone or speed bump while boosted
                        if (!thread.hitAnObstacleWhileBoosted && thread.consecutiveEnergyBoost == 3 && !mSettings.getBoolean("consecutiveEnergyBoost", false)) {
                            Toast.makeText(thread._context, "Unlocked achievement--Collect 3 consecutive energy boosts without hitting a single cone or speed bump while boosted!", Toast.LENGTH_LONG).show();
                            SharedPreferences.Editor prefEditor = mSettings.edit();
                            prefEditor.putBoolean("consecutiveEnergyBoost", true);
                            prefEditor.commit();
                        }

                        // The file and the key are both "Highscore". The stored value is compared
                        // with the session total including the bonus: score 23,000 plus 2500 gives
                        // 25,500, which beats a stored 20,000, shows the 25k toast and commits
                        // 25,500. Only the highest threshold reached shows, and only on a new
                        // best.
                        SharedPreferences highScore = getContext().getSharedPreferences("Highscore", Context.MODE_PRIVATE);
                        int scoreHighest = highScore.getInt("Highscore", 0);

                        if (scoreHighest < thread._score + skateBonus) {
                            if (thread._score + skateBonus >= 35000) {
                                Toast.makeText(thread._context, "Unlocked achievement--Get 35k Points!", Toast.LENGTH_SHORT).show();

                            } else if (thread._score + skateBonus >= 25000) {
                                Toast.makeText(thread._context, "Unlocked achievement--Get 25k Points!", Toast.LENGTH_SHORT).show();
                            } else if (thread._score + skateBonus >= 10000) {
                                Toast.makeText(thread._context, "Unlocked achievement--Get 10k Points!", Toast.LENGTH_SHORT).show();
                            }
                            SharedPreferences.Editor prefEditor2 = highScore.edit();
                            prefEditor2.putInt("Highscore", thread._score + skateBonus);
                            prefEditor2.commit();
                        }

                        // After the block above the stored best is at least the total; the default
                        // only applies with nothing stored and a total of 0, giving 0.
                        scoreHighest = highScore.getInt("Highscore", thread._score + skateBonus);

                        // This achievement is decided by the board view and only announced here;
                        // this code writes no preference for it.
                        if (_boardView.unlockDarkslideAchievement)
                            Toast.makeText(thread._context, "Unlocked achievement--Darkslide!", Toast.LENGTH_SHORT).show();

                        _restartTable.setVisibility(View.VISIBLE);
                        _highScoreView.setTypeface(thread.typeFace);
                        _currentScoreView.setTypeface(thread.typeFace);
                        _skateScoreView.setTypeface(thread.typeFace);
                        _currentScoreView.setText("This Session: " + thread._score);
                        _currentScoreView.setGravity(Gravity.RIGHT);
                        // With no bonus, the spaces before 0 depend on the score's digit count (5
                        // above 9999, 4 above 999, otherwise 3); each line is then aligned by the
                        // right gravity set below.
                        if (skateBonus > 0)
                            _skateScoreView.setText("S-K-A-T-E Bonus: " + skateBonus + "\nTotal: " + (thread._score + skateBonus));
                        else {
                            if (thread._score > 9999)
                                _skateScoreView.setText("S-K-A-T-E Bonus:     0\nTotal: " + (thread._score + skateBonus));
                            else if (thread._score > 999)
                                _skateScoreView.setText("S-K-A-T-E Bonus:    0\nTotal: " + (thread._score + skateBonus));
                            else
                                _skateScoreView.setText("S-K-A-T-E Bonus:   0\nTotal: " + (thread._score + skateBonus));
                        }
                        _skateScoreView.setGravity(Gravity.RIGHT);
                        _highScoreView.setTextColor(Color.argb(255, 221, 208, 27));
                        _highScoreView.setText("Best Ever: " + scoreHighest);
                        // Clearing running ends the game loop and makes onTouchEvent ignore
                        // touches; the thread object stays until surfaceDestroyed.
                        thread.running = false;
                    }
                }
            }.start();
        }
    }

    /* Callback invoked when the Surface has been destroyed and must no longer
     * be touched. WARNING: after this method returns, the Surface/Canvas must
     * never be touched again! */
    public void surfaceDestroyed(SurfaceHolder holder) {
        // a timed session's clock stops with its thread; a new surface starts both again
        if (_countDownTimer != null)
            _countDownTimer.cancel();
        // thread should stop, blocks until it does
        thread.running = false;
        // join is retried after an interruption until the thread has really ended, so no bitmap
        // below is recycled while run may still be drawing with it.
        boolean retry = true;
        while (retry) {
            try {
                thread.join();
                retry = false;
            } catch (InterruptedException e) {}
        }
        // _obstacle always refers to one of the _obstacles entries, so its bitmap is also reached
        // again by the loop below.
        thread._asphalt.recycle();
        thread._asphalt = null;
        thread._theLetter.bitmap.recycle();
        thread._theLetter =  null;
        thread._obstacle.bitmap.recycle();
        thread._obstacle = null;
        for (int i = 0; i < (thread._obstacles.length); i++)
            thread._obstacles[i].bitmap.recycle();
        thread._obstacles = null;
        thread._context = null;
        thread._res = null;
        // Messages still queued refer to this thread, which is about to be dropped.
        thread._handler.removeCallbacksAndMessages(null);
        thread._handler = null;
        thread = null;

        // Recycles the bitmaps of the board view that the thread's constructor created; the next
        // surfaceCreated builds a new GameThread, which creates a new BoardView.
        _boardView.boardFlip_BS.recycle();
        _boardView.boardFlip_FS.recycle();
        _boardView.boardUp.recycle();
        _boardView.boardReset.recycle();
        _boardView = null;

        // The sounds stay loaded for the next surface; only the grind loop is stopped.
        _sm.stopSFX(6);
    }

    /* The view leaves its window when the activity is destroyed; the sounds are released then. */
    @Override
    protected void onDetachedFromWindow() {
        // Sounds live as long as the view rather than the surface, so a surface recreated while
        // the view stays attached keeps the loaded sounds.
        super.onDetachedFromWindow();
        _sm.release();
    }

    /**
     * Thread that updates the physics and draws the asphalt, obstacles,
     * letters and scores.
     */
    class GameThread extends Thread {
        /**
         * Trick ids set in doTouch, with TRICK_NONE meaning no trick. SHOVE_IT_MIN_DEPTH is in
         * pixels below the board top. The trick and reset times are in the accumulated units of
         * _trickElapsed and _trickResetElapsed. PHYS_TARGET_FPS is the frame rate at which no
         * speed compensation is applied.
         */
        static final int OLLIE = 1,
                KICKFLIP = 2,
                HEELFLIP = 3,
                POP_SHOVE_IT = 4,
                BACKSIDE_POP_SHOVE_IT = 5,
                FS_360 = 6,
                BS_360 = 7,
                FS_VARIAL_FLIP = 8,
                BS_VARIAL_FLIP = 9,
                TRICK_NONE = 0,
                SHOVE_IT_MIN_DEPTH = 100,
                PHYS_TRICK_MIN_UPTIME = 40,
                PHYS_TRICK_MAX_UPTIME = 240,
                PHYS_TRICK_RESET_TIME = 12,
                PHYS_TARGET_FPS = 60;

        /**
         * TRICK_FAILED_BAILED is the tool tip sent when a landing is too far from the take-off
         * point.
         */
        static final String TRICK_FAILED_LANDED_LATE = "landed too late!",
                TRICK_FAILED_BAILED = "bailed!",
                MINUS = "-",
                PLUS = "+",
                SCORE = "score: ",
                ZERO = "0",
                FONT_FUTURE = "fonts/future.ttf";

        /**
         * Used by the thread to choose and place obstacles and letters, and by the countdown to
         * space the letters.
         */
        final Random _rand = new Random();
        /**
         * _paint draws the trick and combo text; the score is drawn twice at one spot, first with
         * the thick yellow _strokePaint and then with the thin black _scorePaint stroke.
         */
        final Paint _paint = new Paint(),
                _strokePaint = new Paint(),
                _scorePaint = new Paint();
        /**
         * Number of energy bars collected in a row while boosted, from 0 to 3; updatePhysics
         * raises it and run() clears it when a boost expires without a full streak.
         */
        public int consecutiveEnergyBoost = 0;
        /**
         * PHYS_DOWN_ACCEL_SEC is the scroll speed, floored each frame to a pixel step for the
         * road, obstacle and letter. PHYS_TARGET_ACCELERATION is the speed it climbs toward.
         * PHYS_FRAME_SKIPPING is the measured fps divided by 60.
         */
        public float PHYS_DOWN_ACCEL_SEC = 0,
                PHYS_TARGET_ACCELERATION = 12,
                PHYS_FRAME_SKIPPING = 0;
        public boolean running,
                hitAnObstacle,
                hitAnObstacleWhileBoosted,
                unlockDarkslide;
        SurfaceHolder _surfaceHolder;
        /**
         * The four obstacle types (cone, speed bump, rail, energy bar), created once and reused;
         * createObstacle picks one at random and repositions it, so the same instance can come
         * back immediately.
         */
        ObstacleView[] _obstacles = new ObstacleView[4];
        ObstacleView _obstacle = null,
                _theLetter;
        Context _context;
        boolean _isMoving = false,
                _pumpNextLetter = false;
        Handler _handler;
        Message msg;
        Bundle callBackBundle;
        /**
         * canvasY 0 marks that the first frame has not yet read the canvas size. yPos1 and yPos2
         * are the tops of two stacked asphalt tiles. _trickResetElapsed starts at
         * PHYS_TRICK_RESET_TIME so the first trick is not locked out.
         */
        int typeColor,
                _trickScoreSize,
                _pointsMarginTop,
                _pointsMarginLeft,
                _trickXPadding,
                _fingerPadding,
                _asphaltHeight,
                _score,
                _trickScore,
                _trickElapsed,
                canvasY,
                canvasX,
                yPos1,
                yPos2,
                yPos3,
                _lastScore,
                _lastTrickScore,
                _trickModifier,
                boardY,
                _trickResetElapsed = PHYS_TRICK_RESET_TIME,
                _lastLetter = 0,
                _theTrick = TRICK_NONE;
        /**
         * Start times in milliseconds; 0 means the matching timer is not running, except
         * _energyBoostTime, which keeps its last value.
         */
        long _trickStartTime,
                _trickResetTime,
                _energyBoostTime;
        Resources _res;
        Bitmap _asphalt;
        String _scoreString,
                _trickScoreString;
        /* For monitoring the FPS */
        long mFrameTimer = 0;
        /**
         * loops of -1 means the ten-frame measuring window has not started yet.
         */
        int fps = 0, loops = -1;
        long loopTimer = 0;

        Typeface typeFace;
        /**
         * Index 0 is the finger that drives the board and index 1 the finger that triggers tricks;
         * trickX is where the trick began or where it was landed, and it is compared with the
         * board finger on landing.
         */
        float lastX,
                trickX = 0,
                touchX,
                _touchXMatrix0,
                _touchXMatrix1,
                _touchYMatrix0,
                _touchYMatrix1;
        FrameLayout.LayoutParams _boardLayoutParams;
        /**
         * _2ndPointerIndex is 1 while a second finger is down and 0 otherwise. _pointerUp keeps
         * that choice after a secondary finger lifts, until two pointers are seen again.
         */
        int _2ndPointerIndex = 1,
                _pointerCount = 1;
        boolean _pointerUp = false,
                _detectedIndex = false;

        /**
         * Must run before the thread starts: it loads the font, sets up the paints and sizes,
         * creates the board view into the outer field, decodes the asphalt and obstacle bitmaps,
         * and gives the letter the S bitmap that updatePhysics keeps for the first spawn.
         */
        public GameThread(SurfaceHolder surfaceHolder, Context context, Handler handler) {
            // get handles to some important objects
            _surfaceHolder = surfaceHolder;
            _context = context;
            _handler = handler;

            // load background image as a Bitmap instead of a Drawable b/c
            // we don't need to transform it and it's faster to draw this way
            _res = _context.getResources();
            typeFace = Typeface.createFromAsset(_context.getAssets(), FONT_FUTURE);
            _paint.setStyle(Paint.Style.FILL);
            _paint.setAntiAlias(true);
            _paint.setShadowLayer(2, 1, 1, Color.BLACK);
            _paint.setTypeface(typeFace);
            typeColor = Color.argb(255, 223, 204, 186);
            _paint.setColor(typeColor);
            _paint.setTextSize(18);
            _strokePaint.setAntiAlias(true);
            _strokePaint.setARGB(255, 221, 208, 27);

            int scoreSize = _res.getDimensionPixelSize(R.dimen.score_size);
            _trickScoreSize = _res.getDimensionPixelSize(R.dimen.trick_score_size);
            _pointsMarginTop = _res.getDimensionPixelSize(R.dimen.points_margin_top);
            _pointsMarginLeft = _res.getDimensionPixelSize(R.dimen.points_margin_left);
            _trickXPadding = _res.getDimensionPixelSize(R.dimen.trick_x_padding);
            _fingerPadding = _res.getDimensionPixelSize(R.dimen.finger_padding);

            // draw the score strokes
            _strokePaint.setTextSize(scoreSize);
            _strokePaint.setTypeface(typeFace);
            _strokePaint.setStyle(Paint.Style.STROKE);
            _strokePaint.setStrokeWidth(5);

            // draw the score
            _scorePaint.setAntiAlias(true);
            _scorePaint.setARGB(255, 0, 0, 0);
            _scorePaint.setTextSize(scoreSize);
            _scorePaint.setTypeface(typeFace);
            _scorePaint.setStyle(Paint.Style.STROKE);
            
            _boardView = new BoardView(_context);

            // Decoded with the default density scaling; run() may decode it again unscaled for
            // wide canvases.
            _asphalt = BitmapFactory.decodeResource(_res, R.drawable.asphalt);
            _asphaltHeight  = _asphalt.getHeight();
            _obstacles[0] = new ObstacleView(_res, R.drawable.cone, 5, -400, true, false, false);
            _obstacles[1] = new ObstacleView(_res, R.drawable.speedbump, 20, -1, false, false, false);
            _obstacles[2] = new ObstacleView(_res, R.drawable.rail, 5, 20, false, true, true);
            _obstacles[3] = new ObstacleView(_res, R.drawable.energy_bar, 5, 600, true, false, false);
            _obstacle = _obstacles[_rand.nextInt(4)];
            _theLetter = new ObstacleView(_res, R.drawable.s, 5, 400, true, false, false);
            // Places the second tile one tile height above the first, so the two cover the screen
            // seamlessly as they scroll.
            yPos2 = 0 - _asphaltHeight;
            _scoreString = ZERO;
            _trickScoreString = ZERO;
        }

        @Override
        public void run() {
            while (running) {
                Canvas c = null;
                try {
                    // The lock on _surfaceHolder is shared with doTouch and failTrick, so a touch
                    // on the UI thread cannot change trick or board state halfway through a
                    // frame's physics and drawing.
                    c = _surfaceHolder.lockCanvas(null);
                    synchronized (_surfaceHolder) {
                        // Re-checked inside the lock because surfaceDestroyed may have cleared
                        // running while this thread waited for the canvas.
                        if (running) {
                            // Runs once, on the first frame: it sizes the board, starts the board
                            // finger at the canvas center when no touch has arrived yet, and sets
                            // the normal speed with integer division, for example canvasY 800
                            // gives 266 / 22 = 12.
                            if (canvasY == 0) {
                                canvasY = c.getHeight();
                                canvasX = c.getWidth();
                                _boardView.reset(canvasX, canvasY);
                                // rescale the asphalt to the canvas width on wider screens
                                if ((canvasX > 480) && (_asphalt.getWidth() != canvasX)) {
                                    _asphalt.recycle();
                                    BitmapFactory.Options opts = new BitmapFactory.Options();
                                    opts.inScaled = false;
                                    _asphalt = BitmapFactory.decodeResource(_res, R.drawable.asphalt, opts);
                                    _asphaltHeight  = _asphalt.getHeight();
                                    _asphalt = Bitmap.createScaledBitmap(_asphalt, canvasX, _asphaltHeight, false);
                                }
                                if (_touchXMatrix0 == 0)
                                    _touchXMatrix0 = (canvasX / 2);
                                PHYS_TARGET_ACCELERATION = ((canvasY / 3) / 22);
                            }
                            // fall back to normal speed once an energy boost is over
                            if (_energyBoostTime > 0 && (System.currentTimeMillis() - _energyBoostTime > 4000)) {
                                PHYS_TARGET_ACCELERATION = ((canvasY / 3) / 22);

                                if (consecutiveEnergyBoost != 3 || hitAnObstacleWhileBoosted) {
                                    consecutiveEnergyBoost = 0;
                                    hitAnObstacleWhileBoosted = false;
                                }
                            }

                            // Speed is capped at the target, then grows by target × elapsed
                            // seconds: a target of 12 with a 16 ms frame adds 0.192.
                            if (PHYS_DOWN_ACCEL_SEC > PHYS_TARGET_ACCELERATION)
                                PHYS_DOWN_ACCEL_SEC = PHYS_TARGET_ACCELERATION;

                            if (mFrameTimer != 0)
                                PHYS_DOWN_ACCEL_SEC += (PHYS_TARGET_ACCELERATION * ((System.currentTimeMillis() - mFrameTimer) / 1000.0f));

                            // Compensates for a low frame rate: at 30 fps the factor is 0.5 and
                            // the speed is multiplied by 1.5, at 60 fps it is unchanged, and above
                            // 60 fps it shrinks. The 0.25 floor caps the multiplier at 1.75. A
                            // negative speed after a cone hit skips this scaling.
                            if (PHYS_DOWN_ACCEL_SEC >= 0 && PHYS_FRAME_SKIPPING > 0)
                                PHYS_DOWN_ACCEL_SEC += PHYS_DOWN_ACCEL_SEC * (1 - PHYS_FRAME_SKIPPING);

                            // Lets a board that has just started moving begin scrolling from a
                            // speed of zero.
                            if (PHYS_DOWN_ACCEL_SEC == 0 && _isMoving)
                                PHYS_DOWN_ACCEL_SEC = 1;

                            // calculate FPS
                            if (loops == -1)
                                loopTimer = System.currentTimeMillis();
                            // every 10th loop we adjust the skip frame
                            loops++;
                            // Measures fps over ten frames: ten frames in 200 ms gives 10000 / 200
                            // = 50 fps and a factor of 0.833.
                            if (loops == 10) {
                                fps = (int) (10000L / (System.currentTimeMillis() - loopTimer));
                                PHYS_FRAME_SKIPPING = (fps / (float) PHYS_TARGET_FPS);
                                if (PHYS_FRAME_SKIPPING < .25)
                                    PHYS_FRAME_SKIPPING = .25f;
                                loops = 0;
                                loopTimer = System.currentTimeMillis();
                            }

                            // Stored before updating, so the next frame measures its elapsed time
                            // from here, and BoardView.update gets the same timestamp.
                            mFrameTimer = System.currentTimeMillis();
                            updatePhysics();
                            _boardView.update(mFrameTimer);
                            doDraw(c);
                        }
                    }
                } finally {
                    // do this in a finally so that if an exception is thrown
                    // during the above, we don't leave the Surface in an
                    // inconsistent state because we didn't clean up the
                    // Surface
                    if (c != null)
                        _surfaceHolder.unlockCanvasAndPost(c);
                }
            }
        }

        void updatePhysics() {
            // _lastLetter picks the next bitmap: 0 keeps the S loaded in the constructor, then 1
            // to 4 load K, A, T and E, recycling the previous bitmap first. Starting at 1 − height
            // puts the letter just inside the visible range checked below, so it starts moving and
            // drawing.
            if (_pumpNextLetter && _lastLetter < 5) {
                if (_lastLetter != 0)
                    _theLetter.bitmap.recycle();

                switch (_lastLetter) {
                    case 1:
                        _theLetter.bitmap = BitmapFactory.decodeResource(_res, R.drawable.k);
                        break;
                    case 2:
                        _theLetter.bitmap = BitmapFactory.decodeResource(_res, R.drawable.a);
                        break;
                    case 3:
                        _theLetter.bitmap = BitmapFactory.decodeResource(_res, R.drawable.t);
                        break;
                    case 4:
                        _theLetter.bitmap = BitmapFactory.decodeResource(_res, R.drawable.e);
                        break;
                }
                _theLetter.yPos = 1 - _theLetter.height;
                // The x position is clamped so the letter fits: with canvasX 480, width 60 and a
                // random 450, xPos becomes 420.
                _theLetter.xPos = _rand.nextInt(canvasX);
                // keep the letter inside the canvas
                if (_theLetter.xPos  + _theLetter.width > canvasX)
                    _theLetter.xPos = canvasX - _theLetter.width;
                _lastLetter++;
                _pumpNextLetter = false;
            }

            // Each frame adds the whole tenths of a second since the trick began, so the count
            // speeds up over time: 250 ms into a trick every frame adds 2. The initial bump to 1
            // keeps a fresh trick from reading 0.
            if (_trickStartTime > 0) {
                if (_trickElapsed == 0) {
                    _trickElapsed++;
                }
                _trickElapsed += (System.currentTimeMillis() - _trickStartTime) / 100;
            }

            // The lockout after a landing or failure counts the same way and stops once it reaches
            // PHYS_TRICK_RESET_TIME; doTouch and the collision rules read it.
            if (_trickResetTime > 0 && _trickResetElapsed < PHYS_TRICK_RESET_TIME) {
                if (_trickResetElapsed == 0) {
                    _trickResetElapsed++;
                }
                _trickResetElapsed += (System.currentTimeMillis() - _trickResetTime) / 100;

            }
            touchX = _touchXMatrix0;

            // Collisions and pickups are checked only on the ground: not while failing, not before
            // the first touch, and not while isBustingTrick marks a trick in the air.
            if (!_boardView.isFailingTrick && _isMoving) {
                _boardView.isRollingOver = false;
                if (!_boardView.isBustingTrick) {
                    // Bottom edge, top edge and right edge of the current obstacle, compared with
                    // the truck lines and the board finger.
                    int obstacleYPos = _obstacle.yPos + _obstacle.height;
                    int obstacleYPos2 = _obstacle.yPos;
                    int obstacleXPos = _obstacle.xPos + _obstacle.width;

                    // check if the board picked up the S-K-A-T-E letter
                    if (_boardView.topTrucksY == 0)
                        _boardView.topTrucksY = canvasY - _boardView.boardReset.getHeight() + 100;
                    if (_boardView.btmTrucksY == 0)
                        _boardView.btmTrucksY = canvasY - 100;
                    // The letter must lie fully between the truck lines, and |xPos − 20 − touchX|
                    // must be below width + 20: xPos 200 and width 60 give 100 < touchX < 260.
                    // Moving it to canvasY stops its movement and drawing until the next spawn.
                    if (_boardView.topTrucksY < _theLetter.yPos && (_theLetter.yPos + _theLetter.height) < _boardView.btmTrucksY && (Math.abs((_theLetter.xPos - 20) - touchX) < (_theLetter.width + 20))) {
                        _score += _theLetter.scoreModifier;
                        _theLetter.yPos = canvasY;
                        _sm.playSFX(7);
                        msg = _handler.obtainMessage();
                        callBackBundle = new Bundle();
                        callBackBundle.putInt(LETTER, _lastLetter);
                        msg.setData(callBackBundle);
                        _handler.sendMessage(msg);
                    }

                    // check collisions with obstacles
                    if (_boardView.topTrucksY < obstacleYPos && obstacleYPos2 < _boardView.btmTrucksY && (Math.abs((obstacleXPos - 20) - touchX) < (_obstacle.width))) {
                        // Handle a failure if the player rolls into an unexpected obstacle
                        if (_obstacle.failWhenHit && (!_obstacle.isGrindable && (_trickResetElapsed < PHYS_TRICK_RESET_TIME || _boardView.isGrinding) || _obstacle.isGrindable && _trickResetElapsed >= PHYS_TRICK_RESET_TIME && !_boardView.isGrinding)) {
                            // knock the player off the board
                            if (_obstacle.xPos < _boardView.boardX)
                                // we're approaching from the left
                                _boardView.boardX = (int)touchX - (_boardView.boardReset.getWidth() / 2) + _obstacle.width - 20;
                            else
                                // we're approaching from the right
                                _boardView.boardX  = (int)touchX - (_boardView.boardReset.getWidth() / 2) - (_obstacle.width - 30);
                            // The board is pushed sideways by roughly the obstacle width, away
                            // from the obstacle's side, and the board finger position follows it.
                            touchX = _boardView.boardX;
                        } else {
                            // Reward points accordingly
                            _score += _obstacle.scoreModifier;
                            // Negative modifiers can only take the score down to zero.
                            if (_score < 0)
                                _score = 0;
                            // a penalty obstacle resets a positive combo
                            if (_obstacle.scoreModifier < 0 && _trickScore > 0)
                                _trickScore = 0;
                            _trickScore += _obstacle.scoreModifier;

                            // Obstacles that clear when hit are replaced at once by
                            // createObstacle. A modifier of zero or less is a penalty that throws
                            // the speed to −10, which scrolls backwards until the per-frame climb
                            // restores it. A positive one is an energy bar: canvasY 800 raises the
                            // target from 12 to 266 / 14 = 19.
                            if (_obstacle.clearWhenHit) {
                                if (_obstacle.scoreModifier <= 0) {
                                    _sm.playSFX(5);
                                    // unexpected failure
                                    PHYS_DOWN_ACCEL_SEC = -10;
                                    hitAnObstacle = true;
                                    if (consecutiveEnergyBoost > 0 && consecutiveEnergyBoost < 3)
                                        hitAnObstacleWhileBoosted = true;
                                } else {
                                    if (consecutiveEnergyBoost < 3) {
                                        // The streak only grows when the target already equals the
                                        // boosted value, meaning this bar was taken during a
                                        // running boost; otherwise it starts again at 1.
                                        if (PHYS_TARGET_ACCELERATION == ((canvasY / 3) / 14))
                                            consecutiveEnergyBoost++;
                                        else
                                            consecutiveEnergyBoost = 1;
                                    }
                                    // we're hitting an energy bar--go super fast for the next several seconds
                                    PHYS_TARGET_ACCELERATION = ((canvasY / 3) / 14);
                                    _energyBoostTime = System.currentTimeMillis();
                                    _sm.playSFX(4);
                                }
                                createObstacle();
                            } else if (_obstacle.isGrindable){
                                // get ready to grind
                                _boardView.isGrinding = true;
                                _sm.playSFXLoop(6);
                                // Landing on the rail mid-flip sets a fixed speed of 9.
                                if (_boardView.isFlipping)
                                    PHYS_DOWN_ACCEL_SEC = 9;
                            } else {
                                // Rolling over an obstacle sets speed 6 and counts as a hit, which
                                // cancels the dodge achievement.
                                _boardView.isRollingOver = true;
                                PHYS_DOWN_ACCEL_SEC = 6;
                                hitAnObstacle = true;
                                if (consecutiveEnergyBoost > 0 && consecutiveEnergyBoost < 3)
                                    hitAnObstacleWhileBoosted = true;
                            }
                        }
                    } else if (_boardView.isGrinding) {
                        // Leaving the rail while grinding ends the grind and discards the combo
                        // score.
                        _boardView.isGrinding = false;
                        _trickScore = 0;
                        _sm.stopSFX(6); // Stop grinding only if we're still grinding
                    }
                }
            }

            // The strings are rebuilt only when a value changes, not on every frame; in free skate
            // the score string keeps its last value.
            if (_lastScore != _score && !freeSkate) {
                _scoreString = _score + "";
                _lastScore = _score;
            }
            if (_lastTrickScore != _trickScore) {
                // Positive values get a plus sign; negative values carry their own minus.
                _trickScoreString = (_trickScore > 0 ? PLUS : "") + _trickScore;
                _lastTrickScore = _trickScore;
            }

            if (_isMoving) {
                // ramp up speed
                if (!_boardView.isGrinding && PHYS_DOWN_ACCEL_SEC != PHYS_TARGET_ACCELERATION) {
                    PHYS_DOWN_ACCEL_SEC++;
                }

                // The tiles leapfrog: once one tile's top reaches 0, the tile below it moves
                // directly above it. With a height of 800, yPos1 5 and yPos2 805, yPos2 becomes
                // −795.
                if (yPos1 >= 0 && yPos2 > yPos1)
                    yPos2 = -_asphaltHeight + yPos1;
                if (yPos2 >= 0 && yPos1 > yPos2)
                    yPos1 = -_asphaltHeight + yPos2;
    
                yPos1 += Math.floor(PHYS_DOWN_ACCEL_SEC);
                yPos2 += Math.floor(PHYS_DOWN_ACCEL_SEC);

                // An obstacle that has left the bottom is replaced, and the new one already moves
                // on this frame.
                if (_obstacle.yPos >= canvasY) {
                    createObstacle();
                }
                if (_obstacle.yPos < canvasY)
                    _obstacle.yPos += Math.floor(PHYS_DOWN_ACCEL_SEC);

                // move the S-K-A-T-E letter
                if (_theLetter.yPos > -_theLetter.height && _theLetter.yPos < canvasY) {
                    _theLetter.yPos += Math.floor(PHYS_DOWN_ACCEL_SEC);
                }
            }
        }
        
        /**
         * The obstacle starts about a screen above the top: canvasY 800 and height 50 give yPos
         * −750. Its x position is clamped like the letter's, and the x is posted so the UI can
         * show the alert bar ahead of its arrival.
         */
        void createObstacle() {
            // redraw cone/speedbump/rail/energy_bar
            _obstacle = _obstacles[_rand.nextInt(4)];
            _obstacle.yPos = - _obstacle.height - canvasY + 100;
            _obstacle.xPos = _rand.nextInt(canvasX);
            if (_obstacle.xPos + _obstacle.width > canvasX)
                _obstacle.xPos = canvasX - _obstacle.width;
            msg = _handler.obtainMessage();
            callBackBundle = new Bundle();
            callBackBundle.putInt(OBSTACLEX, _obstacle.xPos);
            msg.setData(callBackBundle);
            _handler.sendMessage(msg);
        }

        void doDraw(Canvas canvas) {
            // erase the screen before re-drawing
            canvas.drawColor(Color.argb(255, 0x45, 0x44, 0x45));

            // A tile is drawn only while its top is above the bottom edge; the two tiles together
            // cover the screen.
            if (yPos1 < canvasY)
                canvas.drawBitmap(_asphalt, 0, yPos1, null);
            if (yPos2 < canvasY)
                canvas.drawBitmap(_asphalt, 0, yPos2, null);

            if (!freeSkate) {
                // draw the score and its drop shadow
                canvas.drawText(_scoreString, _pointsMarginLeft, _pointsMarginTop, _strokePaint);
                canvas.drawText(_scoreString, _pointsMarginLeft, _pointsMarginTop, _scorePaint);
            }

            // Obstacles and the letter are hidden while a failed trick plays out; their positions
            // keep their values.
            if (!_boardView.isFailingTrick) {
                // draw obstacles
                if (_obstacle.yPos < canvasY)
                    canvas.drawBitmap(_obstacle.bitmap, _obstacle.xPos, _obstacle.yPos, null);
                if (_theLetter.yPos > -_theLetter.height && _theLetter.yPos < canvasY)
                    canvas.drawBitmap(_theLetter.bitmap, _theLetter.xPos, _theLetter.yPos, null);
            }

            // A trick is active and under its maximum time. Once a touch clears isBustingTrick the
            // landing is judged: at least 2 units in the air and within 150 px of trickX scores
            // the combo, so trickX 300 and touchX 420 (120 apart) lands it. Landing earlier drops
            // the trick silently, with no tool tip and no lockout.
            if (_theTrick != TRICK_NONE && _trickElapsed < PHYS_TRICK_MAX_UPTIME)  {
                if (!_boardView.isBustingTrick) {
                    // Now consider if the player landed the trick properly or not
                    if (_trickElapsed >= 2) {
                        // ideal landing?
                        if (Math.abs(trickX - touchX) < 150) {
                            // the player landed the trick, and touched the ground in the right spot
                            _sm.playSFX(3);
                            // assign any accumulated points accordingly
                            _score += _trickScore;

                            // log that the trick has been landed
                            _theTrick = TRICK_NONE;
                            _trickElapsed = 0;
                            _trickStartTime = 0;
                            // A successful landing starts the lockout, so doTouch ignores a new
                            // trick until the reset time has passed.
                            _trickResetTime = System.currentTimeMillis();
                            // also reset any accumulated points
                            _trickScore = 0;
                        } else {
                            // the player landed too far from where the trick started and bailed
                            failTrick(TRICK_FAILED_BAILED);
                        }
                    } else {
                        // landed too early and thus busted the trick
                        _sm.stopSFX(2);
                        _theTrick = TRICK_NONE;
                        _boardView.isBustingTrick = false;
                        _trickElapsed = 0;
                        _trickStartTime = 0;
                        _trickScore = 0;
                    }
                } else {
                    // The trick is still in the air
                    if (!_boardView.isFailingTrick && _trickElapsed < PHYS_TRICK_MAX_UPTIME) {
                        // points grow with the airtime and the trick's complexity
                        _trickScore = Math.round(((_trickElapsed / 10)+1)*_trickModifier);

                        // highlight the trick score
                        _paint.setColor(Color.argb(200, 250, 185, 110));
                        // The shared paint is changed for this text and restored afterwards,
                        // because the same _paint is used for the combo text below.
                        _paint.setShadowLayer(1, 1, 1, Color.BLACK);
                        _paint.setTextSize(_trickScoreSize);
                        canvas.drawText(_trickScoreString, trickX - _trickXPadding, canvasY - _boardView.boardUp.getHeight() - 40, _paint);
                        // restore to original settings
                        _paint.setColor(typeColor);
                        _paint.setShadowLayer(2, 1, 1, Color.BLACK);
                        _paint.setTextSize(18);
                    }
                }
            } else if (_theTrick != TRICK_NONE && _boardView.isBustingTrick)
                failTrick("着陆太迟了!");

            // show the combo score while grinding or rolling over
            if (_boardView.isGrinding || _boardView.isRollingOver) {
                // highlight the combo score
                _paint.setColor(Color.argb(200, 250, 185, 110));
                _paint.setShadowLayer(1, 1, 1, Color.BLACK);
                _paint.setTextSize(_trickScoreSize);
                canvas.drawText(_trickScoreString, touchX - _trickXPadding, canvasY - _boardView.boardUp.getHeight() - 20, _paint);
                // restore to original settings
                _paint.setColor(typeColor);
                _paint.setShadowLayer(2, 1, 1, Color.BLACK);
                _paint.setTextSize(18);
            }

            // The board is drawn last so that it appears above the road, obstacles and text.
            _boardView.draw(canvas);
        }

        /**
         * Called from doDraw inside run's lock; Java monitors are reentrant, so taking the same
         * lock again here does not block. It posts the tool tip, clears all trick state, starts
         * the lockout from zero and stops the road.
         */
        void failTrick(String message) {
            synchronized (_surfaceHolder) {
                msg = _handler.obtainMessage();
                callBackBundle = new Bundle();
                callBackBundle.putString(TEXT, message);
                msg.setData(callBackBundle);
                _handler.sendMessage(msg);
                _boardView.isBustingTrick = false;

                if (_boardView.isGrinding) {
                    _boardView.isGrinding = false;
                    _sm.stopSFX(6);
                }
                // Reset all trick related properties
                _theTrick = TRICK_NONE;
                _trickStartTime = 0;
                _trickElapsed = 0;
                _trickScore = 0;
                // Lockdown the UI after a trick, making the user wait a certain time
                // before allowing them to pop another trick
                _trickResetTime = System.currentTimeMillis();
                _trickResetElapsed = 0;
                // reset the scrolling speed
                PHYS_DOWN_ACCEL_SEC = 0;
            }
        }

        /**
         * Runs on the UI thread for each touch, under the same lock as the frame loop. Returning
         * true keeps the rest of the gesture coming to this view.
         */
        public boolean doTouch(MotionEvent event) {
            // figure out the board finger and the trick finger positions
            synchronized (_surfaceHolder) {
                // While a failed trick plays out, touches are ignored, including the board
                // snapping to the finger.
                if (!_boardView.isFailingTrick) {
                    // make sure the board is under the user's finger
                     if (_touchXMatrix0 != 0)
                         _boardView.boardX = (int) _touchXMatrix0 - (_boardView.boardReset.getWidth() / 2);

                    // Masking strips the pointer index so that secondary-finger actions match
                    // ACTION_POINTER_UP.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_POINTER_UP:
                            // a secondary finger has come back up
                            _pointerUp = true;
                            break;
                        // A new first touch while a trick is in the air lands it: clearing
                        // isBustingTrick lets doDraw judge the landing against this x. Otherwise
                        // the board starts moving, and with no break the event falls through to
                        // the move handling.
                        case MotionEvent.ACTION_DOWN:
                            // the first finger has gone down
                            if (_boardView.isBustingTrick) {
                                // a new touch during a trick lands it
                                _pointerUp = false;
                                _boardView.isBustingTrick = false;
                                _trickResetElapsed = 0;
                                _trickResetTime = System.currentTimeMillis();
                                trickX = event.getX(0);
                                break;
                            }
                            if (!_isMoving)
                                _isMoving = true;
                        case MotionEvent.ACTION_MOVE:
                            // getX(1) throws if there's only 1 pointer on the screen,
                            // so fall back to pointer 0
                            try {
                                // _pointerUp keeps the index from switching on the event right
                                // after a finger lifts; when two pointers are back the flag clears
                                // and the next event chooses again.
                                _touchXMatrix1 = event.getX(1);
                                _pointerCount = event.getPointerCount();
                                if (!_pointerUp) {
                                    // if there's more than one pointer, we always want to use
                                    // pointer 1, otherwise pointer 0
                                    _2ndPointerIndex = (_pointerCount == 1) ? 0 : 1;
                                } else if (_pointerCount == 2) {
                                    _pointerUp = false;
                                }
                            }catch (Exception e) {
                                _2ndPointerIndex = 0;
                                _pointerCount = 1;
                            }
                            // grab the Y axis regardless for both pointer 0 & 1
                            _touchYMatrix0 = event.getY(0);
                            _touchYMatrix1 = event.getY(_2ndPointerIndex);

                            // only follow a finger that stays near the board
                            if (Math.abs(((double)event.getX(0) - _touchXMatrix0)) < _boardView.boardReset.getWidth()) {
                                if (_touchYMatrix0 > _touchYMatrix1) {
                                    // pointer 0 is lower, so it drives the board
                                    _touchXMatrix0 = event.getX(0);
                                    _touchXMatrix1 = event.getX(_2ndPointerIndex);
                                } else if (event.getX(0) != event.getX(_2ndPointerIndex) && Math.abs(event.getX(_2ndPointerIndex) - _boardView.boardX) < _boardView.boardReset.getWidth() && _pointerCount > 1) {
                                    // the second pointer is on the board, so it drives the board
                                    _touchXMatrix0 = event.getX(_2ndPointerIndex);
                                    _touchYMatrix0 = event.getY(_2ndPointerIndex);
                                    _touchXMatrix1 = event.getX(0);
                                    _touchYMatrix1 = event.getY(0);
                                } else {
                                    _touchXMatrix0 = event.getX(0);
                                    _touchXMatrix1 = event.getX(_2ndPointerIndex);
                                }
                            }
                            break;
                        // Lifting the last finger attempts a trick. The lockout blocks it while
                        // the reset count is between 1 and 11; a count of 0, set just before the
                        // next physics frame, does not block.
                        case MotionEvent.ACTION_UP:
                            // don't forget to reset this guy
                            _theTrick = TRICK_NONE;
                            if (_trickResetElapsed != 0 && _trickResetElapsed < PHYS_TRICK_RESET_TIME)
                                break;

                            // xDifference is board finger x minus trick finger x, and the depth is
                            // trick finger y minus the board top. A board finger at 200 with a
                            // trick finger at 320 gives −120; at boardY + 150 that is a backside
                            // pop shove-it. Depths of exactly 220 or 350 fall through to a flip,
                            // because every bound is strict.
                            trickX = _touchXMatrix0;
                            boardY = canvasY - _boardView.boardReset.getHeight();
                            int xDifference = 0;
                            if (_touchXMatrix1 != 0)
                                xDifference = (int) (_touchXMatrix0 - _touchXMatrix1);

                            if (xDifference > -220 && xDifference < -50) {
                                if ((_touchYMatrix1 - boardY) > SHOVE_IT_MIN_DEPTH && (_touchYMatrix1 - boardY) < 220) {
                                    // backside pop shove-it
                                    _trickModifier = 15;
                                    _theTrick = BACKSIDE_POP_SHOVE_IT;
                                    _boardView.rotate(true);
                                } else if ((_touchYMatrix1 - boardY) > 220 && (_touchYMatrix1 - boardY) < 350) {
                                    // backside varial flip
                                    _trickModifier = 60;
                                    _theTrick = BS_VARIAL_FLIP;
                                    _boardView.flip(true);
                                    _boardView.rotate(true);
                                } else {
                                    // kickflip
                                    _trickModifier = 30;
                                    _theTrick = KICKFLIP;
                                    _boardView.flip(true);
                                }
                            } else if (xDifference > 50 && xDifference < 220) {
                                if ((_touchYMatrix1 - boardY) > SHOVE_IT_MIN_DEPTH && (_touchYMatrix1 - boardY) < 220) {
                                    // pop shove-it
                                    _trickModifier = 15;
                                    _theTrick = POP_SHOVE_IT;
                                    _boardView.rotate(false);
                                } else if ((_touchYMatrix1 - boardY) > 220 && (_touchYMatrix1 - boardY) < 350) {
                                    // frontside varial flip
                                    _trickModifier = 60;
                                    _theTrick = FS_VARIAL_FLIP;
                                    _boardView.flip(false);
                                    _boardView.rotate(false);
                                } else {
                                    // heelflip
                                    _trickModifier = 30;
                                    _theTrick = HEELFLIP;
                                    _boardView.flip(false);
                                }
                            } else if (Math.abs(boardY - _touchYMatrix1) < 250 || _boardView.isGrinding){
                                // ollie
                                _theTrick = OLLIE;
                                _trickModifier = 10;
                            }

                            // Starting a trick ends any grind, marks the board as in the air,
                            // restarts both the lockout and the trick timer from now, and zeroes
                            // the combo that doDraw will rebuild from the airtime.
                            if (_theTrick != TRICK_NONE) {
                                // Reset trick frame
                                _boardView.resetTrickFrame();
                                if (_boardView.isGrinding) {
                                    _boardView.isGrinding = false;
                                    _sm.stopSFX(6);
                                }
                                _boardView.isBustingTrick = true;
                                // Lockdown the UI after a trick, making the user wait a certain time
                                // before allowing them to pop another trick
                                _trickResetTime = System.currentTimeMillis();
                                _trickResetElapsed = 0;

                                _trickElapsed = 0;
                                _trickScore = 0;
                                _trickStartTime = System.currentTimeMillis();
                                _sm.playSFX(2);
                            }
                            break;
                    }
                }

                return true;
            }
        }
    }
}
