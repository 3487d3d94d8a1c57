/*
 * Robolectric tests of StoreServiceConnection: transaction-state requests with and without the
 * manager app, argument checks, purchase intents and reading a Transaction from extras. Every
 * reply goes into results through one listener, as "order result code" for onResult and "order
 * status state" for onStatus, so each test compares the whole sequence of calls. Where the manager
 * app is needed, the test installs its package and serves its store service itself. It then steps
 * the main looper and the connection's handler looper by hand to deliver the binding, the reply
 * and the timeout.
 */
package net.renvifen.hamiapps.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.renvifen.hamiapps.sdk.exception.AppNotFoundException;
import net.renvifen.hamiapps.sdk.store.ProductRequestListener;
import net.renvifen.hamiapps.sdk.store.RestoreRequestListener;
import net.renvifen.hamiapps.sdk.store.StoreServiceStub;
import net.renvifen.hamiapps.sdk.store.Transaction;
import net.renvifen.hamiapps.sdk.store.TransactionInfo;
import net.renvifen.hamiapps.sdk.store.TransactionResultListener;
import net.renvifen.hamiapps.sdk.store.TransactionStateRequestListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreServiceConnectionTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * JUnit builds a fresh instance for each test method, so this list starts empty in every test;
     * entries appear in the order the listener was called.
     */
    private final List<String> results = new ArrayList<>();

    private final TransactionResultListener listener = new TransactionResultListener() {
        @Override
        public void onResult(String key, int resultCode) {
            results.add(key + " result " + resultCode);
        }

        @Override
        public void onStatus(String key, int status) {
            results.add(key + " status " + status);
        }
    };

    @Test
    public void transactionStateRequestWithoutTheManagerAppReportsCode2() {
        new StoreServiceConnection(context).sendTransactionStateRequest(new TransactionInfo("order-1", "tx-1", "receipt-1"), listener);
        // No looper is idled, so the missing manager app is reported during the call itself, as
        // result code 2.
        assertEquals(List.of("order-1 result 2"), results);
    }

    @Test
    public void transactionStateReplyFromTheManagersServiceReachesTheListenerAndNoReplyTimesOut() {
        // The test plays the manager app: its package with its certificate, and its store service,
        // which answers tx-1 with state 4 and never answers anything else.
        PackageInfo manager = new PackageInfo();
        manager.packageName = Constants.AM_PACKAGE;
        manager.versionCode = 13;
        manager.signatures = new Signature[] {new Signature(Constants.CERTIFICATE_ENCODED)};
        shadowOf(context.getPackageManager()).installPackage(manager);
        StoreServiceStub service = new StoreServiceStub() {
            @Override
            public IBinder asBinder() {
                // The stub is itself the binder that is handed over when the connection binds.
                return this;
            }

            @Override
            public void requestProducts(Bundle options, ProductRequestListener listener) {
            }

            @Override
            public void restoreTransactions(Bundle options, RestoreRequestListener listener) {
            }

            @Override
            public void requestTransactionState(Bundle options, TransactionStateRequestListener listener) throws RemoteException {
                if ("tx-1".equals(options.getString(Constants.EXTRA_TRANSACTION_IDENTIFIER))) {
                    // Result code 0 with state 4 reaches the test listener as onStatus for order-1
                    // with 4, not as onResult.
                    listener.onStateChanged(0, 4);
                }
            }
        };
        // From here on, binding to the manager's store service component connects to the anonymous
        // service above.
        shadowOf((Application) context).setComponentNameAndServiceForBindService(
                new ComponentName(Constants.AM_PACKAGE, Constants.AM_STORE_SERVICE), service);
        StoreServiceConnection connection = new StoreServiceConnection(context);

        connection.sendTransactionStateRequest(new TransactionInfo("order-1", "tx-1", "receipt-1"), listener);
        // Idling the main looper delivers the bind answer; after that, what the connection queued
        // on its handler's looper runs when that looper is idled separately.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(connection.handler.getLooper()).idle();
        assertEquals(List.of("order-1 status 4"), results);

        connection.sendTransactionStateRequest(new TransactionInfo("order-2", "tx-2", "receipt-2"), listener);
        shadowOf(Looper.getMainLooper()).idle();
        // idleFor moves the clock forward by exactly the timeout, so tx-2, which is never
        // answered, ends with result code 1. Order-1 gets no second entry even though the clock
        // has passed its timeout too, so an answered request yields no late result.
        shadowOf(connection.handler.getLooper()).idleFor(Duration.ofMillis(StoreServiceConnection.timeoutMillis));
        assertEquals(List.of("order-1 status 4", "order-2 result 1"), results);
    }

    @Test
    public void transactionStateRequestRefusesNullArguments() {
        StoreServiceConnection connection = new StoreServiceConnection(context);
        assertThrows(IllegalArgumentException.class, () -> connection.sendTransactionStateRequest(null, listener));
        assertThrows(IllegalArgumentException.class,
                () -> connection.sendTransactionStateRequest(new TransactionInfo("order-1", "tx-1", "receipt-1"), null));
        // Refused arguments throw before the listener is called, so nothing is recorded.
        assertEquals(List.of(), results);
    }

    @Test
    public void purchaseIntentNeedsTheManagerAppAndAProduct() {
        assertThrows(AppNotFoundException.class, () -> StoreServiceConnection.getPurchaseIntent(context, "coins"));
        // A null product is refused with IllegalArgumentException even though the manager app is
        // missing, so the product check takes precedence over the app check.
        assertThrows(IllegalArgumentException.class, () -> StoreServiceConnection.getPurchaseIntent(context, null));
    }

    @Test
    public void transactionFromBundleNeedsATransactionId() {
        Bundle extras = new Bundle();
        extras.putString(Constants.EXTRA_PRODUCT_IDENTIFIER, "coins");
        extras.putInt(Constants.EXTRA_QUANTITY, 1);
        extras.putString(Constants.EXTRA_RECEIPT, "receipt-1");
        extras.putString(Constants.EXTRA_DATE, "2024-01-02");
        extras.putString(Constants.EXTRA_REFUND_DUE_DATE, "2024-01-09");
        assertNull(StoreServiceConnection.getTransactionFromBundle(context, extras));
        extras.putString(Constants.EXTRA_TRANSACTION_IDENTIFIER, "");
        // An empty transaction id is refused like a missing one: both give null, even though every
        // other field is set.
        assertNull(StoreServiceConnection.getTransactionFromBundle(context, extras));

        extras.putString(Constants.EXTRA_TRANSACTION_IDENTIFIER, "tx-1");
        Transaction transaction = StoreServiceConnection.getTransactionFromBundle(context, extras);
        // With an id present, each extra comes back through its own getter, quantity 1 included.
        assertEquals("tx-1 coins 1 receipt-1 2024-01-02 2024-01-09",
                transaction.getTransactionIdentifier() + " " + transaction.getProductIdentifier() + " "
                        + transaction.getQuantity() + " " + transaction.getReceipt() + " "
                        + transaction.getPurchaseDate() + " " + transaction.getRefundDueDate());
    }
}
