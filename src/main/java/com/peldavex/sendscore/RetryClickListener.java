/*
 * Dialog click handler that, for any button, asks its GameServiceManager to show the error dialog
 * again with the text from GameServiceManager.getErrorMessage().
 */
package com.peldavex.sendscore;

import android.content.DialogInterface;

final class RetryClickListener implements DialogInterface.OnClickListener {
	final GameServiceManager owner;

	RetryClickListener(GameServiceManager owner)
	{
		this.owner = owner;
	}	
	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		this.owner.showErrorDialog(GameServiceManager.getErrorMessage());
	}
}
