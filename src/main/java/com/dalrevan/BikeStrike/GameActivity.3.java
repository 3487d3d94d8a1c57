package com.dalrevan.BikeStrike;

import android.graphics.ColorFilter;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.peldavex.DecodedImage;
import com.peldavex.LocaleHelper;
import com.peldavex.SoundPlayer;
import com.peldavex.SpriteEngine;

public final class GameActivity extends SurfaceView implements SurfaceHolder.Callback {
	static WebLinks webLinks = new WebLinks();
	static LocaleHelper localeHelper = new LocaleHelper();
	static SoundPlayer soundPlayer = new SoundPlayer();
	static SpriteEngine input = new SpriteEngine();
	static com.peldavex.SpriteRenderer painter = new com.peldavex.SpriteRenderer();
	static int countdown = 0;
	static int levelIndex = 0;
	static int[] bestTimes = new int[10];

	// Global game state and miscellaneous counters/flags.
	int bonusFlag;
	int cellCost;
	int cellHeight;
	int cellLevel;
	boolean cellLocked;
	int cellPriority;
	int cellSeed;
	int cellWeight;
	int cellWidth;
	byte difficulty3 = 3;
	int offsetX;
	int offsetY;
	int bikeLaneIndex;
	int bikeCoinCount;
	int hitCount;
	int selectedIndex;
	int fadeTimer;
	boolean surfaceReady = false;
	boolean backPressed = false;
	int touchStartX = 0;
	int frameCount = 0;
	int tickCount = 0;
	int stepCount = 0;
	int waitCount = 0;
	int loopCount = 0;
	int moveCount = 0;
	int eventCount = 0;
	boolean touchActive = false;
	final int viewWidth;
	final int viewHeight;
	final int viewScale;
	int bikeSpeed;
	int animFrame;
	int bestScore;
	int cullTop;
	int cullBottom;
	int animFrame2;
	int animTick;
	int scrollPosition;
	int alpha;
	int coinY;
	int slideStep;
	int[] buttonIds;
	ObjectState player;
	ColorFilter dimFilter;
	boolean finished2;
	int chartRows;
	int selectedOption;
	int cellBonus;
	int cellPenalty;
	int cellKind;
	int cellRed;
	int cellGreen;
	float cellScale;
	int airTime;
	int bgOffsetX;
	int[] bonusWeights;
	int[] bonusValues;
	int[][] buttonFrames;
	int activeRow;
	int cellTint;
	int camX;
	int cellDelay;
	int[] cellXs;
	int[] cellYs;
	int cellLeft;
	int boundLeft;
	int boundTop;
	int boundRight;
	int boundBottom;
	int cellVisited;
	int cellRank;
	int barrierCount;
	int activeItem;
	int[] barrierX;
	int[] barrierY;
	int bestTime;
	int[] cellCounts;
	int cellRadius;
	int cellAngleStep;
	int cellPosX;
	int cellPosZ;
	int[] cellXOffsets;
	int[] cellYOffsets;
	int[] cellZOffsets;
	ObjectState[] saveSlots;
	int[] cellMaxes;
	int cellPadding;
	int cellBorder;
	float scaleX;
	float scaleY;
	int[] cellFrameX;

	/**
	 * Registers three touch regions shifted by the renderer offset: the left half (id 8) and right
	 * half (id 7), each 400×480, and a 100×100 box (id 9) at 10, 380.
	 */
	private void setupButtons() {
		cellBonus = 0;
		cellPenalty = -1;
		finished2 = false;
		com.peldavex.Sprite node = new com.peldavex.Sprite();
		input.reset();
		offsetX = 0;
		offsetY = 0;
		node.clear();
		node.tag = Integer.MIN_VALUE;
		node.id = 8;
		node.x = com.peldavex.SpriteRenderer.offsetX + 0;
		node.y = com.peldavex.SpriteRenderer.offsetY;
		node.width = 400;
		node.height = 480;
		input.addSprite(node);
		node.clear();
		node.tag = Integer.MIN_VALUE;
		node.id = 7;
		node.x = com.peldavex.SpriteRenderer.offsetX + 400;
		node.y = com.peldavex.SpriteRenderer.offsetY;
		node.width = 400;
		node.height = 480;
		input.addSprite(node);
		node.clear();
		node.tag = Integer.MIN_VALUE;
		node.id = 9;
		node.x = com.peldavex.SpriteRenderer.offsetX + 10;
		node.y = com.peldavex.SpriteRenderer.offsetY + 380;
		node.width = 100;
		node.height = 100;
		input.addSprite(node);
		coinY = 80;
		cellKind = 450;
		cellLevel = 0;
		bikeLaneIndex = 0;
		bikeCoinCount = 0;
		cellRed = 0;
		cellGreen = 0;
	}

