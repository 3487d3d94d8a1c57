/*
 * Sorts a key array in place with a Hoare-partition quicksort, swapping a parallel payload array
 * in step so each payload value stays paired with its key; it also holds a shared static frame
 * counter.
 */
package com.dalrevan.BikeStrike;

final class ArraySorter {
	/**
	 * Frames drawn, counted by drawFrame; read for blinking.
	 */
	static int framesDrawn;

	/**
	 * Sorts keys[lo..hi], both ends included, in ascending order and moves payload[i] along with
	 * keys[i], so payload[lo] ends up beside the smallest key.
	 */
	static void quickSort(int[] keys, int[] payload, int lo, int hi) {
		if (lo >= hi) {
			return;
		}
		// The middle key is the pivot; the unsigned shift keeps the midpoint correct even if lo +
		// hi overflows int.
		int pivot = keys[(lo + hi) >>> 1];
		int i = lo;
		int j = hi;
		while (i <= j) {
			while (keys[i] < pivot) {
				i++;
			}
			while (keys[j] > pivot) {
				j--;
			}
			if (i <= j) {
				int key = keys[i];
				keys[i] = keys[j];
				keys[j] = key;
				int item = payload[i];
				payload[i] = payload[j];
				payload[j] = item;
				i++;
				j--;
			}
		}
		quickSort(keys, payload, lo, j);
		quickSort(keys, payload, i, hi);
	}
}
