/*
 * Sends product results across a binder to a remote product listener. It packs them into a parcel
 * in a fixed order and issues a one-way transaction. The write order must match what
 * ProductRequestListenerStub reads back.
 */
package net.renvifen.hamiapps.sdk.store;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class ProductRequestListenerProxy implements ProductRequestListener {
    private IBinder remote;
    
    ProductRequestListenerProxy(final IBinder remote) {
        this.remote = remote;
    }
    
    @Override
    public final void onProductsReceived(final int resultCode, final Product[] products,
            final String[] unrecognizedKeys, final boolean finished) throws RemoteException {
        final Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("net.renvifen.hamiapps.am.store.IProductRequestListener");
            data.writeInt(resultCode);
            data.writeTypedArray(products, 0);
            data.writeStringArray(unrecognizedKeys);
            data.writeInt(finished ? 1 : 0);
            // FLAG_ONEWAY returns without waiting for the receiver, so no reply parcel is needed.
            remote.transact(ProductRequestListenerStub.TRANSACTION_onProductsReceived, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }
}
