/*
 * Builds the home screen from the shop options' homepage configuration. onCreate walks the
 * configured elements in order and appends one view per known type (slider, button, banner, grid
 * or product list) to a vertical container, skipping any other type. Taps on sliders, buttons,
 * banners and grid tiles all go through performClick, which turns a link type into a categories,
 * shop, product, Telegram, Instagram or search action. Product lists load their items over OkHttp
 * in the background and fill a horizontal RecyclerView on the UI thread. The options menu sets up
 * search, cart and an optional barcode scanner, and a scan result is resolved by a server call to
 * a product id that opens the product screen.
 */
package com.syvetor.store.wooangoshtarkade.activity;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetor.store.wooangoshtarkade.AppContainer;
import com.syvetor.store.wooangoshtarkade.R;
import com.syvetor.store.wooangoshtarkade.adapter.HorizontalProductsCardAdapter;
import com.syvetor.store.wooangoshtarkade.model.Category;
import com.syvetor.store.wooangoshtarkade.model.HomePageElement;
import com.syvetor.store.wooangoshtarkade.model.HomePageLinkableImageItem;
import com.syvetor.store.wooangoshtarkade.model.Product;
import com.syvetor.store.wooangoshtarkade.model.ShopOptionsV2;
import com.syvetor.store.wooangoshtarkade.utils.HorizontalProductsItemDecoration;
import com.syvetor.store.wooangoshtarkade.utils.HttpUrlBuilder;
import com.syvetor.store.wooangoshtarkade.utils.TypeFace;
import com.squareup.picasso.Picasso;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.deanwild.materialshowcaseview.IShowcaseListener;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * Uses the inherited fields mAppContainer, mActivity, mOkHttpClient, mObjectMapper,
 * mProgressDialog and mMenu. Drawer position 1 marks this screen, both in onCreate and in
 * getActiveDrawerPosition.
 */
public class HomeActivity extends DrawerActivity {

    public static final String TAG = "HomeActivity";

    /**
     * Assigned only in onCreateOptionsMenu. The "search" link type in performClick expands this
     * view, so that path depends on the menu having been created.
     */
    SearchView mSearchView;
    /**
     * Copied from the app container's barcode plugin flag when the menu is built. It stays false
     * if the menu has no barcode item. The showcase chain reads it to pick the cart hint's dismiss
     * text and to decide whether a third hint follows.
     */
    boolean mBarcodeScannerMenuItemIsVisible = false;

    /**
     * The vertical parent that every home element view is appended to. It is also passed to
     * inflate so that each element gets this container's layout params without being attached
     * twice.
     */
    LinearLayout mElementsContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before setupDrawer, the toolbar calls and findViewById below,
        // because they all look up views in it.
        setContentView(R.layout.activity_home);

        initToolbar();
        setupDrawer();
        // Must stay in step with getActiveDrawerPosition, which also returns 1.
        setDrawerItemChecked(1);

