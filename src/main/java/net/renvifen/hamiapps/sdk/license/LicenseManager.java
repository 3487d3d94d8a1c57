/*
 * queryLicenses reads the licence rows for a package and type from the manager app's provider and
 * records the device id in the static uuid. verifyLicenses takes the list it returns, checks each
 * row's DSA signature against the bundled public key, and validates the row's data for a package
 * and device id. A failed query is logged and yields the rows read before the failure.
 */
package net.renvifen.hamiapps.sdk.license;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import java.util.ArrayList;

import net.renvifen.hamiapps.sdk.Constants;
import net.renvifen.hamiapps.sdk.exception.LicenseInvalidException;
import net.renvifen.hamiapps.sdk.util.DeviceUtils;
import net.renvifen.hamiapps.sdk.util.SdkLogger;

/**
 * The licences that the manager app holds for an app, and the device id they are bound to.
 * The manager app serves them through its content provider; that provider's layout is not in this
 * tree, so rows of LICENSE_DATA and LICENSE_SIGNATURE, selected by PACKAGE_NAME and LICENSE_TYPE,
 * are assumed. Without the manager app the query finds none.
 */
public final class LicenseManager {
    private static final String TAG = "LicenseManager";

    private static final Uri LICENSES_URI = Uri.parse("content://" + Constants.AM_PACKAGE + ".license/licenses");

    /** Device id of the last query: the IMEI, else the Wi-Fi MAC address; null when neither is readable. */
    public static String uuid;

    /**
     * Returns the licences as bundles holding LICENSE_DATA and LICENSE_SIGNATURE, and sets uuid.
     */
    public static synchronized ArrayList queryLicenses(final Context context, final String packageName, final int type) {
        // Refreshed on every query, even one that finds no rows; because the method is
        // synchronized, two queries cannot interleave their writes to uuid.
        uuid = getDeviceId(context);
        final ArrayList licenses = new ArrayList();
        Cursor cursor = null;
        try {
            // The ? placeholders pass the package name and type as arguments instead of splicing
            // them into the selection; type goes in as its decimal string.
            cursor = context.getContentResolver().query(LICENSES_URI,
                    new String[] { Constants.EXTRA_LICENSE_DATA, Constants.EXTRA_LICENSE_SIGNATURE },
                    Constants.EXTRA_PACKAGE_NAME + "=? AND " + Constants.EXTRA_LICENSE_TYPE + "=?",
                    new String[] { packageName, String.valueOf(type) }, null);
            // A null cursor ends the loop at once, giving an empty list.
            while (cursor != null && cursor.moveToNext()) {
                final Bundle license = new Bundle();
                license.putString(Constants.EXTRA_LICENSE_DATA, cursor.getString(0));
                license.putString(Constants.EXTRA_LICENSE_SIGNATURE, cursor.getString(1));
                licenses.add(license);
            }
        } catch (final Exception e) {
            if (Constants.ERROR_LOG_ENABLED)
                SdkLogger.logError(TAG, e.toString());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return licenses;
    }

    private static String getDeviceId(final Context context) {
        String id = null;
        try {
            // Any exception here, such as a missing permission or no telephony service, leaves id
            // null.
            id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (final Exception e) {
            // No phone, or no permission to read its id
        }
        // An empty IMEI is treated like a missing one.
        if (id == null || id.length() == 0) {
            try {
                final WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                id = wifi.getConnectionInfo().getMacAddress();
            } catch (final Exception e) {
                // No Wi-Fi, or it is off
            }
        }
        // Gives null when neither source yields an id, or an empty string if the IMEI was empty
        // and the Wi-Fi lookup threw.
        return id;
    }

    /**
     * True when one licence is signed by the manager app's key and holds for this package and
     * device; a licence whose signature does not verify throws LicenseInvalidException.
     */
    public static boolean verifyLicenses(final String packageName, final String uuid, final ArrayList licenses)
            throws LicenseInvalidException {
        for (int i = 0; i < licenses.size(); i++) {
            final Bundle license = (Bundle) licenses.get(i);
            final String data = license.getString(Constants.EXTRA_LICENSE_DATA);
            final String signature = license.getString(Constants.EXTRA_LICENSE_SIGNATURE);
            // A row missing its data or its signature counts as badly signed.
            if (data == null || signature == null || !DeviceUtils.verifyDsaSignature(Constants.publicKey,
                    DeviceUtils.hexStringToBytes(signature), data.getBytes())) {
                // One badly signed row ends the whole check with an exception, even if a later row
                // would have passed.
                throw new LicenseInvalidException();
            }
            final LicenseValidator validator = new LicenseValidator();
            validator.setLicenseData(data);
            // A well-signed row that does not validate for this package and device is skipped and
            // the next is tried; the first one that validates ends the loop.
            if (validator.validate(packageName, uuid, 0)) {
                return true;
            }
        }
        // An empty list, or a list with no validating row, gives false rather than an exception.
        return false;
    }
}
