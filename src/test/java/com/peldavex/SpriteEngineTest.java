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
    private SpriteEngine input;

    @Before
    public void addButton() {
        input = new SpriteEngine();
        input.init(RuntimeEnvironment.getApplication());
        Sprite button = new Sprite();
        button.clear();
        button.flags = Integer.MIN_VALUE;
        button.id = 10;
        button.x = 100;
        button.y = 100;
        button.width = 50;
        button.height = 40;
        input.addSprite(button);
    }

    private void touch(float x, float y, int kind) {
        input.setPointer(0, x, y, 0L, kind);
        input.touchCount = 1;
        input.updateSprites();
    }

    @Test
    public void pressThenReleaseInsideTheButtonGivesOneFrameOfRelease() {
        touch(120, 130, 1);
        assertTrue(input.isJustPressed(10));
        touch(120, 130, 1);
        assertTrue(input.isPressed(10));
        assertFalse(input.hasPendingRelease(10));

        touch(120, 130, 2);
        assertFalse(input.isPressed(10));
        assertTrue(input.hasPendingRelease(10));
        assertEquals(0, input.touchCount);

        input.updateSprites();
        assertFalse(input.hasPendingRelease(10));
    }

    @Test
    public void slidingOffTheButtonClearsItsSlot() {
        touch(120, 130, 1);
        assertTrue(input.isPressed(10));
        // The right edge, x 150, lies outside.
        touch(150, 130, 1);
        assertFalse(input.isPressed(10));
        touch(150, 130, 2);
        assertFalse(input.hasPendingRelease(10));
    }

    @Test
    public void streamAndPackedDataHelpersStopAtTheirEnds() throws Exception {
        // Skipping past the end of a 4-byte stream returns once the stream is used up.
        ByteArrayInputStream stream = new ByteArrayInputStream(new byte[4]);
        Thread skipper = new Thread(() -> SpriteEngine.skipFully(stream, 10));
        skipper.setDaemon(true);
        skipper.start();
        skipper.join(5000);
        assertFalse(skipper.isAlive());
        assertEquals(-1, stream.read());

        // A packed array the size of the shared buffer has an odd count of bytes after the header.
        byte[] packed = new byte[SpriteEngine.buffer.length];
        assertEquals(16, SpriteEngine.packRle(new byte[] {7, 7, 7, 9}, packed));
        byte[] out = new byte[4];
        assertTrue(SpriteEngine.unpackRle(packed, out));
        assertArrayEquals(new byte[] {7, 7, 7, 9}, out);
    }
}
