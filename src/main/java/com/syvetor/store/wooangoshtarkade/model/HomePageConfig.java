/*
 * Holds the home screen settings read from JSON by Jackson, ignoring unknown keys. It carries two
 * status strings, one for the banner and one for categories, nested bestseller and recent-product
 * settings, and a list of special categories. Every accessor only reads or stores a field.
 */
package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HomePageConfig {

    /**
     * Kept as raw text, so any check of whether the banner is on has to compare the string.
     */
    @JsonProperty("banner_status")
    private String mBannerStatus;
    /**
     * Jackson fills this from the nested bestseller_product object; it is null if the key is
     * missing.
     */
    @JsonProperty("bestseller_product")
    private BestsellerProduct mBestsellerProduct;
    @JsonProperty("category_status")
    private String mCategoryStatus;
    @JsonProperty("recent_product")
    private RecentProduct mRecentProduct;
    /**
     * The explicit null matches the default, so the list stays null, not empty, when
     * special_categories is absent.
     */
    @JsonProperty("special_categories")
    private List<Category> mSpecialCategories = null;

    public String getBannerStatus() {
        return mBannerStatus;
    }

    public void setBannerStatus(String bannerStatus) {
        this.mBannerStatus = bannerStatus;
    }

    public BestsellerProduct getBestsellerProduct() {
        return mBestsellerProduct;
    }

    public void setBestsellerProduct(BestsellerProduct bestsellerProduct) {
        this.mBestsellerProduct = bestsellerProduct;
    }

    public String getCategoryStatus() {
        return mCategoryStatus;
    }

    public void setCategoryStatus(String categoryStatus) {
        this.mCategoryStatus = categoryStatus;
    }

    public RecentProduct getRecentProduct() {
        return mRecentProduct;
    }

    public void setRecentProduct(RecentProduct recentProduct) {
        this.mRecentProduct = recentProduct;
    }

    public List<Category> getSpecialCategories() {
        return mSpecialCategories;
    }

    public void setSpecialCategories(List<Category> specialCategories) {
        this.mSpecialCategories = specialCategories;
    }

    @Override
    public String toString() {
        // The two status strings are quoted; the nested objects and the list are printed through
        // their own toString, or as "null".
        return "HomePageConfig{" +
                "mBannerStatus='" + mBannerStatus + '\'' +
                ", mBestsellerProduct=" + mBestsellerProduct +
                ", mCategoryStatus='" + mCategoryStatus + '\'' +
                ", mRecentProduct=" + mRecentProduct +
                ", mSpecialCategories=" + mSpecialCategories +
                '}';
    }
}
