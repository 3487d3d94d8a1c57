/*
 * Receives the transaction-state callback for one StoreTask and passes it to the connection's
 * handler as a TransactionStateResponseRunnable. Construction posts a 60-second TimeoutRunnable,
 * which the response runnable cancels.
 */
package net.renvifen.hamiapps.sdk;

import net.renvifen.hamiapps.sdk.store.TransactionStateRequestListenerStub;
import net.renvifen.hamiapps.sdk.util.SdkLogger;

final class TransactionStateRequestListener extends TransactionStateRequestListenerStub {

	final StoreServiceConnection connection;

	StoreTask task;

	TimeoutRunnable timeoutRunnable;

	public TransactionStateRequestListener(StoreServiceConnection connection, StoreTask task) {
		this.connection = connection;
		this.task = task;
		timeoutRunnable = new TimeoutRunnable(connection, this.task);
		if (Constants.LIFECYCLE_LOG_ENABLED) {
			SdkLogger.logDebug(StoreServiceConnection.TAG, "startTimeout()");
		}
		connection.handler.postDelayed(timeoutRunnable, StoreServiceConnection.timeoutMillis);
	}

	@Override
	public final void onStateChanged(int resultCode, int transactionState) {
		if (Constants.LIFECYCLE_LOG_ENABLED) {
			SdkLogger.logDebug("StoreService.TransactionStateRequestListener", "onStateChanged()");
		}
		// Posting places this response on the handler's looper with the timeout, so the two run
		// one after the other.
		connection.handler.post(new TransactionStateResponseRunnable(this, resultCode, transactionState));
	}
}
