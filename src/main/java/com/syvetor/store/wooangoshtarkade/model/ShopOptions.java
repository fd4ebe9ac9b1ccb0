/*
 * Holds the store-wide settings read from one JSON object: version, coupon and currency strings,
 * custom form fields for checkout, login and register, home page banners, categories and static
 * images, menu pages, a pinned message, a schedule, states and display flags. Jackson writes each
 * private field from the key in its @JsonProperty and ignores unknown keys. A missing key leaves
 * null for object fields and false for booleans. The getters and setters hand out and take the
 * stored references as they are, so a caller editing a returned list or map changes this object
 * too.
 */
package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
@JsonIgnoreProperties(ignoreUnknown = true)  // ignore unknown properties in json
public class ShopOptions {

    /**
     * Kept as a raw string; nothing in this class parses or compares it.
     */
    @JsonProperty("syvetor_version")
    private String mSyvetorVersion;

    /**
     * Coupon setting as a plain string; ShopOptionsV2 instead reads a boolean from a different
     * key, coupon_is_enable.
     */
    @JsonProperty("coupon")
    private String mCoupon;

    /**
     * Stored as sent; ShippingRate.getFormattedPrice appends AppContainer.sCurrency rather than
     * reading this field.
     */
    @JsonProperty("currency")
    private String mCurrency;

    /**
     * Each property name of the JSON object becomes a map key, with its array of field
     * descriptions as the value. The map is null when the key is absent and empty when the object
     * has no properties.
     */
    @JsonProperty("custom_checkout_fields")
    private Map<String, List<CheckoutField>> mCustomCheckoutFields;

    @JsonProperty("custom_login_fields")
    private List<LoginField> mCustomLoginFields;

    @JsonProperty("custom_register_fields")
    private List<RegisterField> mCustomRegisterFields;

    /**
     * Banners keep the order of the JSON array.
     */
    @JsonProperty("homepage_banners")
    private List<Banner> mHomePageBanners;

    @JsonProperty("homepage_category_button_text")
    private String mHomePageCategoryButtonText;

    /**
     * Free-form string; no values are checked here, so whatever the JSON holds is passed on
     * unchanged.
     */
    @JsonProperty("homepage_category_type")
    private String mHomePageCategoryType;

    @JsonProperty("homepage_category_list")
    private List<Category> mHomePageCategoryList;

    /**
     * Two separate image fields give two fixed banner slots rather than a list, and either may be
     * null on its own.
     */
    @JsonProperty("home_static_banner_image_1")
    private String mHomeStaticBannerImage1;

    @JsonProperty("home_static_banner_image_2")
    private String mHomeStaticBannerImage2;

    @JsonProperty("menu_pages")
    private List<MenuPage> mMenuPages;

    @JsonProperty("pinned_message")
    private PinnedMessage mPinnedMessage;

    /**
     * Primitive, so an absent key and an explicit false both read back as false.
     */
    @JsonProperty("in_app_payment")
    private boolean mInAppPayment;

    /**
     * The nested schedule object is mapped whole into ScheduleTime.
     */
    @JsonProperty("schedule_time")
    private ScheduleTime mScheduleTime;

    /**
     * Stays null rather than empty when the key is missing, so code iterating it has to check for
     * null.
     */
    @JsonProperty("states")
    private List<State> mStates;

    /**
     * Typed as HomePageConfig; ShopOptionsV2 binds the same key to HomePageConfigV2.
     */
    @JsonProperty("homepage_config")
    private HomePageConfig mHomePageConfig;

    @JsonProperty("product_display_short_description")
    private boolean mProductDisplayShortDescription;

    @JsonProperty("categories_page_display_type")
    private String mCategoriesPageDisplayType;

    /**
     * Read as a String here, while ShopOptionsV2 binds the same JSON key to a boolean, so the two
     * classes are not interchangeable for this setting.
     */
    @JsonProperty("woocommerce_cart_redirect_after_add")
    private String mWoocommerceCartRedirectAfterAdd;

    public String getSyvetorVersion() {
        return mSyvetorVersion;
    }

    public void setSyvetorVersion(String syvetorVersion) {
        mSyvetorVersion = syvetorVersion;
    }

    public String getCoupon() {
        return mCoupon;
    }