        setupPinnedMessage();

        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        mElementsContainer = findViewById(R.id.elementsContainer);
        LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // If the options, the homepage config or its element list is null, the container stays
        // empty and the screen shows no elements.
        ShopOptionsV2 shopOptionsV2 = mAppContainer.getShopOptions();
        if (shopOptionsV2 != null && shopOptionsV2.getHomepageConfig() != null && shopOptionsV2.getHomepageConfig().getElements() != null) {
            // The order of elements in the config is the order they appear on screen. An
            // unrecognised type adds nothing.
            for (final HomePageElement element : shopOptionsV2.getHomepageConfig().getElements()) {
                switch (element.getType()) {
                    case "slider":
                        mElementsContainer.addView(getSliderView(li, element));
                        break;
                    case "button":
                        mElementsContainer.addView(getButtonView(li, element));
                        break;
                    case "banner":
                        mElementsContainer.addView(getBannerView(li, element));
                        break;
                    case "grid":
                        mElementsContainer.addView(getGridView(li, element));
                        break;
                    case "product_list":
                        mElementsContainer.addView(getProductsListView(li, element));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Pairs a ViewPager of item images with a row of indicator dots, one dot per item. The dot
     * container's tag always holds the dot that is currently blue. When a page is selected, that
     * dot turns grey, the dot at the new position turns blue, and the tag moves to it. For
     * example, with three items, swiping from page 0 to page 1 greys child 0 and colours child 1.
     */
    @NonNull
    private View getSliderView(LayoutInflater li, final HomePageElement element) {
        View view = li.inflate(R.layout.home_element_slider, mElementsContainer, false);

        final View bannersContainerView = view.findViewById(R.id.banners_container);
        ViewPager bannerImagesViewPager = view.findViewById(R.id.banner_images_pager);
        final LinearLayout bannerDotsContainerLinearLayout = view.findViewById(R.id.banner_dots_container);
        LinearLayout layout = view.findViewById(R.id.banner_indicator_dots);

        LinearLayout.LayoutParams param =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // setMargins takes pixels, so each dot gets a fixed 10-pixel leading gap whatever the
        // screen density.
        param.setMargins(10, 0, 0, 0);

        bannerDotsContainerLinearLayout.removeAllViews();
        for (int i = 0; i < element.getItems().size(); i++) {
            ImageView img = new ImageView(mActivity);
            if (i == 0) {
                img.setImageResource(R.drawable.dot_blue);
            } else {
                img.setImageResource(R.drawable.dot_gray);
            }
            bannerDotsContainerLinearLayout.addView(img, param);
            // The first dot is stored as the currently highlighted one. With no items the tag is
            // never set, and the page listener below then does nothing.
            if (i == 0)
                bannerDotsContainerLinearLayout.setTag(img);
        }

        // With fewer than two items the dots are INVISIBLE rather than GONE, so the row keeps its
        // height and the slider does not shift.
        if (element.getItems().size() < 2) {
            bannerDotsContainerLinearLayout.setVisibility(View.INVISIBLE);
        } else {
            bannerDotsContainerLinearLayout.setVisibility(View.VISIBLE);
        }

        bannerImagesViewPager.setAdapter(new SliderPagerAdapter(element.getItems()));
        bannerImagesViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // The null check covers the case where no dot was ever created. Otherwise the dot
                // children and pager pages share indices, so getChildAt(position) is the dot for
                // the selected page.
                if (bannerDotsContainerLinearLayout.getTag() != null) {
                    ((ImageView) bannerDotsContainerLinearLayout.getTag()).setImageResource(R.drawable.dot_gray);
                    ((ImageView) bannerDotsContainerLinearLayout.getChildAt(position)).setImageResource(R.drawable.dot_blue);
                    bannerDotsContainerLinearLayout.setTag(bannerDotsContainerLinearLayout.getChildAt(position));
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // An empty item list hides the whole slider block. A single item still shows its image,
        // with the dots hidden above.
        if (element.getItems().size() == 0) {
            bannersContainerView.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Builds a full-width button with bold type and the element's text. A trailing icon is added
     * only for the "categories_page" and "search" link types. A tap does nothing unless a link
     * type is present.
     */
    @NonNull
    private View getButtonView(LayoutInflater li, final HomePageElement element) {
        View view = li.inflate(R.layout.home_elemnt_button, mElementsContainer, false);
        AppCompatButton button = view.findViewById(R.id.button);
        button.setTypeface(mAppContainer.getIranSansBoldTypeFace());
        button.setText(element.getText());

        if (element.getLinkType() != null) {
            switch (element.getLinkType()) {
                case "categories_page":
                    // setCompoundDrawables draws the drawable at its current bounds, so the bounds
                    // are set to the intrinsic size first. Without them the icon would have zero
                    // size. The icon goes in the right-hand slot.
                    Drawable drawableList = ContextCompat.getDrawable(mActivity, R.drawable.ic_view_list_white_24dp);
                    drawableList.setBounds(0, 0, drawableList.getIntrinsicWidth(), drawableList.getIntrinsicHeight());
                    button.setCompoundDrawables(null, null, drawableList, null);
                    break;
                case "search":
                    Drawable drawableSearch = ContextCompat.getDrawable(mActivity, R.drawable.ic_search_white_24dp);
                    drawableSearch.setBounds(0, 0, drawableSearch.getIntrinsicWidth(), drawableSearch.getIntrinsicHeight());
                    button.setCompoundDrawables(null, null, drawableSearch, null);
                    break;
            }
        }

        // "default" keeps the layout's own button colour. Any other value goes to
        // Color.parseColor, which accepts forms like "#FF5722"; on anything it cannot parse, such
        // as "" or "#FFF", the layout's colour stays.
        if (element.getBackgroundColor() != null && !element.getBackgroundColor().equals("default")) {
            try {
                // A single empty state set makes this one colour apply to every button state,
                // including pressed and disabled.
                ColorStateList csl = new ColorStateList(new int[][]{new int[]{}},
                        new int[]{Color.parseColor(element.getBackgroundColor())});
                button.setSupportBackgroundTintList(csl);
            } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (element.getLinkType() != null) {
                    performClick(element.getLinkType(), element.getLink(), element.getCategory(), element.getProduct());
                }
            }
        });

        return view;
    }

    @NonNull
    private View getBannerView(LayoutInflater li, final HomePageElement element) {
        // The image URL goes to Picasso as given. The slider, by contrast, percent-encodes its
        // URLs first.
        View view = li.inflate(R.layout.home_element_banner, mElementsContainer, false);

        ImageView imageView = view.findViewById(R.id.image);
        Picasso.with(mActivity)
                .load(element.getImage())
                .into(imageView);

        // Without a link type the banner is made non-clickable and its listener is cleared, so
        // taps fall through to the parent.
        if (element.getLinkType() != null) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    performClick(element.getLinkType(), element.getLink(), element.getCategory(), element.getProduct());
                }
            });
        } else {
            imageView.setClickable(false);
            imageView.setOnClickListener(null);
        }

        return view;
    }

