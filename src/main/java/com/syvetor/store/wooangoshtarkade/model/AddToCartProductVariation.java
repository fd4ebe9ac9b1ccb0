/*
 * Holds one variation of a product: its id, attribute pairs, display and regular prices, and
 * stock, download, virtual, purchasable, active and visibility flags. Jackson fills it from JSON
 * by the property name on each field and ignores unknown keys. It is marked for Parceler, and
 * AddToCartProductVariation$$Parcelable reads and writes its package-private fields directly.
 * Getters and setters only store and return values, with no checks.
 */
package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.parceler.Parcel;

/**
 * Represents product variations
 */
@Parcel
@JsonIgnoreProperties(ignoreUnknown = true)
public class AddToCartProductVariation {

    /**
     * String-to-string attribute pairs for this variation, left null if the JSON has no attributes
     * entry.
     */
    @JsonProperty("attributes")
    Map<String, String> mAttributes;
    /**
     * Primitive fields stay 0 or false when their JSON key is absent, so a missing price reads as
     * 0.0 rather than null.
     */
    @JsonProperty("display_price")
    double mDisplayPrice;
    @JsonProperty("display_regular_price")
    double mDisplayRegularPrice;
    @JsonProperty("is_downloadable")
    boolean mIsDownloadable;
    @JsonProperty("is_in_stock")
    boolean mIsInStock;
    @JsonProperty("is_purchasable")
    boolean mIsPurchasable;
    @JsonProperty("is_virtual")
    boolean mIsVirtual;
    /**
     * A primitive int, so an absent variation_id cannot be told apart from an id of 0.
     */
    @JsonProperty("variation_id")
    int mVariationId;
    @JsonProperty("variation_is_active")
    boolean mVariationIsActive;
    /**
     * Both visibility and active are plain booleans that default to false when missing, so an
     * object built from sparse JSON looks inactive and hidden.
     */
    @JsonProperty("variation_is_visible")
    boolean mVariationIsVisible;

    public Map<String, String> getAttributes() {
        return mAttributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        mAttributes = attributes;
    }

    public double getDisplayPrice() {
        return mDisplayPrice;
    }

    public void setDisplayPrice(double displayPrice) {
        mDisplayPrice = displayPrice;
    }

    public double getDisplayRegularPrice() {
        return mDisplayRegularPrice;
    }

    public void setDisplayRegularPrice(double displayRegularPrice) {
        mDisplayRegularPrice = displayRegularPrice;
    }

    public boolean isDownloadable() {
        return mIsDownloadable;
    }

    public void setDownloadable(boolean downloadable) {
        mIsDownloadable = downloadable;
    }

    public boolean isInStock() {
        return mIsInStock;
    }

    public void setInStock(boolean inStock) {
        mIsInStock = inStock;
    }

    public boolean isPurchasable() {
        return mIsPurchasable;
    }

    public void setPurchasable(boolean purchasable) {
        mIsPurchasable = purchasable;
    }

    public boolean isVirtual() {
        return mIsVirtual;
    }

    public void setVirtual(boolean aVirtual) {
        mIsVirtual = aVirtual;
    }

    public int getVariationId() {
        return mVariationId;
    }

    public void setVariationId(int variationId) {
        mVariationId = variationId;
    }

    public boolean isVariationIsActive() {
        return mVariationIsActive;
    }

    public void setVariationIsActive(boolean variationIsActive) {
        mVariationIsActive = variationIsActive;
    }

    public boolean isVariationIsVisible() {
        return mVariationIsVisible;
    }

    public void setVariationIsVisible(boolean variationIsVisible) {
        mVariationIsVisible = variationIsVisible;
    }

    @Override
    public String toString() {
        return "AddToCartProductVariation{" +
                "mAttributes=" + mAttributes +
                ", mDisplayPrice=" + mDisplayPrice +
                ", mDisplayRegularPrice=" + mDisplayRegularPrice +
                ", mIsDownloadable=" + mIsDownloadable +
                ", mIsInStock=" + mIsInStock +
                ", mIsPurchasable=" + mIsPurchasable +
                ", mIsVirtual=" + mIsVirtual +
                ", mVariationId=" + mVariationId +
                ", mVariationIsActive=" + mVariationIsActive +
                ", mVariationIsVisible=" + mVariationIsVisible +
                '}';
    }
}
