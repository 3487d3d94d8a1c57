/*
 * Receives product-list callbacks from the store service for one StoreTask and passes each one to
 * the connection's handler thread as a ProductResponseRunnable. Creating the listener arms a
 * timeout: it posts a TimeoutRunnable to the same handler for StoreServiceConnection.timeoutMillis
 * (60 seconds), and the response runnable later cancels or re-arms it.
 */
package net.renvifen.hamiapps.sdk;

import net.renvifen.hamiapps.sdk.store.Product;
import net.renvifen.hamiapps.sdk.store.ProductRequestListenerStub;
import net.renvifen.hamiapps.sdk.util.SdkLogger;

final class ProductRequestListener extends ProductRequestListenerStub {

	final StoreServiceConnection connection;

	StoreTask task;

	TimeoutRunnable timeoutRunnable;

	public ProductRequestListener(StoreServiceConnection connection, StoreTask task) {
		this.connection = connection;
		this.task = task;
		timeoutRunnable = new TimeoutRunnable(connection, this.task);
		if (Constants.LIFECYCLE_LOG_ENABLED) {
			SdkLogger.logDebug(StoreServiceConnection.TAG, "startTimeout()");
		}
		connection.handler.postDelayed(timeoutRunnable, StoreServiceConnection.timeoutMillis);
	}

	@Override
	public final void onProductsReceived(int resultCode, Product[] products, String[] missingProductIdentifiers, boolean lastResponse) {
		if (Constants.LIFECYCLE_LOG_ENABLED) {
			SdkLogger.logDebug("StoreService.ProductRequestListener", "onProductsReceived()");
		}
		// The work is posted rather than done here, so responses and the timeout run one at a time
		// on the same looper.
		connection.handler.post(new ProductResponseRunnable(this, resultCode, products, missingProductIdentifiers, lastResponse));
	}
}
