/*
 * Describes one tappable image inside a home-screen grid, read from JSON by Jackson with unknown
 * keys ignored. It holds the image plus an optional category id, nested category, nested product,
 * link and link type. Any key missing from the JSON leaves its field null.
 */
package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HomePageLinkableImageItem {

    /**
     * Kept apart from the nested category below; when both are present, they are not checked
     * against each other.
     */
    @JsonProperty("category_id")
    private Integer mCategoryId;
    @JsonProperty("category")
    private Category mCategory;

    @JsonProperty("product")
    private Product mProduct;

    /**
     * Stored as raw text together with link_type; acting on the link is left to the caller.
     */
    @JsonProperty("link")
    private String mLink;

    @JsonProperty("link_type")
    private String mLinkType;

    /**
     * The image value is kept exactly as it arrives from JSON.
     */
    @JsonProperty("image")
    private String mImage;

    public Category getCategory() {
        return mCategory;
    }

    public void setCategory(Category category) {
        this.mCategory = category;
    }

    public Integer getCategoryId() {
        return mCategoryId;
    }

    public void setCategoryId(Integer categoryId) {
        this.mCategoryId = categoryId;
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        this.mImage = image;
    }

    public String getLink() {
        return mLink;
    }

    public void setLink(String link) {
        this.mLink = link;
    }

    public String getLinkType() {
        return mLinkType;
    }

    public void setLinkType(String linkType) {
        this.mLinkType = linkType;
    }

    public Product getProduct() {
        return mProduct;
    }

    public void setProduct(Product product) {
        this.mProduct = product;
    }
}
