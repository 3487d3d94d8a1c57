/*
 * Receives transaction-state calls on this binder and passes the result code and state to the
 * subclass's onStateChanged. Apart from the descriptor query, any other code goes to Binder's
 * default handling.
 */
package net.renvifen.hamiapps.sdk.store;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class TransactionStateRequestListenerStub extends Binder implements TransactionStateRequestListener {
    private static final String DESCRIPTOR = "net.renvifen.hamiapps.am.store.ITransactionStateRequestListener";
    /**
     * Must equal the code the proxy sends, since onTransact dispatches on it.
     */
    static final int TRANSACTION_onStateChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);

    public TransactionStateRequestListenerStub() {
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
            case TRANSACTION_onStateChanged:
                // The interface token is checked first, so a parcel written for another interface
                // is rejected before its ints are read.
                data.enforceInterface(DESCRIPTOR);
                
                // Read order: result code, then state; both plain ints.
                final int resultCode = data.readInt();
                final int transactionState = data.readInt();
                this.onStateChanged(resultCode, transactionState);

                return true;
        }
        return super.onTransact(code, data, reply, flags);
    }
}
