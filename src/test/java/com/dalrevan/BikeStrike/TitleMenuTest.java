/*
 * Drives the title menu through GameDriver by tapping touch-area slots and sending the back key,
 * and waits on the game's static state in GameActivity. The menu is back when countdown is 10 and
 * subState 1, which toMenu waits for after each screen; tapWhenPlaced waits for a slot's area
 * before tapping, since a slot tapped before it is placed does nothing that can be awaited. The
 * options test starts the game twice, so what it checks must have outlived the first activity; it
 * resets the static isChinese at its end because later tests share it.
 */
package com.dalrevan.BikeStrike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.peldavex.LocaleHelper;
import com.peldavex.SoundPlayer;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** Issue 12: the title menu's buttons, the options kept over a restart, and the quit confirm. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TitleMenuTest {
    static void back(GameDriver game) {
        // Only the key-down event is sent.
        game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Runs until the touch area for the slot is placed, and taps it. */
    static void tapWhenPlaced(GameDriver game, int slot) {
        // Up to 100 frames for the area to be placed, then 20 more frames run before the tap.
        assertTrue("slot " + slot, game.runUntil(() -> GameDriver.area(slot) != null, 100));
        game.frames(20);
        game.tapSlot(slot);
    }

    static boolean soundPlays() throws Exception {
        // enabled is private, so it is read by reflection from the player the game holds.
        Field enabled = SoundPlayer.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        return enabled.getBoolean(GameActivity.soundPlayer);
    }

    static void toMenu(GameDriver game) {
        assertTrue(game.runUntil(() -> GameActivity.countdown == 10 && GameActivity.subState == 1, 100));
    }

    @Test
    public void eachTitleButtonReachesItsScreen() throws Exception {
        GameDriver game = GameDriver.start().toTitle();

        // Career and free race: mode select, which then goes on to the lobby or the level select.
        game.tapSlot(29);
        assertTrue(game.runUntil(() -> GameActivity.countdown == 30, 40));
        assertFalse(GameActivity.finishRequested);
        tapWhenPlaced(game, 9);
        toMenu(game);
        game.tapSlot(30);
        assertTrue(game.runUntil(() -> GameActivity.countdown == 30, 40));
        assertTrue(GameActivity.finishRequested);
        tapWhenPlaced(game, 9);
        toMenu(game);

        // Load: the save slots.
        game.tapSlot(31);
        assertTrue(game.runUntil(() -> GameActivity.countdown == 45, 40));
        // The back key leaves the load screen.
        back(game);
        toMenu(game);

        // Options, until their back button.
        game.tapSlot(32);
        tapWhenPlaced(game, 13);
        toMenu(game);

        // Info: its panel, closed by its button.
        game.tapSlot(33);
        assertTrue(game.runUntil(() -> game.view.panelShown, 40));
        // The info panel sets stepIndex 6.
        assertEquals(6, GameActivity.stepIndex);
        game.tapSlot(8);
        toMenu(game);
        // Its link line opens baseUrl with a view intent.
        game.tapSlot(33);
        assertTrue(game.runUntil(() -> game.view.panelShown, 40));
        game.tapSlot(7);
        toMenu(game);
        // The view intent is recorded by the activity's shadow when slot 7 is tapped.
        Intent link = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(GameActivity.baseUrl, link.getDataString());

        // Rank: the game service's dashboard, and the menu stays.
        ShadowLog.clear();
        game.tapSlot(34);
        // The dashboard opening is seen only through a log line under the service's tag.
        assertTrue(game.runUntil(() -> !ShadowLog.getLogsForTag("OpenFeint").isEmpty(), 20));
        // subState stays 1: the menu is not left.
        assertEquals(1, GameActivity.subState);

        // In the demo, load offers the full game instead; no leaves it unbought.
        GameActivity.demoMode = true;
        game.tapSlot(31);
        // stepIndex 15 is the purchase offer, and slot 8 answers no.
        assertTrue(game.runUntil(() -> GameActivity.stepIndex == 15, 40));
        tapWhenPlaced(game, 8);
        toMenu(game);
        // Answering no leaves demo mode on.
        assertTrue(GameActivity.demoMode);
    }

    @Test
    public void optionsChangedAreAsSetWhenTheGameStartsAgain() throws Exception {
        GameDriver first = GameDriver.start().toTitle();
        // Defaults on a first start: sound on, steering mode 1.
        assertTrue(soundPlays());
        assertEquals(1, GameActivity.steeringMode);

        first.tapSlot(32);
        tapWhenPlaced(first, 10);   // sound off
        first.tapSlot(11);          // controls: from tilt to buttons, then done
        tapWhenPlaced(first, 10);
        assertTrue(first.runUntil(() -> first.view.carChoice == 1, 40));
        tapWhenPlaced(first, 8);
        tapWhenPlaced(first, 7);    // Chinese
        first.tapSlot(13);
        toMenu(first);
        // The first activity is paused, stopped and destroyed, so the second start must read the
        // options from where they were kept.
        first.controller.pause().stop().destroy();

        GameDriver game = GameDriver.start().toTitle();
        assertFalse(game.view.soundEnabled);
        assertFalse(soundPlays());
        assertEquals(8, GameActivity.steeringMode);
        // The language choice reaches LocaleHelper, SpriteCache's file prefix and the text tables
        // loaded from it.
        assertEquals(1, LocaleHelper.isChinese);
        assertEquals("tc", SpriteCache.language);
        assertEquals("購買成功！", GameTables.purchaseMessages[0]);
        // isChinese is static; left at 1 it would make later tests read the tc files.
        LocaleHelper.isChinese = 0;
    }

    @Test
    public void quitConfirmNoReturnsToTheMenuAndYesFinishes() throws Exception {
        GameDriver game = GameDriver.start().toTitle();
        back(game);
        // Slot 8 answers no: the menu and its career slot come back and the activity goes on.
        tapWhenPlaced(game, 8);
        toMenu(game);
        assertNotNull(GameDriver.area(29));
        assertFalse(game.activity.isFinishing());

        back(game);
        // Slot 7 answers yes, which finishes the activity and leaves the view in run state 3.
        tapWhenPlaced(game, 7);
        assertTrue(game.runUntil(() -> game.activity.isFinishing(), 20));
        assertEquals(3, game.view.getRunState());
    }
}
