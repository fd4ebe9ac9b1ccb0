/*
 * Holds one product variation mapped from JSON by Jackson, with unknown keys ignored, and made
 * parcelable through Parceler as well as Serializable. Beyond plain accessors, it builds a
 * readable title from its attributes and formats prices for display. getPriceText and
 * getRegularPriceText round to whole numbers with English digit grouping and append
 * AppContainer.sCurrency. getDiscountAmount subtracts the current price from the regular one only
 * while the variation is on sale.
 */
package com.syvetor.store.wooangoshtarkade.model;

import android.text.TextUtils;
import android.util.Log;

import com.syvetor.store.wooangoshtarkade.AppContainer;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.text.WordUtils;
import org.parceler.Parcel;

@JsonIgnoreProperties(ignoreUnknown = true)
@Parcel
public class ProductVariation implements Serializable {
    /**
     * Fields are package-private so that the parcel helper in the same package can read and write
     * them directly.
     */
    @JsonProperty("attributes")
    List<ProductVariationAttribute> mAttributes;
    @JsonProperty("backordered")
    boolean mBackordered;
    @JsonProperty("dimensions")
    ProductDimensions mDimensions;
    @JsonProperty("id")
   int  mId;
    @JsonProperty("images")
    List<ProductImage> mImage;
    @JsonProperty("in_stock")
    boolean mInStock;
    @JsonProperty("on_sale")
    boolean mOnSale;
    @JsonProperty("purchaseable")
    boolean mPurchaseable;
    /**
     * Prices are boxed Doubles, so a value absent from the JSON stays null, and the parcel code
     * keeps that null through its flag.
     */
    @JsonProperty("price")
    Double mPrice;
    @JsonProperty("regular_price")
    Double mRegularPrice;
    @JsonProperty("sale_price")
    Double mSalePrice;
    @JsonProperty("sku")
    String mSku;
    /**
     * Primitive ints and booleans take 0 or false when the JSON omits them.
     */
    @JsonProperty("stock_quantity")
    int mStockQuantity;

    public ProductVariation() {
    }

    public List<ProductVariationAttribute> getAttributes() {
        return mAttributes;
    }

    public void setAttributes(List<ProductVariationAttribute> attributes) {
        mAttributes = attributes;
    }

    public boolean isBackordered() {
        return mBackordered;
    }

    public void setBackordered(boolean backordered) {
        mBackordered = backordered;
    }

    public ProductDimensions getDimensions() {
        return mDimensions;
    }

