/*
 * Declares the three store requests; each takes an options Bundle, which may be null, and a
 * listener that receives the answer as a separate Binder callback rather than as a return value.
 */
package net.renvifen.hamiapps.sdk.store;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The manager app's bound store service (IStoreService); StoreServiceStub receives these calls,
 * StoreServiceProxy sends them.
 */
public interface StoreService extends IInterface {
    public void requestProducts(final Bundle options, final ProductRequestListener listener) throws RemoteException;

    public void restoreTransactions(final Bundle options, final RestoreRequestListener listener) throws RemoteException;

    public void requestTransactionState(final Bundle options, final TransactionStateRequestListener listener)
            throws RemoteException;
}
