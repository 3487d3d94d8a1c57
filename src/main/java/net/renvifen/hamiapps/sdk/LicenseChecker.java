/*
 * Decides whether a license result bundle is acceptable. It reads the license data, a hex
 * signature and an IMEI extra, then checks the signature against Constants.publicKey. Only if that
 * check passes does it give the data to LicenseValidator, which matches it against this app's
 * package name, the IMEI and version 0. A null context, bundle, license data or signature yields
 * false.
 */
package net.renvifen.hamiapps.sdk;

import android.content.Context;
import android.os.Bundle;

import net.renvifen.hamiapps.sdk.license.LicenseValidator;
import net.renvifen.hamiapps.sdk.util.DeviceUtils;
import net.renvifen.hamiapps.sdk.util.SdkLogger;

public final class LicenseChecker {

	private static final String TAG = "LicenseService";

	private static final int requestCode = 10;

	private static final int timeoutMillis = 10000;

	public static boolean hasValidLicense2(Context context, Bundle result) {
		if (Constants.LIFECYCLE_LOG_ENABLED) {
			SdkLogger.logDebug(TAG, "hasValidLicense()");
		}
		boolean valid = false;
		if (result != null && context != null) {
			String licenseData = result.getString(Constants.EXTRA_LICENSE_DATA);
			String licenseSignature = result.getString(Constants.EXTRA_LICENSE_SIGNATURE);
			String expectedImei = result.getString(Constants.EXTRA_IMEI);
			if (licenseData != null && licenseSignature != null) {
				java.security.PublicKey publicKey = Constants.publicKey;
				String licenseData2 = licenseData;
				String licenseSignature2 = licenseSignature;
				byte[] dsaSignature = DeviceUtils.hexStringToBytes(licenseSignature2);
				// getBytes() with no charset uses the platform default encoding, so these bytes
				// must match how the signer encoded the license text.
				byte[] signedData = licenseData2.getBytes();
				valid = DeviceUtils.verifyDsaSignature(publicKey, dsaSignature, signedData);
				if (valid) {
					LicenseValidator licenseValidator = new LicenseValidator();
					licenseValidator.setLicenseData(licenseData);
					String expectedPackage = context.getPackageName();
					String expectedImei2 = expectedImei;
					int expectedVersion = 0;
					valid = licenseValidator.validate(expectedPackage, expectedImei2, expectedVersion);
				}
			}
		}
		return valid;
	}
}
