package net.renvifen.hamiapps.sdk;

import net.renvifen.hamiapps.sdk.store.RestoreRequestListenerStub;
import net.renvifen.hamiapps.sdk.store.Transaction;
import net.renvifen.hamiapps.sdk.util.SdkLogger;

/**
 * Receives restore responses on the binder thread and reposts them to the handler thread, so they
 * are serialized with timeouts.
 */
final class RestoreRequestListener extends RestoreRequestListenerStub {

	final StoreServiceConnection storeService;

	StoreTask task;

	TimeoutRunnable timeoutRunnable;

	public RestoreRequestListener(StoreServiceConnection storeService, StoreTask task) {
		this.storeService = storeService;
		this.task = task;
		timeoutRunnable = new TimeoutRunnable(storeService, this.task);
		if (Constants.LIFECYCLE_LOG_ENABLED) {
			SdkLogger.logDebug(StoreServiceConnection.TAG, "startTimeout()");
		}
		Runnable callback = timeoutRunnable;
		// The timeout starts at construction, before the request is sent.
		storeService.handler.postDelayed(callback, StoreServiceConnection.timeoutMillis);
	}

	@Override
	public final void onTransactionsRestored(int resultCode, Transaction[] transactions, boolean lastResponse) {
		if (Constants.LIFECYCLE_LOG_ENABLED) {
			SdkLogger.logDebug("StroreService.RestoreRequestListener", "onResponse()");
		}
		RestoreResponseRunnable action = new RestoreResponseRunnable(this, resultCode, transactions, lastResponse);
		storeService.handler.post(action);
	}
}
