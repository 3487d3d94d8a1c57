/*
 * Dialog cancel handler that holds a GameServiceManager; onCancel is empty, so cancelling runs no
 * code here.
 */
package com.peldavex.sendscore;

import android.content.DialogInterface;

final class IgnoreCancelListener implements DialogInterface.OnCancelListener
{
    final GameServiceManager owner;

    IgnoreCancelListener(GameServiceManager owner)
    {
    	this.owner = owner;
    }

    @Override
    public final void onCancel(final DialogInterface dialog)
	{
	}
}
