package com.dalrevan.BikeStrike;

import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.peldavex.DecodedImage;
import com.peldavex.LocaleHelper;
import com.peldavex.SoundPlayer;
import com.peldavex.SpriteEngine;
import com.peldavex.SpriteRenderer;
import com.peldavex.TouchArea;
import java.util.Random;

public final class GameActivity extends SurfaceView implements SurfaceHolder.Callback {
	public static Thread gameThread;
	static WebLinks gameState = new WebLinks();
	static LocaleHelper displayConfig = new LocaleHelper();
	public static String dialogTitle = null;
	public static String errorMessage = null;
	public static String noticeText = null;
	static SoundPlayer soundPlayer = new SoundPlayer();
	static SpriteEngine input = new SpriteEngine();
	static SpriteRenderer painter = new SpriteRenderer();
	static int objectCount = 0;
	static RiderState[] sprites = new RiderState[64];
	static int levelIndex = 0;
	static int difficulty2 = 1;
	static int volumeLevel = 0;
	public static int levelWidth;
	int offsetX;
	int offsetY;
	int fadeTimer;
	private SurfaceHolder surfaceHolder;
	boolean ready = false;
	public int frameRate = 150;
	/**
	 * Fixed when the object is built: 150 * 12 / 100 = 18. A later change to frameRate does not
	 * update it.
	 */
	final int frameMargin = frameRate * 12 / 100;
	byte difficulty3 = 3;
	int bikeSpeed;
	int cameraX;
	int phase;
	boolean musicOn;
	int modeSetting;
	float[] matrix;
	int alpha;
	int panelX;
	int coinY;
	int animFrame3;
	boolean coinVisible;
	int anchor;
	int anchorOffset;
	int effectCount;
	Effect[] effects;
	Random random;
	byte[] configBytes;
	boolean soundEnabled;
	ObjectState player;
	boolean finished2;
	int selectedOption;
	float cellScale;
	int cellWeight;
	int barrierCount;
	int activeItem;
	int[] barrierX;
	int[] barrierY;
	int[] cellCounts;
	ObjectState[] saveSlots;
	int cellMinCount;
	int cellPadding;
	int cellSlotSeed;

	/**
	 * Nothing counts down until cellSlotSeed reaches 20.
	 */
	private void updateTimers(RiderState rider) {
		if (cellSlotSeed >= 20) {
			if ((rider.flags & 0x10000) == 0) {
				rider.fallTimer++;
			}
			if ((rider.flags & 0x20) != 0) {
				rider.lastTilt--;
				if (rider.lastTilt <= 0) {
					rider.flags &= ~0x20;
					rider.distanceTravelled = 0;
				}
			}
			if ((rider.flags & 0x8) != 0) {
				rider.rollCount--;
				if (rider.rollCount <= 0) {
					rider.flags &= ~0x8;
				}
			}
			if ((rider.flags & 0x400) != 0) {
				rider.autoRide--;
				if (rider.autoRide <= 0) {
					// When auto-ride ends it also clears the roll bit 0x8, even if rollCount is
					// still positive.
					rider.flags &= ~(0x400 | 0x8);
				}
			}

		}
	}

	/**
	 * Levels below 10 are ignored. Row level - 10 of enemyTable holds the increments, e.g. level
	 * 12 uses row 2 and sets shadowSprite.posX to 73.
	 */
	private static void applyUpgrade(RiderState rider, int level) {
		if (level - 10 >= 0) {
			int[] stats = GameTables.enemyTable[level - 10];
			rider.leanSpeed = level;
			rider.shadowSprite.posX = ((rider.leanSpeed - 10) + 71);
			rider.shadowSprite.posY = 0;
			// stats[1] raises both maxSpeed, capped at 50, and boostLimit, capped at 80.
			rider.speedStep += stats[0];
			rider.maxSpeed += stats[1];
			if (rider.maxSpeed > 50) {
				rider.maxSpeed = 50;
			}
			rider.boostLimit += stats[1];
			if (rider.boostLimit > 80) {
				rider.boostLimit = 80;
			}
			rider.maxLean += stats[2];
			rider.rideStart += stats[3];
			rider.lapStart += stats[4];
			int previousRange = rider.rangeBase;
			rider.rangeBase = previousRange + stats[5];
		}

	}

