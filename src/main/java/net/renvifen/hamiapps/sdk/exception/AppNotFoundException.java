package net.renvifen.hamiapps.sdk.exception;

/**
 * Hami App Manager is not installed, or its signature does not match.
 */
public class AppNotFoundException extends Exception {
}
