/*
 * Handles one restore response on the connection's handler thread. If the task is still pending,
 * it cancels the timeout and maps the response code. It reports any error to
 * RestoreResultListener.onResult. It then finishes the task on the last response, or arms a fresh
 * timeout while more responses are due.
 */
package net.renvifen.hamiapps.sdk;

import net.renvifen.hamiapps.sdk.store.RestoreResultListener;
import net.renvifen.hamiapps.sdk.store.Transaction;
import net.renvifen.hamiapps.sdk.util.SdkLogger;

final class RestoreResponseRunnable implements Runnable {

	final RestoreRequestListener listener;

	private final int responseCode;

	private final Transaction[] transactions;

	private final boolean hasMore;

	RestoreResponseRunnable(RestoreRequestListener listener, int responseCode, Transaction[] transactions, boolean hasMore) {
		this.listener = listener;
		this.responseCode = responseCode;
		this.transactions = transactions;
		this.hasMore = hasMore;
	}

	@Override
	public final void run() {
		if (Constants.LIFECYCLE_LOG_ENABLED) {
			SdkLogger.logDebug("StoreService.RestoreRequestListener", "run()");
		}
		// Skips responses for tasks that are no longer pending, such as one already ended by its
		// timeout or by an earlier final response.
		if (listener.connection.pendingTasks.contains(listener.task)) {
			if (Constants.LIFECYCLE_LOG_ENABLED) {
				SdkLogger.logDebug(StoreServiceConnection.TAG, "clearTimeout()");
			}
			listener.connection.handler.removeCallbacks(listener.timeoutRunnable);
			RestoreResultListener resultListener = (RestoreResultListener) listener.task.listener;
			if (Constants.LIFECYCLE_LOG_ENABLED) {
				SdkLogger.logDebug(StoreServiceConnection.TAG, "getRequestCallbackErrorCode()");
			}
			// Map the service response code to a listener error code; -1 means no error
			int errorCode = 0;
			// Same table as the other response runnables: 4 maps to 6, 0 maps to -1 so onResult is
			// skipped, and an unknown code such as 9 falls through as 0.
			if (responseCode == 0) {
				errorCode = -1;
			} else if (responseCode == 1 || responseCode == 2) {
				errorCode = 0;
			} else if (responseCode == 3) {
				errorCode = 4;
			} else if (responseCode == 4) {
				errorCode = 6;
			} else if (responseCode == 5) {
				errorCode = 7;
			} else if (responseCode == 6) {
				errorCode = 8;
			} else if (responseCode == 7) {
				errorCode = 9;
			} else if (responseCode == 8) {
				errorCode = 10;
			}
			if (errorCode != -1) {
				resultListener.onResult(listener.task.request.getKey(), errorCode);
			}
			// On the last response the task is removed, and the service is unbound once no tasks
			// remain.
			if (!hasMore) {
				listener.connection.finishTask(listener.task);
			} else {
				if (Constants.LIFECYCLE_LOG_ENABLED) {
					SdkLogger.logDebug(StoreServiceConnection.TAG, "startTimeout()");
				}
				listener.connection.handler.postDelayed(listener.timeoutRunnable, StoreServiceConnection.timeoutMillis);
			}
		}
	}
}
