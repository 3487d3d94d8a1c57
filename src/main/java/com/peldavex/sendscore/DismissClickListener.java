/*
 * Dialog button handler that holds a GameServiceManager reference; its onClick body is empty, so a
 * click runs no code here.
 */
package com.peldavex.sendscore;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener
{
    final GameServiceManager owner;

    DismissClickListener(GameServiceManager owner)
    {
    	this.owner = owner;
    }
	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
	}
}
