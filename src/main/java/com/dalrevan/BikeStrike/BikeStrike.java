/*
 * Android activity that builds the game view into the layout's container, forwards touch and key
 * events to it, and copies accelerometer y readings into a static field that the game thread
 * reads. The static instance and scoreReporter fields expose the activity and its FeedPoster to
 * other code. onPause and onResume stop and restart the view and the sensor listener together.
 * onDestroy waits for the game thread to end before returning.
 */
package com.dalrevan.BikeStrike;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.peldavex.sendscore.FeedPoster;
import com.peldavex.sendscore.GameWebView;

/**
 * Hosts the game view, which does its own setup in its constructor; this activity hands it touch,
 * keys, the tilt sensor and the lifecycle.
 */
public class BikeStrike extends Activity implements SensorEventListener {
	/**
	 * Last created activity, set first thing in onCreate.
	 */
	public static BikeStrike instance;
	public static FeedPoster scoreReporter;
	/** Tilt along the long axis in landscape, read by the game thread for tilt steering. */
	public static volatile float accelY;
	GameActivity gameView;
	private SensorManager sensorManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both must be set before the game view is built: its constructor reads them.
		instance = this;
		DalrevanPerspective.context = getApplicationContext();
		// Full screen and landscape come from the manifest.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.main);
		scoreReporter = new FeedPoster(this);

		this.gameView = new GameActivity(this);
		// Under the web view, which stays hidden until a page is shown.
		((ViewGroup) findViewById(R.id.game_container)).addView(this.gameView, 0);
		// Attached only after the game view exists, since it is stored on it; onKeyDown reaches it
		// through this field for back presses.
		this.gameView.webView = new GameWebView(this);
		this.gameView.requestFocus();
		// Kept so onResume and onPause can register and unregister this listener.
		this.sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	}

	/**
	 * Called from the game thread with a link to view.
	 */
	public final void launchIntent(Intent intent) {
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.d("BikeStrike", "no activity for " + intent.getData());
		}
	}

	/**
	 * No game page needs the web view to stay open, so the game takes the screen back.
	 */
	public static boolean isWebViewNeeded() {
		return false;
	}

	public static void onActionMessage() {
	}

	public static void onRefreshMessage() {
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog id 2 is the billing-not-supported notice; any other id falls through to the
		// platform default.
		if (id == 2) {
			return new AlertDialog.Builder(this).setTitle("Billing not supported")
					.setMessage("In-app purchases are not available on this device.")
					.setPositiveButton("OK", null).create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return this.gameView.handleTouch(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While a page shows, back first steps back through its history.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& findViewById(R.id.game_webview).getVisibility() == View.VISIBLE
				&& this.gameView.webView.handleBackPress()) {
			return true;
		}
		// Keys the game does not consume, where handleBackKey returns false, go to the platform's
		// default handling.
		return this.gameView.handleBackKey(keyCode) || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with resume() in onResume; the sensor is released here so no readings arrive
		// while paused.
		this.gameView.setRunState(0);
		this.sensorManager.unregisterListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.gameView.resume();
		Sensor accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Devices without an accelerometer skip registration, so accelY keeps its last value, or 0
		// if it was never set.
		if (accelerometer != null) {
			this.sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// shutdown sets gameOver, which ends the loop thread.
		this.gameView.shutdown();
		try {
			// Blocks the UI thread until the loop thread exits; an interrupt only stops the wait.
			GameActivity.gameThread.join();
		} catch (InterruptedException e) {
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// values[1] is the sensor's y axis; the other axes are dropped.
		accelY = event.values[1];
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
