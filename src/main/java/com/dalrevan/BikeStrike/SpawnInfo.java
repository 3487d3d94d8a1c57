package com.dalrevan.BikeStrike;

/**
 * One title-screen background item of GameActivity.titleObjects: spawnEffect fills it, and the title
 * update grows speedFactor by alpha until it passes 180.
 */
final class SpawnInfo {
	float speedFactor;
	float alpha;
	int sideOffset;
	int frameCount;
	int kind;
}
