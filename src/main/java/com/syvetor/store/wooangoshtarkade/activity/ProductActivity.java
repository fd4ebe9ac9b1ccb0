/*
 * Shows one product, fetched from the store API, and lets the user add it to the cart, share it,
 * mark it as a favorite, or open its reviews, specifications and image gallery. onCreate takes the
 * id, title and optional featured image from the intent, hides the price, buy and info sections,
 * builds the image pager and calls loadProduct. loadProduct maps the JSON into mProduct, starts a
 * second request for related products, then fills the views and sets the button listeners on the
 * UI thread. Variable products go through SelectVariationActivity, and onActivityResult turns the
 * chosen options into a line item. addProductToCart posts that line item, together with the
 * current cart session, and stores the returned cart in the app container.
 */
package com.syvetor.store.wooangoshtarkade.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.syvetor.store.wooangoshtarkade.AppContainer;
import com.syvetor.store.wooangoshtarkade.PicassoImageGetter;
import com.syvetor.store.wooangoshtarkade.R;
import com.syvetor.store.wooangoshtarkade.adapter.HorizontalProductsCardAdapter;
import com.syvetor.store.wooangoshtarkade.model.AddToCartProductAttributeOption;
import com.syvetor.store.wooangoshtarkade.model.AddToCartProductVariation;
import com.syvetor.store.wooangoshtarkade.model.CartLineItem;
import com.syvetor.store.wooangoshtarkade.model.Product;
import com.syvetor.store.wooangoshtarkade.model.ProductAttribute;
import com.syvetor.store.wooangoshtarkade.model.ProductCustomTab;
import com.syvetor.store.wooangoshtarkade.model.ProductImage;
import com.syvetor.store.wooangoshtarkade.model.ProductVariation;
import com.syvetor.store.wooangoshtarkade.model.ProductVariationAttribute;
import com.syvetor.store.wooangoshtarkade.model.ShoppingCart;
import com.syvetor.store.wooangoshtarkade.utils.HttpUrlBuilder;
import com.syvetor.store.wooangoshtarkade.utils.ProgressBarHelper;
import com.syvetor.store.wooangoshtarkade.utils.TypeFace;
import com.github.florent37.viewanimator.ViewAnimator;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;
import org.xml.sax.XMLReader;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * Uses fields and methods that are not declared in this class, such as mAppContainer,
 * mOkHttpClient, mObjectMapper, mActivity, mMenu, updateToolbarCartIcon and setupPinnedMessage.
 * These come from CustomActivity or a class above it.
 */
public class ProductActivity extends CustomActivity {

    // Tag
    private static final String TAG = "ProductActivity";

    /**
     * Intent extra keys read in onCreate. A missing id falls back to 0, so the request goes to
     * products/0. The featured image source is optional.
     */
    public static final String EXTRA_PRODUCT_ID = "com.syvetor.product_id";
    public static final String EXTRA_PRODUCT_TITLE = "com.syvetor.product_title";
    public static final String EXTRA_PRODUCT_FEATURED_SRC = "com.syvetor.product_featured_src";

    /**
     * onActivityResult uses this code to tell the SelectVariationActivity result apart from any
     * other result.
     */
    private static final int SELECT_VARIATION_REQUEST_CODE = 1;

    // UI references
    private ProgressBar mLoadingDataProgressBar;
    /**
     * The icon is set from the favorites in the app container when the screen is created. The
     * listener set after loading toggles it.
     */
    private ImageButton mFavoriteBtn;
    private ProgressBar mLoadingRelatedProductsProgressBar;
    private View mRelatedProductsContainerView;
    private RecyclerView mRelatedProductsRecyclerView;
    private ViewPager mImagesViewPager;
    private Button mBtnMoreInfo;
    private Button mReviewsBtn;
    /**
     * Created with an empty list in onCreate. The related-products response fills it through
     * setProducts, followed by notifyDataSetChanged.
     */
    public HorizontalProductsCardAdapter mRelatedProductsAdapter;
    private View mAddToCartBtn;
    private View mBtnShare;
    Toolbar mToolbar;
    RatingBar mRatingBar;
    // Views
    private TextView mTitleTextView;
    private TextView mProductTitleTextView;
    private TextView mProductPriceTextView;
    private TextView mProductRegularPriceTextView;
    private TextView mProductOutOfStockTextView;
    private WebView mProductInfoWebView;
    private LinearLayout mCustomTabsContainer;
    private LinearLayout mDotsLinearLayout;
    // Variables
    int mProductId;
    String mProductTitle;
    String mProductFeaturedSrc;
    /**
     * One list backs both ImagesPageAdapter and the dot bar. It starts with the featured image, if
     * one was passed, and is refilled in place once the product loads. The adapter and the dots do
     * not notice changes on their own: after each change, call notifyDataSetChanged and
     * setupDotBar.
     */
    List<ProductImage> mProductImages;
    List<CartLineItem> mLineItems;
    /**
     * Stays null until a variation is returned from SelectVariationActivity.
     */
    AddToCartProductVariation mSelectedVariation;
    ImagesPageAdapter mImagesPageAdapter;
    NumberFormat mNumberFormat;
    /**
     * Holds only the title from the intent until the response replaces it with the mapped product.
     * The click listeners read this field when clicked, so they see the loaded product.
     */
    Product mProduct;
    HashMap<String, ProductAttribute> mProductAttributeHashMap;

    /**
     * Passing the featured image lets the pager show one image at once, before the product request
     * returns.
     */
    public static Intent newIntent(Context packageContext, int productId, String productTitle, String productFeaturedSrc) {
        Intent intent = new Intent(packageContext, ProductActivity.class);
        intent.putExtra(EXTRA_PRODUCT_ID, productId);
        intent.putExtra(EXTRA_PRODUCT_TITLE, productTitle);
        intent.putExtra(EXTRA_PRODUCT_FEATURED_SRC, productFeaturedSrc);
        return intent;
    }

