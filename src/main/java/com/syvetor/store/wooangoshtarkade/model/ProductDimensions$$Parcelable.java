/*
 * Writes a ProductDimensions into a Parcel and rebuilds it, and wraps the model so it can be
 * passed as a Parcelable. The static write and read share an IdentityCollection keyed by integer
 * id. The first time an instance is seen it is written with its four strings, and after that only
 * its id is written. The CREATOR starts a fresh table for each top-level read, just as
 * writeToParcel does for each write.
 */
package com.syvetor.store.wooangoshtarkade.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

// generated from parcel
public class ProductDimensions$$Parcelable implements Parcelable, ParcelWrapper<ProductDimensions> {

    /**
     * The wrapped instance, returned as is by getParcel.
     */
    private ProductDimensions productDimensions;

    public ProductDimensions$$Parcelable(ProductDimensions productDimensions) {
        this.productDimensions = productDimensions;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // A new identity table per call means ids never carry over between separate parcels.
        write(productDimensions, parcel, flags, new IdentityCollection());
    }

    public static void write(ProductDimensions productDimensions, Parcel parcel, int flags, IdentityCollection identityMap) {
        int mapId = identityMap.getKey(productDimensions);
        // getKey returns -1 for an instance not yet written, so any other value makes this a
        // back-reference that is sent as its id only.
        if (mapId != -1) {
            parcel.writeInt(mapId);
        } else {
            mapId = identityMap.put(productDimensions);
            parcel.writeInt(mapId);
            // The strings go out in the order height, width, length, unit, which differs from the
            // field declaration order. read must match this sequence.
            parcel.writeString(productDimensions.mHeight);
            parcel.writeString(productDimensions.mWidth);
            parcel.writeString(productDimensions.mLength);
            parcel.writeString(productDimensions.mUnit);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public ProductDimensions getParcel() {
        return productDimensions;
    }

    public static final Creator$$2 CREATOR = new Creator$$2();
    public static final class Creator$$2 implements Parcelable.Creator<ProductDimensions$$Parcelable> {
        public ProductDimensions$$Parcelable createFromParcel(Parcel parcel) {
            return new ProductDimensions$$Parcelable(read(parcel, new IdentityCollection()));
        }
        public ProductDimensions$$Parcelable[] newArray(int size) {
            return new ProductDimensions$$Parcelable[size];
        }
    }

    public static ProductDimensions read(Parcel parcel, IdentityCollection identityMap) {
        ProductDimensions productDimensions;
        // The first int is always the id, written whether or not the fields follow.
        int mapId = parcel.readInt();
        if(identityMap.containsKey(mapId)) {
            // An id that is only reserved, with no object placed under it yet, cannot be resolved,
            // so reading stops with an exception.
            if (identityMap.isReserved(mapId)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            productDimensions = identityMap.get(mapId);
        } else {
            // The new object is stored under its reserved id before its strings are read.
            int id = identityMap.reserve();
            productDimensions = new ProductDimensions();
            identityMap.put(id, productDimensions);
            productDimensions.mHeight = parcel.readString();
            productDimensions.mWidth = parcel.readString();
            productDimensions.mLength = parcel.readString();
            productDimensions.mUnit = parcel.readString();
        }
        return productDimensions;
    }

}
