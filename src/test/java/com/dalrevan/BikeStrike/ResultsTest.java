/*
 * Plays races to their results and checks what follows: best times, career unlocks, the ending,
 * and the shared score. The helpers chain taps and waits on countdown and the screens' state
 * fields. finishRace ends a race by setting the player's finish flag instead of riding the course.
 * Restarts through controller.pause().stop().destroy() and GameDriver.start() check which values
 * survive in storage.
 */
package com.dalrevan.BikeStrike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** After a race: results, best times, career progress, the ending and the score sent. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultsTest {
	/** Rides the started race for some frames, then ends it as the finish line does, to the results. */
	private static void finishRace(GameDriver game, int frames) {
		assertTrue(game.runUntil(() -> GameActivity.countdown == 50 && game.view.raceState == 20, 400));
		game.frames(frames);
		// Flag 0x10000 on the player's rider ends the race as the finish line would.
		game.view.player.rider.flags |= 0x10000;
		assertTrue(game.runUntil(() -> GameActivity.countdown == 65 && game.view.resultsState == 40, 400));
	}

	/** Title, Free Race, the first bike, level 1 picked on the level select, raced to the results. */
	private static void freeRace(GameDriver game, int frames) {
		// buttonIds[1] is Free Race, slot 7 picks the first bike, and tap(400, 200) picks level 1.
		game.tapSlot(game.view.buttonIds[1]);
		assertTrue(game.runUntil(() -> GameActivity.countdown == 30 && game.view.modeSelectState == 10, 200));
		game.tapSlot(7);
		assertTrue(game.runUntil(() -> GameActivity.countdown == 40 && game.view.stageMenuState == 10, 200));
		game.tap(400, 200);
		finishRace(game, frames);
	}

	/** Title, Career, the first bike, to the lobby. */
	private static GameDriver toLobby() throws Exception {
		GameDriver game = GameDriver.start().toTitle();
		game.tapSlot(game.view.buttonIds[0]);
		assertTrue(game.runUntil(() -> GameActivity.countdown == 30 && game.view.modeSelectState == 10, 200));
		game.tapSlot(7);
		assertTrue(game.runUntil(() -> GameActivity.countdown == 100 && game.view.lobbyState == 10, 200));
		return game;
	}

	/** The lobby's Race button, confirmed, raced to the results, and OK. */
	private static void careerRace(GameDriver game) {
		// buttonIds[4] is the lobby's Race button. Slot 7 confirms once the dialog has slid fully
		// in (dialogOffset 0).
		game.tapSlot(game.view.buttonIds[4]);
		assertTrue(game.runUntil(() -> game.view.lobbyState == 60 && game.view.dialogOffset == 0, 200));
		game.tapSlot(7);
		finishRace(game, 10);
		// Slot 10 is OK on the results.
		game.tapSlot(10);
		assertTrue(game.runUntil(() -> GameActivity.countdown != 65, 100));
	}

	@Test
	public void finishedRaceShowsItsTimeAndBestTimeKeepsTheBetterAcrossARestart() throws Exception {
		GameDriver game = GameDriver.start().toTitle();
		// Rides of 60, 20 and 40 frames. The best time should come from the 20-frame ride, which
		// the bounds below place between 20 and 40.
		int[] ridden = {60, 20, 40};
		int[][] timeShown = new int[3][];
		for (int race = 0; race < 3; race++) {
			freeRace(game, ridden[race]);
			game.save("results" + race);
			// The time row of the results panel.
			timeShown[race] = new int[182 * 24];
			// Copies the 182 by 24 strip at (578, 170) into the array with stride 182.
			game.screen.getPixels(timeShown[race], 0, 182, 578, 170, 182, 24);
			game.tapSlot(10);
			// A free race returns to the title.
			assertTrue(game.runUntil(() -> GameActivity.countdown == 10, 100));
		}
		assertFalse(java.util.Arrays.equals(timeShown[0], timeShown[1]));
		int best = GameActivity.bestTimes[0];
		assertTrue(best > 20 && best < 40);

		// The fresh start must read back the same bestTimes[0].
		game.controller.pause().stop().destroy();
		GameDriver.start();
		assertEquals(best, GameActivity.bestTimes[0]);
	}

	@Test
	public void finishingACareerLevelOpensTheNextForGood() throws Exception {
		GameDriver game = toLobby();
		careerRace(game);
		assertEquals(100, GameActivity.countdown);
		// After the first career level, levelIndex is 1 and unlockedLevels is 2. The second value
		// survives a restart.
		assertEquals(1, GameActivity.levelIndex);
		assertEquals(2, GameActivity.unlockedLevels);

		game.controller.pause().stop().destroy();
		GameDriver.start();
		assertEquals(2, GameActivity.unlockedLevels);
	}

	@Test
	public void theLastLevelLeadsToTheEndingAndThenTheTitle() throws Exception {
		GameDriver game = toLobby();
		// As a career loaded at its last level.
		GameActivity.levelIndex = 8;
		careerRace(game);
		// Countdown 75 with introState 50 is the ending. Slot 10 leaves it for the title.
		assertTrue(game.runUntil(() -> GameActivity.countdown == 75 && game.view.introState == 50, 200));
		game.tapSlot(10);
		assertTrue(game.runUntil(() -> GameActivity.countdown == 10, 50));
	}

	@Test
	public void theScoreSubmittedIsTheRacesAndItsFeedGrantsTheBonusOnce() throws Exception {
		GameDriver game = GameDriver.start().toTitle();
		freeRace(game, 10);
		// bannerPos[0] holds the score that the feed text must show.
		int score = game.view.bannerPos[0];
		for (int submit = 0; submit < 2; submit++) {
			game.tapSlot(9);
			game.frame();
			shadowOf(Looper.getMainLooper()).idle();
			// The started intent carries the feed intent in EXTRA_INTENT. Its EXTRA_TEXT starts
			// with the score and the level.
			Intent feed = shadowOf(game.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
			assertTrue(feed.getStringExtra(Intent.EXTRA_TEXT).startsWith("I scored " + score + " on level 1."));
			// Both passes see 20000 in posX and 1 in record 212, so a second submit does not grant
			// again.
			game.frames(40);
			// The published feed grants 20000 once: record 212 then holds it.
			assertEquals(20000, game.view.player.posX);
			assertEquals(1, game.view.scoreStore.getRecordValue(212));
		}
	}
}
