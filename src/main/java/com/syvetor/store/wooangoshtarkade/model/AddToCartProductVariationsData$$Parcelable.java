/*
 * Copies an AddToCartProductVariationsData into and out of an Android Parcel for Parceler. write
 * emits an identity key, then the variations list, then the attributes list. Each list goes out as
 * a count (-1 for null) followed by every element, written through its own wrapper's static write;
 * read rebuilds them in that same order. One IdentityCollection is passed through every nested
 * call. An object that appears more than once in the tree is written in full only the first time
 * and restored as a single shared instance.
 */
package com.syvetor.store.wooangoshtarkade.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class AddToCartProductVariationsData$$Parcelable implements Parcelable, ParcelWrapper<AddToCartProductVariationsData> {
    private AddToCartProductVariationsData data;
    public static final Creator$$8 CREATOR = new Creator$$8();

    public AddToCartProductVariationsData$$Parcelable(AddToCartProductVariationsData data) {
        super();
        this.data = data;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        // A fresh collection is used for each top-level write, since keys only have meaning within
        // one parcel pass.
        write(this.data, parcel, flag, new IdentityCollection());
    }

    public static void write(AddToCartProductVariationsData data, Parcel parcel, int flag, IdentityCollection identityCollection) {
        int key = identityCollection.getKey(data);
        if (key != -1) {
            parcel.writeInt(key);
        } else {
            parcel.writeInt(identityCollection.put(data));
            // Null and empty are kept apart: null writes -1, and an empty list writes 0 with no
            // elements.
            if (data.mVariations == null) {
                parcel.writeInt(-1);
            } else {
                parcel.writeInt(data.mVariations.size());
                Iterator<AddToCartProductVariation> variationIterator = data.mVariations.iterator();
                while (variationIterator.hasNext()) {
                    AddToCartProductVariation variation = variationIterator.next();
                    // Passing the same identityCollection lets a variation already written in this
                    // pass be emitted as just its key.
                    AddToCartProductVariation$$Parcelable.write(variation, parcel, flag, identityCollection);
                }
            }

            // Attributes come after all variation data, and read relies on that order to find the
            // attribute count.
            if (data.mAttributes == null) {
                parcel.writeInt(-1);
            } else {
                parcel.writeInt(data.mAttributes.size());
                Iterator<AddToCartProductAttribute> attributeIterator = data.mAttributes.iterator();
                while (attributeIterator.hasNext()) {
                    AddToCartProductAttribute attribute = attributeIterator.next();
                    AddToCartProductAttribute$$Parcelable.write(attribute, parcel, flag, identityCollection);
                }
            }

        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public AddToCartProductVariationsData getParcel() {
        return this.data;
    }

    public static AddToCartProductVariationsData read(Parcel parcel, IdentityCollection identityCollection) {
        int identity = parcel.readInt();
        AddToCartProductVariationsData data;
        if (identityCollection.containsKey(identity)) {
            // Reaching a reserved key here means a nested element points back to an object whose
            // fields are not finished, which read cannot rebuild.
            if (identityCollection.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }

            data = identityCollection.get(identity);
        } else {
            // The empty container is registered before its lists are read, so nested elements that
            // point back to this key get this same object.
            int reservation = identityCollection.reserve();
            data = new AddToCartProductVariationsData();
            identityCollection.put(reservation, data);
            int variationCount = parcel.readInt();
            ArrayList<AddToCartProductVariation> variations;
            if (variationCount < 0) {
                variations = null;
            } else {
                variations = new ArrayList<>(variationCount);

                // For example, a count of 3 reads three variations, each of which may be just a
                // key for one already read; a count of -1 leaves mVariations null.
                for (int i = 0; i < variationCount; ++i) {
                    variations.add(AddToCartProductVariation$$Parcelable.read(parcel, identityCollection));
                }
            }

            data.mVariations = variations;
            int attributeCount = parcel.readInt();
            ArrayList<AddToCartProductAttribute> attributes;
            if (attributeCount < 0) {
                attributes = null;
            } else {
                attributes = new ArrayList<>(attributeCount);

                // Read only after the variations loop has consumed its elements, since those sit
                // earlier in the stream.
                for (int j = 0; j < attributeCount; ++j) {
                    attributes.add(AddToCartProductAttribute$$Parcelable.read(parcel, identityCollection));
                }
            }

            data.mAttributes = attributes;
        }

        return data;
    }

    public static final class Creator$$8 implements android.os.Parcelable.Creator<AddToCartProductVariationsData$$Parcelable> {

        @Override
        public AddToCartProductVariationsData$$Parcelable createFromParcel(Parcel parcel) {
            // Each createFromParcel starts a new collection, matching the fresh one used by
            // writeToParcel.
            return new AddToCartProductVariationsData$$Parcelable(AddToCartProductVariationsData$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public AddToCartProductVariationsData$$Parcelable[] newArray(int size) {
            return new AddToCartProductVariationsData$$Parcelable[size];
        }
    }
}
