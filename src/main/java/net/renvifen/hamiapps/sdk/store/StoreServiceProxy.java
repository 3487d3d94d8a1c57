/*
 * Turns each StoreService call into one Binder transaction on the remote IBinder: the shared call
 * method writes the options and listener, transacts with that method's code from StoreServiceStub,
 * and rethrows any exception the service reported. The three public methods differ only in that
 * code.
 */
package net.renvifen.hamiapps.sdk.store;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Sending side of the store service; writes what StoreServiceStub reads: the token, an int flag
 * and the bundle (0 for null), then the listener's binder. Calls wait for the reply.
 */
final class StoreServiceProxy implements StoreService {
    private IBinder remote;

    StoreServiceProxy(final IBinder remote) {
        this.remote = remote;
    }

    private void call(final int code, final Bundle options, final IInterface listener) throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
            // Must match the descriptor that StoreServiceStub reads first.
            data.writeInterfaceToken("net.renvifen.hamiapps.am.store.IStoreService");
            // The 1 or 0 tells the reader whether a bundle follows, so null options write only the
            // 0.
            if (options != null) {
                data.writeInt(1);
                options.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
            data.writeStrongBinder(listener != null ? listener.asBinder() : null);
            // Flags 0 makes a blocking call, not one-way, so reply holds the outcome.
            remote.transact(code, data, reply, 0);
            // Rethrows an exception the service wrote into the reply; a normal reply reads nothing
            // more.
            reply.readException();
        } finally {
            // Both parcels go back to the pool even when transact or readException throws.
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final void requestProducts(final Bundle options, final ProductRequestListener listener) throws RemoteException {
        call(StoreServiceStub.TRANSACTION_requestProducts, options, listener);
    }

    @Override
    public final void restoreTransactions(final Bundle options, final RestoreRequestListener listener) throws RemoteException {
        call(StoreServiceStub.TRANSACTION_restoreTransactions, options, listener);
    }

    @Override
    public final void requestTransactionState(final Bundle options, final TransactionStateRequestListener listener)
            throws RemoteException {
        call(StoreServiceStub.TRANSACTION_requestTransactionState, options, listener);
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }
}
