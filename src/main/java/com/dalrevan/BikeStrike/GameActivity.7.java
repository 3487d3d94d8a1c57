package com.dalrevan.BikeStrike;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.peldavex.DecodedImage;
import com.peldavex.LocaleHelper;
import com.peldavex.SoundPlayer;
import com.peldavex.SpriteEngine;
import com.peldavex.SpriteObject;
import com.peldavex.SpriteRenderer;
import com.peldavex.sendscore.BillingHelper;
import com.peldavex.sendscore.GameServiceManager;

/**
 * Screen geometry in this class assumes an 800x480 layout. In expressions like "800 - w >> 1",
 * subtraction binds tighter than the shift, so they centre: (800 - w) / 2.
 */
public final class GameActivity extends SurfaceView implements SurfaceHolder.Callback {
	static boolean finishRequested;
	static GameServiceManager scoreSender;
	static WebLinks gameState = new WebLinks();
	static LocaleHelper displayConfig = new LocaleHelper();
	public static boolean demoMode = false;
	static SoundPlayer soundPlayer = new SoundPlayer();
	static SpriteEngine input = new SpriteEngine();
	static SpriteRenderer painter = new SpriteRenderer();
	static int countdown = 0;
	static int levelIndex = 0;
	static int difficulty2 = 1;
	static int bonusScore = 0;
	static int elapsedTicks = 0;
	static int elapsedTicks2 = 0;
	static int[] laneOffsets = new int[3];
	static int[] bestTimes = new int[10];
	public static int[] amplitudeTable;
	public static int[] blueChannel;
	static int fpsFrames;
	static int fpsStart;
	int h_lap;
	int lapCount;
	BillingHelper scoreStore;
	int selectedIndex;
	int fadeTimer;
	public int frameRate = 150;
	/**
	 * Field initializers run in textual order, so this uses frameRate's initial 150: 150 * 12 /
	 * 100 = 18. Later changes to frameRate do not update it.
	 */
	final int hudMargin = frameRate * 12 / 100;
	boolean backPressed = false;
	int cullBottom = 0;
	int cullTop;
	int cullLeft;
	int cullRight;
	int viewX;
	int viewY;
	int scrollY;
	int touchX;
	int touchY;
	int touchAction;
	int alpha;
	int panelX;
	int coinY;
	int slideStep;
	ScreenTransition transition;
	int[] bannerPos;
	PlayerState player;
	boolean finished2;
	int chartRows;
	int selectedOption;
	float scaleX;
	int[] cellFrameX;
	int cellHandlerX;
	int cellHandlerY;
	int cellHandlerW;
	int cellSlotSeed;
	int bannerShiftX;
	int fadeAlpha;
	float cellSlotRatio;
	int cellSlotOffset;
	float fadeLevel;
	int cellSlotPhase;
	int cellSlotMode;
	int cellSlotLevel;
	int cellSlotTier;
	int cellSlotGroup;
	int cellSlotIdx;

