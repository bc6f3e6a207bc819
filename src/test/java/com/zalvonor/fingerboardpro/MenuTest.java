/*
 * Checks the main menu: that the launcher intent resolves to Menu, which opens full screen in
 * portrait with four labelled buttons, and that each button starts the right screen. Start and
 * Free Skate must store the mode in the "freeSkate" preferences and open GameActivity with no
 * history, Shop and Instructions open their own activities, and the instructions page shows an
 * image in portrait.
 */
package com.zalvonor.fingerboardpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /** Starts the app as Android does: the manifest's launcher activity, full screen and portrait. */
    @Test
    public void launcherIntentOpensTheMenu() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // The manifest must offer exactly one launcher activity for the package, and it must be
        // Menu.
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(1, found.size());
        assertEquals(Menu.class.getName(), found.get(0).activityInfo.name);

        Menu menu = Robolectric.buildActivity(Menu.class, launch).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, menu.getRequestedOrientation());
        assertTrue((menu.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        StringBuilder shown = new StringBuilder();
        // ids and words are parallel: the label at each index belongs to the button at that index.
        int[] ids = {R.id.StartButton, R.id.FreeSkateButton, R.id.ShopButton, R.id.InstructionsButton};
        String[] words = {"Start", "Free Skate", "Shop", "Instructions"};
        for (int i = 0; i < ids.length; i++) {
            Button button = menu.findViewById(ids[i]);
            assertEquals(View.VISIBLE, button.getVisibility());
            assertEquals(words[i], button.getText().toString());
            StateListDrawable states = (StateListDrawable) button.getBackground();
            // Each button's background is a state list whose first two state drawables differ.
            assertNotEquals(states.getStateDrawable(0), states.getStateDrawable(1));
            shown.append(" [").append(button.getText()).append(']');
        }
        // Prints the labels, for example " [Start] [Free Skate] [Shop] [Instructions]".
        System.out.println("Menu open:" + shown);
    }

    @Test
    public void startAndFreeSkateStoreTheModeAndOpenTheGame() {
        Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
        // Both clicks go to one menu; getNextStartedActivity takes each started intent in turn, so
        // every check reads the intent of the click just made.
        menu.findViewById(R.id.FreeSkateButton).performClick();
        assertGameStarted(menu, true);
        menu.findViewById(R.id.StartButton).performClick();
        assertGameStarted(menu, false);
    }

    @Test
    public void shopAndInstructionsOpenTheirScreens() {
        Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
        menu.findViewById(R.id.ShopButton).performClick();
        Intent shop = shadowOf(menu).getNextStartedActivity();
        assertEquals(ShopView.class.getName(), shop.getComponent().getClassName());
        // Unlike the game, the shop is opened without the no-history flag.
        assertEquals(0, shop.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY);

        menu.findViewById(R.id.InstructionsButton).performClick();
        Intent help = shadowOf(menu).getNextStartedActivity();
        assertEquals(InstructionsActivity.class.getName(), help.getComponent().getClassName());
        // The instructions screen is built from the intent the menu started, so it opens as the
        // button opens it.
        Activity screen = Robolectric.buildActivity(InstructionsActivity.class, help).setup().get();
        ImageView page = screen.findViewById(R.id.instructions);
        assertNotNull(page.getDrawable());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
    }

    private static void assertGameStarted(Menu menu, boolean freeSkate) {
        Intent game = shadowOf(menu).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertTrue((game.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
        // The default is the opposite of the expected mode, so a missing key fails the check;
        // expecting true, a missing key reads false.
        boolean stored = menu.getSharedPreferences("freeSkate", 0).getBoolean("freeSkate", !freeSkate);
        assertEquals(freeSkate, stored);
    }
}
