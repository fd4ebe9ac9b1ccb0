/*
 * Wraps an AddToCartProductAttributeOption so it can travel in an Android Parcel and be rebuilt
 * from one. write and read share a protocol through IdentityCollection: each option gets an int id
 * on first write. An option met again in the same parcel is sent as that id alone and read back as
 * the same object. CREATOR starts each read with a new collection, and getParcel hands back the
 * wrapped option.
 */
package com.syvetor.store.wooangoshtarkade.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

// generated from parcel
public class AddToCartProductAttributeOption$$Parcelable implements Parcelable, ParcelWrapper<AddToCartProductAttributeOption> {

    private AddToCartProductAttributeOption option;

    public AddToCartProductAttributeOption$$Parcelable(AddToCartProductAttributeOption option) {
        this.option = option;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(option, parcel, flags, new IdentityCollection());
    }

    public static void write(AddToCartProductAttributeOption option, Parcel parcel, int flags, IdentityCollection identityMap) {
        // A key of -1 means this option is not yet in the map; any other key means it was written
        // earlier in this parcel, so only its id is sent.
        int mapId = identityMap.getKey(option);
        if (mapId != -1) {
            parcel.writeInt(mapId);
        } else {
            mapId = identityMap.put(option);
            parcel.writeInt(mapId);
            // Wire order is name, slug. read takes the same sequence. A null slug (the placeholder
            // option) survives the round trip.
            parcel.writeString(option.mName);
            parcel.writeString(option.mSlug);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public AddToCartProductAttributeOption getParcel() {
        return option;
    }

    public static final Creator$$5 CREATOR = new Creator$$5();

    public static final class Creator$$5 implements Parcelable.Creator<AddToCartProductAttributeOption$$Parcelable> {

        public AddToCartProductAttributeOption$$Parcelable createFromParcel(Parcel parcel) {
            return new AddToCartProductAttributeOption$$Parcelable(read(parcel, new IdentityCollection()));
        }

        public AddToCartProductAttributeOption$$Parcelable[] newArray(int size) {
            return new AddToCartProductAttributeOption$$Parcelable[size];
        }
    }

    public static AddToCartProductAttributeOption read(Parcel parcel, IdentityCollection identityMap) {
        AddToCartProductAttributeOption option;
        // Every entry starts with its identity id, so a known id returns the instance already
        // built without reading any fields.
        int mapId = parcel.readInt();
        if (identityMap.containsKey(mapId)) {
            // A reserved id names an object that is still being built, so returning it would give
            // back an unfinished option; reading stops with an exception instead.
            if (identityMap.isReserved(mapId)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            option = identityMap.get(mapId);
        } else {
            // The new option is registered before its fields are read, so ids are assigned in the
            // same order that write gave them.
            int id = identityMap.reserve();
            option = new AddToCartProductAttributeOption();
            identityMap.put(id, option);
            option.mName = parcel.readString();
            option.mSlug = parcel.readString();
        }
        return option;
    }

}