	/**
	 * Draws the banner for the current cellSlotSeed. Image 87 is a sheet of three equal frames
	 * stacked vertically, and the source row picks the frame (0, phase * height, or 2 * height).
	 * Seeds 6–10 and 81–85 are disjoint, so at most one branch draws per call.
	 */
	private void drawPhaseBanner() {
		DecodedImage image;
		int width;
		int height;
		int phase;
		if(this.cellSlotSeed == 6) {
			image = SpriteCache.getImage(SpriteCache.bigImageStart+87);
			width = image.getWidth();
			height = image.getHeight() / 3;
			painter.drawSpriteCell(image, 0, 0, width, height, this.bannerShiftX + (800 - width >> 1), 480 - height >> 1);
		}
		else if(this.cellSlotSeed == 7) {
			image = SpriteCache.getImage(SpriteCache.bigImageStart+87);
			width = image.getWidth();
			height = image.getHeight() / 3;
			phase = this.cellSlotPhase;
			painter.drawSpriteCell(image, 0, phase * height, width, height, (800 - width >> 1) + this.bannerShiftX, 480 - height >> 1);
		}
		else if(this.cellSlotSeed == 8) {
			image = SpriteCache.getImage(SpriteCache.bigImageStart+87);
			width = image.getWidth();
			height = image.getHeight() / 3;
			painter.drawSpriteCell(image, 0, height * 2, width, height, 800 - width >> 1, 480 - height >> 1);
			image = SpriteCache.getImage(SpriteCache.bigImageStart+91);
			// Alpha is renderer-wide state, so it is restored to 255 right after the translucent
			// draw. Otherwise every later sprite would inherit it.
			SpriteRenderer.setAlpha(this.fadeAlpha);
			painter.drawSprite(image, 800 - image.getWidth() >> 1, 480 - image.getHeight() >> 1);
			SpriteRenderer.setAlpha(255);
		}
		else if(this.cellSlotSeed == 9) {
			image = SpriteCache.getImage(SpriteCache.bigImageStart+87);
			width = image.getWidth();
			height = image.getHeight() / 3;
			painter.drawSpriteCell(image, 0, height * 2, width, height, 800 - width >> 1, 480 - height >> 1);
			image = SpriteCache.getImage(SpriteCache.bigImageStart+90);
			SpriteRenderer.drawScaledSprite(image, 800 - image.getWidth() >> 1, 480 - image.getHeight() >> 1, this.fadeLevel, this.fadeLevel);
		}
		else if(this.cellSlotSeed == 10) {
			image = SpriteCache.getImage(SpriteCache.bigImageStart+87);
			width = image.getWidth();
			height = image.getHeight() / 3;
			SpriteRenderer.setAlpha(this.fadeAlpha);
			painter.drawSpriteCell(image, 0, this.cellSlotPhase * height, width, height, 800 - width >> 1, 480 - height >> 1);
			image = SpriteCache.getImage(SpriteCache.bigImageStart+90);
			painter.drawSprite(image, 800 - image.getWidth() >> 1, 480 - image.getHeight() >> 1);
			SpriteRenderer.setAlpha(255);
		}

		if(this.cellSlotSeed == 81) {
			image = SpriteCache.getImage(SpriteCache.bigImageStart+87);
			width = image.getWidth();
			height = image.getHeight() / 3;
			painter.drawSpriteCell(image, 0, 0, width, height, this.bannerShiftX + (800 - width >> 1), 480 - height >> 1);
		}
		else if(this.cellSlotSeed == 82) {
			image = SpriteCache.getImage(SpriteCache.bigImageStart+87);
			width = image.getWidth();
			height = image.getHeight() / 3;
			painter.drawSpriteCell(image, 0, height * 2, width, height, (800 - width >> 1) + this.bannerShiftX, 480 - height >> 1);
			image = SpriteCache.getImage(SpriteCache.bigImageStart+92);
			// The rotation pivots on the image's right edge. resetState afterwards keeps the
			// rotation off the following draws.
			painter.setRotation(this.cellSlotRatio, 1f, (800 - image.getWidth() >> 1) + this.cellSlotOffset + image.getWidth(), 480 - image.getHeight() >> 1);
			painter.drawSprite(image, (800 - image.getWidth() >> 1) + this.cellSlotOffset, 480 - image.getHeight() >> 1);
			painter.resetState();
		}
		else if(this.cellSlotSeed == 83) {
			image = SpriteCache.getImage(SpriteCache.bigImageStart+87);
			width = image.getWidth();
			height = image.getHeight() / 3;
			painter.drawSpriteCell(image, 0, height * 2, width, height, (800 - width >> 1) + this.bannerShiftX, 480 - height >> 1);
			image = SpriteCache.getImage(SpriteCache.bigImageStart+92);
			painter.setRotation(this.cellSlotRatio, 1f, (800 - image.getWidth() >> 1) + this.cellSlotOffset + image.getWidth(), 480 - image.getHeight() >> 1);
			painter.drawSprite(image, (800 - image.getWidth() >> 1) + this.cellSlotOffset, 480 - image.getHeight() >> 1);
			painter.resetState();
		}
		else if(this.cellSlotSeed == 84) {
			image = SpriteCache.getImage(SpriteCache.bigImageStart+87);
			width = image.getWidth();
			height = image.getHeight() / 3;
			painter.drawSpriteCell(image, 0, height * 2, width, height, (800 - width >> 1) + this.bannerShiftX, 480 - height >> 1);
			image = SpriteCache.getImage(SpriteCache.bigImageStart+92);
			painter.setRotation(this.cellSlotRatio, 1f, (800 - image.getWidth() >> 1) + this.cellSlotOffset + image.getWidth(), 480 - image.getHeight() >> 1);
			painter.drawSprite(image, (800 - image.getWidth() >> 1) + this.cellSlotOffset, 480 - image.getHeight() >> 1);
			painter.resetState();
		}
		else if(this.cellSlotSeed == 85) {
			if(this.bannerShiftX <= 0) {
				image = SpriteCache.getImage(SpriteCache.bigImageStart+87);
				width = image.getWidth();
				height = image.getHeight() / 3;
				painter.drawSpriteCell(image, 0, height, width, height, this.bannerShiftX + (800 - width >> 1), 480 - height >> 1);
				image = SpriteCache.getImage(SpriteCache.bigImageStart+92);
				painter.setRotation(this.cellSlotRatio, 1f, (800 - image.getWidth() >> 1) + this.cellSlotOffset + image.getWidth(), 480 - image.getHeight() >> 1);
				SpriteRenderer.setAlpha(204);
				painter.drawSprite(image, (800 - image.getWidth() >> 1) + this.cellSlotOffset, 480 - image.getHeight() >> 1);
				SpriteRenderer.setAlpha(255);
				painter.resetState();
			}
			else {
				image = SpriteCache.getImage(SpriteCache.bigImageStart+87);
				width = image.getWidth();
				height = image.getHeight() / 3;
				painter.drawSpriteCell(image, 0, 0, width, height, this.bannerShiftX + (800 - width >> 1), 480 - height >> 1);
			}
		}

		// This range admits only 93. Bit 2 of sortCount hides the image for 4 counts out of every
		// 8, which makes it blink.
		if(this.cellSlotSeed >= 93 && this.cellSlotSeed < 94 && (ArraySorter.sortCount & 4) == 0) {
			image = SpriteCache.getImage(50);
			painter.drawSprite(image, 800 - image.getWidth() >> 1, 480 - image.getHeight() >> 1);
		}

	}

