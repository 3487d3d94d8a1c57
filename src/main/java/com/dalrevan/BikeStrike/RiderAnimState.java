package com.dalrevan.BikeStrike;

/**
 * Element type of GameResources.riderStates, which is allocated and never read.
 */
final class RiderAnimState {
}
