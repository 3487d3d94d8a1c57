/*
 * Float row and speed let an item move by a fraction of a row each frame.
 */
package com.dalrevan.BikeStrike;

/**
 * One title-screen background item of GameActivity.titleObjects: spawnEffect fills it, and the title
 * update grows row by speed until it passes 180.
 */
final class SpawnInfo {
	float row;
	float speed;
	int sideOffset;
	int side;
	int kind;
}
