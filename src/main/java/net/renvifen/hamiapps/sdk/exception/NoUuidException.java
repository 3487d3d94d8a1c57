package net.renvifen.hamiapps.sdk.exception;

/**
 * No device id (IMEI or Wi-Fi MAC address) is available to check a licence against.
 */
public class NoUuidException extends Exception {
}
