package com.syvetor.store.wooangoshtarkade.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Flattens a ProductVariation into a Parcel with no field names. read must visit the fields in
 * exactly the order write does: mInStock, mPrice, mSku, mStockQuantity, mRegularPrice,
 * mPurchaseable, mId, mSalePrice, mBackordered, mOnSale, mImage, mAttributes, mDimensions.
 */
public class ProductVariation$$Parcelable implements Parcelable, ParcelWrapper<ProductVariation> {
	private ProductVariation productVariation$$0;

	public static final Creator$$7 CREATOR = new Creator$$7();

	public ProductVariation$$Parcelable(ProductVariation productVariation$$2) {
		productVariation$$0 = productVariation$$2;
	}

	/**
	 * Each top-level write starts a fresh IdentityCollection, so identity keys are shared only
	 * within one parcel entry.
	 */
	public void writeToParcel(android.os.Parcel parcel, int flags) {
		write(productVariation$$0, parcel, flags, new IdentityCollection());
	}

	/**
	 * The first int is always an identity key. An instance already written through this collection
	 * is written as its key alone, and read maps that key back to the same object.
	 */
	public static void write(ProductVariation productVariation$$1, Parcel parcel, int flags, IdentityCollection identityCollection) {
		int identity = identityCollection.getKey(productVariation$$1);
		if (identity != -1) {
			parcel.writeInt(identity);
		} else {
			parcel.writeInt(identityCollection.put(productVariation$$1));
			parcel.writeInt(productVariation$$1.mInStock ? 1 : 0);
			// A nullable Double is written as -1 for null, or as 1 followed by the value. read
			// treats any negative marker as null.
			if (productVariation$$1.mPrice == null) {
				parcel.writeInt(-1);
			} else {
				parcel.writeInt(1);
				parcel.writeDouble(productVariation$$1.mPrice);
			}
			parcel.writeString(productVariation$$1.mSku);
			parcel.writeInt(productVariation$$1.mStockQuantity);
			if (productVariation$$1.mRegularPrice == null) {
				parcel.writeInt(-1);
			} else {
				parcel.writeInt(1);
				parcel.writeDouble(productVariation$$1.mRegularPrice);
			}
			parcel.writeInt(productVariation$$1.mPurchaseable ? 1 : 0);
			parcel.writeInt(productVariation$$1.mId);
			if (productVariation$$1.mSalePrice == null) {
				parcel.writeInt(-1);
			} else {
				parcel.writeInt(1);
				parcel.writeDouble(productVariation$$1.mSalePrice);
			}
			parcel.writeInt(productVariation$$1.mBackordered ? 1 : 0);
			parcel.writeInt(productVariation$$1.mOnSale ? 1 : 0);
			// Lists are written as their size, or -1 for null, so read can tell a null list from
			// an empty one.
			if (productVariation$$1.mImage == null) {
				parcel.writeInt(-1);
			} else {
				parcel.writeInt(productVariation$$1.mImage.size());
				for (ProductImage productImage : productVariation$$1.mImage) {
					ProductImage$$Parcelable.write(productImage, parcel, flags, identityCollection);
				}
			}
			if (productVariation$$1.mAttributes == null) {
				parcel.writeInt(-1);
			} else {
				parcel.writeInt(productVariation$$1.mAttributes.size());
				for (ProductVariationAttribute productVariationAttribute : productVariation$$1.mAttributes) {
					ProductVariationAttribute$$Parcelable.write(productVariationAttribute, parcel, flags, identityCollection);
				}
			}
			ProductDimensions$$Parcelable.write(productVariation$$1.mDimensions, parcel, flags, identityCollection);
		}
	}

	public int describeContents() {
		return 0;
	}

	public ProductVariation getParcel() {
		return productVariation$$0;
	}

	public static ProductVariation read(Parcel parcel, IdentityCollection identityCollection) {
		ProductVariation productVariation$$1;
		int identity = parcel.readInt();
		// A known key returns the instance already built. A key that is still reserved means that
		// instance is part of its own contents, so reading stops with an exception.
		if (identityCollection.containsKey(identity)) {
			if (identityCollection.isReserved(identity)) {
				throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
			}
			productVariation$$1 = (ProductVariation) identityCollection.get(identity);
		} else {
			// The key is reserved and the empty instance registered before its fields are read, so
			// a nested reference back to it resolves to this same object.
			int id = identityCollection.reserve();
			productVariation$$1 = new ProductVariation();
			identityCollection.put(id, productVariation$$1);
			productVariation$$1.mInStock = parcel.readInt() == 1;
			Double price;
			if (parcel.readInt() < 0) {
				price = null;
			} else {
				price = parcel.readDouble();
			}
			productVariation$$1.mPrice = price;
			productVariation$$1.mSku = parcel.readString();
			productVariation$$1.mStockQuantity = parcel.readInt();
			Double regularPrice;
			if (parcel.readInt() < 0) {
				regularPrice = null;
			} else {
				regularPrice = parcel.readDouble();
			}
			productVariation$$1.mRegularPrice = regularPrice;
			productVariation$$1.mPurchaseable = parcel.readInt() == 1;
			productVariation$$1.mId = parcel.readInt();
			Double salePrice;
			if (parcel.readInt() < 0) {
				salePrice = null;
			} else {
				salePrice = parcel.readDouble();
			}
			productVariation$$1.mSalePrice = salePrice;
			productVariation$$1.mBackordered = parcel.readInt() == 1;
			productVariation$$1.mOnSale = parcel.readInt() == 1;
			int imageCount = parcel.readInt();
			ArrayList<ProductImage> mImage;
			if (imageCount < 0) {
				mImage = null;
			} else {
				mImage = new ArrayList<>(imageCount);
				int imageIndex = 0;
				while (imageCount > imageIndex) {
					ProductImage productImage = ProductImage$$Parcelable.read(parcel, identityCollection);
					mImage.add(productImage);
					imageIndex++;
				}
			}
			productVariation$$1.mImage = mImage;
			int attributeCount = parcel.readInt();
			ArrayList<ProductVariationAttribute> mAttributes;
			if (attributeCount < 0) {
				mAttributes = null;
			} else {
				mAttributes = new ArrayList<>(attributeCount);
				int i = 0;
				while (attributeCount > i) {
					ProductVariationAttribute productVariationAttribute = ProductVariationAttribute$$Parcelable.read(parcel, identityCollection);
					mAttributes.add(productVariationAttribute);
					i++;
				}
			}
			productVariation$$1.mAttributes = mAttributes;
			ProductDimensions productDimensions = ProductDimensions$$Parcelable.read(parcel, identityCollection);
			productVariation$$1.mDimensions = productDimensions;
		}
		return productVariation$$1;
	}

	public static final class Creator$$7 implements Parcelable.Creator<ProductVariation$$Parcelable> {
		public ProductVariation$$Parcelable createFromParcel(Parcel parcel) {
			// Every createFromParcel gets a new IdentityCollection, matching the one writeToParcel
			// creates.
			return new ProductVariation$$Parcelable(ProductVariation$$Parcelable.read(parcel, new IdentityCollection()));
		}

		public ProductVariation$$Parcelable[] newArray(int size) {
			return new ProductVariation$$Parcelable[size];
		}
	}
}