    public void setCoupon(String coupon) {
        mCoupon = coupon;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public void setCurrency(String currency) {
        mCurrency = currency;
    }

    public String getWoocommerceCartRedirectAfterAdd() {
        return mWoocommerceCartRedirectAfterAdd;
    }

    public void setWoocommerceCartRedirectAfterAdd(String woocommerceCartRedirectAfterAdd) {
        mWoocommerceCartRedirectAfterAdd = woocommerceCartRedirectAfterAdd;
    }

    public List<Banner> getHomePageBanners() {
        return mHomePageBanners;
    }

    public void setHomePageBanners(List<Banner> homePageBanners) {
        mHomePageBanners = homePageBanners;
    }

    public String getHomePageCategoryButtonText() {
        return mHomePageCategoryButtonText;
    }

    public void setHomePageCategoryButtonText(String homePageCategoryButtonText) {
        mHomePageCategoryButtonText = homePageCategoryButtonText;
    }

    public String getHomePageCategoryType() {
        return mHomePageCategoryType;
    }

    public void setHomePageCategoryType(String homePageCategoryType) {
        mHomePageCategoryType = homePageCategoryType;
    }

    public List<Category> getHomePageCategoryList() {
        return mHomePageCategoryList;
    }

    public void setHomePageCategoryList(List<Category> homePageCategoryList) {
        mHomePageCategoryList = homePageCategoryList;
    }

    public List<MenuPage> getMenuPages() {
        return mMenuPages;
    }

    public void setMenuPages(List<MenuPage> menuPages) {
        mMenuPages = menuPages;
    }

    public PinnedMessage getPinnedMessage() {
        return mPinnedMessage;
    }

    public void setPinnedMessage(PinnedMessage pinnedMessage) {
        mPinnedMessage = pinnedMessage;
    }

    public boolean isInAppPayment() {
        return mInAppPayment;
    }

    public void setInAppPayment(boolean inAppPayment) {
        mInAppPayment = inAppPayment;
    }

    public List<State> getStates() {
        return mStates;
    }

    public void setStates(List<State> states) {
        mStates = states;
    }

    public String getHomeStaticBannerImage1() {
        return mHomeStaticBannerImage1;
    }

    public void setHomeStaticBannerImage1(String homeStaticBannerImage1) {
        mHomeStaticBannerImage1 = homeStaticBannerImage1;
    }

    public String getHomeStaticBannerImage2() {
        return mHomeStaticBannerImage2;
    }

    public void setHomeStaticBannerImage2(String homeStaticBannerImage2) {
        mHomeStaticBannerImage2 = homeStaticBannerImage2;
    }

    public HomePageConfig getHomePageConfig() {
        return mHomePageConfig;
    }

    public void setHomePageConfig(HomePageConfig homePageConfig) {
        mHomePageConfig = homePageConfig;
    }

    public ScheduleTime getScheduleTime() {
        return mScheduleTime;
    }

    public void setScheduleTime(ScheduleTime scheduleTime) {
        mScheduleTime = scheduleTime;
    }

    public Map<String, List<CheckoutField>> getCustomCheckoutFields() {
        return mCustomCheckoutFields;
    }

    public void setCustomCheckoutFields(Map<String, List<CheckoutField>> customCheckoutFields) {
        mCustomCheckoutFields = customCheckoutFields;
    }

    public boolean isProductDisplayShortDescription() {
        return mProductDisplayShortDescription;
    }

    public void setProductDisplayShortDescription(boolean productDisplayShortDescription) {
        mProductDisplayShortDescription = productDisplayShortDescription;
    }

    public List<RegisterField> getCustomRegisterFields() {
        return mCustomRegisterFields;
    }

    public void setCustomRegisterFields(List<RegisterField> customRegisterFields) {
        mCustomRegisterFields = customRegisterFields;
    }

    public List<LoginField> getCustomLoginFields() {
        return mCustomLoginFields;
    }

    public void setCustomLoginFields(List<LoginField> customLoginFields) {
        mCustomLoginFields = customLoginFields;
    }

    public String getCategoriesPageDisplayType() {
        return mCategoriesPageDisplayType;
    }

    public void setCategoriesPageDisplayType(String categoriesPageDisplayType) {
        mCategoriesPageDisplayType = categoriesPageDisplayType;
    }

    /**
     * Prints sixteen fields. The three custom field collections, the short description flag and
     * the categories display type are left out of the text.
     */
    @Override
    public String toString() {
        return "ShopOptions{" +
                "mSyvetorVersion='" + mSyvetorVersion + '\'' +
                ", mCoupon='" + mCoupon + '\'' +
                ", mCurrency='" + mCurrency + '\'' +
                ", mHomePageBanners=" + mHomePageBanners +
                ", mHomePageCategoryButtonText='" + mHomePageCategoryButtonText + '\'' +
                ", mHomePageCategoryType='" + mHomePageCategoryType + '\'' +
                ", mHomePageCategoryList=" + mHomePageCategoryList +
                ", mMenuPages=" + mMenuPages +
                ", mPinnedMessage=" + mPinnedMessage +
                ", mInAppPayment=" + mInAppPayment +
                ", mStates=" + mStates +
                ", mHomeStaticBannerImage1='" + mHomeStaticBannerImage1 + '\'' +
                ", mHomeStaticBannerImage2='" + mHomeStaticBannerImage2 + '\'' +
                ", mWoocommerceCartRedirectAfterAdd='" + mWoocommerceCartRedirectAfterAdd + '\'' +
                ", mHomePageConfig=" + mHomePageConfig +
                ", mScheduleTime=" + mScheduleTime +
                '}';
    }
}