	private void resetRound() {
		cellHeight = 0;
		cellWidth = 0;
		selectedOption = 1;
		chartRows = 5;
		bonusFlag = 0;
		input.reset();
		addMenuButtons();
		selectedIndex = 1;
		selectedOption = 1;
		scaleX = 1.0F;
		airTime = -1;
		coinY = 80;
		cellDelay = -400;
		bgOffsetX = -610;
	}

	private void drawGameScene() {
		if (cellHeight == 30) {
			DecodedImage background = SpriteCache.getImage(SpriteCache.bigImageStart + 140);
			painter.drawSprite(background, 0, 0);
			drawSlideStrip(0, 0);
			DecodedImage header = SpriteCache.getImage(player.width + 321 - 1);
			painter.drawSprite(header, camX + 800 - header.getWidth(), 5);
			for (int row = 0; row < barrierY.length; row++) {
				DecodedImage rowImage;
				if (activeRow == row) {
					rowImage = SpriteCache.getImage(324);
				} else if (barrierX[row] <= 0) {
					rowImage = SpriteCache.getImage(325);
				} else {
					rowImage = SpriteCache.getImage(323);
				}
				// Row images hold five stacked frames, and each row draws its own fifth.
				int rowHeight = rowImage.getHeight() / 5;
				painter.drawSprite(rowImage, 0, rowHeight * row, 160, rowHeight, cellXs[row] + cellTint, cellYs[row]);
				// Bit 7 marks a row that has been bought.
				if ((barrierY[row] & 0x80) != 0) {
					DecodedImage badge = SpriteCache.getImage(320);
					int badgeX;
					int badgeY;
					if (LocaleHelper.isChinese == 0) {
						badgeY = 30;
						badgeX = 110;
					} else {
						badgeY = 50;
						badgeX = 15;
					}
					painter.drawSpriteColumn(badge, player.width - 1, badge.getWidth() / 2, badge.getHeight(), badgeX + cellXs[row] + cellTint, badgeY + cellYs[row]);
				}
			}
			DecodedImage tab = SpriteCache.getImage(326);
			int tabHeight = tab.getHeight() / 5;
			// itemId - 10 picks one of the five stacked tab frames.
			painter.drawSprite(tab, 0, (player.handler.itemId - 10) * tabHeight, tab.getWidth(), tabHeight + cellTint, (234 - tab.getWidth() >> 1) + 565, 235);
			DecodedImage list = SpriteCache.getImage(327);
			int listHeight = list.getHeight() / 5;
			if (activeRow != -1) {
				painter.drawSprite(list, 0, activeRow * listHeight, list.getWidth(), listHeight + cellTint, (375 - list.getWidth() >> 1) + 85, 375);
			}
			int tierRow = player.handler.itemId - 10;
			int tierX = camX + 623;
			DecodedImage pip = SpriteCache.getImage(329);
			for (int tier = 0; tier < 4; tier++) {
				for (int pipIndex = 0; pipIndex < GameTables.itemTable[tierRow][tier]; pipIndex++) {
					// Tiers sit 49 pixels apart, one pixel less per tier from tier 2 on: y = 285,
					// 334, 382, 430.
					painter.drawSprite(pip, pipIndex * 15 + tierX, tier * 49 + 285 - (tier >= 2 ? tier - 1 : 0));
				}
			}
			DecodedImage hint = SpriteCache.getImage(300);
			if (coinY <= 0) {
				painter.drawSpriteColumn(hint, alpha, hint.getWidth() / 2, hint.getHeight(), 10, 480 - hint.getHeight() - 5);
			}
			return;
		}
		if (cellHeight == 35) {
			drawRoadScene();
		} else if (cellHeight == 40) {
			drawPlayerRows();
		} else {
			if (cellHeight == 50) {
				DecodedImage background = SpriteCache.getImage(SpriteCache.bigImageStart
						+ 140);
				painter.drawSprite(background, 0, 0);
				int phase = scrollPosition % 800;
				// The first item is page × boundTop. For example, position 1700 with boundTop 5
				// gives page 2 and first item 10.
				int firstRow = scrollPosition / 800 * boundTop;
				int slotX = 0;
				int row = 0;
				while (row < 5) {
					System.out.println(new StringBuilder(String.valueOf(row
							+ firstRow)).append(",").append(boundLeft)
							.toString());
					if (row + firstRow >= boundLeft) {
						break;
					}
					// A negative entry draws nothing but still advances slotX.
					if (cellCounts[row + firstRow] >= 0) {
						if (!isUnlocked(cellCounts[row + firstRow])) {
							com.peldavex.SpriteRenderer.setColorFilter(dimFilter);
						}
						int x = slotX - phase + 5 + bestTime;
						DecodedImage icon = SpriteCache
								.getImage(cellCounts[row + firstRow]
										+ 336);
						icon.getWidth();
						painter.drawSprite(icon, x, 25);
						DecodedImage bar = SpriteCache
								.getImage(SpriteCache.bigImageStart
										+ 174);
						painter.drawSprite(bar, x + 5, 35);
						DecodedImage stripe = SpriteCache
								.getImage(121);
						painter.drawSpriteColumn(stripe, 10, 19, 24,
								x + 95 + bestTime, 158);
						// The price shown comes from column 6 of the enemy row, the same value
						// updateGameStep deducts on purchase.
						drawNumber2(x + 190, 158,
								GameTables.enemyTable[barrierX[cellCounts[row
										+ firstRow]] - 10][6],
								5, 6);
						if ((LocaleHelper.isChinese == 0)) {
							drawCounters(cellCounts[row + firstRow], x
									+ 78 + 28, 275);
						} else {
							drawCounters(cellCounts[row + firstRow], x
									+ 78, 246);
						}
						// The bought marker takes precedence over the selected marker.
						if ((barrierY[cellCounts[row + firstRow]] & 0x80) != 0) {
							DecodedImage marker = SpriteCache
									.getImage(341);
							painter.drawSprite(marker, x, 25);
						} else if (isUnlocked(cellCounts[row + firstRow])
								&& activeItem == cellCounts[row
										+ firstRow]) {
							DecodedImage marker = SpriteCache
									.getImage(342);
							painter.drawSprite(marker, x, 25);
						}
						// Cleared after every item so the dim filter of a locked item does not
						// carry into later draws.
						com.peldavex.SpriteRenderer.setColorFilter(null);
					}
					row++;
					slotX = cellPriority + slotX;
				}
				drawSlideStrip(0, 2);
				DecodedImage button = SpriteCache
						.getImage(121);
				painter.drawSpriteColumn(button, 10, 19, 24, 640, 480
						- button.getHeight() - 50 + coinY);
				drawNumber2(740, 480 - button.getHeight() - 50
						+ coinY, player.posX, 5, 6);
				DecodedImage hint = SpriteCache.getImage(300);
				if (coinY <= 0) {
					painter.drawSpriteColumn(hint, alpha, hint
							.getWidth() / 2, hint.getHeight(), 10,
							480 - hint.getHeight() - 5);
				}
				DecodedImage dots = SpriteCache
						.getImage(SpriteCache.bigImageStart + 173);
				for (int dot = 0; dot < animFrame; dot++) {
					int active = dot == bikeSpeed ? 1 : 0;
					painter.drawSpriteColumn(dots, active,
							dots.getWidth() / 2, dots.getHeight(),
							(800 - dots.getWidth() >> 1)
									+ dots.getWidth() / 2 * dot + bestTime,
							400);
				}
				if (barrierCount == 29) {
					drawResultBanner();
				}
				if (barrierCount == 40) {
					drawDialog(0);
				}
				return;
			}
			DecodedImage background = SpriteCache
					.getImage(SpriteCache.bigImageStart + 140);
			painter.drawSprite(background, 0, 0);
			// Picks one of three icon variants for the current level.
			int kind = GameTables.ranges[levelIndex] % 3;
			DecodedImage panel = SpriteCache
					.getImage(SpriteCache.bigImageStart + 166);
			painter.drawSprite(panel, bgOffsetX + 10, -5);
			DecodedImage icon = SpriteCache
					.getImage(SpriteCache.bigImageStart + 160 + kind);
			// The icon blinks, shown for 6 of every 10 values of sortCount.
			if (ArraySorter.sortCount % 10 <= 5) {
				painter.drawSprite(icon, bonusWeights[kind]
						+ bgOffsetX, bonusValues[kind]);
			}
			drawLevelCard(kind, levelIndex, bgOffsetX + 230);
			drawSlideStrip(0, 1);
			DecodedImage button = SpriteCache
					.getImage(121);
			painter.drawSpriteColumn(button, 10, 19, 24, 640, 480
					- button.getHeight() - 50 + coinY);
			drawNumber2(740, 480 - button.getHeight() - 50
					+ coinY, player.posX, 5, 6);
			drawMenuButtons();
			if (cellHeight == 55) {
				render();
			}
			if (cellHeight >= 60 && cellHeight <= 62) {
				drawResultBanner();
			}
		}
	}

