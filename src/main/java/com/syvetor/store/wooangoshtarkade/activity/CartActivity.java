/*
 * Shows the shopping cart kept in mAppContainer and keeps it in step with the server. Each change
 * the user makes, whether quantity, delete or coupon, is first written into the local cart. The
 * whole cart session is then posted, and the server's reply replaces the local cart. onCreate
 * wires the views and listeners and starts the first load. The requests finish on OkHttp's
 * background threads and use runOnUiThread to call setupView, which redraws the totals, the coupon
 * controls and the line list. The inner adapter's quantity buttons share mCartIsUpdating with
 * loadCart, so a press is ignored while a load is running.
 */
package com.syvetor.store.wooangoshtarkade.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvetor.store.wooangoshtarkade.AppContainer;
import com.syvetor.store.wooangoshtarkade.CouponCodeApplyListener;
import com.syvetor.store.wooangoshtarkade.R;
import com.syvetor.store.wooangoshtarkade.listener.CartLoadListener;
import com.syvetor.store.wooangoshtarkade.model.CartLineItem;
import com.syvetor.store.wooangoshtarkade.model.CartLineItemItemData;
import com.syvetor.store.wooangoshtarkade.model.Coupon;
import com.syvetor.store.wooangoshtarkade.model.Product;
import com.syvetor.store.wooangoshtarkade.model.ShoppingCart;
import com.syvetor.store.wooangoshtarkade.utils.HttpUrlBuilder;
import com.syvetor.store.wooangoshtarkade.utils.RetrySnackbar;
import com.syvetor.store.wooangoshtarkade.utils.TouchEffect;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Leans on members inherited from CustomActivity: mAppContainer for the cart, the customer and the
 * typefaces; mOkHttpClient and mObjectMapper for the calls; and mProgressDialog and mActivity for
 * the UI.
 */
public class CartActivity extends CustomActivity implements CouponCodeApplyListener {

    public static final String TAG = "CartActivity";

    /**
     * One static touch effect, set on the Done button in onCreate.
     */
    public static final TouchEffect TOUCH = new TouchEffect();

