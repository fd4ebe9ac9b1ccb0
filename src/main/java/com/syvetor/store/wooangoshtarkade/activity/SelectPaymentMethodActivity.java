/*
 * The screen lets a logged-in shopper pick a payment gateway for the current cart and then place
 * the order. onCreate sets up the views and loads gateways through getPaymentMethods when a user
 * session exists; otherwise onResume opens login and onActivityResult starts the load after a
 * successful login. The load posts the cart session JSON to checkout/get_payment_methods and
 * builds one radio button per returned gateway. The next button is wired only after a successful
 * load; it stores the chosen method in the shared shopping cart and calls createOrder, which posts
 * the cart to the checkout endpoint. On success the cart is replaced by an empty one, and the app
 * moves on to payment or to the completion screen. OkHttp callbacks run off the main thread, so
 * each view change is posted through runOnUiThread, while mPaymentMethods is filled on the network
 * thread and read on the UI thread.
 */
package com.syvetor.store.wooangoshtarkade.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetor.store.wooangoshtarkade.AppContainer;
import com.syvetor.store.wooangoshtarkade.R;
import com.syvetor.store.wooangoshtarkade.model.Order;
import com.syvetor.store.wooangoshtarkade.model.PaymentMethod;
import com.syvetor.store.wooangoshtarkade.model.ShippingRate;
import com.syvetor.store.wooangoshtarkade.model.ShoppingCart;
import com.syvetor.store.wooangoshtarkade.utils.HttpUrlBuilder;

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

public class SelectPaymentMethodActivity extends BaseActivity {

    private static final String TAG = SelectPaymentMethodActivity.class.getSimpleName();


    // Views
    RadioGroup mPaymentMethodsRadioGroup;
    Button mNextBtn;
    ProgressBar mProgressBar;
    View mPaymentContainer;
    TextView mOrderTotalTextView;
    Toolbar mToolbar;
    CheckBox mTermsCheckBox;
    View mTermsContainer;
    TextView mTermsViewButton;
    TextView mNotesTitleTextView;
    EditText mNotesEditText;
    TextView mPaymentDescriptionTextView;


    // Constants
    private static final int REQUEST_BROWSE_ORDER_PAY_PAGE = 1;
    /**
     * Only this code is passed to startActivityForResult, in onResume. onActivityResult reloads
     * gateways only for this code with RESULT_OK; any other result closes the screen.
     */
    private static final int LOGIN_REQUEST_CODE = 1;

    // Variables
    List<PaymentMethod> mPaymentMethods;
    /**
     * Shared by the order total and the credit label, so both use the same digit and grouping
     * style.
     */
    NumberFormat mNumberFormat;


    /**
     * Set once in onCreate. It decides three things: whether the terms row is shown, whether the
     * next button requires the checkbox, and whether createOrder adds the terms fields.
     */
    boolean termsIsEnable = false;


    // Override Methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_payment_method);


