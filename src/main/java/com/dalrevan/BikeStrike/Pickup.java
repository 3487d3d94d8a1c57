/*
 * A mutable pair that is reused: RiderState.updateRider copies it into skill and skillCharges,
 * then zeroes amount.
 */
package com.dalrevan.BikeStrike;

/**
 * A reward an item carries to a rider on arrival: its amount and kind.
 */
final class Pickup {
	int amount;
	int type;
}
