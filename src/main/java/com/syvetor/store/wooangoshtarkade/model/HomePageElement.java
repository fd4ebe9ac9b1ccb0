/*
 * One flat class holds the fields for every kind of home-screen block, read from JSON by Jackson
 * with unknown keys ignored. Jackson sets only the keys present in the JSON, so a block normally
 * fills just its own group and every other field stays null. The groups are category, link, text
 * and image, grid items, product-list query settings and a single product. The type string tells
 * consumers which group to read.
 */
package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HomePageElement {

    /**
     * Kept as the raw string from JSON; nothing here parses it into a color.
     */
    @JsonProperty("background_color")
    private String mBackgroundColor;
    /**
     * A plain String, not an enum, so any value in the JSON is accepted and stored unchanged.
     */
    @JsonProperty("type")
    private String mType;

    /**
     * Both the bare category_id and a fully nested category can arrive; they are stored separately
     * and are not checked against each other.
     */
    @JsonProperty("category_id")
    private Integer mCategoryId;
    @JsonProperty("category")
    private Category mCategory;

    /**
     * link holds the target and link_type holds its kind, both as text; reading them together is
     * left to the caller.
     */
    @JsonProperty("link")
    private String mLink;
    @JsonProperty("link_type")
    private String mLinkType;

    @JsonProperty("text")
    private String mText;
    @JsonProperty("image")
    private String mImage;

    /**
     * grid_column_type and items together describe a grid of linkable images; items stays null
     * when the key is absent.
     */
    @JsonProperty("grid_column_type")
    private String mGridColumnType;

    @JsonProperty("items")
    private List<HomePageLinkableImageItem> mItems = null;

    /**
     * The count, order, product_list_type, sortby and title fields carry product-list settings.
     * count is a boxed Integer, so a missing value reads as null, not 0.
     */
    @JsonProperty("count")
    private Integer mCount;
    @JsonProperty("order")
    private String mOrder;
    @JsonProperty("product_list_type")
    private String mProductListType;
    @JsonProperty("sortby")
    private String mSortBy;
    @JsonProperty("title")
    private String mTitle;

    /**
     * A single nested product, for blocks that show one item.
     */
    @JsonProperty("product")
    private Product mProduct;

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public Integer getCategoryId() {
        return mCategoryId;
    }

    public void setCategoryId(Integer categoryId) {
        this.mCategoryId = categoryId;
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

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        this.mText = text;
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        this.mImage = image;
    }

    public String getGridColumnType() {
        return mGridColumnType;
    }

    public void setGridColumnType(String gridColumnType) {
        this.mGridColumnType = gridColumnType;
    }

    public List<HomePageLinkableImageItem> getItems() {
        return mItems;
    }

    public void setItems(List<HomePageLinkableImageItem> items) {
        this.mItems = items;
    }

    public Integer getCount() {
        return mCount;
    }

    public void setCount(Integer count) {
        this.mCount = count;
    }

    public String getOrder() {
        return mOrder;
    }

    public void setOrder(String order) {
        this.mOrder = order;
    }

    public String getProductListType() {
        return mProductListType;
    }

    public void setProductListType(String productListType) {
        this.mProductListType = productListType;
    }

    public String getSortBy() {
        return mSortBy;
    }

    public void setSortBy(String sortBy) {
        this.mSortBy = sortBy;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public Category getCategory() {
        return mCategory;
    }

    public void setCategory(Category category) {
        this.mCategory = category;
    }

    public Product getProduct() {
        return mProduct;
    }

    public void setProduct(Product product) {
        this.mProduct = product;
    }

    public String getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.mBackgroundColor = backgroundColor;
    }

    @Override
    public String toString() {
        // Text fields are quoted, while the category id, the count and the nested objects are
        // printed unquoted.
        return "HomePageElement{" +
                "mType='" + mType + '\'' +
                ", mCategoryId=" + mCategoryId +
                ", mCategory=" + mCategory +
                ", mLink='" + mLink + '\'' +
                ", mLinkType='" + mLinkType + '\'' +
                ", mText='" + mText + '\'' +
                ", mImage='" + mImage + '\'' +
                ", mGridColumnType='" + mGridColumnType + '\'' +
                ", mItems=" + mItems +
                ", mCount=" + mCount +
                ", mOrder='" + mOrder + '\'' +
                ", mProductListType='" + mProductListType + '\'' +
                ", mSortBy='" + mSortBy + '\'' +
                ", mTitle='" + mTitle + '\'' +
                '}';
    }
}
