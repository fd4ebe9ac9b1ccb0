/*
 * Builds the store's home screen and loads its content: onCreate wires the category grid, the
 * banner pager with its dot bar, two horizontal product rows and a special-categories list, and
 * setupView shows or hides each part from settings read through mAppContainer. The newest and
 * best-selling rows come from two separate OkHttp requests whose callbacks parse JSON on the
 * network thread and post UI changes back with runOnUiThread. Each row sets its own loaded flag,
 * and onDataLoaded waits for both before hiding the spinner. Failures show a retry snackbar, and
 * the toolbar adds search, cart, an optional barcode scan resolved by SKU, and first-run hints.
 */
package com.syvetor.store.wooangoshtarkade;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetor.store.wooangoshtarkade.activity.CartActivity;
import com.syvetor.store.wooangoshtarkade.activity.Categories2Activity;
import com.syvetor.store.wooangoshtarkade.activity.CategoriesStickyActivity;
import com.syvetor.store.wooangoshtarkade.activity.DrawerActivity;
import com.syvetor.store.wooangoshtarkade.activity.ProductActivity;
import com.syvetor.store.wooangoshtarkade.activity.ShopActivity;
import com.syvetor.store.wooangoshtarkade.adapter.CategoryCardAdapter;
import com.syvetor.store.wooangoshtarkade.adapter.HorizontalProductsCardAdapter;
import com.syvetor.store.wooangoshtarkade.adapter.SpecialCategoriesAdapter;
import com.syvetor.store.wooangoshtarkade.model.Banner;
import com.syvetor.store.wooangoshtarkade.model.Product;
import com.syvetor.store.wooangoshtarkade.utils.ConnectionDetector;
import com.syvetor.store.wooangoshtarkade.utils.HttpUrlBuilder;
import com.syvetor.store.wooangoshtarkade.utils.TypeFace;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.deanwild.materialshowcaseview.IShowcaseListener;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * Home screen activity; the drawer helpers and the mAppContainer, mOkHttpClient, mActivity and
 * mMenu members used below are inherited, as none of them are declared in this class.
 */
public class MainActivity extends DrawerActivity {
    public static final String TAG = "MainActivity";

    /**
     * Holds one ImageView dot per banner; its view tag points at the dot currently drawn blue, so
     * onPageSelected can grey that dot without scanning the children.
     */
    private LinearLayout mBannerDotsContainerLinearLayout;
    private ViewPager mBannerImagesViewPager;
    private View mBannersContainerView;
    /**
     * Reads its pages straight from mBanners, so it must be notified whenever that list changes,
     * as setupTopBanners does.
     */
    private BannerImagesPageAdapter mBannerImagesPageAdapter;
    private TextView mAllCategoriesBtn;

    /**
     * Grid of home-page categories; its adapter starts with empty lists and is filled in setupView
     * only when the grid mode is chosen.
     */
    RecyclerView mTopCategoriesList;
    CategoryCardAdapter mTopCategoryCardAdapter;
    /**
     * Shared by both product callbacks to turn each product JSON element into a Product; onCreate
     * configures it before any request is sent.
     */
    ObjectMapper mObjectMapper;

    /**
     * Image strips tied to the newest (1) and best-selling (2) rows: Picasso loads them in the
     * fetch methods while they are hidden, and onDataLoaded decides their visibility once both
     * rows are settled.
     */
    ImageView mStaticImageBanner1;
    ImageView mStaticImageBanner2;

    RecyclerView mNewestProductsRecyclerView;
    HorizontalProductsCardAdapter mNewestProductsAdapter;
    /**
     * Becomes true once the newest row is filled or its section is disabled; the retry action
     * skips this request when it is true, and onDataLoaded needs it together with the best-sales
     * flag.
     */
    boolean mNewestProductsLoaded = false;

    RecyclerView mBestSalesProductsRecyclerView;
    HorizontalProductsCardAdapter mBestSalesProductsAdapter;
    /**
     * Best-sales counterpart of mNewestProductsLoaded, with the same role in the retry action and
     * in onDataLoaded.
     */
    boolean mBestSalesProductsLoaded = false;

    /**
     * Banner list shared by the pager adapter and the dot bar; setupView refills this same object
     * in place, so both keep reading the current banners.
     */
    ArrayList<Banner> mBanners;

    View mCategoriesContainer;

    Button mViewCategoriesListBtn;

