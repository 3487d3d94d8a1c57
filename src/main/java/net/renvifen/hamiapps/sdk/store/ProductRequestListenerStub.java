/*
 * Receives product-result transactions on the listener side. It unpacks the result code, products,
 * unrecognized keys and finished flag in the proxy's write order, then hands them to the
 * subclass's onProductsReceived.
 */
package net.renvifen.hamiapps.sdk.store;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class ProductRequestListenerStub extends Binder implements ProductRequestListener {
    private static final String DESCRIPTOR = "net.renvifen.hamiapps.am.store.IProductRequestListener";
    /**
     * The proxy uses this same code, and both sides must agree on the value for the call to
     * dispatch.
     */
    static final int TRANSACTION_onProductsReceived = (IBinder.FIRST_CALL_TRANSACTION + 0);
    
    public ProductRequestListenerStub() {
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
            case TRANSACTION_onProductsReceived:
                // Rejects parcels whose interface token does not match this descriptor before any
                // field is read.
                data.enforceInterface(DESCRIPTOR);
                
                final int resultCode = data.readInt();
                final Product[] products = (Product[]) data.createTypedArray(Product.CREATOR);
                final String[] unrecognizedKeys = data.createStringArray();
                final boolean finished = (data.readInt() != 0);
                this.onProductsReceived(resultCode, products, unrecognizedKeys, finished);

                return true;
        }
        // Other codes go to Binder's default handling.
        return super.onTransact(code, data, reply, flags);
    }
}
