/*
 * Second form of the store settings object, read by Jackson from one JSON object with unknown keys
 * skipped. Compared with ShopOptions, it drops the banner, category and static image fields and
 * reads the home page block into HomePageConfigV2. It replaces the coupon string with a
 * coupon_is_enable flag, maps woocommerce_cart_redirect_after_add to a boolean and adds checkout
 * terms settings. Each getter and setter passes the stored reference straight through, and
 * primitive fields read false or 0 when their key is absent.
 */
package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@SuppressWarnings("unused")
public class ShopOptionsV2 {

    /**
     * Same JSON key as ShopOptions uses for its home page config, but here it is bound to
     * HomePageConfigV2, so the nested object is built by that class's mapping.
     */
    @JsonProperty("homepage_config")
    private HomePageConfigV2 mHomepageConfig;

    @JsonProperty("syvetor_version")
    private String mSyvetorVersion;

    @JsonProperty("categories_page_display_type")
    private String mCategoriesPageDisplayType;

    /**
     * Primitive flag; a missing key reads as false, the same as an explicit false.
     */
    @JsonProperty("coupon_is_enable")
    private boolean mCouponIsEnable;

    @JsonProperty("currency")
    private String mCurrency;

    /**
     * Keyed by the JSON object's property names, each holding its array of field descriptions;
     * null when the key is absent.
     */
    @JsonProperty("custom_checkout_fields")
    private Map<String, List<CheckoutField>> mCustomCheckoutFields;

    @JsonProperty("custom_login_fields")
    private List<LoginField> mCustomLoginFields;

    @JsonProperty("custom_register_fields")
    private List<RegisterField> mCustomRegisterFields;

    @JsonProperty("in_app_payment")
    private boolean mInAppPayment;

    @JsonProperty("pinned_message")
    private PinnedMessage mPinnedMessage;

    @JsonProperty("product_display_short_description")
    private boolean mProductDisplayShortDescription;

    /**
     * The nested schedule object is mapped whole into ScheduleTime.
     */
    @JsonProperty("schedule_time")
    private ScheduleTime mScheduleTime;

    /**
     * Left null rather than empty when the key is missing.
     */
    @JsonProperty("states")
    private List<State> mStates;

    /**
     * A boolean here, while ShopOptions binds the same key to a String field.
     */
    @JsonProperty("woocommerce_cart_redirect_after_add")
    private boolean mWoocommerceCartRedirectAfterAdd;

    /**
     * Menu pages in JSON array order; null when the key is absent.
     */
    @JsonProperty("menu_pages")
    private List<MenuPage> mMenuPages;

    /**
     * Read independently of the page id below, so nothing in this class ties the id to this flag
     * being true.
     */
    @JsonProperty("woocommerce_checkout_show_terms")
    private boolean mWoocommerceCheckoutShowTerms;

    /**
     * Primitive int, so an absent key gives 0, which cannot be told apart from an explicit 0 in
     * the JSON.
     */
    @JsonProperty("woocommerce_checkout_show_terms_page_id")
    private int mWoocommerceCheckoutShowTermsPageId;

    public String getSyvetorVersion() {
        return mSyvetorVersion;
    }

    public void setSyvetorVersion(String syvetorVersion) {
        mSyvetorVersion = syvetorVersion;
    }

    public String getCategoriesPageDisplayType() {
        return mCategoriesPageDisplayType;
    }

    public void setCategoriesPageDisplayType(String categoriesPageDisplayType) {
        mCategoriesPageDisplayType = categoriesPageDisplayType;
    }

    public boolean isCouponIsEnable() {
        return mCouponIsEnable;
    }

