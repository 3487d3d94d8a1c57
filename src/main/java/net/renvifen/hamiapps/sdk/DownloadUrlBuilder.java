/*
 * Builds a purchase URL by appending device details to Constants.PURCHASE_URL as query parameters:
 * API level, a version code of 0, screen resolution and the URL-encoded model name, all read
 * through DeviceUtils.
 */
package net.renvifen.hamiapps.sdk;

import android.content.Context;

import java.net.URLEncoder;

import net.renvifen.hamiapps.sdk.util.DeviceUtils;
import net.renvifen.hamiapps.sdk.util.SdkLogger;

public final class DownloadUrlBuilder {

	private static final String TAG = "SDKService";

	public static String getAmDownloadUrl(Context context) {
		if (Constants.LIFECYCLE_LOG_ENABLED) {
			SdkLogger.logDebug(TAG, "getAmDownloadUrl()");
		}
		// getSdkVersion returns a string, so parseInt throws NumberFormatException if it is not a
		// plain integer.
		int apiLevel = Integer.parseInt(DeviceUtils.getSdkVersion());
		int versionCode = 0;
		int maxDisplay = DeviceUtils.getMaxDisplayDimension(context);
		int minDisplay = DeviceUtils.getMinDisplayDimension(context);
		String modelName = DeviceUtils.getDeviceModel();
		StringBuilder purchaseUrl = new StringBuilder(Constants.PURCHASE_URL);
		purchaseUrl.append("apiLevel=").append(apiLevel).append("&");
		purchaseUrl.append("versionCode=").append(versionCode).append("&");
		// The max dimension comes before the min one, so max 1920 and min 1080 give
		// resolution=1920x1080&.
		purchaseUrl.append("resolution=").append(maxDisplay).append("x").append(minDisplay).append("&");
		// The last parameter has no trailing &, and encoding turns spaces and reserved characters
		// in the model name into URL form.
		purchaseUrl.append("modelName=").append(URLEncoder.encode(modelName));
		return purchaseUrl.toString();
	}
}
