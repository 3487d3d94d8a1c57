package net.renvifen.hamiapps.sdk.store;

/**
 * Defines callback interface for listening to results of restore requests
 */
public interface RestoreResultListener extends ResultListener {
}
