/*
 * Runs when a request's wait runs out: it reports error 1 to the task's listener and finishes the
 * task, so later responses no longer find it pending and are ignored.
 */
package net.renvifen.hamiapps.sdk;

import net.renvifen.hamiapps.sdk.util.SdkLogger;

final class TimeoutRunnable implements Runnable {

	final StoreServiceConnection connection;

	private StoreTask task;

	public TimeoutRunnable(StoreServiceConnection connection, StoreTask task) {
		this.connection = connection;
		this.task = task;
	}

	@Override
	public final void run() {
		if (Constants.LIFECYCLE_LOG_ENABLED) {
			SdkLogger.logDebug("StoreService.TimeoutRunnable", "timeout()");
		}
		task.listener.onResult(task.request.getKey(), 1);
		connection.finishTask(task);
	}
}
