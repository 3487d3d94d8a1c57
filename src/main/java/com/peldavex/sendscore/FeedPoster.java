/*
 * publishFeed builds a plain-text share intent and opens the system chooser; a successful launch
 * sets the published flag, which GameServiceManager reads and clears.
 */
package com.peldavex.sendscore;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

/**
 * Publishes a feed entry by sharing it: the player picks the app that posts it.
 */
public final class FeedPoster {
	final Activity activity;

	// Set once an entry has been handed on; GameServiceManager reports it as a pending score.
	volatile boolean published = false;

	public FeedPoster(Activity activity) {
		this.activity = activity;
	}

	public void publishFeed(String link, String image, String name, String description) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, name);
		// The description, link and image URL share one text body on separate lines, since a
		// plain-text share carries only text.
		share.putExtra(Intent.EXTRA_TEXT, description + "\n" + link + "\n" + image);
		try {
			activity.startActivity(Intent.createChooser(share, name));
			// Set only after startActivity returns, so a failed launch leaves the flag as it was.
			published = true;
		} catch (ActivityNotFoundException e) {
			Log.w("SpExSangoSP", "no app to share the feed: " + e);
		}
	}
}