	private void updateMainState() {
		switch (this.cellSlotMode) {
			case 0: {
				if (!this.consumeDelay()) {
					this.transition.begin(17);
					this.cellSlotMode = 10;
					GameActivity.soundPlayer.playMusic(6, true);
					// Round score starts at 2000. bannerPos[2] is added to, not reset, before
					// being averaged over the three lanes.
					this.bannerPos[0] = 2000;

					for (int i = 0; i < 3; i++) {
						this.bannerPos[2] += laneOffsets[i];
					}

					this.bannerPos[1] = this.bannerPos[2] / 3;
					// Both branches add |elapsed - target| converted to seconds (20 ticks per
					// second), mod 60, times 100. So finishing early or late both add. Example:
					// target 2400, elapsed 1800 gives 600 / 20 = 30, so 3000 points.
					if (elapsedTicks < PrgState.prices[levelIndex]) {
						this.bannerPos[0] += (PrgState.prices[levelIndex] - elapsedTicks) / 0x14 % 60 * 100;
					}

					if (elapsedTicks > PrgState.prices[levelIndex]) {
						this.bannerPos[0] += (elapsedTicks - PrgState.prices[levelIndex]) / 0x14 % 60 * 100;
					}

					this.bannerPos[0] += this.bannerPos[1] * 100;
					this.bannerPos[0] += GameActivity.bonusScore;
					// Start positions for the slide-in in mode 20. Tier reaches 0 after exactly 8
					// steps (544 / 68). Level then reads -295 + 8 * 36 = -7 and is snapped to 0.
					this.cellSlotLevel = -295;
					this.cellSlotTier = 544;
					int remaining = PrgState.prices[levelIndex] - elapsedTicks;
					// A stored 0 means no record yet. Otherwise the smaller remaining value
					// replaces the stored one.
					if (GameActivity.bestTimes[levelIndex] > remaining || GameActivity.bestTimes[levelIndex] == 0) {
						GameActivity.bestTimes[levelIndex] = remaining;

						// record layout: length header followed by one int per level
						try {
							// Layout is a 4-byte length header plus 10 ints, so 44 bytes. The
							// header is written as 0 first and then overwritten with the final
							// length. A failed write is swallowed, and the in-memory best time
							// stays updated.
							byte[] buffer = new byte[0x100];
							int offset = 0;
							SpriteEngine.initFile("BEST_TIME");
							SpriteEngine.writeInt(0, buffer, offset);
							offset += 4;

							for(int i = 0; i < GameActivity.bestTimes.length; ++i) {
								SpriteEngine.writeInt(GameActivity.bestTimes[i], buffer, offset);
								offset += 4;
							}

							if(offset < buffer.length) {
								SpriteEngine.writeInt(offset, buffer, 0);
								SpriteEngine.saveToFile(buffer, offset);
							}
						}catch(Exception e) {
						}
					}
				}
				break;
			}

			case 10: {
				if (this.transition.isDone()) {
					this.cellSlotMode = 20;
				}
				break;
			}
			case 20: {
				this.cellSlotLevel += 36;
				this.cellSlotTier -= 68;
				if (this.cellSlotTier <= 0) {
					this.cellSlotTier = (this.cellSlotLevel = 0);
					this.cellSlotMode = 25;
				}
				break;
			}
			// Passes through for a single frame before input handling starts.
			case 25: {
				this.cellSlotMode = 40;
				break;
			}
			case 30: {
				if (this.updatePurchaseFlow()) {
					this.startNewGame();
				}
				break;
			}
			case 40: {
				this.alpha = 0;
				// Back and releasing button 10 both fold the round score into player.posX and
				// advance. In demo mode they go to the purchase flow (30) instead.
				if (this.backPressed) {
					this.cellSlotMode = 41;
					this.scaleX = 1f;
					this.player.posX += this.bannerPos[0];
					this.backPressed = false;
					if (GameActivity.demoMode) {
						this.loadScores();
						this.cellSlotMode = 30;
					}
				}

				if (GameActivity.input.isPressed(10)) {
					this.alpha = 1;
				}

				if (GameActivity.input.hasPendingRelease(10)) {
					this.alpha = 0;
					this.cellSlotMode = 41;
					this.scaleX = 1f;
					this.player.posX += this.bannerPos[0];
					GameActivity.soundPlayer.playEffect(31);
					if (GameActivity.demoMode) {
						this.loadScores();
						this.cellSlotMode = 30;
					}
				}

				this.cellSlotGroup = 1;
				if (GameActivity.input.isPressed(9)) {
					this.cellSlotGroup = 2;
				}

				// Releasing button 9 submits the round score and the 1-based level number.
				if (GameActivity.input.hasPendingRelease(9)) {
					GameServiceManager.setScore("" + this.bannerPos[0]);
					GameServiceManager.setLevel(String.valueOf(GameActivity.levelIndex + 1));
					GameActivity.scoreSender.submitScore();
					GameServiceManager.setMessage(PrgState.message);
					GameActivity.scoreSender.flushScores();
					this.cellSlotGroup = 1;
				}

				if (GameActivity.scoreSender.hasPendingScore()) {
					GameActivity.scoreSender.clearPendingScore();
					// The 20000 bonus is granted only while record 212 is not unlocked. The
					// "$20000 GET!!" overlay in drawResultPanel shows while mode 45 lasts.
					if (this.scoreStore.isUnlocked(212) <= 0) {
						this.cellSlotMode = 45;
						this.fadeTimer = 30;
						this.scoreStore.getRecordValue(212);
						this.player.posX += 20000;
					}
				}
				break;
			}
			case 41: {
				// A short scale pulse. It takes a few frames, depending on float rounding near
				// 1.1.
				this.scaleX += 0.05f;
				if (this.scaleX >= 1.1f) {
					this.scaleX = 1f;
					this.cellSlotMode = 50;
				}
				break;
			}
			case 45: {
				if (!this.consumeDelay()) {
					this.cellSlotMode = 40;
				}
				break;
			}
			case 50: {
				if (GameActivity.finishRequested) {
					this.cellSlotMode = 70;
					this.fadeTimer = 40;
				} else {
					// levelIndex is advanced before use. That is why the finished level is
					// levelIndex - 1 in the samples slot and in the achievement checks below.
					// difficulty2 keeps the highest level count reached.
					++GameActivity.levelIndex;
					if (GameActivity.levelIndex + 1 > GameActivity.difficulty2) {
						GameActivity.difficulty2 = GameActivity.levelIndex + 1;
					}

					if (this.player.posX >= 100000) {
						GameActivity.scoreSender.unlockAchievement("1521282");
					}

					System.out.println("gold:" + this.player.posX);
					GameServiceManager.setScore("" + this.player.posX);
					GameActivity.scoreSender.submitScore();
					// Reaching index 9 ends the run through the closing sequence (80 → 81 → 90)
					// instead of loading another level.
					if (GameActivity.levelIndex >= 9) {
						this.cellSlotMode = 80;
					} else {
						this.player.samples[GameActivity.levelIndex - 1] = GameActivity.elapsedTicks2;
						GameActivity.elapsedTicks2 = 0;
						this.loadLevel(0);
						this.resetRound();
						GameActivity.countdown = 100;
						if (GameActivity.levelIndex - 1 == 0) {
							GameActivity.scoreSender.unlockAchievement("1521252");
						} else if (GameActivity.levelIndex - 1 == 1) {
							GameActivity.scoreSender.unlockAchievement("1521272");
						} else if (GameActivity.levelIndex - 1 == 2) {
							GameActivity.scoreSender.unlockAchievement("1521262");
						}
					}
				}
				break;
			}
			case 70: {
				if (!this.consumeDelay()) {
					this.startNewGame();
				}
				break;
			}
			case 80: {
				this.transition.begin(2);
				this.cellSlotMode = 81;
				break;
			}
			case 81: {
				if (this.transition.isDone()) {
					this.cellSlotMode = 90;
				}
				break;
			}
			case 90: {
				this.cellHandlerX = 0;
				GameActivity.countdown = 75;
				this.finished2 = false;
				SpriteObject button = new SpriteObject();
				GameActivity.input.reset();
				button.init();
				button.posX = -2147483648;
				button.posY = 10;
				button.width = SpriteRenderer.offsetX + 10;
				button.height = SpriteRenderer.offsetY + 480 - 100 - 5;
				button.handler = 93;
				button.flags = 100;
				GameActivity.input.addSprite(button);
				this.alpha = 0;
				this.cellHandlerY = 0x51;
				this.cellHandlerW = -420;
				GameActivity.soundPlayer.playMusic(6, true);
				break;
			}
			default: {
				break;
			}
		}
	}

