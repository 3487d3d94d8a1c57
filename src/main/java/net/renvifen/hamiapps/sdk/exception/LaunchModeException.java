/*
 * Carries a message, passed unchanged to Exception for getMessage.
 */
package net.renvifen.hamiapps.sdk.exception;

/**
 * The launch activity is declared with a launch mode other than standard.
 */
public class LaunchModeException extends Exception {
    public LaunchModeException(final String message) {
        super(message);
    }
}
