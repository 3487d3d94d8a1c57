/*
 * Runs the game view's frames by hand on the test thread, with no loop thread, and shows that the
 * splash draws and then hands over to the title. frame and giveSurface are shared with
 * GameAssetsTest; giveSurface must run before the first draw so that draws have a canvas.
 */
package com.dalrevan.BikeStrike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;

import com.peldavex.SpriteRenderer;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameActivityTest {
    /** What the loop thread does each tick: update, draw, fold the touches. */
    static void frame(GameActivity view) {
        view.update();
        view.drawFrame();
        GameActivity.spriteEngine.updateSprites();
    }

    /** Robolectric's surface holder locks no canvas; this one locks a bitmap, as a real surface does. */
    static void giveSurface(GameActivity view) throws Exception {
        Bitmap screen = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        Field field = GameActivity.class.getDeclaredField("surfaceHolder");
        field.setAccessible(true);
        SurfaceHolder holder = (SurfaceHolder) field.get(view);
        // Every lockCanvas call, of either overload, returns a new Canvas on the same 800x480
        // bitmap; all other calls pass through to the holder Robolectric made.
        field.set(view, Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("lockCanvas") ? new Canvas(screen) : method.invoke(holder, args)));
    }

    @Test
    public void bikeStrikeBuildsTheGameAndItsFramesRunTheSplashIntoTheTitle() throws Exception {
        GameActivity view = Robolectric.buildActivity(BikeStrike.class).setup().get().gameView;
        giveSurface(view);
        // A fresh process starts the first screen at its first step.
        GameActivity.subState = 0;

        // Twelve frames fall short of the splash's end, as countdown still reads 0 below.
        for (int i = 0; i < 12; i++) {
            frame(view);
        }
        // Every draw ran to its end, and the splash has faded in from black.
        assertEquals(12, ArraySorter.framesDrawn);
        assertNotEquals(0xff000000, SpriteRenderer.frontBitmap.getPixel(400, 240));
        assertEquals(0, GameActivity.countdown);

        // Up to 100 more frames, stopping on the first that changes countdown, which must become
        // 10.
        for (int i = 0; i < 100 && GameActivity.countdown == 0; i++) {
            frame(view);
        }
        // The draw ended the splash, and the update started a new game on the title screen.
        assertEquals(10, GameActivity.countdown);
    }
}