	private void drawResultPanel() {
		if(this.cellSlotMode == 0) {
			return;
		}

		// variant is 0 or 1 from player.width. It offsets the background pair (+52/+53 and
		// +50/+51) and the medal image (221/222).
		int[] frameIds = {53, 51};
		int[] frameOffsets = {14, 20};
		int variant;
		if(this.player.width > 1) {
			variant = 0;
		}
		else {
			variant = 1;
		}

		DecodedImage _bg_top = SpriteCache.getImage(SpriteCache.bigImageStart + variant + 52);
		painter.drawSprite(_bg_top, 0, 0);
		DecodedImage _bg_bottom = SpriteCache.getImage(SpriteCache.bigImageStart + variant + 50);
		painter.drawSprite(_bg_bottom, 60, 480 - _bg_bottom.getHeight() - 15);
		DecodedImage overlay = SpriteCache.getImage(SpriteCache.bigImageStart + 54);
		painter.drawSprite(overlay, 0, 0);
		DecodedImage ribbon = SpriteCache.getImage(225);
		painter.drawSprite(ribbon, 800 - ribbon.getWidth() + this.cellSlotTier, 290);
		variant += 221;
		DecodedImage medal = SpriteCache.getImage(variant);
		painter.drawSprite(medal, 800 - medal.getWidth() - 40, this.cellSlotLevel + 10);
		DecodedImage panel = SpriteCache.getImage(223);
		int panelW = panel.getWidth();
		int panelH = panel.getHeight() / 3;
		int rowY;
		int rowX;
		// Chinese text needs a different row origin for the three result rows.
		if(LocaleHelper.isChinese == 0) {
			rowY = 110;
			rowX = 350;
		}
		else {
			rowY = 100;
			rowX = 405;
		}

		for(int row = 0; row < 3; ++row) {
			painter.drawSpriteCell(panel, 0, panelH * row, panelW, panelH, rowX, rowY + row * 55 + this.cellSlotLevel);
		}

		DecodedImage raw = SpriteCache.getImage(224);
		painter.drawSprite(raw, 800 - raw.getWidth() - 77, this.cellSlotLevel + 115);
		this.drawNumber(578, this.cellSlotLevel + 115, this.bannerPos[1], 8, 6);
		int timeY = this.cellSlotLevel + 170;
		int ticks = GameActivity.elapsedTicks;
		// 20 ticks per second. Example: 1250 ticks gives 62 s, shown as minutes 1, seconds 2 and
		// leftover ticks 10.
		int seconds = ticks / 20;
		DecodedImage digitSheet;
		if(LocaleHelper.isChinese == 0) {
			digitSheet = SpriteCache.getImage(226);
		}
		else {
			digitSheet = SpriteCache.getImage(187);
		}

		this.drawNumber(578, timeY, seconds / 60, 24, 2);
		this.drawNumber(638, timeY, seconds % 60, 24, 2);
		this.drawNumber(703, timeY, ticks % 20, 24, 2);
		// The digit sheet has 12 cells. Cells 10 and 11 are the separators drawn between the time
		// fields.
		int numW = digitSheet.getWidth() / 0xc;
		int numH = digitSheet.getHeight();
		painter.drawSpriteColumn(digitSheet, 10, numW, numH, 622, timeY);
		painter.drawSpriteColumn(digitSheet, 11, numW, numH, 684, timeY);
		this.drawNumber(578, this.cellSlotLevel + 225, this.bannerPos[0], 8, 6);
		DecodedImage arrow = SpriteCache.getImage(300);
		painter.drawSpriteColumn(arrow, this.alpha, arrow.getWidth() / 2, arrow.getHeight(), 10, (480 - arrow.getHeight()) - 5);
		DecodedImage hint = SpriteCache.getImage(SpriteCache.bigImageStart + 14);
		int hintW = hint.getWidth() / 3;
		int hintH = hint.getHeight();
		// Yields 0 or 1, flipping every 32 counts, for the blinking hint.
		int blinkFrame = (ArraySorter.sortCount & 0x20) >> 5;
		// While record 212 is locked, the hint blinks between frames 0 and 1 unless it is pressed
		// (group 2). Once unlocked it shows the group frame directly.
		if(this.scoreStore.isUnlocked(212) <= 0) {
			if(this.cellSlotGroup != 2) {
				painter.drawSpriteColumn(hint, blinkFrame, hintW, hintH, 800 - hintW - 5, 480 - hintH - 5);
			}
			else {
				painter.drawSpriteColumn(hint, this.cellSlotGroup, hintW, hintH, 800 - hintW - 5, 480 - hintH - 5);
			}
		}
		else {
			painter.drawSpriteColumn(hint, this.cellSlotGroup, hintW, hintH, 800 - hintW - 5, 480 - hintH - 5);
		}

		if(this.cellSlotMode == 70) {
			DecodedImage message = SpriteCache.getImage(169);
			painter.drawSprite(message, 800 - message.getWidth() >> 1, 480 - message.getHeight() >> 1);
		}


		if(this.cellSlotMode == 30) {
			this.drawPurchaseDialog();
		}

		if(this.cellSlotMode != 45) {
			return;
		}

		DecodedImage badge = SpriteCache.getImage(32);
		int badgeX = 800 - badge.getWidth() >> 1;
		painter.drawSpriteCell(badge, 0, 91, badge.getWidth(), badge.getHeight() - 91, badgeX, 90);
		SpriteRenderer.setOutline(6, SpriteRenderer.argbColor(0, 0, 0));
		SpriteRenderer.setFontSize(40, false);
		painter.drawWrappedText("$20000 GET!!", 24, 0, 300, 0, badgeX + 10, 180, badgeX + 10, 180, SpriteRenderer.argbColor(255, 255, 255), 1);
	}

