/*
 * Dialog click handler that holds a GameServiceManager; its onClick is empty, so pressing the
 * button triggers no action here.
 */
package com.peldavex.sendscore;

import android.content.DialogInterface;

final class IgnoreClickListener implements DialogInterface.OnClickListener
{
    final GameServiceManager owner;

    IgnoreClickListener(GameServiceManager owner)
    {
    	this.owner = owner;
    }

	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
	}
}
