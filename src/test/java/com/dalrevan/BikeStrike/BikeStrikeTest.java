/*
 * Starts the game through GameDriver with fresh statics and checks that the activity hosts the
 * game view, that a created surface starts a loop thread that runs frames, and that back, pause,
 * resume and destroy reach the view and the thread.
 */
package com.dalrevan.BikeStrike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BikeStrike started directly, behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class BikeStrikeTest {
    @Test
    public void gameViewIsBuiltAndItsLoopThreadRunsFramesUntilDestroyed() throws Exception {
        GameDriver game = GameDriver.start();
        assertSame(game.view, ((ViewGroup) game.activity.findViewById(R.id.game_container)).getChildAt(0));

        // The surface appears, as on a device, and starts the loop thread.
        game.view.surfaceCreated(game.view.getHolder());
        // Its first frame leaves screen 0's first step (music, then the splash or a new game).
        for (int i = 0; i < 200 && GameActivity.subState == 0; i++) {
            Thread.sleep(10);
        }
        // getRunState is 2 once the surface starts the loop and after resume, and 0 after pause.
        assertEquals(2, game.view.getRunState());
        assertNotEquals(0, GameActivity.subState);

        // Destroy must leave the loop thread ended, not only paused.
        game.controller.pause().stop().destroy();
        assertFalse(GameActivity.gameThread.isAlive());
    }

    @Test
    public void backPauseAndResumeReachTheGame() throws Exception {
        GameDriver game = GameDriver.start();

        assertTrue(game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(game.view.backPressed);
        game.controller.pause();
        assertEquals(0, game.view.getRunState());
        game.controller.resume();
        assertEquals(2, game.view.getRunState());
        game.controller.pause().stop().destroy();
    }
}
