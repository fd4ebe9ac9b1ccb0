/*
 * Writes a ProductVariationAttribute into a Parcel as its option, name and slug strings, and reads
 * them back in that same order. The static write and read share an IdentityCollection with their
 * caller, such as the variation's parcel code. An attribute object that appears more than once in
 * one pass is therefore written in full once and afterwards only as its identity number.
 * writeToParcel and the Creator each start a fresh collection when an attribute is parcelled on
 * its own.
 */
package com.syvetor.store.wooangoshtarkade.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class ProductVariationAttribute$$Parcelable implements Parcelable, ParcelWrapper<ProductVariationAttribute> {
	private ProductVariationAttribute productVariationAttribute;

	public static final Creator$$4 CREATOR = new Creator$$4();

	public ProductVariationAttribute$$Parcelable(ProductVariationAttribute productVariationAttribute) {
		this.productVariationAttribute = productVariationAttribute;
	}

	public void writeToParcel(android.os.Parcel parcel, int flags) {
		write(productVariationAttribute, parcel, flags, new IdentityCollection());
	}

	public static void write(ProductVariationAttribute productVariationAttribute, Parcel parcel, int flags, IdentityCollection identityCollection) {
		// -1 means this instance has not yet been written in the current pass.
		int identity = identityCollection.getKey(productVariationAttribute);
		if (identity != -1) {
			parcel.writeInt(identity);
		} else {
			parcel.writeInt(identityCollection.put(productVariationAttribute));
			// The order option, name, slug differs from the field declaration order and must match
			// read exactly; a null string passes through writeString and readString as null.
			parcel.writeString(productVariationAttribute.mOption);
			parcel.writeString(productVariationAttribute.mName);
			parcel.writeString(productVariationAttribute.mSlug);
		}
	}

	public int describeContents() {
		return 0;
	}

	public ProductVariationAttribute getParcel() {
		return productVariationAttribute;
	}

	public static ProductVariationAttribute read(Parcel parcel, IdentityCollection identityCollection) {
		ProductVariationAttribute productVariationAttribute;
		int identity = parcel.readInt();
		if (identityCollection.containsKey(identity)) {
			// A reserved identity belongs to an object still being built, so resolving it would
			// hand out an unfinished instance, and the read stops with an exception instead.
			if (identityCollection.isReserved(identity)) {
				throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
			}
			productVariationAttribute = identityCollection.get(identity);
		} else {
			// The new instance is registered before its strings are read, so later references to
			// the same identity return this object.
			int id = identityCollection.reserve();
			productVariationAttribute = new ProductVariationAttribute();
			identityCollection.put(id, productVariationAttribute);
			productVariationAttribute.mOption = parcel.readString();
			productVariationAttribute.mName = parcel.readString();
			productVariationAttribute.mSlug = parcel.readString();
		}
		return productVariationAttribute;
	}

	public static final class Creator$$4 implements Parcelable.Creator<ProductVariationAttribute$$Parcelable> {
		public ProductVariationAttribute$$Parcelable createFromParcel(Parcel parcel) {
			return new ProductVariationAttribute$$Parcelable(ProductVariationAttribute$$Parcelable.read(parcel, new IdentityCollection()));
		}

		public ProductVariationAttribute$$Parcelable[] newArray(int size) {
			return new ProductVariationAttribute$$Parcelable[size];
		}
	}
}