	private void updateSlideState() {
		switch (this.cellSlotIdx) {
			case 0: {
				this.cellSlotIdx = 10;
				this.selectedOption = 0;
				this.chartRows = 2;
				break;
			}
			case 10: {
				// Slides the menu in. panelX is reset to 0 when coinY reaches 0, so its final
				// position does not depend on slideStep.
				this.panelX += 100;
				this.coinY -= this.slideStep;
				if (this.coinY <= 0) {
					this.coinY = (this.panelX = 0);
					this.cellSlotIdx = 20;
				}
				break;
			}
			case 20: {
				// A press only highlights. The release selects, and that break leaves just the for
				// loop.
				for (int i = 0; i < 2; i++) {
					if (GameActivity.input.isPressed(this.cellFrameX[i])) {
						this.selectedIndex = i;
						GameActivity.soundPlayer.playEffect(27);
					}
					if (!GameActivity.input.hasPendingRelease(this.cellFrameX[i])) {
						continue;
					}
					this.selectedOption = i;
					this.cellSlotIdx = 21;
					this.scaleX = 1f;
					GameActivity.soundPlayer.playEffect(26);
					break;
				}
				break;
			}
			case 21: {
				this.scaleX += 0.05f;
				if (this.scaleX >= 1.1f) {
					this.scaleX = 1f;
					if (this.selectedOption == 0) {
						this.cellSlotIdx = 22;
					} else {
						this.cellSlotIdx = 80;
					}
				}
				break;
			}
			case 22: {
				// Slides out until coinY reaches 80, then pins panelX at -397.
				this.coinY += this.slideStep;
				this.panelX -= 100;
				if (this.coinY >= 80) {
					this.coinY = 80;
					this.panelX = -397;
					this.cellSlotIdx = 30;
				}
				break;
			}
			case 30: {
				this.cellSlotIdx = 31;
				break;
			}
			case 31: {
				this.cellSlotIdx = 80;
				break;
			}
			case 70: {
				if (!this.consumeDelay()) {
					this.cellSlotIdx = 71;
				}
				break;
			}
			case 71: {
				this.startNewGame();
				break;
			}
			case 80: {
				// Option 0 retries the current level. Any other option starts a new game.
				if (this.selectedOption == 0) {
					this.loadLevel(GameActivity.levelIndex);
					this.resetRound();
					GameActivity.countdown = 100;
				} else {
					this.startNewGame();
				}
				break;
			}
			default: {
				break;
			}
		}
	}

