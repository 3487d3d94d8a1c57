/*
 * Receives restored-transaction callbacks from the store service for one StoreTask and passes each
 * one to the connection's handler as a RestoreResponseRunnable. Construction posts a 60-second
 * TimeoutRunnable, which the response runnable later cancels or re-arms.
 */
package net.renvifen.hamiapps.sdk;

import net.renvifen.hamiapps.sdk.store.RestoreRequestListenerStub;
import net.renvifen.hamiapps.sdk.store.Transaction;
import net.renvifen.hamiapps.sdk.util.SdkLogger;

final class RestoreRequestListener extends RestoreRequestListenerStub {

	final StoreServiceConnection connection;

	StoreTask task;

	TimeoutRunnable timeoutRunnable;

	public RestoreRequestListener(StoreServiceConnection connection, StoreTask task) {
		this.connection = connection;
		this.task = task;
		timeoutRunnable = new TimeoutRunnable(connection, this.task);
		if (Constants.LIFECYCLE_LOG_ENABLED) {
			SdkLogger.logDebug(StoreServiceConnection.TAG, "startTimeout()");
		}
		connection.handler.postDelayed(timeoutRunnable, StoreServiceConnection.timeoutMillis);
	}

	@Override
	public final void onTransactionsRestored(int resultCode, Transaction[] transactions, boolean lastResponse) {
		if (Constants.LIFECYCLE_LOG_ENABLED) {
			SdkLogger.logDebug("StoreService.RestoreRequestListener", "onTransactionsRestored()");
		}
		// Posting keeps response handling on the same looper as the timeout, so the two never run
		// at once.
		connection.handler.post(new RestoreResponseRunnable(this, resultCode, transactions, lastResponse));
	}
}
