/*
 * Checks the title's Load button in demo mode: the purchase dialog, the store's answer, and what
 * each answer leaves behind. startDemo turns demo mode on between GameDriver.start and toTitle.
 * buy taps through the dialog and waits on its buyState. Each test then reads the tip shown, the
 * title menu state, demoMode and record 301 in scoreStore.
 */
package com.dalrevan.BikeStrike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import net.robotmedia.billing.a_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The demo's purchase of item 301, the full game, from the title's Load button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurchaseTest {
	/** A demo start (nothing in the build sets demoMode; the demo build would), to the title. */
	private static GameDriver startDemo() throws Exception {
		GameDriver game = GameDriver.start();
		// Set after start but before toTitle, so the title is reached in demo mode.
		GameActivity.demoMode = true;
		return game.toTitle();
	}

	/** Load opens the purchase dialog; Yes asks the store, and the dialog waits for its answer. */
	private static void buy(GameDriver game) {
		// buttonIds[2] gives the slot of the title's Load button.
		game.tapSlot(game.view.buttonIds[2]);
		assertTrue(game.runUntil(() -> game.view.buyState == 20, 100));
		// Slot 7 is Yes, and within five frames the dialog is at state 30.
		game.tapSlot(7);
		game.frames(5);
		assertEquals(30, game.view.buyState);
		// Runs what is queued on the main looper, so the answer can reach the dialog within the
		// ten frames allowed next.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.runUntil(() -> game.view.buyState == 42 || game.view.buyState == 75, 10));
	}

	@Test
	public void unpaidPurchaseLeavesTheDemoAndTheDialogCloses() throws Exception {
		GameDriver game = startDemo();
		buy(game);
		// Message 1 goes with an unpaid purchase and message 0 with a stored one.
		assertEquals(GameTables.purchaseMessages[1], game.view.tipsInfo);
		// The dialog closes onto the title's menu, still in demo.
		assertTrue(game.runUntil(() -> GameActivity.stepIndex == 0 && GameActivity.subState == 1, 100));
		assertTrue(GameActivity.demoMode);
		assertEquals(0, game.view.scoreStore.getRecordValue(301));
	}

	@Test
	public void storedPurchaseRecordsItem301AndOpensTheFullGameForGood() throws Exception {
		GameDriver game = startDemo();
		a_2.recordPurchaseForTest("g001_full");
		buy(game);
		assertEquals(GameTables.purchaseMessages[0], game.view.tipsInfo);
		assertTrue(game.runUntil(() -> GameActivity.stepIndex == 0 && GameActivity.subState == 1, 100));
		assertFalse(GameActivity.demoMode);
		assertTrue(game.view.scoreStore.getRecordValue(301) > 0);

		// A restart of the demo build reads the record.
		game.controller.pause().stop().destroy();
		// Demo mode is set true again after start, so it reads false here only because something
		// in toTitle cleared it from record 301.
		startDemo();
		assertFalse(GameActivity.demoMode);
	}
}