    /**
     * Shows a titled horizontal product strip with a spinner until the products request returns.
     * Request failure, a non-2xx status or a body that does not parse or map hides the block; an
     * empty product list hides the whole element.
     */
    @NonNull
    private View getProductsListView(LayoutInflater li, final HomePageElement element) {
        // This view is returned at once with the spinner showing, and the asynchronous callback
        // later updates it. The view variable is captured so an empty result can hide it.
        View view = li.inflate(R.layout.home_element_products_list, mElementsContainer, false);

        final View viewsContainer = view.findViewById(R.id.views_container);
        TextView title = view.findViewById(R.id.title);
        title.setTypeface(mAppContainer.getIranSansBoldTypeFace());
        final Button fullProductsListBtn = view.findViewById(R.id.fullProductsListBtn);
        fullProductsListBtn.setTypeface(mAppContainer.getIranSansRegularTypeFace());
        final ProgressBar progressBar = view.findViewById(R.id.progressBar);
        final RecyclerView productsRecyclerView = view.findViewById(R.id.productsRecyclerView);

        title.setText(element.getTitle());
        progressBar.setVisibility(View.VISIBLE);
        productsRecyclerView.setVisibility(View.GONE);
        fullProductsListBtn.setVisibility(View.GONE);

        // Missing values fall back to defaults. For example, a categoryId of 12 with sortBy null,
        // order "asc" and count null gives
        // products?category_id=12&sortby=recent&order=asc&count=15. An empty sortBy or order
        // string counts as missing, but a null categoryId simply leaves the filter out.
        HttpUrl.Builder urlBuilder = HttpUrlBuilder.getSyvetorUrlBuilder()
                .addPathSegment("products");
        if (element.getCategoryId() != null) {
            urlBuilder.addQueryParameter("category_id", String.valueOf(element.getCategoryId()));
        }

        String sortBy;
        if (element.getSortBy() != null && element.getSortBy().length() > 0) {
            sortBy = element.getSortBy();
        } else {
            sortBy = "recent";
        }
        urlBuilder.addQueryParameter("sortby", sortBy);

        String order;
        if (element.getOrder() != null && element.getOrder().length() > 0) {
            order = element.getOrder();
        } else {
            order = "desc";
        }
        urlBuilder.addQueryParameter("order", order);

        urlBuilder.addQueryParameter("count", element.getCount() != null ? String.valueOf(element.getCount()) : String.valueOf(15));

        HttpUrl url = urlBuilder.build();

        Request request = new Request.Builder()
                .url(url)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();

        // sortBy and order are captured by the "full list" click handler, which is built later on
        // the UI thread, so that screen opens with the same sort as the strip.
        // OkHttp runs these callbacks on a background thread, so every view change below goes
        // through runOnUiThread.
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        viewsContainer.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                // The body can be read only once, so it is read before the status check and used
                // for both logging and parsing.
                String body = response.body().string();
                Log.d(TAG, "Body: " + body);

                if (response.isSuccessful()) {

                    try {
                        List<Product> products = new ArrayList<>();
                        // Keeps everything from the first "{" to the last "}" inclusive, so text
                        // around the JSON object is dropped. For example, xx{"products":[]}yy
                        // becomes {"products":[]}. If either brace is missing, substring throws or
                        // yields an empty string, which leads to the caught exceptions.
                        JSONObject jsonObject = new JSONObject(body.substring(body.indexOf("{"), body.lastIndexOf("}") + 1));
                        JSONArray productsJsonArray = jsonObject.getJSONArray("products");
                        for (int i = 0; i < productsJsonArray.length(); i++) {
                            JSONObject productJsonObject = productsJsonArray.getJSONObject(i);
                            // Each product is turned back into a string and mapped by the object
                            // mapper. A mapping failure arrives as the IOException caught below.
                            // All products are parsed before any view changes, so one bad entry
                            // hides the whole block.
                            Product product = mObjectMapper.readValue(productJsonObject.toString(), Product.class);
                            products.add(product);
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);

                                fullProductsListBtn.setVisibility(View.VISIBLE);
                                fullProductsListBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (element.getCategory() != null) {
                                            // The full list opens on the element's category with
                                            // the same sort and order values that were sent in the
                                            // request.
                                            startActivity(ShopActivity.newIntent(mActivity,
                                                    element.getCategory().getId(), element.getCategory().getName(), element.getCategory().getSlug(),
                                                    null, sortBy, order));
                                        } else {
                                            // Without a category, the shop opens with id 0, a
                                            // fixed Persian title and no slug.
                                            startActivity(ShopActivity.newIntent(mActivity,
                                                    0, "محصولات", null,
                                                    null, sortBy, order));
                                        }
                                    }
                                });