	private void drawOptionMenu() {
		GameActivity.fillScreenBlack();
		DecodedImage logo = SpriteCache.getImage(31);
		int logoX = 800 - logo.getWidth() >> 1;
		painter.drawSprite(logo, logoX, this.panelX + 0);
		DecodedImage buttons = SpriteCache.getImage(170);
		int cellW = buttons.getWidth() / 2;
		int cellH = buttons.getHeight() / 2;
		int i;
		for(i = 0; i < 2; ++i) {
			int frame = this.selectedIndex == i?1:0;
			// The button sheet is 2x2. Its column is the highlight state and its row is the
			// button. panelX is used here as a vertical offset.
			painter.drawSpriteCell(buttons, frame * cellW, cellH * i, cellW, cellH, 335, i * 86 + 180 + this.panelX);
		}

		this.drawSlideStrip(4, 0);
	}

	/**
	 * Orders by descending phase. Equal phases return -1, and 0 is never returned.
	 */
	private static int compareSprites(RiderState first, RiderState second) {
		int result = -1;
		if(second.phase > first.phase) {
			result = 1;
		}

		return result;
	}

	private static void setShift(int amount, int start) {
		GameActivity.fpsStart    = start;
		// 8.8 fixed point: amount is scaled by amplitudeTable[0x6c] / blueChannel[0x6c] and
		// negated. The shift rounds toward negative infinity. Example: 3, 2 and amount 10 give
		// -(7680 / 2) >> 8 = -15. The divisor must be nonzero, and amplitude * amount must stay
		// below 2^23 so the shift fits in an int.
		GameActivity.fpsFrames   = -((amplitudeTable[0x6c] * amount << 8) / blueChannel[0x6c]) >> 8;
	}

