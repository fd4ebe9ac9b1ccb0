/*
 * Writes a ProductImage into a Parcel and reads it back, and wraps it so it can be passed as a
 * Parcelable. write assigns each new instance an id in an IdentityCollection, then writes the id
 * followed by src, position, id, title and alt. A repeated instance gets only its id. read follows
 * the same order and returns the stored instance when an id repeats. Each writeToParcel and each
 * CREATOR read starts a fresh table.
 */
package com.syvetor.store.wooangoshtarkade.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

// generated from parcel
public class ProductImage$$Parcelable implements Parcelable, ParcelWrapper<ProductImage> {

    private ProductImage productImage;

    public ProductImage$$Parcelable(ProductImage productImage) {
        this.productImage = productImage;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The identity table exists only for this call, so ids are meaningful only within one
        // parcel.
        write(productImage, parcel, flags, new IdentityCollection());
    }

    public static void write(ProductImage productImage, Parcel parcel, int flags, IdentityCollection identityMap) {
        int mapId = identityMap.getKey(productImage);
        if (mapId != -1) {
            // An instance already written in this pass is sent as its id alone.
            parcel.writeInt(mapId);
        } else {
            mapId = identityMap.put(productImage);
            parcel.writeInt(mapId);
            // This write order is the format. read must take src, position, id, title and alt in
            // this same sequence.
            parcel.writeString(productImage.mSrc);
            parcel.writeInt(productImage.mPosition);
            parcel.writeInt(productImage.mId);
            parcel.writeString(productImage.mTitle);
            parcel.writeString(productImage.mAlt);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public ProductImage getParcel() {
        return productImage;
    }

    public static final Creator$$0 CREATOR = new Creator$$0();

    public static final class Creator$$0 implements Parcelable.Creator<ProductImage$$Parcelable> {

        public ProductImage$$Parcelable createFromParcel(Parcel parcel) {
            return new ProductImage$$Parcelable(read(parcel, new IdentityCollection()));
        }
        public ProductImage$$Parcelable[] newArray(int size) {
            return new ProductImage$$Parcelable[size];
        }
    }

    public static ProductImage read(Parcel parcel, IdentityCollection identityMap) {
        ProductImage productImage;
        int mapId = parcel.readInt();
        // A known id returns the existing object, unless that id is still only reserved, in which
        // case an exception is thrown.
        if(identityMap.containsKey(mapId)) {
            if (identityMap.isReserved(mapId)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            productImage = identityMap.get(mapId);
        } else {
            // The id is reserved and bound to the new object before its fields are read.
            int id = identityMap.reserve();
            productImage = new ProductImage();
            identityMap.put(id, productImage);
            productImage.mSrc = parcel.readString();
            productImage.mPosition = parcel.readInt();
            productImage.mId = parcel.readInt();
            productImage.mTitle = parcel.readString();
            productImage.mAlt = parcel.readString();
        }
        return productImage;
    }

}