    /**
     * Without a featured image the pager starts with zero pages, and the dot bar stays invisible
     * until the product loads.
     */
    public static Intent newIntent(Context packageContext, int productId, String productTitle) {
        Intent intent = new Intent(packageContext, ProductActivity.class);
        intent.putExtra(EXTRA_PRODUCT_ID, productId);
        intent.putExtra(EXTRA_PRODUCT_TITLE, productTitle);
        return intent;
    }

    // Life Cycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the views in a placeholder state. loadProduct later reveals only the sections
        // that apply to the loaded product.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);

        // Dependencies
        mProductImages = new ArrayList<>();
        mProductAttributeHashMap = mAppContainer.getProductAttributes();

        // Both progress bars are tinted only when the layout contains them.
        mLoadingDataProgressBar = (ProgressBar) findViewById(R.id.loading_data_progress_bar);
        if (mLoadingDataProgressBar != null) {
            ProgressBarHelper.applyMainColorToProgressBar(this, mLoadingDataProgressBar);
        }
        mLoadingRelatedProductsProgressBar = (ProgressBar) findViewById(R.id.loading_related_products_progress_bar);
        if (mLoadingRelatedProductsProgressBar != null) {
            ProgressBarHelper.applyMainColorToProgressBar(this, mLoadingRelatedProductsProgressBar);
        }

        mSelectedVariation = null;

