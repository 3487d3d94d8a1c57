/*
 * Gatekeeper activity that a subclass puts in front of its real main activity. On each resume it
 * checks the launch mode, the app signature and a stored license. Only when all of these pass does
 * it report the launch to the AM package, start the class returned by getMainActivityClass with
 * the launch's action, extras and data, and finish. Each failure is routed by its exception type
 * to a license request, an AM update, a store prompt, a Wi-Fi prompt or an exit-only error dialog.
 * onCreate and onNewIntent refresh launchIntent, and onPause and onResume both dismiss and clear
 * any dialog stored in alertDialog.
 */
package net.renvifen.hamiapps.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.ResourceBundle;

import net.renvifen.hamiapps.sdk.exception.AppNotFoundException;
import net.renvifen.hamiapps.sdk.exception.LaunchModeException;
import net.renvifen.hamiapps.sdk.exception.LicenseInvalidException;
import net.renvifen.hamiapps.sdk.exception.LicenseRequiredException;
import net.renvifen.hamiapps.sdk.exception.NoUuidException;
import net.renvifen.hamiapps.sdk.exception.UpdateRequiredException;
import net.renvifen.hamiapps.sdk.license.LicenseManager;
import net.renvifen.hamiapps.sdk.util.DeviceUtils;
import net.renvifen.hamiapps.sdk.util.SdkLogger;

/**
 * This class is responsible for launch app according to the current status.
 */
public abstract class ForwardActivity extends Activity {
    
    /** Tag for logging. */
    static final String TAG = "ForwardActivity";
    
    /** Mode passed to the app signature check. */
    private static final int LICENSE_MODE = 10;
	
	/** Intent for launching this Activity. */
	private Intent launchIntent;
	
	/** Alert dialog. */
	private Dialog alertDialog;
	
    /**
     * Show alert dialog for not found Hami App Manager.
     * 
     * @param activity The activity
     * @return not found alert dialog
     */
    private static Dialog showNotFoundDialog(final Activity activity) {
        // Traces like this one are compiled out while Constants.LIFECYCLE_LOG_ENABLED is false.
        if (Constants.LIFECYCLE_LOG_ENABLED)
            SdkLogger.logDebug(TAG, "showNotFoundDialog()");
        
        // Continue opens the AM download page and finishes, and Exit just finishes. Cancelling
        // with Back also finishes, through the CancelFinishListener that showAlertDialog attaches.
        final DialogInterface.OnClickListener OPEN_STORE_LISTENER = new OpenStoreListener(activity);
        final DialogInterface.OnClickListener FINISH_CLICK_LISTENER = new FinishClickListener(activity);
        
        // Get UI strings
        final ResourceBundle UI = ResourceBundle.getBundle("ui");
        // Strings come from the "ui" resource bundle. A missing key makes getString throw
        // MissingResourceException, which is not caught in this method.
        final String TITLE = UI.getString("AM_NOT_FOUND_ALERT_TITLE");
        final String MESSAGE = UI.getString("AM_NOT_FOUND_ALERT_MESSAGE");
        final String POSITIVE = UI.getString("CONTINUE");
        final String NEGATIVE = UI.getString("EXIT");
        
        return showAlertDialog(activity, TITLE, MESSAGE, POSITIVE, NEGATIVE, OPEN_STORE_LISTENER, FINISH_CLICK_LISTENER);
    }
    
    /**
     * Show alert dialog ({@code 2} buttons).
     * 
     * @param activity The activity
     * @param title The message title
     * @param message The message
     * @param positive The positive button text
     * @param negative The negative button text
     * @param positiveListener The positive button click listener
     * @param negativeListener The negative button click listener
     * @return alert dialog
     */
    private static Dialog showAlertDialog(final Activity activity,
                                    final String title,
                                    final String message,
                                    final String positive,
                                    final String negative,
                                    final DialogInterface.OnClickListener positiveListener,
                                    final DialogInterface.OnClickListener negativeListener) {
        if (Constants.LIFECYCLE_LOG_ENABLED)
            SdkLogger.logDebug(TAG, "showAlertDialog()");
        
        // Set alert dialog
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        // A button is added only when both its listener and a non-empty label are given, so
        // passing null for either one drops that button. The software error dialog relies on this
        // to show Exit alone.
        if (positiveListener != null && positive != null && positive.length() > 0)
            builder.setPositiveButton(positive, positiveListener);
        if (negativeListener != null && negative != null && negative.length() > 0)
            builder.setNegativeButton(negative, negativeListener);
        // Cancelling the dialog, for example with the Back key, finishes the activity just as the
        // exit buttons do.
        builder.setOnCancelListener(new CancelFinishListener(activity));
        
        // Show alert dialog
        final Dialog dialog = builder.create();
        // Shown before it is returned, so callers get a dialog that is already visible and may
        // keep it in alertDialog to be dismissed later.
        dialog.show();
        
        return dialog;
    }
    
