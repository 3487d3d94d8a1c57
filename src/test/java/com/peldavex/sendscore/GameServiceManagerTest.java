/*
 * Tests GameServiceManager on a bare activity, with a FeedPoster, a main-thread Handler and a
 * LocaleHelper. goOffline clears the active network through the connectivity shadow to drive the
 * offline paths; dialogs and started activities appear only after the main looper is idled, which
 * shownDialog does before reading the latest dialog. Score, level and message are set through
 * static setters, so each test sets what it reads.
 */
package com.peldavex.sendscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.peldavex.LocaleHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GameServiceManagerTest {
	private Activity activity;
	private GameServiceManager manager;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		manager = new GameServiceManager(activity, "APP_ID", new FeedPoster(activity), new Handler(), new LocaleHelper());
	}

	private void goOffline() {
		// No active network is what the manager treats as offline.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	private static AlertDialog shownDialog() {
		// Dialogs are posted to the main looper, so it is idled first.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void errorDialogShowsMessageAndRetryShowsItAgain() {
		goOffline();
		GameServiceManager.setScore("1200");
		manager.submitScore();
		AlertDialog dialog = shownDialog();
		// Submitting offline shows the no-network text.
		assertEquals(GameServiceManager.noNetworkText, shadowOf(dialog).getMessage().toString());

		// The positive button retries; still offline, it shows a new dialog with the same text.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog again = shownDialog();
		assertNotSame(dialog, again);
		assertEquals(GameServiceManager.noNetworkText, shadowOf(again).getMessage().toString());
	}

	@Test
	public void publishedFeedCarriesScoreAndMarksPendingScore() {
		GameServiceManager.setScore("1200");
		GameServiceManager.setLevel("3");
		GameServiceManager.setMessage("Gold!");
		// Right after the flush no score is pending; only the posted share marks it.
		manager.flushScores();
		assertFalse(manager.hasPendingScore());
		shadowOf(Looper.getMainLooper()).idle();

		// The started activity carries the share intent in EXTRA_INTENT.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Text: score, level and message, then two lines of the service's address.
		assertEquals("I scored 1200 on level 3. Gold!\nhttp://android.games.example/\nhttp://android.games.example/icon.png",
				share.getStringExtra(Intent.EXTRA_TEXT));
		// After the share the score is pending until clearPendingScore.
		assertTrue(manager.hasPendingScore());
		manager.clearPendingScore();
		assertFalse(manager.hasPendingScore());
	}

	@Test
	public void updateStartsServiceOnlineAndShowsJoinPromptOffline() {
		// Before goOffline the shadow reports a network, so update starts the service and shows no
		// dialog.
		manager.update();
		assertNull(shownDialog());
		assertTrue(manager.started);

		goOffline();
		// A new manager, since the first has already started.
		GameServiceManager offline = new GameServiceManager(activity, "APP_ID", new FeedPoster(activity), new Handler(), new LocaleHelper());
		offline.update();
		assertEquals(GameServiceManager.joinText, shadowOf(shownDialog()).getMessage().toString());
		assertFalse(offline.started);
	}
}
