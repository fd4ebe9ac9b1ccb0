/*
 * Shows one store order, fetched by its id, with its totals, status, coupons, shipping address and
 * line items, and offers a pay button when the order still needs payment. onCreate binds the
 * views, hides the content behind a progress view and calls getOrder, which fetches the order over
 * HTTP on a background thread. On success it parses the reply into mOrder and fills the views on
 * the UI thread. It also copies the line items into mOrderLineItems, which LineItemsAdapter reads
 * directly. Any failure calls orderNotLoaded, whose retry snackbar runs getOrder again. Each line
 * item can show its own list of download links through a nested DownloadLinksAdapter.
 */
package com.syvetor.store.wooangoshtarkade.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syvetor.store.wooangoshtarkade.AppContainer;
import com.syvetor.store.wooangoshtarkade.R;
import com.syvetor.store.wooangoshtarkade.model.CustomerAddress;
import com.syvetor.store.wooangoshtarkade.model.Order;
import com.syvetor.store.wooangoshtarkade.model.OrderCouponLine;
import com.syvetor.store.wooangoshtarkade.model.OrderDownloadFile;
import com.syvetor.store.wooangoshtarkade.model.OrderLineItem;
import com.syvetor.store.wooangoshtarkade.utils.HttpUrlBuilder;
import com.syvetor.store.wooangoshtarkade.utils.RetrySnackbar;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailActivity extends BaseActivity {
    private static final String TAG = OrderDetailActivity.class.getSimpleName();

    Toolbar mToolbar;
    RecyclerView mRecyclerViewLineItems;
    LineItemsAdapter mLineItemsAdapter;
    ActionBar mActionBar;
    /**
     * Formats every amount on this screen with English digits and grouping and no fraction digits,
     * so 12500.6 shows as "12,501".
     */
    NumberFormat mNumberFormat;
    View mProgressContainer;
    TextView mTextViewOrderStatus;
    TextView mTextViewOrderSubtotal;
    TextView mTextViewPaymentMethod;
    TextView mTextViewTotalShipping;
    TextView mTextViewTotal;
    TextView mTextViewShippingAddress;
    TextView mTextViewNote;
    TextView mTextViewTotalDiscount;
    TextView mTextViewShippingMethod;
    TextView mTextViewCoupons;
    View mContentFrame;
    View mShippingContainer;
    View mShippingAddressContainer;
    /**
     * Null until a reply parses; the pay button that reads it stays hidden until then.
     */
    Order mOrder;
    /**
     * Shared with LineItemsAdapter, which has no copy of its own; it is filled once, in the
     * success path of getOrder.
     */
    List<OrderLineItem> mOrderLineItems;
    /**
     * Read from the "order_id" extra; without that extra it is 0 and the request goes to orders/0.
     */
    int mOrderId;
    Button mPayBtn;

    /**
     * The "order_id" key must match the one onCreate reads back.
     */
    public static Intent newIntent(Context packageContext, int orderId) {
        Intent intent = new Intent(packageContext, OrderDetailActivity.class);
        intent.putExtra("order_id", orderId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        mNumberFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);
        mNumberFormat.setMaximumFractionDigits(0);

        mOrderId = getIntent().getIntExtra("order_id", 0);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mActionBar = getSupportActionBar();

        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            // This will be set later when we have order data.
            mActionBar.setTitle("جزئیات سفارش");

            // The action bar title text is hidden; the order number is shown through the pageTitle
            // view once the order loads.
            mActionBar.setDisplayShowTitleEnabled(false);

            mActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_forward_white_24dp);
        }
        mTextViewOrderStatus = (TextView) findViewById(R.id.text_view_order_status);
        mTextViewOrderSubtotal = (TextView) findViewById(R.id.text_view_order_subtotal);
        mTextViewPaymentMethod = (TextView) findViewById(R.id.text_view_payment_method);
        mTextViewTotalShipping = (TextView) findViewById(R.id.text_view_total_shipping);
        mTextViewTotal = (TextView) findViewById(R.id.text_view_total);
        mTextViewShippingAddress = (TextView) findViewById(R.id.text_view_shipping_address);
        mTextViewNote = (TextView) findViewById(R.id.text_view_note);
        mTextViewTotalDiscount = (TextView) findViewById(R.id.text_view_total_discount);
        mTextViewShippingMethod = (TextView) findViewById(R.id.text_view_shipping_method);
        mTextViewCoupons = (TextView) findViewById(R.id.text_view_coupons);

        mRecyclerViewLineItems = (RecyclerView) findViewById(R.id.recycler_view_line_items);

        mProgressContainer = findViewById(R.id.progress_container);
        mContentFrame = findViewById(R.id.content_frame);
        mShippingContainer = findViewById(R.id.shipping_container);
        mShippingAddressContainer = findViewById(R.id.shipping_address_container);
        // The content stays hidden until a successful reply fills it, so empty or stale fields are
        // never shown.
        mProgressContainer.setVisibility(View.VISIBLE);
        mContentFrame.setVisibility(View.GONE);

        mPayBtn = (Button) findViewById(R.id.payBtn);
        mPayBtn.setTypeface(mAppContainer.getIranSansBoldTypeFace());
        // Becomes visible only after a load where the order needs payment and has a pay URL, so
        // mOrder is set whenever this listener runs.
        mPayBtn.setVisibility(View.GONE);
        mPayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When there are no shop options, or in-app payment is off, the pay URL opens in
                // an outside app through ACTION_VIEW instead of OrderPayWebViewActivity.
                if (mAppContainer.getShopOptions() != null && mAppContainer.getShopOptions().isInAppPayment()) {
                    startActivity(OrderPayWebViewActivity.newIntent(mActivity, mOrder.getPayUrl()));
                } else {
                    // If option didn't enabled, open web page in the default browser.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mOrder.getPayUrl()));
                    startActivity(browserIntent);
                }
            }
        });

        // The list and adapter exist before the request starts, so the RecyclerView can bind with
        // zero items while the order loads.
        mOrderLineItems = new ArrayList<>();
        mLineItemsAdapter = new LineItemsAdapter();
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);

        mRecyclerViewLineItems.setAdapter(mLineItemsAdapter);
        mRecyclerViewLineItems.setLayoutManager(layoutManager);
        // Turned off so the list scrolls with the outer page instead of on its own.
        mRecyclerViewLineItems.setNestedScrollingEnabled(false);

        getOrder();

        // Optional "snack_message" extra: when present, a long snackbar shows it over the root
        // view as the screen opens.
        if (getIntent().hasExtra("snack_message")) {
            String snackMessage = getIntent().getStringExtra("snack_message");
            Snackbar.make(findViewById(R.id.root), snackMessage, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the URL from the shared builder plus orders/<mOrderId> and enqueues the call, so both
     * callbacks run off the main thread. Views are touched only inside runOnUiThread.
     */
    private void getOrder() {
        HttpUrl httpUrl = HttpUrlBuilder.getSyvetorUrlBuilder()
                .addPathSegments("orders/" + mOrderId)
                .build();
        final Request request = new Request.Builder()
                .url(httpUrl.toString())
                .header("Content-Type", "application/json; charset=utf-8")
                .build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, e.getMessage(), e);
                orderNotLoaded();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final int code = response.code();
                // The body is read once into a string, and that string is both logged and parsed.
                String body = response.body().string();
                Log.d(TAG, "Code: " + code + ", Body: " + body);

                // Only a 2xx response is parsed; otherwise the screen stays on the progress view
                // set in onCreate, under the connection-error snackbar that loads it again.
                if (response.isSuccessful()) {
                    try {
                        // The body is cut to the span from the first "{" to the last "}", so any
                        // text around the JSON object is dropped before parsing. For example,
                        // xx{"order":{…}}yy becomes {"order":{…}}. If a brace is missing, the
                        // substring throws or leaves an empty string, and the catch below logs
                        // either exception and shows the connection-error snackbar.
                        JSONObject bodyJson = new JSONObject(body.substring(body.indexOf("{"), body.lastIndexOf("}") + 1));
                        // Only the "order" member of the reply is passed to mObjectMapper and
                        // turned into an Order; a missing member raises JSONException, which leads
                        // to the retry snackbar.
                        mOrder = mObjectMapper.readValue(bodyJson.getString("order"), Order.class);
                        // The views are written only after the parse has succeeded, so a failed
                        // parse never leaves the screen half filled.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressContainer.setVisibility(View.GONE);
                                mContentFrame.setVisibility(View.VISIBLE);

                                // The same title goes to the action bar and to the pageTitle view,
                                // since the action bar's own title is hidden in onCreate.
                                mActionBar.setTitle("جزئیات سفارش شماره " + mOrder.getOrderNumber());
                                ((TextView) OrderDetailActivity.this.findViewById(R.id.pageTitle)).setText("جزئیات سفارش شماره " + mOrder.getOrderNumber());
                                mTextViewOrderStatus.setText(mAppContainer.getOrderStatusTitle(mOrder.getStatus()));
                                mTextViewOrderSubtotal.setText(mNumberFormat.format(mOrder.getSubtotal()) + " " + AppContainer.sCurrency);
                                if (mOrder.getPaymentDetails() != null) {
                                    mTextViewPaymentMethod.setText(mOrder.getPaymentDetails().getMethodTitle());
                                }
                                mTextViewTotalShipping.setText(mNumberFormat.format(mOrder.getTotalShipping()) + " " + AppContainer.sCurrency);
                                mTextViewTotal.setText(mNumberFormat.format(mOrder.getTotal()) + " " + AppContainer.sCurrency);

                                // A null or empty note shows as "-" rather than a blank field.
                                if (mOrder.getNote() != null && !mOrder.getNote().isEmpty()) {
                                    mTextViewNote.setText(mOrder.getNote());
                                } else {
                                    mTextViewNote.setText("-");
                                }
                                // A discount of zero or less hides the whole discount row instead
                                // of showing 0.
                                if (mOrder.getTotalDiscount() > 0) {
                                    mTextViewTotalDiscount.setText(mNumberFormat.format(mOrder.getTotalDiscount()) + " " + AppContainer.sCurrency);
                                } else {
                                    OrderDetailActivity.this.findViewById(R.id.discount_container).setVisibility(View.GONE);
                                }
                                if (mOrder.getShippingMethods() != null && !mOrder.getShippingMethods().isEmpty()) {
                                    mTextViewShippingMethod.setText(mOrder.getShippingMethods());
                                } else {
                                    OrderDetailActivity.this.findViewById(R.id.shipping_method_container).setVisibility(View.GONE);
                                }

                                // Each coupon becomes one line of its code and formatted amount,
                                // so code SALE with amount 5000 shows as "SALE (5,000)".
                                if (mOrder.getCouponLines() != null && mOrder.getCouponLines().size() > 0) {
                                    List<String> usedCoupons = new ArrayList<>();
                                    for (OrderCouponLine couponLine : mOrder.getCouponLines()) {
                                        usedCoupons.add(couponLine.getCode() + " (" + mNumberFormat.format(couponLine.getAmount()) + ")");
                                    }
                                    mTextViewCoupons.setText(TextUtils.join("\n", usedCoupons));
                                } else {
                                    OrderDetailActivity.this.findViewById(R.id.coupons_container).setVisibility(View.GONE);

                                }

                                // The address is built as city and address1, then address2 only if
                                // non-empty, then the postcode line, then the recipient's first
                                // and last name.
                                if (mOrder.getShippingAddress() != null) {
                                    mShippingAddressContainer.setVisibility(View.VISIBLE);
                                    String address = "";
                                    CustomerAddress shippingAddress = mOrder.getShippingAddress();
                                    address += shippingAddress.getCity() + "، " + shippingAddress.getAddress1();
                                    if (shippingAddress.getAddress2() != null && shippingAddress.getAddress2().length() > 0) {
                                        address += "، " + shippingAddress.getAddress2();
                                    }
                                    address += "\n" + "کد پستی: " + shippingAddress.getPostcode();
                                    address += "\n" + shippingAddress.getFirstName() + " " + shippingAddress.getLastName();
                                    mTextViewShippingAddress.setText(address);
                                } else {
                                    mShippingAddressContainer.setVisibility(View.GONE);
                                }
                                // This appends to the shared list. Reload happens only through the
                                // retry after a failure, so the list holds no earlier items here.
                                mOrderLineItems.addAll(mOrder.getLineItems());
                                mLineItemsAdapter.notifyDataSetChanged();
                                // Both conditions are needed: a pay button with no URL would have
                                // nothing to open.
                                if (mOrder.isNeedsPayment() && mOrder.getPayUrl() != null) {
                                    mPayBtn.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    } catch (JSONException | StringIndexOutOfBoundsException | IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                        orderNotLoaded();
                    }
                } else {
                    // A non-2xx reply is not parsed at all.
                    orderNotLoaded();
                }
            }
        });
    }

    /** Shows the connection-error snackbar, whose retry asks for the order again. */
    private void orderNotLoaded() {
        // Each tap on retry starts a fresh request through getOrder.
        RetrySnackbar.show(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getOrder();
            }
        });
    }

    /**
     * Draws mOrderLineItems from the enclosing activity, so its item count follows that list once
     * notifyDataSetChanged is called.
     */
    public class LineItemsAdapter extends RecyclerView.Adapter<LineItemsAdapter.ViewHolder> {

        class ViewHolder extends RecyclerView.ViewHolder {
            View mContainer;
            TextView mProductTitle;
            TextView mQty;
            TextView mTotal;
            View mSeparator;
            RecyclerView mDownloadLinksRecyclerView;

            public ViewHolder(View v) {
                super(v);
                mContainer = v.findViewById(R.id.container);
                mProductTitle = (TextView) v.findViewById(R.id.product_title);
                mQty = (TextView) v.findViewById(R.id.qty);
                mTotal = (TextView) v.findViewById(R.id.total);
                mSeparator = v.findViewById(R.id.separator);
                mDownloadLinksRecyclerView = (RecyclerView) v.findViewById(R.id.downloadLinksRecyclerView);
                // Stops the nested download list from scrolling on its own inside the outer list.
                mDownloadLinksRecyclerView.setNestedScrollingEnabled(false);
            }
        }

        @Override
        public int getItemCount() {
            return mOrderLineItems.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.order_detail_products_list_item, viewGroup, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ViewHolder vh, int i) {
            final OrderLineItem lineItem = mOrderLineItems.get(i);
            vh.mProductTitle.setText(lineItem.getName());
            vh.mQty.setText(String.valueOf(lineItem.getQuantity()));
            // Visibility is set in both branches because recycled holders keep the state from
            // their earlier position.
            if (i == mOrderLineItems.size() - 1) {// Hide separator for last item
                vh.mSeparator.setVisibility(View.GONE);
            } else {
                vh.mSeparator.setVisibility(View.VISIBLE);
            }
            vh.mTotal.setText(mNumberFormat.format(lineItem.getTotal()) + " " + AppContainer.sCurrency);
            // Tapping a row opens ProductActivity with the item's product id and name.
            vh.mContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(ProductActivity.newIntent(OrderDetailActivity.this, lineItem.getProductId(), lineItem.getName()));
                }
            });

            // A new DownloadLinksAdapter and layout manager are made on every bind, since a
            // recycled holder may have shown another item's files. The else branch hides the list
            // for items with no files.
            if (lineItem.getDownloadFiles() != null && lineItem.getDownloadFiles().size() > 0) {
                vh.mDownloadLinksRecyclerView.setVisibility(View.VISIBLE);
                DownloadLinksAdapter downloadLinksAdapter = new DownloadLinksAdapter(lineItem.getDownloadFiles());
                vh.mDownloadLinksRecyclerView.setAdapter(downloadLinksAdapter);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
                // Lets the inner list measure itself to fit all its rows inside the outer one.
                linearLayoutManager.setAutoMeasureEnabled(true);
                vh.mDownloadLinksRecyclerView.setLayoutManager(linearLayoutManager);
            } else {
                vh.mDownloadLinksRecyclerView.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Keeps a reference to the line item's own file list and shows one row per file.
     */
    public class DownloadLinksAdapter extends RecyclerView.Adapter<DownloadLinksAdapter.ViewHolder> {
        List<OrderDownloadFile> mOrderDownloadFiles;

        public DownloadLinksAdapter(List<OrderDownloadFile> orderDownloadFiles) {
            mOrderDownloadFiles = orderDownloadFiles;

        }

        @Override
        public int getItemCount() {
            return mOrderDownloadFiles.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView mTitleTextView;
            Button mDownloadBtn;

            public ViewHolder(View v) {
                super(v);
                mTitleTextView = (TextView) v.findViewById(R.id.titleTextView);
                mDownloadBtn = (Button) v.findViewById(R.id.downloadBtn);
                // The typeface is set once per holder at creation, not on each bind.
                mTitleTextView.setTypeface(mAppContainer.getIranSansBoldTypeFace());
                mDownloadBtn.setTypeface(mAppContainer.getIranSansBoldTypeFace());
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.order_download_link_item, viewGroup, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ViewHolder vh, int i) {
            // The position is read from the holder. The click listener also reads it at click
            // time, so a tap uses the row's current position.
            vh.mTitleTextView.setText(mOrderDownloadFiles.get(vh.getAdapterPosition()).getPrefix());
            vh.mDownloadBtn.setText(mOrderDownloadFiles.get(vh.getAdapterPosition()).getName());
            vh.mDownloadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The file URL opens in whatever app handles ACTION_VIEW for it.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mOrderDownloadFiles.get(vh.getAdapterPosition()).getUrl()));
                    startActivity(browserIntent);
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Home closes this screen, and the call still falls through to the superclass.
                finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