    /**
     * Show alert dialog for found software error.
     * 
     * @param activity The activity
     * @return software error alert dialog
     */
    private static Dialog showSoftwareErrorDialog(final Activity activity) {
        if (Constants.LIFECYCLE_LOG_ENABLED)
            SdkLogger.logDebug(TAG, "showSoftwareErrorDialog()");
        
        // Any press of the button finishes the activity; this dialog offers no retry.
        final DialogInterface.OnClickListener CLICK_LISTENER = new ErrorExitListener(activity);
        
        // Get UI strings
        final ResourceBundle UI = ResourceBundle.getBundle("ui");
        final String TITLE = UI.getString("SOFTWARE_ERROR_ALERT_TITLE");
        final String MESSAGE = UI.getString("SOFTWARE_ERROR_ALERT_MESSAGE");
        final String NEGATIVE = UI.getString("EXIT");
        
        // A null positive label and a null positive listener leave only the Exit button.
        return showAlertDialog(activity, TITLE, MESSAGE, null, NEGATIVE, null, CLICK_LISTENER);
    }

    /**
     * Start AM LicenseActivity for result.
     * 
     * @param activity The activity
     */
    private static void startLicenseActivity(final Activity activity) {
        if (Constants.LIFECYCLE_LOG_ENABLED)
            SdkLogger.logDebug(TAG, "startLicenseActivity()");
        
        // Start AM LicenseActivity
        final Intent intent = new Intent();
        // An explicit component inside AM_PACKAGE with the check-license action. The package name,
        // SDK version 6 and license type 0 are sent as extras.
        intent.setClassName(Constants.AM_PACKAGE, Constants.AM_LICENSE_ACTIVITY);
        intent.setAction(Constants.ACTION_CHECK_LICENSE);
        intent.putExtra(Constants.EXTRA_PACKAGE_NAME, activity.getPackageName());
        intent.putExtra(Constants.EXTRA_SDK_VERSION, Constants.CURRENT_VERSION);
        intent.putExtra(Constants.EXTRA_LICENSE_TYPE, 0);
        
        try {
            // Request code 1 is the value onActivityResult matches when it validates the returned
            // license.
            activity.startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            if (Constants.ERROR_LOG_ENABLED)
                SdkLogger.logError(TAG, e.toString());
            
            // No AM component can receive the intent, so the user is offered the AM download
            // instead.
            showNotFoundDialog(activity);
        }
    }
    
