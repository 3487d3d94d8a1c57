/*
 * Pairs an item key with a transaction identifier and a receipt string. All three are set once by
 * the constructor and are only exposed through getters afterwards.
 */
package net.renvifen.hamiapps.sdk.store;

public final class TransactionInfo extends IdentifiedItem {
	private String transactionIdentifier;
	private String receipt;

	public TransactionInfo(final String key, final String transactionIdentifier, final String receipt) {
		super(key);

		this.transactionIdentifier = transactionIdentifier;
		this.receipt = receipt;
	}

	public final String getTransactionIdentifier() {
		return transactionIdentifier;
	}

	public final String getReceipt() {
		return receipt;
	}
}
