package com.dalrevan.BikeStrike;

import com.peldavex.SoundPlayer;
import com.peldavex.SpriteRenderer;

/**
 * One object on the track: the player's rider, a computer rider, a skill projectile or follower, or
 * a map item. Its track position is phase within a lap plus gearCount laps of
 * GameActivity.levelWidth, its lateral position is tiltAngle, and updateRider works out where it
 * stands on the screen (targetHeight is the screen x, renderX the screen y).
 */
final class RiderState {
	static SpriteRenderer painter;
	static SpriteCache images;
	static GameTables tables;
	static SoundPlayer sounds;
	/** Effect frame of each item tier 1 to 6, at tier - 1. */
	static int[] frameIndexes = {0, 1, 2, 3, 4, 5};
	/** Depth units of the track that put row 108 of the road, where the camera rider stands, ahead of the eye. */
	static final int VIEW_DEPTH = 100;
	/** Screen y of road row 0; the 180 rows fill the bottom of the 480-high screen. */
	static final int ROAD_TOP = 480 - 180;

	ScriptState sprite, shadowSprite;
	/** The rider a follower chases (may be null) and the rider that cast the object. */
	RiderState parentRider, ownerRider;
	/** Where an arriving item puts its reward. */
	Pickup reward = new Pickup();

	// Track and screen position.
	int phase, gearCount, tiltAngle;
	int posX, posY, heading;
	int sceneX, trackOffset, tiltTime, tiltSpeed;
	int laneOffset;
	int targetHeight, renderX, renderY;
	int anchorPercent, status;
	// Speed and steering.
	int speed, speedStep, maxSpeed, boostLimit, boostAmount, speedBoost;
	int lean, maxLean, leanSpeed;
	int weight, weightBonus, wheelSpeed, wheelAngle;
	// Timers and counters.
	int bumpTimer, bumpCount, bounceTimer, fallTimer, resetTimer, crashTimer, glideTimer;
	int pedalTimer, pedalCount, rollCount, autoRide, lastTilt, lifetime, jumpCount;
	int idleOffset, lapLength, tiltBase, frameStep, ridingTime, distanceTravelled;
	// State: flags and controlFlags hold the bits the race code names; targetX is the kind of a
	// child object or map item, ridingLevel the skill, lapStart the stamina.
	int flags, controlFlags, modeFlags, targetX, ridingLevel, lapStart, rideStart, rangeBase, power;
	// Unit data that loadLevel sets.
	int unitType, state, actionActive, mp, maxMp, jumpHeight, resistance, resistanceStep;
	int bulletType, bulletGain, bulletPenalty, aiTick, aiParam, aiStep;

	static void init(SpriteRenderer renderer, SpriteCache cache, GameTables gameTables, SoundPlayer player) {
		painter = renderer;
		images = cache;
		tables = gameTables;
		sounds = player;
	}

	/**
	 * Places the object on the screen from the camera the race set with setShift last frame
	 * (GameActivity.fpsStart, fpsFrames): its distance ahead picks the road row whose scale in
	 * amplitudeTable matches that depth, and the row's centre, scale and camera shift give x.
	 */
	void updateRider() {
		int[] scales = GameActivity.amplitudeTable;
		if (scales[108] <= 0) {
			return;
		}
		int ahead = phase - GameActivity.fpsStart;
		int lap = GameActivity.levelWidth;
		if (lap > 0) {
			ahead %= lap;
			if (ahead > lap / 2) {
				ahead -= lap;
			} else if (ahead < -lap / 2) {
				ahead += lap;
			}
		}
		// The depth of a row is VIEW_DEPTH * 256 / its scale; the object stands on the nearest row
		// that is at least ahead further away than row 108.
		int depth = (VIEW_DEPTH << 8) / scales[108] + ahead;
		int row = 179;
		while (row > 0 && (scales[row] <= 0 || (VIEW_DEPTH << 8) / scales[row] < depth)) {
			row--;
		}
		targetHeight = GameActivity.baseX[row] + (tiltAngle * scales[row] >> 8)
				+ (GameActivity.fpsFrames * GameActivity.blueChannel[row] >> 8);
		renderX = ROAD_TOP + row + renderY;
	}

	/** Speeds up by speedStep to maxSpeed (a boost above it holds while flag 8 lasts) and moves on. */
	void updatePhysics() {
		if (speed < maxSpeed) {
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

	void addLean(int amount) {
		tiltAngle += amount;
	}

	void subtractLean(int amount) {
		tiltAngle -= amount;
	}

	/** Moves along the track; phase stays within one lap and the whole laps go to gearCount. */
	void advanceDistance(int distance) {
		phase += distance;
		int lap = GameActivity.levelWidth;
		if (lap > 0) {
			while (phase >= lap) {
				phase -= lap;
				gearCount++;
			}
			while (phase < 0) {
				phase += lap;
				gearCount--;
			}
		}
	}

	/** Picks the animation set of the sprite. */
	void setAngle(int animation) {
		sprite.posX = animation;
	}

	/** Places the object: x across the track, y along it. */
	void setState(int x, int y) {
		tiltAngle = x;
		phase = y;
	}

	/** Height of the current animation frame. */
	int getHeight() {
		return sprite != null ? sprite.paramF : 0;
	}
}
