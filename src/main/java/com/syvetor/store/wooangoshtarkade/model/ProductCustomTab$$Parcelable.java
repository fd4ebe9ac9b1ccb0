/*
 * Lets a ProductCustomTab travel in an Android Parcel by writing and reading its title and
 * description. The write and read methods share an IdentityCollection that maps each instance to
 * an int id, so an instance seen twice in one pass is written once and comes back as one object.
 * The read method mirrors the write method step for step. CREATOR is what Android calls to rebuild
 * the wrapper from a parcel.
 */
package com.syvetor.store.wooangoshtarkade.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

// generated from parcel
public class ProductCustomTab$$Parcelable implements Parcelable, ParcelWrapper<ProductCustomTab> {

    private ProductCustomTab productCustomTab;

    public ProductCustomTab$$Parcelable(ProductCustomTab productCustomTab) {
        this.productCustomTab = productCustomTab;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Each top-level write starts a new IdentityCollection, so ids are only shared within this
        // one write.
        write(productCustomTab, parcel, flags, new IdentityCollection());
    }

    public static void write(ProductCustomTab productCustomTab, Parcel parcel, int flags, IdentityCollection identityMap) {
        // A result of -1 means the instance is new in this pass; any other value is the id it was
        // written under.
        int mapId = identityMap.getKey(productCustomTab);
        if (mapId != -1) {
            parcel.writeInt(mapId);
        } else {
            mapId = identityMap.put(productCustomTab);
            parcel.writeInt(mapId);
            // Wire order is title, desc. read takes the same sequence, or the two swap.
            parcel.writeString(productCustomTab.mTitle);
            parcel.writeString(productCustomTab.mDesc);
        }
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public ProductCustomTab getParcel() {
        return productCustomTab;
    }

    public static final Creator$$10 CREATOR = new Creator$$10();

    public static final class Creator$$10 implements Parcelable.Creator<ProductCustomTab$$Parcelable> {

        public ProductCustomTab$$Parcelable createFromParcel(Parcel parcel) {
            return new ProductCustomTab$$Parcelable(read(parcel, new IdentityCollection()));
        }

        public ProductCustomTab$$Parcelable[] newArray(int size) {
            return new ProductCustomTab$$Parcelable[size];
        }
    }

    public static ProductCustomTab read(Parcel parcel, IdentityCollection identityMap) {
        ProductCustomTab productCustomTab;
        int mapId = parcel.readInt();
        if (identityMap.containsKey(mapId)) {
            // A reserved id whose object is not yet filled in means the instance is still being
            // built.
            if (identityMap.isReserved(mapId)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            productCustomTab = identityMap.get(mapId);
        } else {
            // The id is registered before the fields are read, so a later reference to it resolves
            // to this same object.
            int id = identityMap.reserve();
            productCustomTab = new ProductCustomTab();
            identityMap.put(id, productCustomTab);
            productCustomTab.mTitle = parcel.readString();
            productCustomTab.mDesc = parcel.readString();
        }
        return productCustomTab;
    }

}
