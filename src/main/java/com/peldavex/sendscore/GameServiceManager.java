/*
 * The static setScore, setLevel and setMessage store the values that resolveText, submitScore and
 * the feed read later, so they must be called first. Calls that need dialogs post a code to the
 * handler built in the constructor instead of touching the UI directly. started makes update
 * initialise the service only once. errorMessage carries the text of the last failure to the error
 * dialog.
 */
package com.peldavex.sendscore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.openfeint.api.OpenFeint;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Score;
import com.peldavex.LocaleHelper;

/**
 * Front end of the game service: scores, achievements and the score feed. The game thread calls
 * it; dialogs, the service start and the feed run on the UI thread through MessageHandler codes
 * (1 start the service, 2 join prompt, 3 publish the feed, 4 error dialog, 5 dashboard).
 */
public final class GameServiceManager {
	final Activity activity;
	final String appId;
	final FeedPoster feedPoster;
	final MessageHandler handler;

	boolean started = false;

	/**
	 * Static, so these values are shared by all instances and stay until set again.
	 */
	private static String score;
	private static String level;
	private static String message;
	private static String errorMessage;

	// Feed texts; {score}, {level} and {message} are filled in by resolveText.
	static String feedName = "BikeStrike";
	static String feedDescription = "I scored {score} on level {level}. {message}";
	static String feedLinkUrl = "http://android.games.example/";
	static String feedImageUrl = "http://android.games.example/icon.png";

	static final String scoreText = "{score} on level {level}";
	static final String noNetworkText = "No network connection: the score was not sent.";
	static final String joinText = "Connect to the network to join the game service and share your scores.";

	/**
	 * Must be built on the UI thread, whose looper runs the dialogs. The game's handler and locale
	 * helper are taken as the game passes them; the texts here are English only.
	 */
	public GameServiceManager(Activity activity, String appId, FeedPoster feedPoster, Handler gameHandler,
			LocaleHelper localeHelper) {
		this.activity = activity;
		this.appId = appId;
		this.feedPoster = feedPoster;
		// The Handler and LocaleHelper passed in are not stored; every message goes to this
		// class's own MessageHandler.
		this.handler = new MessageHandler(this);
	}

	public static void setScore(String value) {
		score = value;
	}

	public static void setLevel(String value) {
		level = value;
	}

	public static void setMessage(String value) {
		message = value;
	}

	public static String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Fills {score}, {level} and {message} in with the values set last; unset values are empty.
	 */
	static String resolveText(String text) {
		// Example: with score "1200" and level "3" set, scoreText becomes "1200 on level 3".
		return text.replace("{score}", score == null ? "" : score)
				.replace("{level}", level == null ? "" : level)
				.replace("{message}", message == null ? "" : message);
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		return info != null && info.isConnected();
	}

	/**
	 * Called as a new game starts: starts the service once the network is there, and until then
	 * shows the join prompt.
	 */
	public void update() {
		if (!started) {
			// Each call posts again while not started, so the join prompt can appear once per new
			// game until a network is found.
			handler.sendEmptyMessage(isNetworkAvailable() ? 1 : 2);
		}
	}

	final void initOpenFeint() {
		OpenFeint.initialize(activity, appId, new FeintDelegate(this));
		// Set after initialize returns, so later update calls stop posting code 1.
		started = true;
	}

	/**
	 * Submits the score set last; without a network the error dialog says it was not sent.
	 */
	public void submitScore() {
		if (!isNetworkAvailable()) {
			// The text is stored before code 4 is posted because the message carries none;
			// showErrorDialog() reads it back.
			errorMessage = noNetworkText;
			handler.sendEmptyMessage(4);
			return;
		}
		// score must already be set to a whole number, since Long.parseLong throws on null or
		// other text.
		new Score(Long.parseLong(score), resolveText(scoreText)).submitTo(new SubmitScoreCallback(this));
	}

	/**
	 * Publishes the feed with the score, level and message set last.
	 */
	public void flushScores() {
		handler.sendEmptyMessage(3);
	}

	/**
	 * True once a feed entry has been published, until clearPendingScore.
	 */
	public boolean hasPendingScore() {
		// The flag lives on FeedPoster, which sets it after a successful share.
		return feedPoster.published;
	}

	public void clearPendingScore() {
		feedPoster.published = false;
	}

	public void unlockAchievement(String id) {
		new Achievement(id).unlock(new UnlockCallback(this));
	}

	/**
	 * The later achievements of the same series.
	 */
	public void reportEvent(String id) {
		unlockAchievement(id);
	}

	final void showJoinPrompt() {
		new AlertDialog.Builder(activity).setTitle("Game service").setMessage(joinText)
				.setPositiveButton("Ignore", new IgnoreClickListener(this))
				.setOnCancelListener(new IgnoreCancelListener(this)).show();
	}

	final void showErrorDialog() {
		showErrorDialog(errorMessage);
	}

	final void showErrorDialog(String text) {
		// Stored again so that a later showErrorDialog() with no argument repeats this text.
		errorMessage = text;
		new AlertDialog.Builder(activity).setTitle("Error").setMessage(text)
				.setPositiveButton("Retry", new RetryClickListener(this))
				.setNegativeButton("Dismiss", new DismissClickListener(this)).show();
	}
}
