/*
 * Shows the logged-in customer's past orders in a list that loads one page at a time from the
 * customer's orders endpoint as the user scrolls. onCreate builds the adapter over mItems and
 * requests the first page. The endless scroll listener asks for more pages only while mCurrentPage
 * is below mTotalPages, and each successful response reads mTotalPages from a response header.
 * getOrders, pageNotLoaded and removeProgressRow share mItems, mCurrentPage and mLoading: a page
 * number is taken before each request and given back if the request fails, and a spinner row sits
 * at the end of the list while a page is in flight. onResume sends a user who is not logged in to
 * LoginRegisterActivity and closes this screen.
 */
package com.syvetor.store.wooangoshtarkade.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.syvetor.store.wooangoshtarkade.EndlessRecyclerViewScrollListener;
import com.syvetor.store.wooangoshtarkade.R;
import com.syvetor.store.wooangoshtarkade.adapter.OrdersAdapter;
import com.syvetor.store.wooangoshtarkade.model.Order;
import com.syvetor.store.wooangoshtarkade.model.OrdersAdapterItem;
import com.syvetor.store.wooangoshtarkade.utils.HttpUrlBuilder;
import com.syvetor.store.wooangoshtarkade.utils.RetrySnackbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrdersHistoryActivity extends DrawerActivity {

    public static final String TAG = OrdersHistoryActivity.class.getSimpleName();

    RecyclerView mOrdersRecyclerView;
    OrdersAdapter mOrdersAdapter;
    List<OrdersAdapterItem> mItems;
    /**
     * mCurrentPage is the last page number requested, so starting at 0 makes the first request ask
     * for page 1. mTotalPages stays 0 until a response arrives, and mLoading is true while a
     * request is in flight.
     */
    int mCurrentPage = 0;
    int mTotalPages = 0;
    boolean mLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders_history);

        initToolbar();
        setupDrawer();
        setDrawerItemChecked(4);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("\u062a\u0627\u0631\u06cc\u062e\u0686\u0647 \u062e\u0631\u06cc\u062f");
            actionBar.setDisplayShowTitleEnabled(false);
        }

        mItems = new ArrayList<>();
        mOrdersAdapter = new OrdersAdapter(this, this, mItems);
        // The adapter already exists here, so the spinner row that getOrders inserts is in mItems
        // and appears once the adapter is attached below.
        getOrders();

        mOrdersRecyclerView = (RecyclerView) findViewById(R.id.orders_recycler_view);
        if (mOrdersRecyclerView != null) {
            mOrdersRecyclerView.setAdapter(mOrdersAdapter);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            mOrdersRecyclerView.setLayoutManager(layoutManager);
            mOrdersRecyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    // The listener's page argument is ignored, and the activity's own counter
                    // decides the page. For example, if the header reports 3 pages after page 1
                    // loads, scrolling loads pages 2 and 3 and then stops, because 3 < 3 is false.
                    if (mCurrentPage < mTotalPages)
                        getOrders();
                }
            });
        }
    }

    @Override
    public int getActiveDrawerPosition() {
        // This is the same drawer position that onCreate passes to setDrawerItemChecked.
        return 4;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_order_histories, menu);
        mMenu = menu;
        updateToolbarCartIcon();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The login check runs on every resume, not only on creation.
        if (!mUserSession.userIsLoggedIn()) {
            Intent intent = new Intent(this, LoginRegisterActivity.class);
            startActivity(intent);
            finish();
        } else {
            updateToolbarCartIcon();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.shopping_cart:
                startActivity(new Intent(this, CartActivity.class));
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void getOrders() {
        // A call made while a page is loading does nothing, so repeated scroll events cannot skip
        // page numbers or stack spinner rows.
        if (!mLoading) {
            mLoading = true;
            mCurrentPage++;

            // The spinner row is appended before the request goes out. The response handler, or
            // pageNotLoaded when the page fails, removes it only if it is still the last item.
            OrdersAdapterItem progressItem = new OrdersAdapterItem(OrdersAdapterItem.Type.PROGRESS);
            mItems.add(progressItem);
            mOrdersAdapter.notifyItemInserted(mItems.size()-1);

            int userId = mUserSession.getUserId();
            // For user 7 and page 2, the path customers/7/orders with page=2 is added to the base
            // URL from HttpUrlBuilder.
            HttpUrl url = HttpUrlBuilder.getSyvetorUrlBuilder().addPathSegments("customers/" + userId + "/orders")
                    .addQueryParameter("page", String.valueOf(mCurrentPage))
                    .build();

            Request request = new Request.Builder().url(url.toString())
                    .header("Content-Type", "application/json; charset=utf-8").build();
            mOkHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    pageNotLoaded();
                    // mLoading is cleared here, so when the user taps retry on the snackbar,
                    // getOrders is not blocked.
                    mLoading = false;
                }

                @Override
                public void onResponse(final Call call, final Response response) throws IOException {
                    // The flag is cleared before parsing, so every outcome of this response allows
                    // a new request.
                    mLoading = false;
                    final int statusCode = response.code();
                    final String body = response.body().string();
                    Log.d(TAG, "Code: " + statusCode + ", Body: " + body);
                    if (response.isSuccessful()) {
                        try {
                            // Only the text from the first '{' to the last '}' is parsed, which
                            // drops anything around the JSON object. A body with no braces makes
                            // substring throw StringIndexOutOfBoundsException, which the catch
                            // below handles.
                            JSONObject json = new JSONObject(body.substring(body.indexOf("{"), body.lastIndexOf("}") + 1));
                            final JSONArray ordersJsonArray = json.getJSONArray("orders");
                            // If the header is absent, "1" is used, so only one page is assumed.
                            mTotalPages = Integer.parseInt(response.header("X-WC-TotalPages", "1"));

                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Delete spinner
                                    removeProgressRow();

                                    // The size is read after the spinner is removed, so the
                                    // inserted range starts where the spinner was.
                                    int previousItemsSize = mItems.size();
                                    int addedItemsSize = 0;

                                    for(int i = 0 ; i < ordersJsonArray.length() ; i++) {
                                        try {
                                            // Each order is mapped on its own. One that fails is
                                            // logged and skipped, and addedItemsSize counts only
                                            // the orders added. For example, 10 entries with one
                                            // bad entry notify a range of 9.
                                            Order order = mObjectMapper.readValue(ordersJsonArray.getString(i), Order.class);
                                            Log.d(TAG, "Order: " + order);
                                            mItems.add(new OrdersAdapterItem(order));
                                            addedItemsSize++;
                                        } catch (JSONException | IOException e) {
                                            Log.e(TAG, e.getMessage(), e);
                                        }
                                    }

                                    mOrdersAdapter.notifyItemRangeInserted(previousItemsSize, addedItemsSize);
                                }
                            });
                        } catch (JSONException | StringIndexOutOfBoundsException e) {
                            Log.e(TAG, e.getMessage(), e);
                            // A malformed successful body is treated like a failed page, which
                            // steps the counter back and offers a retry.
                            pageNotLoaded();
                        }
                    } else {
                        pageNotLoaded();
                    }
                }
            });

        }
    }

    /**
     * A page that did not load: the counter steps back to the page before it, its spinner row
     * goes, and the connection-error snackbar asks for it again.
     */
    private void pageNotLoaded() {
        // Stepping back makes the retry request the same page number again, because getOrders
        // increments the counter before building the URL.
        mCurrentPage--;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeProgressRow();
            }
        });
        RetrySnackbar.show(mActivity, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getOrders();
            }
        });
    }

    /** Removes the spinner row if it is still the last item. Runs on the UI thread. */
    private void removeProgressRow() {
        // The size check keeps an empty list from throwing. The type check keeps an order row from
        // being removed when the spinner is already gone.
        if (mItems.size() > 0 && mItems.get(mItems.size()-1).getType() == OrdersAdapterItem.Type.PROGRESS) {
            int position = mItems.size()-1;
            mItems.remove(position);
            mOrdersAdapter.notifyItemRemoved(position);
        }
    }
}
