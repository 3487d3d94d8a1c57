/*
 * OpenFeint score-submission callback that holds a GameServiceManager; onSuccess and onFailure are
 * both empty, so a submission's outcome is not acted on.
 */
package com.peldavex.sendscore;

import com.openfeint.api.resource.Score;

final class SubmitScoreCallback extends Score.SubmitToCB 
{
	final GameServiceManager owner;

    SubmitScoreCallback(final GameServiceManager owner)
    {
    	this.owner = owner;
    }

    @Override
    public final void onSuccess(final boolean newHighScore)
    {
    }

    @Override
    public final void onFailure(final String exceptionMessage)
    {
    }
}