    /**
     * Modal wait shown while a scanned SKU is looked up in onActivityResult; both the failure and
     * the response callback dismiss it.
     */
    protected ProgressDialog mProgressDialog;

    RecyclerView mSpecialCategoriesRecyclerView;
    SpecialCategoriesAdapter mSpecialCategoriesAdapter;

    /**
     * Whether the barcode menu item is shown; written in onCreateOptionsMenu and read later by the
     * showcase listeners to decide whether a third hint follows the cart hint.
     */
    boolean mBarcodeScannerMenuItemIsVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mObjectMapper = new ObjectMapper();
        // Properties that Product does not declare are ignored instead of failing readValue, which
        // would otherwise send a whole product row into the retry path.
        mObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mBanners = new ArrayList<>();
        Log.d(TAG, "mBanners: " + mBanners);
        initToolbar();
        setupDrawer();
        // Marks this screen's drawer entry; the value matches what getActiveDrawerPosition
        // returns.
        setDrawerItemChecked(1);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        mTopCategoriesList = (RecyclerView) findViewById(R.id.topCategoriesList);
        mTopCategoriesList.setHasFixedSize(true);
        // Four columns by default, cut to two in portrait: a device held upright shows 2 category
        // cards per row, turned sideways 4.
        GridLayoutManager topCategoriesLayoutManager = new GridLayoutManager(this, 4);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            topCategoriesLayoutManager.setSpanCount(2);
        }
        topCategoriesLayoutManager.setAutoMeasureEnabled(true);
        mTopCategoriesList.setLayoutManager(topCategoriesLayoutManager);
        // Starts with empty lists; setupView hands the adapter the real home and full category
        // lists before notifying it.
        mTopCategoryCardAdapter = new CategoryCardAdapter(this, this, new ArrayList<>(), new ArrayList<>());
        mTopCategoriesList.setAdapter(mTopCategoryCardAdapter);

        mAllCategoriesBtn = (TextView) findViewById(R.id.all_categories_btn);

        mBannersContainerView = findViewById(R.id.banners_container);
        mBannerImagesViewPager = (ViewPager) findViewById(R.id.banner_images_pager);
        if (mBannerImagesViewPager != null) {
            // The margin is in pixels, so the gap between banner pages does not scale with screen
            // density.
            mBannerImagesViewPager.setPageMargin(10);
        }

        mBannerDotsContainerLinearLayout = (LinearLayout) findViewById(R.id.banner_dots_container);


        mBannerImagesViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int pos) {
                // The tag is null until setupBannersDotBar adds at least one dot, so a selection
                // before any banner exists changes nothing. Example: moving from page 0 to page 2
                // greys dot 0 (the tag), turns child 2 blue and makes child 2 the new tag.
                if (mBannerDotsContainerLinearLayout != null && mBannerDotsContainerLinearLayout.getTag() != null) {
                    ((ImageView) mBannerDotsContainerLinearLayout.getTag()).setImageResource(R.drawable.dot_gray);
                    ((ImageView) mBannerDotsContainerLinearLayout.getChildAt(pos)).setImageResource(R.drawable.dot_blue);
                    mBannerDotsContainerLinearLayout.setTag(mBannerDotsContainerLinearLayout.getChildAt(pos));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        mBannerImagesPageAdapter = new BannerImagesPageAdapter();
        mBannerImagesViewPager.setAdapter(mBannerImagesPageAdapter);

        // Runs while mBanners is still empty, so it clears the dots and hides the bar; setupView
        // below fills the list and rebuilds the real dots through setupTopBanners.
        setupBannersDotBar();

        mCategoriesContainer = findViewById(R.id.categories_container);
        mViewCategoriesListBtn = (Button) findViewById(R.id.viewCategoriesListBtn);
        mViewCategoriesListBtn.setTypeface(mAppContainer.getIranSansBoldTypeFace());

        mViewCategoriesListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value "v2" opens the sticky categories screen; any other value, including an
                // unexpected one, falls back to Categories2Activity with 0, null and a fixed
                // title. setupTopCategories repeats the same switch for the all-categories link.
                switch (mAppContainer.getCategoriesPageDisplayType()){
                    case "v2":
                        startActivity(new Intent(mActivity, CategoriesStickyActivity.class));
                        break;
                    default:
                        startActivity(Categories2Activity.newIntent(mActivity, 0, null, "دسته بندی‌ها"));
                }
            }
        });




        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("لطفا صبر کنید ...");
        mStaticImageBanner1 = (ImageView) findViewById(R.id.staticImageBanner1);
        mStaticImageBanner2 = (ImageView) findViewById(R.id.staticImageBanner2);

        // Both strips stay hidden until onDataLoaded runs with both rows settled, so an image
        // never appears ahead of its row's data.
        mStaticImageBanner1.setVisibility(View.GONE);
        mStaticImageBanner2.setVisibility(View.GONE);

        // Must come after the category button, category container, grid adapter and banner views
        // above are assigned, because setupView uses every one of them.
        setupView();


        // Both product rows and their titles start hidden; each fetch callback reveals its own row
        // only when it receives at least one product.
        findViewById(R.id.newestProductsTitleTextView).setVisibility(View.GONE);
        LinearLayoutManager newestLlm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        newestLlm.setAutoMeasureEnabled(true);
        mNewestProductsRecyclerView = (RecyclerView) findViewById(R.id.newestProductsRecyclerView);
        mNewestProductsRecyclerView.setLayoutManager(newestLlm);
        mNewestProductsAdapter = new HorizontalProductsCardAdapter(this, this, new ArrayList<Product>());
        mNewestProductsRecyclerView.setAdapter(mNewestProductsAdapter);
        mNewestProductsRecyclerView.setVisibility(View.GONE);

        LinearLayoutManager bestSalesLlm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        bestSalesLlm.setAutoMeasureEnabled(true);
        mBestSalesProductsRecyclerView = (RecyclerView) findViewById(R.id.bestSalesProductsRecyclerView);
        mBestSalesProductsRecyclerView.setLayoutManager(bestSalesLlm);
        mBestSalesProductsAdapter = new HorizontalProductsCardAdapter(this, this, new ArrayList<Product>());
        mBestSalesProductsRecyclerView.setAdapter(mBestSalesProductsAdapter);
        mBestSalesProductsRecyclerView.setVisibility(View.GONE);
        findViewById(R.id.bestSalesProductsTitleTextView).setVisibility(View.GONE);

        // The spinner stays up until onDataLoaded sees both loaded flags true.
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);



        mSpecialCategoriesRecyclerView = (RecyclerView) findViewById(R.id.specialCategoriesRecyclerView);
        // Nested scrolling is turned off, so this list does not handle its own nested scroll and
        // moves with its enclosing layout instead.
        mSpecialCategoriesRecyclerView.setNestedScrollingEnabled(false);
        mSpecialCategoriesRecyclerView.setHasFixedSize(true);
        LinearLayoutManager specialCategoriesLinearLayoutManager = new LinearLayoutManager(this);
        specialCategoriesLinearLayoutManager.setAutoMeasureEnabled(true);
        mSpecialCategoriesRecyclerView.setLayoutManager(specialCategoriesLinearLayoutManager);
        // Built from the special categories held in mAppContainer; onDataLoaded decides later
        // whether this list is shown.
        mSpecialCategoriesAdapter = new SpecialCategoriesAdapter(mAppContainer.getHomePageSpecialCategories(), mActivity, mActivity);
        mSpecialCategoriesRecyclerView.setAdapter(mSpecialCategoriesAdapter);


        // The requests come last because a disabled section calls onDataLoaded at once, and that
        // touches the static banners and the special-categories list created above. With no
        // connection, neither request is sent and both flags stay false, so the snackbar's retry
        // fetches both rows.
        if(ConnectionDetector.isConnected(this)) {
            getNewestProducts();
            getBestSalesProducts();
        }else{
            Log.e(TAG, "InternetConnectionError");
            onNetworkError();
        }
    }

    /**
     * Shows an indefinite snackbar whose action retries only the rows whose flag is still false.
     * Example: if the newest row loaded but the best-sales call failed, tapping the action calls
     * only getBestSalesProducts. Each call builds and shows its own snackbar, whether it comes
     * from onCreate or from either fetch.
     */
    private void onNetworkError(){
        Snackbar snackbar = Snackbar
                .make(findViewById(R.id.drawer_layout), "خطا در اتصال", Snackbar.LENGTH_INDEFINITE)
                .setAction("تلاش مجدد", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if(!mNewestProductsLoaded)
                            getNewestProducts();

                        if(!mBestSalesProductsLoaded)
                            getBestSalesProducts();
                    }
                });

        View sbView = snackbar.getView();
        // Finds the snackbar's built-in message and action views by their design-library ids so
        // both can take the app's bold typeface and colours.
        TextView messageTextView = (TextView) sbView.findViewById(R.id.snackbar_text);
        messageTextView.setTextColor(Color.WHITE);
        messageTextView.setTypeface(mAppContainer.getIranSansBoldTypeFace());

        TextView actionTextView = (TextView) sbView.findViewById(R.id.snackbar_action);
        actionTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.main_color));
        actionTextView.setTypeface(mAppContainer.getIranSansBoldTypeFace());

        snackbar.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Associate searchable configuration with the SearchView
        MenuItem searchItem = menu.findItem(R.id.search);
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView =
                (SearchView) searchItem.getActionView();
        SearchableInfo searchableInfo =
                searchManager.getSearchableInfo(getComponentName());
        // Gives the SearchView the searchable configuration declared for this activity, so a
        // submitted query is delivered by the system as an intent rather than handled in this
        // method.
        searchView.setSearchableInfo(searchableInfo);

        // Kept in a field because the showcase listeners below run after this method returns and
        // still need to find the search and cart items.
        mMenu = menu;

        MenuItem barcodeScannerMenuItem = menu.findItem(R.id.barcode_scanner);
        if (barcodeScannerMenuItem != null) {
            // The setting is stored as well as applied, because the showcase chain reads it again
            // when the cart hint is dismissed.
            mBarcodeScannerMenuItemIsVisible = mAppContainer.isHasBarcodeScannerPlugin();
            barcodeScannerMenuItem.setVisible(mBarcodeScannerMenuItemIsVisible);
        }

        updateToolbarCartIcon();

        // First-run hints run as a chain: search first, then the cart hint built inside the search
        // hint's dismiss listener, then the barcode hint only when its menu item is visible. A
        // step therefore starts only after the previous one closes.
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
                                .setContentText(TypeFace.setTypeFaceOnString("سبد خرید شما اینجاست\n\nبعد از اضافه کردن محصولات به سبد خرید،\n\nدکمه تکمیل سفارش را در سبد خرید لمس کنید", mAppContainer.getIranSansBoldTypeFace()))
                                .setDelay(0)
                                .singleUse("HOME_SHOPPING_CART_SHOWCASE") // provide a unique ID used to ensure it is only shown once
                                .setListener(new IShowcaseListener() {
                                    @Override
                                    public void onShowcaseDisplayed(MaterialShowcaseView materialShowcaseView) {

                                    }

                                    @Override
                                    public void onShowcaseDismissed(MaterialShowcaseView materialShowcaseView) {
                                        // When the scanner item is hidden, no barcode hint is
                                        // built and the chain ends with the cart hint.
                                        if (mBarcodeScannerMenuItemIsVisible)
                                            new MaterialShowcaseView.Builder(mActivity)
                                                    .setTarget(findViewById(R.id.barcode_scanner))
                                                    .setDismissText(TypeFace.setTypeFaceOnString("باشه", mAppContainer.getIranSansBoldTypeFace()))
                                                    .setContentText(TypeFace.setTypeFaceOnString("با استفاده از بارکد خوان " + getString(R.string.app_name) + "\n\nبارکد محصول را اسکن کنید\n\nو اطلاعات آن را در اپلیکیشن ببینید", mAppContainer.getIranSansBoldTypeFace()))
                                                    .setDelay(0)
                                                    .singleUse("HOME_BARCODE_SCANNER_SHOWCASE") // provide a unique ID used to ensure it is only shown once
                                                    .show();
                                    }
                                })
                                .show();
                    }
                })
                .show();

        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Refreshes the grid once setupView has given the adapter its lists, and wires the
     * all-categories link with the same display-type switch as the categories button in onCreate.
     */
    private void setupTopCategories(){
        mTopCategoryCardAdapter.notifyDataSetChanged();
        mAllCategoriesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (mAppContainer.getCategoriesPageDisplayType()){
                    case "v2":
                        startActivity(new Intent(mActivity, CategoriesStickyActivity.class));
                        break;
                    default:
                        startActivity(Categories2Activity.newIntent(mActivity, 0, null, "دسته بندی‌ها"));
                }
            }
        });
    }

    private void setupTopBanners(){
        // Banners appear only when the setting is on and at least one banner exists; otherwise the
        // whole container is gone. Notifying the adapter and rebuilding the dots keeps both the
        // page count and the dot count equal to mBanners.size().
        if(mAppContainer.isDisplayBannersInHomePage() && mBanners.size() > 0){
            mBannersContainerView.setVisibility(View.VISIBLE);
            mBannerImagesPageAdapter.notifyDataSetChanged();
            setupBannersDotBar();

        }else{
            mBannersContainerView.setVisibility(View.GONE);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.shopping_cart:
                startActivity(new Intent(this, CartActivity.class));
                handled = true;
                break;

            case R.id.search:
                // Returning false leaves the tap unconsumed, so the SearchView action view can
                // expand itself.
                handled = false;
                break;

            case R.id.barcode_scanner:

                // Launches the external scanner; its result comes back through onActivityResult
                // below.
                IntentIntegrator scanIntegrator = new IntentIntegrator(this);
                scanIntegrator.initiateScan();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Runs on every return to the foreground, not only at creation, so the cart icon is
        // refreshed after other screens have been in front.
        updateToolbarCartIcon();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        //retrieve scan result
        super.onActivityResult(requestCode, resultCode, data);

        // The result is non-null only for the scanner's own request, and its contents and format
        // are null when the scan was cancelled, so nothing is sent in either case.
        IntentResult scanningIntentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanningIntentResult != null) {
            //we have a result
            String scanContent = scanningIntentResult.getContents();
            String scanFormat = scanningIntentResult.getFormatName();
            if(scanContent != null && scanFormat != null) {
                Log.d(TAG, "scanContent: " + scanContent + ", scanFormat: " + scanFormat);

                mProgressDialog.show();

                // Looks the scanned code up as a SKU, sent in a POST form field named sku.
                HttpUrl getProductIdBySkuUrl =
                        HttpUrlBuilder
                                .getSyvetorUrlBuilder()
                                .addPathSegment("get_product_id_by_sku")
                                .build();

                RequestBody getProductIdBySkuUrlFormBody =
                        new FormBody.Builder()
                                .add("sku", scanContent).build();

                Request getProductIdBySkuRequest =
                        new Request.Builder()
                                .url(getProductIdBySkuUrl)
                                .post(getProductIdBySkuUrlFormBody).build();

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
                    public void onResponse(Call call, okhttp3.Response response) throws IOException {

                        // The body is read before anything else, and the progress dialog is
                        // dismissed on the UI thread whatever the body turns out to hold.
                        String body = response.body().string();
                        Log.d(TAG, "FindBySkuBody: " + body);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressDialog.dismiss();
                            }
                        });
                        try {
                            // Only the span from the first '{' to the last '}' is parsed, so text
                            // around the JSON object is ignored. Example:
                            // xx{"success":true,"data":42}yy parses to success true and opens
                            // product 42. A body without braces makes substring throw, a missing
                            // key throws JSONException, and both are only logged.
                            JSONObject jsonObject = new JSONObject(body.substring(body.indexOf("{"), body.lastIndexOf("}") + 1));
                            if(jsonObject.getBoolean("success")){
                                int productId = jsonObject.getInt("data");
                                startActivity(ProductActivity.newIntent(mActivity, productId, null, null));
                            }else{
                                // A false success flag shows a not-found toast, posted to the UI
                                // thread because this callback runs on OkHttp's thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(mActivity, "محصولی یافت نشد.", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }

                        }catch (JSONException | StringIndexOutOfBoundsException e){
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                });
            }
        }

    }

    @Override
    public int getActiveDrawerPosition(){
        return 1;
    }

    /**
     * Rebuilds one dot per banner, each with a 10 px left margin: the first is blue and stored as
     * the container tag, the rest are grey. Example: three banners give blue, grey, grey, with dot
     * 0 as the tag. With zero or one banner the bar is made INVISIBLE, which keeps its space in
     * the layout but shows no lone dot.
     */
    private void setupBannersDotBar(){
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param.setMargins(10, 0, 0, 0);
        mBannerDotsContainerLinearLayout.removeAllViews();
        for (int i = 0; i < mBanners.size(); i++) {
            ImageView img = new ImageView(this);
            img.setImageResource(i == 0 ? R.drawable.dot_blue : R.drawable.dot_gray);
            mBannerDotsContainerLinearLayout.addView(img, param);
            if(i == 0) mBannerDotsContainerLinearLayout.setTag(img);
        }
        if(mBanners.size() < 2)
            mBannerDotsContainerLinearLayout.setVisibility(View.INVISIBLE);
        else
            mBannerDotsContainerLinearLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Applies the home-page settings. With categories off, both the button and the grid are
     * hidden; type "button" (any case) shows only the button; any other type shows the grid, or
     * nothing if the home list is empty. It then copies the home banners into mBanners and
     * refreshes the banner area.
     */
    private void setupView(){
        mViewCategoriesListBtn.setText(mAppContainer.getHomePageCategoryButtonText());
        if (mAppContainer.isDisplayCategoriesInHomePage()) {
            if(mAppContainer.getHomePageCategoryType().equalsIgnoreCase("button")){
                mViewCategoriesListBtn.setVisibility(View.VISIBLE);
                mCategoriesContainer.setVisibility(View.GONE);
            }else{
                Log.d(TAG, "HomePageCategories: " + mAppContainer.getHomePageCategoryList().size() + ": " + mAppContainer.getHomePageCategoryList());
                mViewCategoriesListBtn.setVisibility(View.GONE);
                // An empty home category list hides the container rather than showing an empty
                // grid.
                if(mAppContainer.getHomePageCategoryList().size() > 0){
                    mCategoriesContainer.setVisibility(View.VISIBLE);
                    mTopCategoryCardAdapter.setCategories(mAppContainer.getHomePageCategoryList());
                    mTopCategoryCardAdapter.setAllCategories(mAppContainer.getCategories());
                    setupTopCategories();
                }else{
                    mCategoriesContainer.setVisibility(View.GONE);
                }
            }
        } else {
            mViewCategoriesListBtn.setVisibility(View.GONE);
            mCategoriesContainer.setVisibility(View.GONE);
        }

        // Cleared and refilled in place so the pager adapter and the dot bar, which both read this
        // same list, see the new banners.
        mBanners.clear();
        mBanners.addAll(mAppContainer.getHomePageBanners());
        setupTopBanners();

        setupPinnedMessage();
    }

    /**
     * Requests the 15 most recent products. If the section is turned off, it marks itself loaded
     * without any request so that onDataLoaded can still finish. A body that does not parse or map
     * fails like the request: mNewestProductsLoaded stays false and the retry snackbar shows, whose
     * retry fetches the list again.
     */
    private void getNewestProducts(){
        if(mAppContainer.isDisplayRecentProductsInHomePage()) {

            if(mAppContainer.getHomePageRecentProductsBannerImage() != null)
                Picasso.with(mActivity).load(
                        mAppContainer.getHomePageRecentProductsBannerImage()
                ).into(mStaticImageBanner1);

            HttpUrl url = HttpUrlBuilder
                    .getSyvetorUrlBuilder()
                    .addPathSegment("products")
                    .addQueryParameter("sortby", "recent")
                    .addQueryParameter("order", "desc")
                    .addQueryParameter("count", String.valueOf(15))
                    .build();

            Log.d(TAG, "getNewestProducts: " + url);

            Request request = new Request.Builder().url(url).build();
            mOkHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onNetworkError();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, okhttp3.Response response) throws IOException {
                    String body = response.body().string();
                    Log.d(TAG, "getNewestProducts: " + body);
                    if (response.isSuccessful()) {
                        try {
                            // Uses the same brace trimming as the SKU lookup; a body with no '{'
                            // makes substring throw StringIndexOutOfBoundsException, which is
                            // caught below.
                            JSONObject data = new JSONObject(body.substring(body.indexOf("{"), body.lastIndexOf("}") + 1));
                            JSONArray productsArray = data.getJSONArray("products");
                            final List<Product> products = new ArrayList<>();
                            for (int i = 0; i < productsArray.length(); i++) {
                                // Each array element is read back as a JSON string and mapped by
                                // Jackson; one element that fails to map throws IOException and
                                // sends the whole row into the catch.
                                products.add(mObjectMapper.readValue(productsArray.getString(i), Product.class));
                            }
                            // The flag is set before the UI work is posted, so a retry tapped in
                            // between already skips this row.
                            mNewestProductsLoaded = true;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mNewestProductsAdapter.setProducts(products);
                                    mNewestProductsAdapter.notifyDataSetChanged();

                                    // An empty result hides the row and its title but still counts
                                    // as loaded, so onDataLoaded can finish.
                                    if(products.size() > 0){
                                        mNewestProductsRecyclerView.setVisibility(View.VISIBLE);
                                        findViewById(R.id.newestProductsTitleTextView).setVisibility(View.VISIBLE);
                                    }else{
                                        mNewestProductsRecyclerView.setVisibility(View.GONE);
                                        findViewById(R.id.newestProductsTitleTextView).setVisibility(View.GONE);
                                    }
                                    onDataLoaded();
                                }
                            });

                        } catch (JSONException | StringIndexOutOfBoundsException | IOException e) {
                            // Calls this callback's own onFailure directly, so the wrapped error
                            // is logged and the snackbar is posted to the UI thread exactly as for
                            // a dropped connection.
                            onFailure(call, new IOException(e));
                        }
                    }
                    else{
                        // A non-2xx status is handled like a network error; the body has already
                        // been read and logged above.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onNetworkError();
                            }
                        });
                    }
                }
            });
        }else{
            // This branch runs synchronously inside onCreate, so when both sections are disabled
            // the spinner is hidden before onCreate returns.
            mStaticImageBanner1.setVisibility(View.GONE);
            mNewestProductsRecyclerView.setVisibility(View.GONE);
            findViewById(R.id.newestProductsTitleTextView).setVisibility(View.GONE);
            mNewestProductsLoaded = true;
            onDataLoaded();
        }
    }
    /**
     * Same flow as getNewestProducts, but for the 15 best sellers. The body is read only for a
     * successful response. A failure, a non-2xx status or a body that does not parse or map shows
     * the retry snackbar, leaving mBestSalesProductsLoaded false.
     */
    private void getBestSalesProducts(){
        if(mAppContainer.isDisplayBestsellerProductsInHomePage()) {
            if(mAppContainer.getHomePageBestSellersProductsBannerImage() != null)
                Picasso.with(mActivity).load(mAppContainer.getHomePageBestSellersProductsBannerImage())
                        .into(mStaticImageBanner2);
            HttpUrl url = HttpUrlBuilder
                    .getSyvetorUrlBuilder()
                    .addPathSegment("products")
                    .addQueryParameter("sortby", "bestseller")
                    .addQueryParameter("order", "desc")
                    .addQueryParameter("count", String.valueOf(15))
                    .build();

            Request request = new Request.Builder().url(url).build();
            mOkHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onNetworkError();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, okhttp3.Response response) throws IOException {
                    // The response is read only in this branch; the else branch below closes it
                    // instead.
                    if (response.isSuccessful()) {
                        String body = response.body().string();
                        try {
                            JSONObject data = new JSONObject(body.substring(body.indexOf("{"), body.lastIndexOf("}") + 1));
                            JSONArray productsArray = data.getJSONArray("products");
                            final List<Product> products = new ArrayList<>();
                            for (int i = 0; i < productsArray.length(); i++) {
                                products.add(mObjectMapper.readValue(productsArray.getString(i), Product.class));
                            }
                            // The flag is set on the network thread before the UI update is
                            // posted, the same ordering as in the newest row.
                            mBestSalesProductsLoaded = true;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mBestSalesProductsAdapter.setProducts(products);
                                    mBestSalesProductsAdapter.notifyDataSetChanged();

                                    if(products.size() > 0){
                                        mBestSalesProductsRecyclerView.setVisibility(View.VISIBLE);
                                        findViewById(R.id.bestSalesProductsTitleTextView).setVisibility(View.VISIBLE);
                                    }else{
                                        mBestSalesProductsRecyclerView.setVisibility(View.GONE);
                                        findViewById(R.id.bestSalesProductsTitleTextView).setVisibility(View.GONE);
                                    }
                                    onDataLoaded();
                                }
                            });
                        } catch (JSONException | StringIndexOutOfBoundsException | IOException e) {
                            onFailure(call, new IOException(e));
                        }
                    }
                    else{
                        // Closing releases the response, whose body this branch never reads.
                        response.close();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onNetworkError();
                            }
                        });
                    }
                }
            });
        }else{
            mStaticImageBanner2.setVisibility(View.GONE);
            mBestSalesProductsRecyclerView.setVisibility(View.GONE);
            findViewById(R.id.bestSalesProductsTitleTextView).setVisibility(View.GONE);
            // Example: with the newest section enabled and still loading, this call finds the
            // flags false/true and onDataLoaded changes nothing; the newest callback later
            // completes the reveal.
            mBestSalesProductsLoaded = true;
            onDataLoaded();
        }
    }

    /**
     * Gate for the final reveal: it does nothing until both flags are true, so whichever row
     * settles second hides the spinner. Example: newest arrives first (true/false, no change),
     * then best sales arrives (true/true): the spinner is hidden, the static banners show when
     * their image URLs exist, and the special categories show when the home page has any.
     */
    private void onDataLoaded(){
        if(mNewestProductsLoaded && mBestSalesProductsLoaded){
            findViewById(R.id.progressBar).setVisibility(View.GONE);

            if(mAppContainer.getHomePageRecentProductsBannerImage() != null)
                mStaticImageBanner1.setVisibility(View.VISIBLE);
            else
                mStaticImageBanner1.setVisibility(View.GONE);

            if(mAppContainer.getHomePageBestSellersProductsBannerImage() != null)
                mStaticImageBanner2.setVisibility(View.VISIBLE);
            else
                mStaticImageBanner2.setVisibility(View.GONE);

            if(mAppContainer.homePageHasSpecialCategories())
                mSpecialCategoriesRecyclerView.setVisibility(View.VISIBLE);
            else
                mSpecialCategoriesRecyclerView.setVisibility(View.GONE);

        }
    }


    /**
     * Pager adapter over mBanners that creates one ImageView page per banner and sets its tap
     * action from the banner's type.
     */
    private class BannerImagesPageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mBanners.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final Banner banner = mBanners.get(position);
            // Inflated without a parent, so the page's size comes from the MATCH_PARENT params
            // passed to addView below.
            ImageView img = (ImageView) getLayoutInflater().inflate(R.layout.banner_image, null);
            Picasso.with(mActivity)
                    .load(Uri.encode(banner.getImageUrl(), AppContainer.ALLOWED_URI_CHARS))
                    .into(img);
            // A null or "none" type makes the page inert, and any type not matched below falls to
            // the default case with the same result.
            if(banner.getBannerType() == null ||
                    banner.getBannerType().equals("none")
                    ){
                // Clickable is cleared explicitly because removing the listener alone does not
                // reset a view's clickable state.
                img.setClickable(false);
                img.setOnClickListener(null);
            }
            else
                switch (banner.getBannerType()){
                    // Opens the shop screen for the banner's category, sorted by recent in
                    // descending order; a banner without a category leaves the page inert.
                    case "category":
                        if(banner.getCategory() != null) {
                            Log.d(TAG, "Banner Has Category");
                            img.setClickable(true);
                            img.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startActivity(
                                            ShopActivity.newIntent(
                                                    mActivity,
                                                    banner.getCategory().getId(),
                                                    banner.getCategory().getName(),
                                                    banner.getCategory().getSlug(),
                                                    null,
                                                    "recent",
                                                    "desc"
                                            )
                                    );
                                }
                            });
                        }else{
                            img.setClickable(false);
                            img.setOnClickListener(null);
                        }
                        break;
                    case "product":
                        // Opens the product screen with the banner product's id, title and
                        // featured image; a banner without a product leaves the page inert.
                        if(banner.getProduct() != null) {
                            Log.d(TAG, "Banner Has Product");
                            img.setClickable(true);
                            img.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startActivity(
                                            ProductActivity.newIntent(
                                                    mActivity,
                                                    banner.getProduct().getId(),
                                                    banner.getProduct().getTitle(),
                                                    banner.getProduct().getFeaturedSrc()
                                            )
                                    );
                                }
                            });
                        }else{
                            img.setClickable(false);
                            img.setOnClickListener(null);
                        }
                        break;
                    // Adds the banner's link to the service's base address and opens it with
                    // ACTION_VIEW. No setClickable(true) is needed, because setting a listener
                    // makes the view clickable. A null or empty link leaves the page inert.
                    case "telegram":
                        if(banner.getLink() != null && banner.getLink().length() > 0){
                            img.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(Uri.parse("http://telegram.me/" + banner.getLink()));
                                    startActivity(i);
                                }
                            });
                        }
                        else {
                            img.setClickable(false);
                            img.setOnClickListener(null);
                        }
                        break;
                    // Same handling as the telegram case, with the Instagram base address.
                    case "instagram":
                        if(banner.getLink() != null && banner.getLink().length() > 0){
                            img.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(Uri.parse("https://www.instagram.com/" + banner.getLink()));
                                    startActivity(i);
                                }
                            });
                        }
                        else {
                            img.setClickable(false);
                            img.setOnClickListener(null);
                        }
                        break;
                    default:
                        img.setClickable(false);
                        img.setOnClickListener(null);
                        break;
                }
            // The page view is returned as its own key, which isViewFromObject matches by
            // identity.
            container.addView(img, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return img;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem added and returned as the key.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