	/**
	 * Returns the index (0 to 4) of the button released this frame, or -1. While a button is held,
	 * airTime becomes index - 1, so buttons 1 to 4 highlight menu rows 0 to 3. Holding button 0
	 * sets alpha to light the hint. Only the first active button in order is reported.
	 */
	private int pollPressedButton() {
		int index = 0;
		airTime = -1;
		alpha = 0;
		while (index < 5) {
			if (input.hasPendingRelease(buttonIds[index])) {
				input.resetSlot(buttonIds[index]);
				soundPlayer.playEffect(31);
				selectedOption = index;
				airTime = -1;
				return index;
			}
			if (!input.isPressed(buttonIds[index])) {
				index++;
			} else {
				airTime = index - 1;
				if (index == 0) {
					alpha = 1;
				}
				index = -1;
				return index;
			}
		}
		index = -1;
		return index;
	}

	private void drawMenuButtons() {
		DecodedImage header = SpriteCache
				.getImage(SpriteCache.bigImageStart + 150);
		int headerWidth = header.getWidth();
		painter.drawSprite(header, 800 - headerWidth - 20,
				cellDelay + 0);
		// Group 2 reuses the frames of group 0.
		int group = cellWidth != 2 ? cellWidth : 0;
		for (int row = 0; row < 4; row++) {
			// The pressed look is the frame right after the normal one.
			DecodedImage button = SpriteCache
					.getImage(SpriteCache.bigImageStart
							+ buttonFrames[group][row]
							+ (airTime == row ? 1 : 0));
			painter.drawSprite(button, 800 - headerWidth - 11,
					row * 93 + cellDelay-23);
		}
		DecodedImage hint = SpriteCache.getImage(300);
		if ((coinY <= 0) && (cellWidth == 1)) {
			painter.drawSpriteColumn(hint, alpha, hint.getWidth() / 2,
					hint.getHeight(), 10, 480 - hint.getHeight() - 5);
		}
	}

