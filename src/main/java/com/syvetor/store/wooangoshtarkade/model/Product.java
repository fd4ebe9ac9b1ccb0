/*
 * Holds one store product as mapped from JSON by Jackson, with unknown keys ignored, and as
 * carried between Android components through its package-visible fields. Plain getters and setters
 * expose most fields, while a few methods derive display data from them. getPriceText and
 * getRegularPriceText format prices without decimals and add the currency from AppContainer,
 * reading mVariations when mType is "variable". generateVariations fills mVariationsOptions with
 * the options at least one variation accepts, and findVariationByAttributes picks the variation
 * that fits a user's choice. Both compare slugs and options after turning spaces into dashes,
 * lower-casing and URL-encoding as UTF-8.
 */
package com.syvetor.store.wooangoshtarkade.model;

import android.util.Log;

import com.syvetor.store.wooangoshtarkade.AppContainer;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.parceler.Parcel;

@Parcel
@JsonIgnoreProperties(ignoreUnknown = true)
public class Product implements Serializable {

  public static final String TAG = "Product";
  @JsonProperty("attributes")
  List<ProductAttribute> mAttributes;
  @JsonProperty("average_rating")
  double mAverageRating;
  @JsonProperty("backordered")
  boolean mBackordered;
  @JsonProperty("backorders_allowed")
  boolean mBackordersAllowed;
  @JsonProperty("button_text")
  String mButtonText;
  @JsonProperty("catalog_visibility")
  String mCatalogVisibility;
  @JsonProperty("categories")
  List<String> mCategories;
  @JsonProperty("category_ids")
  List<Integer> mCategoryIds;
  @JsonProperty("created_at")
  Date mCreatedAt;
  @JsonProperty("cross_sell_ids")
  List<Integer> mCrossSellIds;
  @JsonProperty("description")
  String mDescription;
  @JsonProperty("dimensions")
  ProductDimensions mDimensions;
  @JsonProperty("featured")
  boolean mFeatured;
  @JsonProperty("featured_src")
  String mFeaturedSrc;
  @JsonProperty("id")
  int mId;
  @JsonProperty("images")
  List<ProductImage> mImages;
  @JsonProperty("in_stock")
  boolean mInStock;
  @JsonProperty("on_sale")
  boolean mOnSale;
  @JsonProperty("price")
  double mPrice;
  @JsonProperty("price_html")
  String mPriceHtml;
  @JsonProperty("purchaseable")
  boolean mPurchaseable;
  @JsonProperty("rating_count")
  int mRatingCount;
  @JsonProperty("regular_price")
  double mRegularPrice;
  @JsonProperty("related_ids")
  List<Integer> mRelatedIds;
  @JsonProperty("reviews_allowed")
  boolean mReviewsAllowed;
  @JsonProperty("sale_price")
  double mSalePrice;
  @JsonProperty("short_description")
  String mShortDescription;
  @JsonProperty("sku")
  String mSku;
  @JsonProperty("stock_quantity")
  int mStockQuantity;
  @JsonProperty("tags")
  List<String> mTags;
  @JsonProperty("title")
  String mTitle;
  @JsonProperty("type")
  String mType;
  @JsonProperty("updated_at")
  Date mUpdatedAt;
  @JsonProperty("upsell_ids")
  List<Integer> mUpsellIds;
  @JsonProperty("variations")
  List<ProductVariation> mVariations;
  @JsonProperty("virtual")
  boolean mVirtual;
  @JsonProperty("visible")
  boolean mVisible;
  @JsonProperty("weight")
  String mWeight;
  /**
   * The JSON key "total" fills mTotalSales, unlike most fields here, whose keys echo their names.
   */
  @JsonProperty("total")
  int mTotalSales;
  @JsonProperty("permalink")
  String mPermalink;
  @JsonProperty("sold_individually")
  boolean mSoldIndividually;

  @JsonProperty("managing_stock")
  boolean mManagingStock;
  /**
   * This field is private, unlike the other mapped fields, so the parcel wrapper reaches it by
   * reflection while Jackson fills it through the annotation.
   */
  @JsonProperty("custom_tabs")
  private List<ProductCustomTab> mCustomTabs;

