package net.renvifen.hamiapps.sdk;

import android.app.Activity;
import android.content.DialogInterface;

import net.renvifen.hamiapps.sdk.util.SdkLogger;

/**
 * The cancel finish listener.
 */
final class CancelFinishListener implements DialogInterface.OnCancelListener {
    
    /** The activity. */
    private final Activity activity;
    
    /**
     * Constructor.
     * @param activity The activity
     */
    CancelFinishListener(final Activity activity) {
        // Attached to every dialog built by showAlertDialog.
        this.activity = activity;
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnCancelListener#onCancel(
     * android.content.DialogInterface)
     */
    @Override
    public final void onCancel(final DialogInterface dialog) {
        if (Constants.LIFECYCLE_LOG_ENABLED)
            SdkLogger.logDebug(ForwardActivity.TAG, "onCancel()");
        
        // Cancelling a dialog ends the forwarding activity, so the user is never left on its empty
        // screen.
        activity.finish();
    }
}
