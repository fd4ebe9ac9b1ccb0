/*
 * Holds one product attribute (id, name, option values, position, slug, type, sort key and two
 * flags) as bound from JSON by Jackson. It can cross a Parcel in two ways. One is its own
 * Parcelable path, where writeToParcel and the Parcel constructor reached through CREATOR must
 * keep the same order. The other is the Parceler wrapper, which reads and writes the
 * package-private fields directly. It also implements Serializable.
 */
package com.syvetor.store.wooangoshtarkade.model;

import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcel;

@JsonIgnoreProperties(ignoreUnknown = true)
@Parcel
public class ProductAttribute implements Serializable, Parcelable {

    public static final String TAG = "ProductAttribute";

    @JsonProperty("id")
    int mId;

    @JsonProperty("name")
    String mName;

    @JsonProperty("options")
    List<String> mOptions;

    @JsonProperty("position")
    int mPosition;

    @JsonProperty("slug")
    String mSlug;

    @JsonProperty("type")
    String mType;

    @JsonProperty("order_by")
    String mOrderBy;

    @JsonProperty("variation")
    boolean mVariation;

    @JsonProperty("visible")
    boolean mVisible;

    /**
     * The no-argument constructor is used by Jackson and by the wrapper's read, both of which then
     * fill the fields afterwards.
     */
    public ProductAttribute() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. mOptions is set to a new empty list before
     * readList fills it, so after this constructor the field is not null.
     */
    public ProductAttribute(android.os.Parcel in) {
        mName = in.readString();
        mOptions = new ArrayList<>();
        in.readList(mOptions, List.class.getClassLoader());
        mPosition = in.readInt();
        mSlug = in.readString();
        // Any nonzero byte reads as true, which matches the 1/0 bytes written below.
        mVariation = in.readByte() != 0;
        mVisible = in.readByte() != 0;
    }

    /**
     * Serves the class's own Parcelable path and builds each instance through the Parcel
     * constructor above.
     */
    public static final Creator<ProductAttribute> CREATOR = new Creator<ProductAttribute>() {
        @Override
        public ProductAttribute createFromParcel(android.os.Parcel in) {
            return new ProductAttribute(in);
        }

        @Override
        public ProductAttribute[] newArray(int size) {
            return new ProductAttribute[size];
        }
    };

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public List<String> getOptions() {
        return mOptions;
    }

    public void setOptions(List<String> options) {
        this.mOptions = options;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        this.mPosition = position;
    }

    public String getSlug() {
        return mSlug;
    }

    public void setSlug(String slug) {
        this.mSlug = slug;
    }

    public boolean isVariation() {
        return mVariation;
    }

    public void setVariation(boolean variation) {
        this.mVariation = variation;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        this.mVisible = visible;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public String getOrderBy() {
        return mOrderBy;
    }

    public void setOrderBy(String orderBy) {
        this.mOrderBy = orderBy;
    }

    @Override
    public String toString() {
        return "ProductAttribute{" +
                "mId=" + mId +
                ", mName='" + mName + '\'' +
                ", mOptions=" + mOptions +
                ", mPosition=" + mPosition +
                ", mSlug='" + mSlug + '\'' +
                ", mType='" + mType + '\'' +
                ", mOrderBy='" + mOrderBy + '\'' +
                ", mVariation=" + mVariation +
                ", mVisible=" + mVisible +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes name, options, position and slug, then the two flags as single bytes. The Parcel
     * constructor depends on this exact sequence. The Parceler wrapper carries all nine fields
     * instead.
     */
    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeList(mOptions);
        dest.writeInt(getPosition());
        dest.writeString(mSlug);
        dest.writeByte((byte) (mVariation ? 1 : 0));
        dest.writeByte((byte) (mVisible ? 1 : 0));
    }
}