  /**
   * Not mapped from JSON. It starts as an empty map, is filled by generateVariations keyed by raw
   * attribute slug and then by option mapped to itself, and can become null after a parcel carried
   * a null map.
   */
  Map<String, Map<String, String>> mVariationsOptions = new HashMap<>();

  public List<ProductAttribute> getAttributes() {
    return mAttributes;
  }

  public void setAttributes(List<ProductAttribute> attributes) {
    this.mAttributes = attributes;
  }

  public double getAverageRating() {
    return mAverageRating;
  }

  public void setAverageRating(double averageRating) {
    this.mAverageRating = averageRating;
  }

  public boolean isBackordered() {
    return mBackordered;
  }

  public void setBackordered(boolean backordered) {
    this.mBackordered = backordered;
  }

  public boolean isBackordersAllowed() {
    return mBackordersAllowed;
  }

  public void setBackordersAllowed(boolean backordersAllowed) {
    this.mBackordersAllowed = backordersAllowed;
  }

  public String getButtonText() {
    return mButtonText;
  }

  public void setButtonText(String buttonText) {
    this.mButtonText = buttonText;
  }

  public String getCatalogVisibility() {
    return mCatalogVisibility;
  }

  public void setCatalogVisibility(String catalogVisibility) {
    this.mCatalogVisibility = catalogVisibility;
  }

  public List<String> getCategories() {
    return mCategories;
  }

  public void setCategories(List<String> categories) {
    this.mCategories = categories;
  }

  public Date getCreatedAt() {
    return mCreatedAt;
  }

  public void setCreatedAt(Date createdAt) {
    this.mCreatedAt = createdAt;
  }

  public List<Integer> getCrossSellIds() {
    return mCrossSellIds;
  }

  public void setCrossSellIds(List<Integer> crossSellIds) {
    this.mCrossSellIds = crossSellIds;
  }

  public String getDescription() {
    return mDescription;
  }

  public void setDescription(String description) {
    this.mDescription = description;
  }

  public ProductDimensions getDimensions() {
    return mDimensions;
  }

  public void setDimensions(ProductDimensions dimensions) {
    this.mDimensions = dimensions;
  }

  public boolean isFeatured() {
    return mFeatured;
  }

  public void setFeatured(boolean featured) {
    this.mFeatured = featured;
  }

  public int getId() {
    return mId;
  }

  public void setId(int id) {
    this.mId = id;
  }

  public List<ProductImage> getImages() {
    return mImages;
  }

  public void setImages(List<ProductImage> images) {
    this.mImages = images;
  }

  public boolean isInStock() {
    return mInStock;
  }

  public void setInStock(boolean inStock) {
    this.mInStock = inStock;
  }

  public boolean isOnSale() {
    return mOnSale;
  }

  public void setOnSale(boolean onSale) {
    this.mOnSale = onSale;
  }

  public double getPrice() {
    return mPrice;
  }

  public void setPrice(double price) {
    this.mPrice = price;
  }

  public String getPriceHtml() {
    return mPriceHtml;
  }

  public void setPriceHtml(String priceHtml) {
    this.mPriceHtml = priceHtml;
  }

  public boolean isPurchaseable() {
    return mPurchaseable;
  }

  public void setPurchaseable(boolean purchaseable) {
    this.mPurchaseable = purchaseable;
  }

  public int getRatingCount() {
    return mRatingCount;
  }

  public void setRatingCount(int ratingCount) {
    this.mRatingCount = ratingCount;
  }

  public double getRegularPrice() {
    return mRegularPrice;
  }

  public void setRegularPrice(double regularPrice) {
    this.mRegularPrice = regularPrice;
  }

  public List<Integer> getRelatedIds() {
    return mRelatedIds;
  }

  public void setRelatedIds(List<Integer> relatedIds) {
    this.mRelatedIds = relatedIds;
  }

  public boolean isReviewsAllowed() {
    return mReviewsAllowed;
  }

