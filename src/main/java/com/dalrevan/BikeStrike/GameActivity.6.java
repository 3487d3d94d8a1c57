package com.dalrevan.BikeStrike;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.peldavex.SpriteRenderer;

public final class GameActivity extends SurfaceView implements SurfaceHolder.Callback {
	static boolean finishRequested;
	static com.peldavex.sendscore.ScoreSender scoreSender;
	static GameData gameData = new GameData();
	static com.peldavex.Core core = new com.peldavex.Core();
	public static String infoText = null;
	public static String statusText = null;
	public static String promptText = null;
	public static String labelText = null;
	public static String linkText = null;
	public static boolean demoMode = false;
	public static final int[] frameDelays = { 10, 10, 10, 9, 9, 9, 10, 10, 10 };
	static com.peldavex.SoundPlayer soundPlayer = new com.peldavex.SoundPlayer();
	static com.peldavex.TouchInput input = new com.peldavex.TouchInput();
	static int objectCount = 0;
	static RiderState[] sprites = new RiderState[64];
	static int bonusSpawned = 0;
	static int bestLap = 0;
	static int levelIndex = 0;
	static int bonusScore = 0;
	static int elapsedTicks = 0;
	static int elapsedTicks2 = 0;
	static int volumeLevel = 0;
	public static int baseSpeed;
	public static int levelWidth;
	public static int cellSlotMin;
	public static int cellSlotExtraTotal;
	static int[] segmentOffsets;
	public static int[] baseX;
	public static int[] amplitudeTable;
	public static int[] blueChannel;
	int offsetX;
	int offsetY;
	int selectedIndex;
	boolean musicOn = false;
	public int frameRate = 150;
	final int hudMargin = frameRate * 12 / 100;
	byte lifeCount = 3;
	boolean backPressed = false;
	int jumpFrame = 0;
	int jumpHeight = 0;
	int brakeFrame = 0;
	int modeSetting = 0;
	int ammo = 0;
	int comboCount = 0;
	int comboTimer = 0;
	final int viewWidth;
	final int viewHeight;
	final int viewScale;
	int animFrame;
	int animTick;
	int scrollPosition;
	int anchor;
	int anchorOffset;
	int bannerOffset;
	int rawY;
	int anchorOffsetX;
	int coinCount;
	int coinCountX;
	int panelY;
	int buttonY;
	int cameraY;
	int hintIndex;
	int[] powerItems;
	int minTicks;
	int keyZero;
	int keyOne;
	boolean touchActive;
	int arraySlotCount;
	int coinSlot;
	int panelX;
	int coinY;
	int touchPullOffsetX;
	int modifyFactor;
	boolean hasFinishedLap;
	int resetTicks2;
	int bestScore;
	SplashLogo transition;
	int effectCount;
	Effect[] effects;
	int[] bannerPos;
	int[] effectDir;
	ObjectState player;
	boolean finished2;
	int selectedOption;
	float scaleX;
	int cellSlotX;
	int cellSlotY;
	int cellSlotW;
	int cellSlotH;
	int cellSlotD;
	int cellSlotIndex;
	int cellSlotCount;
	int[] cellSlotList;
	int[] cellSlotHits;
	int[] cellSlotMisses;
	int cellSlotSeed;
	int pauseState;
	int bannerShiftX;
	int fadeAlpha;
	float bannerScale;
	int cellSlotOffset;
	float fadeLevel;
	int cellSlotPhase;
	int cellSlotMode;
	int cellSlotLevel;
	int cellSlotFill;
	int cellSlotGroup;
	int cellSlotIdx;
	int pushStrength;
	int boostTicks;
	int boostDuration;
	int pauseRequested;

