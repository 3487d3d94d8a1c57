/*
 * Each start resets GameActivity's mutable statics to one snapshot, builds and resumes a
 * BikeStrike activity, and swaps the view's surface holder for one that draws into the driver's
 * screen bitmap. Tests then call frame, runUntil and the touch helpers on the test thread, so no
 * loop thread runs unless a test starts one, and pixel reads the last frame drawn.
 */
package com.dalrevan.BikeStrike;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.peldavex.Sprite;
import com.peldavex.SpriteRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives the game behind the licence check as its loop thread and the touch screen do: BikeStrike
 * started directly, frames run by hand (update, draw, fold the touches), touches handed to the view.
 * Tests that use it run with the display at 800x480 (robolectric.properties), so screen and
 * virtual coordinates are the same.
 */
final class GameDriver {
	/** GameActivity's static fields as the class first set them, put back before each start. */
	private static final Map<Field, Object> firstStatics = new HashMap<>();

	final ActivityController<BikeStrike> controller;
	final BikeStrike activity;
	final GameActivity view;
	/**
	 * Every locked canvas draws into this one bitmap, so it always holds the latest frame.
	 */
	final Bitmap screen = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);

	private GameDriver() throws Exception {
		// Statics are reset before the activity is built, so the build starts from the snapshot
		// values and not from those a previous test left.
		resetStatics();
		this.controller = Robolectric.buildActivity(BikeStrike.class).setup();
		this.activity = this.controller.get();
		this.view = this.activity.gameView;
		// Robolectric's surface holder locks no canvas; this one locks a bitmap, as a real surface does.
		Field field = GameActivity.class.getDeclaredField("surfaceHolder");
		field.setAccessible(true);
		SurfaceHolder holder = (SurfaceHolder) field.get(this.view);
		field.set(this.view, Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
				(proxy, method, args) -> method.getName().equals("lockCanvas") ? new Canvas(this.screen) : method.invoke(holder, args)));
	}

	/** A fresh game, as a new process starts it. */
	static GameDriver start() throws Exception {
		return new GameDriver();
	}

	private static void resetStatics() throws Exception {
		for (Field field : GameActivity.class.getDeclaredFields()) {
			int modifiers = field.getModifiers();
			// Final statics are skipped, as reflection cannot set them.
			if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
				continue;
			}
			field.setAccessible(true);
			// The first call ever only records the values; each later call writes back copies, so
			// a test that writes into an array cannot alter the snapshot.
			if (!firstStatics.containsKey(field)) {
				firstStatics.put(field, copy(field.get(null)));
			} else {
				field.set(null, copy(firstStatics.get(field)));
			}
		}
		// ArraySorter's frame counter lies outside GameActivity, so it is reset by hand.
		ArraySorter.framesDrawn = 0;
	}

	/**
	 * Arrays of ints and bytes and one-level object arrays are cloned, with their element objects
	 * shared; any other value, such as an Object[][] or a plain object, is returned as it is.
	 */
	private static Object copy(Object value) {
		if (value instanceof int[]) return ((int[]) value).clone();
		if (value instanceof byte[]) return ((byte[]) value).clone();
		if (value instanceof Object[] && !(value instanceof Object[][])) return ((Object[]) value).clone();
		if (value instanceof int[][]) {
			int[][] rows = ((int[][]) value).clone();
			for (int i = 0; i < rows.length; i++) rows[i] = rows[i] == null ? null : rows[i].clone();
			return rows;
		}
		return value;
	}

	/** One tick of the loop thread. */
	void frame() {
		this.view.update();
		this.view.drawFrame();
		GameActivity.spriteEngine.updateSprites();
	}

	void frames(int count) {
		for (int i = 0; i < count; i++) frame();
	}

	/** Runs frames until the condition holds; false if it never did within max frames. */
	boolean runUntil(BooleanSupplier condition, int max) {
		// The condition is checked before each frame, so one already true costs no frame; with max
		// 3, at most 3 frames run and the condition is checked 4 times.
		for (int i = 0; i < max; i++) {
			if (condition.getAsBoolean()) return true;
			frame();
		}
		return condition.getAsBoolean();
	}

	/** Runs to the title menu (countdown 10) from the start. */
	GameDriver toTitle() {
		// The title is countdown 10 with subState 1; 400 frames bound the wait from a fresh start.
		if (!runUntil(() -> GameActivity.countdown == 10 && GameActivity.subState == 1, 400)) {
			throw new AssertionError("no title menu, countdown " + GameActivity.countdown);
		}
		frames(30);
		return this;
	}

	private void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Down and event time are both now, metaState 0; the view gets the event straight through
		// handleTouch, not through the activity's dispatch.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		this.view.handleTouch(event);
		event.recycle();
	}

	void press(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		// One frame after each touch lets updateSprites fold it in, so a press and its release
		// land in different frames.
		frame();
	}

	void release(int x, int y) {
		touch(MotionEvent.ACTION_UP, x, y);
		frame();
	}

	/** A finger down and up at one point, a frame each, as a quick tap. */
	void tap(int x, int y) {
		press(x, y);
		release(x, y);
	}

	/** The touch area that the game placed for a button slot, or null. */
	static Sprite area(int slot) {
		// The first sprite among the spriteCount in use that has that id; null entries are passed
		// over.
		for (int i = 0; i < GameActivity.spriteEngine.spriteCount; i++) {
			Sprite sprite = GameActivity.spriteEngine.sprites[i];
			if (sprite != null && sprite.id == slot) return sprite;
		}
		return null;
	}

	/** Taps the middle of the touch area placed for a button slot. */
	void tapSlot(int slot) {
		Sprite sprite = area(slot);
		if (sprite == null) throw new AssertionError("no touch area for slot " + slot);
		// Integer centre: a sprite at x 600, width 161, y 40, height 80 is tapped at 680, 80.
		tap(sprite.x + sprite.width / 2, sprite.y + sprite.height / 2);
	}

	/** The last frame drawn, as the screen shows it. */
	int pixel(int x, int y) {
		// Reads the driver's own bitmap, which the last lockCanvas drew into, unlike front, which
		// reads the renderer's bitmap.
		return this.screen.getPixel(x, y);
	}

	/** Saves the last frame drawn as target/frames/NAME.png, to look at. */
	void save(String name) throws Exception {
		File dir = new File("target/frames");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			this.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The front bitmap the renderer draws into (what was copied to the screen). */
	static Bitmap front() {
		return SpriteRenderer.frontBitmap;
	}
}