  public void setReviewsAllowed(boolean reviewsAllowed) {
    this.mReviewsAllowed = reviewsAllowed;
  }

  public double getSalePrice() {
    return mSalePrice;
  }

  public void setSalePrice(double salePrice) {
    this.mSalePrice = salePrice;
  }

  public String getShortDescription() {
    return mShortDescription;
  }

  public void setShortDescription(String shortDescription) {
    this.mShortDescription = shortDescription;
  }

  public String getSku() {
    return mSku;
  }

  public void setSku(String sku) {
    this.mSku = sku;
  }

  public int getStockQuantity() {
    return mStockQuantity;
  }

  public void setStockQuantity(int stockQuantity) {
    this.mStockQuantity = stockQuantity;
  }

  public List<String> getTags() {
    return mTags;
  }

  public void setTags(List<String> tags) {
    this.mTags = tags;
  }

  public String getTitle() {
    return mTitle;
  }

  public void setTitle(String title) {
    this.mTitle = title;
  }

  public String getType() {
    return mType;
  }

  public void setType(String type) {
    this.mType = type;
  }

  public Date getUpdatedAt() {
    return mUpdatedAt;
  }

  public void setUpdatedAt(Date updatedAt) {
    this.mUpdatedAt = updatedAt;
  }

  public List<Integer> getUpsellIds() {
    return mUpsellIds;
  }

  public void setUpsellIds(List<Integer> upsellIds) {
    this.mUpsellIds = upsellIds;
  }

  public List<ProductVariation> getVariations() {
    return mVariations;
  }

  public void setVariations(List<ProductVariation> variations) {
    this.mVariations = variations;
  }

  public boolean isVirtual() {
    return mVirtual;
  }

  public void setVirtual(boolean virtual) {
    this.mVirtual = virtual;
  }

  public boolean isVisible() {
    return mVisible;
  }

  public void setVisible(boolean visible) {
    this.mVisible = visible;
  }

  public String getWeight() {
    return mWeight;
  }

  public void setWeight(String weight) {
    this.mWeight = weight;
  }

  public String getFeaturedSrc() {
    return mFeaturedSrc;
  }

  public void setFeaturedSrc(String featuredSrc) {
    this.mFeaturedSrc = featuredSrc;
  }

  public List<Integer> getCategoryIds() {
    return mCategoryIds;
  }

  public void setCategoryIds(List<Integer> categoryIds) {
    this.mCategoryIds = categoryIds;
  }

  public String getPermalink() {
    return mPermalink;
  }

  public void setPermalink(String permalink) {
    this.mPermalink = permalink;
  }

  public List<ProductCustomTab> getCustomTabs() {
    return mCustomTabs;
  }

  public void setCustomTabs(List<ProductCustomTab> customTabs) {
    this.mCustomTabs = customTabs;
  }

  /**
   * Lists most fields for logging but omits mTotalSales, mPermalink, mSoldIndividually,
   * mManagingStock, mCustomTabs and mVariationsOptions.
   */
  @Override
  public String toString() {
    return "Product{" +
        "mAttributes=" + mAttributes +
        ", mAverageRating=" + mAverageRating +
        ", mBackordered=" + mBackordered +
        ", mBackordersAllowed=" + mBackordersAllowed +
        ", mButtonText='" + mButtonText + '\'' +
        ", mCatalogVisibility='" + mCatalogVisibility + '\'' +
        ", mCategories=" + mCategories +
        ", mCategoryIds=" + mCategoryIds +
        ", mCreatedAt=" + mCreatedAt +
        ", mCrossSellIds=" + mCrossSellIds +
        ", mDescription='" + mDescription + '\'' +
        ", mDimensions=" + mDimensions +
        ", mFeatured=" + mFeatured +
        ", mFeaturedSrc='" + mFeaturedSrc + '\'' +
        ", mId=" + mId +
        ", mImages=" + mImages +
        ", mInStock=" + mInStock +
        ", mOnSale=" + mOnSale +
        ", mPrice=" + mPrice +
        ", mPriceHtml='" + mPriceHtml + '\'' +
        ", mPurchaseable=" + mPurchaseable +
        ", mRatingCount=" + mRatingCount +
        ", mRegularPrice=" + mRegularPrice +
        ", mRelatedIds=" + mRelatedIds +
        ", mReviewsAllowed=" + mReviewsAllowed +
        ", mSalePrice=" + mSalePrice +
        ", mShortDescription='" + mShortDescription + '\'' +
        ", mSku='" + mSku + '\'' +
        ", mStockQuantity=" + mStockQuantity +
        ", mTags=" + mTags +
        ", mTitle='" + mTitle + '\'' +
        ", mType='" + mType + '\'' +
        ", mUpdatedAt=" + mUpdatedAt +
        ", mUpsellIds=" + mUpsellIds +
        ", mVariations=" + mVariations +
        ", mVirtual=" + mVirtual +
        ", mVisible=" + mVisible +
        ", mWeight=" + mWeight +
        '}';
  }