        // Variables
        mNumberFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);
        mNumberFormat.setMaximumFractionDigits(0);

        // Get product data from intent
        Intent intent = getIntent();
        mProductId = intent.getIntExtra(EXTRA_PRODUCT_ID, 0);
        mProductTitle = intent.getStringExtra(EXTRA_PRODUCT_TITLE);
        // Without this extra the field stays null, and no placeholder image is added below.
        if (intent.hasExtra(EXTRA_PRODUCT_FEATURED_SRC)) {
            mProductFeaturedSrc = intent.getStringExtra(EXTRA_PRODUCT_FEATURED_SRC);
        }
        mProduct = new Product();
        List<String> imageUrlList = new ArrayList<>();

        // A one-image placeholder list, so the pager has a page during loading. The response
        // clears it before adding the product's own images.
        if (mProductFeaturedSrc != null) {
            ProductImage tempImage = new ProductImage();
            tempImage.setSrc(mProductFeaturedSrc);
            mProductImages.add(tempImage);
        }

        // The intent title is shown in both title views until the loaded product's title
        // overwrites them.
        mProduct.setTitle(mProductTitle);

        Log.d(TAG, "Product ID: " + mProductId);

        // Setup views
        mTitleTextView = (TextView) findViewById(R.id.titleTextView);
        mProductTitleTextView = (TextView) findViewById(R.id.product_title);
        mProductPriceTextView = (TextView) findViewById(R.id.product_price);
        mProductRegularPriceTextView = (TextView) findViewById(R.id.product_regular_price);
        mProductInfoWebView = (WebView) findViewById(R.id.productInfoWebView);
        mCustomTabsContainer = (LinearLayout) findViewById(R.id.custom_tabs_container);
        // Stays hidden unless the app container enables custom tabs and the loaded product has at
        // least one.
        mCustomTabsContainer.setVisibility(View.GONE);
        mProductOutOfStockTextView = (TextView) findViewById(R.id.product_out_of_stock);
        mAddToCartBtn = findViewById(R.id.buyBtn);
        mBtnMoreInfo = (Button) findViewById(R.id.btnMoreInfo);
        mBtnMoreInfo.setTypeface(mAppContainer.getIranSansBoldTypeFace());
        mBtnShare = findViewById(R.id.btnShare);
        mFavoriteBtn = (ImageButton) findViewById(R.id.btnFavorite);
        mReviewsBtn = (Button) findViewById(R.id.btnReviews);
        mReviewsBtn.setTypeface(mAppContainer.getIranSansBoldTypeFace());
        mRatingBar = (RatingBar) findViewById(R.id.ratingBar);
        // The rating block stays hidden until the response sets the rating and its text.
        findViewById(R.id.ratingContainer).setVisibility(View.GONE);
        mRelatedProductsContainerView = findViewById(R.id.related_products_container);
        // Shown by the product response when the product has related ids, or by the
        // related-products response when it returns products.
        mRelatedProductsContainerView.setVisibility(View.GONE);
        mRelatedProductsRecyclerView = (RecyclerView) findViewById(R.id.related_products_recycler_view);
        // The horizontal list does not take part in the enclosing scroll, so the parent keeps the
        // vertical scrolling.
        mRelatedProductsRecyclerView.setHasFixedSize(true);
        mRelatedProductsRecyclerView.setNestedScrollingEnabled(false);
        mRelatedProductsAdapter = new HorizontalProductsCardAdapter(this, this, new ArrayList<Product>());
        LinearLayoutManager relatedProductsLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        // With auto-measure enabled, the layout manager measures the list to the height of its
        // cards.
        relatedProductsLayoutManager.setAutoMeasureEnabled(true);
        mRelatedProductsRecyclerView.setLayoutManager(relatedProductsLayoutManager);
        mRelatedProductsRecyclerView.setAdapter(mRelatedProductsAdapter);

        // Red heart when the id is already a favorite, gray outline otherwise. The same two
        // drawables are swapped by the favorite listener.
        if (mAppContainer.productIsInFavorites(mProductId)) {
            mFavoriteBtn.setImageResource(R.drawable.ic_favorite_red_24dp);
        } else {
            mFavoriteBtn.setImageResource(R.drawable.ic_favorite_border_gray_24dp);
        }

        //  set paint flag
        mProductRegularPriceTextView.setPaintFlags(mProductRegularPriceTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        mProductTitleTextView.setText(mProduct.getTitle());
        mTitleTextView.setText(mProduct.getTitle());
        // Price, regular price, description, out-of-stock text and buy buttons all start hidden.
        // The success runnable in loadProduct decides which of them to show.
        mProductPriceTextView.setVisibility(View.GONE);
        mProductRegularPriceTextView.setVisibility(View.GONE);
        findViewById(R.id.productInfoContainer).setVisibility(View.GONE);
        mProductOutOfStockTextView.setVisibility(View.GONE);
        mAddToCartBtn.setVisibility(View.GONE);
        findViewById(R.id.buyContainer).setVisibility(View.GONE);
        findViewById(R.id.buyBtnContainer).setVisibility(View.GONE);

        // Setup Toolbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is optional in the layout. Without it, no action bar is set and the response
        // skips the action bar title.
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(mProductTitle);
                // The action bar's own title is hidden. The title is shown in mTitleTextView
                // instead, while the action bar title is still kept up to date.
                actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_forward_white_24dp);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
            }
        }

        // initImagesPager must run before loadProduct, because the response calls
        // mImagesPageAdapter.notifyDataSetChanged and setupDotBar, which need the adapter and the
        // dot layout.
        setupView();
        initImagesPager();

        // Load Product
        loadProduct();
    }

    /**
     * Load product from api
     */
    private void loadProduct() {

        // addPathSegments splits on "/", so an id of 57 gives the two segments "products" and
        // "57".
        HttpUrl productUrl = HttpUrlBuilder.getSyvetorUrlBuilder()
                .addPathSegments("products/" + mProductId)
                .build();

        Request productRequest = new Request.Builder()
                .url(productUrl.toString())
                .header("Content-Type", "application/json; charset=utf-8")
                .build();

        // OkHttp runs these callbacks on a background thread. Every view change inside them is
        // posted with runOnUiThread.
        mOkHttpClient.newCall(productRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A canceled call shows nothing. The parse-error path below calls this method with
                // the same call, so it also shows the retry snackbar.
                if (!call.isCanceled()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String networkFailureMessage = "خطا در اتصال";
                            String tryAgainActionText = "تلاش مجدد";
                            // The snackbar stays until its action is tapped. The action calls
                            // loadProduct again, which sends a new request and, on success, fills
                            // the views again.
                            final Snackbar snackbar = Snackbar.make(findViewById(R.id.root), networkFailureMessage, Snackbar.LENGTH_INDEFINITE)
                                    .setAction(tryAgainActionText, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            loadProduct();
                                        }
                                    });
                            View sbView = snackbar.getView();
                            // Looks up the support library's own ids for the snackbar text and
                            // action views, so they can be restyled with white or main-color text
                            // and the app typeface.
                            TextView messageTextView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
                            messageTextView.setTextColor(Color.WHITE);
                            messageTextView.setTypeface(mAppContainer.getIranSansBoldTypeFace());
                            TextView actionTextView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_action);
                            actionTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.main_color));
                            actionTextView.setTypeface(mAppContainer.getIranSansBoldTypeFace());
                            snackbar.show();

                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so it is kept as a string for both logging and
                // parsing.
                final String responseBodyString = response.body().string();
                Log.d(TAG, "responseBodyString: " + responseBodyString);
                try {
                    // Keeps only the text from the first "{" to the last "}" inclusive, so stray
                    // output around the JSON is dropped. For example, "xx{"product":{}}yy" becomes
                    // "{"product":{}}". If there is no "{" or "}", substring throws
                    // StringIndexOutOfBoundsException, which the catch below shows as a failed
                    // request, with its retry.
                    JSONObject responseJsonObject = new JSONObject(responseBodyString.substring(responseBodyString.indexOf("{"), responseBodyString.lastIndexOf("}") + 1));
                    // A response without a "product" object throws JSONException, which the catch
                    // turns into the failure path.
                    final JSONObject productJsonObject = responseJsonObject.getJSONObject("product");
                    // Instantiate Product from JSON
                    mProduct = mObjectMapper.readValue(productJsonObject.toString(), Product.class);
                    // Generate Variations
                    mProduct.generateVariations();
                    // The related request is sent only when there are related ids. For example,
                    // ids 12, 40 and 7 are joined into "12,40,7" and posted as the form field
                    // "ids".
                    if (mProduct.getRelatedIds().size() > 0) {
                        String relatedProductIds = TextUtils.join(",", mProduct.getRelatedIds());

                        HttpUrl getRelatedProductsUrl = HttpUrlBuilder.getSyvetorUrlBuilder()
                                .addPathSegment("get_product_by_ids")
                                .build();

                        RequestBody getRelatedProductsFormBody = new FormBody.Builder()
                                .add("ids", relatedProductIds)
                                .build();

                        Request getRelatedProductsRequest = new Request.Builder()
                                .url(getRelatedProductsUrl)
                                .post(getRelatedProductsFormBody)
                                .build();

                        // The related request runs on its own, in parallel with the main UI
                        // update. Its failures are only logged, so the related section keeps
                        // whatever state the main runnable gave it.
                        mOkHttpClient.newCall(getRelatedProductsRequest).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Log.e(TAG, e.getMessage(), e);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                List<Product> relatedProducts = new ArrayList<Product>();
                                String bodyString = response.body().string();
                                Log.d(TAG, "RelatedProductsBodyString: " + bodyString);
                                try {
                                    // Unlike the product response, this body is parsed as it is,
                                    // with no trimming to the outer braces. It must be a JSON
                                    // object with a "data" array.
                                    JSONObject jsonObject = new JSONObject(bodyString);
                                    JSONArray dataJsonArray = jsonObject.getJSONArray("data");
                                    for (int i = 0; i < dataJsonArray.length(); i++) {
                                        // getString on an object element returns that object's
                                        // JSON text, which the mapper then reads into a Product.
                                        Product relatedProduct = mObjectMapper.readValue(dataJsonArray.getString(i), Product.class);
                                        relatedProducts.add(relatedProduct);
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // An empty result changes nothing here, so a container
                                            // that the main runnable already made visible keeps
                                            // its progress bar.
                                            if (relatedProducts.size() > 0) {
                                                mRelatedProductsContainerView.setVisibility(View.VISIBLE);
                                                mLoadingRelatedProductsProgressBar.setVisibility(View.GONE);
                                                mRelatedProductsRecyclerView.setVisibility(View.VISIBLE);
                                                mRelatedProductsAdapter.setProducts(relatedProducts);
                                                mRelatedProductsAdapter.notifyDataSetChanged();
                                            }
                                        }
                                    });
                                } catch (JSONException e) {
                                    Log.e(TAG, e.getMessage(), e);
                                }
                            }
                        });
                    }
                    // Views are filled only after parsing succeeded. Any parse error above leaves
                    // the loading UI in place, under the retry snackbar.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Only the main loading bar is hidden here. The related-products bar
                            // is hidden only when related products arrive.
                            mLoadingDataProgressBar.setVisibility(View.GONE);
                            if (mProduct.getRelatedIds().size() > 0) {
                                mRelatedProductsContainerView.setVisibility(View.VISIBLE);
                            }

                            Log.d(TAG, "Product Images Count: " + mProduct.getImages().size());

                            // Refills the same list in place, so the placeholder image is replaced
                            // by the product's images. The dots are then rebuilt for the new
                            // count.
                            mProductImages.clear();
                            mProductImages.addAll(mProduct.getImages());
                            mImagesPageAdapter.notifyDataSetChanged();
                            setupDotBar();

                            ActionBar actionbar = getSupportActionBar();
                            if (actionbar != null) {
                                actionbar.setTitle(mProduct.getTitle());
                            }
                            mProductTitleTextView.setText(mProduct.getTitle());
                            mTitleTextView.setText(mProduct.getTitle());
                            // The price text comes from the product. It is shown again later only
                            // when the product is in stock and purchasable.
                            mProductPriceTextView.setText(mProduct.getPriceText());
                            mProductPriceTextView.setVisibility(View.VISIBLE);
                            // The struck-through regular price is shown only while the product is
                            // on sale.
                            if (mProduct.isOnSale()) {
                                mProductRegularPriceTextView.setVisibility(View.VISIBLE);
                                mProductRegularPriceTextView.setText(mProduct.getRegularPriceText());
                            } else {
                                mProductRegularPriceTextView.setVisibility(View.GONE);
                            }
                            // The buy area is always shown after loading. The branch below decides
                            // between the add-to-cart button and the out-of-stock text.
                            findViewById(R.id.buyContainer).setVisibility(View.VISIBLE);
                            if (mProduct.isInStock() && mProduct.isPurchaseable()) {
                                mProductPriceTextView.setVisibility(View.VISIBLE);
                                findViewById(R.id.buyBtnContainer).setVisibility(View.VISIBLE);
                                mAddToCartBtn.setVisibility(View.VISIBLE);
                                // The button is visible for any purchasable, in-stock product, but
                                // it can be tapped only while the app container reports the store
                                // as open.
                                if (mAppContainer.storeIsOpen()) {
                                    mAddToCartBtn.setEnabled(true);
                                } else {
                                    mAddToCartBtn.setEnabled(false);
                                }
                                mProductOutOfStockTextView.setVisibility(View.GONE);
                                // A one-time tip that points at the add-to-cart button. singleUse
                                // stores the given id, so the tip is not shown again once it has
                                // been dismissed.
                                new MaterialShowcaseView.Builder(mActivity)
                                        .setTarget(mAddToCartBtn)
                                        .setDismissText(TypeFace.setTypeFaceOnString("باشه", mAppContainer.getIranSansBoldTypeFace()))
                                        .setContentText(TypeFace.setTypeFaceOnString("برای اضافه کردن محصول به سبد خرید \n\n از این دکمه استفاده کن", mAppContainer.getIranSansBoldTypeFace()))
                                        .setDelay(0)
                                        .singleUse("ADD_TO_CART_BTN_SHOWCASE")
                                        .show();
                            } else {
                                // A product that is out of stock or not purchasable hides its
                                // prices and its buy button, and shows the out-of-stock text
                                // instead.
                                mProductPriceTextView.setVisibility(View.GONE);
                                mAddToCartBtn.setVisibility(View.GONE);
                                mProductRegularPriceTextView.setVisibility(View.GONE);
                                mProductOutOfStockTextView.setVisibility(View.VISIBLE);
                                findViewById(R.id.buyBtnContainer).setVisibility(View.GONE);
                            }
                            String productInfo = null;
                            // The short description is used only when shop options exist and ask
                            // for it. Otherwise the full description is used.
                            if (mAppContainer.getShopOptions() != null && mAppContainer.getShopOptions().isProductDisplayShortDescription()) {
                                productInfo = mProduct.getShortDescription();
                            } else {
                                productInfo = mProduct.getDescription();
                            }

                            // A null or whitespace-only description hides the whole info section.
                            if (productInfo != null && productInfo.trim().length() > 0) {
                                findViewById(R.id.productInfoContainer).setVisibility(View.VISIBLE);
                                // The HTML wrapper loads a font from the app assets and sets
                                // justified, right-to-left body text around the description.
                                String pish = "" +
                                        "<html>" +
                                        "<head>" +
                                        "<style type=\"text/css\">" +
                                        "@font-face {" +
                                        "font-family: MyFont;" +
                                        "src: url(\"file:///android_asset/fonts/irsans-Regular.ttf\")" +
                                        "}" +
                                        "body {" +
                                        "font-family: MyFont;" +
                                        "font-size: medium;" +
                                        "text-align: justify; " +
                                        "direction:rtl;" +
                                        "}" +
                                        "</style>" +
                                        "</head>" +
                                        "<body>";
                                String pas = "</body></html>";
                                String myHtmlString = pish + productInfo.trim() + pas;
                                mProductInfoWebView.loadDataWithBaseURL(null, myHtmlString, "text/html", "UTF-8", null);
                            } else {
                                findViewById(R.id.productInfoContainer).setVisibility(View.GONE);
                            }

                            // Each tab is inflated and added below any views already in the
                            // container. The container is not cleared first.
                            if (mAppContainer.isHasCustomTabs() && mProduct.getCustomTabs() != null && mProduct.getCustomTabs().size() > 0) {
                                mCustomTabsContainer.setVisibility(View.VISIBLE);
                                for (final ProductCustomTab customTab : mProduct.getCustomTabs()) {
                                    View customTabView = getLayoutInflater().inflate(R.layout.product_custom_tab, mCustomTabsContainer, false);
                                    ((TextView) customTabView.findViewById(R.id.title)).setText(customTab.getTitle());
                                    TextView contentTextView = (TextView) customTabView.findViewById(R.id.content);
                                    // Image tags load through PicassoImageGetter into this
                                    // TextView. List tags go to a new MyTagHandler, so its
                                    // numbering starts at 1 for each tab.
                                    Spanned sp = Html.fromHtml(customTab.getDesc().trim(), new PicassoImageGetter(contentTextView, getResources(), Picasso.with(mActivity)), new MyTagHandler());
                                    SpannableStringBuilder strBuilder = new SpannableStringBuilder(sp);
                                    // Every URLSpan is swapped for a ClickableSpan, so tapping a
                                    // link goes through startWebActivity.
                                    URLSpan[] urls = strBuilder.getSpans(0, sp.length(), URLSpan.class);
                                    for (URLSpan span : urls) {
                                        makeLinkClickable(strBuilder, span);
                                    }
                                    contentTextView.setText(strBuilder);
                                    // ClickableSpan gets taps only when the TextView has
                                    // LinkMovementMethod set.
                                    contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
                                    mCustomTabsContainer.addView(customTabView);
                                }
                            }

                            // The bar always shows the average. With zero ratings, the numeric
                            // text is hidden and a fixed "no ratings" message is shown instead of
                            // the count.
                            mRatingBar.setRating(((float) mProduct.getAverageRating()));
                            if (mProduct.getRatingCount() > 0) {
                                ((TextView) findViewById(R.id.ratingText)).setText(String.valueOf(mProduct.getAverageRating()));
                                ((TextView) findViewById(R.id.totalRatingsCount)).setText("از مجموع " + mProduct.getRatingCount() + " رای");
                            } else {
                                findViewById(R.id.ratingText).setVisibility(View.GONE);
                                ((TextView) findViewById(R.id.totalRatingsCount)).setText("هنوز امتیازی ثبت نشده است");
                            }
                            findViewById(R.id.ratingContainer).setVisibility(View.VISIBLE);

                            // For variable products this block only logs a readable title per
                            // variation. It does not change the UI.
                            if (mProduct.getType().equals("variable")) {
                                // Log the title of each variation
                                for (ProductVariation variation : mProduct.getVariations()) {
                                    List<String> parts = new ArrayList<String>();
                                    for (ProductVariationAttribute attribute : variation.getAttributes()) {
                                        try {
                                            // The attribute name is URL-decoded and dashes in the
                                            // option become spaces. For example, name "pa_size"
                                            // with option "extra-large" logs as "pa_size: extra
                                            // large". A name that cannot be decoded is logged, and
                                            // only that part is left out.
                                            parts.add(URLDecoder.decode(attribute.getName(), "UTF-8") + ": " + attribute.getOption().replaceAll("-", " "));
                                        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                                            Log.e(TAG, e.toString(), e);
                                        }
                                    }
                                    Log.d(TAG, "Variation Title: " + TextUtils.join("، ", parts));
                                }
                            }

                            // OnClickListener for AddToCart Button
                            mAddToCartBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The stock check is repeated at click time. Variable products
                                    // need a chosen variation first, so they open
                                    // SelectVariationActivity and continue in onActivityResult.
                                    if (mProduct.isInStock() && mProduct.isPurchaseable()) {
                                        if (mProduct.getType().equals("variable")) {
                                            Intent selectVariation = SelectVariationActivity.newInstance(mActivity, mProduct);
                                            startActivityForResult(selectVariation, SELECT_VARIATION_REQUEST_CODE);
                                        } else {
                                            // A simple product is added straight away, as one unit
                                            // with no variation.
                                            CartLineItem lineItem = new CartLineItem();
                                            lineItem.setQuantity(1);
                                            lineItem.setProductId(mProduct.getId());
                                            addProductToCart(lineItem);
                                        }
                                    }
                                }
                            });

                            // Only attributes marked visible are passed on. The More Info button
                            // is made visible here only when at least one exists.
                            final ArrayList<ProductAttribute> visibleAttributes = new ArrayList<ProductAttribute>();
                            for (ProductAttribute attribute : mProduct.getAttributes()) {
                                if (attribute.isVisible()) {
                                    visibleAttributes.add(attribute);
                                }
                            }

                            if (visibleAttributes.size() > 0) {
                                mBtnMoreInfo.setVisibility(View.VISIBLE);
                            }

                            mBtnMoreInfo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent productSpecificationsIntent = ProductSpecificationsActivity.newIntent(mActivity, visibleAttributes, mProduct.getTitle());
                                    mActivity.startActivity(productSpecificationsIntent);
                                }
                            });

                            // Shares plain text: the app name, a blank line, then the product
                            // permalink.
                            mBtnShare.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + "\n\n" + mProduct.getPermalink());
                                    sendIntent.setType("text/plain");
                                    startActivity(sendIntent);
                                }
                            });

                            mFavoriteBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Favorites are a map keyed by the boxed product id and
                                    // holding the loaded Product. After every toggle the map is
                                    // synced to the cache.
                                    if (mAppContainer.productIsInFavorites(mProductId)) {
                                        mAppContainer.getFavoriteProducts().remove(Integer.valueOf(mProductId));
                                        mFavoriteBtn.setImageResource(R.drawable.ic_favorite_border_gray_24dp);
                                    } else {
                                        mAppContainer.getFavoriteProducts().put(mProductId, mProduct);
                                        mFavoriteBtn.setImageResource(R.drawable.ic_favorite_red_24dp);
                                    }
                                    mAppContainer.syncFavoriteProductsWithCache();
                                }
                            });

                            mReviewsBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intentReviews = ProductReviewsActivity.newIntent(mActivity, mProduct.getId(), mProduct.getTitle());
                                    mActivity.startActivity(intentReviews);
                                }
                            });
                        }
                    });
                } catch (JSONException | StringIndexOutOfBoundsException e) {
                    // Routes unparseable or brace-less responses into onFailure, so the user gets
                    // the retry snackbar instead of a frozen loading screen.
                    Log.e(TAG, e.toString(), e);
                    onFailure(call, new IOException(e));
                }
            }
        });
    }

    /**
     * Add product to shopping cart with given line item
     */
    private void addProductToCart(CartLineItem lineItem) {
        // The progress view is shown and the button disabled, so repeat taps cannot send duplicate
        // requests. onFail and the success runnable both undo this.
        final View addToCartProgress = findViewById(R.id.addToCartProgress);
        addToCartProgress.setVisibility(View.VISIBLE);
        mAddToCartBtn.setEnabled(false);
        // The cart session carries the customer id when a customer is logged in, and null
        // otherwise. The other three arguments are passed as null.
        JSONObject jsonObject = mAppContainer.getShoppingCart().getCartSessionJSON(mAppContainer.getCustomer() != null ? Integer.valueOf(mAppContainer.getCustomer().getId()) : null, null, null, null);
        // The "checkout" key is removed from the session JSON, so the request sends only the cart
        // state and the item to add.
        jsonObject.remove("checkout");
        try {
            // If the line item cannot be added, the error is only logged. The request is still
            // sent, without "product_to_add".
            jsonObject.put("product_to_add", lineItem.getCartSessionJson());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        // Build url
        HttpUrl url = HttpUrlBuilder.getSyvetorUrlBuilder().addPathSegments("cart/add_to_cart").build();
        Log.d(TAG, "Request: " + jsonObject);
        // The session JSON goes as the raw POST body with a UTF-8 JSON media type, not as form
        // fields.
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString()))
                .build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {

            // A shared error path for network failures, rejected adds and unreadable answers. It
            // restores the button and progress, then shows the given message for a long snackbar
            // duration.
            private void onFail(final String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addToCartProgress.setVisibility(View.GONE);
                        mAddToCartBtn.setEnabled(true);
                        Snackbar snackbar = Snackbar.make(findViewById(R.id.root), error, Snackbar.LENGTH_LONG);
                        TextView messageTextView = (TextView) snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
                        messageTextView.setTextColor(Color.WHITE);
                        messageTextView.setTypeface(mAppContainer.getIranSansBoldTypeFace());
                        // Adds 5dp of extra line spacing, converted to pixels for this screen,
                        // with a multiplier of 1, so server messages that wrap are easier to read.
                        messageTextView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f, getResources().getDisplayMetrics()), 1);
                        snackbar.show();
                    }
                });
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, e.getMessage(), e);
                onFail("خطا در اضافه کردن محصول به سبد خرید");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBodyString = response.body().string();
                Log.d(TAG, "Response: " + responseBodyString);
                System.out.println("Response: " + responseBodyString);
                try {
                    JSONObject responseJson = new JSONObject(responseBodyString);
                    // An add counts as successful only with an HTTP 2xx status and "success":
                    // true. optBoolean treats a missing flag as false, which takes the error
                    // branch.
                    if (response.isSuccessful() && responseJson.optBoolean("success")) {

                        // The returned cart replaces the app container's cart and is cached before
                        // the UI runnable runs, so the toolbar badge reads the new cart.
                        ShoppingCart shoppingCart = mObjectMapper.readValue(responseJson.getString("data"), ShoppingCart.class);
                        mAppContainer.setShoppingCart(shoppingCart);
                        mAppContainer.syncShoppingCartWithCache();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addToCartProgress.setVisibility(View.GONE);
                                mAddToCartBtn.setEnabled(true);
                                // Depending on the app setting, the user is sent straight to the
                                // cart, or stays here with an animated cart icon and a
                                // confirmation snackbar.
                                if (mAppContainer.isCartRedirectAfterAdd()) {
                                    startActivity(new Intent(mActivity, CartActivity.class));
                                } else {
                                    updateToolbarCartIcon();
                                    // mMenu is the menu stored in onCreateOptionsMenu, and its
                                    // cart item provides the action view that is animated.
                                    MenuItem menuItem = mMenu.findItem(R.id.shopping_cart);
                                    ViewAnimator.animate(menuItem.getActionView())
                                            .wave()
                                            .duration(300)
                                            .start();
                                    String addToCartMessage = "محصول به سبد خرید اضافه شد";
                                    Snackbar snackbar = Snackbar.make(findViewById(R.id.root), addToCartMessage, Snackbar.LENGTH_LONG);
                                    TextView messageTextView = (TextView) snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
                                    messageTextView.setTextColor(Color.WHITE);
                                    messageTextView.setTypeface(mAppContainer.getIranSansBoldTypeFace());
                                    snackbar.show();
                                }
                            }
                        });

                    } else {
                        // A rejected add is expected to carry "data.error" as HTML. Html.fromHtml
                        // drops the tags, so "<b>Out</b> of stock" is shown as "Out of stock".
                        JSONObject dataJsonObject = responseJson.getJSONObject("data");
                        String error = dataJsonObject.getString("error");
                        onFail(Html.fromHtml(error).toString());
                    }
                } catch (JSONException | IOException e) {
                    // Also a cart in the answer that does not map.
                    Log.e(TAG, e.getMessage(), e);
                    onFail("خطا در اضافه کردن محصول به سبد خرید");
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the cart icon each time the screen comes back, for example after the cart was
        // changed in CartActivity.
        updateToolbarCartIcon();
    }

    /**
     * The only setup step here is the pinned message.
     */
    private void setupView() {
        setupPinnedMessage();
    }

    private void initImagesPager() {
        mImagesViewPager = (ViewPager) findViewById(R.id.images_pager);
        // A 10 pixel gap between pages.
        mImagesViewPager.setPageMargin(10);
        mDotsLinearLayout = (LinearLayout) findViewById(R.id.vDots);
        mImagesViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int pos) {
                // The dot layout's tag holds the highlighted dot. When swiping, that dot turns
                // gray, the dot at the new position turns blue and becomes the tag. With no images
                // the tag is null and nothing happens.
                if (mDotsLinearLayout != null && mDotsLinearLayout.getTag() != null) {
                    ((ImageView) mDotsLinearLayout.getTag()).setImageResource(R.drawable.dot_gray);
                    ((ImageView) mDotsLinearLayout.getChildAt(pos)).setImageResource(R.drawable.dot_blue);
                    mDotsLinearLayout.setTag(mDotsLinearLayout.getChildAt(pos));
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The adapter reads mProductImages every time it is asked, so it reflects later changes to
        // that list.
        mImagesPageAdapter = new ImagesPageAdapter();
        mImagesViewPager.setAdapter(mImagesPageAdapter);
        // Builds the dots for the placeholder image, if any. The response rebuilds them once the
        // real images arrive.
        setupDotBar();
    }

    /**
     * Rebuilds one dot per image, with the first dot blue and stored as the layout tag. With three
     * images the dots are blue, gray, gray and visible. With zero or one image the bar is
     * INVISIBLE, so it keeps its space.
     */
    private void setupDotBar() {
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Puts a 10 pixel left margin on each dot.
        param.setMargins(10, 0, 0, 0);
        // Old dots are removed first, so calling this again after loading does not stack two rows
        // of dots.
        mDotsLinearLayout.removeAllViews();
        for (int i = 0; i < mProductImages.size(); i++) {
            ImageView img = new ImageView(this);
            img.setImageResource(i == 0 ? R.drawable.dot_blue : R.drawable.dot_gray);
            mDotsLinearLayout.addView(img, param);
            if (i == 0) {
                mDotsLinearLayout.setTag(img);
            }
        }
        if (mProductImages.size() < 2) {
            mDotsLinearLayout.setVisibility(View.INVISIBLE);
        } else {
            mDotsLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_product, menu);
        // Stored for addProductToCart, which looks up the cart item here to animate it.
        mMenu = menu;
        updateToolbarCartIcon();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The cart item opens CartActivity. Other items go to the default handling.
        switch (item.getItemId()) {
            case R.id.shopping_cart:
                startActivity(new Intent(this, CartActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Get line item index in cart; currently always returns -1
     *
     * @return index
     */
    private int getLineItemIndexInCart() {
        return -1;
    }

    /**
     * Copies the URLSpan's start, end and flags onto a ClickableSpan, then removes the URLSpan, so
     * the same text stays a link but is opened through startWebActivity.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                startWebActivity(span.getURL());
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * Opens the URL with ACTION_VIEW. If no app can handle it, the error is only logged and
     * nothing is shown to the user.
     */
    private void startWebActivity(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK reply carrying "selected_variation" is used. A canceled selection adds
        // nothing.
        if (requestCode == SELECT_VARIATION_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.hasExtra("selected_variation")) {
                    mSelectedVariation = Parcels.unwrap(data.getParcelableExtra("selected_variation"));
                    // The selected attributes map is keyed by attribute slug and holds the chosen
                    // option for each.
                    HashMap<String, AddToCartProductAttributeOption> selectedAttributes = Parcels.unwrap(data.getParcelableExtra("selected_attributes"));


                    Log.d(TAG, "selectedAttributes: " + selectedAttributes);
                    Map<String, String> variation = new HashMap<String, String>();
                    // Each entry becomes "attribute_" plus the slug, mapped to the option's slug.
                    // For example, "pa_color" with option slug "red" becomes "attribute_pa_color"
                    // mapped to "red".
                    for (String attributeSlug : selectedAttributes.keySet()) {
                        variation.put("attribute_" + attributeSlug, selectedAttributes.get(attributeSlug).getSlug());
                    }
                    CartLineItem lineItem = new CartLineItem();
                    // The product id comes from the intent extra, and the variation id comes from
                    // the unwrapped selected variation.
                    lineItem.setProductId(mProductId);
                    lineItem.setVariationId(mSelectedVariation.getVariationId());
                    lineItem.setVariation(variation);
                    lineItem.setQuantity(1);
                    // Goes through the same add-to-cart request as simple products, with quantity
                    // 1.
                    addProductToCart(lineItem);
                }
            }
        }
    }

    /**
     * Returns the text with trailing whitespace cut off. Null gives "".
     */
    public CharSequence trimTrailingWhitespace(CharSequence source) {

        if (source == null)
            return "";

        // Walks back from the last character. For "abc \n" (length 5), i steps over 4 and 3 and
        // stops at 2, so "abc" is returned.
        int i = source.length();

        // loop back to the first non-whitespace character
        while (--i >= 0 && Character.isWhitespace(source.charAt(i))) {
        }

        // An all-whitespace source leaves i at -1, so subSequence(0, 0) returns an empty sequence.
        return source.subSequence(0, i + 1);
    }

    private class GetRelatedProductsTask extends AsyncTask<Void, Void, List<Product>> {

        private final List<Integer> mRelatedIds;

        public GetRelatedProductsTask(List<Integer> relatedIds) {
            mRelatedIds = relatedIds;
        }

        @Override
        protected List<Product> doInBackground(Void... params) {
            List<Product> products = new ArrayList<Product>();
            for (Integer productId : mRelatedIds) {
                try {
                    HttpUrl productUrl = HttpUrlBuilder.getSyvetorUrlBuilder()
                            .addPathSegments("products/" + productId)
                            .build();

                    Request productRequest = new Request.Builder()
                            .url(productUrl.toString())
                            .header("Content-Type", "application/json; charset=utf-8")
                            .build();

                    Response response = mOkHttpClient.newCall(productRequest).execute();
                    if (response.isSuccessful()) {
                        final String responseBodyString = response.body().string();
                        try {

                            JSONObject responseJsonObject = new JSONObject(responseBodyString.substring(responseBodyString.indexOf("{"), responseBodyString.lastIndexOf("}") + 1));
                            final JSONObject productJsonObject = responseJsonObject.getJSONObject("product");

                            // Instantiate Product from JSON
                            Product product = mObjectMapper.readValue(productJsonObject.toString(), Product.class);
                            products.add(product);
                        } catch (JSONException e) {
                            Log.e(TAG, e.toString(), e);
                        }
                    }
                } catch (IOException | StringIndexOutOfBoundsException e) {
                    Log.e(TAG, e.toString(), e);
                }
            }
            return products;
        }

        @Override
        protected void onPostExecute(List<Product> products) {

            if (products.size() > 0) {
                mRelatedProductsContainerView.setVisibility(View.VISIBLE);
                mLoadingRelatedProductsProgressBar.setVisibility(View.GONE);
                mRelatedProductsRecyclerView.setVisibility(View.VISIBLE);
                mRelatedProductsAdapter.setProducts(products);
                mRelatedProductsAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Adds bullets and numbers for list items. Html calls handleTag for both the opening and the
     * closing tag, and the first flag tells the two apart instead of the opening argument. For
     * example, "<ol><li>A</li><li>B</li></ol>" renders as "\n\t1. A\n\t2. B".
     */
    public class MyTagHandler implements Html.TagHandler {

        /**
         * True while the next li call is an opening tag. Each li flips it, so a prefix is added
         * only at the start of an item.
         */
        boolean first = true;
        /**
         * The most recent ul or ol tag seen. It is set on closing tags too and never cleared, so
         * an li after a list ends uses that list's style.
         */
        String parent = null;
        /**
         * The number for the next ordered item. It is never reset, so within one handler the
         * numbers run on across separate ordered lists.
         */
        int index = 1;

        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            if (tag.equals("ul")) parent = "ul";
            else if (tag.equals("ol")) parent = "ol";
            // Bulleted lists and stray items get "\n\t • ". Ordered lists get "\n\t" followed by
            // the running number and ". ".
            if (tag.equals("li")) {
                // An item outside any list is bulleted, as in a ul.
                if (parent == null || parent.equals("ul")) {
                    if (first) {
                        output.append("\n\t • ");
                        first = false;
                    } else {
                        first = true;
                    }
                } else {
                    if (first) {
                        output.append("\n\t" + index + ". ");
                        first = false;
                        index++;
                    } else {
                        first = true;
                    }
                }
            }
        }
    }

    /**
     * Shows one page per entry in mProductImages. Tapping a page opens the gallery at that
     * position.
     */
    private class ImagesPageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mProductImages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Inflated with no parent, because the view is added to the container below with
            // explicit match-parent sizes.
            ImageView img = (ImageView) getLayoutInflater().inflate(R.layout.img, null);
            // A null or empty source leaves a blank image view, which still opens the gallery when
            // tapped.
            if (mProductImages.get(position).getSrc() != null && mProductImages.get(position).getSrc().length() > 0) {
                String image = mProductImages.get(position).getSrc();
                Log.d("ShopImageUrl", image);
                // Encodes everything except ALLOWED_URI_CHARS. Existing escapes, "/" and query
                // characters survive, while spaces and non-ASCII become percent escapes. For
                // example, "a b.jpg" becomes "a%20b.jpg".
                image = Uri.encode(image, AppContainer.ALLOWED_URI_CHARS);
                Log.d("ShopImageUrl", image);
                // Picasso loads the encoded URL into the view asynchronously.
                Picasso.with(mActivity).load(image).into(img);
            }
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent imageGalleryIntent = new Intent(mActivity, ProductImagesGalleryActivity.class);
                    // Passes the whole current image list, the tapped position and the product
                    // title to the gallery.
                    imageGalleryIntent.putExtra("PRODUCT_IMAGES", Parcels.wrap(mProductImages));
                    imageGalleryIntent.putExtra("CURRENT_IMAGE_POSITION", position);
                    imageGalleryIntent.putExtra("PRODUCT_TITLE", mProduct.getTitle());
                    mActivity.startActivity(imageGalleryIntent);
                }
            });
            // instantiateItem returns the view it added, so isViewFromObject can compare by
            // identity and destroyItem can remove the object directly.
            container.addView(img, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return img;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the ImageView returned from instantiateItem.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity check, which works because each page's key is the view itself.
            return view == object;
        }
    }
}
