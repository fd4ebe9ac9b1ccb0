/*
 * Holds one shopping-cart line that Jackson fills from JSON, ignoring unknown keys, and can turn
 * it back into a flat JSONObject of request fields through getCartSessionJson. Apart from
 * toString, the accessors only read or store fields. getCartSessionJson reads the product id,
 * quantity, variation id and variation map through the getters, so whatever a setter stores is
 * what ends up in that object.
 */
package com.syvetor.store.wooangoshtarkade.model;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an item inside a cart
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CartLineItem {

    /**
     * The variation id of the product (if it has one)
     */
    @JsonProperty("variation_id")
    private int mVariationId;

    /**
     * The product id
     */
    @JsonProperty("product_id")
    private int mProductId;

    /**
     * The product
     */
    @JsonProperty("product")
    private Product mProduct;

    /**
     * Quantity
     */
    @JsonProperty("quantity")
    private int mQuantity;

    /**
     * Line total
     */
    @JsonProperty("line_total")
    private double mLineTotal;

    /**
     * Line subtoutal
     */
    @JsonProperty("line_subtotal")
    private double mLineSubtotal;

    /**
     * Line item variation (in case the product has variations)
     * For example <code>{ "color": "Red", "size": "Large" }</code>
     */
    @JsonProperty("variation")
    private Map<String, String> mVariation;

    /**
     * Line item additional profile (IF ANY!)
     * For example <code>[{ "key": "Green Power", "value": "1$" }]</code>
     */
    @JsonProperty("item_data")
    private List<CartLineItemItemData> mItemData;

    public int getProductId() {
        return mProductId;
    }

    public void setProductId(int productId) {
        mProductId = productId;
    }

    public Product getProduct() {
        return mProduct;
    }

    public void setProduct(Product product) {
        mProduct = product;
    }

    public int getVariationId() {
        return mVariationId;
    }

    public void setVariationId(int variationId) {
        this.mVariationId = variationId;
    }

    public int getQuantity() {
        return mQuantity;
    }

    public void setQuantity(int quantity) {
        this.mQuantity = quantity;
    }

    public double getLineTotal() {
        return mLineTotal;
    }

    public void setLineTotal(double lineTotal) {
        this.mLineTotal = lineTotal;
    }

    public double getLineSubtotal() {
        return mLineSubtotal;
    }

    public void setLineSubtotal(double lineSubtotal) {
        this.mLineSubtotal = lineSubtotal;
    }

    public Map<String, String> getVariation() {
        return mVariation;
    }

    public void setVariation(Map<String, String> variation) {
        this.mVariation = variation;
    }

    public List<CartLineItemItemData> getItemData() {
        return mItemData;
    }

    public void setItemData(List<CartLineItemItemData> itemData) {
        this.mItemData = itemData;
    }

    /**
     * Returns the cart session
     */
    @JsonIgnore
    public JSONObject getCartSessionJson() {
        // The object is built fresh on each call, so changing the returned JSONObject never
        // touches this line item.
        JSONObject cart = new JSONObject();

        try {
            // The product id goes in twice, under add-to-cart and product_id, so the result always
            // carries both keys with the same value, plus quantity.
            cart.put("add-to-cart", getProductId());
            cart.put("quantity", getQuantity());
            cart.put("product_id", getProductId());
            // Variation attributes and variation_id are added only when the variation id is above
            // zero; with 0 the result has just the three keys above. Because keySet() is called on
            // it, the variation map has to be non-null whenever the id is positive.
            if (getVariationId() > 0) {
                for (String key : getVariation().keySet()) {
                    try {
                        // Each attribute name is URL-encoded as UTF-8 and then lower-cased, while
                        // its value is stored as is. For example, "Color" becomes "color" and "Pa
                        // Size" becomes "pa+size". If two names end up as the same string, the one
                        // met later in the map's iteration order replaces the earlier one.
                        cart.put(URLEncoder.encode(key, "UTF-8").toLowerCase(), getVariation().get(key));
                    } catch (UnsupportedEncodingException uee) {
                        // The catch sits inside the loop, so an encoding failure would skip only
                        // that one attribute. Java requires every platform to support UTF-8, so
                        // this branch is not expected to run.
                        Log.e("CartLineItem", uee.getMessage(), uee);
                    }
                }
                cart.put("variation_id", getVariationId());
            }
        } catch (JSONException e) {
            // Any JSONException is logged rather than thrown, and the method returns whatever keys
            // were added before the failure.
            Log.e("CartLineItem", e.getMessage(), e);
        }

        return cart;
    }

    @Override
    public String toString() {
        // Lists all eight fields; the nested product and the item-data list appear through their
        // own string forms, or as "null".
        return "CartLineItem{" +
                "mProductId=" + mProductId +
                ", mProduct=" + mProduct +
                ", mVariationId=" + mVariationId +
                ", mQuantity=" + mQuantity +
                ", mLineTotal=" + mLineTotal +
                ", mLineSubtotal=" + mLineSubtotal +
                ", mVariation=" + mVariation +
                ", mItemData=" + mItemData +
                '}';
    }
}
