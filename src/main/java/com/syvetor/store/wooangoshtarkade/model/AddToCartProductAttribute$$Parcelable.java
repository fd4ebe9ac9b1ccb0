/*
 * Wraps an AddToCartProductAttribute so it can pass through an Android Parcel with Parceler, using
 * an IdentityCollection to track instances. writeToParcel and createFromParcel each start a fresh
 * collection, then the static write and read walk the object field by field. Each option is handed
 * to AddToCartProductAttributeOption$$Parcelable with that same collection, so an instance seen
 * more than once is written once and restored as one shared object. read must consume values in
 * exactly the order write produced them: identity key, name, option count and options, then slug.
 */
package com.syvetor.store.wooangoshtarkade.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class AddToCartProductAttribute$$Parcelable implements Parcelable, ParcelWrapper<AddToCartProductAttribute> {
    private AddToCartProductAttribute attribute;
    /**
     * The Parcelable contract requires this public static CREATOR field; Android uses it to
     * rebuild the wrapper from a Parcel.
     */
    public static final Creator$$6 CREATOR = new Creator$$6();

    public AddToCartProductAttribute$$Parcelable(AddToCartProductAttribute attribute) {
        super();
        this.attribute = attribute;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        write(this.attribute, parcel, flag, new IdentityCollection());
    }

    public static void write(AddToCartProductAttribute attribute, Parcel parcel, int flag, IdentityCollection identityCollection) {
        // A key other than -1 means this instance was already written in this pass. Only its key
        // is written, and read later resolves that key to the same object.
        int key = identityCollection.getKey(attribute);
        if (key != -1) {
            parcel.writeInt(key);
        } else {
            // put registers the instance and returns its new key, which read uses to decide
            // whether to build a fresh object.
            parcel.writeInt(identityCollection.put(attribute));
            parcel.writeString(attribute.mName);
            if (attribute.mOptions == null) {
                // -1 marks a null list, while an empty list writes 0, so read can tell null from
                // empty.
                parcel.writeInt(-1);
            } else {
                parcel.writeInt(attribute.mOptions.size());
                Iterator<AddToCartProductAttributeOption> iterator = attribute.mOptions.iterator();
                while (iterator.hasNext()) {
                    AddToCartProductAttributeOption option = iterator.next();
                    AddToCartProductAttributeOption$$Parcelable.write(option, parcel, flag, identityCollection);
                }
            }

            parcel.writeString(attribute.mSlug);
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public AddToCartProductAttribute getParcel() {
        return this.attribute;
    }

    public static AddToCartProductAttribute read(Parcel parcel, IdentityCollection identityCollection) {
        int identity = parcel.readInt();
        AddToCartProductAttribute attribute;
        if (identityCollection.containsKey(identity)) {
            // A key that is reserved but not yet filled is a reference back into an object still
            // being built, which this path cannot resolve.
            if (identityCollection.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }

            attribute = identityCollection.get(identity);
        } else {
            // The slot is reserved and filled with the new empty object before any field is read.
            // A nested option that refers back to this attribute therefore gets this same
            // instance.
            int reservation = identityCollection.reserve();
            attribute = new AddToCartProductAttribute();
            identityCollection.put(reservation, attribute);
            attribute.mName = parcel.readString();
            int size = parcel.readInt();
            ArrayList<AddToCartProductAttributeOption> list;
            // A negative size is the null marker from write. For example, -1 yields null, 0 yields
            // an empty list, and 2 reads two options.
            if (size < 0) {
                list = null;
            } else {
                list = new ArrayList<>(size);

                for (int i = 0; i < size; ++i) {
                    list.add(AddToCartProductAttributeOption$$Parcelable.read(parcel, identityCollection));
                }
            }

            attribute.mOptions = list;
            attribute.mSlug = parcel.readString();
        }

        return attribute;
    }

    public static final class Creator$$6 implements android.os.Parcelable.Creator<AddToCartProductAttribute$$Parcelable> {

        @Override
        public AddToCartProductAttribute$$Parcelable createFromParcel(Parcel parcel) {
            return new AddToCartProductAttribute$$Parcelable(AddToCartProductAttribute$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public AddToCartProductAttribute$$Parcelable[] newArray(int size) {
            return new AddToCartProductAttribute$$Parcelable[size];
        }
    }
}
