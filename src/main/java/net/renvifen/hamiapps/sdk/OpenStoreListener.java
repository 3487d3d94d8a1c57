package net.renvifen.hamiapps.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Listener for opening AM Store or market.
 */
final class OpenStoreListener implements DialogInterface.OnClickListener {
    
    /** The activity. */
    private final Activity activity;
    
    /**
     * Constructor.
     * 
     * @param activity The activity.
     */
    OpenStoreListener(final Activity activity) {
        this.activity = activity;
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(
     * android.content.DialogInterface,int)
     */
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Open AM store or market
        final String DOWNLOAD_URL = DownloadUrlBuilder.getAmDownloadUrl(activity);
        // The download URL is opened with a view intent, and the forwarding activity finishes
        // right after.
        final Uri MARKET_URI = Uri.parse(DOWNLOAD_URL);
        final Intent intent = new Intent(Intent.ACTION_VIEW, MARKET_URI);
        activity.startActivity(intent);
        activity.finish();
    }
}