        /** initialize variables */
        mPaymentMethods = new ArrayList<>();
        // Locale.ENGLISH gives Latin digits and comma grouping on any device locale, and zero
        // fraction digits drops decimals: a total of 1250000 is shown as "1,250,000".
        mNumberFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);
        mNumberFormat.setMaximumFractionDigits(0);


        // Find views
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mPaymentContainer = findViewById(R.id.paymentContainer);
        mOrderTotalTextView = (TextView) findViewById(R.id.orderTotalTextView);
        mPaymentMethodsRadioGroup = (RadioGroup) findViewById(R.id.paymentMethodsRadioGroup);
        mNextBtn = (Button) findViewById(R.id.nextBtn);
        mTermsContainer = findViewById(R.id.terms_container);
        mTermsCheckBox = (CheckBox) findViewById(R.id.terms_check_box);
        mTermsViewButton = (TextView) findViewById(R.id.terms_view_button);
        mPaymentDescriptionTextView = (TextView) findViewById(R.id.payment_description_text_view);
        mNotesTitleTextView = (TextView) findViewById(R.id.notes_title_text_view);
        mNotesEditText = (EditText) findViewById(R.id.notes_edit_text);


        // Setup Toolbar
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("انتخاب شیوه پرداخت");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }


        // Missing shop options count as terms disabled, so later code that reads the options only
        // does so when they were non-null here.
        if (mAppContainer.getShopOptions() != null && mAppContainer.getShopOptions().isWoocommerceCheckoutShowTerms())
            termsIsEnable = true;

        mNextBtn.setTypeface(mAppContainer.getIranSansBoldTypeFace());
        mTermsCheckBox.setTypeface(mAppContainer.getIranSansRegularTypeFace());
        mTermsViewButton.setTypeface(mAppContainer.getIranSansBoldTypeFace());
        mPaymentDescriptionTextView.setTypeface(mAppContainer.getIranSansRegularTypeFace());
        // Hidden until a gateway with a non-empty description is checked in the radio group
        // listener below.
        mPaymentDescriptionTextView.setVisibility(View.GONE);


        if (termsIsEnable) {

            mTermsContainer.setVisibility(View.VISIBLE);
            mTermsViewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The page id comes from the same shop options that enabled terms, so the
                    // options are non-null on this path.
                    startActivity(PageContentActivity.newIntent(mActivity, mAppContainer.getShopOptions().getWoocommerceCheckoutShowTermsPageId(), "قوانین و مقررات"));

                }
            });
        } else
            mTermsContainer.setVisibility(View.GONE);

        mNotesTitleTextView.setTypeface(mAppContainer.getIranSansBoldTypeFace());
        mNotesEditText.setTypeface(mAppContainer.getIranSansRegularTypeFace());

        // Setup Radio Group
        mPaymentMethodsRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // The checked button's tag holds a gateway id, set when the buttons are built. The
                // matching PaymentMethod supplies the description shown under the group.
                RadioButton radioButton = (RadioButton) radioGroup.findViewById(checkedId);
                boolean isChecked = radioButton.isChecked();
                if (isChecked) {
                    for (PaymentMethod method : mPaymentMethods) {
                        // The first gateway whose id equals the tag wins. If none matches, the
                        // description keeps its last state.
                        if (method.getId().equals(radioButton.getTag())) {
                            if (method.getDescription() != null && !method.getDescription().isEmpty()) {
                                mPaymentDescriptionTextView.setText(method.getDescription());
                                mPaymentDescriptionTextView.setVisibility(View.VISIBLE);
                            } else
                                mPaymentDescriptionTextView.setVisibility(View.GONE);

                            break;
                        }
                    }
                } else
                    mPaymentDescriptionTextView.setVisibility(View.GONE);
            }
        });

        // Get PaymentMethods
        if (mAppContainer.getUserSession().userIsLoggedIn()) {
            // When no one is logged in, the load is left to onActivityResult after the login
            // screen returns OK.
            getPaymentMethods();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on first create, after a successful login, and from the retry action. Each run rebuilds
     * the gateway list and the radio buttons from scratch and replaces the next button's listener.
     */
    private void getPaymentMethods() {

        // Show Loading
        mProgressBar.setVisibility(View.VISIBLE);
        // The form stays hidden and disabled until a response with gateways, or with no payment
        // needed, reverses this. Failures and an empty gateway list leave it hidden.
        mPaymentContainer.setVisibility(View.GONE);
        mNextBtn.setEnabled(false);

        // Generating JSONObject Request
        String shipIdSelected = null;
        ShippingRate selectedShippingRate = mAppContainer.getShoppingCart().getSelectedShippingRate();
        if (selectedShippingRate != null) {
            shipIdSelected = selectedShippingRate.getId();
        }

        // Sends the shipping address and the selected shipping rate id, with no payment id,
        // because none is chosen yet. A null customer sends null id and address.
        JSONObject requestJson = mAppContainer.getShoppingCart().getCartSessionJSON(mAppContainer.getCustomer() != null ? mAppContainer.getCustomer().getId() : null, mAppContainer.getCustomer() != null ? mAppContainer.getCustomer().getShippingAddress() : null, shipIdSelected, null);

        Log.d(TAG, "requestJson: " + requestJson);


        // Generating Url
        HttpUrl httpUrl = HttpUrlBuilder.getSyvetorUrlBuilder()
                .addPathSegment("checkout")
                .addPathSegment("get_payment_methods")
                .build();

        Log.d(TAG, "URL: " + httpUrl);

        // Generating request
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), requestJson.toString());
        Request request = new Request.Builder()
                .url(httpUrl)
                .addHeader("content-type", "application/json")
                .post(body)
                .build();


        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, e.getMessage(), e);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onFail();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so it is kept as a string for logging and
                // parsing.
                String responseString = response.body().string();
                Log.d(TAG, "Response: " + responseString);
                if (response.isSuccessful()) {
                    try {
                        // Everything outside the first "{" and the last "}" is cut off before
                        // parsing, so text around the JSON object is ignored. With no braces the
                        // substring gets (-1, 0) and throws StringIndexOutOfBoundsException, which
                        // the catch below turns into onFail.
                        JSONObject bodyJson = new JSONObject(responseString.substring(responseString.indexOf("{"), responseString.lastIndexOf("}") + 1));
                        JSONObject dataJson = bodyJson.getJSONObject("data");


                        // The text is read here and set on the UI thread below.
                        final String orderTotalText = "مبلغ قابل پرداخت: " + mNumberFormat.format(dataJson.getLong("total")) + " " + AppContainer.sCurrency;

                        mPaymentMethods.clear();

                        // When false, the loop below adds no gateways, and the order can later be
                        // placed without a payment method.
                        final boolean needsPayment = dataJson.getBoolean("needs_payment");

                        Log.d(TAG, "dataJson.getJSONArray(\"available_gateways\"): " + dataJson.getJSONArray("available_gateways").length());


                        // Each gateway object is re-serialized and mapped to PaymentMethod one by
                        // one. The list was cleared above, so it only holds this response's
                        // gateways, and none when no payment is needed.
                        for (int i = 0; needsPayment && i < dataJson.getJSONArray("available_gateways").length(); i++) {
                            // A mapping failure here throws IOException, which is caught below.
                            // The list may then hold only the gateways read before it.
                            mPaymentMethods.add(mObjectMapper.readValue(dataJson.getJSONArray("available_gateways").getJSONObject(i).toString(), PaymentMethod.class));
                        }

                        Log.d(TAG, "mPaymentMethods: " + mPaymentMethods.size() + " : " + mPaymentMethods);


                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Formatted from data.total as a whole number. For example, total
                                // 480000 shows as "480,000" followed by the currency.
                                mOrderTotalTextView.setText(orderTotalText);

                                // With no payment needed there are no gateways to list, and the
                                // order is created without one. With an empty gateway list while
                                // payment is needed, only the selected method is cleared. The
                                // progress bar stays visible and the next button stays disabled.
                                if (!needsPayment || mPaymentMethods.size() > 0) {
                                    List<RadioButton> paymentRadioButtons = new ArrayList<>();
                                    // The buttons of an earlier load are replaced, not added to.
                                    mPaymentMethodsRadioGroup.removeAllViews();


                                    // Generating radio button for each Payment Method
                                    for (PaymentMethod paymentMethod : mPaymentMethods) {
                                        // Each button comes from the shared radio_button layout
                                        // and is styled here instead of through a parent.
                                        RadioButton paymentRadioButton = (RadioButton) getLayoutInflater().inflate(R.layout.radio_button, null);

                                        paymentRadioButton.setTypeface(mAppContainer.getIranSansRegularTypeFace());
                                        paymentRadioButton.setTextColor(getResources().getColor(R.color.gray));

                                        String titleString;
                                        // Falls back to the method title when the gateway has no
                                        // title of its own.
                                        if (paymentMethod.getTitle() != null) {
                                            titleString = paymentMethod.getTitle();
                                        } else {
                                            titleString = paymentMethod.getMethodTitle();
                                        }

                                        // Only the gateway with this id gets the customer's credit
                                        // appended, e.g. credit 50000 gives "Title (50,000
                                        // currency)".
                                        if (paymentMethod.getId().equals("wpuw")) {
                                            paymentRadioButton.setText(titleString + " (" + mNumberFormat.format(mAppContainer.getCustomerCredit()) + " " + AppContainer.sCurrency + ")");
                                        } else {
                                            paymentRadioButton.setText(titleString);
                                        }
                                        // The tag links the button back to its gateway id for the
                                        // description listener and the next-button lookup.
                                        paymentRadioButton.setTag(paymentMethod.getId());
                                        // Once added, the RadioGroup gives the button a generated
                                        // view id, which is later compared with
                                        // getCheckedRadioButtonId.
                                        mPaymentMethodsRadioGroup.addView(paymentRadioButton);
                                        paymentRadioButtons.add(paymentRadioButton);
                                    }


                                    // Check First Radio Button as Default
                                    if (paymentRadioButtons.size() > 0) {
                                        // Checking the first button fires the group listener, so
                                        // the first gateway's description is shown right away.
                                        // When no payment is needed, there are no buttons and
                                        // nothing is checked.
                                        paymentRadioButtons.get(0).setChecked(true);
                                    }


                                    // Hide Loading
                                    mProgressBar.setVisibility(View.GONE);
                                    // Reverses the loading state set at the start of
                                    // getPaymentMethods.
                                    mNextBtn.setEnabled(true);
                                    mPaymentContainer.setVisibility(View.VISIBLE);


                                    // Create order onClick on nextButton
                                    mNextBtn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {

                                            // With terms enabled an unchecked box blocks the
                                            // order; with terms disabled the box is never
                                            // consulted.
                                            if (!termsIsEnable || mTermsCheckBox.isChecked()) {
                                                // Set  SelectedPaymentMethod to shoppingCart
                                                Log.d(TAG, "SelectedPaymentMethod: " + mPaymentMethodsRadioGroup.getCheckedRadioButtonId());

                                                PaymentMethod selectedPaymentMethod = null;

                                                // Resolves the checked radio button's view id to its
                                                // button, then to the PaymentMethod whose id equals
                                                // its tag. If nothing matches, no order is created,
                                                // unless no payment is needed.
                                                for (RadioButton paymentRadioButton : paymentRadioButtons) {
                                                    // Compares generated view ids. With no checked
                                                    // button, getCheckedRadioButtonId is -1, no button
                                                    // matches, and selectedPaymentMethod stays null.
                                                    if (paymentRadioButton.getId() == mPaymentMethodsRadioGroup.getCheckedRadioButtonId()) {
                                                        for (PaymentMethod paymentMethod : mPaymentMethods) {
                                                            if (paymentMethod.getId().equals(paymentRadioButton.getTag())) {
                                                                selectedPaymentMethod = paymentMethod;
                                                                break;
                                                            }
                                                        }
                                                        break;
                                                    }
                                                }


                                                // A null method only gets through when no payment is
                                                // needed. Otherwise a click with nothing resolved
                                                // does nothing, with no message.
                                                if (selectedPaymentMethod != null || !needsPayment) {
                                                    Log.d(TAG, "selectedPaymentMethod: " + selectedPaymentMethod);

                                                    // createOrder reads the payment id back from the
                                                    // cart, so it must be stored before the call.
                                                    mAppContainer.getShoppingCart().setSelectedPaymentMethod(selectedPaymentMethod);
                                                    // The cache copy is kept in step with the cart
                                                    // before the request is sent.
                                                    mAppContainer.syncShoppingCartWithCache();

                                                    createOrder();


                                                }
                                            } else {
                                                // Shown instead of creating the order while terms
                                                // are enabled and unaccepted.
                                                Toast.makeText(mActivity, "لطفا قوانین و مقررات را تایید کنید", Toast.LENGTH_LONG).show();
                                            }

                                        }
                                    });
                                } else {
                                    mAppContainer.getShoppingCart().setSelectedPaymentMethod(null);
                                }
                            }
                        });
                    } catch (JSONException | StringIndexOutOfBoundsException | IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onFail();
                            }
                        });
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onFail();
                        }
                    });
                }
            }

            // Leaves the loading state as it is and shows an indefinite snackbar whose retry
            // action runs the whole load again. It is always called on the UI thread.
            private void onFail() {
                Snackbar snackbar = Snackbar.make(findViewById(R.id.root), "خطا در اتصال", Snackbar.LENGTH_INDEFINITE).setAction("تلاش مجدد", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getPaymentMethods();
                    }
                });
                View sbView = snackbar.getView();
                TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                textView.setTypeface(mAppContainer.getIranSansBoldTypeFace());
                TextView actionTextView = (TextView) sbView.findViewById(R.id.snackbar_action);
                actionTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.main_color));
                actionTextView.setTypeface(mAppContainer.getIranSansBoldTypeFace());
                snackbar.show();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();


        // Runs on every resume, so returning here while still logged out opens the login screen
        // again.
        if (!mAppContainer.getUserSession().userIsLoggedIn()) {
            Intent intent = new Intent(this, LoginRegisterActivity.class);
            startActivityForResult(intent, LOGIN_REQUEST_CODE);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled login, or any result other than RESULT_OK for the login request, closes this
        // screen.
        if (requestCode == LOGIN_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Get PaymentMethods
            getPaymentMethods();
        } else {
            finish();
        }

    }

    /**
     * Reads the customer, the shipping rate and the payment method from the shared cart, so the
     * next button must store the chosen method first. Views are switched to loading before the
     * call; success leaves for another screen, and failure restores the form through onFail.
     */
    private void createOrder() {

        // Generating Url
        HttpUrl orderCreateUrl = HttpUrlBuilder.getSyvetorUrlBuilder().addPathSegments("checkout").build();


        // Generating RequestBody as json
        JSONObject createOrderData = mAppContainer.getShoppingCart().getCartSessionJSON(mAppContainer.getCustomer() != null ? mAppContainer.getCustomer().getId() : null, mAppContainer.getCustomer() != null ? mAppContainer.getCustomer().getBillingAddress() : null, mAppContainer.getShoppingCart().getSelectedShippingRate() != null ? mAppContainer.getShoppingCart().getSelectedShippingRate().getId() : null, mAppContainer.getShoppingCart().getSelectedPaymentMethod() != null ? mAppContainer.getShoppingCart().getSelectedPaymentMethod().getId() : null);
        // Terms and notes go into the cart JSON's "checkout" object. If that object is missing,
        // the JSONException skips both additions and the order is still sent.
        try {
            if (termsIsEnable) {
                createOrderData.getJSONObject("checkout").put("terms", "on");
                createOrderData.getJSONObject("checkout").put("terms-field", 1);
            }
            // Notes are sent only when non-empty. Whitespace-only text still counts as a note.
            if (!mNotesEditText.getText().toString().isEmpty()) {
                createOrderData.getJSONObject("checkout").put("order_comments", mNotesEditText.getText().toString());
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        Log.d(TAG, "createOrderData: " + createOrderData);

        // Generating Request Object
        Request orderCreateRequest = new Request.Builder()
                .url(orderCreateUrl.toString())
                .header("Content-Type", "application/json; charset=utf-8")
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), createOrderData.toString()))
                .build();


        // Show Loading
        mProgressBar.setVisibility(View.VISIBLE);
        // The loading state is set before the call, and the failure path here restores it.
        mPaymentContainer.setVisibility(View.GONE);
        mNextBtn.setEnabled(false);


        mOkHttpClient.newCall(orderCreateRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, e.toString(), e);
                // onFail posts to the UI thread itself, so it is called straight from the network
                // thread.
                onFail("خطا در ثبت سفارش");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseString = response.body().string();
                Log.d(TAG, "Code: " + response.code() + ", OrderCreateResponse: " + responseString);
                try {
                    // The body is parsed before the status check, so both success and error bodies
                    // must hold a JSON object. Otherwise only the generic message is shown.
                    JSONObject bodyJson = new JSONObject(responseString.substring(responseString.indexOf("{"), responseString.lastIndexOf("}") + 1));
                    if (response.isSuccessful()) {

                        JSONObject orderJson = bodyJson.getJSONObject("order");

                        // Jackson mapping errors raise IOException, which the catch below also
                        // turns into the generic message.
                        final Order createdOrder = mObjectMapper.readValue(orderJson.toString(), Order.class);
                        Log.d(TAG, "Order Created: " + createdOrder);


                        // Kept for the completion-screen extras built on the UI thread.
                        final int orderId = createdOrder.getId();


                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {


                                // Empty shopping cart after order creation
                                mAppContainer.setShoppingCart(new ShoppingCart());
                                // The empty cart replaces the ordered one in the cache too, so the
                                // ordered items are not shown again.
                                mAppContainer.syncShoppingCartWithCache();


                                // needsPayment here comes from the created order, not from the
                                // gateway load.
                                if (createdOrder.isNeedsPayment()) {

                                    Log.d(TAG, "createdOrder.getPayUrl(): " + createdOrder.getPayUrl());

                                    // Without shop options, payment always opens in the external
                                    // browser.
                                    if (mAppContainer.getShopOptions() != null && mAppContainer.getShopOptions().isInAppPayment()) {
                                        Intent orderDetailIntent = OrderDetailActivity.newIntent(mActivity, createdOrder.getId());

                                        Intent ordersHistoryIntent = new Intent(mActivity, OrdersHistoryActivity.class);

                                        Intent homeIntent = new Intent(mActivity, HomeActivity.class);

                                        Intent payWebViewIntent = OrderPayWebViewActivity.newIntent(mActivity, createdOrder.getPayUrl());


                                        Intent[] intents = new Intent[]{homeIntent, ordersHistoryIntent, orderDetailIntent, payWebViewIntent};
                                        // The last intent is on top, so backing out of the payment
                                        // web view goes to the order detail, then to the order
                                        // history, then home.
                                        startActivities(intents);

                                        finish();
                                    } else {
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(createdOrder.getPayUrl()));


                                        Intent orderDoneIntent = new Intent(mActivity, OrderCompletedActivity.class);
                                        orderDoneIntent.putExtra("order_id", orderId);
                                        // The completion screen starts in a new task with
                                        // CLEAR_TOP. The browser intent is listed after it, so
                                        // leaving the browser lands on the completion screen.
                                        orderDoneIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);


                                        Intent[] intents = new Intent[]{orderDoneIntent, browserIntent};
                                        startActivities(intents);

                                        finish();
                                    }
                                } else {
                                    // Orders that need no payment go straight to the completion
                                    // screen with their id.
                                    Intent orderDoneIntent = new Intent(mActivity, OrderCompletedActivity.class);
                                    orderDoneIntent.putExtra("order_id", orderId);
                                    orderDoneIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(orderDoneIntent);
                                    finish();
                                }


                            }
                        });
                    } else {
                        // The server's data.error text is shown with its HTML turned into plain
                        // text. A missing error key falls back to the generic message, and a
                        // missing data object throws, which also shows the generic message.
                        onFail(Html.fromHtml(bodyJson.getJSONObject("data").optString("error", "خطا در ثبت سفارش")).toString());
                    }
                } catch (JSONException | StringIndexOutOfBoundsException | IOException e) {
                    Log.e(TAG, e.toString(), e);
                    onFail("خطا در ثبت سفارش");
                }
            }


            // Unlike the load's onFail, this one offers only a dismiss action and restores the
            // form, so the shopper can press next again to retry.
            private void onFail(final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final Snackbar snackbar = Snackbar.make(findViewById(R.id.root), message, Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction("باشه", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                snackbar.dismiss();
                            }
                        });
                        View sbView = snackbar.getView();
                        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);
                        textView.setTypeface(mAppContainer.getIranSansBoldTypeFace());


                        // Adds 5dp of extra line spacing, turned into pixels for the screen. At
                        // density 2 that is 10px, which helps server messages that wrap over
                        // several lines.
                        textView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()), 1);

                        TextView actionTextView = (TextView) sbView.findViewById(R.id.snackbar_action);
                        actionTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.main_color));
                        actionTextView.setTypeface(mAppContainer.getIranSansBoldTypeFace());
                        snackbar.show();

                        mProgressBar.setVisibility(View.GONE);
                        mPaymentContainer.setVisibility(View.VISIBLE);
                        mNextBtn.setEnabled(true);
                    }
                });
            }
        });
    }

}
