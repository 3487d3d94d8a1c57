/*
 * Starts whichever activity the manifest marks as launcher, looked up through the package
 * manager's launch intent as the system does, and prints the title and message of the dialog that
 * answers the licence check. awaitAnswer idles the main looper until a dialog other than a
 * progress dialog is shown; VerifyLicenseTest uses it too.
 */
package com.dalrevan.BikeStrike;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * README's start command: starts the manifest's launcher under Robolectric as Android does, found
 * through the package manager, and prints the dialog it shows. Run:
 * mvn -q -B test -Dtest=StartLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartLauncher {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is loaded by the name in the intent's component, and the intent is passed so
        // the activity starts with it.
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup();
        AlertDialog dialog = awaitAnswer();
        System.out.println("Dialog title: " + shadowOf(dialog).getTitle());
        System.out.println("Dialog message: " + shadowOf(dialog).getMessage());
    }

    /** The licence check answers on another thread; waits for the dialog that follows its answer. */
    static AlertDialog awaitAnswer() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            // Runs whatever the other thread has posted to the main thread so far.
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog extends AlertDialog and is shown while the check waits, so it is
            // passed over.
            if (dialog != null && !(dialog instanceof ProgressDialog)) {
                return dialog;
            }
            // 200 rounds of 10 ms give the check about two seconds before the test fails.
            Thread.sleep(10);
        }
        throw new AssertionError("no answer from the licence check");
    }
}
