/*
 * Drives GameActivity through GameHarness on a 480x800 mdpi screen, covering the timed and
 * free-skate sessions, trick choice and landing, obstacles and grinds, the achievements and high
 * score written when the clock runs out, restart and sound. Each test starts a harness, changes
 * game fields inside locked(), which holds the harness monitor that waitFor also holds while it
 * checks a condition, runs the main looper with idleFor to move the clock and deliver UI posts,
 * and polls game-thread fields with waitFor. tearDown stops the harness, so an exception on the
 * game thread fails the test that caused it.
 */
package com.zalvonor.fingerboardpro;

import static com.zalvonor.fingerboardpro.GameHarness.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class GameTest {
    /**
     * 240 px, the x of the board finger in most tests.
     */
    private static final int CENTRE = GameHarness.WIDTH / 2;
    private GameHarness g;

    /**
     * Runs after every test; g stays null when a test throws before start returns.
     */
    @After
    public void tearDown() {
        // stop destroys the surface if a thread is still set, then fails if the default
        // uncaught-exception handler stored an error.
        if (g != null)
            g.stop();
    }

    private TextView text(int id) {
        return g.activity.findViewById(id);
    }

    private SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    /** Starts rolling with the board finger at the centre, with no obstacle on the way. */
    private void ride() {
        // Clearing the road first keeps the current obstacle from being met while the board starts
        // to roll.
        g.clearRoad();
        g.touch(MotionEvent.ACTION_DOWN, CENTRE, GameHarness.BOARD_FINGER_Y);
        // Two frames let the game thread act on the touch before the test goes on.
        g.waitFrames(2);
    }

    /** Pops a kickflip and lands it on a rail, which starts a grind. */
    private void grind() {
        g.clearRoad();
        // A trick popped inside the reset lockout does not start, so the test waits until the
        // lockout has run out.
        g.waitFor(() -> g.thread._trickResetElapsed >= GameView.GameThread.PHYS_TRICK_RESET_TIME);
        // The trick finger is 100 px right of the board finger and 50 px below the board's top at
        // y 400, the kickflip case.
        g.popTrick(CENTRE, CENTRE + 100, GameHarness.HEIGHT - 400 + 50);
        // 300 ms in the air is about eighteen frames, since each posted frame sleeps 16 ms.
        GameHarness.sleep(300);
        // Index 2 is the rail; it is put in front of the board while the trick is in the air, so
        // the touch below lands the board on it.
        g.placeAtBoard(g.thread._obstacles[2]);
        g.touch(MotionEvent.ACTION_DOWN, CENTRE, GameHarness.BOARD_FINGER_Y);
        g.waitFor(() -> g.view._boardView.isGrinding);
    }

    @Test
    public void timedSessionCountsDownThenShowsTheResults() {
        g = GameHarness.start(false);
        TextView timer = text(R.id.timer);
        // Idling for zero time runs the tasks already queued, so the timer shows its first value.
        idleFor(0);
        assertEquals("01:00", timer.getText().toString());
        // After 51 of the 60 seconds the timer reads 00:09, by which point it is yellow and a beep
        // has played.
        idleFor(51000);
        assertEquals("00:09", timer.getText().toString());
        assertEquals(Color.argb(255, 221, 208, 27), timer.getCurrentTextColor());
        assertTrue(g.sounds().wasResourcePlayed(R.raw.beep));

        // The wait makes sure the game thread has turned the new score into its string before the
        // clock is run out.
        g.locked(() -> g.thread._score = 1234);
        g.waitFor(() -> "1234".equals(g.thread._scoreString));
        // 51 + 10 = 61 seconds, past the end of the session.
        idleFor(10000);
        assertEquals(View.VISIBLE, g.activity.findViewById(R.id.restartTable).getVisibility());
        assertEquals("This Session: 1234", text(R.id.currentScore).getText().toString());
        // With no letter hit the bonus is 0, so the total equals the session score.
        assertEquals("S-K-A-T-E Bonus:    0\nTotal: 1234", text(R.id.skateScore).getText().toString());
        assertEquals("Best Ever: 1234", text(R.id.highScore).getText().toString());
        // No high score was stored before, so 1234 becomes the best.
        assertEquals(1234, prefs("Highscore").getInt("Highscore", 0));
        assertFalse(g.thread.running);

        // touches are then ignored
        g.touch(MotionEvent.ACTION_DOWN, CENTRE, GameHarness.BOARD_FINGER_Y);
        assertFalse(g.thread._isMoving);
    }

    @Test
    public void aSurfaceRecreatedMidSessionStartsAFreshSessionWithSound() {
        // Half of the clock is run before the surface goes, so a restarted clock can be told from
        // a continued one.
        g = GameHarness.start(false);
        idleFor(30000);
        ride();
        // a bail's tool tip is still queued, and a grind loops, when the surface goes
        g.popTrick(CENTRE, CENTRE + 100, GameHarness.HEIGHT - 400 + 50);
        GameHarness.sleep(300);
        g.touch(MotionEvent.ACTION_DOWN, CENTRE + 200, GameHarness.BOARD_FINGER_Y);
        g.waitFor(() -> g.thread._theTrick == GameView.GameThread.TRICK_NONE);
        grind();
        // The surface is destroyed with the grind loop playing and the tool tip still queued.
        g.view.surfaceDestroyed(g);
        // Delivers the queued UI posts after the old thread is gone.
        idleFor(0);

        // A new surface makes a new game thread, so the harness's thread field must be refreshed
        // before the helpers read it.
        g.view.surfaceCreated(g);
        g.thread = g.view.thread;
        g.waitFor(() -> g.thread.canvasY != 0);
        // If the clock had continued, the session would have ended after these 30 seconds; a
        // running thread and 00:30 show that a fresh 60-second session began.
        idleFor(30000);
        assertTrue(g.thread.running);
        assertEquals("00:30", text(R.id.timer).getText().toString());
        ride();
        grind();
        // One grind playback per session shows that sound still plays after the surface came back.
        assertEquals(2, g.sounds().getResourcePlaybacks(R.raw.grind).size());
    }

    @Test
    public void freeSkateHasNoClockLettersOrScore() {
        g = GameHarness.start(true);
        // In free skate the five letters and the score view are hidden.
        for (int id : new int[] {R.id.sLetter, R.id.kLetter, R.id.aLetter, R.id.tLetter, R.id.eLetter, R.id.scoreView})
            assertEquals(View.INVISIBLE, g.activity.findViewById(id).getVisibility());
        ride();
        // A score of 500 and more than 60 seconds would end and score a timed session.
        g.locked(() -> g.thread._score = 500);
        idleFor(61000);
        g.waitFrames(3);
        assertEquals("", text(R.id.timer).getText().toString());
        assertTrue(g.thread.running);
        // The road position still changes, so the session keeps running past the timed length.
        int road = g.thread.yPos1;
        g.waitFor(() -> g.thread.yPos1 != road);
        // The score string stays "0" even though the score field was set to 500.
        assertEquals("0", g.thread._scoreString);
        assertEquals(View.INVISIBLE, g.activity.findViewById(R.id.restartTable).getVisibility());
    }

    @Test
    public void aLandedTrickScoresAndOneLandedFarOffBails() {
        g = GameHarness.start(false);
        ride();
        // trick finger 100 px right of the board finger, 50 px below the board's top: a kickflip
        g.popTrick(CENTRE, CENTRE + 100, GameHarness.HEIGHT - 400 + 50);
        assertEquals(GameView.GameThread.KICKFLIP, g.thread._theTrick);
        assertTrue(g.view._boardView.isFlipping);
        assertTrue(g.sounds().wasResourcePlayed(R.raw.pop));

        GameHarness.sleep(300);
        // A landing touch 20 px from where the trick popped counts as landed.
        g.touch(MotionEvent.ACTION_DOWN, CENTRE + 20, GameHarness.BOARD_FINGER_Y);
        g.waitFor(() -> g.thread._theTrick == GameView.GameThread.TRICK_NONE);
        int score = g.thread._score;
        // The score from the landed kickflip is at least 60 and a multiple of 30.
        assertTrue("score " + score, score >= 60 && score % 30 == 0);
        assertTrue(g.sounds().wasResourcePlayed(R.raw.land));

        // Wait out the lockout the landed trick started before the next pop.
        g.waitFor(() -> g.thread._trickResetElapsed >= GameView.GameThread.PHYS_TRICK_RESET_TIME);
        // Lifting the only finger after the lockout also starts a trick, seen in isBustingTrick.
        g.touch(MotionEvent.ACTION_UP, CENTRE, GameHarness.BOARD_FINGER_Y);
        assertTrue(g.view._boardView.isBustingTrick);
        GameHarness.sleep(300);
        // Landing 200 px to the right of the take-off bails: the score is left as it was and the
        // tool tip reads "bailed!".
        g.touch(MotionEvent.ACTION_DOWN, CENTRE + 200, GameHarness.BOARD_FINGER_Y);
        g.waitFor(() -> g.thread._theTrick == GameView.GameThread.TRICK_NONE);
        idleFor(0);
        assertEquals("bailed!", text(R.id.toolTip).getText().toString());
        assertEquals(score, g.thread._score);
    }

    @Test
    public void theTrickFingerPicksTheTrick() {
        g = GameHarness.start(false);
        ride();
        // y 400, the board's top; each case's depth is added to it.
        int top = GameHarness.HEIGHT - 400;
        int[][] cases = {
                // trick finger x offset, depth below the board's top, trick
                {100, 150, GameView.GameThread.BACKSIDE_POP_SHOVE_IT},
                {100, 300, GameView.GameThread.BS_VARIAL_FLIP},
                {-100, 150, GameView.GameThread.POP_SHOVE_IT},
                {-100, 300, GameView.GameThread.FS_VARIAL_FLIP},
                {-100, 50, GameView.GameThread.HEELFLIP},
                {0, 200, GameView.GameThread.OLLIE},
        };
        for (int[] c : cases) {
            g.waitFor(() -> g.thread._trickResetElapsed >= GameView.GameThread.PHYS_TRICK_RESET_TIME);
            // For example {0, 200} puts the trick finger straight above the board finger at y 600,
            // which picks the ollie.
            g.popTrick(CENTRE, CENTRE + c[0], top + c[1]);
            assertEquals("offset " + c[0] + ", depth " + c[1], c[2], g.thread._theTrick);
            // an immediate touch busts it: no points, no lockout
            g.touch(MotionEvent.ACTION_DOWN, CENTRE, GameHarness.BOARD_FINGER_Y);
            g.waitFor(() -> g.thread._theTrick == GameView.GameThread.TRICK_NONE);
            assertEquals(0, g.thread._score);
        }
        // left in the air too long, it fails with a tool tip and stops the board
        g.waitFor(() -> g.thread._trickResetElapsed >= GameView.GameThread.PHYS_TRICK_RESET_TIME);
        g.popTrick(CENTRE, CENTRE + 100, top + 50);
        g.waitFor(() -> g.thread._theTrick == GameView.GameThread.TRICK_NONE);
        // The trick ended without being busted by a touch.
        assertFalse(g.view._boardView.isBustingTrick);
        // Delivers the failure tool tip that the game thread posted.
        idleFor(0);
        assertEquals("着陆太迟了!", text(R.id.toolTip).getText().toString());
        // the failure starts a lockout, in which no trick pops
        g.waitFor(() -> g.thread._trickResetElapsed > 0);
        g.touch(MotionEvent.ACTION_UP, CENTRE, GameHarness.BOARD_FINGER_Y);
        assertFalse(g.view._boardView.isBustingTrick);
    }

    @Test
    public void conesEnergyBarsAndLettersScore() {
        g = GameHarness.start(false);
        ride();
        // Index 0 is the cone and index 3 the energy bar.
        ObstacleView cone = g.thread._obstacles[0], energy = g.thread._obstacles[3];
        g.locked(() -> g.thread._score = 1000);
        g.placeAtBoard(cone);
        g.waitFor(() -> g.thread._score != 1000);
        // The cone costs 400: 1000 - 400 = 600.
        assertEquals(600, g.thread._score);
        assertTrue(g.thread.hitAnObstacle);
        assertTrue(g.sounds().wasResourcePlayed(R.raw.conehit));
        // the cone is replaced by a new obstacle, whose x the alert bar takes (0 shows none)
        idleFor(0);
        View alert = g.activity.findViewById(R.id.alertView);
        int x = g.thread._obstacle.xPos;
        // An x of 0 is skipped, since the alert bar shows nothing then.
        if (x != 0) {
            assertEquals(View.VISIBLE, alert.getVisibility());
            assertEquals(x, alert.getLeft());
            // The alert bar spans the new obstacle's x plus the view's warning bar width.
            assertEquals(x + g.view._warningBarWidth, alert.getRight());
        }

        g.placeAtBoard(energy);
        g.waitFor(() -> g.thread._score != 600);
        // The energy bar adds 600: 600 + 600 = 1200.
        assertEquals(1200, g.thread._score);
        // With integer division 800 / 3 = 266 and 266 / 14 = 19, the target acceleration is set to
        // 19.
        assertEquals(GameHarness.HEIGHT / 3 / 14, (int) g.thread.PHYS_TARGET_ACCELERATION);
        assertTrue(g.sounds().wasResourcePlayed(R.raw.boost));
        g.clearRoad();

        // Forces the next letter out; _lastLetter 1 means the first letter is on the road.
        g.locked(() -> g.thread._pumpNextLetter = true);
        g.waitFor(() -> g.thread._lastLetter == 1);
        g.locked(() -> {
            // Puts the letter in front of the board, at the same x and y that placeAtBoard uses
            // for obstacles.
            g.thread._theLetter.xPos = (int) g.thread._touchXMatrix0 + 20;
            g.thread._theLetter.yPos = GameHarness.HEIGHT - 250;
        });
        // The letter adds 400: 1200 + 400 = 1600.
        g.waitFor(() -> g.thread._score == 1600);
        // a cone met before the UI thread reads the letter sends its own alert
        g.placeAtBoard(cone);
        // The cone again costs 400: 1600 - 400 = 1200.
        g.waitFor(() -> g.thread._score == 1200);
        idleFor(0);
        // Only the first letter's image gets a colour filter, and hitS is set.
        assertNotNull(((ImageView) g.activity.findViewById(R.id.sLetter)).getColorFilter());
        assertNull(((ImageView) g.activity.findViewById(R.id.kLetter)).getColorFilter());
        assertTrue(g.view.hitS);
        assertTrue(g.sounds().wasResourcePlayed(R.raw.letterhit));
    }

    @Test
    public void speedBumpsAndRails() {
        g = GameHarness.start(false);
        ride();
        // Index 1 is the speed bump and index 2 the rail.
        ObstacleView bump = g.thread._obstacles[1], rail = g.thread._obstacles[2];
        // a speed bump costs a point a frame while it is rolled over
        g.locked(() -> g.thread._score = 100);
        g.placeAtBoard(bump);
        // Waits for at least two points lost while the board is on the bump.
        g.waitFor(() -> g.view._boardView.isRollingOver && g.thread._score < 99);
        assertTrue(g.thread.hitAnObstacle);

        // a rail rolled into knocks the board aside and scores nothing
        g.clearRoad();
        g.waitFrames(2);
        int score = g.thread._score;
        g.placeAtBoard(rail);
        // The rail pushes the board left to CENTRE - 60 - (rail.width - 30), without a grind.
        g.waitFor(() -> g.view._boardView.boardX == CENTRE - 60 - (rail.width - 30));
        assertFalse(g.view._boardView.isGrinding);
        assertEquals(score, g.thread._score);

        // met just after a trick it is ground, with a looping sound and a combo
        grind();
        // The grind's combo score climbs while the board stays on the rail.
        g.waitFor(() -> g.thread._trickScore >= 40);
        // A loop value of -1 is SoundPool's loop-forever.
        assertEquals(-1, g.sounds().getResourcePlaybacks(R.raw.grind).get(0).loop);
        assertEquals(1, g.sounds().getResourcePlaybacks(R.raw.grind).size());
        // leaving the rail ends the grind and drops the combo
        g.clearRoad();
        g.waitFor(() -> !g.view._boardView.isGrinding);
        assertEquals(0, g.thread._trickScore);
    }

    @Test
    public void theSessionEndWritesTheAchievements() {
        g = GameHarness.start(false);
        g.locked(() -> {
            g.thread._score = 12000;
            g.thread.consecutiveEnergyBoost = 3;
            // Every letter is hit, which gives the full S-K-A-T-E bonus.
            g.view.hitS = g.view.hitK = g.view.hitA = g.view.hitT = g.view.hitE = true;
            // a backside varial flip held on frame 4 of a grind is a darkslide
            BoardView board = g.view._boardView;
            board.flip(true);
            board.rotate(true);
            // Frame index 3 is the fourth frame.
            board.currentFrame = 3;
            board.isGrinding = true;
        });
        // The game thread, not the test, notices the darkslide on a later frame.
        g.waitFor(() -> g.view._boardView.didDarkSlide);
        // Runs the clock past the end of the session, which writes the flags below.
        idleFor(61000);
        SharedPreferences flags = prefs("boardStyle");
        for (String flag : new String[] {"playedSkate", "dodgedObstacles", "consecutiveEnergyBoost", "darkslide"})
            assertTrue(flag, flags.getBoolean(flag, false));
        // 12000 + 2500 bonus = 14500, which becomes the high score.
        assertEquals(14500, prefs("Highscore").getInt("Highscore", 0));
        assertEquals("S-K-A-T-E Bonus: 2500\nTotal: 14500", text(R.id.skateScore).getText().toString());
        assertTrue(ShadowToast.showedToast("Unlocked achievement--Get 10k Points!"));
        assertTrue(ShadowToast.showedToast("Unlocked achievement--Darkslide!"));
    }

    @Test
    public void aSpoiledSessionUnlocksNothing() {
        // A stored best of 20000 is above anything this session can reach.
        prefs("Highscore").edit().putInt("Highscore", 20000).commit();
        g = GameHarness.start(false);
        g.locked(() -> {
            g.thread._score = 15000;
            // Each value set here rules out one achievement: an obstacle was hit, an obstacle was
            // hit while boosted, and only four letters were hit.
            g.thread.hitAnObstacle = true;
            g.thread.consecutiveEnergyBoost = 3;
            g.thread.hitAnObstacleWhileBoosted = true;
            g.view.hitS = g.view.hitK = g.view.hitA = g.view.hitT = true;
        });
        idleFor(61000);
        // No achievement flag is written at all.
        assertTrue(prefs("boardStyle").getAll().isEmpty());
        // 15000 with no bonus is below 20000, so the old best is kept and shown.
        assertEquals(20000, prefs("Highscore").getInt("Highscore", 0));
        assertEquals("Best Ever: 20000", text(R.id.highScore).getText().toString());
        // Not even a score toast is shown, though 15000 is above 10000.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void restartStartsANewGame() {
        g = GameHarness.start(false);
        // Ends the session so the results table, with its restart button, is shown.
        idleFor(61000);
        g.activity.findViewById(R.id.restartButton).performClick();
        Intent next = shadowOf(g.activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        // The new game is started with no history, as the menu starts it.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
    }

    @Test
    public void soundPlaysOnlyWhenAllowedAndTheGrindLoopStops() {
        // Sound is turned off before the game reads the option at start.
        prefs(GameView.SOUND_OPTION).edit().putBoolean(GameView.SOUND_OPTION, false).commit();
        g = GameHarness.start(false);
        ride();
        g.popTrick(CENTRE, CENTRE + 100, GameHarness.HEIGHT - 400 + 50);
        // Covers the last ten seconds, where the beep plays in a session with sound on.
        idleFor(61000);
        assertTrue(g.sounds().getResourcePlaybacks(R.raw.pop).isEmpty());
        assertTrue(g.sounds().getResourcePlaybacks(R.raw.beep).isEmpty());

        SoundManager sm = g.view._sm;
        // Turns sound on directly on the game's sound manager, past the stored option.
        sm.isSoundEnabled = true;
        sm.playSFXLoop(6);
        // A second loop call on the same sound does not start another playback.
        sm.playSFXLoop(6);
        assertEquals(1, g.sounds().getResourcePlaybacks(R.raw.grind).size());
        // After stopSFX the same loop call starts a new playback, making two.
        sm.stopSFX(6);
        sm.playSFXLoop(6);
        assertEquals(2, g.sounds().getResourcePlaybacks(R.raw.grind).size());
    }
}