                                LinearLayoutManager productsLayoutManager =
                                        new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false);
                                // The decoration spaces the cards using the pad_3dp dimension.
                                // This runs once per successful response, because each element
                                // gets its own request and its own RecyclerView.
                                productsRecyclerView.addItemDecoration(new HorizontalProductsItemDecoration(getResources().getDimensionPixelSize(R.dimen.pad_3dp)));
                                productsLayoutManager.setAutoMeasureEnabled(true);
                                // With fixed size set, changes to the adapter's contents do not
                                // trigger a re-measure of the strip itself.
                                productsRecyclerView.setHasFixedSize(true);
                                productsRecyclerView.setLayoutManager(productsLayoutManager);
                                productsRecyclerView.setAdapter(new HorizontalProductsCardAdapter(mActivity, mActivity, products));
                                productsRecyclerView.setVisibility(View.VISIBLE);

                                if (products.size() == 0) {
                                    view.setVisibility(View.GONE);
                                }
                            }
                        });
                    } catch (JSONException | StringIndexOutOfBoundsException | IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                viewsContainer.setVisibility(View.GONE);
                            }
                        });
                    }

                } else {

                    // A non-2xx status takes the same path as a network failure: the block is
                    // hidden and the body is not parsed.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            viewsContainer.setVisibility(View.GONE);
                        }
                    });

                }
            }
        });

        return view;
    }

    @NonNull
    private View getGridView(LayoutInflater li, final HomePageElement element) {
        // The cast requires the grid layout's root to be a LinearLayout. The tiles are added as
        // its direct children, so that layout's orientation and weights decide how the tiles are
        // arranged.
        final LinearLayout view = (LinearLayout) li.inflate(R.layout.home_elemet_grid, mElementsContainer, false);

        // Builds one tile per item, in item order. Every tile is clickable; a tap on one without a
        // link type does nothing.
        for (final HomePageLinkableImageItem item : element.getItems()) {
            View itemView = li.inflate(R.layout.home_element_grid_item, view, false);

            ImageView imageView = itemView.findViewById(R.id.image);

            Picasso.with(mActivity)
                    .load(item.getImage())
                    .into(imageView);

            // The listener is attached to the tile's container view, not to the image, so the
            // whole tile area responds to taps.
            itemView.findViewById(R.id.container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (item.getLinkType() != null) {
                        performClick(item.getLinkType(), item.getLink(), item.getCategory(), item.getProduct());
                    }
                }
            });

            view.addView(itemView);
        }

        return view;
    }

    @Override
    public int getActiveDrawerPosition() {
        return 1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_main, menu);

        MenuItem searchItem = menu.findItem(R.id.search);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        mSearchView = (SearchView) searchItem.getActionView();

        // Takes the searchable configuration registered for this activity's component, so queries
        // typed in the toolbar are sent as a search intent.
        SearchableInfo info = searchManager.getSearchableInfo(getComponentName());
        mSearchView.setSearchableInfo(info);

        // Stored so the showcase listeners, which run after this method returns, can find the
        // search and cart action views.
        mMenu = menu;

        MenuItem barcodeScannerMenuItem = menu.findItem(R.id.barcode_scanner);
        if (barcodeScannerMenuItem != null) {
            mBarcodeScannerMenuItemIsVisible = mAppContainer.isHasBarcodeScannerPlugin();
            barcodeScannerMenuItem.setVisible(mBarcodeScannerMenuItemIsVisible);
        }

        updateToolbarCartIcon();

        // Three hints are chained through their dismiss listeners, in this order: search, then
        // cart, then the barcode scanner if its item is visible. The cart hint's dismiss text
        // depends on the flag, because it is the last hint when no scanner hint follows.
        new MaterialShowcaseView.Builder(mActivity)
                .setTarget(mMenu.findItem(R.id.search).getActionView())
                .setDismissText(TypeFace.setTypeFaceOnString("ادامه", mAppContainer.getIranSansBoldTypeFace()))
                .setContentText(TypeFace.setTypeFaceOnString("از اینجا در محصولات " + getString(R.string.app_name) + " جستجو کنید", mAppContainer.getIranSansBoldTypeFace()))
                .setDelay(0)
                .singleUse("HOME_SEARCH_SHOWCASE") // provide a unique ID used to ensure it is only shown once
                .setListener(new IShowcaseListener() {
                    @Override
                    public void onShowcaseDisplayed(MaterialShowcaseView materialShowcaseView) {

                    }

                    @Override
                    public void onShowcaseDismissed(MaterialShowcaseView materialShowcaseView) {
                        new MaterialShowcaseView.Builder(mActivity)
                                .setTarget(mMenu.findItem(R.id.shopping_cart).getActionView())
                                .setDismissText(TypeFace.setTypeFaceOnString(mBarcodeScannerMenuItemIsVisible ? "ادامه" : "باشه", mAppContainer.getIranSansBoldTypeFace()))
                                .setContentText(TypeFace.setTypeFaceOnString("سبد خرید شما اینجاست\n\n" +
                                        "بعد از اضافه کردن محصولات به سبد خرید،\n\n" +
                                        "دکمه تکمیل سفارش را در سبد خرید لمس کنید", mAppContainer.getIranSansBoldTypeFace()))
                                .setDelay(0)
                                .singleUse("HOME_SHOPPING_CART_SHOWCASE") // provide a unique ID used to ensure it is only shown once
                                .setListener(new IShowcaseListener() {
                                    @Override
                                    public void onShowcaseDisplayed(MaterialShowcaseView materialShowcaseView) {

                                    }

                                    @Override
                                    public void onShowcaseDismissed(MaterialShowcaseView materialShowcaseView) {
                                        if (mBarcodeScannerMenuItemIsVisible) {
                                            new MaterialShowcaseView.Builder(mActivity)
                                                    .setTarget(HomeActivity.this.findViewById(R.id.barcode_scanner))
                                                    .setDismissText(TypeFace.setTypeFaceOnString("باشه", mAppContainer.getIranSansBoldTypeFace()))
                                                    .setContentText(TypeFace.setTypeFaceOnString("با استفاده از بارکد خوان " + getString(R.string.app_name) + "\n\n" +
                                                            "بارکد محصول را اسکن کنید\n\n" +
                                                            "و اطلاعات آن را در اپلیکیشن ببینید", mAppContainer.getIranSansBoldTypeFace()))
                                                    .setDelay(0)
                                                    .singleUse("HOME_BARCODE_SCANNER_SHOWCASE") // provide a unique ID used to ensure it is only shown once
                                                    .show();
                                        }
                                    }
                                })
                                .show();
                    }
                })
                .show();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the cart icon each time the screen returns to the foreground, for example
        // after items are added or removed on another screen.
        updateToolbarCartIcon();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {

            case R.id.shopping_cart:
                startActivity(new Intent(HomeActivity.this, CartActivity.class));
                return true;

            case R.id.search:
                // Returns false without calling the superclass, which leaves the event unconsumed
                // so the search action view keeps its own expand handling.
                return false;

            // Starts the external scan; the result comes back through onActivityResult.
            case R.id.barcode_scanner:

                IntentIntegrator scanIntegrator = new IntentIntegrator(this);
                scanIntegrator.initiateScan();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps a link type to an action. Unknown types, a null category or product for their types,
     * and empty social links all do nothing. Callers check for a null linkType first, because a
     * switch on a null String throws.
     */
    private void performClick(String linkType, String link, Category category, Product product) {
        switch (linkType) {
            case "categories_page":
                // The categories screen layout is chosen by the app container's display type: only
                // "v2" opens the sticky variant, and any other value opens Categories2Activity at
                // the root (id 0) with a fixed Persian title.
                switch (mAppContainer.getCategoriesPageDisplayType()) {
                    case "v2":
                        startActivity(new Intent(mActivity, CategoriesStickyActivity.class));
                        break;
                    default:
                        startActivity(Categories2Activity.newIntent(mActivity, 0, null, "دسته بندی‌ها"));
                        break;
                }
                break;
            case "single_category":
                if (category != null) {
                    // Uses the same "recent"/"desc" sort as the product strip's defaults.
                    startActivity(ShopActivity.newIntent(mActivity, category.getId(), category.getName(),
                            category.getSlug(), null, "recent", "desc"));
                }
                break;
            case "product":
                if (product != null) {
                    startActivity(ProductActivity.newIntent(mActivity, product.getId(), product.getTitle(),
                            product.getFeaturedSrc()));
                }
                break;
            case "telegram":
                if (link != null && link.length() > 0) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("http://telegram.me/" + link));
                    startActivity(i);
                }
                break;
            case "instagram":
                if (link != null && link.length() > 0) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://www.instagram.com/" + link));
                    startActivity(i);
                }
                break;
            case "search":
                Log.d(TAG, "Search");
                // Calling setIconified(false) expands the toolbar SearchView and focuses it for
                // typing.
                mSearchView.setIconified(false);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // ZXing returns null for request codes that did not come from its scanner, so other
        // activity results pass through untouched.
        IntentResult scanningIntentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        if (scanningIntentResult != null) {

            String scanContent = scanningIntentResult.getContents();
            String scanFormat = scanningIntentResult.getFormatName();
            // Contents and format are null when the scan was cancelled, in which case no request
            // is sent.
            if (scanContent != null && scanFormat != null) {
                Log.d(TAG, "scanContent: " + scanContent + ", scanFormat: " + scanFormat);

                mProgressDialog.show();

                HttpUrl getProductIdBySkuUrl = HttpUrlBuilder.getSyvetorUrlBuilder()
                        .addPathSegment("get_product_id_by_sku")
                        .build();
                // The scanned text is posted as the form field "sku". The server is expected to
                // reply with a boolean "success" and, when true, the integer product id in "data".
                RequestBody getProductIdBySkuUrlFormBody = new FormBody.Builder()
                        .add("sku", scanContent)
                        .build();
                Request getProductIdBySkuRequest = new Request.Builder()
                        .url(getProductIdBySkuUrl)
                        .post(getProductIdBySkuUrlFormBody)
                        .build();
                mOkHttpClient.newCall(getProductIdBySkuRequest).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(TAG, e.getMessage(), e);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressDialog.dismiss();
                                Toast.makeText(mActivity, "خطا", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        final String body = response.body().string();
                        Log.d(TAG, "FindBySkuBody: " + body);

                        // The dismiss is posted before parsing, so the progress dialog closes on
                        // every response whatever the body holds. The status code is not checked
                        // here; only the body decides the outcome.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressDialog.dismiss();
                            }
                        });

                        try {
                            JSONObject jsonObject = new JSONObject(body.substring(body.indexOf("{"), body.lastIndexOf("}") + 1));
                            if (jsonObject.getBoolean("success")) {
                                int productId = jsonObject.getInt("data");
                                // The product screen opens with only the id, since the title and
                                // image are not in this response.
                                startActivity(ProductActivity.newIntent(mActivity, productId, null, null));
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(mActivity, "محصولی یافت نشد.", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        } catch (JSONException | StringIndexOutOfBoundsException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                });

            }
        }
    }

    /**
     * An inner class, so it uses the activity's mActivity, getLayoutInflater and performClick.
     * Each page is one ImageView, which serves as the page key itself, so isViewFromObject
     * compares by identity and destroyItem removes that same view.
     */
    class SliderPagerAdapter extends PagerAdapter {

        List<HomePageLinkableImageItem> mItems;

        SliderPagerAdapter(List<HomePageLinkableImageItem> items) {
            mItems = items;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            final HomePageLinkableImageItem item = mItems.get(position);

            // The view is inflated with no parent, so the root's layout params are ignored. The
            // addView below therefore gives it explicit MATCH_PARENT width and height.
            ImageView img = (ImageView) getLayoutInflater().inflate(R.layout.home_elemet_slider_item, null);
            Picasso.with(mActivity)
                    .load(Uri.encode(item.getImage(), AppContainer.ALLOWED_URI_CHARS))
                    .into(img);

            // As with banners, a page without a link type is made non-clickable, so swipes and
            // taps are not taken by an empty listener.
            if (item.getLinkType() != null) {
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        performClick(item.getLinkType(), item.getLink(), item.getCategory(), item.getProduct());
                    }
                });
            } else {
                img.setClickable(false);
                img.setOnClickListener(null);
            }

            container.addView(img, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return img;
        }
    }

}
