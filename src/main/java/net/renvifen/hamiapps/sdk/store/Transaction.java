/*
 * Holds one purchase as final fields and moves it across Binder: writeToParcel writes the
 * identifiers, the quantity int, the receipt and the two date strings in constructor order, and
 * the Parcel constructor reads them back in that same order through the main constructor.
 */
package net.renvifen.hamiapps.sdk.store;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A purchase made through the manager app. The parcel holds the fields in constructor order.
 */
public final class Transaction implements Parcelable {
    public static final Parcelable.Creator CREATOR = new TransactionCreator();

    private final String transactionIdentifier;
    private final String productIdentifier;
    private final int quantity;
    private final String receipt;
    private final String purchaseDate;
    private final String refundDueDate;

    /**
     * No checks: nulls and any quantity, including zero or negative, are stored as given.
     */
    public Transaction(final String transactionIdentifier, final String productIdentifier, final int quantity,
            final String receipt, final String purchaseDate, final String refundDueDate) {
        this.transactionIdentifier = transactionIdentifier;
        this.productIdentifier = productIdentifier;
        this.quantity = quantity;
        this.receipt = receipt;
        this.purchaseDate = purchaseDate;
        this.refundDueDate = refundDueDate;
    }

    public Transaction(final Parcel in) {
        // Java evaluates arguments left to right, so the six reads happen in the order
        // writeToParcel wrote them; reordering either side shifts every later field.
        this(in.readString(), in.readString(), in.readInt(), in.readString(), in.readString(), in.readString());
    }

    public final String getTransactionIdentifier() {
        return transactionIdentifier;
    }

    public final String getProductIdentifier() {
        return productIdentifier;
    }

    public final int getQuantity() {
        return quantity;
    }

    public final String getReceipt() {
        return receipt;
    }

    public final String getPurchaseDate() {
        return purchaseDate;
    }

    public final String getRefundDueDate() {
        return refundDueDate;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(final Parcel out, final int flags) {
        out.writeString(transactionIdentifier);
        out.writeString(productIdentifier);
        out.writeInt(quantity);
        out.writeString(receipt);
        out.writeString(purchaseDate);
        out.writeString(refundDueDate);
    }
}
