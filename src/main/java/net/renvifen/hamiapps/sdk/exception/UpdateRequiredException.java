package net.renvifen.hamiapps.sdk.exception;

/**
 * Hami App Manager is older than the version the call needs.
 */
public class UpdateRequiredException extends Exception {
}
