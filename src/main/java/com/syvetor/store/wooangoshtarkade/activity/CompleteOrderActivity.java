/*
 * Lets a logged-in customer choose a shipping rate and a payment method for the current cart, then
 * places the order and sends them on to payment or to the completed-order screen. onCreate shows a
 * progress bar and starts two independent OkHttp requests. Each callback fills its list, sets its
 * loaded flag and then, on the UI thread, calls a handler that builds the form through setupView
 * once both flags are true. The Done listener that setupView installs turns the checked radio
 * buttons into an order JSON, posts it, empties the cart and then opens the payment page or the
 * completed screen. A failed load shows a retry snackbar that asks again only for the lists still
 * missing.
 */
package com.syvetor.store.wooangoshtarkade.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.syvetor.store.wooangoshtarkade.AppContainer;
import com.syvetor.store.wooangoshtarkade.R;
import com.syvetor.store.wooangoshtarkade.UserSession;
import com.syvetor.store.wooangoshtarkade.config.Config;
import com.syvetor.store.wooangoshtarkade.model.CartLineItem;
import com.syvetor.store.wooangoshtarkade.model.Customer;
import com.syvetor.store.wooangoshtarkade.model.CustomerAddress;
import com.syvetor.store.wooangoshtarkade.model.Order;
import com.syvetor.store.wooangoshtarkade.model.PaymentMethod;
import com.syvetor.store.wooangoshtarkade.model.ShippingMethod;
import com.syvetor.store.wooangoshtarkade.model.ShippingRate;
import com.syvetor.store.wooangoshtarkade.model.ShopOptionsV2;
import com.syvetor.store.wooangoshtarkade.utils.HttpUrlBuilder;
import com.syvetor.store.wooangoshtarkade.utils.ProgressBarHelper;
import com.syvetor.store.wooangoshtarkade.utils.RetrySnackbar;
import com.syvetor.store.wooangoshtarkade.utils.TouchEffect;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseActivity, from which it takes mAppContainer, mOkHttpClient and mObjectMapper. None
 * of these is declared in this class, but every request, JSON mapping and cart access below goes
 * through them.
 */
public class CompleteOrderActivity extends BaseActivity {

    /**
     * Passed to startActivityForResult when the in-app payment page opens, and matched in
     * onActivityResult. The result code that comes back is never examined.
     */
    private static final int REQUEST_BROWSE_ORDER_PAY_PAGE = 1;

    public static final String TAG = "CompleteOrderActivity";

    /**
     * A single static TouchEffect shared by all instances and set as the Done button's touch
     * listener. The click behaviour is set separately.
     */
    public static final TouchEffect TOUCH = new TouchEffect();

    public Toolbar mToolbar;

    View mBtnDone;

    RadioGroup mPaymentMethodsRadioGroup;

    ProgressBar mCompleteOrderProgressView;

    View mCompleteOrderFormView;

    /**
     * The same list object that the shared shopping cart returns. Clearing it after the order is
     * created acts on that object, not on a copy made here.
     */
    List<CartLineItem> mLineItems;

    Customer mCustomer;

    /**
     * Filled on the OkHttp callback thread from the "payment_methods" object. Its order sets the
     * order of the payment radio buttons, and so which one is checked by default.
     */
    List<PaymentMethod> mPaymentMethods;

    /**
     * A flat list of the rates of every shipping method in the response, in response order. Two
     * methods with two rates and one rate give three entries.
     */
    List<ShippingRate> mShippingRates;

    /**
     * Formats the wallet credit shown beside the "wpuw" payment method. It uses English digits and
     * grouping and no fraction, so 150000 prints as "150,000".
     */
    NumberFormat mNumberFormat;

    /**
     * Becomes true only after a payment-methods response has been fully parsed. It gates building
     * the form and decides whether a retry asks for this list again.
     */
    boolean mPaymentMethodsLoaded;

    /**
     * The shipping counterpart of mPaymentMethodsLoaded. It is read by both load handlers and by
     * the retry listener.
     */
    boolean mShippingMethodsLoaded;

    /**
     * Set at the end of setupView, so the form is built once even though both load handlers can
     * reach the build condition.
     */
    boolean mViewInitialized;

