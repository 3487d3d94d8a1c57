package net.renvifen.hamiapps.sdk.store;

/**
 * Defines callback interface for listening to results from requests
 */
public interface ResultListener {
	/**
	 * Shared callback of the product, restore and transaction result listeners.
	 */
	public void onResult(final String key, final int resultCode);
}
