/*
 * Tests SpriteEngine's touch tracking with one button sprite, id 10 covering x 100 to 150 and y
 * 100 to 140, added to a fresh engine before each test, and its static stream and run-length
 * helpers. touch sets pointer 0 and a touch count of 1, then runs one updateSprites, so each call
 * is one frame; kind 1 presses or holds, kind 2 releases.
 */
package com.peldavex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpriteEngineTest {
    private SpriteEngine engine;

    @Before
    public void addButton() {
        engine = new SpriteEngine();
        engine.init(RuntimeEnvironment.getApplication());
        Sprite button = new Sprite();
        button.clear();
        // Only the sign bit is set in the button's flags.
        button.flags = Integer.MIN_VALUE;
        button.id = 10;
        button.x = 100;
        button.y = 100;
        button.width = 50;
        button.height = 40;
        engine.addSprite(button);
    }

    private void touch(float x, float y, int kind) {
        engine.setPointer(0, x, y, 0L, kind);
        // The count is set by hand every frame; a release frame sets it back to 0.
        engine.touchCount = 1;
        engine.updateSprites();
    }

    @Test
    public void pressThenReleaseInsideTheButtonGivesOneFrameOfRelease() {
        // The first frame with the pointer inside is a fresh press; the second is a held press
        // with no release pending.
        touch(120, 130, 1);
        assertTrue(engine.isJustPressed(10));
        touch(120, 130, 1);
        assertTrue(engine.isPressed(10));
        assertFalse(engine.hasPendingRelease(10));

        // A release inside the area leaves a pending release for exactly one frame.
        touch(120, 130, 2);
        assertFalse(engine.isPressed(10));
        assertTrue(engine.hasPendingRelease(10));
        assertEquals(0, engine.touchCount);

        // One update with no touch clears it.
        engine.updateSprites();
        assertFalse(engine.hasPendingRelease(10));
    }

    @Test
    public void slidingOffTheButtonClearsItsSlot() {
        touch(120, 130, 1);
        assertTrue(engine.isPressed(10));
        // The right edge, x 150, lies outside.
        touch(150, 130, 1);
        assertFalse(engine.isPressed(10));
        touch(150, 130, 2);
        assertFalse(engine.hasPendingRelease(10));
    }

    @Test
    public void streamAndPackedDataHelpersStopAtTheirEnds() throws Exception {
        // Skipping past the end of a 4-byte stream returns once the stream is used up.
        ByteArrayInputStream stream = new ByteArrayInputStream(new byte[4]);
        // Run on a daemon thread with a 5 s join, so a skip that kept waiting at the end fails the
        // test instead of hanging the run.
        Thread skipper = new Thread(() -> SpriteEngine.skipFully(stream, 10));
        skipper.setDaemon(true);
        skipper.start();
        skipper.join(5000);
        assertFalse(skipper.isAlive());
        // -1 shows the stream was read to its end.
        assertEquals(-1, stream.read());

        // A packed array the size of the shared buffer has an odd count of bytes after the header.
        byte[] packed = new byte[SpriteEngine.buffer.length];
        // Four bytes, three of them equal, pack to 16 bytes.
        assertEquals(16, SpriteEngine.packRle(new byte[] {7, 7, 7, 9}, packed));
        byte[] out = new byte[4];
        // Unpacking returns true and gives back the four bytes.
        assertTrue(SpriteEngine.unpackRle(packed, out));
        assertArrayEquals(new byte[] {7, 7, 7, 9}, out);
    }
}
