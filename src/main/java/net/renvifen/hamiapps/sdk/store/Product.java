/*
 * Carries one product identifier across a Parcel: writeToParcel writes the string and the Parcel
 * constructor reads it back, which CREATOR relies on.
 */
package net.renvifen.hamiapps.sdk.store;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A product sent by the manager app in reply to requestProducts; the parcel holds its identifier.
 */
public final class Product implements Parcelable {
    public static final Parcelable.Creator CREATOR = new ProductCreator();

    private final String productIdentifier;

    public Product(final Parcel in) {
        productIdentifier = in.readString();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(final Parcel out, final int flags) {
        out.writeString(productIdentifier);
    }
}
