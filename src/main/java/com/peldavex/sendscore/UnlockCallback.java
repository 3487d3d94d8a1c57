/*
 * OpenFeint achievement-unlock callback that holds a GameServiceManager; its success and failure
 * handlers are empty, so unlock results go unused.
 */
package com.peldavex.sendscore;

import com.openfeint.api.resource.Achievement;

final class UnlockCallback extends Achievement.UnlockCB
{
	final GameServiceManager owner;

    UnlockCallback(GameServiceManager owner)
    {
    	this.owner = owner;
    }

    @Override
    public final void onSuccess(final boolean newUnlock)
    {
    }

    @Override
    public final void onFailure(final String exceptionMessage)
    {
    }
}
