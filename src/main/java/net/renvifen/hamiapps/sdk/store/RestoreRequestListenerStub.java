/*
 * Decodes restore-result transactions arriving on this binder and passes the result code,
 * transactions and finished flag to the subclass's onTransactionsRestored. An interface-descriptor
 * query is answered with the descriptor string.
 */
package net.renvifen.hamiapps.sdk.store;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RestoreRequestListenerStub extends Binder implements RestoreRequestListener {
    private static final String DESCRIPTOR = "net.renvifen.hamiapps.am.store.IRestoreRequestListener";
    static final int TRANSACTION_onTransactionsRestored = (IBinder.FIRST_CALL_TRANSACTION + 0);

    public RestoreRequestListenerStub() {
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
    
    @Override
    public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags)
            throws RemoteException {
        switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_onTransactionsRestored:
                // Throws if the caller's interface token differs from this descriptor, so
                // mismatched parcels are not decoded.
                data.enforceInterface(DESCRIPTOR);
                
                final int resultCode = data.readInt();
                final Transaction[] transactions = (Transaction[]) data.createTypedArray(Transaction.CREATOR);
                // Any nonzero int counts as finished, which matches the proxy's 1/0 encoding.
                final boolean finished = (data.readInt() != 0);
                this.onTransactionsRestored(resultCode, transactions, finished);

                return true;
        }
        // Unknown codes fall through to Binder's default handling.
        return super.onTransact(code, data, reply, flags);
    }
}
