/*
 * Rebuilds Product objects from a parcel through Product's parcel constructor, and supplies
 * Product arrays for unparceling.
 */
package net.renvifen.hamiapps.sdk.store;

import android.os.Parcel;
import android.os.Parcelable;

final class ProductCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(final Parcel in) {
        return new Product(in);
    }

    @Override
    public final Object[] newArray(final int size) {
        return new Product[size];
    }
}
