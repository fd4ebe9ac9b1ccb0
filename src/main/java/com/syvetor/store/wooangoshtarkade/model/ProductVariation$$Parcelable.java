/*
 * Flattens a ProductVariation into an Android Parcel and rebuilds it from one. Nested images,
 * attributes and dimensions go through their own write and read helpers. writeToParcel and the
 * Creator each start a fresh IdentityCollection, and the static write and read pass it down, so an
 * object met twice in one pass is stored once and later referred to by its identity number. read
 * must consume values in exactly the order write produced them, so any change to one side needs
 * the same change to the other.
 */
package com.syvetor.store.wooangoshtarkade.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class ProductVariation$$Parcelable implements Parcelable, ParcelWrapper<ProductVariation> {
	private ProductVariation productVariation;

	/**
	 * Android finds this field by reflection when unmarshalling, so it must stay public, static
	 * and named CREATOR.
	 */
	public static final Creator$$7 CREATOR = new Creator$$7();

	public ProductVariation$$Parcelable(ProductVariation productVariation) {
		this.productVariation = productVariation;
	}

	public void writeToParcel(android.os.Parcel parcel, int flags) {
		write(productVariation, parcel, flags, new IdentityCollection());
	}

	public static void write(ProductVariation productVariation, Parcel parcel, int flags, IdentityCollection identityCollection) {
		// getKey gives -1 for an object not yet written in this pass; otherwise only its earlier
		// identity number is written and its fields are skipped, so shared or cyclic references
		// are not written again.
		int identity = identityCollection.getKey(productVariation);
		if (identity != -1) {
			parcel.writeInt(identity);
		} else {
			// put assigns the next identity number, and it is written first so that read can
			// register the instance before reading its fields.
			parcel.writeInt(identityCollection.put(productVariation));
			parcel.writeInt(productVariation.mInStock ? 1 : 0);
			// A nullable Double is written as a flag: -1 alone for null, or 1 followed by the
			// value, so a price of 19.5 writes 1 and then 19.5.
			if (productVariation.mPrice == null) {
				parcel.writeInt(-1);
			} else {
				parcel.writeInt(1);
				parcel.writeDouble(productVariation.mPrice);
			}
			parcel.writeString(productVariation.mSku);
			parcel.writeInt(productVariation.mStockQuantity);
			if (productVariation.mRegularPrice == null) {
				parcel.writeInt(-1);
			} else {
				parcel.writeInt(1);
				parcel.writeDouble(productVariation.mRegularPrice);
			}
			parcel.writeInt(productVariation.mPurchaseable ? 1 : 0);
			parcel.writeInt(productVariation.mId);
			if (productVariation.mSalePrice == null) {
				parcel.writeInt(-1);
			} else {
				parcel.writeInt(1);
				parcel.writeDouble(productVariation.mSalePrice);
			}
			parcel.writeInt(productVariation.mBackordered ? 1 : 0);
			parcel.writeInt(productVariation.mOnSale ? 1 : 0);
			// A list is written as its size, or -1 for null, followed by each element through its
			// own helper with the shared identity collection; an empty list writes 0 and no
			// elements.
			if (productVariation.mImage == null) {
				parcel.writeInt(-1);
			} else {
				parcel.writeInt(productVariation.mImage.size());
				for (ProductImage productImage : productVariation.mImage) {
					ProductImage$$Parcelable.write(productImage, parcel, flags, identityCollection);
				}
			}
			if (productVariation.mAttributes == null) {
				parcel.writeInt(-1);
			} else {
				parcel.writeInt(productVariation.mAttributes.size());
				for (ProductVariationAttribute productVariationAttribute : productVariation.mAttributes) {
					ProductVariationAttribute$$Parcelable.write(productVariationAttribute, parcel, flags, identityCollection);
				}
			}
			ProductDimensions$$Parcelable.write(productVariation.mDimensions, parcel, flags, identityCollection);
		}
	}

	public int describeContents() {
		return 0;
	}

	public ProductVariation getParcel() {
		return productVariation;
	}

	public static ProductVariation read(Parcel parcel, IdentityCollection identityCollection) {
		ProductVariation productVariation;
		int identity = parcel.readInt();
		// An identity already seen either belongs to an instance still reserved, which ends in an
		// exception, or to a finished one, which is returned as the same object.
		if (identityCollection.containsKey(identity)) {
			if (identityCollection.isReserved(identity)) {
				throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
			}
			productVariation = identityCollection.get(identity);
		} else {
			// The id is reserved and the new instance is stored under it before any field is read,
			// so nested data that points back to this variation resolves to this object.
			int id = identityCollection.reserve();
			productVariation = new ProductVariation();
			identityCollection.put(id, productVariation);
			// Booleans were written as 1 or 0; any other int reads as false.
			productVariation.mInStock = parcel.readInt() == 1;
			Double price;
			// Any negative flag means null, matching the -1 written for a null price; otherwise
			// the double that follows is read.
			if (parcel.readInt() < 0) {
				price = null;
			} else {
				price = parcel.readDouble();
			}
			productVariation.mPrice = price;
			productVariation.mSku = parcel.readString();
			productVariation.mStockQuantity = parcel.readInt();
			Double regularPrice;
			if (parcel.readInt() < 0) {
				regularPrice = null;
			} else {
				regularPrice = parcel.readDouble();
			}
			productVariation.mRegularPrice = regularPrice;
			productVariation.mPurchaseable = parcel.readInt() == 1;
			productVariation.mId = parcel.readInt();
			Double salePrice;
			if (parcel.readInt() < 0) {
				salePrice = null;
			} else {
				salePrice = parcel.readDouble();
			}
			productVariation.mSalePrice = salePrice;
			productVariation.mBackordered = parcel.readInt() == 1;
			productVariation.mOnSale = parcel.readInt() == 1;
			// A negative count restores null rather than an empty list, so null and empty stay
			// distinct; a count of 3 reads three images in order.
			int imageCount = parcel.readInt();
			ArrayList<ProductImage> images;
			if (imageCount < 0) {
				images = null;
			} else {
				images = new ArrayList<>(imageCount);
				int imageIndex = 0;
				while (imageCount > imageIndex) {
					images.add(ProductImage$$Parcelable.read(parcel, identityCollection));
					imageIndex++;
				}
			}
			productVariation.mImage = images;
			int attributeCount = parcel.readInt();
			ArrayList<ProductVariationAttribute> attributes;
			if (attributeCount < 0) {
				attributes = null;
			} else {
				attributes = new ArrayList<>(attributeCount);
				int i = 0;
				while (attributeCount > i) {
					attributes.add(ProductVariationAttribute$$Parcelable.read(parcel, identityCollection));
					i++;
				}
			}
			productVariation.mAttributes = attributes;
			productVariation.mDimensions = ProductDimensions$$Parcelable.read(parcel, identityCollection);
		}
		return productVariation;
	}

	public static final class Creator$$7 implements Parcelable.Creator<ProductVariation$$Parcelable> {
		public ProductVariation$$Parcelable createFromParcel(Parcel parcel) {
			// Each top-level read gets its own identity collection, mirroring writeToParcel.
			return new ProductVariation$$Parcelable(ProductVariation$$Parcelable.read(parcel, new IdentityCollection()));
		}

		public ProductVariation$$Parcelable[] newArray(int size) {
			return new ProductVariation$$Parcelable[size];
		}
	}
}
