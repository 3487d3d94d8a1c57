/*
 * Reports a transaction-state change to a remote listener as a one-way binder call. The parcel
 * carries the interface token, the result code and the state, in the order
 * TransactionStateRequestListenerStub reads them.
 */
package net.renvifen.hamiapps.sdk.store;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class TransactionStateRequestListenerProxy implements TransactionStateRequestListener {
    private IBinder remote;
    
    TransactionStateRequestListenerProxy(final IBinder remote) {
        this.remote = remote;
    }
    
    @Override
    public final void onStateChanged(final int resultCode, final int state) throws RemoteException {
        final Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("net.renvifen.hamiapps.am.store.ITransactionStateRequestListener");
            data.writeInt(resultCode);
            data.writeInt(state);
            // The call is one-way: it returns without waiting, and the reply parcel is null.
            remote.transact(TransactionStateRequestListenerStub.TRANSACTION_onStateChanged, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }
}
