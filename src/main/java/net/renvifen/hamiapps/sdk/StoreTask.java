/*
 * Pairs a request item with the listener to notify; the constructor sets requestType 3, which
 * runTask sends as a transaction-state query.
 */
package net.renvifen.hamiapps.sdk;

import net.renvifen.hamiapps.sdk.store.IdentifiedItem;
import net.renvifen.hamiapps.sdk.store.ResultListener;

final class StoreTask {

	public int requestType;

	public IdentifiedItem request;

	public ResultListener listener;

	public StoreTask(IdentifiedItem request, ResultListener listener) {
		requestType = 3;
		this.request = request;
		this.listener = listener;
	}
}