  /**
   * Display price with no decimals, comma-grouped and followed by AppContainer.sCurrency. A
   * variable product counts only purchaseable, in-stock variations. Prices 1499.6 and 3000 give
   * "1,500 - 3,000" plus the currency, equal prices give one figure, and no qualifying variation
   * gives "". Any exception, such as a null mType or mVariations, is logged and "" is returned.
   */
  public String getPriceText() {
    String text = "";
    try {
      // Locale.ENGLISH fixes comma grouping whatever the device locale. With no fraction digits,
      // the default half-even rounding applies, so 2.5 shows as 2 and 3.5 as 4.
      NumberFormat nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
      nf.setMaximumFractionDigits(0);

      if (mType.equals("variable")) {
        List<Double> variationPrices = new ArrayList<>();
        for (ProductVariation productVariation :
            mVariations) {
          if (productVariation.isPurchaseable() && productVariation.isInStock()) {
            variationPrices.add(productVariation.getPrice());
          }
        }

        if (variationPrices.size() > 0) {
          double minPrice = Collections.min(variationPrices);
          double maxPrice = Collections.max(variationPrices);
          // Prices are compared as doubles before rounding, so 999.6 and 1000.4 give "1,000 -
          // 1,000" plus the currency.
          if (maxPrice != minPrice) {
            text = nf.format(minPrice) + " - " + nf.format(maxPrice) + " " + AppContainer.sCurrency;
          } else {
            text = nf.format(minPrice) + " " + AppContainer.sCurrency;
          }
        }
      } else {
        // Other product types show mPrice alone, even when it is 0.
        text = nf.format(mPrice) + " " + AppContainer.sCurrency;
      }
    } catch (Exception ex) {
      Log.e(TAG, ex.getMessage(), ex);
      // No throw
    }

    return text;
  }

  /**
   * Builds the price shown before any discount. For a variable product, the range runs from the
   * lowest to the highest of its variations' prices. For any other type, the text is the regular
   * price when mOnSale is set and "" otherwise. An exception, such as a null mType, is logged and
   * gives "".
   */
  public String getRegularPriceText() {
    String text = "";
    try {
      NumberFormat nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
      nf.setMaximumFractionDigits(0);

      if (mType.equals("variable")) {
        List<Double> variationPrices = new ArrayList<>();
        for (ProductVariation productVariation :
            mVariations) {
          // An on-sale variation contributes its regular price and any other variation its current
          // price. Stock and purchaseability are not checked here, unlike in getPriceText.
          if (productVariation.isOnSale()) {
            variationPrices.add(productVariation.getRegularPrice());
          } else {
            variationPrices.add(productVariation.getPrice());
          }

          // The range is recomputed after each variation is added, so the text left after the loop
          // covers all variations. With no variations, the text stays "".
          double minPrice = Collections.min(variationPrices);
          double maxPrice = Collections.max(variationPrices);
          if (maxPrice != minPrice) {
            text = nf.format(minPrice) + " - " + nf.format(maxPrice) + " " + AppContainer.sCurrency;
          } else {
            text = nf.format(minPrice) + " " + AppContainer.sCurrency;
          }
        }
      } else {
        // A non-variable product that is not on sale gets "" even when mRegularPrice is set.
        if (mOnSale) {
          text = nf.format(mRegularPrice);
          text += " " + AppContainer.sCurrency;
        }
      }
    } catch (Exception ex) {
      Log.e(TAG, ex.getMessage(), ex);
      // No throw
    }

    return text;
  }

