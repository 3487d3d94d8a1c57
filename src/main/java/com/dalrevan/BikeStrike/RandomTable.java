package com.dalrevan.BikeStrike;

/**
 * SplashScreen only creates one; nothing reads it.
 */
final class RandomTable {
}
