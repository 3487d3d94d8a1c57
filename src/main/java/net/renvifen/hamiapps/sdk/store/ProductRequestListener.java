/*
 * Declares the single callback through which requestProducts hands its results back over Binder.
 */
package net.renvifen.hamiapps.sdk.store;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Callback of StoreService.requestProducts (IProductRequestListener in the manager app).
 */
public interface ProductRequestListener extends IInterface {
    public void onProductsReceived(final int resultCode, final Product[] products,
            final String[] unrecognizedKeys, final boolean finished) throws RemoteException;
}