  /**
   * Returns mRegularPrice minus mPrice while on sale and 0 otherwise. For example, regular 120 and
   * price 90 give 30. A price above the regular price gives a negative amount.
   */
  public double getDiscountAmount() {
    double discount = 0;
    if (mOnSale) {
      discount = mRegularPrice - mPrice;
    }

    return discount;
  }

  public boolean isManagingStock() {
    return mManagingStock;
  }

  public void setManagingStock(boolean managingStock) {
    this.mManagingStock = managingStock;
  }

  public int getTotalSales() {
    return mTotalSales;
  }

  public void setTotalSales(int totalSales) {
    this.mTotalSales = totalSales;
  }

  public boolean isSoldIndividually() {
    return mSoldIndividually;
  }

  public void setSoldIndividually(boolean soldIndividually) {
    this.mSoldIndividually = soldIndividually;
  }

  /**
   * For a variable product, records which options of each variation attribute are offered by at
   * least one variation; other types leave the map untouched. A null mType throws
   * NullPointerException, as does a null mAttributes or mVariations when the type is "variable",
   * since nothing here catches it.
   */
  public void generateVariations() {
    if (mType.equals("variable")) {

      // A parcel can restore this map as null, so it is recreated before use.
      if (mVariationsOptions == null) {
        mVariationsOptions = new HashMap<>();
      }

      for (ProductAttribute productAttribute :
          mAttributes) {
        if (productAttribute.isVariation()) {

          Map<String, String> options = new HashMap<>();
          // The slug is normalised as spaces to dashes, then lower case, then UTF-8 URL encoding,
          // so "Pack Size" becomes "pack-size". It is then compared with each variation attribute
          // slug, ignoring case.
          String productAttributeSlug = productAttribute.getSlug()
              .replace(" ", "-").toLowerCase();
          try {
            // Java always supports UTF-8, so this catch only logs, and the unencoded slug would be
            // kept.
            productAttributeSlug = URLEncoder.encode(productAttributeSlug, "UTF-8");
          } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage(), e);
          }
          // Keep only the options that occur in mVariations
          for (String option :
              productAttribute.getOptions()) {
            boolean optionFounded = false;
            for (ProductVariation productVariation :
                mVariations) {

              // Variations without a regular price are skipped and cannot mark any option as
              // offered.
              if (productVariation.getRegularPrice() != null) {
                ProductVariationAttribute productVariationAttributeFounded = null;
                for (ProductVariationAttribute productVariationAttribute:
                    productVariation.getAttributes()) {

                  Log.d(TAG, "productAttributeSlug: "
                      + productAttributeSlug
                      + ", productVariationAttributeSlug: "
                      + productVariationAttribute.getSlug());

                  // Only the first variation attribute with a matching slug is checked for this
                  // option.
                  if (productVariationAttribute.getSlug().equalsIgnoreCase(productAttributeSlug)) {
                    productVariationAttributeFounded = productVariationAttribute;
                    break;
                  }
                }

                if (productVariationAttributeFounded != null) {
                  String encodedOption = option;
                  encodedOption = encodedOption.replace(" ", "-").toLowerCase();
                  try {
                    encodedOption = URLEncoder.encode(encodedOption, "UTF-8");
                  } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, e.getMessage(), e);
                  }

                  Log.d(TAG, "encodedOption: " + encodedOption
                      + ", productVariationAttributeFoundedOption: " + productVariationAttributeFounded.getOption());

                  // An empty option on the variation accepts every option of the attribute.
                  // Otherwise the normalised option must equal it, ignoring case, so "Extra Large"
                  // matches "extra-large".
                  if (productVariationAttributeFounded.getOption().length() == 0 ||
                      productVariationAttributeFounded.getOption().equalsIgnoreCase(encodedOption)) {

                    optionFounded = true;
                    // One accepting variation is enough, so the search over the remaining
                    // variations stops.
                    break;
                  }
                }
              }
            }

            if (optionFounded) {
              // Options are stored in their display form, as both key and value, not in the
              // normalised form.
              options.put(option, option);
            }
          }