	/**
	 * Zones above 10 and non-positive actions are ignored and return false. Any positive action
	 * highlights; only action 1 commits or rejects and returns true.
	 */
	private boolean onSlotTouch(int zone, int slot, int action) {
		if (cellWeight == 0) {
			activeItem = -1;
			if (zone <= 10 && action > 0) {
				activeItem = cellCounts[slot];
				if (isUnlocked(cellCounts[slot]) && action == 1) {
					soundPlayer.playEffect(33);
					activeItem = cellCounts[slot];
					barrierCount = 29;
					cellPadding = -1;
					cellScale = 1.0F;
					resetResultPanel();
					return true;
				}

				if (!isUnlocked(cellCounts[slot])) {
					activeItem = -1;
					if (action == 1) {
						soundPlayer.playEffect(11);
						barrierCount = 40;
						fadeTimer = 30;
						return true;
					}
				}
			}
		} else if (cellWeight == 1) {
			selectedOption = -1;
			if (zone <= 10 && action > 0) {
				selectedOption = slot;
				// Only slots below difficulty2 are open; it starts at 1, so only slot 0 is open at
				// first.
				if (slot <= difficulty2 - 1 && action == 1) {
					soundPlayer.playEffect(33);
					selectedOption = slot;
					levelIndex = slot;
					cellMinCount = 30;
					return true;
				}

				if (slot > difficulty2 - 1) {
					selectedOption = -1;
					if (action == 1) {
						soundPlayer.playEffect(11);
						cellMinCount = 50;
						fadeTimer = 30;
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Draws four rows of icon 329, with counts from itemTable[index]; icons sit 15 px apart, rows
	 * 30 px.
	 */
	private static void drawCounters(int index, int x, int y) {
		DecodedImage image = SpriteCache.getImage(329);

		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < GameTables.itemTable[index][row]; col++) {
				painter.drawSprite(image, col * 15 + x, row * 30 + y);
			}
		}

	}

	/**
	 * Consumes the one-shot request bit 0x400000 once per press. With 0x400 active it boosts;
	 * otherwise ridingLevel picks the skill. Each new object is written at sprites[objectCount],
	 * so objectCount must stay below 64.
	 */
	private void castSkill(RiderState rider) {
		if ((rider.flags & 0x400) != 0 && (rider.flags & 0x400000) != 0) {
			rider.flags &= ~0x400000;
			// Above maxSpeed the request is still consumed but nothing happens.
			if (rider.speed <= rider.maxSpeed) {
				// Bit 0x800000 mutes this rider's sounds; the rest of the skill still runs.
				if ((rider.flags & 0x800000) == 0) {
					soundPlayer.playEffect(14);
				}

				rider.rollCount = GameTables.speeds[9];
				rider.speed = rider.boostLimit;
				rider.boostAmount = 20;
				if ((rider.controlFlags & 1) == 0) {
					rider.rollCount += GameTables.timings[5] * 20;
				}

				spawnObject(36, 0, 1, 32, 90, (byte) 17);
				// The code treats the last entry of effects as the one spawnObject just added, so
				// no other spawn may come between.
				effects[effectCount - 1].flags |= 0x2100;
				effects[effectCount - 1].owner = rider;
				effects[effectCount - 1].timer = GameTables.speeds[0];
				rider.flags |= 0x8;
			}
		} else if (rider.ridingLevel > 0 && (rider.flags & 0x400000) != 0) {
			rider.flags &= ~0x400000;
			switch (rider.ridingLevel) {
				case 1: {
					int targetIndex = findTarget(rider);
					sprites[objectCount] = new RiderState();
					sprites[objectCount].sprite = new ScriptState();
					// With no target the child lives 20 ticks instead of 4000 and has no
					// parentRider.
					if (targetIndex < 0) {
						sprites[objectCount].fallTimer = 20;
						sprites[objectCount].parentRider = null;
						sprites[objectCount].bumpTimer = 2;
					} else {
						// The child is aimed at a window of width paramE centred on the target's
						// tiltAngle. Its heading is the target's absolute track position.
						sprites[objectCount].posX = (sprites[targetIndex].tiltAngle - sprites[targetIndex].sprite.paramE / 2);
						sprites[objectCount].posY = (sprites[targetIndex].tiltAngle
								+ sprites[targetIndex].sprite.paramE / 2);
						sprites[objectCount].heading = (sprites[targetIndex].phase + sprites[targetIndex].gearCount
								* levelWidth);
						sprites[objectCount].parentRider = sprites[targetIndex];
						sprites[objectCount].fallTimer = 4000;
						sprites[objectCount].bumpTimer = compareSprites(rider, sprites[targetIndex]) * 2;
					}

					sprites[objectCount].targetX = 1;
					RiderState child = sprites[objectCount];
					sprites[objectCount].maxLean = 12;
					child.speedStep = 12;
					sprites[objectCount].controlFlags = 10;
					sprites[objectCount].flags = 0;
					sprites[objectCount].setAngle(52);
					sprites[objectCount].setState(rider.tiltAngle, rider.phase + 2);
					sprites[objectCount].gearCount = rider.gearCount;
					sprites[objectCount].rider = rider;
					ScriptRunner.step(sprites[objectCount].sprite);
					objectCount++;
					break;
				}
				case 2:
					if ((rider.flags & 0x20) == 0) {
						if ((rider.flags & 0x800000) == 0) {
							soundPlayer.playEffect(18);
						}

						rider.rollCount = GameTables.speeds[0];
						if ((rider.controlFlags & 1) == 0) {
							rider.rollCount += GameTables.timings[5] * 20;
						}

						spawnObject(36, 0, 1, 32, 90, (byte) 17);
						effects[effectCount - 1].flags |= 0x2100;
						effects[effectCount - 1].owner = rider;
						effects[effectCount - 1].timer = GameTables.speeds[0];
						rider.flags |= 0x8;
						rider.lastTilt = GameTables.speeds[0];
						rider.distanceTravelled = 4 - rider.rideStart;
						spawnObject(35, 1, 1, 32, 90, (byte) 18);
						effects[effectCount - 1].flags |= 0x4100;
						effects[effectCount - 1].owner = rider;
						effects[effectCount - 1].timer = GameTables.speeds[0];
						rider.flags |= 0x20;
						rider.speed = rider.boostLimit;
						rider.boostAmount = 20;
						break;
					}
					// already active: no charge is used
					return;
				case 3: {
					int targetIndex = findTarget(rider);
					sprites[objectCount] = new RiderState();
					sprites[objectCount].sprite = new ScriptState();
					if (targetIndex < 0) {
						sprites[objectCount].fallTimer = 20;
						sprites[objectCount].parentRider = null;
						sprites[objectCount].bumpTimer = 2;
					} else {
						sprites[objectCount].posX = (sprites[targetIndex].tiltAngle - sprites[targetIndex].sprite.paramE / 2);
						sprites[objectCount].posY = (sprites[targetIndex].tiltAngle
								+ sprites[targetIndex].sprite.paramE / 2);
						sprites[objectCount].heading = (sprites[targetIndex].phase + sprites[targetIndex].gearCount
								* levelWidth);
						sprites[objectCount].parentRider = sprites[targetIndex];
						sprites[objectCount].fallTimer = 4000;
						sprites[objectCount].bumpTimer = compareSprites(rider, sprites[targetIndex]) * 2;
					}

					sprites[objectCount].targetX = 3;
					RiderState child = sprites[objectCount];
					sprites[objectCount].maxLean = 12;
					child.speedStep = 12;
					sprites[objectCount].controlFlags = 10;
					sprites[objectCount].flags = 0;
					sprites[objectCount].setAngle(57);
					sprites[objectCount].setState(rider.tiltAngle, rider.phase + 2);
					sprites[objectCount].gearCount = rider.gearCount;
					sprites[objectCount].rider = rider;
					ScriptRunner.step(sprites[objectCount].sprite);
					objectCount++;
					break;
				}
				case 4: {
					if ((rider.flags & 0x800000) == 0) {
						soundPlayer.playEffect(16);
					}

					int targetIndex = findTarget(rider);
					sprites[objectCount] = new RiderState();
					sprites[objectCount].sprite = new ScriptState();
					if (targetIndex < 0) {
						sprites[objectCount].fallTimer = 20;
						sprites[objectCount].parentRider = null;
						sprites[objectCount].bumpTimer = 2;
					} else {
						sprites[objectCount].posX = (sprites[targetIndex].tiltAngle - sprites[targetIndex].sprite.paramE / 2);
						sprites[objectCount].posY = (sprites[targetIndex].tiltAngle
								+ sprites[targetIndex].sprite.paramE / 2);
						sprites[objectCount].heading = (sprites[targetIndex].phase + sprites[targetIndex].gearCount
								* levelWidth);
						sprites[objectCount].parentRider = sprites[targetIndex];
						sprites[objectCount].fallTimer = 4000;
						sprites[objectCount].bumpTimer = compareSprites(rider, sprites[targetIndex]) * 2;
					}

					sprites[objectCount].targetX = 4;
					RiderState child = sprites[objectCount];
					sprites[objectCount].maxLean = 12;
					child.speedStep = 12;
					sprites[objectCount].controlFlags = 10;
					sprites[objectCount].flags = 0;
					sprites[objectCount].setAngle(58);
					sprites[objectCount].setState(rider.tiltAngle, rider.phase + 2);
					sprites[objectCount].gearCount = rider.gearCount;
					sprites[objectCount].rider = rider;
					ScriptRunner.step(sprites[objectCount].sprite);
					objectCount++;
					break;
				}
				case 5: {
					if ((rider.flags & 0x800000) == 0) {
						soundPlayer.playEffect(29);
					}

					int targetIndex = findTarget(rider);
					sprites[objectCount] = new RiderState();
					sprites[objectCount].sprite = new ScriptState();
					if (targetIndex < 0) {
						sprites[objectCount].fallTimer = 20;
						sprites[objectCount].parentRider = null;
						sprites[objectCount].bumpTimer = 2;
					} else {
						sprites[objectCount].posX = (sprites[targetIndex].tiltAngle - sprites[targetIndex].sprite.paramE / 2);
						sprites[objectCount].posY = (sprites[targetIndex].tiltAngle
								+ sprites[targetIndex].sprite.paramE / 2);
						sprites[objectCount].heading = (sprites[targetIndex].phase + sprites[targetIndex].gearCount
								* levelWidth);
						sprites[objectCount].parentRider = sprites[targetIndex];
						sprites[objectCount].fallTimer = 4000;
						sprites[objectCount].bumpTimer = compareSprites(rider, sprites[targetIndex]) * 2;
					}

					sprites[objectCount].targetX = 5;
					RiderState child = sprites[objectCount];
					sprites[objectCount].maxLean = 12;
					child.speedStep = 12;
					sprites[objectCount].controlFlags = 10;
					sprites[objectCount].flags = 0;
					sprites[objectCount].setAngle(59);
					sprites[objectCount].setState(rider.tiltAngle, rider.phase + 2);
					sprites[objectCount].gearCount = rider.gearCount;
					sprites[objectCount].rider = rider;
					ScriptRunner.step(sprites[objectCount].sprite);
					objectCount++;
					break;
				}
				case 6:
					if (rider.autoRide <= 0) {
						rider.autoRide = GameTables.speeds[10];
						rider.flags |= 0x400;
						break;
					}
					// already active: no charge is used
					return;

			}

			// Each cast uses one charge. When frameStep reaches 0 the skill is cleared. A
			// ridingLevel outside 1..6 matches no case but still uses a charge.
			--rider.frameStep;
			if (rider.frameStep <= 0) {
				rider.ridingLevel = 0;
			}
		}

	}

	/**
	 * Boxes are half-open, so boxes that only touch edges do not overlap. An object never collides
	 * with itself.
	 */
	private static boolean collides(RiderState first, RiderState second) {
		boolean rv;
		if (first == second) {
			rv = false;
		} else {
			int firstLeft = first.tiltAngle + first.sceneX;
			int firstTop = first.phase + first.trackOffset;
			int firstRight = first.tiltAngle + first.tiltTime;
			int firstBottom = first.phase + first.tiltSpeed;
			int secondLeft = second.tiltAngle + second.sceneX;
			int secondTop = second.phase + second.trackOffset;
			int secondRight = second.tiltAngle + second.tiltTime;
			int secondBottom = second.phase + second.tiltSpeed;
			boolean isOverlap;
			if (secondRight <= firstLeft) {
				isOverlap = false;
			} else if (secondBottom <= firstTop) {
				isOverlap = false;
			} else if (secondLeft >= firstRight) {
				isOverlap = false;
			} else {
				isOverlap = secondTop < firstBottom;
			}

			rv = isOverlap;
		}

		return rv;
	}

	private void resetView(int anchorOffset) {
		float[] matrix = this.matrix;
		this.matrix[1] = 1.0F;
		matrix[0] = 1.0F;
		phase = 0;
		musicOn = soundEnabled;
		modeSetting = displayConfig.isChinese;
		alpha = 0;
		// The panel starts at x = -410, left of the screen's left edge.
		panelX = -410;
		coinY = 80;
		animFrame3 = 0;
		coinVisible = soundEnabled;
		anchor = modeSetting;
		this.anchorOffset = anchorOffset;
	}

	/**
	 * frames runs at 20 per second: 1234 frames draws 01, 01 and 14. The font sheet holds 12
	 * cells; cells 10 and 11 are the separators.
	 */
	private void drawTimer(int x, int y, int frames) {
		int seconds = frames / 20;
		DecodedImage font;
		if (LocaleHelper.isChinese == 0) {
			font = SpriteCache.getImage(226);
		} else {
			font = SpriteCache.getImage(187);
		}

		drawNumber(x, y, seconds / 60, 19, 2);
		drawNumber(x + 50, y, seconds % 60, 19, 2);
		drawNumber(x + 100 + 5, y, frames % 20, 19, 2);
		int cellWidth = font.getWidth() / 12;
		int cellHeight = font.getHeight();
		painter.drawSpriteColumn(font, 10, cellWidth, cellHeight, x + 39, y);
		painter.drawSpriteColumn(font, 11, cellWidth, cellHeight, x + 100 - 10, y);
	}

	/**
	 * Bit 0x4 marks that the effect for the 0x2 state is already spawned, so it spawns once and
	 * only after bumpCount drops to 0 or below.
	 */
	private void tickStatus(RiderState rider) {
		if ((rider.flags & 0x8000) != 0) {
			rider.crashTimer--;
			if (rider.crashTimer <= 0) {
				rider.flags &= ~0x8000;
			}
		}

		if (rider.idleOffset > 0) {
			rider.idleOffset--;
			// When idleOffset runs out lapStart is restored to lapLength.
			if (rider.idleOffset <= 0) {
				rider.lapStart = rider.lapLength;
			}
		}

		if ((rider.flags & 0x2) != 0) {
			rider.resetTimer--;
			if (rider.resetTimer <= 0) {
				rider.flags &= ~(0x4 | 0x2 | 0x40 | 0x80 | 0x100);
				// Stops the channel saved in tiltBase. When sounds are muted by 0x800000 tiltBase
				// is not refreshed, so it still holds the earlier channel.
				soundPlayer.stopChannel(rider.tiltBase);
			} else if ((rider.flags & 0x4) == 0 && rider.bumpCount <= 0) {
				if ((rider.controlFlags & 1) != 0) {
					if ((rider.flags & 0x800000) == 0) {
						rider.tiltBase = soundPlayer.playEffect(22);
					}

					spawnObject(35, 2, 1, 32, 90, (byte) 20);
					effects[effectCount - 1].flags |= 0x1900;
					effects[effectCount - 1].owner = rider;
					rider.flags |= 0x4;
					rider.lapStart = rider.lapLength;
				} else {
					if ((rider.flags & 0x800000) == 0) {
						rider.tiltBase = soundPlayer.playEffect(22);
					}

					spawnObject(35, 2, 1, 32, 90, (byte) 20);
					effects[effectCount - 1].flags |= 0x1900;
					effects[effectCount - 1].owner = rider;
					rider.flags |= 0x4;
				}
			}
		}

	}

	/**
	 * Masking clears the sign bit, so the result lies in 0..bound-1. A bound of 0 throws
	 * ArithmeticException.
	 */
	private int randomIndex(int bound) {
		return (random.nextInt() & Integer.MAX_VALUE) % bound;
	}

	/**
	 * Riders with controlFlags bit 1 clear look among the other objects, skipping bit-2 objects,
	 * riders flagged 0x40000 or 0x80, and those at the same absolute position. Returns -1 when
	 * none qualifies, including when objectCount is 0.
	 */
	private int findTarget(RiderState rider) {
		int[] values = new int[objectCount];
		int[] indexes = new int[objectCount];
		int index;
		if ((rider.controlFlags & 1) == 0) {
			int count = 0;
			for (index = 0; index < objectCount; ++index) {
				RiderState other = sprites[index];
				if (other != rider && (other.controlFlags & 2) == 0
						&& (other.flags & (0x40000 | 0x80)) == 0) {
					int otherPhase = other.phase;
					int diff = other.gearCount * levelWidth + otherPhase - (rider.phase + rider.gearCount
							* levelWidth);
					if (diff != 0) {
						values[count] = diff;
						indexes[count] = index;
						++count;
						break;
					}
				}
			}

			if (count == 1) {
				return indexes[0];
			} else if (count > 1) {
				ArraySorter.quickSort(values, indexes, 0, count - 1);
				return indexes[0];
			} else {
				return -1;
			}
		} else {
			// the player's rider sits at index 0
			RiderState leader = player.handler;
			if ((rider.flags & (0x40000 | 0x80)) != 0) {
				index = -1;
			} else {
				int riderPos = rider.phase + rider.gearCount * levelWidth;
				int leaderPhase = leader.phase;
				index = riderPos - (leader.gearCount * levelWidth + leaderPhase) != 0 ? 0 : -1;
			}

			return index;
		}
	}

	/**
	 * Registers the surface callback before the loop thread is created; the thread is not started
	 * here.
	 */
	private void initSurface() {
		this.surfaceHolder = this.getHolder();
		this.surfaceHolder.addCallback(this);
		GameActivity.gameThread = new GameLoopThread(this);
	}

	/**
	 * Removal swaps the last object into the freed index, so sprite order is not kept.
	 */
	private static void removeSprite(RiderState rider) {
		int index = 0;

		int i;
		for (i = 0; i < objectCount; ++i) {
			if (rider == sprites[i]) {
				index = i;
				break;
			}
		}

		sprites[index] = sprites[objectCount - 1];
		sprites[index].sprite = sprites[objectCount - 1].sprite;
		sprites[objectCount - 1] = null;
		--objectCount;
	}

	/**
	 * Slots flagged 0x80 in barrierY stay locked. barrierX[slot] must be at least 10, since it
	 * indexes enemyTable at barrierX - 10.
	 */
	private boolean isUnlocked(int slot) {
		return (barrierY[slot] & 0x80) == 0
				&& player.posX >= GameTables.enemyTable[barrierX[slot] - 10][6];
	}

	/**
	 * The save holds little-endian-agnostic ints read by readInt: version at 0, height 4, posX 8,
	 * posY 12, width 16, then samples and cacheFlags from byte 20. The 256-byte buffer leaves room
	 * for 59 more ints in all.
	 */
	private int loadSlot(int slot) {
		int result;
		try {
			if (saveSlots[slot] == null) {
				saveSlots[slot] = new ObjectState();
			}

			ObjectState state = saveSlots[slot];
			byte[] buffer = new byte[256];
			if (SpriteEngine.initFile("save_bs" + slot)) {
				SpriteEngine.loadFromFile(buffer, buffer.length);
				int version = SpriteEngine.readInt(buffer, 0);
				state.height = SpriteEngine.readInt(buffer, 0 + 4);
				state.posX = SpriteEngine.readInt(buffer, 0 + 4 + 4);
				state.posY = SpriteEngine.readInt(buffer, 0 + 4 + 4 + 4);
				state.width = SpriteEngine.readInt(buffer, 0 + 4 + 4 + 4 + 4);
				int offset = 0 + 4 + 4 + 4 + 4 + 4;

				int index;
				for (index = 0; index < player.samples.length; ++index) {
					state.samples[index] = SpriteEngine.readInt(buffer, offset);
					offset += 4;
				}

				for (index = 0; index < state.cacheFlags.length; ++index) {
					state.cacheFlags[index] = SpriteEngine.readInt(buffer, offset);
					offset += 4;
				}

				// A return of 0 means no usable save: the file is missing or reading threw.
				result = version;
			} else {
				result = 0;
			}
		} catch (Exception exc) {
			result = 0;
		}

		return result;
	}

	/**
	 * Scans from the newest object down, so the most recently added overlapping object is
	 * returned. Returns -1 for null or no hit.
	 */
	private static int findOverlap(RiderState rider) {
		if (rider != null) {
			for (int index = objectCount - 1; index >= 0; --index) {
				RiderState other = sprites[index];
				if (other != rider && (other.flags & (0x40000 | 0x800)) == 0
						&& (other.controlFlags & 2) == 0 && collides(rider, other)) {
					return index;
				}
			}

			return -1;
		} else {
			return -1;
		}
	}

	/**
	 * Byte 0 stores sound on or off, byte 3 the language flag, and byte 4 is 0 only when
	 * volumeLevel is 8.
	 */
	private void saveConfig() {
		SpriteEngine.initFile("cfg");
		if (soundEnabled) {
			configBytes[0] = 1;
		} else {
			configBytes[0] = 0;
		}

		configBytes[3] = (byte) displayConfig.isChinese;
		// Logs byte 4 before it is overwritten, so the value shown is the one from before this
		// save.
		Log.d("BikeStrike", "vol:" + configBytes[4]);
		if (volumeLevel == 8) {
			configBytes[4] = 0;
		} else {
			configBytes[4] = 1;
		}

		SpriteEngine.saveToFile(configBytes, configBytes.length);
	}

	private void buildMainMenu() {
		this.finished2 = false;
		TouchArea area = new TouchArea();
		input.reset();
		// Centring an 800x480 layout on an 800x480 screen gives 0; SpriteRenderer offsets still
		// shift every area.
		this.offsetX = (800 - 800) / 2;
		this.offsetY = (480 - 480) / 2;
		int offsetX = this.offsetX;
		int offsetY = this.offsetY;
		area.clear();
		area.flags = Integer.MIN_VALUE;
		area.id = 7;
		area.x = SpriteRenderer.offsetX + offsetX + 335;
		area.y = SpriteRenderer.offsetY + offsetY + 150;
		area.width = 162;
		area.height = 45;
		input.addSprite(area);
		area.clear();
		area.flags = Integer.MIN_VALUE;
		area.id = 8;
		area.x = SpriteRenderer.offsetX + offsetX + 335;
		// Buttons 45 high are spaced 55 apart, leaving 10 px between them.
		area.y = SpriteRenderer.offsetY + offsetY + 150 + 55;
		area.width = 162;
		area.height = 45;
		input.addSprite(area);
		area.clear();
		area.flags = Integer.MIN_VALUE;
		area.id = 9;
		area.x = SpriteRenderer.offsetX + offsetX + 335;
		area.y = SpriteRenderer.offsetY + offsetY + 150 + 110;
		area.width = 162;
		area.height = 45;
		input.addSprite(area);
		area.clear();
		area.flags = Integer.MIN_VALUE;
		area.id = 10;
		area.x = SpriteRenderer.offsetX + offsetX + 335;
		area.y = SpriteRenderer.offsetY + offsetY + 150 + 165;
		area.width = 162;
		area.height = 45;
		input.addSprite(area);
		area.clear();
		area.flags = Integer.MIN_VALUE;
		area.id = 16;
		area.x = SpriteRenderer.offsetX + offsetX + 10;
		// The back button sits 5 px above the bottom edge, at y 375.
		area.y = SpriteRenderer.offsetY + offsetY + 480 - 100 - 5;
		area.width = 93;
		area.height = 100;
		input.addSprite(area);
	}

	private static void drawDialog(int variant) {
		// The alpha goes back to 255 after dimming so the panels draw opaque.
		SpriteRenderer.setAlpha(200);
		fillScreenBlack();
		SpriteRenderer.setAlpha(255);
		DecodedImage panel = SpriteCache.getImage(32);
		// The source skips the panel's top 91 rows before centring on the 800x480 screen.
		painter.drawSpriteCell(panel, 0, 91, panel.getWidth(), panel.getHeight() - 91,
				(800 - (panel.getWidth() + 12)) / 2,
				(480 - (panel.getHeight() - 91)) / 2);
		DecodedImage image = SpriteCache.getImage(variant + 22);
		painter.drawSpriteCell(image, 0, 0, image.getWidth(), image.getHeight(),
				(800 - image.getWidth()) / 2, (480 - image.getHeight()) / 2);
	}

	private void buildPauseMenu() {
		this.finished2 = false;
		TouchArea area = new TouchArea();
		input.reset();
		this.offsetX = (800 - 800) / 2;
		this.offsetY = (480 - 480) / 2;
		int offsetX = this.offsetX;
		int offsetY = this.offsetY;
		area.clear();
		area.flags = Integer.MIN_VALUE;
		area.id = 33;
		area.x = SpriteRenderer.offsetX + offsetX + 0;
		area.y = SpriteRenderer.offsetY + offsetY + 0;
		area.width = 800;
		area.height = 380;
		input.addSprite(area);
		area.clear();
		area.flags = Integer.MIN_VALUE;
		area.id = 10;
		area.x = SpriteRenderer.offsetX + offsetX + 10;
		area.y = SpriteRenderer.offsetY + offsetY + 480 - 100 - 5;
		area.width = 93;
		area.height = 100;
		input.addSprite(area);
	}

	private void setFadeTimer(int fadeTimer) {
		this.fadeTimer = fadeTimer;
	}

	private void buildOptionsMenu() {
		this.finished2 = false;
		TouchArea area = new TouchArea();
		input.reset();
		this.offsetX = (800 - 800) / 2;
		this.offsetY = (480 - 480) / 2;
		int offsetX = this.offsetX;
		int offsetY = this.offsetY;
		area.clear();
		area.flags = Integer.MIN_VALUE;
		area.id = 7;
		area.x = SpriteRenderer.offsetX + offsetX + 80;
		area.y = SpriteRenderer.offsetY + offsetY + 480 - 415;
		area.width = 160;
		area.height = 405;
		input.addSprite(area);
		area.clear();
		area.flags = Integer.MIN_VALUE;
		area.id = 8;
		// Three columns 160 wide, 240 apart, start at x 80, 320 and 560.
		area.x = SpriteRenderer.offsetX + offsetX + 80 + 240;
		area.y = SpriteRenderer.offsetY + offsetY + 480 - 415;
		area.width = 160;
		area.height = 405;
		input.addSprite(area);
		area.clear();
		area.flags = Integer.MIN_VALUE;
		area.id = 9;
		area.x = SpriteRenderer.offsetX + offsetX + 80 + 480;
		area.y = SpriteRenderer.offsetY + offsetY + 480 - 415;
		area.width = 160;
		area.height = 405;
		input.addSprite(area);
		area.clear();
		area.flags = Integer.MIN_VALUE;
		area.id = 10;
		area.x = SpriteRenderer.offsetX + offsetX + 10;
		area.y = SpriteRenderer.offsetY + offsetY + 480 - 100 - 5;
		area.width = 93;
		area.height = 100;
		input.addSprite(area);
	}
}
