/*
 * Robolectric tests that the binder classes pass calls through unchanged. A StoreServiceProxy
 * wrapping a local StoreServiceStub must hand the stub the same bundle contents and the same
 * listener, and a RestoreRequestListenerProxy must deliver every Transaction field to its stub.
 * The stubs record what they receive in the test's fields, which are read as soon as the call
 * returns, because the calls finish before returning within the same process.
 */
package net.renvifen.hamiapps.sdk.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Bundle;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreBinderTest {
    /**
     * Set by the service stub below; it stays null until requestTransactionState reaches the stub.
     */
    private Bundle receivedOptions;

    private Object receivedListener;

    private Transaction[] restored;

    @Test
    public void proxyCallsReachTheStubWithTheBundleAndTheListener() throws Exception {
        StoreServiceStub service = new StoreServiceStub() {
            @Override
            public IBinder asBinder() {
                return this;
            }

            @Override
            public void requestProducts(Bundle options, ProductRequestListener listener) {
            }

            @Override
            public void restoreTransactions(Bundle options, RestoreRequestListener listener) {
            }

            @Override
            public void requestTransactionState(Bundle options, TransactionStateRequestListener listener) {
                receivedOptions = options;
                receivedListener = listener;
            }
        };
        TransactionStateRequestListenerStub listener = new TransactionStateRequestListenerStub() {
            @Override
            public void onStateChanged(int resultCode, int state) {
            }
        };
        Bundle options = new Bundle();
        options.putString("TRANSACTION_IDENTIFIER", "tx-1");

        new StoreServiceProxy(service).requestTransactionState(options, listener);

        assertEquals("tx-1", receivedOptions.getString("TRANSACTION_IDENTIFIER"));
        // The listener arrives as the very object passed in, not as a new wrapper around its
        // binder.
        assertSame(listener, receivedListener);
    }

    @Test
    public void restoredTransactionsCrossTheBinderFieldByField() throws Exception {
        RestoreRequestListenerStub listener = new RestoreRequestListenerStub() {
            @Override
            public void onTransactionsRestored(int resultCode, Transaction[] transactions, boolean finished) {
                restored = transactions;
            }
        };

        new RestoreRequestListenerProxy(listener).onTransactionsRestored(0,
                new Transaction[] { new Transaction("tx-1", "coins", 2, "receipt-1", "2024-01-02", "2024-01-09") }, true);

        // Only the first element is checked, since one Transaction was sent.
        Transaction transaction = restored[0];
        assertEquals("tx-1 coins 2 receipt-1 2024-01-02 2024-01-09",
                transaction.getTransactionIdentifier() + " " + transaction.getProductIdentifier() + " "
                        + transaction.getQuantity() + " " + transaction.getReceipt() + " "
                        + transaction.getPurchaseDate() + " " + transaction.getRefundDueDate());
    }
}
