/*
 * Holds a catalogue item as a plain Serializable bean, with no Jackson annotations, so its fields
 * are set through the setters or by same-package code rather than read straight from JSON key
 * names. It carries identity, text, rating, price, images, stock and a list of options. The
 * accessors only read or store fields.
 */
package com.syvetor.store.wooangoshtarkade.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Java serialization writes every non-transient field, so all listed fields, including the two
 * lists, travel with the object.
 */
public class Item implements  Serializable{
    int mId;
    String mName;
    String mShop;
    String mTags;
    String mCategory;
    /**
     * Review and price are floats, so a price such as 19.99 is held only approximately.
     */
    float mReview;
    float mPrice;
    /**
     * Declared as ArrayList rather than List, so the setter accepts only ArrayList instances.
     */
    ArrayList<ItemImage> mImages;
    String mFeaturedImage;
    String mInfo;
    /**
     * Both flags are Boolean wrappers, so they stay null until set; unboxing an unset flag into a
     * boolean throws a NullPointerException.
     */
    Boolean mIsNew, mIsHot;
    /**
     * A primitive int, so an unset stock count reads as 0.
     */
    int mStock;
    ArrayList<Option> mOptions;

    /**
     * The availability flags are also Boolean wrappers and start out null, which is different from
     * false.
     */
    Boolean mInStock;
    Boolean mManagingStock;
    Boolean mAvailable;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getShop() {
        return mShop;
    }

    public void setShop(String shop) {
        this.mShop = shop;
    }

    public String getTags() {
        return mTags;
    }

    public void setTags(String tags) {
        this.mTags = tags;
    }

    public String getCategory() {
        return mCategory;
    }

    public void setCategory(String category) {
        this.mCategory = category;
    }

    public float getReview() {
        return mReview;
    }

    public void setReview(float review) {
        this.mReview = review;
    }

    public float getPrice() {
        return mPrice;
    }

    public void setPrice(float price) {
        this.mPrice = price;
    }

    public ArrayList<ItemImage> getImages() {
        return mImages;
    }

    public void setImages(ArrayList<ItemImage> images) {
        this.mImages = images;
    }

    public String getFeaturedImage() {
        return mFeaturedImage;
    }

    public void setFeaturedImage(String featuredImage) {
        this.mFeaturedImage = featuredImage;
    }

    public String getInfo() {
        return mInfo;
    }

    public void setInfo(String info) {
        this.mInfo = info;
    }

    public Boolean getIsNew() {
        return mIsNew;
    }

    public void setIsNew(Boolean isNew) {
        this.mIsNew = isNew;
    }

    public Boolean getIsHot() {
        return mIsHot;
    }

    public void setIsHot(Boolean isHot) {
        this.mIsHot = isHot;
    }

    public int getStock() {
        return mStock;
    }

    public void setStock(int stock) {
        this.mStock = stock;
    }

    public ArrayList<Option> getOptions() {
        return mOptions;
    }

    public void setOptions(ArrayList<Option> options) {
        this.mOptions = options;
    }

    public Boolean getInStock() {
        return mInStock;
    }

    public void setInStock(Boolean inStock) {
        this.mInStock = inStock;
    }

    public Boolean getManagingStock() {
        return mManagingStock;
    }

    public void setManagingStock(Boolean managingStock) {
        this.mManagingStock = managingStock;
    }

    public Boolean getAvailable() {
        return mAvailable;
    }

    public void setAvailable(Boolean available) {
        this.mAvailable = available;
    }

    @Override
    public String toString() {
        // Builds its text from most fields: text fields are quoted, and the numbers, lists and
        // Boolean flags are printed bare.
        return "Item{" +
                "mId=" + mId +
                ", mName='" + mName + '\'' +
                ", mShop='" + mShop + '\'' +
                ", mTags='" + mTags + '\'' +
                ", mCategory='" + mCategory + '\'' +
                ", mReview=" + mReview +
                ", mPrice=" + mPrice +
                ", mImages=" + mImages +
                ", mFeaturedImage='" + mFeaturedImage + '\'' +
                ", mInfo='" + mInfo + '\'' +
                ", mIsNew=" + mIsNew +
                ", mIsHot=" + mIsHot +
                ", mStock='" + mStock + '\'' +
                ", mOptions=" + mOptions +
                '}';
    }
}
