package net.renvifen.hamiapps.sdk;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Error Exit Listener.
 */
final class ErrorExitListener implements DialogInterface.OnClickListener {
    
    /** The activity. */
    private final Activity activity;
    
    /**
     * Constructor.
     * 
     * @param activity The activity
     */
    ErrorExitListener(final Activity activity) {
        this.activity = activity;
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(
     * android.content.DialogInterface,int)
     */
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Exiting from the error dialog finishes the owning activity.
        activity.finish();
    }
}