	private void updateScrolling() {
		if ((cellWeight == 0) || (cellWeight == 2)) {
			int hold = 0;
			for (int slot = 0; slot < boundTop; slot++) {
				// The item index is page × slots per page + slot. For example, boundTop 3, page 2
				// and slot 1 give item 7. The loop stops at boundLeft, the item count.
				if (bikeSpeed * boundTop + slot >= boundLeft) {
					break;
				}
				if (input.isPressed(33)) {
					hold = 10;
				}
				// A release overrides a press: hold is 10 while held and 1 on the release frame.
				if (input.hasPendingRelease(33)) {
					hold = 1;
				}
				if (hold > 0) {
					if (input.isTouchInside(boundRight + cellPriority
							* slot, boundBottom, boundRight + cellPriority
							* slot + cellVisited, boundBottom + cellCost)) {
						int index = bikeSpeed * boundTop + slot;
						// cellLeft is the absolute distance between touchStartX and cullBottom. A
						// true result from onSlotTouch ends the whole update for this frame.
						if ((touchStartX > 0) && (cullBottom > 0)) {
							if (touchStartX > cullBottom) {
								cellLeft = touchStartX - cullBottom;
							} else {
								cellLeft = cullBottom - touchStartX;
							}
							if (onSlotTouch(cellLeft, index, hold)) {
								return;
							}
						}
						if ((touchStartX > 0) && (animFrame2 > 0)) {
							if (touchStartX > animFrame2) {
								cellLeft = touchStartX - animFrame2;
							} else {
								cellLeft = animFrame2 - touchStartX;
							}
							if (onSlotTouch(cellLeft, index, hold)) {
								return;
							}
						}
					}
				}
			}
		} else if (cellWeight == 1) {
			int hold;
			if (input.isPressed(33)) {
				hold = 10;
			} else {
				hold = 0;
			}
			if (input.hasPendingRelease(33)) {
				hold = 1;
			}
			if ((hold > 0)
					&& (input.isTouchInside(boundRight, boundBottom,
							boundRight + cellVisited, boundBottom + cellCost))) {
				if ((touchStartX > 0) && (cullBottom > 0)) {
					if (touchStartX > cullBottom) {
						cellLeft = touchStartX - cullBottom;
					} else {
						cellLeft = cullBottom - touchStartX;
					}
					if (onSlotTouch(cellLeft, bikeSpeed, hold)) {
						return;
					}
				}
				if ((touchStartX > 0) && (animFrame2 > 0)) {
					if (touchStartX > animFrame2) {
						cellLeft = touchStartX - animFrame2;
					} else {
						cellLeft = animFrame2 - touchStartX;
					}
					if (onSlotTouch(cellLeft, bikeSpeed, hold)) {
						return;
					}
				}
			}
		}
		if (input.hasPendingRelease(33)) {
			animFrame2 = 1;
		}
		if (input.isTouchInside(0, 0, 800, 380)) {
			if ((cullBottom > 0) && (animFrame2 == 0)) {
				// A drag past the last page or before the first one is damped by dividing the
				// delta by boundTop + 1.
				if (scrollPosition >= (animFrame - 1) * cellRank) {
					if ((bestScore - cullBottom > 0)
							&& (bikeSpeed == animFrame - 1)) {
						scrollPosition += (bestScore - cullBottom)
								/ (boundTop + 1);
					} else {
						scrollPosition += bestScore - cullBottom;
					}
				} else if (scrollPosition < cellRank * 1) {
					if ((bestScore - cullBottom < 0) && (bikeSpeed == 0)) {
						scrollPosition += (bestScore - cullBottom)
								/ (boundTop + 1);
					} else {
						scrollPosition += bestScore - cullBottom;
					}
				} else {
					scrollPosition += bestScore - cullBottom;
				}
				// bestScore keeps the last applied drag position, so the next frame adds only the
				// new delta.
				bestScore = cullBottom;
			}
		}
		if ((bestScore > 0) && (animFrame2 > 0)) {
			// A position already on a multiple of 400 needs no snapping.
			if ((Math.abs(scrollPosition) % 800 <= 0)
					|| (Math.abs(scrollPosition) % 800 == 400)) {
				if (cellWeight == 0) {
					barrierCount = 20;
				}
			} else {
				int offset = scrollPosition % 800;
				int speed = GameTables.timings[6];
				// With cullTop at 0, the nearer side wins: under 400 pixels into the page snaps
				// back, otherwise forward.
				int dir = cullTop == 0 ? offset < 400 ? -1 : 1
						: cullTop > 0 ? -1 : 1;
				int dirOverride = bikeSpeed <= 0 && scrollPosition < 0 ? 1
						: dir;
				// animTick is rebuilt every frame, so the forward step is max(timings[6] -
				// timings[5], timings[5]).
				animTick = speed
						* (bikeSpeed + 1 >= animFrame - 1
								&& scrollPosition
										> (animFrame - 1) * cellRank ? -1
								: dirOverride);
				int snapped;
				if (animTick > 0) {
					animTick -= GameTables.timings[5];
					if (animTick <= GameTables.timings[5]) {
						animTick = GameTables.timings[5];
					}
					int cell;
					// A negative position counts as cell -1, so the forward snap lands on 0.
					if (scrollPosition < 0) {
						cell = -1;
					} else {
						cell = scrollPosition / cellRank;
					}
					scrollPosition += animTick;
					if (scrollPosition >= (cell + 1) * cellRank) {
						cell++;
						scrollPosition = cell * cellRank;
						bikeSpeed = scrollPosition / cellRank;
						snapped = 1;
					} else {
						snapped = 0;
					}
				} else {
					animTick += GameTables.timings[5];
					if (animTick >= -GameTables.timings[5]) {
						animTick = -GameTables.timings[5];
					}
					int cell = scrollPosition / cellRank;
					scrollPosition += animTick;
					if (scrollPosition <= cellRank * cell) {
						scrollPosition = cell * cellRank;
						bikeSpeed = scrollPosition / cellRank;
						snapped = 1;
					} else {
						snapped = 0;
					}
				}
				// Snapping clears all drag state so the next touch starts fresh.
				if (snapped != 0) {
					touchStartX = 0;
					cullTop = 0;
					animFrame2 = 0;
					cullBottom = 0;
					bestScore = 0;
					if (cellWeight == 0) {
						barrierCount = 20;
					}
				}
			}
		}
	}

