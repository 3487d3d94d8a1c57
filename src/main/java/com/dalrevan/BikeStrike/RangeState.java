/*
 * Plain data holder; currentIndex starts at -1 and size at 0.
 */
package com.dalrevan.BikeStrike;

final class RangeState {
	int startIndex;
	int count;
	int[] items;
	int currentIndex = -1;
	int size = 0;
}
