/*
 * Builds a category screen for a category passed in by intent: a tappable list of its direct
 * sub-categories plus two horizontal product rows, best sellers and newest, each limited to 15
 * items. onCreate reads the extras, filters the app container's category list by parent id, wires
 * the views and starts both product requests. The two OkHttp callbacks parse their JSON off the UI
 * thread, then append to the adapters' lists on the UI thread. There they share the loaded and
 * failed flags, so that only the second successful load hides the progress bar, and a failure
 * shows a retry snackbar that re-requests only the failed lists.
 */
package com.syvetor.store.wooangoshtarkade.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvetor.store.wooangoshtarkade.AppContainer;
import com.syvetor.store.wooangoshtarkade.R;
import com.syvetor.store.wooangoshtarkade.adapter.HorizontalProductsCardAdapter;
import com.syvetor.store.wooangoshtarkade.model.Category;
import com.syvetor.store.wooangoshtarkade.model.Product;
import com.syvetor.store.wooangoshtarkade.utils.HorizontalProductsItemDecoration;
import com.syvetor.store.wooangoshtarkade.utils.HttpUrlBuilder;
import com.syvetor.store.wooangoshtarkade.utils.RetrySnackbar;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields such as mAppContainer, mActivity, mOkHttpClient, mObjectMapper and mMenu are not declared
 * here, so they are inherited from CustomActivity.
 */
public class Categories2Activity extends CustomActivity {

    /**
     * Intent extra keys; newIntent and onCreate must use the same keys for the category to arrive.
     */
    public static final String EXTRA_CATEGORY_ID = "com.syvetor.category_id";
    public static final String EXTRA_CATEGORY_SLUG = "com.syvetor.category_slug";
    public static final String EXTRA_CATEGORY_NAME = "com.syvetor.category_name";

    /**
     * Note the argument order is id, slug, name, while ShopActivity.newIntent takes id, name,
     * slug; swapping them would pass the slug as the title.
     */
    public static Intent newIntent(Context packageContext, int categoryId, String categorySlug, String categoryName) {
        Intent intent = new Intent(packageContext, Categories2Activity.class);
        intent.putExtra(EXTRA_CATEGORY_ID, categoryId);
        intent.putExtra(EXTRA_CATEGORY_SLUG, categorySlug);
        intent.putExtra(EXTRA_CATEGORY_NAME, categoryName);
        return intent;
    }

    public static final String TAG = Categories2Activity.class.getSimpleName();

    public Toolbar mToolbar;

    TextView mTitleTextView;

    /**
     * These banner views are looked up but the container is hidden in onCreate and nothing here
     * fills the pager.
     */
    View mBannersContainer;
    ViewPager mBannersImagesPager;
    View mBannersDotsContainer;
    View mBannersIndicatorDots;

    View mSubCategoriesContainer;
    CardView mSubCategoriesCardView;
    RecyclerView mSubCategoriesRecyclerView;

    View mNewestProductsContainer;
    Button mNewestProductsListBtn;
    RecyclerView mNewestProductsRecyclerView;
    HorizontalProductsCardAdapter mNewestProductsCardAdapter;

    View mTopSalesProductsContainer;
    Button mTopSalesProductsListBtn;
    RecyclerView mTopSalesProductsRecyclerView;
    HorizontalProductsCardAdapter mTopSaleProductsCardAdapter;

    /**
     * The two product lists are handed to their adapters by reference, so they must only be
     * appended to, never reassigned, or the rows would stop reflecting new data.
     */
    List<Category> mAllCategories;
    List<Category> mSubCategories;
    List<Product> mNewestProducts;
    List<Product> mTopSaleProducts;

    ProgressBar mProgressBar;

    /**
     * The loaded flags are written and read only inside runOnUiThread blocks, which is what lets
     * the two callbacks decide who finishes last without locking.
     */
    boolean mNewestProductsLoaded = false;
    boolean mTopSaleProductsLoaded = false;
    // Set by a failed request until the retry snackbar requests it again.
    boolean mNewestProductsFailed = false;
    boolean mTopSaleProductsFailed = false;

