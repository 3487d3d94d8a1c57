/*
 * Plays a splash sequence one frame per drawSplash call. Each call clears to white, steps a phase
 * machine and draws logo image 3 centred. It then lays a full-screen colour-0 rectangle over the
 * logo at the current alpha, so 255 hides the logo and 0 shows it fully. It also watches keyHits
 * for a hidden sequence, and it reports progress through stateFlags bits.
 */
package com.dalrevan.BikeStrike;

import com.peldavex.DecodedImage;
import com.peldavex.SpriteRenderer;

final class SplashScreen {
	static int timer;
	static int maxProgress;
	static int keyHits;
	static int phase;
	static int alpha;
	static int offsetX;
	static int offsetY;
	static int textSize;
	static RandomTable fader;
	static public ScreenTransition transition;
	public static int stateFlags;
	static int[] keySequence;
	static int keyIndex;
	static int keyTimer;

	static {
		maxProgress = 100;
		keyHits = 0;
		offsetX = 5;
		offsetY = 5;
		textSize = 58;
		keySequence = new int[] { 9, 16, 12, 16, 16, 8, 8, 8 };
		transition = new ScreenTransition();
		fader = new RandomTable();
		stateFlags = 0;
	}

	/**
	 * Call before a new run; phase 0 restarts the fade and clearing stateFlags drops both
	 * completion bits.
	 */
	public static void reset() {
		timer = 0;
		phase = 0;
		stateFlags = 0;
		alpha = 255;
	}

	public static void drawSplash(SpriteRenderer renderer, SpriteCache cache) {
		SpriteRenderer.fillRectColor(0, 0, SpriteRenderer.virtualWidth, SpriteRenderer.virtualHeight, 0xffffff);

		switch (phase) {
		case 0: {
			phase = 10;
			alpha = 255;
		}
			break;
		case 10: {
			// Falls 30 per frame: 255, 225 … 15, then -15 is clamped to 0, so the fade takes 9
			// frames.
			alpha -= 30;
			if (alpha <= 0) {
				alpha = 0;
				phase = 20;
				timer = 30;
			}
		}
			break;
		case 20: {
			timer--;
			if (timer <= 0) {
				phase = 30;
			}
		}
			break;
		case 30: {
			// Rises back to 255 in 9 frames, then sets bit 1 and holds 30 frames; phase 100
			// matches no case, so the machine stops.
			alpha += 30;
			if (alpha >= 255) {
				alpha = 255;
				phase = 35;
				timer = 30;
				stateFlags |= 1;
			}
		}
			break;
		case 35: {
			timer--;
			if (timer <= 0) {
				phase = 100;
			}
		}
			break;
		}

		DecodedImage logoImg = SpriteCache.getImage(3);
		renderer.drawSprite(logoImg, (SpriteRenderer.virtualWidth - logoImg.getWidth()) / 2,
				(SpriteRenderer.virtualHeight - logoImg.getHeight()) / 2);

		SpriteRenderer.setAlpha(alpha);
		SpriteRenderer.fillRectColor(0, 0, SpriteRenderer.virtualWidth, SpriteRenderer.virtualHeight, 0);
		SpriteRenderer.setAlpha(255);

		// Tracks a hidden key sequence entered during the splash screen.
		if ((stateFlags & 2) == 0) {
			// keyHits must equal the current target exactly: a match advances a step and allows 30
			// idle frames, any other nonzero count restarts at step one, and all eight steps set
			// bit 2.
			if (keyHits == keySequence[keyIndex]) {
				keyHits = 0;
				keyIndex++;
				keyTimer = 30;
				if (keyIndex == keySequence.length) {
					stateFlags |= 2;
					keyIndex = 0;
				}
			} else if (keyHits > 0) {
				keyIndex = 0;
			} else {
				if (keyTimer > 0) {
					keyTimer--;
				}
				if (keyTimer == 0) {
					keyIndex = 0;
				}
			}
		}
	}
}
