/*
 * The owner calls start with a mode, calls update once per frame after the scene is drawn, and
 * polls isDone before switching screens. phase and step carry the state from one frame to the
 * next.
 */
package com.dalrevan.BikeStrike;

import com.peldavex.SpriteRenderer;

/**
 * Screen transition, drawn by update() over each finished frame: a black cover that fades in 16
 * steps (modes with bit 16: 16 and 17 around a race) or wipes from the left edge (modes 1 and 2).
 * Bit 0 set reveals the screen from black; clear covers it.
 */
final class ScreenTransition {
	static final int STEPS = 16;
	/**
	 * 10 while the screen is open and nothing is drawn; 0 while revealing, 20 while covering.
	 */
	int phase = 10;
	/**
	 * 10 once the transition has ended, which isDone reports; 0 while it runs.
	 */
	int step = 10;
	int mode;
	int frame;

	ScreenTransition() {
	}

	/**
	 * The cover is drawn with SpriteRenderer's static fills and uses no image, so nothing is kept.
	 */
	void init(SpriteRenderer renderer, SpriteCache cache) {
	}

	void start(int mode) {
		this.mode = mode;
		frame = 0;
		step = 0;
		// Bit 0 picks the direction: odd modes reveal (phase 0), even modes cover (phase 20).
		phase = (mode & 1) != 0 ? 0 : 20;
	}

	boolean isDone() {
		return step == 10;
	}

	void update() {
		// A finished cover is drawn no more from the frame on which the caller switches screens.
		if (step == 10) {
			phase = 10;
			return;
		}
		frame++;
		// Covered share in sixteenths: falls to 0 while revealing, rises to 16 while covering.
		int cover = phase == 0 ? STEPS - frame : frame;
		// The cover stays on the screen whatever scroll offset the scene drew with.
		int left = -SpriteRenderer.offsetX;
		int top = -SpriteRenderer.offsetY;
		if ((mode & 16) != 0) {
			// Fade: alpha grows from 0 to 255 as cover goes from 0 to 16 (cover 8 gives 127). It
			// is reset to 255 afterwards so later drawing is opaque.
			SpriteRenderer.setAlpha(cover * 255 / STEPS);
			SpriteRenderer.fillRectColor(left, top, left + SpriteRenderer.virtualWidth, top + SpriteRenderer.virtualHeight, 0);
			SpriteRenderer.setAlpha(255);
		} else {
			SpriteRenderer.fillRectColor(left, top, left + SpriteRenderer.virtualWidth * cover / STEPS, top + SpriteRenderer.virtualHeight, 0);
		}
		if (frame >= STEPS) {
			step = 10;
			// A finished reveal is idle at once; a finished cover keeps phase 20 until the next
			// update, which sets 10 and draws nothing.
			if (phase == 0) {
				phase = 10;
			}
		}
	}
}
