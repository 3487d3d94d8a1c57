/*
 * Shows the least an app writes to use ForwardActivity, which is one subclass that names the
 * activity to forward to, launched once under Robolectric.
 */
package net.renvifen.hamiapps.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * README example: an app's launch activity written against the store SDK, started under
 * Robolectric. Run: mvn -B test -Dtest=StoreSdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class StoreSdkExample {
    /** The app's launcher: the SDK checks the manager app and the licence, then starts MainActivity. */
    public static class Launcher extends ForwardActivity {
        @Override
        public Class getMainActivityClass() {
            // This class is what ForwardActivity is given to start; MainActivity has no code of
            // its own.
            return MainActivity.class;
        }
    }

    /** The app itself. */
    public static class MainActivity extends Activity {
    }

    @Test
    public void launch() {
        Robolectric.buildActivity(Launcher.class).setup();
        // Hami App Manager is not installed here, so the launcher shows its not-found dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Nothing is asserted: the test only prints the dialog's title and message, and
        // ForwardActivityTest checks the title and buttons.
        System.out.println("Dialog title: " + shadowOf(dialog).getTitle());
        System.out.println("Dialog message: " + shadowOf(dialog).getMessage());
    }
}
