package net.renvifen.hamiapps.sdk.exception;

/**
 * A licence from Hami App Manager whose signature does not verify.
 */
public class LicenseInvalidException extends Exception {
}
