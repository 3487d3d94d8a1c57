package net.renvifen.hamiapps.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import net.renvifen.hamiapps.sdk.exception.AppNotFoundException;
import net.renvifen.hamiapps.sdk.store.Transaction;
import net.renvifen.hamiapps.sdk.store.TransactionInfo;
import net.renvifen.hamiapps.sdk.store.TransactionResultListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreServiceConnectionTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private final List<String> results = new ArrayList<>();

    private final TransactionResultListener listener = new TransactionResultListener() {
        @Override
        public void onResult2(String key, int resultCode) {
            results.add(key + " result " + resultCode);
        }

        @Override
        public void onStatus(String key, int status) {
            results.add(key + " status " + status);
        }
    };

    @Test
    public void transactionStateRequestWithoutTheManagerAppReportsCode2() {
        new StoreServiceConnection(context).sendTransactionStateRequest2(new TransactionInfo("order-1", "tx-1", "receipt-1"), listener);
        assertEquals(List.of("order-1 result 2"), results);
    }

    @Test
    public void transactionStateRequestRefusesNullArguments() {
        StoreServiceConnection connection = new StoreServiceConnection(context);
        assertThrows(IllegalArgumentException.class, () -> connection.sendTransactionStateRequest2(null, listener));
        assertThrows(IllegalArgumentException.class,
                () -> connection.sendTransactionStateRequest2(new TransactionInfo("order-1", "tx-1", "receipt-1"), null));
        assertEquals(List.of(), results);
    }

    @Test
    public void purchaseIntentNeedsTheManagerAppAndAProduct() {
        assertThrows(AppNotFoundException.class, () -> StoreServiceConnection.getPurchaseIntent2(context, "coins"));
        assertThrows(IllegalArgumentException.class, () -> StoreServiceConnection.getPurchaseIntent2(context, null));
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
        assertNull(StoreServiceConnection.getTransactionFromBundle(context, extras));

        extras.putString(Constants.EXTRA_TRANSACTION_IDENTIFIER, "tx-1");
        Transaction transaction = StoreServiceConnection.getTransactionFromBundle(context, extras);
        assertEquals("tx-1 coins 1 receipt-1 2024-01-02 2024-01-09",
                transaction.getTransactionIdentifier() + " " + transaction.getProductIdentifier() + " "
                        + transaction.getQuantity() + " " + transaction.getReceipt() + " "
                        + transaction.getPurchaseDate() + " " + transaction.getRefundDueDate());
    }
}