    public void setCouponIsEnable(boolean couponIsEnable) {
        mCouponIsEnable = couponIsEnable;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public void setCurrency(String currency) {
        mCurrency = currency;
    }

    public Map<String, List<CheckoutField>> getCustomCheckoutFields() {
        return mCustomCheckoutFields;
    }

    public void setCustomCheckoutFields(Map<String, List<CheckoutField>> customCheckoutFields) {
        mCustomCheckoutFields = customCheckoutFields;
    }

    public List<LoginField> getCustomLoginFields() {
        return mCustomLoginFields;
    }

    public void setCustomLoginFields(List<LoginField> customLoginFields) {
        mCustomLoginFields = customLoginFields;
    }

    public List<RegisterField> getCustomRegisterFields() {
        return mCustomRegisterFields;
    }

    public void setCustomRegisterFields(List<RegisterField> customRegisterFields) {
        mCustomRegisterFields = customRegisterFields;
    }

    public boolean isInAppPayment() {
        return mInAppPayment;
    }

    public void setInAppPayment(boolean inAppPayment) {
        mInAppPayment = inAppPayment;
    }

    public PinnedMessage getPinnedMessage() {
        return mPinnedMessage;
    }

    public void setPinnedMessage(PinnedMessage pinnedMessage) {
        mPinnedMessage = pinnedMessage;
    }

    public boolean isProductDisplayShortDescription() {
        return mProductDisplayShortDescription;
    }

    public void setProductDisplayShortDescription(boolean productDisplayShortDescription) {
        mProductDisplayShortDescription = productDisplayShortDescription;
    }

    public ScheduleTime getScheduleTime() {
        return mScheduleTime;
    }

    public void setScheduleTime(ScheduleTime scheduleTime) {
        mScheduleTime = scheduleTime;
    }

    public List<State> getStates() {
        return mStates;
    }

    public void setStates(List<State> states) {
        mStates = states;
    }

    /**
     * Spelled getHomepageConfig, unlike ShopOptions.getHomePageConfig, so code switching between
     * the two classes has to change both the call and the type.
     */
    public HomePageConfigV2 getHomepageConfig() {
        return mHomepageConfig;
    }

    public void setHomepageConfig(HomePageConfigV2 homepageConfig) {
        mHomepageConfig = homepageConfig;
    }

    public boolean isWoocommerceCartRedirectAfterAdd() {
        return mWoocommerceCartRedirectAfterAdd;
    }

    public void setWoocommerceCartRedirectAfterAdd(boolean woocommerceCartRedirectAfterAdd) {
        mWoocommerceCartRedirectAfterAdd = woocommerceCartRedirectAfterAdd;
    }

    public List<MenuPage> getMenuPages() {
        return mMenuPages;
    }

    public void setMenuPages(List<MenuPage> menuPages) {
        mMenuPages = menuPages;
    }

    public boolean isWoocommerceCheckoutShowTerms() {
        return mWoocommerceCheckoutShowTerms;
    }

    public void setWoocommerceCheckoutShowTerms(boolean woocommerceCheckoutShowTerms) {
        mWoocommerceCheckoutShowTerms = woocommerceCheckoutShowTerms;
    }

    public int getWoocommerceCheckoutShowTermsPageId() {
        return mWoocommerceCheckoutShowTermsPageId;
    }

    public void setWoocommerceCheckoutShowTermsPageId(int woocommerceCheckoutShowTermsPageId) {
        mWoocommerceCheckoutShowTermsPageId = woocommerceCheckoutShowTermsPageId;
    }

    /**
     * Prints thirteen fields. Menu pages, the cart redirect flag and both checkout terms fields
     * are not included.
     */
    @Override
    public String toString() {
        return "ShopOptionsV2{" +
                "mHomepageConfig=" + mHomepageConfig +
                ", mSyvetorVersion='" + mSyvetorVersion + '\'' +
                ", mCategoriesPageDisplayType='" + mCategoriesPageDisplayType + '\'' +
                ", mCouponIsEnable=" + mCouponIsEnable +
                ", mCurrency='" + mCurrency + '\'' +
                ", mCustomCheckoutFields=" + mCustomCheckoutFields +
                ", mCustomLoginFields=" + mCustomLoginFields +
                ", mCustomRegisterFields=" + mCustomRegisterFields +
                ", mInAppPayment=" + mInAppPayment +
                ", mPinnedMessage=" + mPinnedMessage +
                ", mProductDisplayShortDescription=" + mProductDisplayShortDescription +
                ", mScheduleTime=" + mScheduleTime +
                ", mStates=" + mStates +
                '}';
    }
}
