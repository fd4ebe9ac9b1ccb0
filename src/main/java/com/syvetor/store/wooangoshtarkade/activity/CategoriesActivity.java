/*
 * Shows one category page: a two-column grid of the categories whose parent is the id from the
 * launching Intent, then two horizontal product rows, newest and best sellers, each fetched by its
 * own asynchronous OkHttp request. onCreate wires each view and adapter to a list the activity
 * owns, then fires both requests. Each callback parses the products array on the OkHttp thread and
 * hands the result to the UI thread. The two loaded flags let whichever callback finishes second
 * hide the progress bar and reveal the non-empty rows, and a failed or unparsable answer shows a
 * retry snackbar that recreates the activity.
 */
package com.syvetor.store.wooangoshtarkade.activity;

import android.animation.ArgbEvaluator;
import android.animation.TypeEvaluator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvetor.store.wooangoshtarkade.R;
import com.syvetor.store.wooangoshtarkade.adapter.CategoryCardAdapter;
import com.syvetor.store.wooangoshtarkade.adapter.HorizontalProductsCardAdapter;
import com.syvetor.store.wooangoshtarkade.model.Category;
import com.syvetor.store.wooangoshtarkade.model.Product;
import com.syvetor.store.wooangoshtarkade.utils.HttpUrlBuilder;
import com.syvetor.store.wooangoshtarkade.utils.ProgressBarHelper;
import com.syvetor.store.wooangoshtarkade.utils.RetrySnackbar;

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

public class CategoriesActivity extends CustomActivity {

    public static final String TAG = "CategoriesActivity";
    /**
     * Extra keys written by newIntent and read back in onCreate; both sides must use these same
     * constants.
     */
    public static final String EXTRA_CATEGORY_ID = "com.syvetor.category_id";
    public static final String EXTRA_CATEGORY_SLUG = "com.syvetor.category_slug";
    public static final String EXTRA_CATEGORY_NAME = "com.syvetor.category_name";
    private static final TypeEvaluator ARGB_EVALUATOR = new ArgbEvaluator();
    View mNewestProductsContainerView;
    View mTopSalesProductsContainerView;
    ProgressBar mProgressBar;
    CategoryCardAdapter mTopCategoryCardAdapter;
    RecyclerView mCategoriesRecyclerView;
    /**
     * Each flag is set on the UI thread by its product callback after its list is filled; the
     * progress bar hides only once both are true.
     */
    boolean mNewestProductsLoaded = false;
    boolean mTopSaleProductsLoaded = false;
    List<Product> mTopSaleProducts;
    HorizontalProductsCardAdapter mTopSaleProductsCardAdapter;
    RecyclerView mTopSalesProductsRecyclerView;
    List<Product> mNewestProducts;
    HorizontalProductsCardAdapter mNewestProductsCardAdapter;
    RecyclerView mNewestProductsRecyclerView;
    TextView mTitleTextView;
    List<Category> mSubCategories;
    int mCategoryId;
    String mCategorySlug;
    String mCategoryName;
    public Toolbar mToolbar;

    /**
     * Builds the Intent this activity expects; onCreate reads the three extras back.
     */
    public static Intent newIntent(Context packageContext, int categoryId, String categorySlug, String categoryName) {
        Intent intent = new Intent(packageContext, CategoriesActivity.class);
        intent.putExtra(EXTRA_CATEGORY_ID, categoryId);
        intent.putExtra(EXTRA_CATEGORY_SLUG, categorySlug);
        intent.putExtra(EXTRA_CATEGORY_NAME, categoryName);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categories);
        Intent intent = getIntent();
        // A missing id falls back to 0, and the missing strings to null; with id 0 the grid shows
        // categories whose parent is 0 and neither product request carries a category filter.
        mCategoryId = intent.getIntExtra(EXTRA_CATEGORY_ID, 0);
        mCategorySlug = intent.getStringExtra(EXTRA_CATEGORY_SLUG);
        mCategoryName = intent.getStringExtra(EXTRA_CATEGORY_NAME);