	// the low nibble of style selects the digit sheet, bit 0x10 forces digitCount digits
	private static void drawNumber2(int x, int y, int value, int style, int digitCount) {
		int index = 0;
		int[] digits = new int[10];
		int flags = style & 240;
		style &= 15;
		int i;
		// Digits are stored least significant first. A value of 0 still yields one digit, and 10
		// slots cover any int.
		for(i = 0; i < digits.length; ++i) {
			digits[index] = value % 10;
			value /= 10;
			++index;
			if(value == 0) {
				break;
			}
		}

		// Unfilled slots are still 0, so forcing the count pads with leading zeros. Example: value
		// 7, count 3 draws "007".
		if((flags & 16) != 0) {
			index = digitCount;
		}

		int xOffset;
		int digitHeight;
		int yOffset = 0;
		DecodedImage numSheet;
		if(style == 0) {
			numSheet = SpriteCache.getImage(SpriteCache.bigImageStart + 82);
			xOffset = numSheet.getWidth() / 10;
			digitHeight = numSheet.getHeight();
		}else if(style == 1) {
			numSheet = SpriteCache.getImage(SpriteCache.bigImageStart + 83);
			xOffset = numSheet.getWidth() / 13;
			digitHeight = numSheet.getHeight();
		}else if(style == 2) {
			numSheet = SpriteCache.getImage(13);
			digitHeight = 0;
			xOffset = 20;
		}else if(style == 3) {
			if(LocaleHelper.isChinese == 0) {
				numSheet = SpriteCache.getImage(226);
			}else {
				numSheet = SpriteCache.getImage(187);
			}

			xOffset = numSheet.getWidth() / 12;
			digitHeight = numSheet.getHeight();
		}else if(style == 4) {
			numSheet = SpriteCache.getImage(121);
			digitHeight = 0;
			xOffset = 19;
		}else if(style == 5) {
			numSheet = SpriteCache.getImage(121);
			digitHeight = 0;
			xOffset = 19;
		}else if(style == 6) {
			if(LocaleHelper.isChinese == 0) {
				numSheet = SpriteCache.getImage(226);
				yOffset = 2;
			}else {
				numSheet = SpriteCache.getImage(187);
				yOffset = 0;
			}

			xOffset = numSheet.getWidth() / 12;
			digitHeight = numSheet.getHeight();
		}else if(style == 7) {
			numSheet = SpriteCache.getImage(14);
			xOffset = numSheet.getWidth() / 11;
			digitHeight = numSheet.getHeight();
		}else if(style == 8) {
			if(LocaleHelper.isChinese == 0) {
				numSheet = SpriteCache.getImage(226);
			}else {
				numSheet = SpriteCache.getImage(187);
			}

			xOffset = numSheet.getWidth() / 0xc;
			digitHeight = numSheet.getHeight();
		}else if(style == 9) {
			numSheet = SpriteCache.getImage(121);
			digitHeight = numSheet.getHeight();
			xOffset = 19;
		}else {
			digitHeight = 0;
			xOffset = 18;
			numSheet = null;
		}

		if(style == 0) {
			// Style 0 is right-aligned: x is the position of the least significant digit, and the
			// rest are drawn leftward.
			for(i = 0; i <= index - 1; ++i) {
				painter.drawSpriteColumn(numSheet, digits[i], xOffset, digitHeight, x - (i * xOffset), y);
			}

			return;
		}

		if(style == 1) {
			for(i = 0; i <= index - 1; ++i) {
				painter.drawSpriteColumn(numSheet, digits[index - i - 1], xOffset, digitHeight, (i * xOffset) + x, y);
			}

			return;
		}

		if(style == 2) {
			for(i = 0; i <= index - 1; ++i) {
				painter.drawSpriteColumn(numSheet, digits[index - i - 1], xOffset, 26, (i * xOffset) + x, y);
			}

			return;
		}

		if(style == 3) {
			for(i = 0; i <= index - 1; ++i) {
				painter.drawSpriteColumn(numSheet, digits[index - i - 1], xOffset, digitHeight, (i * xOffset) + x, y);
			}

			return;
		}
		else {
			if(style == 4) {
				i = 0;
				int pos = index - 1;
				while(i < index) {
					// Styles 4, 5 and 6 are also right-aligned on x. Styles 4 and 5 tighten the
					// spacing to 16 px (19 - 3).
					painter.drawSpriteColumn(numSheet, digits[pos], xOffset, 22, x - (pos * (xOffset - 3)), y);
					i += 1;
					--pos;
				}

				return;
			}

			if(style == 5) {
				i = 0;
				int pos = index - 1;
				while(i < index) {
					painter.drawSpriteColumn(numSheet, digits[pos], xOffset, 22, x - (pos * (xOffset - 3)), y);
					i += 1;
					--pos;
				}

				return;
			}
			else {
				if(style == 6) {
					i = 0;
					int pos = index - 1;
					while(i < index) {
						painter.drawSpriteColumn(numSheet, digits[pos], xOffset, digitHeight, x - (pos * xOffset), y + yOffset);
						i += 1;
						--pos;
					}

					// Image 181 goes just right of the number, which ends at x.
					numSheet = SpriteCache.getImage(181);
					painter.drawSprite(numSheet, x + 10 + xOffset, y);
					return;
				}

				if(style == 7) {
					for(i = 0; i <= index - 1; ++i) {
						painter.drawSpriteColumn(numSheet, digits[index - i - 1], xOffset, digitHeight, x + (i * xOffset), y);
					}

					return;
				}
			}

			// Style 9 is left-to-right at 16 px spacing. Styles 1, 2, 3, 7 and the final loop draw
			// left-to-right from x at full cell width.
			if(style == 9) {
				for(i = 0; i <= index - 1; ++i) {
					painter.drawSpriteColumn(numSheet, digits[index - i - 1], xOffset, digitHeight, ((xOffset - 3) * i) + x, y);
				}

				return;
			}

			for(i = 0; i <= index - 1; ++i) {
				painter.drawSpriteColumn(numSheet, digits[index - i - 1], xOffset, digitHeight, (i * xOffset) + x, y);
			}
		}
	}
}
