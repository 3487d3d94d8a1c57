/*
 * Robolectric tests of the launch forwarding when the manager app is missing. Each test starts
 * StoreSdkExample.Launcher, takes the not-found dialog Robolectric recorded, presses or cancels
 * it, and then checks what the activity started and that it is finishing. The continue button must
 * open the manager's download page with an ACTION_VIEW intent; exit and cancel must start nothing.
 */
package net.renvifen.hamiapps.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.util.ResourceBundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ForwardActivityTest {
    /**
     * setup() takes the launcher through its start-up lifecycle, so by the time it returns the
     * dialog is shown and is the latest one ShadowAlertDialog holds.
     */
    private static Activity launch() {
        return Robolectric.buildActivity(StoreSdkExample.Launcher.class).setup().get();
    }

    @Test
    public void withoutTheManagerAppContinueOpensTheDownloadUrl() {
        Activity activity = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(ResourceBundle.getBundle("ui").getString("AM_NOT_FOUND_ALERT_TITLE"), shadowOf(dialog).getTitle());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A dialog button's listener runs from a message posted to the main looper, so nothing is
        // started or finished until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // The first activity started is the download page, not the main activity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(DownloadUrlBuilder.getAmDownloadUrl(activity), intent.getDataString());
        assertTrue(intent.getDataString().startsWith("http://mall.renvifen.net/buy/GetHam?apiLevel=35&versionCode=0&resolution="));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitAndCancelFinishWithoutStartingAnything() {
        Activity exited = launch();
        // The first dialog must be pressed before the second launch, because after that launch
        // getLatestAlertDialog returns the newer dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Activity cancelled = launch();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // One idle runs the pending handling of both dialogs.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(exited.isFinishing());
        assertNull(shadowOf(exited).getNextStartedActivity());
        assertTrue(cancelled.isFinishing());
        assertNull(shadowOf(cancelled).getNextStartedActivity());
    }
}
