/*
 * Serves the store service over binder. onTransact decodes each incoming call's optional Bundle
 * and listener binder, then invokes the matching abstract method, while asInterface turns a binder
 * into a StoreService for callers. All three calls share one layout: interface token, a presence
 * int, the Bundle if present, then a listener binder. A listener binder becomes the local object
 * when one lives in this process, and otherwise a one-way proxy that sends results back.
 */
package net.renvifen.hamiapps.sdk.store;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class StoreServiceStub extends Binder implements StoreService {
    private static final String DESCRIPTOR = "net.renvifen.hamiapps.am.store.IStoreService";
    /**
     * Codes are assigned in order from FIRST_CALL_TRANSACTION. The sending side must use the same
     * numbering, or calls reach the wrong handler.
     */
    static final int TRANSACTION_requestProducts = (IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_restoreTransactions = (IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_requestTransactionState = (IBinder.FIRST_CALL_TRANSACTION + 2);

    public StoreServiceStub() {
        attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns null for a null binder, and the local StoreService itself when the binder belongs to
     * this process. Otherwise it returns a StoreServiceProxy wrapping the binder.
     */
    public static StoreService asInterface(final IBinder obj) {
        if ((obj == null)) {
            return null;
        }
        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
        if (((iin != null) && (iin instanceof StoreService))) {
            return ((StoreService) iin);
        }
        return new StoreServiceProxy(obj);
    }

    @Override
    public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags)
            throws RemoteException {
        switch (code) {
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_requestProducts: {
                data.enforceInterface(DESCRIPTOR);
                Bundle bundle;
                // A zero int means the sender wrote no Bundle, so the service receives null;
                // otherwise the Bundle follows directly.
                if (data.readInt() != 0) {
                	bundle = Bundle.CREATOR.createFromParcel(data);
                } else {
                	bundle = null;
                }
                final android.os.IBinder b = data.readStrongBinder();
                ProductRequestListener listener;
                if (b == null) {
                    listener = null;
                } else {
                    // Same-process listeners are used directly, while remote ones are wrapped so
                    // results go back through the binder.
                    final IInterface iin = b.queryLocalInterface("net.renvifen.hamiapps.am.store.IProductRequestListener");
                    listener = iin != null && iin instanceof ProductRequestListener ? (ProductRequestListener) iin
                            : new ProductRequestListenerProxy(b);
                }
                this.requestProducts(bundle, listener);
                // Writing no exception tells the caller the call completed normally; the results
                // themselves travel through the listener's own transactions.
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_restoreTransactions: {
                data.enforceInterface(DESCRIPTOR);
                Bundle bundle;
                // Decoding is the same as for requestProducts, except that the listener is wrapped
                // as a restore listener.
                if (data.readInt() != 0) {
                	bundle = Bundle.CREATOR.createFromParcel(data);
                } else {
                	bundle = null;
                }
                final android.os.IBinder b = data.readStrongBinder();
                RestoreRequestListener listener;
                if (b == null) {
                    listener = null;
                } else {
                    final IInterface iin = b.queryLocalInterface("net.renvifen.hamiapps.am.store.IRestoreRequestListener");
                    listener = iin != null && iin instanceof RestoreRequestListener ? (RestoreRequestListener) iin
                            : new RestoreRequestListenerProxy(b);
                }
                this.restoreTransactions(bundle, listener);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_requestTransactionState: {
                data.enforceInterface(DESCRIPTOR);
                Bundle bundle;
                // Decoding is the same again, with the listener wrapped as a transaction-state
                // listener.
                if (data.readInt() != 0) {
                	bundle = Bundle.CREATOR.createFromParcel(data);
                } else {
                	bundle = null;
                }
                final android.os.IBinder b = data.readStrongBinder();
                TransactionStateRequestListener listener;
                if (b == null) {
                    listener = null;
                } else {
                    final IInterface iin = b.queryLocalInterface("net.renvifen.hamiapps.am.store.ITransactionStateRequestListener");
                    listener = iin != null && iin instanceof TransactionStateRequestListener
                            ? (TransactionStateRequestListener) iin
                            : new TransactionStateRequestListenerProxy(b);
                }
                this.requestTransactionState(bundle, listener);
                reply.writeNoException();
                return true;
            }

        }
        // Codes not listed here are left to Binder's default handling.
        return super.onTransact(code, data, reply, flags);
    }

}
