/*
 * Robolectric tests of licence checking at three levels: LicenseChecker.hasValidLicense2 on a
 * bundle, LicenseManager.verifyLicenses on a list of bundles, and LicenseValidator on the licence
 * text alone. Bundles come from licence(), which fills the data, signature and IMEI extras and
 * uses a signature that the manager's key does not accept. The checker and the validator report a
 * refusal as false, while the manager reports it with LicenseInvalidException.
 */
package net.renvifen.hamiapps.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

import net.renvifen.hamiapps.sdk.exception.LicenseInvalidException;
import net.renvifen.hamiapps.sdk.license.LicenseManager;
import net.renvifen.hamiapps.sdk.license.LicenseValidator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {
    private static final String IMEI = "356938035643809";

    /** Well-formed DSA signature (r and s in range) that the manager app's key does not verify. */
    private static final String FOREIGN_SIGNATURE = "302c0214" + "01".repeat(20) + "0214" + "02".repeat(20);

    /**
     * Each call builds a fresh bundle, so a test can remove extras without affecting the others.
     * The data is newline-ended KEY=VALUE lines; the last test shows that the space-separated form
     * is refused.
     */
    private static Bundle licence(String packageName) {
        Bundle licence = new Bundle();
        licence.putString(Constants.EXTRA_LICENSE_DATA, "PACKAGE_NAME=" + packageName + "\nIMEI=" + IMEI + "\nVERSION=0\n");
        licence.putString(Constants.EXTRA_LICENSE_SIGNATURE, FOREIGN_SIGNATURE);
        licence.putString(Constants.EXTRA_IMEI, IMEI);
        return licence;
    }

    @Test
    public void hasValidLicenseRefusesNullMissingDataAndAnUnverifiedSignature() {
        Context context = RuntimeEnvironment.getApplication();
        // A null bundle gives false rather than an exception.
        assertFalse(LicenseChecker.hasValidLicense2(context, null));

        Bundle noData = licence(context.getPackageName());
        noData.remove(Constants.EXTRA_LICENSE_DATA);
        assertFalse(LicenseChecker.hasValidLicense2(context, noData));

        // The manager app's key loads, so this signature is really checked against it.
        assertNotNull(Constants.publicKey);
        // Package and IMEI in this bundle match the app, which leaves the signature as the field
        // under test.
        assertFalse(LicenseChecker.hasValidLicense2(context, licence(context.getPackageName())));
    }

    @Test(expected = LicenseInvalidException.class)
    public void managerLicenceWithAnUnverifiedSignatureIsInvalid() throws Exception {
        ArrayList licences = new ArrayList();
        licences.add(licence("com.example.game"));
        LicenseManager.verifyLicenses("com.example.game", IMEI, licences);
    }

    @Test
    public void licenceTextHoldsOnlyForItsPackageDeviceAndVersion() {
        LicenseValidator validator = new LicenseValidator();
        validator.setLicenseData(licence("com.example.game").getString(Constants.EXTRA_LICENSE_DATA));
        assertTrue(validator.validate("com.example.game", IMEI, 0));
        assertFalse(validator.validate("com.example.other", IMEI, 0));
        assertFalse(validator.validate("com.example.game", "000000000000000", 0));
        // A null IMEI is refused with false, not an exception.
        assertFalse(validator.validate("com.example.game", null, 0));
        // VERSION=0 in the data holds only for version 0, so version 1 is refused.
        assertFalse(validator.validate("com.example.game", IMEI, 1));

        validator.setLicenseData("com.example.game " + IMEI + " 0");
        assertFalse(validator.validate("com.example.game", IMEI, 0));
    }
}
