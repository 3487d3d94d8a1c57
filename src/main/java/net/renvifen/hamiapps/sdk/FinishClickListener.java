package net.renvifen.hamiapps.sdk;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * The finish click listener.
 */
final class FinishClickListener implements DialogInterface.OnClickListener {
    
    /** The activity. */
    private final Activity activity;
    
    /**
     * Constructor.
     * @param activity The activity
     */
    FinishClickListener(final Activity activity) {
        this.activity = activity;
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(
     * android.content.DialogInterface,int)
     */
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Finishes the owning activity, whatever button was pressed.
        activity.finish();
    }
}