    int mCategoryId;
    String mCategorySlug;
    String mCategoryName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categories2);

        updateToolbarCartIcon();

        mAllCategories = mAppContainer.getCategories();

        mNewestProducts = new ArrayList<>();
        mTopSaleProducts = new ArrayList<>();
        mSubCategories = new ArrayList<>();

        Intent intent = getIntent();
        // A missing id extra gives 0, which means no category_id filter on the product requests
        // and a sub-category list made of categories whose parent is 0.
        mCategoryId = intent.getIntExtra(EXTRA_CATEGORY_ID, 0);
        mCategorySlug = intent.getStringExtra(EXTRA_CATEGORY_SLUG);
        mCategoryName = intent.getStringExtra(EXTRA_CATEGORY_NAME);

        Log.d(TAG, "mCategoryId: " + mCategoryId);
        Log.d(TAG, "mCategorySlug: " + mCategorySlug);
        Log.d(TAG, "mCategoryName: " + mCategoryName);

        // Only direct children are kept; for example, with id 5, a category whose parent is 5 is
        // listed, but its own children are not.
        for (Category category : mAllCategories) {
            if (category.getParent() == mCategoryId) {
                mSubCategories.add(category);
            }
        }

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // The action bar title is set but not displayed; the visible title is mTitleTextView
        // below, which keeps its layout text when no name was passed.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(mCategoryName);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_forward_white_24dp);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        mTitleTextView = (TextView) findViewById(R.id.titleTextView);
        if (mCategoryName != null) {
            mTitleTextView.setText(mCategoryName);
        }

        mBannersContainer = findViewById(R.id.bannersContainer);
        mBannersImagesPager = (ViewPager) findViewById(R.id.bannersImagesPager);
        mBannersDotsContainer = findViewById(R.id.bannersDotsContainer);
        mBannersIndicatorDots = findViewById(R.id.bannersIndicatorDots);
        // Hide banners
        mBannersContainer.setVisibility(View.GONE);

        mSubCategoriesContainer = findViewById(R.id.subCategoriesContainer);
        mSubCategoriesCardView = (CardView) findViewById(R.id.subCategoriesCardView);
        mSubCategoriesRecyclerView = (RecyclerView) findViewById(R.id.subCategoriesRecyclerView);


        // Nested scrolling is turned off and the layout manager auto-measures, so this list takes
        // its full height inside the page instead of scrolling on its own.
        mSubCategoriesRecyclerView.setHasFixedSize(true);
        mSubCategoriesRecyclerView.setNestedScrollingEnabled(false);
        mSubCategoriesRecyclerView.setAdapter(new SubCategoriesAdapter());
        LinearLayoutManager subCategoriesLinearLayoutManager = new LinearLayoutManager(mActivity);
        subCategoriesLinearLayoutManager.setAutoMeasureEnabled(true);
        mSubCategoriesRecyclerView.setLayoutManager(subCategoriesLinearLayoutManager);


        // One decoration instance, with a 3dp pad, is added to both product rows.
        RecyclerView.ItemDecoration horizontalProductsItemDecoration = new HorizontalProductsItemDecoration(
                getResources().getDimensionPixelSize(R.dimen.pad_3dp));

        mTopSalesProductsContainer = findViewById(R.id.topSalesProductsContainer);
        mTopSalesProductsListBtn = (Button) findViewById(R.id.topSalesProductsListBtn);
        mTopSalesProductsRecyclerView = (RecyclerView) findViewById(R.id.topSalesProductsRecyclerView);
        mTopSalesProductsContainer.setVisibility(View.GONE);
        // The adapter is built with the activity as both arguments and with the list that the
        // top-sales callback later fills.
        mTopSaleProductsCardAdapter = new HorizontalProductsCardAdapter(this, this, mTopSaleProducts);
        LinearLayoutManager topSaleProductsLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mTopSalesProductsRecyclerView.addItemDecoration(horizontalProductsItemDecoration);
        topSaleProductsLayoutManager.setAutoMeasureEnabled(true);
        mTopSalesProductsRecyclerView.setHasFixedSize(true);
        mTopSalesProductsRecyclerView.setLayoutManager(topSaleProductsLayoutManager);
        mTopSalesProductsRecyclerView.setAdapter(mTopSaleProductsCardAdapter);

        mTopSalesProductsListBtn.setTypeface(mAppContainer.getIranSansRegularTypeFace());
        // Opens the full shop listing for this category with the same bestseller, descending sort
        // that filled this row.
        mTopSalesProductsListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.startActivity(
                        ShopActivity.newIntent(mActivity, mCategoryId, mCategoryName, mCategorySlug, null, "bestseller", "desc"));
            }
        });

        mNewestProductsContainer = findViewById(R.id.newestProductsContainer);
        mNewestProductsListBtn = (Button) findViewById(R.id.newestProductsListBtn);
        mNewestProductsRecyclerView = (RecyclerView) findViewById(R.id.newestProductsRecyclerView);
        mNewestProductsContainer.setVisibility(View.GONE);
        mNewestProductsCardAdapter = new HorizontalProductsCardAdapter(this, this, mNewestProducts);
        LinearLayoutManager newestProductsLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        newestProductsLayoutManager.setAutoMeasureEnabled(true);
        mNewestProductsRecyclerView.setHasFixedSize(true);
        mNewestProductsRecyclerView.setLayoutManager(newestProductsLayoutManager);
        mNewestProductsRecyclerView.setAdapter(mNewestProductsCardAdapter);
        mNewestProductsRecyclerView.addItemDecoration(horizontalProductsItemDecoration);
        mNewestProductsListBtn.setTypeface(mAppContainer.getIranSansRegularTypeFace());
        // Same as the top-sales button but sorted by recent.
        mNewestProductsListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.startActivity(
                        ShopActivity.newIntent(mActivity, mCategoryId, mCategoryName, mCategorySlug, null, "recent", "desc"));
            }
        });


        // The bar stays visible until both product requests have loaded.
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.VISIBLE);


        // Both requests run concurrently; their callbacks may finish in either order, which the
        // loaded flags handle.
        setupPinnedMessage();
        getTopSalesProducts();
        getNewestProducts();

    }

    @Override
    public void onResume() {
        // Refreshes the cart icon on return, for example after CartActivity changed the cart.
        super.onResume();
        // Update the Shopping Cart icon
        updateToolbarCartIcon();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_product, menu);
        // The menu is kept on the activity before the icon refresh so the refresh can reach the
        // inflated items; the earlier call in onCreate runs before this menu exists.
        mMenu = menu;
        updateToolbarCartIcon();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;
        switch (item.getItemId()) {
            // The cart item opens CartActivity; every other item, including home-as-up, goes to
            // the superclass.
            case R.id.shopping_cart:
                startActivity(new Intent(this, CartActivity.class));
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }


    /**
     * Binds mSubCategories directly; the list is filled once in onCreate before this adapter is
     * set, so no change notification is needed.
     */
    class SubCategoriesAdapter extends RecyclerView.Adapter<SubCategoriesAdapter.SubCategoryViewHolder> {

        class SubCategoryViewHolder extends RecyclerView.ViewHolder {

            View mCategoryBtn;
            ImageView mImage;
            TextView mTitle;
            View mSeparator;

            SubCategoryViewHolder(View v) {
                super(v);
                mCategoryBtn = v.findViewById(R.id.categoryBtn);
                mImage = (ImageView) v.findViewById(R.id.image);
                mTitle = (TextView) v.findViewById(R.id.title);
                mSeparator = v.findViewById(R.id.separator);
            }
        }

        @Override
        public int getItemCount() {
            return mSubCategories.size();
        }

        @Override
        public void onBindViewHolder(final SubCategoriesAdapter.SubCategoryViewHolder vh, int i) {
            final Category category = mSubCategories.get(i);

            // The image is hidden first so a recycled holder never keeps a previous category's
            // picture when this one has no URL.
            vh.mImage.setVisibility(View.GONE);
            if (category.getImage() != null && category.getImage().length() > 0) {
                Log.d("CCA", "Category Image URL: " + category.getImage());
                // Uri.encode escapes every character not in ALLOWED_URI_CHARS, so a URL with
                // spaces or non-ASCII path parts still loads.
                Picasso.with(mActivity)
                        .load(Uri.encode(category.getImage(), AppContainer.ALLOWED_URI_CHARS))
                        .into(vh.mImage);
                vh.mImage.setVisibility(View.VISIBLE);
            } else {
                vh.mImage.setVisibility(View.GONE);
            }
            vh.mTitle.setText(category.getName());

            vh.mCategoryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // These logs read the adapter position, while the click itself uses the
                    // category captured at bind time.
                    Log.d("CCA", " I: " + vh.getAdapterPosition());
                    Log.d("CCA", " CAT ID: " + mSubCategories.get(vh.getAdapterPosition()).getId());

                    // Scans all categories for one whose parent is this category's id, so only
                    // categories with children open another level of this screen; leaves go
                    // straight to the shop list sorted by recent.
                    boolean categoryHasChild = false;
                    for (Category _category : mAllCategories) {
                        if (_category.getParent() == category.getId()) {
                            categoryHasChild = true;
                            break;
                        }
                    }
                    if (categoryHasChild) {
                        startActivity(Categories2Activity.newIntent(mActivity, category.getId(), category.getSlug(), category.getName()));
                    } else {
                        startActivity(
                                ShopActivity.newIntent(mActivity, category.getId(), category.getName(), category.getSlug(), null, "recent", "desc"));
                    }
                }
            });
        }

        @Override
        public SubCategoriesAdapter.SubCategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Inflates with the parent for layout params but without attaching, as RecyclerView
            // attaches the view itself.
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.sub_categories_list_item, viewGroup, false);
            return new SubCategoryViewHolder(v);
        }
    }


    /**
     * Shows the retry snackbar. Retry re-requests only the lists whose request failed, so a list
     * that loaded or is still loading is not fetched twice. A second failure's snackbar takes the
     * place of the first, and its retry serves both.
     */
    private void onNetworkError() {
        // The listener reads the failed flags at click time, not when the snackbar is shown, so
        // one click covers every list that has failed by then.
        RetrySnackbar.show(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mTopSaleProductsFailed) {
                    mTopSaleProductsFailed = false;
                    getTopSalesProducts();
                }

                if (mNewestProductsFailed) {
                    mNewestProductsFailed = false;
                    getNewestProducts();
                }
            }
        });
    }

    /**
     * Requests up to 15 products sorted by sales, descending, and fills the top-sales row.
     */
    private void getTopSalesProducts() {

        // Parameters
        // ?sortby=bestseller&order=desc&count=15

        HttpUrl.Builder urlBuilder = HttpUrlBuilder.getSyvetorUrlBuilder()
                .addPathSegment("products")
                .addQueryParameter("sortby", "bestseller")
                .addQueryParameter("order", "desc")
                .addQueryParameter("count", String.valueOf(15));

        // Ids of 0 or below send no category filter, so the request covers all products.
        if (mCategoryId > 0) {
            urlBuilder.addQueryParameter("category_id", String.valueOf(mCategoryId));
        }

        HttpUrl url = urlBuilder.build();
        Request request = new Request.Builder()
                .url(url)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();

        // enqueue runs the call on OkHttp's own thread; both callbacks below therefore run off the
        // UI thread.
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // mTopSaleProductsLoaded stays false, so the progress bar stays, and the retry
                // snackbar requests the list again.
                Log.e(TAG, e.toString(), e);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTopSaleProductsFailed = true;
                        onNetworkError();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so it is kept as a string for both logging and
                // parsing.
                String responseBodyString = response.body().string();
                Log.d(TAG, "responseBodyString: " + responseBodyString);
                // The substring keeps the text from the first opening brace to the last closing
                // brace, dropping anything around the JSON object; for body "x{...}y" it parses
                // "{...}". A body with no brace makes indexOf return -1, which throws
                // StringIndexOutOfBoundsException, caught below.
                try {
                    // Get the JSON response body
                    JSONObject bodyJsonObj = new JSONObject(
                            responseBodyString.substring(
                                    responseBodyString.indexOf("{"), responseBodyString.lastIndexOf("}") + 1));
                    JSONArray productsJsonArray = bodyJsonObj.getJSONArray("products");
                    final List<Product> products = new ArrayList<>();
                    for (int i = 0; i < productsJsonArray.length(); i++) {
                        JSONObject productJsonObject = productsJsonArray.getJSONObject(i);
                        // Each array element is turned back into text and mapped to a Product, so
                        // a field the mapper rejects throws IOException and fails the whole list.
                        Product product = mObjectMapper.readValue(productJsonObject.toString(), Product.class);
                        // Products are collected on the OkHttp callback thread; they join the
                        // adapter's list after the loop, on the UI thread, where it is told.
                        products.add(product);
                    }
                    // Adapter lists and views may only be touched on the UI thread, hence the
                    // hand-off.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Show the loaded products
                            mTopSaleProducts.addAll(products);
                            mTopSaleProductsCardAdapter.notifyDataSetChanged();

                            // Both callbacks set their flag and check the other's on the UI
                            // thread, so only the second to finish hides the progress bar and
                            // shows the sections. A failed or unparsable request never sets its
                            // flag, so the bar stays and neither section appears until the retry
                            // snackbar's request loads it.
                            mTopSaleProductsLoaded = true;
                            // Example: if newest loads first, it only sets its flag; when top
                            // sales then arrives, this branch hides the bar and shows each row
                            // that got at least one product.
                            if (mNewestProductsLoaded) {
                                mProgressBar.setVisibility(View.GONE);
                                if (mNewestProducts.size() > 0) {
                                    mNewestProductsContainer.setVisibility(View.VISIBLE);
                                }
                                if (mTopSaleProducts.size() > 0) {
                                    mTopSalesProductsContainer.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
                } catch (JSONException | StringIndexOutOfBoundsException | IOException e) {
                    // No product is added, the UI update is skipped, the loaded flag stays false,
                    // and the answer fails as a failed request does.
                    onFailure(call, new IOException(e));
                }
            }
        });
    }

    /**
     * Requests up to 15 products sorted by date, descending, and fills the newest row; it mirrors
     * getTopSalesProducts with the roles of the two flags swapped.
     */
    private void getNewestProducts() {

        // Parameters
        // ?sortby=recent&order=desc&count=15

        HttpUrl.Builder urlBuilder = HttpUrlBuilder.getSyvetorUrlBuilder()
                .addPathSegment("products")
                .addQueryParameter("sortby", "recent")
                .addQueryParameter("order", "desc")
                .addQueryParameter("count", String.valueOf(15));

        if (mCategoryId > 0) {
            urlBuilder.addQueryParameter("category_id", String.valueOf(mCategoryId));
        }

        HttpUrl url = urlBuilder.build();
        Request request = new Request.Builder()
                .url(url)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();

        // Runs on OkHttp's thread, like the top-sales call.
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Same failure path as top sales: the flag is set on the UI thread and the shared
                // retry snackbar shows.
                Log.e(TAG, e.toString(), e);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mNewestProductsFailed = true;
                        onNetworkError();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBodyString = response.body().string();
                Log.d(TAG, "responseBodyString: " + responseBodyString);
                // Same brace trimming as in getTopSalesProducts; a body without braces throws and
                // is caught below.
                try {
                    // Get the JSON response body
                    JSONObject bodyJsonObj = new JSONObject(
                            responseBodyString.substring(
                                    responseBodyString.indexOf("{"), responseBodyString.lastIndexOf("}") + 1));
                    JSONArray productsJsonArray = bodyJsonObj.getJSONArray("products");
                    final List<Product> products = new ArrayList<>();
                    for (int i = 0; i < productsJsonArray.length(); i++) {
                        JSONObject productJsonObject = productsJsonArray.getJSONObject(i);
                        Product product = mObjectMapper.readValue(productJsonObject.toString(), Product.class);
                        products.add(product);
                    }
                    // The list change and adapter notify happen together on the UI thread, so the
                    // adapter never sees a count it was not told about.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Show the loaded products
                            mNewestProducts.addAll(products);
                            mNewestProductsCardAdapter.notifyDataSetChanged();

                            // Whichever of the two loads sets its flag second finds the other's
                            // flag already true and finishes the page.
                            mNewestProductsLoaded = true;
                            if (mTopSaleProductsLoaded) {
                                mProgressBar.setVisibility(View.GONE);
                                if (mNewestProducts.size() > 0) {
                                    mNewestProductsContainer.setVisibility(View.VISIBLE);
                                }
                                if (mTopSaleProducts.size() > 0) {
                                    mTopSalesProductsContainer.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
                } catch (JSONException | StringIndexOutOfBoundsException | IOException e) {
                    // Parsing errors reuse the failure path, so the row shows nothing, the flag
                    // stays false and the retry snackbar appears.
                    onFailure(call, new IOException(e));
                }
            }
        });
    }
}
