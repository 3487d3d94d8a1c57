/*
 * Declares the callback that reports a result code and an int state in answer to
 * requestTransactionState.
 */
package net.renvifen.hamiapps.sdk.store;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Callback of StoreService.requestTransactionState (ITransactionStateRequestListener in the
 * manager app).
 */
public interface TransactionStateRequestListener extends IInterface {
    public void onStateChanged(final int resultCode, final int state) throws RemoteException;
}
