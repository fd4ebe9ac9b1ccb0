/*
 * Converts a Product to and from an Android Parcel by writing its fields in a fixed order and
 * reading them back in exactly that order, so a field added, removed or moved in write must be
 * changed the same way in read. An IdentityCollection is shared across one whole write or one
 * whole read. It lets an object met a second time be sent as an integer key alone, which keeps
 * shared references pointing at one instance. Images, variations, custom tabs and dimensions go
 * through their own write and read methods with the same collection. The Creator rebuilds a
 * wrapper from a parcel, and getParcel hands the Product back.
 */
package com.syvetor.store.wooangoshtarkade.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.parceler.IdentityCollection;
import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Wraps one Product so Android can pass it as a Parcelable. The static write and read do the work
 * and can also be called directly when a Product sits inside another object being parcelled.
 */
public class Product$$Parcelable implements android.os.Parcelable, ParcelWrapper<Product> {
    /**
     * Android looks this field up by name to rebuild instances from a parcel, so it must stay
     * public, static and named CREATOR.
     */
    public static final Creator$$1 CREATOR = new Creator$$1();
    private Product product;

    public Product$$Parcelable(Product wrappedProduct) {
        this.product = wrappedProduct;
    }

    /**
     * Each top-level write starts a fresh IdentityCollection, so the keys written are meaningful
     * only within this one parcel.
     */
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        write(product, parcel, flags, new IdentityCollection());
    }

    /**
     * Writes the identity key first. A product already in identity is written as that key alone,
     * so the reader can return the earlier instance instead of a copy. Nested objects receive the
     * same identity, which keeps this sharing across the whole tree.
     */
    public static void write(Product source, android.os.Parcel parcel, int flags, IdentityCollection identity) {
        // getKey yields -1 when source has not yet been written into this parcel.
        int identityKey = identity.getKey(source);
        if (identityKey != -1) {
            // Only the key goes out for a repeat, none of its fields, so the reader must meet the
            // same sequence of keys to resolve it.
            parcel.writeInt(identityKey);
        } else {
            // put registers source and returns its new key, which is written ahead of the fields.
            parcel.writeInt(identity.put(source));
            // Booleans travel as ints, 1 for true and 0 for false, and read treats only 1 as true.
            parcel.writeInt(source.mInStock ? 1 : 0);
            parcel.writeDouble(source.mPrice);
            // A null list is written as size -1 and an empty list as size 0, so read restores null
            // and empty separately. The same pattern repeats for every collection below.
            if (source.mTags == null) {
                parcel.writeInt(-1);
            } else {
                parcel.writeInt(source.mTags.size());
                for (java.lang.String tag : source.mTags) {
                    parcel.writeString(tag);
                }
            }
            parcel.writeInt(source.mTotalSales);
            // writeString accepts null and readString gives null back, so string fields need no
            // separate marker.
            parcel.writeString(source.mSku);
            parcel.writeInt(source.mStockQuantity);
            if (source.mImages == null) {
                parcel.writeInt(-1);
            } else {
                parcel.writeInt(source.mImages.size());
                for (ProductImage image : source.mImages) {
                    // Each image is written through its own writer with the shared identity, so an
                    // image referenced twice is written in full only once.
                    ProductImage$$Parcelable.write(image, parcel, flags, identity);
                }
            }
            parcel.writeDouble(source.mRegularPrice);
            if (source.mVariations == null) {
                parcel.writeInt(-1);
            } else {
                parcel.writeInt(source.mVariations.size());
                for (ProductVariation variation : source.mVariations) {
                    ProductVariation$$Parcelable.write(variation, parcel, flags, identity);
                }
            }
            parcel.writeInt(source.mPurchaseable ? 1 : 0);
            if (source.mRelatedIds == null) {
                parcel.writeInt(-1);
            } else {
                parcel.writeInt(source.mRelatedIds.size());
                // Each Integer takes a marker int, -1 for null or 1 followed by the value. For
                // example, the list [3, null] becomes 2, 1, 3, -1.
                for (java.lang.Integer relatedId : source.mRelatedIds) {
                    if (relatedId == null) {
                        parcel.writeInt(-1);
                    } else {
                        parcel.writeInt(1);
                        parcel.writeInt(relatedId.intValue());
                    }
                }
            }
            parcel.writeDouble(source.mSalePrice);
            if (source.mCrossSellIds == null) {
                parcel.writeInt(-1);
            } else {
                parcel.writeInt(source.mCrossSellIds.size());
                for (java.lang.Integer crossSellId : source.mCrossSellIds) {
                    if (crossSellId == null) {
                        parcel.writeInt(-1);
                    } else {
                        parcel.writeInt(1);
                        parcel.writeInt(crossSellId.intValue());
                    }
                }
            }
            parcel.writeInt(source.mSoldIndividually ? 1 : 0);
            parcel.writeString(source.mDescription);
            parcel.writeString(source.mShortDescription);
            if (source.mCategories == null) {
                parcel.writeInt(-1);
            } else {
                parcel.writeInt(source.mCategories.size());
                for (String category : source.mCategories) {
                    parcel.writeString(category);
                }
            }
            parcel.writeInt(source.mFeatured ? 1 : 0);
            if (source.mCategoryIds == null) {
                parcel.writeInt(-1);
            } else {
                parcel.writeInt(source.mCategoryIds.size());
                for (java.lang.Integer categoryId : source.mCategoryIds) {
                    if (categoryId == null) {
                        parcel.writeInt(-1);
                    } else {
                        parcel.writeInt(1);
                        parcel.writeInt(categoryId.intValue());
                    }
                }
            }
            parcel.writeInt(source.mOnSale ? 1 : 0);
            parcel.writeString(source.mPriceHtml);
            parcel.writeString(source.mButtonText);
            if (source.mVariationsOptions == null) {
                parcel.writeInt(-1);
            } else {
                parcel.writeInt(source.mVariationsOptions.size());
                // Each outer entry writes its key, then the inner map's size (or -1 for a null
                // inner map), then key and value string pairs. For example, {"color": {"red":
                // "Red"}} becomes 1, "color", 1, "red", "Red".
                for (Map.Entry<String, Map<String, String>> optionsEntry : source.mVariationsOptions.entrySet()) {
                    parcel.writeString(optionsEntry.getKey());
                    if (optionsEntry.getValue() == null) {
                        parcel.writeInt(-1);
                    } else {
                        parcel.writeInt(optionsEntry.getValue().size());
                        for (Map.Entry<String, String> optionEntry : optionsEntry.getValue().entrySet()) {
                            parcel.writeString(optionEntry.getKey());
                            parcel.writeString(optionEntry.getValue());
                        }
                    }
                }
            }
            parcel.writeInt(source.mId);
            // Dates go through Java serialization, and read casts the result back to Date.
            parcel.writeSerializable(source.mUpdatedAt);
            parcel.writeInt(source.mRatingCount);
            parcel.writeSerializable(source.mCreatedAt);
            parcel.writeString(source.mType);
            parcel.writeInt(source.mVisible ? 1 : 0);
            parcel.writeString(source.mPermalink);
            parcel.writeInt(source.mBackordersAllowed ? 1 : 0);
            parcel.writeString(source.mFeaturedSrc);
            parcel.writeInt(source.mReviewsAllowed ? 1 : 0);
            if (source.mUpsellIds == null) {
                parcel.writeInt(-1);
            } else {
                parcel.writeInt(source.mUpsellIds.size());
                for (java.lang.Integer upsellId : source.mUpsellIds) {
                    if (upsellId == null) {
                        parcel.writeInt(-1);
                    } else {
                        parcel.writeInt(1);
                        parcel.writeInt(upsellId.intValue());
                    }
                }
            }
            parcel.writeDouble(source.mAverageRating);
            parcel.writeInt(source.mBackordered ? 1 : 0);
            // mCustomTabs is private, so it is fetched by reflection through InjectionUtil, once
            // each for the null check, the size and the loop.
            if (InjectionUtil.getField(List.class, Product.class, source, "mCustomTabs") == null) {
                parcel.writeInt(-1);
            } else {
                parcel.writeInt(InjectionUtil.getField(List.class, Product.class, source, "mCustomTabs").size());
                for (ProductCustomTab customTab : (List<ProductCustomTab>) InjectionUtil.getField(List.class, Product.class, source, "mCustomTabs")) {
                    ProductCustomTab$$Parcelable.write(customTab, parcel, flags, identity);
                }
            }
            parcel.writeString(source.mCatalogVisibility);
            parcel.writeString(source.mWeight);
            parcel.writeString(source.mTitle);
            if (source.mAttributes == null) {
                parcel.writeInt(-1);
            } else {
                parcel.writeInt(source.mAttributes.size());
                for (ProductAttribute attribute : source.mAttributes) {
                    // writeParcelable records each element's class name so that readParcelable can
                    // find its creator. This only compiles while ProductAttribute is itself an
                    // android.os.Parcelable.
                    parcel.writeParcelable(attribute, flags);
                }
            }
            parcel.writeInt(source.mManagingStock ? 1 : 0);
            // Dimensions are handed to their own writer unconditionally, with the shared identity,
            // just before the final mVirtual flag.
            ProductDimensions$$Parcelable.write(source.mDimensions, parcel, flags, identity);
            parcel.writeInt(source.mVirtual ? 1 : 0);
        }
    }

    /**
     * 0 declares that the parcel holds no special contents such as file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the wrapped product, either the one passed to the constructor or the one rebuilt by
     * the Creator.
     */
    public Product getParcel() {
        return product;
    }

    /**
     * Reads the identity key first. A known key returns the instance built earlier; a new key
     * builds a fresh Product field by field, in exactly the order write used.
     */
    public static Product read(android.os.Parcel parcel, IdentityCollection identity) {
        int identityKey = parcel.readInt();
        if (identity.containsKey(identityKey)) {
            // A key that is reserved but has no instance yet means an object is referenced while
            // it is still being constructed, so reading stops with an exception.
            if (identity.isReserved(identityKey)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            // A repeat reference returns the instance already built for that key, so objects
            // shared before writing are still shared after reading.
            return identity.get(identityKey);
        } else {
            // The key is reserved and the empty Product stored under it before any field is read.
            // That way a nested object that refers back to this product gets this same instance
            // instead of triggering the loop error above.
            int key = identity.reserve();
            Product result = new Product();
            identity.put(key, result);
            result.mInStock = parcel.readInt() == 1;
            result.mPrice = parcel.readDouble();
            java.util.List<java.lang.String> tags;
            int tagsSize = parcel.readInt();
            // A negative size stands for the -1 written for a null list. Any size from 0 up builds
            // a list of exactly that many elements.
            if (tagsSize < 0) {
                tags = null;
            } else {
                tags = new java.util.ArrayList<java.lang.String>(tagsSize);
                for (int i = 0; i < tagsSize; ++i) {
                    tags.add(parcel.readString());
                }
            }
            result.mTags = tags;
            result.mTotalSales = parcel.readInt();
            result.mSku = parcel.readString();
            result.mStockQuantity = parcel.readInt();
            java.util.List<ProductImage> images;
            int imagesSize = parcel.readInt();
            if (imagesSize < 0) {
                images = null;
            } else {
                images = new java.util.ArrayList<ProductImage>(imagesSize);
                for (int i = 0; i < imagesSize; ++i) {
                    // Nested reads share identity, so an image that was written as a key alone
                    // comes back as the same ProductImage object.
                    images.add(ProductImage$$Parcelable.read(parcel, identity));
                }
            }
            result.mImages = images;
            result.mRegularPrice = parcel.readDouble();
            java.util.List<ProductVariation> variations;
            int variationsSize = parcel.readInt();
            if (variationsSize < 0) {
                variations = null;
            } else {
                variations = new java.util.ArrayList<ProductVariation>(variationsSize);
                for (int i = 0; i < variationsSize; ++i) {
                    variations.add(ProductVariation$$Parcelable.read(parcel, identity));
                }
            }
            result.mVariations = variations;
            result.mPurchaseable = parcel.readInt() == 1;
            java.util.List<java.lang.Integer> relatedIds;
            int relatedIdsSize = parcel.readInt();
            if (relatedIdsSize < 0) {
                relatedIds = null;
            } else {
                relatedIds = new java.util.ArrayList<java.lang.Integer>(relatedIdsSize);
                for (int i = 0; i < relatedIdsSize; ++i) {
                    // The first readInt is the null marker, and the second, made only when the
                    // marker is not negative, reads the value. Java evaluates the condition before
                    // the chosen branch, so the reads follow write's order.
                    java.lang.Integer relatedId = parcel.readInt() < 0 ? null : parcel.readInt();
                    relatedIds.add(relatedId);
                }
            }
            result.mRelatedIds = relatedIds;
            result.mSalePrice = parcel.readDouble();
            java.util.List<java.lang.Integer> crossSellIds;
            int crossSellIdsSize = parcel.readInt();
            if (crossSellIdsSize < 0) {
                crossSellIds = null;
            } else {
                crossSellIds = new java.util.ArrayList<java.lang.Integer>(crossSellIdsSize);
                for (int i = 0; i < crossSellIdsSize; ++i) {
                    java.lang.Integer crossSellId = parcel.readInt() < 0 ? null : parcel.readInt();
                    crossSellIds.add(crossSellId);
                }
            }
            result.mCrossSellIds = crossSellIds;
            result.mSoldIndividually = parcel.readInt() == 1;
            result.mDescription = parcel.readString();
            result.mShortDescription = parcel.readString();
            java.util.List<String> categories;
            int categoriesSize = parcel.readInt();
            if (categoriesSize < 0) {
                categories = null;
            } else {
                categories = new java.util.ArrayList<String>(categoriesSize);
                for (int i = 0; i < categoriesSize; ++i) {
                    categories.add(parcel.readString());
                }
            }
            result.mCategories = categories;
            result.mFeatured = parcel.readInt() == 1;
            java.util.List<java.lang.Integer> categoryIds;
            int categoryIdsSize = parcel.readInt();
            if (categoryIdsSize < 0) {
                categoryIds = null;
            } else {
                categoryIds = new java.util.ArrayList<java.lang.Integer>(categoryIdsSize);
                for (int i = 0; i < categoryIdsSize; ++i) {
                    java.lang.Integer categoryId = parcel.readInt() < 0 ? null : parcel.readInt();
                    categoryIds.add(categoryId);
                }
            }
            result.mCategoryIds = categoryIds;
            result.mOnSale = parcel.readInt() == 1;
            result.mPriceHtml = parcel.readString();
            result.mButtonText = parcel.readString();
            Map<String, Map<String, String>> variationsOptions;
            int variationsOptionsSize = parcel.readInt();
            if (variationsOptionsSize < 0) {
                variationsOptions = null;
            } else {
                // The map is rebuilt as a HashMap whatever Map type the source held, so the order
                // of the original entries is not kept.
                variationsOptions = new HashMap<String, Map<String, String>>(variationsOptionsSize);
                for (int i = 0; i < variationsOptionsSize; ++i) {
                    Map<String, String> options;
                    String slug = parcel.readString();
                    int optionsSize = parcel.readInt();
                    if (optionsSize < 0) {
                        options = null;
                    } else {
                        options = new HashMap<String, String>(optionsSize);
                        for (int j = 0; j < optionsSize; ++j) {
                            String optionKey = parcel.readString();
                            java.lang.String optionValue = parcel.readString();
                            options.put(optionKey, optionValue);
                        }
                    }
                    // Entries are stored under the slug read for them, and a null inner map is
                    // stored as null.
                    variationsOptions.put(slug, options);
                }
            }
            result.mVariationsOptions = variationsOptions;
            result.mId = parcel.readInt();
            // readSerializable gives null back for a null date. A stored object that is not a Date
            // would fail this cast with ClassCastException.
            result.mUpdatedAt = (java.util.Date) parcel.readSerializable();
            result.mRatingCount = parcel.readInt();
            result.mCreatedAt = (java.util.Date) parcel.readSerializable();
            result.mType = parcel.readString();
            result.mVisible = parcel.readInt() == 1;
            result.mPermalink = parcel.readString();
            result.mBackordersAllowed = parcel.readInt() == 1;
            result.mFeaturedSrc = parcel.readString();
            result.mReviewsAllowed = parcel.readInt() == 1;
            java.util.List<java.lang.Integer> upsellIds;
            int upsellIdsSize = parcel.readInt();
            if (upsellIdsSize < 0) {
                upsellIds = null;
            } else {
                upsellIds = new java.util.ArrayList<java.lang.Integer>(upsellIdsSize);
                for (int i = 0; i < upsellIdsSize; ++i) {
                    java.lang.Integer upsellId = parcel.readInt() < 0 ? null : parcel.readInt();
                    upsellIds.add(upsellId);
                }
            }
            result.mUpsellIds = upsellIds;
            result.mAverageRating = parcel.readDouble();
            result.mBackordered = parcel.readInt() == 1;
            java.util.List<ProductCustomTab> customTabs;
            int customTabsSize = parcel.readInt();
            if (customTabsSize < 0) {
                customTabs = null;
            } else {
                customTabs = new java.util.ArrayList<ProductCustomTab>(customTabsSize);
                for (int i = 0; i < customTabsSize; ++i) {
                    customTabs.add(ProductCustomTab$$Parcelable.read(parcel, identity));
                }
            }
            // The private mCustomTabs is set by reflection, mirroring how write fetched it.
            InjectionUtil.setField(Product.class, result, "mCustomTabs", customTabs);
            result.mCatalogVisibility = parcel.readString();
            result.mWeight = parcel.readString();
            result.mTitle = parcel.readString();
            java.util.List<ProductAttribute> attributes;
            int attributesSize = parcel.readInt();
            if (attributesSize < 0) {
                attributes = null;
            } else {
                attributes = new java.util.ArrayList<ProductAttribute>(attributesSize);
                for (int i = 0; i < attributesSize; ++i) {
                    // This class's loader resolves the class name that writeParcelable stored, and
                    // the result is added as a ProductAttribute.
                    attributes.add(parcel.readParcelable(Product$$Parcelable.class.getClassLoader()));
                }
            }
            result.mAttributes = attributes;
            result.mManagingStock = parcel.readInt() == 1;
            // Dimensions are read with the same identity collection, in the same place write put
            // them.
            result.mDimensions = ProductDimensions$$Parcelable.read(parcel, identity);
            result.mVirtual = parcel.readInt() == 1;
            // The returned product is the same instance that was registered under the reserved key
            // before its fields were read.
            return result;
        }
    }

    public static final class Creator$$1 implements android.os.Parcelable.Creator<Product$$Parcelable> {
        public Product$$Parcelable createFromParcel(android.os.Parcel parcel) {
            // Each parcel is read with its own fresh IdentityCollection, pairing with the fresh
            // one that writeToParcel uses.
            return new Product$$Parcelable(Product$$Parcelable.read(parcel, new IdentityCollection()));
        }

        /**
         * Required by the Creator contract for arrays of this wrapper; the elements start as null.
         */
        public Product$$Parcelable[] newArray(int size) {
            return new Product$$Parcelable[size];
        }
    }
}
