/*
 * Forwards restored transactions to a remote restore listener as a one-way binder call. It writes
 * the result code, the transaction array and the finished flag in the order
 * RestoreRequestListenerStub reads them.
 */
package net.renvifen.hamiapps.sdk.store;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class RestoreRequestListenerProxy implements RestoreRequestListener {
    private IBinder remote;
    
    RestoreRequestListenerProxy(final IBinder remote) {
        this.remote = remote;
    }
    
    @Override
    public final void onTransactionsRestored(final int resultCode, final Transaction[] transactions,
            final boolean finished) throws RemoteException {
        final Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("net.renvifen.hamiapps.am.store.IRestoreRequestListener");
            data.writeInt(resultCode);
            data.writeTypedArray(transactions, 0);
            // The boolean goes over the wire as an int: 1 for true, 0 for false.
            data.writeInt(finished ? 1 : 0);
            remote.transact(RestoreRequestListenerStub.TRANSACTION_onTransactionsRestored, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }
}
