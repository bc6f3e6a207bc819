/*
 * Tests the board shop: the gallery of eight boards, tinting of locked boards, picking a board and
 * the unlock rules. Each test first stores a high score, then opens the shop through the menu's
 * Shop button so it gets the same intent as in the app. Boards at index 1, 3 and 5 unlock by best
 * score and boards 2, 4, 6 and 7 by achievement flags in the "boardStyle" preferences, which also
 * hold the chosen board under the key "boardStyle". Picking an unlocked board stores its index and
 * starts the game, whose board then uses that style's art.
 */
package com.zalvonor.fingerboardpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class ShopTest {

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    /** Opens the shop the way the menu's Shop button does. */
    private static ShopView openShop(int highscore) {
        // The high score is stored before the shop opens, so the shop has it to hand for its
        // unlock checks.
        prefs("Highscore").edit().putInt("Highscore", highscore).commit();
        Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
        menu.findViewById(R.id.ShopButton).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        return Robolectric.buildActivity(ShopView.class, intent).setup().get();
    }

    private static Gallery gallery(ShopView shop) {
        return shop.findViewById(R.id.gallery);
    }

    private static void tap(ShopView shop, int position) {
        Gallery g = gallery(shop);
        // Makes a fresh item view for the position and clicks it, with the position also passed as
        // the item id.
        g.performItemClick(g.getAdapter().getView(position, null, g), position, position);
    }

    @Test
    public void galleryShowsEightBoardsWithTheLockedOnesTinted() {
        // The darkslide flag unlocks board index 4.
        prefs("boardStyle").edit().putBoolean("darkslide", true).commit();
        ShopView shop = openShop(10000);
        TextView tip = shop.findViewById(R.id.tip);
        assertEquals("点击滑板来选择或者查看解锁条件!", tip.getText().toString());
        assertNotNull(tip.getTypeface());

        Gallery g = gallery(shop);
        assertEquals(8, g.getAdapter().getCount());
        for (int position = 0; position < 8; position++) {
            ImageView board = (ImageView) g.getAdapter().getView(position, null, g);
            assertNotNull(board.getDrawable());
            // Index 0 is always open, index 1 opens at 10000 points and index 4 with the darkslide
            // flag; the others stay locked.
            boolean unlocked = position == 0 || position == 1 || position == 4;
            // An unlocked board has no colour filter; a locked one is tinted.
            assertEquals("board " + (position + 1), unlocked, board.getColorFilter() == null);
        }
    }

    @Test
    public void tappingAnUnlockedBoardStartsTheGameWithIt() {
        ShopView shop = openShop(10000);
        tap(shop, 1);
        // The chosen board is stored by its gallery index, 1 here.
        assertEquals(1, prefs("boardStyle").getInt("boardStyle", 0));
        Intent game = shadowOf(shop).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertTrue((game.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);

        // A game started after the pick draws its board from the stored style.
        GameHarness g = GameHarness.start(false);
        try {
            // frame 0 of style 2's flip strips, in its colour
            BoardView board = g.view._boardView;
            // Pixel (60, 200) of the front-side flip strip has style 2's colour.
            assertEquals(Color.rgb(0xe6, 0x39, 0x46), board.boardFlip_FS.getPixel(60, 200));
            // The back-side flip strip is eight sprites wide.
            assertEquals(8 * shop.getResources().getDimensionPixelSize(R.dimen.sprite_width),
                    board.boardFlip_BS.getWidth());
        } finally {
            g.stop();
        }
    }

    @Test
    public void tappingALockedBoardShowsItsCondition() {
        ShopView shop = openShop(10000);
        // Index 3 needs 25000 points, so with 10000 a toast gives the condition and nothing is
        // stored or started.
        tap(shop, 3);
        assertEquals("获得25,000分解锁!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(shop).getNextStartedActivity());
        assertFalse(prefs("boardStyle").contains("boardStyle"));
    }

    @Test
    public void unlockRules() {
        ShopView shop = openShop(0);
        assertTrue(shop.isUnlocked(0));
        // Pairs of board index and required best score.
        int[][] scoreBoards = {{1, 10000}, {3, 25000}, {5, 35000}};
        for (int[] b : scoreBoards) {
            // One point short keeps the board locked and the exact score unlocks it: index 1 is
            // locked at 9999 and unlocked at 10000.
            shop.highscore = b[1] - 1;
            assertFalse("board " + (b[0] + 1), shop.isUnlocked(b[0]));
            shop.highscore = b[1];
            assertTrue("board " + (b[0] + 1), shop.isUnlocked(b[0]));
        }
        String[] flags = {"playedSkate", "darkslide", "dodgedObstacles", "consecutiveEnergyBoost"};
        // Board indices matching each flag in the same position.
        int[] flagBoards = {2, 4, 6, 7};
        for (int i = 0; i < flags.length; i++) {
            assertFalse(flags[i], shop.isUnlocked(flagBoards[i]));
            prefs("boardStyle").edit().putBoolean(flags[i], true).commit();
            assertTrue(flags[i], shop.isUnlocked(flagBoards[i]));
        }
        // Index 8 is past the eight boards and is never unlocked.
        assertFalse(shop.isUnlocked(8));
    }
}
