/*
 * Holds one track object's state and places it each frame. updateRider applies a pending reward,
 * the course curve, the lap-finish bit and the hop. It then projects the track position onto the
 * road using GameActivity's per-row scale (amplitudeTable), centre (baseX) and shift (blueChannel)
 * tables, through the static roadRow, roadCentre and inView helpers. updatePhysics and applyDrag
 * change speed and move the object through advanceDistance, which keeps phase within one lap. The
 * camera globals must hold this frame's values before updateRider runs.
 */
package com.dalrevan.BikeStrike;

import com.peldavex.SoundPlayer;
import com.peldavex.SpriteRenderer;

/**
 * One object on the track: the player's rider, a computer rider, a skill projectile or follower, or
 * a map item. Its track position is phase within a lap plus laps whole laps of
 * GameActivity.levelWidth, its position across the road is lateral, and updateRider works out where it
 * stands on the screen (screenX and screenY are the screen x and y of the point where it
 * touches the road).
 */
final class RiderState {
	/** Effect frame of each item tier 1 to 6, at tier - 1. */
	static int[] frameIndexes = {0, 1, 2, 3, 4, 5};
	/** Depth units of the track that put row 108 of the road, where the camera rider stands, ahead of the eye. */
	static final int VIEW_DEPTH = 100;
	/** Screen y of road row 0; the 180 rows fill the bottom of the 480-high screen. */
	static final int ROAD_TOP = 480 - 180;
	/** The road's edges lie this far either side of its middle, in lateral units. */
	static final int ROAD_HALF_WIDTH = 100;
	/** What a hop's upward speed (bumpTimer below 0) loses each frame. */
	static final int GRAVITY = 2;

	ScriptState sprite, shadowSprite;
	/** The rider a follower chases (may be null) and the rider that cast the object. */
	RiderState parentRider, ownerRider;
	/** Where an arriving item puts its reward: the skill (type) and its charges (amount). */
	Pickup reward = new Pickup();

	// Track and screen position.
	int phase, laps, lateral;
	int aimLeft, aimRight, aimDistance;
	// Collision box around (lateral, phase), from the sprite size.
	int boxLeft, boxTop, boxRight, boxBottom;
	/** Curve bits of the course section under the rider (courseTable[section][0]). */
	int curve;
	/** hopHeight is the height of a hop above the road, 0 or less. */
	int screenX, screenY, hopHeight;
	/** Effects that follow the rider sit this percentage of its height below screenY: -50 is its middle. */
	int anchorPercent = -50;
	/** Bit 1: the object is out of sight, behind the bottom of the road or past the horizon. */
	int status;
	// Speed and steering.
	int speed, speedStep, maxSpeed, boostLimit, boostAmount, speedBoost;
	int lean, maxLean, upgradeId;
	int wheelSpeed, wheelAngle;
	// Timers and counters.
	int bumpTimer, bumpCount, bounceTimer, fallTimer, resetTimer, crashTimer, glideTimer;
	int pedalTimer, pedalCount, rollCount, autoRide, lastTilt, lifetime, jumpCount;
	int recoveryTimer, maxStamina, tiltBase, skillCharges, ridingTime, distanceTravelled;
	// State: flags and controlFlags hold the bits the race code names; kind is the type of a
	// child object or map item.
	int flags, controlFlags, modeFlags, kind, skill, stamina, rideStart, rangeBase, power;
	// Unit data that loadLevel sets.
	int unitType, state, actionActive, mp, maxMp, resistance, resistanceStep;
	int bulletType, bulletGain, bulletPenalty, aiTick, aiStep;

	/**
	 * Riders draw through their scripts and read the tables' statics, so nothing is kept here.
	 */
	static void init(SpriteRenderer renderer, SpriteCache cache, GameTables gameTables, SoundPlayer player) {
	}

	/**
	 * A rider's own step before its script runs: an arrived item becomes its skill, the course
	 * section sets the curve, one lap (the course) finishes it (0x10000), a hop rises and lands,
	 * and a knocked-out rider's stamina starts to come back. Then the object is placed on the
	 * screen from the camera the race set with setShift last frame (GameActivity.cameraPhase,
	 * cameraShift): its distance ahead picks the road row whose scale in amplitudeTable matches that
	 * depth, and the row's centre, scale and camera shift give x.
	 */
	void updateRider() {
		// A reward is used only once: zeroing amount stops it being applied again next frame, and
		// a reward with amount 0 or less never replaces skill.
		if (reward.amount > 0) {
			skill = reward.type;
			skillCharges = reward.amount;
			reward.amount = 0;
		}
		// Any of controlFlags bits 2, 4, 8 or 16 (mask 30) skips the rider's own step; only the
		// screen placement below still runs.
		if ((controlFlags & 30) == 0) {
			int[][] course = GameTables.courseTable;
			// Each course section spans baseSpeed track units, so baseSpeed 200 and phase 650 give
			// section 3. A baseSpeed of 0 or less falls back to section 0.
			int section = GameActivity.baseSpeed > 0 ? phase / GameActivity.baseSpeed : 0;
			curve = course != null && section < course.length ? course[section][0] : 0;
			// 0x10000 is set on every step once laps reaches 1, and never while levelWidth is 0 or
			// less.
			if (GameActivity.levelWidth > 0 && laps >= 1) {
				flags |= 0x10000;
			}
			hop();
			if (lifetime > 0) {
				lifetime--;
			}
			if (stamina <= 0 && maxStamina > 0 && recoveryTimer <= 0) {
				// Starts the recovery countdown, at least 1 frame even if durations[5] is 0 or
				// less, and only when no countdown is already running.
				recoveryTimer = Math.max(GameTables.durations[5], 1);
			}
		}
		int[] scales = GameActivity.amplitudeTable;
		// Row 108's scale is the divisor in roadRow and inView, so placement waits for a positive
		// value there; until then, screenX, screenY and status keep last frame's values.
		if (scales[108] <= 0) {
			return;
		}
		int ahead = phase - GameActivity.cameraPhase;
		int lap = GameActivity.levelWidth;
		if (lap > 0) {
			// Takes the nearest copy of the object across the lap: with lap 1000, ahead 900
			// becomes -100 (just behind) and -700 becomes 300, since Java's % keeps the sign.
			ahead %= lap;
			if (ahead > lap / 2) {
				ahead -= lap;
			} else if (ahead < -lap / 2) {
				ahead += lap;
			}
		}
		int row = roadRow(ahead);
		status = inView(ahead) ? status & ~1 : status | 1;
		// lateral is scaled by the row's scale in 256ths: lateral 100 on a row with scale 128 sits
		// 50 pixels right of the road's centre.
		screenX = roadCentre(row) + (lateral * scales[row] >> 8);
		screenY = ROAD_TOP + row + hopHeight;
	}

