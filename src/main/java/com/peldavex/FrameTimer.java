/*
 * Static frame clock. tick() reads wall time into now and counts a tick once more than interval ms
 * have passed since the last accepted tick. setTickInterval sets that interval to 47 ms.
 * startTimer opens a 1500 ms window from the last sampled now, and updateTimer reports whether the
 * window is still open, so tick must run before both to keep now current.
 */
package com.peldavex;

public final class FrameTimer {
	public static boolean changed = false;
	static boolean timerActive = false;
	public static long now = 0L;
	public static long lastTick = 0L;
	static long interval = 1L;
	static long duration = 0L;
	static long startTime = 0L;
	static long lastUpdate = 0L;
	public static int tickCount = 0;

	public FrameTimer() {
		super();
	}

	public static void reset() {
		FrameTimer.lastTick = 0L;
		FrameTimer.now = 0L;
		FrameTimer.changed = false;
		FrameTimer.changed = false;
		FrameTimer.timerActive = false;
		FrameTimer.now = 0L;
		FrameTimer.lastTick = 0L;
		FrameTimer.interval = 1L;
		FrameTimer.duration = 0L;
		FrameTimer.startTime = 0L;
		FrameTimer.lastUpdate = 0L;
		FrameTimer.tickCount = 0;
	}

	public static void setTickInterval() {
		FrameTimer.interval = 47L;
	}

	/**
	 * The comparison is strict, so with interval 47 two accepted ticks are at least 48 ms apart.
	 * The changed flag is set here and never cleared in this class.
	 */
	public static void tick() {
		FrameTimer.now = System.currentTimeMillis();
		if (FrameTimer.now - FrameTimer.lastTick > FrameTimer.interval) {
			++FrameTimer.tickCount;
			FrameTimer.lastTick = FrameTimer.now;
			FrameTimer.changed = true;
		}
	}

	public static void startTimer() {
		FrameTimer.timerActive = true;
		FrameTimer.lastUpdate = FrameTimer.startTime = FrameTimer.now;
		FrameTimer.duration = 1500L;
	}

	/**
	 * Returns true while the window runs and clears all timer state once it has ended. lastUpdate
	 * takes now only after the check, so expiry shows one call late. Example: start at 1000; a
	 * call at now 2500 stores lastUpdate 2500 and returns true; the next call sees 2500-1000 >=
	 * 1500 and returns false.
	 */
	public static boolean updateTimer() {
		if (FrameTimer.duration == 0L) {
			FrameTimer.timerActive = false;
			return false;
		}
		if (!FrameTimer.timerActive) {
			FrameTimer.duration = 0L;
			return false;
		}
		if (FrameTimer.lastUpdate - FrameTimer.startTime >= FrameTimer.duration) {
			FrameTimer.timerActive = false;
			FrameTimer.duration = 0L;
			FrameTimer.startTime = 0L;
			FrameTimer.lastUpdate = 0L;
			return false;
		}
		FrameTimer.lastUpdate = FrameTimer.now;
		return true;
	}

	public static long getNow() {
		return FrameTimer.now;
	}
}
