/*
 * As compile-time constants, any branch that tests them is settled when the code is compiled.
 */
package net.renvifen.hamiapps.sdk.config;

/**
 * Log switches of the utility classes; error logging stays on, debug logging off.
 */
public final class DebugConfig {
    public static final boolean ENABLE_DEBUG_LOG = false;
    public static final boolean ENABLE_ERROR_LOG = true;
}
