/*
 * Copies an AddToCartProductVariation into and out of an Android Parcel for Parceler. An
 * IdentityCollection keys each instance, so one written twice in a pass is stored once and
 * restored as the same object. Booleans go out as ints 1 or 0 and prices as doubles. The
 * attributes map goes out as a count followed by key/value string pairs. read must take values in
 * the same order write puts them, or every later field shifts.
 */
package com.syvetor.store.wooangoshtarkade.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class AddToCartProductVariation$$Parcelable implements Parcelable, ParcelWrapper<AddToCartProductVariation> {
    private AddToCartProductVariation variation;
    public static final Creator$$9 CREATOR = new Creator$$9();

    public AddToCartProductVariation$$Parcelable(AddToCartProductVariation variation) {
        super();
        this.variation = variation;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        write(this.variation, parcel, flag, new IdentityCollection());
    }

    public static void write(AddToCartProductVariation variation, Parcel parcel, int flag, IdentityCollection identityCollection) {
        // -1 means not yet seen in this pass; any other key is written alone, with no fields after
        // it.
        int key = identityCollection.getKey(variation);
        if (key != -1) {
            parcel.writeInt(key);
        } else {
            parcel.writeInt(identityCollection.put(variation));
            // The field order here is the wire format: visibility, display price, virtual,
            // purchasable, in stock, attributes, downloadable, id, active, regular price. read
            // mirrors it exactly.
            parcel.writeInt(variation.mVariationIsVisible ? 1 : 0);
            parcel.writeDouble(variation.mDisplayPrice);
            parcel.writeInt(variation.mIsVirtual ? 1 : 0);
            parcel.writeInt(variation.mIsPurchasable ? 1 : 0);
            parcel.writeInt(variation.mIsInStock ? 1 : 0);
            if (variation.mAttributes == null) {
                // -1 marks a null map, so read restores null rather than an empty map.
                parcel.writeInt(-1);
            } else {
                parcel.writeInt(variation.mAttributes.size());
                // Each entry becomes two strings, key then value, so a map of size 2 occupies four
                // strings after the count.
                Iterator<Map.Entry<String, String>> iterator = variation.mAttributes.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    parcel.writeString(entry.getKey());
                    parcel.writeString(entry.getValue());
                }
            }

            parcel.writeInt(variation.mIsDownloadable ? 1 : 0);
            parcel.writeInt(variation.mVariationId);
            parcel.writeInt(variation.mVariationIsActive ? 1 : 0);
            parcel.writeDouble(variation.mDisplayRegularPrice);
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public AddToCartProductVariation getParcel() {
        return this.variation;
    }

    public static AddToCartProductVariation read(Parcel parcel, IdentityCollection identityCollection) {
        int identity = parcel.readInt();
        AddToCartProductVariation variation;
        if (identityCollection.containsKey(identity)) {
            // A reserved but unfilled key means a reference back into an object still being built,
            // so deserialization stops with an exception.
            if (identityCollection.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }

            variation = identityCollection.get(identity);
        } else {
            int reservation = identityCollection.reserve();
            variation = new AddToCartProductVariation();
            // Registered before fields are read, so later references to this key get this
            // instance.
            identityCollection.put(reservation, variation);
            // Any int other than 1 reads as false; write only emits 1 or 0.
            variation.mVariationIsVisible = parcel.readInt() == 1;
            variation.mDisplayPrice = parcel.readDouble();
            variation.mIsVirtual = parcel.readInt() == 1;
            variation.mIsPurchasable = parcel.readInt() == 1;
            variation.mIsInStock = parcel.readInt() == 1;
            int size = parcel.readInt();
            HashMap<String, String> map;
            if (size < 0) {
                map = null;
            } else {
                // Rebuilt as a HashMap regardless of the map type that was written, so any entry
                // order the original map had is not carried over.
                map = new HashMap<>(size);

                for (int i = 0; i < size; ++i) {
                    String key = parcel.readString();
                    String value = parcel.readString();
                    // A repeated key in the stream would overwrite the earlier value, though write
                    // emits each map key once.
                    map.put(key, value);
                }
            }

            variation.mAttributes = map;
            variation.mIsDownloadable = parcel.readInt() == 1;
            variation.mVariationId = parcel.readInt();
            variation.mVariationIsActive = parcel.readInt() == 1;
            variation.mDisplayRegularPrice = parcel.readDouble();
        }

        return variation;
    }

    public static final class Creator$$9 implements android.os.Parcelable.Creator<AddToCartProductVariation$$Parcelable> {

        @Override
        public AddToCartProductVariation$$Parcelable createFromParcel(Parcel parcel) {
            return new AddToCartProductVariation$$Parcelable(AddToCartProductVariation$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public AddToCartProductVariation$$Parcelable[] newArray(int size) {
            return new AddToCartProductVariation$$Parcelable[size];
        }
    }
}
