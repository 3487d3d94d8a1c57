package net.renvifen.hamiapps.sdk;

import net.renvifen.hamiapps.sdk.store.Product;
import net.renvifen.hamiapps.sdk.store.ProductRequestListenerStub;
import net.renvifen.hamiapps.sdk.util.SdkLogger;

/**
 * Receives product responses on the binder thread and reposts them to the handler thread, so they
 * are serialized with timeouts.
 */
final class ProductRequestListener extends ProductRequestListenerStub {

	final StoreServiceConnection storeService;

	StoreTask task;

	TimeoutRunnable timeoutRunnable;

	public ProductRequestListener(StoreServiceConnection storeService, StoreTask task) {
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
	public final void onProductsReceived(int resultCode, Product[] products, String[] missingProductIdentifiers, boolean lastResponse) {
		if (Constants.LIFECYCLE_LOG_ENABLED) {
			SdkLogger.logDebug("StroreService.ProductRequestListener", "onResponse()");
		}
		ProductResponseRunnable action = new ProductResponseRunnable(this, resultCode, products, missingProductIdentifiers, lastResponse);
		storeService.handler.post(action);
	}
}