	private boolean updateGameStep() {
		switch (barrierCount) {
		case 0:
			fadeTimer = 2;
			barrierCount = 3;
			break;
		case 3:
			if (!consumeDelay()) {
				barrierCount = 5;
			}
			break;
		case 5:
			// bestTime moves with coinY and is forced to 0 when coinY reaches 0, whatever
			// slideStep is.
			coinY -= slideStep;
			bestTime -= 200;
			if (coinY <= 0) {
				bestTime = 0;
				coinY = 0;
				barrierCount = 10;
			}
			break;
		case 10:
			activeItem = -1;
			barrierCount = 20;
			break;
		case 11:
			// Starting from 1.0, this reaches the 1.3 clamp after four frames (1.08, 1.16, 1.24,
			// 1.32).
			scaleY += 0.08F;
			if (scaleY >= 1.3F) {
				barrierCount = 80;
				scaleY = 1.3F;
			}
			break;
		case 20:
			activeItem = -1;
			updateScrolling();
			alpha = 0;
			if (backPressed) {
				barrierCount = 11;
				backPressed = false;
			}
			if (input.isPressed(10)) {
				alpha = 1;
			}
			if (input.hasPendingRelease(10)) {
				alpha = 0;
				barrierCount = 11;
				scaleY = 1.0F;
				soundPlayer.playEffect(33);
			}
			break;
		case 22:
			barrierCount = 20;
			break;
		case 29:
			if (updateResultSlideIn()) {
				barrierCount = 32;
				cellScale = 1.0F;
				if (cellPadding == 0) {
					soundPlayer.playEffect(11);
				} else {
					soundPlayer.playEffect(33);
				}
			}
			break;
		case 32:
			// The purchase applies only when cellPadding is 0. The price in column 6 of enemy row
			// barrierX[item] - 10 is taken from posX, and bit 7 marks the row bought. activeItem
			// must be a valid index and barrierX[item] at least 10 here.
			if (cellPadding == 0) {
				soundPlayer.playEffect(21);
				int item = activeItem;
				player.posX -= GameTables.enemyTable[barrierX[item] - 10][6];
				barrierY[item] |= 0x80;
				int enemyIndex = barrierX[item] - 10;
				player.cacheFlags[enemyIndex] = barrierX[item];
			}
			cellScale = 1.0F;
			buildPauseMenu();
			barrierCount = 10;
			break;
		case 40:
			if (!consumeDelay()) {
				barrierCount = 10;
			}
			break;
		case 80:
			bestTime += 200;
			coinY += slideStep;
			// Returns true only once coinY is back at 80, the value setupButtons and resetRound
			// start from.
			if (coinY >= 80) {
				bestTime = 800;
				coinY = 80;
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	int bestRank;
	public int frameRate = 150;
	/**
	 * This is computed once, at construction, from the initial frameRate: 150 * 12 / 100 = 18.
	 * Changing frameRate later leaves it unchanged.
	 */
	final int scaledRate = frameRate * 12 / 100;
	// Returns the first value stored under BEST_TIME, or 0 if none is stored.
	private static int loadBestTimes() {
		try {
			byte[] buffer = new byte[256];
			if (SpriteEngine.initFile("BEST_TIME")) {
				SpriteEngine.loadFromFile(buffer, buffer.length);
				int result = SpriteEngine.readInt(buffer, 0);
				int offset = 0 + 4;
				// Ten ints follow the first one, at bytes 4 to 43. If a read throws midway, the
				// entries already read are kept.
				for (int slot = 0; slot < bestTimes.length; slot++) {
					bestTimes[slot] = SpriteEngine.readInt(buffer, offset);
					offset += 4;
				}
				return result;
			}
		} catch (Exception e) {
		}
		return 0;
	}

	// Advances the save/load screen one animation frame.
	// Returns true when the transition is complete.
	private boolean updateStageStep() {
		// The character labels below are ordinary int case values ('#' 35, '(' 40, ')' 41, '*' 42,
		// '+' 43, '2' 50, '3' 51, '<' 60, 'P' 80, 'Z' 90, 'd' 100, 'n' 110), so assignments such
		// as cellSeed = 40 or cellSeed = 80 land on them.
		switch (cellSeed) {
		case 0:
			// Every slot gets a fresh ObjectState, so later reads of saveSlots never see null.
			for (int slot = 0; slot < saveSlots.length; slot++) {
				saveSlots[slot] = null;
				saveSlots[slot] = new ObjectState();
			}
			for (int slot = 0; slot < cellMaxes.length; slot++) {
				cellMaxes[slot] = 0;
			}
			// Slot 0 shows highlighted by default while cellAngleStep stays -1, so nothing counts
			// as chosen until a slot is touched.
			cellMaxes[0] = 1;
			cellPosZ = 0;
			hitCount = -1;
			this.cellAngleStep = -1;
			cellRadius = -1;
			cellPosX = 0;
			cellSeed = 10;
			break;
		case 5:
			cellSeed = 6;
			break;
		case 6:
			cellSeed = 0;
			break;
		case 10:
			cellSeed = 11;
			break;
		case 11: {
			for (int axis = 0; axis < 3; axis++) {
				cellZOffsets[axis] = loadSlot(axis);
			}
			// The slots start off screen to the left, staggered 0, 64 and 96 pixels beyond the
			// content width.
			cellXOffsets[0] = -com.peldavex.SpriteRenderer.contentWidth;
			cellXOffsets[1] = -com.peldavex.SpriteRenderer.contentWidth - 64;
			cellXOffsets[2] = -com.peldavex.SpriteRenderer.contentWidth - 96;
			// Both locals alias cellYOffsets, so the three writes zero one array.
			int[] yOffsets = cellYOffsets;
			int[] yOffsetsAlias = cellYOffsets;
			cellYOffsets[2] = 0;
			yOffsetsAlias[1] = 0;
			yOffsets[0] = 0;
			cellSeed = 20;
			break;
		}
		case 20:
			coinY -= slideStep;
			if (coinY <= 0) {
				coinY = 0;
				cellSeed = 21;
			}
			break;
		case 21:
			// From 800 this takes four frames to reach 0. 'P' runs the same steps in reverse.
			bestRank -= 200;
			if (bestRank <= 0) {
				bestRank = 0;
				cellSeed = 30;
			}
			break;
		case 30:
			alpha = 0;
			if (input.isPressed(10)) {
				alpha = 1;
			}
			// A release wins over back and slot input, because the break leaves the switch before
			// they are checked.
			if (input.hasPendingRelease(10)) {
				cellSeed = 33;
				alpha = 0;
				scaleY = 1.0F;
				cellPadding = -1;
				soundPlayer.playEffect(33);
				break;
			}
			if (backPressed) {
				cellSeed = 33;
				backPressed = false;
			}
			for (int slot = 0; slot < 3; slot++) {
				if (input.isPressed(cellFrameX[slot])) {
					cellMaxes[slot] = 1;
					// Pressing a slot clears the other two, so at most one stays highlighted.
					cellMaxes[(slot + 1) % 3] = 0;
					cellMaxes[(slot + 2) % 3] = 0;
					this.cellAngleStep = slot;
				}
				if (input.hasPendingRelease(cellFrameX[slot])) {
					cellMaxes[slot] = 1;
					cellSeed = 31;
					scaleX = 1.0F;
					soundPlayer.playEffect(26);
					break;
				}
			}
			break;
		case 31:
			scaleX += 0.05F;
			if (scaleX >= 1.1F) {
				scaleX = 1.0F;
				cellSeed = 32;
			}
			break;
		case 32:
			// A locked state proceeds without checking the chosen slot. Otherwise only a slot
			// whose cellZOffsets value is above 0 advances.
			if (cellLocked) {
				resetResultPanel();
				cellSeed = 40;
			} else if (this.cellAngleStep != -1) {
				if (cellZOffsets[this.cellAngleStep] > 0) {
					resetResultPanel();
					cellSeed = 40;
				} else {
					cellSeed = 30;
					scaleX = 1.0F;
				}
			} else {
				cellSeed = 30;
				scaleX = 1.0F;
			}
			break;
		case 33:
			scaleY += 0.08F;
			if (scaleY >= 1.3F) {
				scaleY = 1.3F;
				cellDelay = -400;
				cellSeed = 80;
			}
			break;
		case '#':
			cellDelay += 100;
			if (cellDelay >= 0) {
				return true;
			}
			break;
		case '(':
			if (updateResultSlideIn()) {
				cellSeed = 41;
			}
			break;
		case ')':
			cellScale += 0.08F;
			if (cellScale >= 1.4F) {
				cellScale = 1.0F;
				cellSeed = 42;
			}
			break;
		case '*':
			// The steps run 0, -81, -162, -243, then clamp at -321, so four frames. With
			// cellPadding 0 the state goes to '2' instead of 30.
			cellBorder -= 81;
			if (cellBorder <= -321) {
				cellBorder = -321;
				cellSeed = 30;
				buildOptionsMenu();
				if (cellPadding == 0) {
					cellSeed = 50;
				}
			}
			break;
		case '+':
			cellBorder += 81;
			if (cellBorder >= 0) {
				cellBorder = 0;
				cellSeed = 40;
			}
			break;
		case '2': {
			// cellAngleStep indexes cellZOffsets before cellLocked is tested, so it must be 0 to 2
			// whenever this state runs.
			if ((cellZOffsets[this.cellAngleStep] == 0) && (!cellLocked)) {
				com.peldavex.FrameTimer.startTimer();
				cellSeed = 60;
			} else if (cellLocked) {
				cellSeed = 51;
			} else {
				loadSlot(this.cellAngleStep);
				cellSeed = 80;
			}
			break;
		}
		case '3': {
			int filename = this.cellAngleStep;
			try {
				byte[] buffer = new byte[256];
				SpriteEngine.initFile(new StringBuilder(String.valueOf("save_bs"))
								.append(filename).toString());
				// Offset 0 is first written as 0 and replaced with the final byte count once the
				// size is known.
				SpriteEngine.writeInt(0, buffer, 0);
				SpriteEngine.writeInt(levelIndex, buffer, 4);
				SpriteEngine.writeInt(player.posX, buffer, 8);
				SpriteEngine.writeInt(player.posY, buffer, 12);
				SpriteEngine.writeInt(player.width, buffer, 16);
				// The fixed header is five ints (length, levelIndex, posX, posY, width), so
				// samples start at byte 20 and flags follow them.
				int offset = 0 + 4 + 4 + 4 + 4 + 4;
				for (int sample = 0; sample < player.samples.length; sample++) {
					SpriteEngine.writeInt(player.samples[sample], buffer, offset);
					offset += 4;
				}
				for (int flag = 0; flag < player.cacheFlags.length; flag++) {
					SpriteEngine.writeInt(player.cacheFlags[flag], buffer, offset);
					offset += 4;
				}
				// The record is written only if it fits the 256-byte buffer: 20 + 4 × (samples +
				// flags) must stay below 256, so at most 58 entries together. Otherwise nothing is
				// saved and the state still moves on to 'P'.
				if (offset < buffer.length) {
					SpriteEngine.writeInt(offset, buffer, 0);
					SpriteEngine.saveToFile(buffer, offset);
				}
			} catch (Exception e) {
			}
			cellSeed = 80;
			break;
		}
		case '<':
			if (!com.peldavex.FrameTimer.updateTimer()) {
				cellSeed = 80;
			}
			break;
		case 'P':
			bestRank += 200;
			if (bestRank >= 800) {
				bestRank = 800;
				cellSeed = 90;
			}
			break;
		case 'Z':
			coinY += slideStep;
			cellDelay += 100;
			if (coinY >= 80) {
				coinY = 80;
				cellDelay = 0;
				cellSeed = 100;
			}
			break;
		case 'd':
			if (cellLocked) {
				return true;
			}
			if (this.cellAngleStep != -1) {
				if ((cellPadding == 0) && (cellZOffsets[this.cellAngleStep] != 0)) {
					ObjectState state = saveSlots[this.cellAngleStep];
					player.handler = null;
					player.width = state.width;
					player.posY = state.posY;
					for (int sample = 0; sample < state.samples.length; sample++) {
						player.samples[sample] = state.samples[sample];
					}
					for (int flag = 0; flag < state.cacheFlags.length; flag++) {
						player.cacheFlags[flag] = state.cacheFlags[flag];
					}
					player.posX = state.posX;
					// The saved slot keeps the level index in its height field.
					levelIndex = state.height;
					cellSeed = 110;
				} else {
					return true;
				}
			} else {
				return true;
			}
			break;
		case 'n':
			loadLevel(0);
			resetRound();
			countdown = 100;
			break;
		}
		return false;
	}

}
