/*
 * Checks SpriteRenderer's frame locking against a SurfaceHolder built as a dynamic proxy.
 * lockCanvas hands out a new 800 by 480 canvas and keeps it in held, or throws while lockFails is
 * set; unlockCanvasAndPost adds the canvas to posted only if it is the one held, then clears held,
 * and throws for any other. Every other holder method returns null.
 */
package com.peldavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpriteRendererTest {
	private Canvas held;
	private boolean lockFails;
	private final List<Canvas> posted = new ArrayList<>();

	/** Behaves like a surface: lockCanvas can fail, and posting a canvas not held throws. */
	private final SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(
			SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> {
				if (method.getName().equals("lockCanvas")) {
					if (lockFails) {
						throw new IllegalStateException("surface not ready");
					}
					held = new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888));
					return held;
				}
				if (method.getName().equals("unlockCanvasAndPost")) {
					// Identity, not equality: only the very canvas handed out may be posted.
					if (args[0] != held) {
						throw new IllegalStateException("canvas not locked");
					}
					posted.add(held);
					// Clearing held makes a second post of the same canvas throw.
					held = null;
				}
				return null;
			});

	@Test
	public void aFrameIsPostedOnceAndAFailedLockDrawsNothing() {
		SpriteRenderer renderer = new SpriteRenderer();
		renderer.initialize(800, 480);
		renderer.resetViewport();

		Canvas first = renderer.beginDraw(holder);
		renderer.endDraw();
		assertEquals(1, posted.size());
		// The canvas posted is the one beginDraw returned.
		assertSame(first, posted.get(0));

		// A second endDraw after the frame, and a failed lock, neither post nor throw.
		renderer.endDraw();
		lockFails = true;
		// When the lock throws, beginDraw returns null instead.
		assertNull(renderer.beginDraw(holder));
		renderer.endDraw();
		assertEquals(1, posted.size());
	}
}
