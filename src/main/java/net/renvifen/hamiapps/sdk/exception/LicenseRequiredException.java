package net.renvifen.hamiapps.sdk.exception;

/**
 * No valid licence for this app on this device.
 */
public class LicenseRequiredException extends Exception {
}