    /**
     * Subclass of ForwardActivity should override this method to return its main Activity class.
     * 
     * @return The Class object of its main Activity
     */
    public abstract Class getMainActivityClass();

    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int,int,Intent)
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (Constants.LIFECYCLE_LOG_ENABLED)
            SdkLogger.logDebug(TAG, "onActivityResult()");
        
        // Only results of the license request are handled. A missing result intent, or extras that
        // LicenseChecker.hasValidLicense2 rejects, finishes the activity. A valid result lets the
        // activity resume, and onResume then runs the whole check again.
        if (requestCode == 1) {
            // Check license returned by LicenseActivity.
            if (data == null || !LicenseChecker.hasValidLicense2(this, data.getExtras()))
                finish();
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(Bundle)
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        if (Constants.LIFECYCLE_LOG_ENABLED)
            SdkLogger.logDebug(TAG, "onCreate()");
        
        super.onCreate(savedInstanceState);
        
        // Get preperties from this state
        launchIntent = getIntent();
        if (Constants.INFO_LOG_ENABLED) {
            SdkLogger.logVerbose(TAG, "Action=" + launchIntent.getAction());
            SdkLogger.logVerbose(TAG, "Data=" + launchIntent.getData());
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public final void onDestroy() {
        if (Constants.LIFECYCLE_LOG_ENABLED)
            SdkLogger.logDebug(TAG, "onDestroy()");
        
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onNewIntent(Intent)
     */
    @Override
    public final void onNewIntent(final Intent intent) {
        if (Constants.LIFECYCLE_LOG_ENABLED)
            SdkLogger.logDebug(TAG, "onNewIntent()");
        
        super.onNewIntent(intent);
        
        // Replaces the saved intent, so the main activity is started with the newest launch data
        // when onResume next forwards.
        launchIntent = intent;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public final void onPause() {
        if (Constants.LIFECYCLE_LOG_ENABLED)
            SdkLogger.logDebug(TAG, "onPause()");
        
        // A dialog is not kept across a pause; onResume decides afresh what to show.
        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
        alertDialog = null;
        
        super.onPause();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onRestart()
     */
    @Override
    public final void onRestart() {
        if (Constants.LIFECYCLE_LOG_ENABLED)
            SdkLogger.logDebug(TAG, "onRestart()");
        
        super.onRestart();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public final void onResume() {
        if (Constants.LIFECYCLE_LOG_ENABLED)
            SdkLogger.logDebug(TAG, "onResume()");
        
        // Any dialog from the previous check is cleared before checking again, so the next step
        // cannot put a second dialog on top of it.
        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
        alertDialog = null;
        
        super.onResume();
    
        if (Constants.LIFECYCLE_LOG_ENABLED)
            SdkLogger.logDebug(TAG, "acquireValidLicense()");

        // The launch mode must be 0. Any other value, or any exception from getLaunchMode, shows
        // the exit-only error dialog and ends this resume early.
        try {
            // Check mode
            final int mode = DeviceUtils.getLaunchMode(this);
            if (mode != 0) {
                throw new LaunchModeException("LaunchMode=" + mode + " is not allowed");
            }
        } catch (Exception e) {
            if (Constants.ERROR_LOG_ENABLED)
                SdkLogger.logError(TAG, e.toString());
            
            alertDialog = showSoftwareErrorDialog(this);
            return;
        }

        // The steps run in order: signature check, license lookup and verification, launch
        // feedback, then forwarding. The first exception skips every later step and selects one of
        // the catch blocks below.
        try {
            // Check app signature
            DeviceUtils.checkAppSignature(this, LICENSE_MODE);
            
            // Check valid license
            if (Constants.LIFECYCLE_LOG_ENABLED)
                SdkLogger.logDebug(TAG, "checkValidLicense()");
            
            // Check license
            final String PACKAGE_NAME = getPackageName();
            boolean valid = false;
            final ArrayList LICENSES = LicenseManager.queryLicenses(this, PACKAGE_NAME, 0);
            // With no stored licenses, valid stays false, so the UUID is never read and the user
            // is sent to the license request.
            if (LICENSES.size() > 0) {
                final String UUID;
                // Reads LicenseManager.uuid under the LicenseManager class monitor, the same lock
                // that any static synchronized method of that class holds.
                synchronized (LicenseManager.class) {
                    UUID = LicenseManager.uuid;
                }
                // A null or empty UUID counts as absent. NoUuidException then leads to the Wi-Fi
                // prompt, not to a license request.
                if (UUID != null && UUID.length() > 0) {
                    valid = LicenseManager.verifyLicenses(PACKAGE_NAME, UUID, LICENSES);
                } else {
                    throw new NoUuidException();
                }
            }
            if (!valid) {
                throw new LicenseRequiredException();
            }
            
            // Feedback app usage
            if (Constants.LIFECYCLE_LOG_ENABLED)
                SdkLogger.logDebug(TAG, "feedbackAppLaunch()");
            final Intent feedbackIntent = new Intent();
            feedbackIntent.setClassName(Constants.AM_PACKAGE, Constants.AM_USAGE_RECEIVER);
            feedbackIntent.setAction(Constants.ACTION_APP_LAUNCH);
            feedbackIntent.putExtra(Constants.EXTRA_PACKAGE_NAME, getPackageName());
            // Usage is reported by an explicit broadcast to the AM UsageReceiver before the main
            // activity starts. sendBroadcast returns without waiting for the receiver.
            sendBroadcast(feedbackIntent);
            
            // Start main activity
            if (Constants.LIFECYCLE_LOG_ENABLED)
                SdkLogger.logDebug(TAG, "startMainActivity()");
            final Class activityClass = getMainActivityClass();
            final Intent intent = new Intent();
            intent.setClass(this, activityClass);
            // The launch's action, extras and data are copied so the main activity receives them
            // as this activity got them. A null launchIntent forwards a bare intent.
            if (launchIntent != null) {
                intent.setAction(launchIntent.getAction());
                intent.putExtras(launchIntent);
                intent.setData(launchIntent.getData());
            }
            startActivity(intent);
            // Finishing removes this gatekeeper from the back stack, so pressing Back in the main
            // activity does not return here.
            finish();
        } catch (AppNotFoundException e) {
            // Show not found alert dialog
            alertDialog = showNotFoundDialog(this);
        } catch (LicenseRequiredException e) {
            // A missing license and an invalid license both lead to the same AM license request.
            startLicenseActivity(this);
        } catch (LicenseInvalidException e) {
            startLicenseActivity(this);
        } catch (UpdateRequiredException e) {
            if (Constants.LIFECYCLE_LOG_ENABLED)
                SdkLogger.logDebug(TAG, "startUpdateAMActivity()");
            
            // Start update AM activity
            final Intent intent = new Intent();
            // Sends only the SDK version to the AM update activity. If that component is missing,
            // the store prompt is shown instead.
            intent.setClassName(Constants.AM_PACKAGE, Constants.AM_UPDATE_ACTIVITY);
            intent.setAction(Constants.ACTION_UPDATE_AM);
            intent.putExtra(Constants.EXTRA_SDK_VERSION, Constants.CURRENT_VERSION);
            
            try {
                startActivity(intent);
                finish();
            } catch (ActivityNotFoundException e2) {
                if (Constants.ERROR_LOG_ENABLED)
                    SdkLogger.logError(TAG, e2.toString());
                
                showNotFoundDialog(this);
            }
        } catch (NoUuidException e) {
            // Show no IMEI alert dialog
            if (Constants.LIFECYCLE_LOG_ENABLED)
                SdkLogger.logDebug(TAG, "showNoIMEIAlertDialog()");
            // Turn on Wi-Fi goes through WifiSettingsClickListener and Exit through
            // NoUuidExitListener, and cancelling still finishes the activity.
            final DialogInterface.OnClickListener SETTINGS_CLICK_LISTENER = new WifiSettingsClickListener(this);
            final DialogInterface.OnClickListener FINISH_CLICK_LISTENER = new NoUuidExitListener(this);
            
            // Get UI strings
            final ResourceBundle UI = ResourceBundle.getBundle("ui");
            final String TITLE = UI.getString("NO_UUID_ALERT_TITLE");
            final String MESSAGE = UI.getString("NO_UUID_ALERT_MESSAGE");
            final String POSITIVE = UI.getString("TURN_ON_WIFI");
            final String NEGATIVE = UI.getString("EXIT");
            
            // Show alert dialog
            alertDialog = showAlertDialog(this, TITLE, MESSAGE, POSITIVE, NEGATIVE, SETTINGS_CLICK_LISTENER, FINISH_CLICK_LISTENER);
        } catch (Exception e) {
            // Catches everything else, including failures from the signature check or from
            // getMainActivityClass, and shows the exit-only error dialog.
            if (Constants.ERROR_LOG_ENABLED)
                SdkLogger.logError(TAG, e.toString());
            
            alertDialog = showSoftwareErrorDialog(this);
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    public final void onStart() {
        if (Constants.LIFECYCLE_LOG_ENABLED)
            SdkLogger.logDebug(TAG, "onStart()");
        
        super.onStart();
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    public final void onStop() {
        if (Constants.LIFECYCLE_LOG_ENABLED)
            SdkLogger.logDebug(TAG, "onStop()");
        
        super.onStop();
    }
}
