/*
 * Lists the products that can be bought to top up wallet credit. onCreate prepares the toolbar,
 * shows a spinner with the list hidden, and calls getProducts. getProducts fetches
 * increase_wallet_credit, extracts the JSON array from the body and maps each element into
 * mProducts, which the inner adapter reads. On success the spinner is swapped for the list on the
 * UI thread; any failure shows a retry snackbar that calls getProducts again. Tapping a product's
 * button replaces the whole shopping cart with one line item for that product, syncs the cart to
 * the cache and opens CartActivity.
 */
package com.syvetor.store.wooangoshtarkade.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvetor.store.wooangoshtarkade.R;
import com.syvetor.store.wooangoshtarkade.model.CartLineItem;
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

public class IncreaseWalletCreditActivity extends CustomActivity {
    public static final String TAG = IncreaseWalletCreditActivity.class.getSimpleName();

    private Toolbar mToolbar;
    private ProgressBar mProgressBar;
    private RecyclerView mProductsRecyclerView;
    ProductsAdapter mProductsAdapter;
    /**
     * The cart's line items, fetched once in onCreate. getLineItemIndexInCart searches this list.
     */
    List<CartLineItem> mLineItems;

    /**
     * Filled on OkHttp's worker thread by getProducts and read by ProductsAdapter. It starts
     * empty, so the list shows no rows until a load succeeds.
     */
    List<Product> mProducts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_increase_wallet_credit);

        // Must exist before the adapter is attached, because getItemCount reads its size.
        mProducts = new ArrayList<>();
        mLineItems = mAppContainer.getShoppingCart().getLineItems();

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("افزایش اعتبار");
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_forward_white_24dp);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Also called from onResume and onCreateOptionsMenu, so the cart icon is refreshed after
        // returning from other screens and once mMenu has been set.
        updateToolbarCartIcon();

        mProgressBar = (ProgressBar) findViewById(R.id.loading_data_progress_bar);
        if (mProgressBar != null) {
            ProgressBarHelper.applyMainColorToProgressBar(this, mProgressBar);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        mProductsRecyclerView = (RecyclerView) findViewById(R.id.products_recycler_view);

        mProductsAdapter = new ProductsAdapter();
        mProductsRecyclerView.setAdapter(mProductsAdapter);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mProductsRecyclerView.setLayoutManager(linearLayoutManager);

        // The list stays hidden until the first successful load swaps it in for the spinner.
        mProductsRecyclerView.setVisibility(View.GONE);

        getProducts();

        // A caller can pass a "snack_message" extra to show a short message on arrival.
        if (getIntent().hasExtra("snack_message")) {
            String snackMessage = getIntent().getStringExtra("snack_message");
            Snackbar.make(findViewById(R.id.root), snackMessage, Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateToolbarCartIcon();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_product, menu);
        // mMenu is stored before updateToolbarCartIcon, which runs just below and needs the
        // inflated menu.
        mMenu = menu;
        updateToolbarCartIcon();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The cart icon opens CartActivity. All other items, such as the up arrow, are left to
            // the superclass.
            case R.id.shopping_cart:
                Intent intent = new Intent(this, CartActivity.class);
                startActivity(intent);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Asynchronous request to increase_wallet_credit. It does not block; its results reach the
     * views only through runOnUiThread or productsNotLoaded.
     */
    private void getProducts() {
        HttpUrl url = HttpUrlBuilder.getSyvetorUrlBuilder()
        .addPathSegments("increase_wallet_credit")
        .build();
        final Request request = new Request.Builder()
                .url(url)
                .build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, e.getMessage(), e);
                productsNotLoaded();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int code = response.code();
                // Stored once, because the body stream can be consumed only a single time.
                String body = response.body().string();
                Log.d(TAG, "Code: " + code + ", Body: " + body);
                if (response.isSuccessful()) {
                    try {
                        // Create a jsonArray from result
                        JSONArray bodyJsonArray = new JSONArray(body.substring(body.indexOf("["), body.lastIndexOf("]") + 1));
                        for (int i = 0; i < bodyJsonArray.length(); i++) {
                            Product product = mObjectMapper.readValue(bodyJsonArray.getJSONObject(i).toString(), Product.class);
                            mProducts.add(product);
                        }
                        // View changes must run on the main thread; this callback runs on OkHttp's
                        // thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressBar.setVisibility(View.GONE);
                                mProductsRecyclerView.setVisibility(View.VISIBLE);
                                mProductsAdapter.notifyDataSetChanged();
                            }
                        });
                    } catch (JSONException | StringIndexOutOfBoundsException | IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                        productsNotLoaded();
                    }
                } else {
                    productsNotLoaded();
                }
            }
        });
    }

    /** Shows the connection-error snackbar, whose retry asks for the products again. */
    private void productsNotLoaded() {
        RetrySnackbar.show(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getProducts();
            }
        });
    }

    /**
     * Linear search by product id that returns the first matching index, or -1. For example, cart
     * product ids [5, 9] with a product of id 9 give 1; id 7 gives -1.
     */
    public int getLineItemIndexInCart(Product product) {
        int lineItemIndex = -1;
        for (int i = 0; i < mLineItems.size(); i++) {
            if (mLineItems.get(i).getProductId() == product.getId()) {
                lineItemIndex = i;
                break;
            }
        }
        return lineItemIndex;
    }

    /**
     * Adapter over mProducts, with one row per product showing its title, price and a buy button.
     */
    public class ProductsAdapter extends RecyclerView.Adapter<ProductsAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {
            protected TextView mTitle;
            protected TextView mRegularPrice;
            protected TextView mPrice;
            protected View mSeparator;
            protected View mBtn;

            public ViewHolder(View v) {
                super(v);
                mTitle = (TextView) v.findViewById(R.id.title);
                mRegularPrice = (TextView) v.findViewById(R.id.regular_price);
                mPrice = (TextView) v.findViewById(R.id.price);
                mSeparator = v.findViewById(R.id.separator);
                mBtn = v.findViewById(R.id.btn);

                // The strike-through is set once per holder. Paint flags stay on the view when it
                // is recycled, so they need not be set again in onBindViewHolder.
                mRegularPrice.setPaintFlags(mRegularPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }

        @Override
        public ProductsAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View newView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.wallet_products_list_item, viewGroup, false);

            return new ViewHolder(newView);
        }

        @Override
        public void onBindViewHolder(ViewHolder vh, int i) {
            // Declared final so the click listener below can capture this row's product.
            final Product product = mProducts.get(i);

            vh.mTitle.setText(product.getTitle());

            // Recycled holders keep their previous state, so each bind sets the regular price's
            // visibility explicitly. It is shown only for products on sale.
            vh.mRegularPrice.setVisibility(View.GONE);
            vh.mPrice.setText(product.getPriceText());
            if (product.isOnSale()) {
                vh.mRegularPrice.setVisibility(View.VISIBLE);
                vh.mRegularPrice.setText(product.getRegularPriceText());
            } else {
                vh.mRegularPrice.setVisibility(View.GONE);
            }

            // Only the last row hides its separator. With three products, rows 0 and 1 show it and
            // row 2 does not.
            if (i == mProducts.size() - 1) {
                vh.mSeparator.setVisibility(View.GONE);
            } else {
                vh.mSeparator.setVisibility(View.VISIBLE);
            }

            vh.mBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Existing line items are cleared, so after the click the cart holds only this
                    // product.
                    if (mAppContainer.getShoppingCart().getLineItems() != null) {
                        mAppContainer.getShoppingCart().getLineItems().clear();
                    }
                    // The shipping rate and payment method are reset, so the cart screen starts
                    // without choices left from the previous cart contents.
                    mAppContainer.getShoppingCart().setSelectedShippingRate(null);
                    mAppContainer.getShoppingCart().setSelectedPaymentMethod(null);
                    CartLineItem lineItem = new CartLineItem();
                    // The line item always has quantity 1 and a fixed variation id of 0.
                    lineItem.setQuantity(1);
                    lineItem.setProductId(product.getId());
                    lineItem.setVariationId(0);
                    mAppContainer.getShoppingCart().getLineItems().add(lineItem);
                    Log.d(TAG, "lineItems: " + mAppContainer.getShoppingCart().getLineItems());
                    // The changed cart is synced to the cache before the icon is refreshed and
                    // CartActivity opens.
                    mAppContainer.syncShoppingCartWithCache();
                    updateToolbarCartIcon();
                    Intent intent = new Intent(mActivity, CartActivity.class);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mProducts.size();
        }
    }
}
