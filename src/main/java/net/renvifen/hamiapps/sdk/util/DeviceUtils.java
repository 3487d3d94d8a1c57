/*
 * Static helpers that report device and display facts, and check that the package named by
 * Constants.AM_PACKAGE is installed, signed with the expected certificate and new enough. They
 * also verify DSA signatures and convert hex text to bytes. Each method logs its call when debug
 * logging is on. The SDK version and model are read from Build once, when the class loads.
 */
package net.renvifen.hamiapps.sdk.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import net.renvifen.hamiapps.sdk.Constants;
import net.renvifen.hamiapps.sdk.config.DebugConfig;
import net.renvifen.hamiapps.sdk.exception.AppNotFoundException;
import net.renvifen.hamiapps.sdk.exception.UpdateRequiredException;

import java.security.PublicKey;
import java.security.Signature;

/*
 * Utility helpers
 */
public final class DeviceUtils {
    private static final String TAG = "MiscUtility";

    private static final String SDK_VERSION = Build.VERSION.SDK;
    private static final String DEVICE_MODEL = Build.MODEL;
    
    /**
     * Looks up this activity's own ActivityInfo from the package manager and returns its declared
     * launch mode. Throws NameNotFoundException if the component is not found.
     */
    public static int getLaunchMode(final Activity activity) throws PackageManager.NameNotFoundException {
        if (DebugConfig.ENABLE_DEBUG_LOG) {
            SdkLogger.logDebug(TAG, "getLaunchMode()");
        }

        final PackageManager pm = activity.getPackageManager();
        final ComponentName cn = activity.getComponentName();
        ActivityInfo ai = pm.getActivityInfo(cn, 0);
        
        return ai.launchMode;
    }
    
    /**
     * Returns the shorter side of the default display: 480 for a 480 by 800 display, and the width
     * for a square one.
     */
    public static int getMinDisplayDimension(final Context ctx) {
        if (DebugConfig.ENABLE_DEBUG_LOG) {
            SdkLogger.logDebug(TAG, "getMinDisplayDimension()");
        }

        final WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();

        final int width = display.getWidth();
        final int height = display.getHeight();

        return width <= height ? width : height;
    }

    public static String getDeviceModel() {
        if (DebugConfig.ENABLE_DEBUG_LOG) {
            SdkLogger.logDebug(TAG, "getDeviceModel()");
        }

        return DEVICE_MODEL;
    }
    
	/**
	 * The checks run in order: package lookup, then signature match, then version. A missing
	 * package or no matching signature raises AppNotFoundException, and only after that can a low
	 * versionCode raise UpdateRequiredException.
	 */
	public static void checkAppSignature(final Context context, final int minVersion)
			throws UpdateRequiredException, AppNotFoundException {
        if (DebugConfig.ENABLE_DEBUG_LOG) {
            SdkLogger.logDebug(TAG, "checkValidAM()");
        }

        final PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = pm.getPackageInfo(Constants.AM_PACKAGE,
					PackageManager.GET_SIGNATURES);
		} catch (final PackageManager.NameNotFoundException e) {
            if (DebugConfig.ENABLE_ERROR_LOG) {
                SdkLogger.logError(TAG, e.toString());
            }

            throw new AppNotFoundException();
		}

		boolean valid = false;
		for (int i = 0; i < packageInfo.signatures.length; ++i) {
			// A signature matches when its character form equals the expected encoded certificate
			// exactly, and one match among several signatures is enough.
			if (packageInfo.signatures[i].toCharsString().compareTo(
					Constants.CERTIFICATE_ENCODED) == 0) {
				valid = true;
				break;
			}
		}

		if (!valid) {
			throw new AppNotFoundException();
		}

		// A negative minVersion skips the version check. With minVersion 5, a versionCode of 3
		// throws the update exception while 5 passes.
		if (minVersion >= 0 && packageInfo.versionCode < minVersion) {
			throw new UpdateRequiredException();
		}
	}

    /**
     * Returns true only when all three inputs are non-null and the signature verifies over data
     * with the key. Any exception, such as an unsupported algorithm or an invalid key, yields
     * false. The class-level lock serializes calls.
     */
    public static synchronized boolean verifyDsaSignature(final PublicKey publicKey, final byte[] signature,
            final byte[] data) {

        if (DebugConfig.ENABLE_DEBUG_LOG) {
            SdkLogger.logDebug(TAG, "verifyDSASignature()");
        }

        boolean result = false;

        if (signature != null && data != null && publicKey != null) {
            try {
                Signature signatureAlgorithm = Signature.getInstance("DSA");

                signatureAlgorithm.initVerify(publicKey);
                signatureAlgorithm.update(data);

                result = signatureAlgorithm.verify(signature);
            } catch (final Exception e) {

                if (DebugConfig.ENABLE_ERROR_LOG) {
                    SdkLogger.logError(TAG, e.toString());
                }

                result = false;
            }
        }

        return result;
    }

    /**
     * Reads two hex digits per byte, so "0aff" gives 10 and -1, because 255 wraps to -1 as a byte.
     * An odd trailing digit is ignored, a pair parseInt cannot read throws NumberFormatException,
     * and a null string throws.
     */
    public static byte[] hexStringToBytes(final String hexString) {
        if (DebugConfig.ENABLE_DEBUG_LOG) {
            SdkLogger.logDebug(TAG, "hexStringToBytes()");
        }

        final byte[] result = new byte[hexString.length() / 2];

        for (int i = 0; i < result.length; i++) {
            final int index = i * 2;
            final int value = Integer.parseInt(hexString.substring(index, index + 2), 16);
            result[i] = (byte) value;
        }

        return result;
    }
    
    /**
     * Returns the longer side of the default display: 800 for a 480 by 800 display.
     */
    public static int getMaxDisplayDimension(final Context ctx) {
        if (DebugConfig.ENABLE_DEBUG_LOG) {
            SdkLogger.logDebug(TAG, "getMaxDisplayDimension()");
        }

        final WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();

        final int width = display.getWidth();
        final int height = display.getHeight();

        return height < width ? width : height;
    }

    public static String getSdkVersion() {
        if (DebugConfig.ENABLE_DEBUG_LOG) {
            SdkLogger.logDebug(TAG, "getSdkVersion()");
        }

        return SDK_VERSION;
    }
}
