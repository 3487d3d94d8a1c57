/*
 * Plain per-player data holder; rider ties the record to its RiderState on the track.
 */
package com.dalrevan.BikeStrike;

/**
 * Each object carries fixed-size arrays: nine stage times and five owned item ids.
 */
final class PlayerRecord {
	int posX;
	int equippedItem;
	int bikeType;
	int savedLevel;
	int[] stageTimes = new int[9];
	int[] ownedItems = new int[5];
	RiderState rider;
}
