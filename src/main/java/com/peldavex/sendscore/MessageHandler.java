/*
 * Runs GameServiceManager actions on the thread that owns this Handler. Each message code picks
 * one step: OpenFeint setup, the join prompt, a feed post, the error dialog or the OpenFeint
 * dashboard.
 */
package com.peldavex.sendscore;

import android.os.Handler;
import android.os.Message;

import com.openfeint.api.ui.Dashboard;

final class MessageHandler extends Handler
{
	final GameServiceManager owner;

    MessageHandler(final GameServiceManager owner)
    {
        this.owner = owner;
    }

    @Override
    public final void handleMessage(final Message msg)
    {
        switch (msg.what)
        {
            case 1:
                this.owner.initOpenFeint();
            break;
            case 2:
            	this.owner.showJoinPrompt();
            break;
            case 3:
                // Name and description go through resolveText before posting, while the link and
                // image URLs are passed exactly as stored in GameServiceManager.
                String name = GameServiceManager.resolveText(GameServiceManager.feedName);
                String description = GameServiceManager.resolveText(GameServiceManager.feedDescription);
                this.owner.feedPoster.publishFeed(GameServiceManager.feedLinkUrl, GameServiceManager.feedImageUrl, name, description);
            break;
            case 4:
            	this.owner.showErrorDialog();
	    	break;
            case 5:
                Dashboard.open();
            break;
	    	default:break;
        }

        // Reached after every code, known or not. The base Handler's handleMessage does nothing by
        // default.
        super.handleMessage(msg);
    }
}
