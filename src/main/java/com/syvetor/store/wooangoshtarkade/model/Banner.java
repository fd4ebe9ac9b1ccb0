/*
 * Holds one banner parsed from JSON: an image URL, a banner type string, and link, category and
 * product fields. Jackson maps each field by its property name and ignores unknown keys. Unlike
 * the other models here, it carries no @Parcel annotation.
 */
package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Banner {

    @JsonProperty("image")
    String mImageUrl;
    @JsonProperty("category")
    Category mCategory;
    /**
     * Kept as a raw string, and nothing in this class ties its value to which of category, product
     * or link is set.
     */
    @JsonProperty("banner_type")
    String mBannerType;
    /**
     * The nested Category and Product objects are parsed by Jackson into their own model types;
     * they stay null when absent.
     */
    @JsonProperty("product")
    Product mProduct;
    @JsonProperty("link")
    String mLink;

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public Category getCategory() {
        return mCategory;
    }

    public void setCategory(Category category) {
        mCategory = category;
    }

    public String getBannerType() {
        return mBannerType;
    }

    public void setBannerType(String bannerType) {
        mBannerType = bannerType;
    }

    public Product getProduct() {
        return mProduct;
    }

    public void setProduct(Product product) {
        mProduct = product;
    }

    public String getLink() {
        return mLink;
    }

    public void setLink(String link) {
        mLink = link;
    }

    @Override
    public String toString() {
        return "Banner{" +
                "mImageUrl='" + mImageUrl + '\'' +
                ", mCategory=" + mCategory +
                ", mBannerType='" + mBannerType + '\'' +
                ", mProduct=" + mProduct +
                ", mLink='" + mLink + '\'' +
                '}';
    }
}
