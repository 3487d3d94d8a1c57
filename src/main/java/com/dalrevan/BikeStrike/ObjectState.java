package com.dalrevan.BikeStrike;

/**
 * Each object carries fixed-size arrays: nine samples and five cache flags.
 */
final class ObjectState {
	int posX;
	int posY;
	int width;
	int height;
	int[] samples = new int[9];
	int[] cacheFlags = new int[5];
	RiderState handler;
}