        Log.d(TAG, "mCategoryId: " + mCategoryId);
        Log.d(TAG, "mCategorySlug: " + mCategorySlug);
        Log.d(TAG, "mCategoryName: " + mCategoryName);

        mSubCategories = new ArrayList<>();

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(mCategoryName);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_forward_white_24dp);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The action bar's own title is hidden; the name shows in mTitleTextView instead,
            // which keeps its layout text when the name is null.
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // set title
        mTitleTextView = (TextView) findViewById(R.id.titleTextView);
        if (mCategoryName != null) {
            mTitleTextView.setText(mCategoryName);
        }


        updateToolbarCartIcon();

        // categories list
        final List<Category> allCategories = mAppContainer.getCategories();

        mCategoriesRecyclerView = (RecyclerView) findViewById(R.id.categories_recycler_view);
        if (mCategoriesRecyclerView != null) {
            mCategoriesRecyclerView.setHasFixedSize(true);
        }
        // Two columns; auto-measure lets the grid size itself to its content, and nested scrolling
        // is turned off below.
        GridLayoutManager categoriesLayoutManager = new GridLayoutManager(this, 2);
        categoriesLayoutManager.setAutoMeasureEnabled(true);
        mCategoriesRecyclerView.setLayoutManager(categoriesLayoutManager);
        // The adapter is given mSubCategories while it is still empty; the loop below fills that
        // same list and notifyDataSetChanged then redraws, so the field must not be swapped for a
        // new list.
        mTopCategoryCardAdapter = new CategoryCardAdapter(this, this, mSubCategories, allCategories);
        mCategoriesRecyclerView.setAdapter(mTopCategoryCardAdapter);
        mCategoriesRecyclerView.setNestedScrollingEnabled(false);

        // Exact parent match: for id 0 this picks the top-level categories, and a category with no
        // children leaves the grid empty.
        for (Category category : allCategories) {
            if (category.getParent() == mCategoryId) {
                mSubCategories.add(category);
            }
        }
        Log.d(TAG, "mSubCategories: " + mSubCategories);
        mTopCategoryCardAdapter.notifyDataSetChanged();

        // The adapters below keep these same list objects, so the callbacks add to them in place.
        mNewestProducts = new ArrayList<>();
        mTopSaleProducts = new ArrayList<>();

        mProgressBar = (ProgressBar) findViewById(R.id.loading_data_progress_bar);
        if (mProgressBar != null) {
            ProgressBarHelper.applyMainColorToProgressBar(this, mProgressBar);
        }

        // newest products container view
        mNewestProductsContainerView = findViewById(R.id.newest_products_container);

        // top sales products container view
        mTopSalesProductsContainerView = findViewById(R.id.top_sales_products_container);

        // newest products card adapter
        mNewestProductsRecyclerView = (RecyclerView) findViewById(R.id.newest_products_recycler_view);
        mNewestProductsCardAdapter = new HorizontalProductsCardAdapter(this, this, mNewestProducts);
        LinearLayoutManager newestProductsLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        newestProductsLayoutManager.setAutoMeasureEnabled(true);
        // The product adapters are created either way; they are only attached when the
        // RecyclerView exists in the layout.
        if (mNewestProductsRecyclerView != null) {
            mNewestProductsRecyclerView.setHasFixedSize(true);
            mNewestProductsRecyclerView.setLayoutManager(newestProductsLayoutManager);
            mNewestProductsRecyclerView.setAdapter(mNewestProductsCardAdapter);
        }

        // top sales products card adapter
        mTopSalesProductsRecyclerView = (RecyclerView) findViewById(R.id.top_sales_products_recycler_view);
        mTopSaleProductsCardAdapter = new HorizontalProductsCardAdapter(this, this, mTopSaleProducts);
        LinearLayoutManager topSaleProductsLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        topSaleProductsLayoutManager.setAutoMeasureEnabled(true);
        if (mTopSalesProductsRecyclerView != null) {
            mTopSalesProductsRecyclerView.setHasFixedSize(true);
            mTopSalesProductsRecyclerView.setLayoutManager(topSaleProductsLayoutManager);
            mTopSalesProductsRecyclerView.setAdapter(mTopSaleProductsCardAdapter);
        }

        // make url builder
        HttpUrl.Builder newestProductsUrlBuilder = HttpUrlBuilder.getSyvetorUrlBuilder()
                .addPathSegment("products")
                .addQueryParameter("sortby", "recent")
                .addQueryParameter("order", "desc")
                .addQueryParameter("count", String.valueOf(15));
        // category_id is sent only for a positive id: with id 0 the query is just
        // sortby=recent&order=desc&count=15, covering every category.
        if (mCategoryId > 0) {
            newestProductsUrlBuilder.addQueryParameter("category_id", String.valueOf(mCategoryId));
        }

        // build url
        HttpUrl newestProductsUrl = newestProductsUrlBuilder.build();
        Log.d(TAG, "newestProductsUrl: " + newestProductsUrl.toString());

        // make url builder
        HttpUrl.Builder topSaleProductsUrlBuilder = HttpUrlBuilder.getSyvetorUrlBuilder()
                .addPathSegment("products")
                .addQueryParameter("sortby", "bestseller")
                .addQueryParameter("order", "desc")
                .addQueryParameter("count", String.valueOf(15));
        // Same rule as the newest request; the two requests differ only in the sortby value.
        if (mCategoryId > 0) {
            topSaleProductsUrlBuilder.addQueryParameter("category_id", String.valueOf(mCategoryId));
        }

        // build url
        HttpUrl topSaleProductsUrl = topSaleProductsUrlBuilder.build();

        // get newest products request
        Request getNewestProductsRequest = new Request.Builder()
                .url(newestProductsUrl.toString())
                .header("Content-Type", "application/json; charset=utf-8")
                .build();

        // get top sale products request
        Request getTopSaleProductsRequest = new Request.Builder()
                .url(topSaleProductsUrl.toString())
                .header("Content-Type", "application/json; charset=utf-8")
                .build();

        // get newest products, Asynchronously
        mOkHttpClient.newCall(getNewestProductsRequest).enqueue(new Callback() {
            // Runs on an OkHttp thread, and is also called directly from onResponse's catch block
            // below.
            @Override
            public void onFailure(Call call, IOException e) {
                // mNewestProductsLoaded stays false, so the progress bar stays until the retry
                // snackbar loads the screen again.
                Log.e(TAG, e.toString(), e);
                onNetworkError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any body, whatever its HTTP status, goes through the parsing below; one with no
                // JSON object ends in the catch.
                String responseBodyString = response.body().string();

                Log.d(TAG, "responseBodyString: " + responseBodyString);

                try {
                    // Keeps only the text from the first '{' to the last '}': for ab{}c, indexOf
                    // gives 2 and lastIndexOf + 1 gives 4, leaving {}. With no '{' at all, indexOf
                    // is -1 and substring throws StringIndexOutOfBoundsException, caught below.
                    JSONObject responseBodyJsonObject = new JSONObject(responseBodyString.substring(responseBodyString.indexOf("{"), responseBodyString.lastIndexOf("}") + 1));
                    // A missing "products" key throws JSONException; nothing is added, the loaded
                    // flag is not set, and the answer fails as a failed request does.
                    JSONArray productsJsonArray = responseBodyJsonObject.getJSONArray("products");
                    final List<Product> products = new ArrayList<>();
                    for (int i = 0; i < productsJsonArray.length(); i++) {
                        JSONObject productJsonObject = productsJsonArray.getJSONObject(i);
                        // Each entry is turned back into text and mapped to Product by the
                        // inherited mObjectMapper; if readValue throws, the products parsed so far
                        // are dropped, since only the UI-thread step adds them to the shown list.
                        Product product = mObjectMapper.readValue(productJsonObject.toString(), Product.class);
                        products.add(product);
                    }
                    // onResponse runs on an OkHttp background thread; list, adapter and view
                    // changes must happen on the UI thread.
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            // Appends, so after a recreate the list starts empty again and does
                            // not double up.
                            mNewestProducts.addAll(products);
                            mNewestProductsCardAdapter.notifyDataSetChanged();

                            mNewestProductsLoaded = true;
                            // Whichever callback runs second sees the other flag set: if the
                            // newest products arrive first, this branch is skipped and the
                            // top-sale callback later hides the bar. Both runnables run on the UI
                            // thread, so the two flags are never updated at once.
                            if (mTopSaleProductsLoaded) {
                                mProgressBar.setVisibility(View.GONE);
                                // A row stays hidden when its list is empty, e.g. a category with
                                // no products shows neither row once loading ends.
                                if (mNewestProducts.size() > 0) {
                                    mNewestProductsContainerView.setVisibility(View.VISIBLE);
                                }
                                if (mTopSaleProducts.size() > 0) {
                                    mTopSalesProductsContainerView.setVisibility(View.VISIBLE);
                                }
                            }

                        }
                    });
                } catch (JSONException | StringIndexOutOfBoundsException | IOException e) {
                    // Parse errors are wrapped as IOException and sent down the failure path, so
                    // the user sees the same retry snackbar as for a network error.
                    onFailure(call, new IOException(e));
                }

            }
        });

        // get top sale products, Asynchronously
        mOkHttpClient.newCall(getTopSaleProductsRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // mTopSaleProductsLoaded stays false, so the progress bar stays until the retry
                // snackbar loads the screen again.
                Log.e(TAG, e.toString(), e);
                onNetworkError();
            }

            // Same steps as the newest-products callback, with the roles of the two lists,
            // adapters and flags swapped.
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBodyString = response.body().string();

                Log.d(TAG, "responseBodyString: " + responseBodyString);

                try {
                    JSONObject responseBodyJsonObject = new JSONObject(responseBodyString.substring(responseBodyString.indexOf("{"), responseBodyString.lastIndexOf("}") + 1));
                    JSONArray productsJsonArray = responseBodyJsonObject.getJSONArray("products");
                    final List<Product> products = new ArrayList<>();
                    for (int i = 0; i < productsJsonArray.length(); i++) {
                        JSONObject productJsonObject = productsJsonArray.getJSONObject(i);
                        Product product = mObjectMapper.readValue(productJsonObject.toString(), Product.class);
                        products.add(product);
                    }
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            mTopSaleProducts.addAll(products);
                            mTopSaleProductsCardAdapter.notifyDataSetChanged();

                            // Set only here, after parsing succeeds; on any error it stays false
                            // and the progress bar stays.
                            mTopSaleProductsLoaded = true;
                            if (mNewestProductsLoaded) {
                                mProgressBar.setVisibility(View.GONE);
                                if (mNewestProducts.size() > 0) {
                                    mNewestProductsContainerView.setVisibility(View.VISIBLE);
                                }
                                if (mTopSaleProducts.size() > 0) {
                                    mTopSalesProductsContainerView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
                } catch (JSONException | StringIndexOutOfBoundsException | IOException e) {
                    onFailure(call, new IOException(e));
                }
            }
        });

        setupPinnedMessage();

    }

    /**
     * Shows the retry snackbar. Retry loads the screen again, with both product lists, so a second
     * failure's snackbar, which takes the place of the first, serves both.
     */
    private void onNetworkError() {
        RetrySnackbar.show(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // recreate restarts the activity with the same Intent, so onCreate runs again,
                // builds empty lists and sends both requests anew.
                recreate();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, e.g. when coming back from CartActivity, so the cart icon is
        // updated again.
        updateToolbarCartIcon();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_product, menu);

        // The inflated menu is stored in the inherited field before updateToolbarCartIcon runs, so
        // that call can reach this menu.
        mMenu = menu;
        updateToolbarCartIcon();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selected;
        // Any item other than the cart, including the home-as-up arrow, is left to the superclass.
        switch (item.getItemId()) {
            // Start the shopping cart activity when it was selected from the menu
            case R.id.shopping_cart:
                Intent shoppingCartIntent = new Intent(this, CartActivity.class);
                startActivity(shoppingCartIntent);
                selected = true;
                break;
            default:
                selected = super.onOptionsItemSelected(item);
                break;
        }
        return selected;
    }

}
