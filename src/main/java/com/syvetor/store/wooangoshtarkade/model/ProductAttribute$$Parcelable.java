/*
 * Flattens a ProductAttribute into an Android Parcel and rebuilds it, wrapping the model so it can
 * travel wherever a Parcelable is required. writeToParcel and the CREATOR each start a fresh
 * IdentityCollection and pass it to the static write and read, which share one wire format. An
 * instance is written in full the first time it is met, and after that only by its integer id.
 * read uses the same id table to give back the instance it already built. The order of fields in
 * write must match the order in read exactly.
 */
package com.syvetor.store.wooangoshtarkade.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

// generated from parcel
public class ProductAttribute$$Parcelable implements Parcelable, ParcelWrapper<ProductAttribute> {

    /**
     * The wrapped model. It is set once by the constructor and returned unchanged by getParcel.
     */
    private ProductAttribute productAttribute;

    public ProductAttribute$$Parcelable(ProductAttribute productAttribute) {
        this.productAttribute = productAttribute;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Each top-level write uses a new identity table, so ids are only shared among objects
        // reached during this one call.
        write(productAttribute, parcel, flags, new IdentityCollection());
    }

    public static void write(ProductAttribute productAttribute, Parcel parcel, int flags, IdentityCollection identityMap) {
        // getKey yields -1 when this instance has not yet been written in the current pass.
        int mapId = identityMap.getKey(productAttribute);
        if (mapId != -1) {
            // A repeat instance is written as its id alone, and the reader resolves that id to the
            // object it has already built.
            parcel.writeInt(mapId);
        } else {
            mapId = identityMap.put(productAttribute);
            parcel.writeInt(mapId);
            // From here on, the order of writes is the wire format and read consumes the same
            // sequence. Each boolean is sent as the int 1 or 0.
            parcel.writeInt(productAttribute.mVariation ? 1 : 0);
            parcel.writeInt(productAttribute.mPosition);
            parcel.writeInt(productAttribute.mId);
            parcel.writeString(productAttribute.mName);
            parcel.writeString(productAttribute.mOrderBy);
            if(productAttribute.mOptions == null) {
                // -1 marks a null list and is distinct from 0 for an empty list. For example,
                // ["S","M"] is written as 2, "S", "M".
                parcel.writeInt(-1);
            }  else {
                parcel.writeInt(productAttribute.mOptions.size());
                for(String element : productAttribute.mOptions) {
                    parcel.writeString(element);
                }
            }
            parcel.writeString(productAttribute.mSlug);
            parcel.writeString(productAttribute.mType);
            parcel.writeInt(productAttribute.mVisible ? 1 : 0);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public ProductAttribute getParcel() {
        return productAttribute;
    }

    public static final Creator$$3 CREATOR = new Creator$$3();
    public static final class Creator$$3 implements Parcelable.Creator<ProductAttribute$$Parcelable> {
        public ProductAttribute$$Parcelable createFromParcel(Parcel parcel) {
            return new ProductAttribute$$Parcelable(read(parcel, new IdentityCollection()));
        }
        public ProductAttribute$$Parcelable[] newArray(int size) {
            return new ProductAttribute$$Parcelable[size];
        }
    }

    public static ProductAttribute read(Parcel parcel, IdentityCollection identityMap) {
        ProductAttribute productAttribute;
        int mapId = parcel.readInt();
        // A known id means the object was already read in this pass, and the same instance is
        // returned instead of a copy.
        if (identityMap.containsKey(mapId)) {
            if (identityMap.isReserved(mapId)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            productAttribute = identityMap.get(mapId);
        } else {
            // The id is reserved and bound to the new empty object before any field is read, so
            // the ids line up with the order write assigned them.
            int id = identityMap.reserve();
            productAttribute = new ProductAttribute();
            identityMap.put(id, productAttribute);
            productAttribute.mVariation = parcel.readInt() == 1;
            productAttribute.mPosition = parcel.readInt();
            productAttribute.mId = parcel.readInt();
            productAttribute.mName = parcel.readString();
            productAttribute.mOrderBy = parcel.readString();

            // typedList - java.lang.String
            int optionsSize = parcel.readInt();
            // A negative count restores null, and the loop then runs zero times because 0 < -1 is
            // false.
            ArrayList<String> optionsList = optionsSize < 0 ? null : new ArrayList<String>(optionsSize);
            for (int optionsOutTemp = 0; optionsOutTemp < optionsSize; optionsOutTemp++) {
                optionsList.add(parcel.readString());
            }
            productAttribute.mOptions = optionsList;

            productAttribute.mSlug = parcel.readString();
            productAttribute.mType = parcel.readString();
            // Only an int equal to 1 reads back as true, which matches write's 1/0 encoding.
            productAttribute.mVisible = parcel.readInt() == 1;
        }
        return productAttribute;
    }

}
