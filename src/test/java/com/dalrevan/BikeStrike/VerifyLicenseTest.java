/*
 * Starts VerifyLicense on its own and, through StartLauncher.awaitAnswer, takes the dialog shown
 * once the licence check answers; it checks that the refusal text is shown, the check marked done
 * and the progress dialog hidden. Pressing the dialog's positive button must finish the activity
 * without starting any other, so the game is never reached.
 */
package com.dalrevan.BikeStrike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VerifyLicenseTest {
    @Test
    public void refusalIsShownAndItsButtonFinishesWithoutStartingTheGame() throws Exception {
        VerifyLicense activity = Robolectric.buildActivity(VerifyLicense.class).setup().get();
        AlertDialog dialog = StartLauncher.awaitAnswer();
        assertEquals("NOT ALLOW", shadowOf(dialog).getMessage());
        assertTrue(activity.checkDone);
        assertFalse(activity.progressDialog.isShowing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effects are posted, so the looper is idled before they are checked.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        // No activity started means the game was not launched after the refusal.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