    /**
     * Starts as "order-pay" and is replaced by "woocommerce_checkout_pay_endpoint" from the
     * shipping response, with the same default when that key is absent.
     */
    String mWoocommerceCheckoutPayEndpoint;

    /**
     * Set on the OkHttp thread from the created order before any navigation runs. It is sent as
     * the "order_id" extra, including from onActivityResult after the payment page returns.
     */
    int mOrderId;

    UserSession mUserSession;

    RadioGroup mShippingMethodsRadioGroup;

    /**
     * May be null. A null value is treated the same as in-app payment being off, so payment then
     * opens in an external browser.
     */
    ShopOptionsV2 mShopOptionsV2;


    /**
     * Reads the shared cart, customer and shop options and wires the views. It starts both loads
     * and sets up the toolbar. Nothing is shown to the user until both loads succeed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complete_order);

        mShopOptionsV2 = mAppContainer.getShopOptions();
        mPaymentMethodsLoaded = false;
        mShippingMethodsLoaded = false;
        mViewInitialized = false;
        mWoocommerceCheckoutPayEndpoint = "order-pay";
        // Locale.ENGLISH keeps the digits Western whatever the device locale is. Zero fraction
        // digits rounds the credit to a whole number.
        mNumberFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);
        mNumberFormat.setMaximumFractionDigits(0);
        mUserSession = mAppContainer.getUserSession();
        mShippingRates = new ArrayList<>();
        mPaymentMethods = new ArrayList<>();


        // The progress bar is only tinted when it is found. The setVisibility calls below still
        // assume that every view looked up here exists in the layout.
        mCompleteOrderProgressView = (ProgressBar) findViewById(R.id.complete_order_progress);
        if (mCompleteOrderProgressView != null) {
            ProgressBarHelper.applyMainColorToProgressBar(this, mCompleteOrderProgressView);
        }
        mCompleteOrderFormView = findViewById(R.id.complete_order_form);
        mShippingMethodsRadioGroup = (RadioGroup) findViewById(R.id.shipping_methods_radio_group);
        mPaymentMethodsRadioGroup = (RadioGroup) findViewById(R.id.payment_methods_radio_group);
        mBtnDone = findViewById(R.id.btn_done);
        if (mBtnDone != null) {
            mBtnDone.setOnTouchListener(TOUCH);
        }


        // Starts in the loading state: progress visible, form and button hidden until
        // onPaymentMethodsLoaded or onShippingMethodsLoaded reveals them.
        mCompleteOrderProgressView.setVisibility(View.VISIBLE);
        mCompleteOrderFormView.setVisibility(View.GONE);
        mBtnDone.setVisibility(View.GONE);

        // These assignments must come before getShippingMethods, whose request body is built from
        // the cart items and the customer's id and shipping address.
        mLineItems = mAppContainer.getShoppingCart().getLineItems();
        mCustomer = mAppContainer.getCustomer();


        // setupView installs the real order-placing listener in place of this one once both lists
        // have loaded.
        mBtnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Both requests run at the same time and may finish in either order. Whichever finishes
        // second triggers the form build.
        getShippingMethods();
        getPaymentMethods();


        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle("تکمیل سفارش و پرداخت");
            // The close icon stands in for the up arrow. It is handled as android.R.id.home in
            // onOptionsItemSelected, which leaves the screen without placing an order.
            ab.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
        }


    }

    /**
     * The login check runs on every resume, not only on creation. Coming back to this screen
     * without a logged-in session opens login, clears activities above it in the task and closes
     * this screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!mUserSession.userIsLoggedIn()) {
            Intent intent = new Intent(this, LoginRegisterActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The home/close item only finishes this screen. The cart is left untouched because no
            // order was sent.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Sends a plain GET to Config.WC_URL plus "/syvetor/get_payment_methods". The response must
     * hold a "payment_methods" object whose values are each mapped to a PaymentMethod by Jackson;
     * the keys themselves are only logged.
     */
    private void getPaymentMethods() {

        Request getPaymentMethodsRequest = new Request.Builder()
                .url(Config.WC_URL + "/syvetor/get_payment_methods")
                .build();

        mOkHttpClient.newCall(getPaymentMethodsRequest)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // mPaymentMethodsLoaded stays false and the form is not shown; the
                        // snackbar offers the request again.
                        Log.e(TAG, e.toString(), e);
                        onLoadFail();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String bodyString = response.body().string();
                        Log.d(TAG, bodyString);
                        try {
                            // If parsing fails partway, the list can keep the entries added so far
                            // until the next attempt clears it again.
                            mPaymentMethods.clear();
                            // Only the text from the first '{' to the last '}' is parsed, so any
                            // output before or after the JSON object is dropped. A body with no
                            // braces makes substring throw, which is caught here. The loaded flag
                            // then stays false and the snackbar offers the request again.
                            JSONObject bodyJson = new JSONObject(bodyString.substring(bodyString.indexOf("{"), bodyString.lastIndexOf("}") + 1));
                            JSONObject paymentMethodsJson = bodyJson.getJSONObject("payment_methods");
                            Log.d("Payment", paymentMethodsJson.toString());
                            Iterator<String> paymentKeys = paymentMethodsJson.keys();
                            while (paymentKeys.hasNext()) {
                                String paymentKey = paymentKeys.next();
                                Log.d("PaymentKey", paymentKey);

                                // Each value under a key must be a JSON object. A string or array
                                // value makes getJSONObject throw JSONException, which fails the
                                // whole load.
                                JSONObject paymentMethodJson = paymentMethodsJson.getJSONObject(paymentKey);
                                // Jackson maps each method through its string form. A mapping
                                // error is an IOException and is handled by the same catch as bad
                                // JSON.
                                PaymentMethod paymentMethod = mObjectMapper.readValue(paymentMethodJson.toString(), PaymentMethod.class);
                                mPaymentMethods.add(paymentMethod);
                            }
                            // The flag is set before the UI-thread post, so the shipping handler
                            // also sees it if that handler's runnable happens to run first.
                            mPaymentMethodsLoaded = true;
                            // OkHttp calls back on a background thread, so the view-building
                            // handler is posted to the main thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onPaymentMethodsLoaded();
                                }
                            });
                            Log.d("PaymentMethods", mPaymentMethods.toString());
                        } catch (JSONException | StringIndexOutOfBoundsException | IOException e) {
                            Log.e("App", e.toString(), e);
                            onLoadFail();
                        }
                    }
                });

    }

    /**
     * Posts a version-2 JSON description of the cart and the shipping destination, and reads back
     * the available shipping methods and the pay-endpoint name.
     */
    private void getShippingMethods() {

        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("version", 2);
            JSONArray lineItemsJsonArray = new JSONArray();
            // Each line sends the product and variation ids with an empty variation object. Totals
            // are the unit price times quantity, so a price of 120000 with quantity 3 sends 360000
            // as both line_total and line_subtotal. Tax is fixed at 0 and the tax arrays are
            // empty.
            for (CartLineItem lineItem : mLineItems) {
                JSONObject lineItemJsonObject = new JSONObject();
                lineItemJsonObject.put("product_id", lineItem.getProductId());
                lineItemJsonObject.put("variation_id", lineItem.getVariationId());

                JSONObject variationsJsonObject = new JSONObject();
                lineItemJsonObject.put("variation", variationsJsonObject);

                lineItemJsonObject.put("quantity", lineItem.getQuantity());
                lineItemJsonObject.put("line_total", lineItem.getProduct().getPrice() * lineItem.getQuantity());
                lineItemJsonObject.put("line_tax", 0);
                lineItemJsonObject.put("line_subtotal", lineItem.getProduct().getPrice() * lineItem.getQuantity());
                lineItemJsonObject.put("line_subtotal_tax", 0);

                JSONObject lineTaxJsonObject = new JSONObject();
                lineTaxJsonObject.put("total", new JSONArray());
                lineTaxJsonObject.put("subtotal", new JSONArray());
                lineItemJsonObject.put("line_tax_data", lineTaxJsonObject);

                lineItemsJsonArray.put(lineItemJsonObject);
            }
            requestJson.put("line_items", lineItemsJsonArray);


            // The destination is always the customer's shipping address. address_1 goes under the
            // key "address", and the rest keep their field names.
            requestJson.put("user_id", mCustomer.getId());
            JSONObject destinationJsonObject = new JSONObject();
            CustomerAddress shippingAddress = mCustomer.getShippingAddress();
            destinationJsonObject.put("first_name", shippingAddress.getFirstName());
            destinationJsonObject.put("last_name", shippingAddress.getLastName());
            destinationJsonObject.put("company", shippingAddress.getCompany());
            destinationJsonObject.put("country", shippingAddress.getCountry());
            destinationJsonObject.put("state", shippingAddress.getState());
            destinationJsonObject.put("postcode", shippingAddress.getPostcode());
            destinationJsonObject.put("city", shippingAddress.getCity());
            destinationJsonObject.put("address", shippingAddress.getAddress1());
            destinationJsonObject.put("address_2", shippingAddress.getAddress2());
            destinationJsonObject.put("email", shippingAddress.getEmail());
            destinationJsonObject.put("phone", shippingAddress.getPhone());
            requestJson.put("destination", destinationJsonObject);

            if (mAppContainer.getShoppingCart().getCouponCode() != null) {
                JSONArray couponLinesJsonArray = new JSONArray();
                JSONObject couponLineJsonObject = new JSONObject();
            }


            Log.d(TAG, "getShippingRequestJson: " + requestJson.toString());
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
            return;
        }


        // The URL is the Syvetor base from HttpUrlBuilder plus the segment get_shipping_methods.
        // The body is the JSON built above, sent as UTF-8.
        Request getShippingMethodsRequest = new Request.Builder()
                .url(HttpUrlBuilder.getSyvetorUrlBuilder().addEncodedPathSegment("get_shipping_methods").build())
                .header("Content-Type", "application/json; charset=utf-8")
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestJson.toString()))
                .build();

        mOkHttpClient.newCall(getShippingMethodsRequest)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(TAG, e.toString(), e);
                        onLoadFail();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String bodyString = response.body().string();
                        Log.d(TAG, "ShippingMethodsBodyString: " + bodyString);
                        try {
                            // Cleared first, as the payment methods are, so that a retry after a
                            // failed response does not append duplicates.
                            mShippingRates.clear();
                            // Same brace trimming as the payment-methods response. The "data"
                            // object must exist or getJSONObject throws, and the snackbar offers
                            // the request again.
                            JSONObject shippingMethodsJson = new JSONObject(bodyString.substring(bodyString.indexOf("{"), bodyString.lastIndexOf("}") + 1));
                            Log.d(TAG, shippingMethodsJson.toString());
                            JSONObject dataJson = shippingMethodsJson.getJSONObject("data");
                            Log.d(TAG, "ShippingDataJson: " + dataJson);

                            // optString returns the default when the key is missing, so the field
                            // always ends up holding a string.
                            mWoocommerceCheckoutPayEndpoint = dataJson.optString("woocommerce_checkout_pay_endpoint", "order-pay");
                            Log.d(TAG, "mWoocommerceCheckoutPayEndpoint: " + mWoocommerceCheckoutPayEndpoint);

                            // isNull is true both for a missing key and for a JSON null. In either
                            // case mShippingRates stays empty, the load still counts as
                            // successful, and setupView hides the shipping section.
                            if (!dataJson.isNull("shipping_methods")) {

                                JSONArray shippingMethodsJsonArray = dataJson.getJSONArray("shipping_methods");
                                Log.d(TAG, "shippingMethodsJson: " + shippingMethodsJsonArray);

                                for (int i = 0; i < shippingMethodsJsonArray.length(); i++) {
                                    JSONObject shippingMethodJson = shippingMethodsJsonArray.getJSONObject(i);
                                    Log.d(TAG, "shippingMethodJson" + i + ": " + shippingMethodJson);

                                    // Only the rates of each method are kept; the ShippingMethod
                                    // wrapper itself is discarded after addAll.
                                    ShippingMethod shippingMethod = mObjectMapper.readValue(shippingMethodJson.toString(), ShippingMethod.class);
                                    mShippingRates.addAll(shippingMethod.getRates());
                                }
                            }
                            // Set before the post to the UI thread for the same reason as in
                            // getPaymentMethods, so either handler can see both flags.
                            mShippingMethodsLoaded = true;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onShippingMethodsLoaded();
                                }
                            });
                            Log.d(TAG, "Shipping Methods " + mShippingRates.toString());
                        } catch (JSONException | StringIndexOutOfBoundsException | IOException e) {
                            Log.e(TAG, e.toString(), e);
                            onLoadFail();
                        }
                    }
                });

    }

    /**
     * Rebuilds both radio groups from mShippingRates and mPaymentMethods and checks the first
     * entry of each. It then installs the Done listener, which holds on to the two button lists
     * created here.
     */
    public void setupView() {
        // Removing from the last index down keeps every remaining index valid while children are
        // taken out.
        for (int i = mShippingMethodsRadioGroup.getChildCount() - 1; i >= 0; i--) {
            mShippingMethodsRadioGroup.removeViewAt(i);
        }
        for (int i = mPaymentMethodsRadioGroup.getChildCount() - 1; i >= 0; i--) {
            mPaymentMethodsRadioGroup.removeViewAt(i);
        }
        final List<RadioButton> shippingRadioButtons = new ArrayList<>();
        // With no rates the whole shipping container is hidden. No shipping button exists, so the
        // order goes out without shipping_lines.
        if (mShippingRates.size() > 0) {
            findViewById(R.id.shipping_container).setVisibility(View.VISIBLE);
            for (ShippingRate shippingRate : mShippingRates) {
                RadioButton radioButton = (RadioButton) getLayoutInflater().inflate(R.layout.radio_button, null);
                radioButton.setTypeface(mAppContainer.getIranSansRegularTypeFace());
                radioButton.setTextColor(getResources().getColor(R.color.gray));
                radioButton.setText(shippingRate.getLabel() + " (" + shippingRate.getFormattedPrice() + ")");
                // The tag holds the rate id, and the click listener matches it back to the
                // ShippingRate. The checked view id is first matched against the buttons collected
                // in shippingRadioButtons.
                radioButton.setTag(shippingRate.getId());
                mShippingMethodsRadioGroup.addView(radioButton);
                shippingRadioButtons.add(radioButton);
            }
            // The first rate is checked up front, so a shipping choice exists whenever at least
            // one rate was returned.
            if (shippingRadioButtons.size() > 0) {
                shippingRadioButtons.get(0).setChecked(true);
            }
        } else {
            findViewById(R.id.shipping_container).setVisibility(View.GONE);
        }


        Log.d(TAG, "mPaymentMethods: " + mPaymentMethods);
        final List<RadioButton> paymentRadioButtons = new ArrayList<>();
        for (PaymentMethod paymentMethod : mPaymentMethods) {
            RadioButton radioButton = (RadioButton) getLayoutInflater().inflate(R.layout.radio_button, null);
            radioButton.setTypeface(mAppContainer.getIranSansRegularTypeFace());
            radioButton.setTextColor(getResources().getColor(R.color.gray));
            String title;
            // A null title falls back to the method title. The tag below uses the id, which must
            // be non-null because equals is called on it.
            if (paymentMethod.getTitle() != null) {
                title = paymentMethod.getTitle();
            } else {
                title = paymentMethod.getMethodTitle();
            }
            // Only the method with id "wpuw" gets the customer's credit and AppContainer.sCurrency
            // appended to its label, for example title plus " (150,000 " and the currency and ")".
            if (paymentMethod.getId().equals("wpuw")) {
                radioButton.setText(title + " (" + mNumberFormat.format(mAppContainer.getCustomerCredit()) + " " + AppContainer.sCurrency +  ")");
            } else {
                radioButton.setText(title);
            }
            radioButton.setTag(paymentMethod.getId());
            mPaymentMethodsRadioGroup.addView(radioButton);
            paymentRadioButtons.add(radioButton);
        }

        // Pre-checks the first payment method, which is the first key returned in
        // "payment_methods".
        if (paymentRadioButtons.size() > 0) {
            paymentRadioButtons.get(0).setChecked(true);
        }

        // Translates the checked buttons into a rate and a method, builds the order JSON, posts
        // it, and on success resets the cart and moves on to payment or to the completed screen.
        mBtnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getCheckedRadioButtonId returns -1 when nothing is checked. No button then
                // matches, and the selection below stays null.
                int selectedShippingMethodRadioId = mShippingMethodsRadioGroup.getCheckedRadioButtonId();
                int selectedPaymentMethodRadioId = mPaymentMethodsRadioGroup.getCheckedRadioButtonId();

                RadioButton shippingRadioButton = null;
                RadioButton paymentRadioButton = null;

                for (RadioButton button : shippingRadioButtons) {
                    if (button.getId() == selectedShippingMethodRadioId) {
                        shippingRadioButton = button;
                        break;
                    }
                }

                for (RadioButton button : paymentRadioButtons) {
                    if (button.getId() == selectedPaymentMethodRadioId) {
                        paymentRadioButton = button;
                        break;
                    }
                }

                ShippingRate selectedShippingRate = null;
                if (shippingRadioButton != null) {
                    for (ShippingRate shippingRate : mShippingRates) {
                        // The comparison uses equals on the rate id against the tag set at
                        // creation. The rate id must be non-null, and its type must match the tag
                        // for a match to happen.
                        if (shippingRate.getId().equals(shippingRadioButton.getTag())) {
                            selectedShippingRate = shippingRate;
                            break;
                        }
                    }
                }

                PaymentMethod selectedPaymentMethod = null;
                if (paymentRadioButton != null) {
                    for (PaymentMethod paymentMethod : mPaymentMethods) {
                        if (paymentMethod.getId().equals(paymentRadioButton.getTag())) {
                            selectedPaymentMethod = paymentMethod;
                            break;
                        }
                    }
                }

                JSONObject orderJsonObject = new JSONObject();
                JSONObject paymentDetailsJsonObject = new JSONObject();


                Request createOrderRequest;
                try {
                    // payment_details is only added when a method is selected. method_title comes
                    // from getMethodTitle, not from the possibly different title shown on the
                    // button.
                    if (selectedPaymentMethod != null) {
                        Log.d(TAG, "Selected Payment: " + selectedPaymentMethod.toString());
                        paymentDetailsJsonObject.put("method_id", selectedPaymentMethod.getId());
                        paymentDetailsJsonObject.put("method_title", selectedPaymentMethod.getMethodTitle());

                        if (selectedPaymentMethod.getId().equals("wpuw")) {
                            // User wallet
                            paymentDetailsJsonObject.put("paid", false);
                        } else {
                            paymentDetailsJsonObject.put("paid", false);
                        }
                        orderJsonObject.put("payment_details", paymentDetailsJsonObject);
                    }
                    // Jackson serialises the shipping address, and the result is reparsed into a
                    // JSONObject so that it nests as an object and not as a quoted string. The
                    // same address is used for both billing and shipping.
                    orderJsonObject.put("billing_address", new JSONObject(mObjectMapper.writeValueAsString(mCustomer.getShippingAddress())));
                    orderJsonObject.put("shipping_address", new JSONObject(mObjectMapper.writeValueAsString(mCustomer.getShippingAddress())));
                    orderJsonObject.put("customer_id", mCustomer.getId());
                    JSONArray lineItemsJsonArray = new JSONArray();
                    // Only ids and quantities are sent here, unlike the shipping request, which
                    // also sends computed totals.
                    for (CartLineItem lineItem : mLineItems) {
                        JSONObject lineItemJsonObject = new JSONObject();
                        lineItemJsonObject.put("product_id", lineItem.getProductId());
                        lineItemJsonObject.put("variation_id", lineItem.getVariationId());
                        lineItemJsonObject.put("quantity", lineItem.getQuantity());

                        lineItemsJsonArray.put(lineItemJsonObject);
                    }
                    orderJsonObject.put("line_items", lineItemsJsonArray);

                    JSONArray shippingLinesJsonArray =  new JSONArray();
                    JSONObject shippingLineJsonObject = new JSONObject();
                    // shipping_lines is sent only when a rate was chosen. Its total is the rate's
                    // cost, and its method_id is the rate's id.
                    if (selectedShippingRate != null) {
                        Log.d(TAG, "Selected Shipping: " + selectedShippingRate.toString());

                        shippingLineJsonObject.put("method_id", selectedShippingRate.getId());
                        shippingLineJsonObject.put("method_title", selectedShippingRate.getLabel());
                        shippingLineJsonObject.put("total", selectedShippingRate.getCost());
                        shippingLinesJsonArray.put(shippingLineJsonObject);
                        orderJsonObject.put("shipping_lines", shippingLinesJsonArray);
                    }


                    // A coupon code stored on the cart is sent as the single entry of
                    // coupon_lines.
                    if (mAppContainer.getShoppingCart().getCouponCode() != null) {
                        JSONArray couponLinesJsonArray = new JSONArray();
                        JSONObject couponLineJsonObject = new JSONObject();
                        couponLineJsonObject.put("code", mAppContainer.getShoppingCart().getCouponCode());
                        couponLinesJsonArray.put(couponLineJsonObject);
                        orderJsonObject.put("coupon_lines", couponLinesJsonArray);
                    }

                    Log.d(TAG, "OrderJson: " + orderJsonObject.toString());

                    // Posts to the "orders" path under the Syvetor base, with the order wrapped as
                    // {"order": {...}}.
                    HttpUrl createOrderUrl = HttpUrlBuilder.getSyvetorUrlBuilder().addPathSegments("orders").build();

                    JSONObject requestJsonObject = new JSONObject();
                    requestJsonObject.put("order", orderJsonObject);
                    createOrderRequest = new Request.Builder()
                            .url(createOrderUrl.toString())
                            .header("Content-Type", "application/json; charset=utf-8")
                            .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestJsonObject.toString()))
                            .build();

                } catch (JSONException | JsonProcessingException e) {
                    // On a build error nothing is sent and the form stays visible, so the user can
                    // tap Done again.
                    Log.e(TAG, e.toString(), e);
                    return;
                }

                // Hiding the form and the button while the request runs also stops a second tap
                // from sending a duplicate order.
                mCompleteOrderProgressView.setVisibility(View.VISIBLE);
                mCompleteOrderFormView.setVisibility(View.GONE);
                mBtnDone.setVisibility(View.GONE);


                mOkHttpClient.newCall(createOrderRequest)
                        .enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                // Restores the form on the UI thread. This path is also reached
                                // from onResponse for non-2xx replies and for unparsable bodies,
                                // so each failure lets the user try again.
                                Log.e(TAG, e.toString(), e);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mCompleteOrderProgressView.setVisibility(View.GONE);
                                        mCompleteOrderFormView.setVisibility(View.VISIBLE);
                                        mBtnDone.setVisibility(View.VISIBLE);
                                    }
                                });
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                String bodyString = response.body().string();
                                Log.d(TAG, "OrderCreateResponse: " + bodyString);
                                // Only 2xx codes count. Any other status goes to the failure path
                                // with the code in the message.
                                if (response.isSuccessful()) {

                                    try {
                                        // The order must be under "order" in the trimmed body. A
                                        // parse error brings the form back, as a failed request does.
                                        JSONObject orderJson = new JSONObject(bodyString.substring(bodyString.indexOf("{"), bodyString.lastIndexOf("}") + 1)).getJSONObject("order");
                                        final Order createdOrder = mObjectMapper.readValue(orderJson.toString(), Order.class);

                                        Log.d(TAG, "Order Created: " + createdOrder);
                                        // Stored before the UI runnable, so both intents and a
                                        // later onActivityResult carry this id.
                                        mOrderId = createdOrder.getId();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The cart is emptied, its coupon and totals are
                                                // zeroed, and the result is synced to the cache
                                                // before any navigation. The cart is therefore
                                                // already empty even if payment is never completed.
                                                mLineItems.clear();
                                                mAppContainer.getShoppingCart().setCouponCode(null);
                                                mAppContainer.getShoppingCart().setTotal(0);
                                                mAppContainer.getShoppingCart().setSubtotal(0);
                                                mAppContainer.getShoppingCart().setDiscount(0);
                                                mAppContainer.syncShoppingCartWithCache();

                                                if (createdOrder.isNeedsPayment()) {
                                                    Log.d(TAG, "createdOrder.getPayUrl(): " + createdOrder.getPayUrl());
                                                    // The in-app flow opens the pay URL in
                                                    // OrderPayWebViewActivity for a result. Returning
                                                    // from it, by any means, leads to the completed
                                                    // screen through onActivityResult.
                                                    if (mShopOptionsV2 != null && mShopOptionsV2.isInAppPayment()) {
                                                        startActivityForResult(OrderPayWebViewActivity.newIntent(CompleteOrderActivity.this, createdOrder.getPayUrl()), REQUEST_BROWSE_ORDER_PAY_PAGE);
                                                    } else {
                                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(createdOrder.getPayUrl()));

                                                        Intent intent = new Intent(CompleteOrderActivity.this, OrderCompletedActivity.class);
                                                        intent.putExtra("order_id", mOrderId);
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                                                        // startActivities puts the last intent on top, so
                                                        // the browser shows first. Leaving it lands on
                                                        // OrderCompletedActivity with this order's id.
                                                        Intent[] intents = {intent, browserIntent};
                                                        startActivities(intents);
                                                        finish();
                                                    }

                                                } else {
                                                    // An order that needs no payment goes straight to
                                                    // the completed screen, and this screen closes.
                                                    Intent intent = new Intent(CompleteOrderActivity.this, OrderCompletedActivity.class);
                                                    intent.putExtra("order_id", mOrderId);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            }
                                        });
                                    } catch (JSONException | StringIndexOutOfBoundsException | IOException e) {
                                        Log.e(TAG, e.toString(), e);
                                        // Parse and mapping errors are wrapped and passed to
                                        // onFailure, so the form comes back exactly as it does for
                                        // a network error.
                                        onFailure(call, new IOException(e));
                                    }
                                } else {
                                    // The body has already been logged above; only the status code
                                    // goes into the exception message.
                                    onFailure(call, new IOException("Order not created: " + response.code()));
                                }
                            }
                        });


            }
        });

        // Marked last so that a later load handler call skips rebuilding the form.
        mViewInitialized = true;
    }

    /**
     * Only REQUEST_BROWSE_ORDER_PAY_PAGE is handled. Whatever the payment page returned, the
     * completed screen opens for mOrderId, and this screen finishes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_BROWSE_ORDER_PAY_PAGE:
                Intent intent = new Intent(this, OrderCompletedActivity.class);
                intent.putExtra("order_id", mOrderId);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                break;
        }

    }

    /**
     * Shows the connection-error snackbar when the shipping or payment methods could not be
     * loaded. Its retry requests again each list that has not loaded yet.
     */
    private void onLoadFail() {
        RetrySnackbar.show(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mShippingMethodsLoaded) {
                    getShippingMethods();
                }
                if (!mPaymentMethodsLoaded) {
                    getPaymentMethods();
                }
            }
        });
    }

    /**
     * The build runs only when both flags are true and the form is not yet built. If both
     * responses set their flags before either runnable runs, the first runnable builds the form
     * and the second finds mViewInitialized true and does nothing.
     */
    private void onPaymentMethodsLoaded() {
        if (!mViewInitialized && mShippingMethodsLoaded && mPaymentMethodsLoaded) {
            mCompleteOrderProgressView.setVisibility(View.GONE);
            mCompleteOrderFormView.setVisibility(View.VISIBLE);
            mBtnDone.setVisibility(View.VISIBLE);
            setupView();
        }
    }

    /**
     * Same condition as onPaymentMethodsLoaded, so whichever load handler runs with both flags set
     * builds the form.
     */
    private void onShippingMethodsLoaded() {
        if (!mViewInitialized && mShippingMethodsLoaded && mPaymentMethodsLoaded) {
            mCompleteOrderProgressView.setVisibility(View.GONE);
            mCompleteOrderFormView.setVisibility(View.VISIBLE);
            mBtnDone.setVisibility(View.VISIBLE);
            setupView();
        }
    }
}
