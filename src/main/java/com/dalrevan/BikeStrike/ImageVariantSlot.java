/*
 * Four parallel arrays share one index per variant: images[i] was made with the tint keyR[i],
 * keyG[i], keyB[i] and flags[i].
 */
package com.dalrevan.BikeStrike;

import com.peldavex.DecodedImage;

/**
 * Recoloured variants of one SpriteCache image, each keyed by the tint it was made with. count
 * stops at 3, the variants looked up; a fourth tint is still written at index 3 before its load,
 * so the arrays hold 4.
 */
final class ImageVariantSlot {
	byte count;
	DecodedImage[] images = new DecodedImage[4];
	int[] keyR = new int[4];
	int[] keyG = new int[4];
	int[] keyB = new int[4];
	int[] flags = new int[4];
}
