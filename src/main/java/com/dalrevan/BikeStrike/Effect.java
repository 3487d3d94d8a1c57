/*
 * Plain mutable record with no methods: every field starts at 0 or null, and spawnObject and
 * updateEffects read and write the fields directly.
 */
package com.dalrevan.BikeStrike;

/**
 * One entry of GameActivity.effects: a short animation that spawnObject starts and updateEffects
 * advances. The type sits in the low nibble of flags; 0x100 makes it follow target.
 */
final class Effect {
	ScriptState state;
	RiderState target;
	int flags;
	int life;
	int x, y;
	int velX, velY;
	int targetX, targetY;
	int delay;
	int fallSpeed, fallOffset;
	/** Position in hundredths of a pixel, for type 6. */
	int fixedX, fixedY;
	int rewardAmount, rewardType;
	int spawnX, spawnY;
	int alpha;
	int timer, age;
	int kind, frame, value;
}
