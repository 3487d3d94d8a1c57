/*
 * onCreate shows a progress dialog, then starts an asynchronous licence check that reports back
 * through LicenseCheckCallback. startGame opens the game and closes this activity. showErrorDialog
 * stores its texts in fields and posts message 1 to licenseHandler, so the dialog is built on the
 * UI thread.
 */
package com.dalrevan.BikeStrike;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.licensing.LicenseChecker;

/**
 * The launcher: checks the licence and starts the game only when the check allows it. The checker
 * answers off the UI thread, so a refusal is shown through the LicenseHandler built here.
 */
public class VerifyLicense extends Activity {
	String dialogTitle;
	String dialogMessage;
	String errorMessage;
	boolean checkDone;
	ProgressDialog progressDialog;
	private LicenseHandler licenseHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.licenseHandler = new LicenseHandler(this);
		// Shown before the check starts, since every answer dismisses it.
		this.progressDialog = ProgressDialog.show(this, "", "Checking license...", true, false);
		new LicenseChecker(this).checkAccess(new LicenseCheckCallback(this));
	}

	final void startGame() {
		startActivity(new Intent(this, BikeStrike.class));
		// finish takes the launcher off the back stack, so pressing back in the game does not
		// return to the check.
		finish();
	}

	final void showErrorDialog(String message) {
		this.dialogTitle = "License check failed";
		this.dialogMessage = message;
		// The title and message travel in fields because an empty message carries no payload.
		this.licenseHandler.sendEmptyMessage(1);
	}

	final void showMessageDialog(String title, String message) {
		// Because it is not cancelable, the back key cannot dismiss it; only one of its two
		// buttons closes it.
		new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton("Exit", new ExitDialogListener(this))
				.setNegativeButton("Quit", new QuitDialogListener(this)).show();
	}
}
