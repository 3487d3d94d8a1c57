package net.renvifen.hamiapps.sdk.store;

/**
 * Defines callback interface for listening to results of product requests
 */
public interface ProductResultListener extends ResultListener {
}