	// Per-frame stage logic of the game view: the state machine that runs the intro,
	// the race and the end screens, and the per-rider update that follows it.
	private void updateFrame() {
		RiderState mainRider = player.handler;

		// Only during the race: the countdown stops at 0 and the elapsed counter is capped at
		// 118800, so neither wraps. It is lowered before the switch, so case 20 sees the zero on
		// the same frame.
		if (cellSlotSeed == 20) {
			if (--elapsedTicks < 0) elapsedTicks = 0;
			if (++elapsedTicks2 > 118800) elapsedTicks2 = 118800;
		}

		switch (cellSlotSeed) {
		case 0: {
			fadeLevel = 0.0f;
			transition.start(17);
			bannerShiftX = -800;
			fadeAlpha = 255;
			cellSlotSeed = 5;

			// The last segment is the reference, so each gap becomes an 8.8 fixed-point ratio: a
			// gap of 50 against a last gap of 100 gives 128. The last two offsets must differ.
			// Slot 0 of cellSlotList is not written here.
			cellSlotX = segmentOffsets[segmentOffsets.length - 1] - segmentOffsets[segmentOffsets.length - 2];
			for (int idx = 0; idx < cellSlotCount - 1; idx++) {
				int gap = segmentOffsets[idx + 1] - segmentOffsets[idx];
				cellSlotList[idx + 1] = (gap << 8) / cellSlotX;
			}
			for (int idx = 0; idx < 180; idx++) {
				// Each entry is scaled so cellSlotMisses[0] maps to 256: 50 against 200 gives 64.
				// cellSlotMisses[0] must be nonzero.
				cellSlotHits[idx] = (cellSlotMisses[idx] << 8) / cellSlotMisses[0];
			}

			for (int idx = 0; idx < 180; idx++) {
				// Centre column plus the curve scaled by the sway cellSlotY: a factor of 128 with
				// a sway of 60 gives 30 pixels right of centre.
				baseX[idx] = SpriteRenderer.contentWidth / 2
						+ ((cellSlotHits[idx] * cellSlotY) >> 8);
			}

			int cellSlotIndex = this.cellSlotIndex;
			for (int idx = 0; idx < 180; idx++) {
				// Both ramps are 8.8 fixed point over 180 rows. blueChannel runs 0 to 254;
				// amplitudeTable starts at cellSlotIndex and gains 4 per row, so from 0 it reaches
				// 256 at row 45.
				amplitudeTable[idx] = (cellSlotIndex << 8) / 180;
				blueChannel[idx] = (idx << 8) / 180;
				cellSlotIndex += 4;
			}
			setShift(mainRider.tiltAngle, mainRider.phase);

			// levelIndex also indexes frameDelays, which has 9 entries, when the music starts in
			// state 13.
			elapsedTicks = GameTables.prices[levelIndex];
			elapsedTicks2 = 0;
			bonusScore = 0;

			// Banners start 93 pixels beyond each side edge; bannerPos[2] is their speed, grown by
			// one each step in state 11.
			bannerPos[0] = -93;
			bannerPos[1] = SpriteRenderer.contentWidth + 93;
			bannerPos[2] = 30;
			cellSlotMin = 1;
			cellSlotExtraTotal = 4;
			break;
		}

		case 5: {
			if (transition.isFinished()) {
				cellSlotSeed = 6;
				soundPlayer.playEffect(13);
				addPauseButtons();
			}
			break;
		}

		case 6: {
			// From -800 in steps of 80 the banner is in place after 10 frames.
			bannerShiftX += 80;
			if (bannerShiftX >= 0) {
				bannerShiftX = 0;
				cellSlotPhase = 0;
				cellSlotSeed = 7;
			}
			break;
		}

		case 7: {
			cellSlotPhase++;
			if (cellSlotPhase >= 3) {
				setFadeTimer(30);
				cellSlotPhase = 30;
				cellSlotSeed = 8;
				fadeAlpha = 255;
			}
			break;
		}

		case 8: {
			if (!consumeDelay()) {
				// 255 falling by 28 reaches zero on the tenth step.
				fadeAlpha -= 28;
				if (fadeAlpha <= 0) {
					fadeAlpha = 0;
					cellSlotPhase = 0;
					cellSlotSeed = 9;
					setFadeTimer(5);
				}
			}
			break;
		}

		case 9: {
			if (!consumeDelay()) {
				fadeLevel += 0.2f;
				if (fadeLevel >= 1.0f) {
					fadeLevel = 1.0f;
					fadeAlpha = 255;
					cellSlotPhase = 6;
					cellSlotSeed = 10;
					setFadeTimer(7);
				}
			}
			break;
		}

		case 10: {
			if (!consumeDelay()) {
				// 255 falling by 42 reaches zero on the seventh step.
				fadeAlpha -= 42;
				cellSlotPhase--;
				if (fadeAlpha <= 0) {

					cellSlotSeed = 13;
					setFadeTimer(3);
				}
			}
			break;
		}

		case 11: {
			if (!consumeDelay()) {
				bannerPos[2]++;
				int limit = SpriteRenderer.contentWidth + 93;
				bannerPos[0] += bannerPos[2];
				if (bannerPos[0] >= limit) bannerPos[0] = limit;
				bannerPos[1] -= bannerPos[2];
				if (bannerPos[1] <= -93) bannerPos[1] = -93;
				if (bannerPos[0] == SpriteRenderer.contentWidth + 93 && bannerPos[1] == -93) {
					cellSlotSeed = 12;
					bannerPos[1] = bannerPos[0] = 0;
				}
			}
			break;
		}

		case 12: {
			bannerPos[0]++;
			if (bannerPos[0] > 0) {
				bannerPos[0] = 0;
				bannerPos[1]++;
				if (bannerPos[1] > 0) {
					cellSlotSeed = 13;
					setFadeTimer(4);
				}
			}
			break;
		}

		case 13: {
			if (!consumeDelay()) {
				cellSlotSeed = 20;
				soundPlayer.playMusic(frameDelays[levelIndex], true);
			}
			break;
		}

		case 20: {
			int cellSlotIndex = this.cellSlotIndex;
			for (int index = 0; index < 180; index++) {

				amplitudeTable[index] = (cellSlotIndex << 8) / 180;

				blueChannel[index] = (index << 8) / 180;
				cellSlotIndex += 4;

			}

			if ((mainRider.laneOffset & 127) == 0) {
				for (int index = 0; index < 180; index++) {
					baseX[index] = SpriteRenderer.contentWidth / 2
							+ ((cellSlotHits[index] * cellSlotY) >> 8);
				}
			} else if ((mainRider.laneOffset & 3) != 0) {
				for (int index = 0; index < 180; index++) {
					baseX[index] = SpriteRenderer.contentWidth / 2
							+ ((cellSlotHits[index] * cellSlotY) >> 8);
				}
			} else if ((mainRider.laneOffset & 12) != 0) {
				for (int index = 0; index < 180; index++) {
					baseX[index] = SpriteRenderer.contentWidth / 2
							+ ((cellSlotHits[index] * cellSlotY) >> 8);
				}
			}

			if (mainRider.speed > 0) {
				// With no steering bits in the low 7 of laneOffset the sway returns to 0 by 16 per
				// frame. Bits 1 and 2 sway toward -60 and +60, bits 4 and 8 toward -100 and +100;
				// the lowest set bit wins.
				if ((mainRider.laneOffset & 127) == 0) {
					if (cellSlotY > 0) {
						cellSlotY -= 16;
						if (cellSlotY <= 0) cellSlotY = 0;
					} else {
						if (cellSlotY < 0) {
							cellSlotY += 16;
							if (cellSlotY >= 0) cellSlotY = 0;
						}
					}
				} else {
					if ((mainRider.laneOffset & 1) != 0) {
						cellSlotY -= 16;
						if (cellSlotY < -60) cellSlotY = -60;
					} else {
						if ((mainRider.laneOffset & 2) != 0) {
							cellSlotY += 16;
							if (cellSlotY > 60) cellSlotY = 60;
						} else {
							if ((mainRider.laneOffset & 4) != 0) {
								cellSlotY -= 16;
								if (cellSlotY < -100) cellSlotY = -100;
							} else {
								if ((mainRider.laneOffset & 8) != 0) {
									cellSlotY += 16;
									if (cellSlotY > 100) cellSlotY = 100;
								}
							}
						}
					}
				}
			}

			boolean fire;
			RiderState leadRider = player.handler;
			// Any of the 0x18902 flags locks out player input and forces the fire path, which sets
			// bounceTimer to 32 below.
			if ((leadRider.flags & 0x18902) != 0) {
				fire = true;
			} else {
				// 0x400000 is latched once; button 10 also needs ridingLevel above 0 or flag
				// 0x400.
				if (input.isPressed(10) && (leadRider.flags & 0x400000) == 0 && (leadRider.ridingLevel > 0 || (leadRider.flags & 0x400) != 0)) {
					leadRider.flags |= 0x400000;
				}
				if (input.isPressed(12) && (leadRider.flags & 0x400000) == 0 && (leadRider.flags & 0x400) != 0) {
					leadRider.flags |= 0x400000;
				}
				leadRider.modeFlags = 0;
				// volumeLevel 8 steers by buttons, 1 by tilt with a dead zone of 1.0 either way;
				// any other value leaves modeFlags at 0. speedBoost grows while a direction is
				// held and drops to 0 on release.
				if (volumeLevel == 8) {
					if (input.isPressed(22) || input.isPressed(13)) {
						leadRider.speedBoost++;
						leadRider.modeFlags = 4;
					} else if (input.isPressed(21) || input.isPressed(11)) {
						leadRider.speedBoost++;
						leadRider.modeFlags = 1;
					} else {
						leadRider.speedBoost = 0;
					}
				} else if (volumeLevel == 1) {
					if (BikeStrike.accelY > 1.0f) {
						leadRider.speedBoost++;
						leadRider.modeFlags = 4;
					} else if (BikeStrike.accelY < -1.0f) {
						leadRider.speedBoost++;
						leadRider.modeFlags = 1;
					} else {
						leadRider.speedBoost = 0;
					}
				}
				// Flag 0x40000, set by some hits below, cancels the held-steer boost.
				if ((leadRider.flags & 0x40000) != 0) leadRider.speedBoost = 0;
				if (input.isPressed(12) && leadRider.speed == 0) leadRider.speed = 1;
				fire = input.isPressed(7);
			}

			if (mainRider.speed > 0) {
				// bounceTimer 16 selects updatePhysics and 32 applyDrag in the rider pass, so fire
				// slows the rider.
				cellSlotW += mainRider.speed / 2;
				mainRider.bounceTimer = 0;
				if (fire == false)
					mainRider.bounceTimer = 16;
				else
					mainRider.bounceTimer = 32;
			}

			// cellSlotW collects half the speed; each time it passes cellSlotX - 1 one segment is
			// counted and cellSlotD flips. With cellSlotX 100 and speed 20 that is a segment about
			// every 10 frames.
			if (mainRider.speed > 0 && cellSlotW > cellSlotX - 1) {
				cellSlotW -= cellSlotX - 1;
				cellSlotH++;
				cellSlotD ^= 1;
				cellSlotExtraTotal++;
			}

			// When the race clock runs out the state moves to 93 and the method returns at once,
			// so no rider, effect, camera or pause update runs on that frame.
			if (elapsedTicks <= 0) {
				cellSlotSeed = 93;
				setFadeTimer(15);
				soundPlayer.playEffect(17);
				return;
			}

			break;
		}

		case 80: {
			player.handler.sprite.posY = 50;
			bannerShiftX = -800;
			bannerScale = 1.0f;
			cellSlotOffset = -565;

			cellSlotSeed = 81;
			soundPlayer.playEffect(35);
			break;
		}

		case 81: {
			bannerShiftX += 160;
			if (bannerShiftX >= 0) {
				bannerShiftX = 0;
				cellSlotSeed = 82;

				bannerScale = 1.5f;
				cellSlotOffset = -565;
			}
			break;
		}

		case 82: {
			// cellSlotOffset climbs from -565 by 141 and reaches 140 after 5 frames; only then
			// does the scale shrink from 1.5 to 0.8.
			if (cellSlotOffset >= 0) {
				bannerScale -= 0.1f;
				if (bannerScale <= 0.8f) { bannerScale = 0.8f;
					cellSlotSeed = 83;
				}
			} else {
				cellSlotOffset += 141;
			}
			break;
		}

		case 83: {
			bannerScale += 0.1f;
			if (bannerScale >= 1.5f) { bannerScale = 1.5f;
				cellSlotSeed = 84;
				bannerShiftX = 0;
				setFadeTimer(10);
			}
			break;
		}

		case 84: {
			if (!consumeDelay()) {
				setFadeTimer(1);
				cellSlotSeed = 85;
			}
			break;
		}

		case 85: {
			if (!consumeDelay()) {
				bannerShiftX += 160;
				if (bannerShiftX >= 800) {
					bannerShiftX = 800;
					cellSlotSeed = 88;
				}
			}
			break;
		}

		case 88: {
			transition.start(16);
			cellSlotSeed = 89;
			break;
		}

		case 89: {

			if (transition.isFinished()) {
				handleRestart(0);
				bestLap = 65;
				cellSlotMode = 0;
				finished2 = false;
				com.peldavex.HitRegion region = new com.peldavex.HitRegion();
				input.reset();
				offsetX = 0;
				offsetY = 0;
				int offsetX = this.offsetX;
				int offsetY = this.offsetY;
				region.reset();
				// Regions use the 800x480 layout moved by the renderer offset: one bottom-left,
				// one bottom-right, each 5 pixels from the edges.
				region.kind = Integer.MIN_VALUE;
				region.group = 10;
				region.x = SpriteRenderer.offsetX + offsetX + 10;
				region.y = SpriteRenderer.offsetY + offsetY + 480 - 100 - 5;
				region.width = 93;
				region.height = 100;
				input.addSprite(region);
				region.reset();
				region.kind = Integer.MIN_VALUE;
				region.group = 9;
				region.x = offsetX + SpriteRenderer.offsetX + 800 - 89 - 5;
				region.y = SpriteRenderer.offsetY + offsetY + 480 - 93 - 5;
				region.width = 89;
				region.height = 93;
				input.addSprite(region);
				scaleX = 1.0f;
				cellSlotLevel = -295;
				cellSlotFill = 544;
				cellSlotGroup = 1;
				setFadeTimer(5);
			}
			break;
		}

		case 93: {

			if (!consumeDelay()) {
				handleRestart(0);
				// Demo runs go to the score screen; a finish request waits 40 ticks and starts a
				// new game; otherwise a two-button menu is built, the buttons 86 pixels apart.
				if (demoMode) {
					loadScores();
					cellSlotSeed = 97;
				} else {
					if (finishRequested) {
						setFadeTimer(40);
						cellSlotSeed = 94;
					} else {
						cellSlotIdx = 0;
						bannerPos[0] = 0;
						finished2 = false;
						com.peldavex.HitRegion region = new com.peldavex.HitRegion();
						input.reset();
						region.reset();
						region.kind = Integer.MIN_VALUE;
						region.group = 7;
						region.x = SpriteRenderer.offsetX + 335;
						region.y = SpriteRenderer.offsetY + 180;
						region.width = 133;
						region.height = 50;
						input.addSprite(region);
						region.reset();
						region.kind = Integer.MIN_VALUE;
						region.group = 8;
						region.x = SpriteRenderer.offsetX + 335;
						region.y = SpriteRenderer.offsetY + 180 + 86;
						region.width = 133;
						region.height = 50;
						input.addSprite(region);
						scaleX = 1.0f;
						selectedIndex = 0;
						selectedOption = 0;
						panelX = -400;
						coinY = 80;
						cellSlotSeed = 95;
					}
				}
			}
			break;
		}

		case 94: {

			if (!consumeDelay()) {
				startNewGame();
			}

			break;
		}
		case 95: {

			updateSlideState();
			break;
		}

		case 97: {

			if (updatePurchaseFlow()) {
				startNewGame();
			}

			break;
		}
		}

		for (int index = 0; index < objectCount; index++) {

			RiderState rider = sprites[index];
			rider.updateRider();
			ScriptRunner.step(rider.sprite);

			if (rider.leanSpeed > 0) if (rider.shadowSprite != null) ScriptRunner.step(rider.shadowSprite);

			rider.sceneX = -rider.sprite.paramE / 2;
			rider.trackOffset = -rider.sprite.paramF;
			rider.tiltTime = rider.sprite.paramE / 2;
			rider.tiltSpeed = 0;

			// Control bits 2 to 16 mark moving objects rather than riders. Bit 4 objects speed up,
			// bumpTimer capped at 8, and end when fallTimer is used up; bits 8 and 16 follow
			// parentRider when there is one.
			if ((rider.controlFlags & 30) != 0) {
				if ((rider.controlFlags & 4) != 0) {
					rider.fallTimer -= rider.bumpTimer;
					if (rider.fallTimer <= 0) {
						spawnObject(35, 5, 1, rider.targetHeight, rider.renderX, (byte) 20);
						removeSprite(rider);
					}

					rider.bumpTimer++;
					if (rider.bumpTimer > 8) rider.bumpTimer = 8;

					rider.advanceDistance(rider.speedStep + rider.bumpTimer);
				} else if ((rider.controlFlags & 24) != 0) {
					rider.fallTimer -= rider.bumpTimer;
					if (rider.fallTimer <= 0) {
						if (rider.targetX == 3) {
							spawnObject(35, 5, 1, rider.targetHeight, rider.renderX, (byte) 20);
						}
						removeSprite(rider);
					} else {
						if (rider.parentRider == null) {
							rider.advanceDistance(rider.speedStep + rider.bumpTimer);
						} else {
							if (rider.bumpTimer > 0) {
								rider.bumpTimer++;
								if (rider.bumpTimer > 8) rider.bumpTimer = 8;
							} else {
								rider.bumpTimer--;
								if (rider.bumpTimer < -8) rider.bumpTimer = -8;
							}

							// The follower is steered back inside the parent's width and moved
							// until its track distance, phase plus gearCount times levelWidth,
							// reaches the parent's; then it snaps to it. A positive bumpTimer
							// closes from behind, a negative one from ahead.
							int minX = rider.parentRider.tiltAngle - rider.parentRider.sprite.paramE / 2;
							int maxX = rider.parentRider.tiltAngle + rider.parentRider.sprite.paramE
									/ 2;
							int anchorY = rider.parentRider.phase
									+ rider.parentRider.gearCount * levelWidth;

							if (rider.tiltAngle < minX) {
								rider.addLean(rider.maxLean);
							} else if (rider.tiltAngle > maxX) {
								rider.subtractLean(rider.maxLean);
							}

							if (rider.bumpTimer > 0) {
								if (rider.phase + rider.gearCount * levelWidth < anchorY) {
									rider.advanceDistance(rider.bumpTimer);
								} else {
									rider.phase = rider.parentRider.phase;
									rider.gearCount = rider.parentRider.gearCount;
								}
							} else {
								if (rider.phase + rider.gearCount * levelWidth > anchorY) {
									rider.advanceDistance(rider.bumpTimer);
								} else {
									rider.phase = rider.parentRider.phase;
									rider.gearCount = rider.parentRider.gearCount;
								}
							}
						}
					}
				}

				// Bit 0x20000 (131072) hides the object from the pickup search until jumpCount
				// runs out; -131073 is ~0x20000.
				if ((rider.flags & 131072) != 0) {
					rider.jumpCount--;
					if (rider.jumpCount <= 0) rider.flags &= -131073;
				}
			} else {
				// Computer riders only: not before the race state, not the player (control bit 1),
				// and not while any flag in 39298 is set.
				if (cellSlotSeed >= 20 && (rider.controlFlags & 1) == 0 && (rider.flags & 39298) == 0) {
					if ((rider.flags & 0x10000) != 0) {
						rider.speed = 0;
					} else {
						rider.bounceTimer = 0;
						rider.modeFlags = 0;
						RiderState playerRider = this.player.handler;
						// Track distance of this rider minus the player's; positive means ahead.
						int ahead = (rider.phase + rider.gearCount * levelWidth)
								- (playerRider.phase + playerRider.gearCount * levelWidth);

						if ((rider.laneOffset & 5) != 0 && rider.tiltAngle > 80) {
							rider.modeFlags = 1;
						}
						if ((rider.laneOffset & 10) != 0 && rider.tiltAngle < -80) {
							rider.modeFlags = 4;
						}

						if ((rider.flags & 0x2000) != 0) {
							if (rider.speed <= 0) rider.speed = 1;
							rider.bounceTimer = 16;
							if (ahead < -50) {
								if (playerRider.speed > 10) {
									rider.speed = 0;
								} else {
									rider.speed = 1;
									rider.bounceTimer = 16;
								}
							}
							// Chase mode 0x2000 ends once the rider is more than twice baseSpeed
							// ahead or half of it behind; -8193 clears it and 4096 is set instead.
							if (ahead > baseSpeed * 2 || ahead < -(baseSpeed / 2)) {
								rider.flags &= -8193;
								rider.flags |= 4096;
							}
						} else {
							rider.wheelAngle = 0;
							if (ahead < baseSpeed * 1) {
								if (rider.speed <= 0) rider.speed = 1;
								rider.bounceTimer = 16;
								if ((playerRider.flags & 2050) != 0) {
									rider.flags |= 0x2000;
								} else {
									if (ahead < 120 && ahead > 8) {
										if (rider.speed > 20) {
											rider.bounceTimer = 32;
										}
										if (ahead < 30 && rider.ridingLevel > 0) {
											rider.wheelSpeed--;
											if (rider.wheelSpeed <= 0) {
												// Each level has 6 entries in row 0: entry 4 is the
												// reload delay, entry 2 the percent chance. Setting
												// ahead to 240 keeps the close-range catch-up below
												// from firing this frame.
												rider.wheelSpeed = GameTables.tileMap[0][levelIndex * 6 + 4];
												if (randomIndex(100) < GameTables.tileMap[0][levelIndex * 6 + 2]) {
													if (rider.ridingLevel != 2 && rider.ridingLevel != 6) {
														if ((rider.flags & 0x400000) == 0) {
															rider.flags |= 0x400000;
															ahead = 240;
														}
													}
												}
											}
										}
									}
									rider.pedalCount--;
									if (rider.pedalCount <= 0 && ahead <= 8) {
										if (playerRider.speed > playerRider.boostLimit) {
											rider.flags |= 0x2000;
										} else {
											rider.phase = playerRider.phase;
											if (rider.tiltAngle > playerRider.tiltAngle) {
												rider.modeFlags = 1;
											} else {
												rider.modeFlags = 4;
											}
										}
									}
								}
							} else if (ahead < -30) {
								if (playerRider.speed > 20) {
									rider.bounceTimer = 32;
									rider.speed = 0;
								} else if ((playerRider.flags & 2050) != 0) {
									rider.flags |= 0x2000;
								}
							}
						}
					}
				}

				if (rider.speed > 0) {
					if (rider.modeFlags == 0) rider.lean = 4;
					if (rider.modeFlags > 0) {
						// While steering, lean grows every other sort pass up to maxLean; riding
						// straight resets it to 4.
						if ((ArraySorter.sortCount & 0x00000001) == 0) {
							rider.lean++;
						}
						if (rider.lean > rider.maxLean) rider.lean = rider.maxLean;
					}
					if (rider.modeFlags == 4 || rider.modeFlags == 8) rider.addLean(rider.lean);
					else if (rider.modeFlags == 1 || rider.modeFlags == 2) rider.subtractLean(rider.lean);
					if (rider.bounceTimer == 16) {
						rider.updatePhysics();
					} else if (rider.bounceTimer == 32) {
						rider.applyDrag();
					}
				}

				RiderState playerState = this.player.handler;

				// Search the pickups and hazards from the back for one that touches this rider.
				int ahead;
				if (rider != null) {
					// Scan from the last object down; a match leaves its index in ahead, and no
					// match ends the loop at -1.
					for (ahead = objectCount - 1; ahead >= 0; ahead--) {
						RiderState other = sprites[ahead];
						// Only objects with control bit 2 count, not while their 0x20000 timeout
						// runs, and never the rider that owns the object.
						if ((other.controlFlags & 2) != 0 && (other.flags & 0x20000) == 0 && rider != other.ownerRider
								&& collides(rider, other)) {
							break;
						}
					}
				} else {
					ahead = -1;
				}
				collision: {
					if (ahead > 0) {
						if ((sprites[ahead].controlFlags & 2) != 0) {

							if ((sprites[ahead].controlFlags & 28) != 0) {
								// Flag 32 makes the rider immune to these hazards; -5 clears bit
								// 4.
								if ((rider.flags & 32) == 0) {

									if (sprites[ahead].targetX == 1) {
										rider.flags &= -5;
										rider.flags |= 2;
										rider.resetTimer = GameTables.speeds[3];

										if ((rider.controlFlags & 1) != 0) {
											rider.sprite.posY = 39;
											ScriptRunner.step(rider.sprite);
										}
									} else if (sprites[ahead].targetX == 3) {

										rider.flags &= -5;
										rider.flags |= 0x40082;
										rider.resetTimer = GameTables.speeds[4];
										rider.bumpTimer = -8;

										soundPlayer.playEffect(28);
										spawnObject(35, 5, 1, 32, 90, (byte) 20);
										effects[effectCount - 1].flags |= 0x100;
										effects[effectCount - 1].owner = rider;
									} else if (sprites[ahead].targetX == 4) {

										rider.flags &= -5;
										rider.flags |= 0x82;
										rider.resetTimer = GameTables.speeds[4] + GameTables.speeds[3];

										rider.bumpTimer = -6;

										if ((rider.controlFlags & 1) != 0) {
											rider.sprite.posY = 39;
											ScriptRunner.step(rider.sprite);
										}
									} else if (sprites[ahead].targetX == 5) {

										rider.flags &= -5;
										rider.flags |= 0x102;
										rider.resetTimer = GameTables.speeds[7];

										soundPlayer.playEffect(29);
										spawnObject(35, 8, 1, 32, 90, (byte) 20);
										effects[effectCount - 1].flags |= 0x9100;
										effects[effectCount - 1].owner = rider;
										effects[effectCount - 1].value = rider.resetTimer;
									}
									rider.bumpCount = 0;
									rider.speed = 0;
									rider.bounceTimer = 0;
									rider.modeFlags = 0;
								}
								if ((sprites[ahead].controlFlags & 0x10) == 0) {
									removeObject(ahead);
								}
							} else if (sprites[ahead].targetX == 1) {
								// Flag 0x40000 lets this bonus count once; it also zeroes
								// speedBoost in the race state.
								if ((rider.flags & 262144) == 0) {
									soundPlayer.playEffect(23);
									rider.flags |= 262144;
									rider.bumpTimer = -15;
									rider.bumpCount = 0;
									bonusScore += 500;
									rider.bounceTimer = 0;
									rider.modeFlags = 0;
								}
							} else if (sprites[ahead].targetX == 2) {

								// Flag 8 keeps the boost from being picked up again while it runs.
								if ((rider.flags & 8) != 0) {
									break collision;
								}

								rider.rollCount = GameTables.speeds[1];

								soundPlayer.playEffect(14);

								rider.flags |= 8;
								rider.speed = rider.maxSpeed;
								rider.boostAmount = 20;

							} else if (sprites[ahead].targetX == 7) {

								if ((rider.controlFlags & 1) != 0) {

									player.handler.fallTimer += GameTables.timings[8] * 20;
									boostDuration = 40;
									boostTicks = GameTables.timings[8];

									soundPlayer.playEffect(25);
								}
								removeObject(ahead);

							} else if ((sprites[ahead].targetX == 3 || sprites[ahead].targetX == 4 || sprites[ahead].targetX == 5)) {

								if ((rider.flags & 32) == 0) {

									rider.flags &= -5;
									rider.flags |= 0x42;
									rider.resetTimer = GameTables.speeds[4] + GameTables.speeds[3];

									if ((rider.controlFlags & 1) != 0) {
										rider.sprite.posY = 39;
										ScriptRunner.step(rider.sprite);
									}

									rider.bounceTimer = 0;
									rider.modeFlags = 0;
								}

								removeObject(ahead);

							} else {

								if ((rider.controlFlags & 1) != 0 || rider.ridingLevel == 0) rider.glideTimer = 1;
								soundPlayer.playEffect(25);

								spawnObject(35, 0, 1, 32, 90, (byte) 20);

								effects[effectCount - 1].flags |= 0x100;
								effects[effectCount - 1].owner = rider;

								sprites[ahead].flags |= 131072;
								sprites[ahead].jumpCount = GameTables.speeds[2];
							}
						}
					}

					if (rider.glideTimer > 0) {
						rider.glideTimer--;
						if (rider.glideTimer < 0) rider.glideTimer = 0;
						if (rider.glideTimer <= 0) {
							if ((rider.controlFlags & 1) != 0) {

								// Item odds: 15% tier 2, 5% each for tiers 3 to 5, 10% tier 1, 60%
								// tier 6.
								int roll = randomIndex(100);
								int tier;
								if (roll < 15) tier = 2;
								else if (roll < 20) tier = 3;
								else if (roll < 25) tier = 4;
								else if (roll < 30) tier = 5;
								else if (roll < 40) tier = 1;
								else tier = 6;

								// The first item of a race flies to a fixed spot; later ones leave the screen sideways.
								int flag; int x, y;
								if (bonusSpawned <= 0 && playerState.ridingLevel <= 0) {
									bonusSpawned = 1;
									flag = 1;
									x = 564;
									y = 124;
								} else {
									if (playerState.tiltAngle >= 0) {
										x = SpriteRenderer.contentWidth + 40;
										y = rider.renderX;
									}
									else {
										x = -40;
										y = rider.renderX;
									}

									flag = 0;
								}
								int startX = rider.targetHeight;
								int startY = rider.renderX;

								int[] effectDir = this.effectDir;
								// Direction is in percent with the longer axis at 100: dx 200 and
								// dy 50 give (100, 25); equal distances give (100, 100).
								int dxAbs = Math.abs(x - startX);
								int dyAbs = Math.abs(y - startY);

								int fracX;
								int fracY;
								if (dxAbs == 0) {
									fracX = 0;
									fracY = 100;
								} else {
									fracX = 0;
									fracY = 0;
								}
								if (dyAbs == 0) {
									fracX = 100;
									fracY = 0;
								}
								if (dxAbs > 0 && dyAbs > 0) {
									fracX = 100;
									fracY = 100;
									if (dxAbs > dyAbs) {
										fracX = (dxAbs * 100) / dyAbs;
										if (fracX > 100) {
											fracY = (dyAbs * 100) / dxAbs;
											fracX = 100;
										}
									} else {
										fracY = (dyAbs * 100) / dxAbs;
										if (fracY > 100) {
											fracX = (dxAbs * 100) / dyAbs;
											fracY = 100;
										}
									}
								}

								int signX = (x < startX) ? -fracX : fracX;
								int signY = (y < startY) ? -fracY : fracY;

								effectDir[0] = signX;
								effectDir[1] = signY;
								spawnObject(24, 1, 5, rider.targetHeight, rider.renderX, (byte) 18);

								effects[effectCount - 1].flags |= 0x10000;

								// Effect positions are kept in hundredths of a pixel.
								effects[effectCount - 1].startX = rider.targetHeight * 100;
								effects[effectCount - 1].startY = rider.renderX * 100;

								effects[effectCount - 1].kind = 31;
								effects[effectCount - 1].frame = RiderState.frameIndexes[tier - 1];
								effects[effectCount - 1].targetX = (short) x;
								effects[effectCount - 1].targetY = (short) y;

								if (flag != 0) {

									effects[effectCount - 1].lift = 0;
									effects[effectCount - 1].frameStart = tier;
									effects[effectCount - 1].frameIndex = 0;
									effects[effectCount - 1].velX = effectDir[0] * 50;
									effects[effectCount - 1].velY = effectDir[1] * 50;

								} else {

									effects[effectCount - 1].lift = -20;
									effects[effectCount - 1].flags |= 0x20000;

									effects[effectCount - 1].velX = effectDir[0] * 11;
									effects[effectCount - 1].velY = effectDir[1] * 11;
								}

							} else {
								rider.ridingLevel = 0;

								rider.ridingTime = 0;
							}
						}
					}
				}

				int midY = 0;

				if (cellSlotSeed >= 20) {
					pushStrength = GameTables.timings[3];
					int overlap = findOverlap(rider);
					if (overlap >= 0) {
						int reachA = rider.weight + rider.weightBonus;
						int reachB = rider.weight + rider.weightBonus;
						boolean hit = false;
						int midX = 0;

						// The rider with the lower tiltAngle is pushed further down and the other
						// up, so they separate; modeFlags 1 and 4 match the subtract and add lean
						// used for steering.
						if (rider.tiltAngle < sprites[overlap].tiltAngle) {

							if (reachA >= reachB) {
								sprites[overlap].addLean(pushStrength);
								sprites[overlap].modeFlags = 4;
								sprites[overlap].knockTimer = 2;
								sprites[overlap].flags |= 0x8000;

								hit = true;
							}
							if (reachA <= reachB) {
								rider.subtractLean(pushStrength);
								rider.modeFlags = 1;
								rider.knockTimer = 2;
								rider.flags |= 0x8000;

								hit = true;
							}
							midX = rider.targetHeight;
						} else if (rider.tiltAngle >= sprites[overlap].tiltAngle) {

							if (reachA >= reachB) {
								sprites[overlap].subtractLean(pushStrength);
								sprites[overlap].modeFlags = 1;
								sprites[overlap].knockTimer = 2;
								sprites[overlap].flags |= 0x8000;

								hit = true;
							}
							if (reachA <= reachB) {
								rider.addLean(pushStrength);
								rider.modeFlags = 4;
								rider.knockTimer = 2;
								rider.flags |= 0x8000;

								hit = true;
							}
							midX = sprites[overlap].targetHeight;
						}

						if (rider.phase < sprites[overlap].phase) {

							midY = rider.renderX;
						} else if (rider.phase > sprites[overlap].phase) {

							midY = sprites[overlap].renderX;
						}

						if (hit) {
							if ((rider.controlFlags & 1) != 0) {
								rider.speed -= GameTables.timings[4];
								if (rider.speed < 0) rider.speed = 0;
								sprites[overlap].pedalCount = sprites[overlap].pedalTimer;
							} else {
								rider.pedalCount = rider.pedalTimer;
							}
						}

						// The spark sits halfway between the two riders, 15 pixels above.
						midX += Math.abs(sprites[overlap].targetHeight - rider.targetHeight) / 2;
						midY += Math.abs(sprites[overlap].renderX - rider.renderX) / 2;

						if ((rider.flags & 0x800000) == 0) {
							spawnObject(35, 9, 1, midX, midY - 15, (byte) 20);
							soundPlayer.playEffect(20);
						}

						// lapStart acts as a stamina count lowered by each clash; flag 32 empties
						// the other side at once. At zero a rider is bounced away from the other,
						// and knocking out a computer rider scores 500.
						if ((rider.flags & 32) != 0) {
							sprites[overlap].lapStart = 0;
						} else {
							sprites[overlap].lapStart -= resolveTargetValue(rider, sprites[overlap]);
						}

						if ((sprites[overlap].flags & 32) != 0) {
							rider.lapStart = 0;
						} else {
							rider.lapStart -= resolveTargetValue(sprites[overlap], rider);
						}

						if (sprites[overlap].lapStart <= 0) {
							if ((sprites[overlap].controlFlags & 1) == 0) {
								bonusScore += 500;
								rider.pedalCount = rider.pedalTimer;
							}
							if (sprites[overlap].tiltAngle < rider.tiltAngle) bounce(sprites[overlap], 0);
							else bounce(sprites[overlap], 1);
						}
						if (rider.lapStart <= 0) {
							if ((rider.controlFlags & 1) == 0) {
								bonusScore += 500;
								sprites[overlap].pedalCount = sprites[overlap].pedalTimer;
							}
							if (rider.tiltAngle < sprites[overlap].tiltAngle) bounce(rider, 0);
							else bounce(rider, 1);
						}

						if ((rider.controlFlags & 1) != 0) rider.lifetime = 100;
						if ((sprites[overlap].controlFlags & 1) != 0) sprites[overlap].lifetime = 100;
					}
				}

				castSkill(rider);
				tickStatus(rider);
				updateTimers(rider);
				attachTarget(rider);

				// Removal comes last so the status and timer steps above still see this rider.
				removeIfFlagged(index);
			}
		}

		// The camera follows the main rider after every object has moved.
		setShift(mainRider.tiltAngle, mainRider.phase);
		updateEffects();

		if (cellSlotSeed < 80) {
			// Crash flag 0x10000 on the main rider starts the end sequence at state 80; from 80 on
			// these checks stop.
			if ((mainRider.flags & 0x10000) != 0) {
				cellSlotSeed = 80;
				mainRider.speed = 0;
			}
			// Touch release pauses only once racing; back pauses at any stage below 80. pauseState
			// goes 1 to 2 to 0 within one frame, so initGame runs on the same frame as the
			// request.
			if (input.hasPendingRelease(16) && cellSlotSeed >= 20) pauseState = 1;
			if (backPressed) { pauseState = 1; backPressed = false; }

			if (pauseState == 1) { pauseState = 2; pauseRequested = 1; }

			if (pauseState == 2) { initGame(); pauseState = 0; }
		}
	}

}
