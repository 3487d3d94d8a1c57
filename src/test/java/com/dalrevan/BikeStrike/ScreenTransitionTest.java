/*
 * Checks ScreenTransition's open and close sequences by drawing into SpriteRenderer's 800 by 480
 * frontBitmap. Each frame paints the bitmap white, as a scene would, then calls update. So any
 * black comes from the transition. phase reaching 10 marks the frame after which the transition
 * draws nothing.
 */
package com.dalrevan.BikeStrike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.peldavex.SpriteRenderer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenTransitionTest {
    private final ScreenTransition transition = new ScreenTransition();

    @Before
    public void setUpRenderer() {
        // Sets up frontBitmap before each test, since update draws into it.
        new SpriteRenderer().initialize(800, 480);
    }

    /** Runs frames as drawFrame does, a white scene then the transition, until it is finished. */
    private int runUntilFinished() {
        int frames = 0;
        // The cap of 100 frames stops a transition that never finishes.
        while (!transition.isDone() && frames < 100) {
            SpriteRenderer.frontBitmap.eraseColor(Color.WHITE);
            transition.update();
            frames++;
        }
        return frames;
    }

    @Test
    public void aRaceStartRevealsTheScreenAndOpensForTheHud() {
        // Callers may wait on a transition that never started.
        assertTrue(transition.isDone());
        // Mode 17 darkens the centre on its first update. It finishes STEPS - 1 updates later,
        // STEPS in all, at phase 10, leaving the white scene untouched.
        transition.start(17);
        assertFalse(transition.isDone());
        SpriteRenderer.frontBitmap.eraseColor(Color.WHITE);
        transition.update();
        assertTrue(transition.phase != 10);
        assertTrue(Color.red(SpriteRenderer.frontBitmap.getPixel(400, 240)) < 32);
        assertEquals(ScreenTransition.STEPS - 1, runUntilFinished());
        assertEquals(10, transition.phase);
        assertEquals(Color.WHITE, SpriteRenderer.frontBitmap.getPixel(400, 240));
    }

    @Test
    public void aCloseCoversTheWholeScreenThenDrawsNoMore() {
        // Modes 16 and 2 both close: after STEPS updates both corners are black. The next update
        // sets phase 10 and draws nothing over the white.
        for (int mode : new int[] {16, 2}) {
            transition.start(mode);
            assertEquals(ScreenTransition.STEPS, runUntilFinished());
            assertEquals(Color.BLACK, SpriteRenderer.frontBitmap.getPixel(0, 0));
            assertEquals(Color.BLACK, SpriteRenderer.frontBitmap.getPixel(799, 479));
            assertTrue(transition.phase != 10);

            SpriteRenderer.frontBitmap.eraseColor(Color.WHITE);
            transition.update();
            assertEquals(10, transition.phase);
            assertEquals(Color.WHITE, SpriteRenderer.frontBitmap.getPixel(400, 240));
        }
    }
}
