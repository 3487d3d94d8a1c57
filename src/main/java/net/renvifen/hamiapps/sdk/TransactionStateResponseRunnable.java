/*
 * Handles the single state response on the handler thread. If the task is still pending, it
 * cancels the timeout and maps the response code. It reports either the state or an error to
 * TransactionResultListener. It then finishes the task, since this callback carries no flag for
 * more responses.
 */
package net.renvifen.hamiapps.sdk;

import net.renvifen.hamiapps.sdk.store.TransactionResultListener;
import net.renvifen.hamiapps.sdk.util.SdkLogger;

final class TransactionStateResponseRunnable implements Runnable {

	final TransactionStateRequestListener listener;

	private final int responseCode;

	private final int transactionState;

	TransactionStateResponseRunnable(TransactionStateRequestListener listener, int responseCode, int transactionState) {
		this.listener = listener;
		this.responseCode = responseCode;
		this.transactionState = transactionState;
	}

	@Override
	public final void run() {
		if (Constants.LIFECYCLE_LOG_ENABLED) {
			SdkLogger.logDebug("StoreService.TransactionStateRequestListener", "run()");
		}
		// A task already finished by its timeout is no longer pending, so the late state is
		// discarded.
		if (listener.connection.pendingTasks.contains(listener.task)) {
			if (Constants.LIFECYCLE_LOG_ENABLED) {
				SdkLogger.logDebug(StoreServiceConnection.TAG, "clearTimeout()");
			}
			listener.connection.handler.removeCallbacks(listener.timeoutRunnable);
			TransactionResultListener resultListener = (TransactionResultListener) listener.task.listener;
			if (Constants.LIFECYCLE_LOG_ENABLED) {
				SdkLogger.logDebug(StoreServiceConnection.TAG, "getRequestCallbackErrorCode()");
			}
			// Map the service response code to a listener error code; -1 means no error
			int errorCode = 0;
			// For example, responseCode 5 gives errorCode 7 and a call to onResult; responseCode 0
			// gives -1, and the state goes to onStatus instead.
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
			// Success reports the state through onStatus; every other code goes through onResult.
			if (errorCode == -1) {
				resultListener.onStatus(listener.task.request.getKey(), transactionState);
			} else {
				resultListener.onResult(listener.task.request.getKey(), errorCode);
			}
			listener.connection.finishTask(listener.task);
		}
	}
}