	/**
	 * A hit or a bonus throws the rider up (bumpTimer below 0); it climbs by bumpTimer each frame,
	 * falls back and lands: then the in-the-air bit 0x40000 and the bounce latch 0x800 clear, and
	 * once it is no longer stunned (0x2) the hit and bump poses (39, 53, 54) give way to riding.
	 */
	private void hop() {
		if (bumpTimer < 0 || hopHeight < 0) {
			hopHeight += bumpTimer;
			// Example: bumpTimer -6 lifts by 6, 4 and 2, pauses, then drops by 2, 4 and 6, landing
			// on the seventh frame after peaking at 12.
			bumpTimer += GRAVITY;
			if (hopHeight >= 0) {
				hopHeight = 0;
				bumpTimer = 0;
				flags &= ~(0x40000 | 0x800);
			}
		}
		// Checked every frame, not only on landing, so a stunned rider keeps its hit pose until
		// bit 0x2 clears.
		if (hopHeight == 0 && (flags & 0x802) == 0 && sprite != null
				&& (sprite.pose == 39 || sprite.pose == 53 || sprite.pose == 54)) {
			sprite.pose = 0;
		}
	}

	/** The road row ahead track units in front of the camera rider: the nearest row at least that far away. */
	static int roadRow(int ahead) {
		int[] scales = GameActivity.amplitudeTable;
		// The depth of a row is VIEW_DEPTH * 256 / its scale; row 108 stands VIEW_DEPTH * 256 /
		// scales[108] from the eye.
		int depth = (VIEW_DEPTH << 8) / scales[108] + ahead;
		// Scans from row 179 toward the horizon. Rows with a scale of 0 or less are passed over
		// before any division, and row 0 is returned if no row is far enough.
		int row = 179;
		while (row > 0 && (scales[row] <= 0 || (VIEW_DEPTH << 8) / scales[row] < depth)) {
			row--;
		}
		return row;
	}

	/** Screen x of the road's middle on a row, with the camera's sideways shift. */
	static int roadCentre(int row) {
		return GameActivity.baseX[row] + (GameActivity.cameraShift * GameActivity.blueChannel[row] >> 8);
	}

	/** Whether ahead lies between the bottom row of the road and its horizon row. */
	static boolean inView(int ahead) {
		int[] scales = GameActivity.amplitudeTable;
		int depth = (VIEW_DEPTH << 8) / scales[108] + ahead;
		return depth >= (VIEW_DEPTH << 8) / scales[179] && depth <= (VIEW_DEPTH << 8) / scales[0];
	}

	/** Speeds up by speedStep to maxSpeed (a boost above it holds while flag 8 lasts) and moves on. */
	void updatePhysics() {
		if (speed < maxSpeed) {
			// Speeds up by at least 1 per frame even when speedStep is 0 or negative, and never
			// passes maxSpeed.
			speed += Math.max(speedStep, 1);
			if (speed > maxSpeed) {
				speed = maxSpeed;
			}
		} else if (speed > maxSpeed && (flags & 8) == 0) {
			speed--;
		}
		advanceDistance(speed);
	}

	/** Slows down by speedStep, not below 0, and moves on. */
	void applyDrag() {
		speed -= Math.max(speedStep, 1);
		if (speed < 0) {
			speed = 0;
		}
		advanceDistance(speed);
	}

	/** Steers right by amount, not past the road's edge. */
	void addLean(int amount) {
		lateral = Math.min(lateral + amount, ROAD_HALF_WIDTH);
	}

	/** Steers left by amount, not past the road's edge. */
	void subtractLean(int amount) {
		lateral = Math.max(lateral - amount, -ROAD_HALF_WIDTH);
	}

	/** Moves along the track; phase stays within one lap and the whole laps are counted in laps. */
	void advanceDistance(int distance) {
		phase += distance;
		int lap = GameActivity.levelWidth;
		if (lap > 0) {
			// Loops rather than subtracting once, so a step longer than a lap still counts every
			// lap: with lap 1000, phase 900 plus 2300 ends at phase 200 with laps up by 3.
			while (phase >= lap) {
				phase -= lap;
				laps++;
			}
			// Moving back past 0 wraps phase to the end of the lap and takes one off laps, which
			// can go below 0.
			while (phase < 0) {
				phase += lap;
				laps--;
			}
		}
	}

	/** Picks the animation set of the sprite. */
	void setAnimation(int animation) {
		sprite.animationSet = animation;
	}

	/** Places the object: x across the track, y along it. */
	void setPosition(int x, int y) {
		lateral = x;
		phase = y;
	}

	/** Height of the current animation frame. */
	int getHeight() {
		return sprite != null ? sprite.height : 0;
	}
}
