package net.renvifen.hamiapps.sdk.store;

/**
 * Defines callback interface for listening to results of transactions
 */
public interface TransactionResultListener extends ResultListener {
	/**
	 * Adds a per-key status report to the inherited onResult.
	 */
	public void onStatus(final String key, final int status);
}