          if (mVariationsOptions.get(productAttribute.getSlug()) == null) {
            mVariationsOptions.put(productAttribute.getSlug(), new HashMap<>());
          }
          // Replaces any map stored under the raw, unnormalised slug, so a later call overwrites
          // rather than merges. An attribute with no offered options ends up with an empty map.
          mVariationsOptions.put(productAttribute.getSlug(), options);
        }
      }

      Log.d(TAG, "mVariationsOptions: " + mVariationsOptions);
    }
  }

  /**
   * Returns the live map rather than a copy, so callers see later changes made by
   * generateVariations.
   */
  public Map<String, Map<String, String>> getVariationsOptions() {
    return mVariationsOptions;
  }

  /**
   * Finds ProductVariation using selected attributes
   * @param selectedAttributes, key as slug in the request
   * @return ProductVariation found
   */
  public ProductVariation findVariationByAttributes(Map<String, String> selectedAttributes) {

    ProductVariation productVariationFounded = null;
    // Keys and values are normalised before matching: spaces to dashes, lower case, UTF-8 URL
    // encoding, then lower case again so escapes use lower-case hex. For example, "Café Au Lait"
    // becomes "caf%c3%a9-au-lait".
    Map<String, String> encodedSelectedAttributes = new HashMap<>();
    for (String key :
        selectedAttributes.keySet()) {

      // Encode KEY
      String encodedKey = key.replace(" ", "-");
      encodedKey = encodedKey.toLowerCase();
      try {
        encodedKey = URLEncoder.encode(encodedKey, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        Log.e(TAG, e.getMessage(), e);
      }
      encodedKey = encodedKey.toLowerCase();

      // Encode VALUE
      String encodedValue = selectedAttributes.get(key).replace(" ", "-");
      encodedValue = encodedValue.toLowerCase();
      try {
        encodedValue = URLEncoder.encode(encodedValue, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        Log.e(TAG, e.getMessage(), e);
      }
      encodedValue = encodedValue.toLowerCase();

      // Two keys that normalise to the same text collapse into one entry, and the value met last
      // wins.
      encodedSelectedAttributes.put(encodedKey, encodedValue);
    }

    for (ProductVariation productVariation :
        mVariations) {
      // Every normalised key starts unmatched for each variation. Attributes the variation has but
      // the selection lacks are never checked.
      Map<String, Boolean> matchedAttributes = new HashMap<>();
      for (String key :
          encodedSelectedAttributes.keySet()) {
        matchedAttributes.put(key, false);
      }

      for (String key :
          encodedSelectedAttributes.keySet()) {
        ProductVariationAttribute foundedAttribute = null;
        for (ProductVariationAttribute productVariationAttribute :
            productVariation.getAttributes()) {
          if (productVariationAttribute.getSlug()
              .equalsIgnoreCase(key)) {
            foundedAttribute = productVariationAttribute;
            break;
          }
        }

        if (foundedAttribute != null) {
          // An empty variation option accepts any selected value, so a variation with option ""
          // for "color" matches both "red" and "blue".
          if (foundedAttribute.getOption().length() == 0 ||
              foundedAttribute.getOption()
                  .equalsIgnoreCase(encodedSelectedAttributes.get(key))) {
            matchedAttributes.put(key, true);
          }
        }
      }

      // A variation is chosen only when every selected key matched. With no selected attributes
      // this holds at once, so the first variation is returned.
      boolean finished = true;
      for (Boolean val :
          matchedAttributes.values()) {
        if (!val) {
          finished = false;
          break;
        }
      }

      if (finished) {
        productVariationFounded = productVariation;
        // The first matching variation in mVariations order wins. If none match, the result stays
        // null.
        break;
      }
    }

    return productVariationFounded;
  }
}