    public void setDimensions(ProductDimensions dimensions) {
        mDimensions = dimensions;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public List<ProductImage> getImage() {
        return mImage;
    }

    public void setImage(List<ProductImage> image) {
        mImage = image;
    }

    public boolean isInStock() {
        return mInStock;
    }

    public void setInStock(boolean inStock) {
        mInStock = inStock;
    }

    public boolean isOnSale() {
        return mOnSale;
    }

    public void setOnSale(boolean onSale) {
        mOnSale = onSale;
    }

    public boolean isPurchaseable() {
        return mPurchaseable;
    }

    public void setPurchaseable(boolean purchaseable) {
        mPurchaseable = purchaseable;
    }

    public Double getPrice() {
        return mPrice;
    }

    public void setPrice(Double price) {
        mPrice = price;
    }

    public Double getRegularPrice() {
        return mRegularPrice;
    }

    public void setRegularPrice(Double regularPrice) {
        mRegularPrice = regularPrice;
    }

    public Double getSalePrice() {
        return mSalePrice;
    }

    public void setSalePrice(Double salePrice) {
        mSalePrice = salePrice;
    }

    public String getSku() {
        return mSku;
    }

    public void setSku(String sku) {
        mSku = sku;
    }

    public int getStockQuantity() {
        return mStockQuantity;
    }

    public void setStockQuantity(int stockQuantity) {
        mStockQuantity = stockQuantity;
    }


    /**
     * Builds one label from all attributes in list order; a name "pa_color" with option
     * "dark-blue" plus a name "size" with option "xl" gives "Color: Dark Blue, Size: Xl".
     */
    public String getTitle(){
        List<String>attributes=new ArrayList<>();
        for (ProductVariationAttribute attribute : mAttributes){
            try {
                // Decoding first turns percent escapes back into characters and '+' into a space,
                // before the prefix is stripped.
                String attrName=URLDecoder.decode(attribute.getName(),"UTF-8");
                // String.replace removes every "pa_" in the name, not only a leading one.
                attrName=attrName.replace("pa_","");
                attrName=WordUtils.capitalizeFully(attrName);
                String attrValue=URLDecoder.decode(attribute.getOption(),"UTF-8");
                // Hyphens become spaces so that capitalizeFully treats each part as a word,
                // uppercasing its first letter and lowercasing the rest.
                attrValue=attrValue.replaceAll("-"," ");
                attrValue=WordUtils.capitalizeFully(attrValue);
                attributes.add(attrName+": "+attrValue);

            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // An attribute that fails to decode, such as one with a "%" that starts no
                // escape, is logged and left out of the title.
                Log.e(ProductVariation.class.getSimpleName(),e.toString(),e);
            }
        }
        // With no attributes, or with every one failing to decode, the title is an empty string.
        return TextUtils.join(", ",attributes);
    }


    /**
     * Shows the current price as a whole number followed by AppContainer.sCurrency. For example,
     * 12500.6 gives "12,501 " plus the currency. Any exception is logged and "" is returned.
     */
    public String getPriceText() {
        String price="";
        try {

        NumberFormat format = NumberFormat.getNumberInstance(Locale.ENGLISH);
        // With no fraction digits the value is rounded half-even, the NumberFormat default, so 2.5
        // shows as 2 and 3.5 as 4.
        format.setMaximumFractionDigits(0);
        price=format.format(mPrice) + " " + AppContainer.sCurrency;

        }catch (Exception e){
            Log.e(ProductVariation.class.getSimpleName(),e.getMessage(),e);
        }
        return price;
    }

    /**
     * Gives the price to show as the original one: the regular price while on sale, otherwise the
     * current price. It is formatted as in getPriceText and gives "" when formatting fails, for
     * example on a null price.
     */
    public String getRegularPriceText() {
        String price="";
        try {

            NumberFormat format = NumberFormat.getNumberInstance(Locale.ENGLISH);
            format.setMaximumFractionDigits(0);
            if (mOnSale) {
                price = format.format(mRegularPrice) + " " + AppContainer.sCurrency;

            } else {
                price = format.format(mPrice) + " " + AppContainer.sCurrency;

            }
        }catch (Exception e){
            Log.e(ProductVariation.class.getSimpleName(),e.getMessage(),e);
        }
        return price;
    }

    /**
     * Returns the regular price minus the current price when on sale and 0 otherwise; a regular
     * price of 25.0 with a price of 19.5 gives 5.5.
     */
    public double getDiscountAmount() {
        double saleDiff=0;

            if (mOnSale) {
                saleDiff = mRegularPrice - mPrice;

            }


        return saleDiff;
    }




    @Override
    public String toString() {
        return "ProductVariation{" +
                "mAttributes=" + mAttributes +
                ", mBackordered=" + mBackordered +
                ", mDimensions=" + mDimensions +
                ", mId=" + mId +
                ", mImage=" + mImage +
                ", mInStock=" + mInStock +
                ", mOnSale=" + mOnSale +
                ", mPrice=" + mPrice +
                ", mPurchaseable=" + mPurchaseable +
                ", mRegularPrice=" + mRegularPrice +
                ", mSalePrice=" + mSalePrice +
                ", mSku='" + mSku + '\'' +
                ", mStockQuantity=" + mStockQuantity +
                '}';
    }
}
