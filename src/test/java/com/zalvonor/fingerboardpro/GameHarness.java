package com.zalvonor.fingerboardpro;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the game screen: opens GameActivity, creates the GameView's surface on
 * a 480x800 bitmap whose frames are paced like a 60 Hz display, sends touches, and catches what
 * the game thread throws.
 */
class GameHarness implements SurfaceHolder {
    static final int WIDTH = 480, HEIGHT = 800, BOARD_FINGER_Y = 750;

    final Bitmap screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    final AtomicInteger frames = new AtomicInteger();
    final AtomicReference<Throwable> error = new AtomicReference<>();
    GameActivity activity;
    GameView view;
    GameView.GameThread thread;
    private long downTime;

    /** Stores the mode as the menu does, opens the game and creates its surface. */
    static GameHarness start(boolean freeSkate) {
        RuntimeEnvironment.getApplication().getSharedPreferences("freeSkate", 0).edit()
                .putBoolean("freeSkate", freeSkate).commit();
        GameHarness g = new GameHarness();
        g.activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        g.view = g.activity.findViewById(R.id.GameView);
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> g.error.set(e));
        g.view.surfaceCreated(g);
        g.thread = g.view.thread;
        g.waitFor(() -> g.thread.canvasY != 0);
        return g;
    }

    /** Ends the session as Android does when the surface goes, and fails on a game thread error. */
    void stop() {
        if (view.thread != null)
            view.surfaceDestroyed(this);
        assertNull("game thread failed", error.get());
    }

    /** Runs the main looper, where the timer and the game's handler live, for the given time. */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            synchronized (this) {
                if (condition.getAsBoolean())
                    return;
            }
            if (error.get() != null)
                throw new AssertionError("game thread failed", error.get());
            if (System.currentTimeMillis() > end)
                fail("timed out waiting on the game");
            sleep(2);
        }
    }

    void waitFrames(int n) {
        int target = frames.get() + n;
        waitFor(() -> frames.get() >= target);
    }

    /** Runs code on the game's state between two frames. */
    synchronized void locked(Runnable r) {
        r.run();
    }

    /** Keeps the current obstacle far above the screen so that nothing is met by chance. */
    void clearRoad() {
        locked(() -> thread._obstacle.yPos = -100000);
    }

    /** Puts an obstacle straight in front of the board, inside the truck band. */
    void placeAtBoard(ObstacleView obstacle) {
        locked(() -> {
            thread._obstacle = obstacle;
            obstacle.xPos = (int) thread._touchXMatrix0 + 20 - obstacle.width;
            obstacle.yPos = HEIGHT - 250;
        });
    }

    /** A touch with one pointer per (x, y) pair; for POINTER_UP the last pointer lifts. */
    void touch(int action, float... xy) {
        int count = xy.length / 2;
        if (action == MotionEvent.ACTION_DOWN)
            downTime = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP)
            action |= (count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count,
                props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Pops a trick: the board finger at boardX, the trick finger at (trickX, trickY), both lifted. */
    void popTrick(float boardX, float trickX, float trickY) {
        touch(MotionEvent.ACTION_POINTER_DOWN, boardX, BOARD_FINGER_Y, trickX, trickY);
        touch(MotionEvent.ACTION_MOVE, boardX, BOARD_FINGER_Y, trickX, trickY);
        touch(MotionEvent.ACTION_POINTER_UP, boardX, BOARD_FINGER_Y, trickX, trickY);
        touch(MotionEvent.ACTION_UP, boardX, BOARD_FINGER_Y);
    }

    ShadowSoundPool sounds() {
        return shadowOf((android.media.SoundPool) ReflectionHelpers.getField(view._sm, "_soundPool"));
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    // SurfaceHolder: a display's surface, drawn into a bitmap.

    @Override
    public Canvas lockCanvas() {
        return new Canvas(screen);
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return lockCanvas();
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        frames.incrementAndGet();
        sleep(16);
    }

    @Override
    public Rect getSurfaceFrame() {
        return new Rect(0, 0, WIDTH, HEIGHT);
    }

    @Override
    public void addCallback(Callback callback) {}

    @Override
    public void removeCallback(Callback callback) {}

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void setType(int type) {}

    @Override
    public void setFixedSize(int width, int height) {}

    @Override
    public void setSizeFromLayout() {}

    @Override
    public void setFormat(int format) {}

    @Override
    public void setKeepScreenOn(boolean screenOn) {}

    @Override
    public Surface getSurface() {
        return null;
    }
}
