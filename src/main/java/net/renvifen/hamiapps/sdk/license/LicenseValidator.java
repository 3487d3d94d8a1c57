/*
 * Parses licence text with java.util.Properties and accepts it only when the package name, IMEI
 * and version all equal the caller's values; the text is given first through setLicenseData and
 * checked later by validate.
 */
package net.renvifen.hamiapps.sdk.license;

import java.io.StringReader;
import java.util.Properties;

import net.renvifen.hamiapps.sdk.Constants;

/**
 * Checks the text of a licence that the manager app signed. The text holds "key=value" lines:
 * PACKAGE_NAME, IMEI and VERSION; the licence holds only for that package, device and version.
 */
public final class LicenseValidator {
    private String licenseData;

    public final void setLicenseData(final String licenseData) {
        this.licenseData = licenseData;
    }

    /**
     * False when there is no text, a field is missing or unreadable, or any field differs from
     * the expected value (a null expected value matches nothing).
     */
    public final boolean validate(final String packageName, final String imei, final int version) {
        if (licenseData == null) {
            return false;
        }
        final Properties fields = new Properties();
        try {
            // Properties.load reads key=value lines and also key:value, comments and escapes; any
            // error while parsing ends in false.
            fields.load(new StringReader(licenseData));
        } catch (final Exception e) {
            return false;
        }
        // The version is compared as its decimal string: 12 matches VERSION=12 but not
        // VERSION=012.
        return packageName != null && packageName.equals(fields.getProperty(Constants.EXTRA_PACKAGE_NAME))
                && imei != null && imei.equals(fields.getProperty(Constants.EXTRA_IMEI))
                && String.valueOf(version).equals(fields.getProperty("VERSION"));
    }
}
