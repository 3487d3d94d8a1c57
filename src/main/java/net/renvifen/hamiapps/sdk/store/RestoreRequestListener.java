/*
 * Declares the callback through which restoreTransactions delivers a result code and restored
 * Transaction objects over Binder.
 */
package net.renvifen.hamiapps.sdk.store;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Callback of StoreService.restoreTransactions (IRestoreRequestListener in the manager app).
 */
public interface RestoreRequestListener extends IInterface {
    public void onTransactionsRestored(final int resultCode, final Transaction[] transactions,
            final boolean finished) throws RemoteException;
}