    /**
     * Lock for quantity changes. It is set by loadCart and by the quantity buttons before they
     * call it. Every reply path in loadCart clears it, and the quantity buttons check it before
     * acting.
     */
    boolean mCartIsUpdating;
    View mBtnDone;
    RecyclerView mLineItemsRecyclerView;
    LineItemsAdapter mLineItemsAdapter;
    /**
     * The adapter's data. setupView refills it from the cart's line items, so it holds the same
     * item objects and a setQuantity on a row changes the cart that loadCart sends.
     */
    List<CartLineItem> mLineItems;
    NumberFormat mNumberFormat;
    TextView mCartSubtotalAmountTextView, mCartDiscountAmountTextView, mCartTotalAmountTextView;
    EditText mCouponCodeEditText;
    Button mApplyCouponBtn, mRemoveCouponBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);

        // Starts unlocked; the loadCart call at the end of onCreate sets it.
        mCartIsUpdating = false;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {

            ActionBar actionBar = getSupportActionBar();

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_forward_white_24dp);

            actionBar.setDisplayShowTitleEnabled(false);
        }

        // English locale with no fraction digits gives Latin digits with grouping whatever the
        // device locale is, so 125000 shows as "125,000".
        mNumberFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);
        mNumberFormat.setMaximumFractionDigits(0);

        mLineItems = new ArrayList<>();
        Log.d(TAG, "mLineItems: " + mLineItems.toString());
        mCartSubtotalAmountTextView = (TextView) findViewById(R.id.cart_subtotal_amount);
        mCartDiscountAmountTextView = (TextView) findViewById(R.id.cart_discount_amount);
        mCartTotalAmountTextView = (TextView) findViewById(R.id.cart_total_amount);

        mCouponCodeEditText = (EditText) findViewById(R.id.coupon_code_edit_text);
        // Typefaces come from mAppContainer and are applied in code, not in the layout.
        mCouponCodeEditText.setTypeface(mAppContainer.getIranSansRegularTypeFace());

        mApplyCouponBtn = (Button) findViewById(R.id.apply_coupon_btn);
        mApplyCouponBtn.setTypeface(mAppContainer.getIranSansBoldTypeFace());
        mRemoveCouponBtn = (Button) findViewById(R.id.remove_coupon_btn);
        mRemoveCouponBtn.setTypeface(mAppContainer.getIranSansBoldTypeFace());

        mLineItemsRecyclerView = (RecyclerView) findViewById(R.id.line_items_recycler_view);

        if (mLineItemsRecyclerView != null) {
            // Tells the RecyclerView that changes to its items do not change its own size.
            mLineItemsRecyclerView.setHasFixedSize(true);
        }

        LinearLayoutManager lineItemsLayoutManager = new LinearLayoutManager(this);
        lineItemsLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mLineItemsRecyclerView.setLayoutManager(lineItemsLayoutManager);

        // The adapter reads mLineItems, which stays empty until the first setupView.
        mLineItemsAdapter = new LineItemsAdapter();

        mLineItemsRecyclerView.setAdapter(mLineItemsAdapter);

        mBtnDone = findViewById(R.id.btnDone);
        if (mBtnDone != null) {
            mBtnDone.setOnTouchListener(TOUCH);
        }

        // Does nothing while the store is closed. Clearing the selected payment method and
        // shipping rate first makes checkout start without earlier choices. A cart that needs
        // shipping, or one that needs neither shipping nor payment, opens
        // CheckoutShippingActivity. Only a cart that needs payment but not shipping goes straight
        // to SelectPaymentMethodActivity.
        mBtnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAppContainer.storeIsOpen()) {
                    mAppContainer.getShoppingCart().setSelectedPaymentMethod(null);
                    mAppContainer.getShoppingCart().setSelectedShippingRate(null);
                    if (mAppContainer.getShoppingCart().isNeedsShipping()) {
                        startActivity(new Intent(mActivity, CheckoutShippingActivity.class));
                    } else {
                        if (mAppContainer.getShoppingCart().isNeedsPayment()) {
                            startActivity(new Intent(mActivity, SelectPaymentMethodActivity.class));
                        } else {
                            startActivity(new Intent(mActivity, CheckoutShippingActivity.class));
                        }
                    }
                }
            }
        });

        mApplyCouponBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a non-empty trimmed code is sent. The code is written into the local cart,
                // and the cart session sent below carries it; onFail takes a refused code out again.
                if (!mCouponCodeEditText.getText().toString().trim().isEmpty()) {
                    mAppContainer.getShoppingCart().setCouponCode(mCouponCodeEditText.getText().toString().trim());
                    // The session JSON carries the customer id when a customer is set, else null.
                    // The "checkout" entry is removed, as in loadCart, so both endpoints get the
                    // same shape of body.
                    JSONObject jsonObject = mAppContainer.getShoppingCart().getCartSessionJSON(
                            mAppContainer.getCustomer() != null ? mAppContainer.getCustomer().getId() : null, null, null, null);
                    jsonObject.remove("checkout");
                    // Posts to the "cart/apply_coupon" path under the base URL from
                    // HttpUrlBuilder.
                    HttpUrl url = HttpUrlBuilder.getSyvetorUrlBuilder()
                            .addPathSegments("cart/apply_coupon")
                            .build();

                    Request request = new Request.Builder()
                            .url(url)
                            .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                                    jsonObject.toString()))
                            .build();

                    mOkHttpClient.newCall(request).enqueue(new Callback() {
                        // Runs on the OkHttp thread: the coupon is cleared from the cart there,
                        // and only the snackbar is posted to the UI thread. setupView is not
                        // called, so the edit text and the buttons keep their state.
                        private void onFail(final String error) {
                            mAppContainer.getShoppingCart().setCouponCode(null);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Snackbar.make(findViewById(R.id.root), error, Snackbar.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onFailure(Call call, IOException e) {

                            Log.e(TAG, e.getMessage(), e);
                            onFail("کوپن اعمال نشد");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // The body can be read only once, so it is kept as a string for
                            // logging and parsing.
                            final String body = response.body().string();

                            Log.d(TAG, "CouponBody: " + body);

                            try {
                                final JSONObject responseJson = new JSONObject(body);

                                // Success needs both an HTTP 2xx status and "success": true. The
                                // "data" value is read as text and parsed by mObjectMapper into a
                                // new ShoppingCart, which replaces the local one and is cached
                                // before setupView shows the coupon locked in.
                                if (response.isSuccessful() && responseJson.optBoolean("success")) {
                                    mAppContainer.setShoppingCart(mObjectMapper.readValue(
                                            responseJson.getString("data"),
                                            ShoppingCart.class
                                    ));
                                    mAppContainer.syncShoppingCartWithCache();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setupView();
                                        }
                                    });

                                } else {
                                    // A refused code shows the server's "data.error" text, or the
                                    // fallback when that key is absent. A body with no "data"
                                    // object throws JSONException and ends in the catch below with
                                    // the same fallback.
                                    onFail(responseJson.getJSONObject("data")
                                            .optString("error", "کوپن اعمال نشد"));
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, e.getMessage(), e);
                                onFail("کوپن اعمال نشد");
                            }

                        }
                    });
                }
            }
        });

        // Only the local coupon is dropped before loadCart posts the cart, so the server prices it
        // without one. The controls are reset at once, ahead of the reply, and a successful
        // reply's setupView sets them the same way.
        mRemoveCouponBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAppContainer.getShoppingCart().setCouponCode(null);
                loadCart(null);
                mRemoveCouponBtn.setVisibility(View.GONE);
                mApplyCouponBtn.setVisibility(View.VISIBLE);
                mCouponCodeEditText.setText(null);
                mCouponCodeEditText.setEnabled(true);
            }
        });

        // A "snack_message" extra on the starting Intent is shown once, when the activity is
        // created.
        if (getIntent().hasExtra("snack_message")) {
            String snackMessage = getIntent().getStringExtra("snack_message");
            Snackbar.make(findViewById(R.id.root), snackMessage, Snackbar.LENGTH_SHORT).show();
        }

        setupPinnedMessage();

        // Until the first load answers, only the progress bar shows. setupView hides it and
        // chooses between the empty text and the item list.
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        findViewById(R.id.cart_empty_text).setVisibility(View.GONE);
        findViewById(R.id.cart_items_container).setVisibility(View.GONE);
        loadCart(null);
    }

    /**
     * Sends the local cart session to the "cart" endpoint, and the server's reply replaces the
     * whole cart. With a listener, a rejected reply goes to the listener and the local cart is
     * kept. Without one, a rejected reply empties the cart. A load that gets no reply, or one that
     * is not JSON, goes to the listener too, or else offers a retry. mCartIsUpdating is cleared on
     * every path so the quantity buttons unlock again.
     */
    private void loadCart(final CartLoadListener cartLoadListener) {

        // Set here even when a quantity button has already set it, so every load, including a
        // retry or a delete, locks the quantity buttons.
        mCartIsUpdating = true;

        HttpUrl url = HttpUrlBuilder.getSyvetorUrlBuilder()
                .addPathSegment("cart")
                .build();

        // Built from the current local cart, so any quantity, removal or coupon change made just
        // before this call is what the server sees.
        JSONObject jsonObject = mAppContainer.getShoppingCart().getCartSessionJSON(
                mAppContainer.getCustomer() != null ? mAppContainer.getCustomer().getId() : null, null, null, null);
        jsonObject.remove("checkout");
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                        jsonObject.toString()))
                .build();

        mOkHttpClient.newCall(request).enqueue(new Callback() {
            // The listener restores its line; without one, the dialog is dismissed and the
            // connection-error snackbar's retry loads the cart again.
            private void onFail() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (cartLoadListener != null) {
                            cartLoadListener.onFail("خطا در اتصال");
                        } else {
                            mProgressDialog.dismiss();
                            RetrySnackbar.show(mActivity, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    loadCart(null);
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, e.getMessage(), e);
                // Cleared on the network thread before onFail posts its UI work, so the quantity
                // buttons unlock even if that work is delayed.
                mCartIsUpdating = false;
                onFail();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String body = response.body().string();

                Log.d(TAG, body);
                try {
                    final JSONObject bodyJson = new JSONObject(body);
                    // Same success rule as the coupon call. The flag is cleared before setupView
                    // is posted. Both quantity listeners leave onSuccess empty, since setupView
                    // already shows the server's values.
                    if (response.isSuccessful() && bodyJson.optBoolean("success")) {
                        mAppContainer.setShoppingCart(mObjectMapper.readValue(bodyJson.getString("data"), ShoppingCart.class));
                        mAppContainer.syncShoppingCartWithCache();
                        mCartIsUpdating = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setupView();
                                if (cartLoadListener != null) {
                                    cartLoadListener.onSuccess();
                                }
                            }
                        });

                    } else {
                        // A rejected reply also unlocks the buttons before the UI work runs.
                        mCartIsUpdating = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (cartLoadListener != null) {
                                    try {
                                        // The server's error is HTML and is turned into plain
                                        // text. optString gives null when there is no "error" key,
                                        // and the listener then restores its line with no message.
                                        String error = bodyJson.getJSONObject("data").optString("error", null);
                                        cartLoadListener.onFail(error != null ? Html.fromHtml(error).toString() : null);
                                    } catch (JSONException e) {
                                        Log.e(TAG, e.getMessage(), e);
                                        cartLoadListener.onFail(null);
                                    }
                                } else {
                                    // Without a listener, a rejected cart is replaced by a new
                                    // empty ShoppingCart and cached, so setupView shows the empty
                                    // text and disables Done.
                                    mAppContainer.setShoppingCart(new ShoppingCart());
                                    mAppContainer.syncShoppingCartWithCache();
                                    setupView();
                                }
                            }
                        });
                    }

                } catch (JSONException e) {
                    // A reply that is not valid JSON unlocks the buttons and fails like a lost one.
                    Log.e(TAG, e.getMessage(), e);
                    mCartIsUpdating = false;
                    onFail();
                }
            }
        });

    }


    @Override
    public void onResume() {
        super.onResume();
    }


    private void updateCartRootView() {

    }

    /**
     * Redraws the whole screen from mAppContainer's current cart. Every caller here runs it on the
     * UI thread: through runOnUiThread, or from a listener that loadCart calls inside
     * runOnUiThread. It also dismisses the progress dialog that the delete button shows.
     */
    private void setupView() {

        findViewById(R.id.progressBar).setVisibility(View.GONE);

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        ShoppingCart shoppingCart = mAppContainer.getShoppingCart();
        // Each amount is formatted by mNumberFormat and followed by a space and
        // AppContainer.sCurrency. A subtotal of 150000 shows as "150,000" followed by the
        // currency.
        mCartTotalAmountTextView.setText(mNumberFormat.format(shoppingCart.getCartContentTotal()) + " " + AppContainer.sCurrency);
        mCartSubtotalAmountTextView.setText(mNumberFormat.format(shoppingCart.getSubtotal()) + " " + AppContainer.sCurrency);
        mCartDiscountAmountTextView.setText(mNumberFormat.format(shoppingCart.getDiscount()) + " " + AppContainer.sCurrency);

        // The subtotal and discount rows show only when the discount is above zero; otherwise only
        // the total row remains.
        if (shoppingCart.getDiscount() > 0) {
            findViewById(R.id.cart_subtotal_container).setVisibility(View.VISIBLE);
            findViewById(R.id.cart_discount_container).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.cart_subtotal_container).setVisibility(View.GONE);
            findViewById(R.id.cart_discount_container).setVisibility(View.GONE);
        }

        // A non-null code locks the field showing it and swaps Apply for Remove. The apply button
        // only stores trimmed, non-empty codes.
        if (shoppingCart.getCouponCode() != null) {
            mCouponCodeEditText.setText(shoppingCart.getCouponCode());
            mCouponCodeEditText.setEnabled(false);
            mApplyCouponBtn.setVisibility(View.GONE);
            mRemoveCouponBtn.setVisibility(View.VISIBLE);
        } else {
            mCouponCodeEditText.setText(null);
            mCouponCodeEditText.setEnabled(true);
            mApplyCouponBtn.setVisibility(View.VISIBLE);
            mRemoveCouponBtn.setVisibility(View.GONE);
        }

        // Cleared and refilled rather than replaced, because the adapter reads this same list
        // object.
        mLineItems.clear();
        mLineItems.addAll(shoppingCart.getLineItems());
        mLineItemsAdapter.notifyDataSetChanged();

        // The coupon box appears only when the cart has items and coupons are enabled in
        // mAppContainer.
        if (mLineItems.size() > 0 && mAppContainer.isCouponEnable()) {
            findViewById(R.id.coupon_container).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.coupon_container).setVisibility(View.GONE);
        }

        // An empty cart disables Done, so checkout can't start with no items.
        if (mLineItems.size() > 0) {
            mBtnDone.setEnabled(true);
        } else {
            mBtnDone.setEnabled(false);
        }

        if (mLineItems.size() > 0) {
            findViewById(R.id.cart_empty_text).setVisibility(View.GONE);
            findViewById(R.id.cart_items_container).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.cart_empty_text).setVisibility(View.VISIBLE);
            findViewById(R.id.cart_items_container).setVisibility(View.GONE);
        }
    }

    @Override
    public void onApplyCouponSuccess(Coupon coupon) {

    }

    @Override
    public void onApplyCouponFail() {

    }

    @Override
    public void onApplyCouponInvalid(String message) {

    }

    /**
     * Binds mLineItems to line_item_card_item rows. Each row's delete and quantity buttons change
     * the cart's own objects and then call loadCart, which redraws the list through setupView.
     */
    private class LineItemsAdapter extends RecyclerView.Adapter<LineItemsAdapter.LineItemViewHolder> {


        @Override
        public LineItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.line_item_card_item, viewGroup, false);
            return new LineItemViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return mLineItems.size();
        }

        private void setLineItemPriceTexts(LineItemViewHolder holder, CartLineItem lineItem) {

            // Formatted the same way as the cart totals, e.g. 45000 becomes "45,000" and the
            // currency.
            holder.mTotalPrice.setText(mNumberFormat.format(lineItem.getLineTotal()) + " " + AppContainer.sCurrency);
        }

        @Override
        public void onBindViewHolder(final LineItemViewHolder holder, int position) {
            // Captured by the listeners below. Because it is the cart's own object, setQuantity on
            // it changes what loadCart sends.
            final CartLineItem lineItem = mLineItems.get(position);

            final Product product = lineItem.getProduct();

            holder.mProductTitle.setText(product.getTitle());

            // The image loads only for a non-empty featured source. Uri.encode keeps the
            // characters in AppContainer.ALLOWED_URI_CHARS and percent-encodes all others.
            if (product.getFeaturedSrc() != null && product.getFeaturedSrc().length() > 0) {
                Picasso.with(CartActivity.this)
                        .load(Uri.encode(product.getFeaturedSrc(), AppContainer.ALLOWED_URI_CHARS))
                        .into(holder.mProductImage);
            }


            // Rows with a variation id above zero list each item data entry's text on its own
            // line, so two entries "a" and "b" show as "a\nb". Other rows hide the text view.
            if (lineItem.getVariationId() > 0) {
                holder.mLineItemVariations.setVisibility(View.VISIBLE);
                List<String> parts = new ArrayList<>();

                for (CartLineItemItemData lineItemItemData : lineItem.getItemData()) {
                    parts.add(lineItemItemData.toString());
                }

                holder.mLineItemVariations.setText(TextUtils.join("\n", parts));

            } else {

                holder.mLineItemVariations.setVisibility(View.GONE);
            }

            setLineItemPriceTexts(holder, lineItem);

            holder.mDeleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes by the holder's current adapter position. That matches the cart's
                    // list, because mLineItems was filled from it in the same order. Emptying the
                    // cart also drops the coupon, shipping rate and payment method. The progress
                    // dialog covers the reload, and this path does not check mCartIsUpdating.
                    mAppContainer.getShoppingCart().getLineItems().remove(holder.getAdapterPosition());
                    if (mAppContainer.getShoppingCart().getLineItems().size() == 0) {
                        mAppContainer.getShoppingCart().setCouponCode(null);
                        mAppContainer.getShoppingCart().setSelectedShippingRate(null);
                        mAppContainer.getShoppingCart().setSelectedPaymentMethod(null);
                    }
                    mProgressDialog.show();
                    loadCart(null);


                }
            });

            holder.mLineItemQuantityTxt.setText(String.valueOf(lineItem.getQuantity()));

            // Products sold individually hide both quantity buttons, so their quantity can't
            // change here.
            if (product.isSoldIndividually()) {
                holder.mIncQtyBtn.setVisibility(View.GONE);
                holder.mDecQtyBtn.setVisibility(View.GONE);
            } else {
                holder.mIncQtyBtn.setVisibility(View.VISIBLE);
                holder.mDecQtyBtn.setVisibility(View.VISIBLE);
            }

            // Disabled at 1, and the handler checks again, so this button never takes a quantity
            // below 1.
            holder.mDecQtyBtn.setEnabled(lineItem.getQuantity() > 1);


            holder.mDecQtyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The change is shown and written into the cart item before the request, so 3
                    // becomes 2 at once. If the load fails, onFail puts back oldQty (3), caches
                    // and redraws, and shows the server's message if there is one.
                    if (!mCartIsUpdating && lineItem.getQuantity() > 1) {
                        final int oldQty = lineItem.getQuantity();
                        final int newQty = lineItem.getQuantity() - 1;
                        holder.mLineItemQuantityTxt.setText(String.valueOf(newQty));
                        lineItem.setQuantity(newQty);

                        // Set here and again inside loadCart, so taps on any quantity button are
                        // ignored until a reply clears it.
                        mCartIsUpdating = true;
                        loadCart(new CartLoadListener() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onFail(String error) {
                                lineItem.setQuantity(oldQty);
                                mAppContainer.syncShoppingCartWithCache();
                                setupView();

                                if (error != null) {
                                    Snackbar snackbar = Snackbar.make(findViewById(R.id.root), error, Snackbar.LENGTH_SHORT);

                                    TextView messageTextView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                                    messageTextView.setTextColor(Color.WHITE);
                                    messageTextView.setTypeface(mAppContainer.getIranSansBoldTypeFace());
                                    // The snackbar text is white, set in the bold typeface, with
                                    // 5dp of extra line spacing converted to pixels. On a screen
                                    // with density 2.0 that adds 10px between lines.
                                    messageTextView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()), 1);
                                    snackbar.show();
                                }

                            }
                        });
                    }

                }
            });

            holder.mIncQtyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No upper limit is checked locally. A quantity the server refuses comes back
                    // through onFail, which restores oldQty, e.g. 5 back to 4.
                    if (!mCartIsUpdating) {
                        final int oldQty = lineItem.getQuantity();
                        final int newQty = lineItem.getQuantity() + 1;
                        holder.mLineItemQuantityTxt.setText(String.valueOf(newQty));
                        lineItem.setQuantity(newQty);

                        mCartIsUpdating = true;
                        loadCart(new CartLoadListener() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onFail(String error) {
                                // Same restore as the decrease button: the old quantity goes back
                                // into the cart item, is cached, and the screen is redrawn from
                                // the cart.
                                lineItem.setQuantity(oldQty);
                                mAppContainer.syncShoppingCartWithCache();
                                setupView();

                                if (error != null) {
                                    Snackbar snackbar = Snackbar.make(findViewById(R.id.root), error, Snackbar.LENGTH_SHORT);

                                    TextView messageTextView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                                    messageTextView.setTextColor(Color.WHITE);
                                    messageTextView.setTypeface(mAppContainer.getIranSansBoldTypeFace());
                                    messageTextView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()), 1);
                                    snackbar.show();
                                }

                            }
                        });
                    }

                }
            });

        }

        /**
         * Holds the views of one line_item_card_item row, looked up once when the holder is
         * created so binding does no lookups.
         */
        public class LineItemViewHolder extends RecyclerView.ViewHolder {

            ImageView mProductImage;
            TextView mProductTitle;

            TextView mLineItemVariations;
            TextView mTotalPrice;
            View mDeleteBtn;
            ImageButton mDecQtyBtn;
            TextView mLineItemQuantityTxt;
            ImageButton mIncQtyBtn;


            public LineItemViewHolder(View v) {
                super(v);
                mProductImage = (ImageView) v.findViewById(R.id.product_image);
                mProductTitle = (TextView) v.findViewById(R.id.product_title);
                mLineItemVariations = (TextView) v.findViewById(R.id.line_item_variations);


                mTotalPrice = (TextView) v.findViewById(R.id.total_price);
                mDeleteBtn = v.findViewById(R.id.delete_btn);
                mDecQtyBtn = (ImageButton) v.findViewById(R.id.dec_qty_btn);
                mIncQtyBtn = (ImageButton) v.findViewById(R.id.inc_qty_btn);
                mLineItemQuantityTxt = (TextView) v.findViewById(R.id.line_item_quantity_txt);
            }
        }
    }

}
