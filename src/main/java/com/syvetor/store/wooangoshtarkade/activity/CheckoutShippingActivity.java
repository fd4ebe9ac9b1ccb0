/*
 * Shows the customer's saved address and lets them pick a shipping rate before payment. onCreate
 * sets each field's visibility, required flag and label (the defaults, or overrides from the
 * shop's "billing" checkout-field list) and binds the views. If the user is logged in, it then
 * either forces the address screen when a required value is missing or fetches rates.
 * getShippingMethods posts the cart session and builds one radio button per returned rate; Next
 * stores the chosen rate in the shopping cart and opens payment selection. The flag and label
 * fields are shared by setupAddressView and customerAddressIsValid, so they must be set before
 * either runs.
 */
package com.syvetor.store.wooangoshtarkade.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.syvetor.store.wooangoshtarkade.R;
import com.syvetor.store.wooangoshtarkade.model.CheckoutField;
import com.syvetor.store.wooangoshtarkade.model.CustomerAddress;
import com.syvetor.store.wooangoshtarkade.model.ShippingRate;
import com.syvetor.store.wooangoshtarkade.model.ShopOptionsV2;
import com.syvetor.store.wooangoshtarkade.model.State;
import com.syvetor.store.wooangoshtarkade.utils.HttpUrlBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
 * Uses mAppContainer, mOkHttpClient, mObjectMapper and mActivity, which are not declared here and
 * come from the base class.
 */
public class CheckoutShippingActivity extends BaseActivity {

    private static final String TAG = "CheckoutShipping";

    /**
     * Both address request codes are switched on in onActivityResult. When the address screen is
     * cancelled, the forcing code closes this screen, while the plain code leaves it open with the
     * old data.
     */
    public static final int CUSTOMER_ADDRESS_ACTIVITY_FORCE_REQUEST_CODE = 2;
    public static final int CUSTOMER_ADDRESS_ACTIVITY_REQUEST_CODE = 3;
    private static final int LOGIN_REQUEST_CODE = 1;

    /**
     * Read from the app container. setupAddressView compares each State's id with the shipping
     * address's state value to show that state's name.
     */
    List<State> mStates = new ArrayList<>();

    TextView mFirstNameLabel;
    TextView mFirstNameValue;
    TextView mLastNameLabel;
    TextView mLastNameValue;
    TextView mPhoneLabel;
    TextView mPhoneValue;
    TextView mEmailLabel;
    TextView mEmailValue;
    TextView mCompanyLabel;
    TextView mCompanyValue;
    TextView mStateLabel;
    TextView mStateValue;
    TextView mCityLabel;
    TextView mCityValue;
    TextView mAddress1Label;
    TextView mAddress1Value;
    TextView mAddress2Label;
    TextView mAddress2Value;
    TextView mPostCodeLabel;
    TextView mPostCodeValue;
    View mNameContainer;
    View mFirstNameContainer;
    View mLastNameContainer;
    View mPhoneContainer;
    View mEmailContainer;
    View mCompanyContainer;
    View mStateAndCityContainer;
    View mStateContainer;
    View mCityContainer;
    View mAddress1Container;
    View mAddress2Container;
    View mPostCodeContainer;

    /**
     * The radio group stays hidden and the progress bar shows until a rate request succeeds.
     */
    ProgressBar mShippingMethodsProgressBar;
    RadioGroup mShippingMethodsRadioGroup;
    /**
     * Refilled on every successful response. Each radio button's tag holds its rate's id, so Next
     * can map the checked button back to a ShippingRate.
     */
    List<ShippingRate> mShippingRates;
    /**
     * Kept in the same order as the radio group's children and cleared with them before each
     * rebuild.
     */
    List<RadioButton> mShippingRadioButtons = new ArrayList<>();

    ShopOptionsV2 mShopOptionsV2;
    Button mChangeAddressBtn;
    Button mNextBtn;

    /**
     * Label text for each field. onCreate sets defaults, the checkout-field list may replace them,
     * and setupAddressView shows each one with ":" appended.
     */
    String firstNameLabel;
    String lastNameLabel;
    String phoneLabel;
    String companyLabel;
    String emailLabel;
    String stateLabel;
    String cityLabel;
    String postCodeLabel;
    String addressLabel;
    String address2Label;

    /**
     * Decide which containers setupAddressView shows or removes with GONE.
     */
    boolean mFirstNameIsVisible;
    boolean mLastNameIsVisible;
    boolean mPhoneIsVisible;
    boolean mCompanyIsVisible;
    boolean mEmailIsVisible;
    boolean mStateIsVisible;
    boolean mCityIsVisible;
    boolean mAddressIsVisible;
    boolean mAddress2IsVisible;
    boolean mPostCodeIsVisible;

    /**
     * Read only by customerAddressIsValid. There is no state flag because the state check there
     * applies whatever the flags say.
     */
    boolean mFirstNameIsRequired;
    boolean mLastNameIsRequired;
    boolean mPhoneIsRequired;
    boolean mCompanyIsRequired;
    boolean mEmailIsRequired;
    boolean mCityIsRequired;
    boolean mAddressIsRequired;
    boolean mAddress2IsRequired;
    boolean mPostCodeIsRequired;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout_shipping);

        // Shop options are read before the field setup below because the custom checkout-field
        // list comes from them.
        mShopOptionsV2 = mAppContainer.getShopOptions();
        mStates = mAppContainer.getStates();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mShippingRates = new ArrayList<>();

        // Defaults used when no custom field list applies: company, email and the second address
        // line are hidden and optional, and the other fields are shown and required.
        mFirstNameIsVisible = true;
        mLastNameIsVisible = true;
        mPhoneIsVisible = true;
        mCompanyIsVisible = false;
        mEmailIsVisible = false;
        mStateIsVisible = true;
        mCityIsVisible = true;
        mPostCodeIsVisible = true;
        mAddressIsVisible = true;
        mAddress2IsVisible = false;

        mFirstNameIsRequired = true;
        mLastNameIsRequired = true;
        mPhoneIsRequired = true;
        mCompanyIsRequired = false;
        mEmailIsRequired = false;
        mCityIsRequired = true;
        mPostCodeIsRequired = true;
        mAddressIsRequired = true;
        mAddress2IsRequired = false;

        // Default labels, kept unless the checkout-field list supplies its own.
        firstNameLabel = "نام";
        lastNameLabel = "نام خانوادگی";
        phoneLabel = "تلفن همراه";
        companyLabel = "نام شرکت";
        emailLabel = "پست الکترونیک";
        stateLabel = "استان";
        cityLabel = "شهر";
        postCodeLabel = "کد پستی";
        addressLabel = "آدرس";
        address2Label = "ادامه آدرس";

        // The override runs only when the plugin flag is set and the options hold a non-empty
        // "billing" list. A missing key or an empty list keeps the defaults above.
        if (mAppContainer.isHasEditCheckoutFieldsPlugin()
                && mShopOptionsV2 != null
                && mShopOptionsV2.getCustomCheckoutFields() != null
                && mShopOptionsV2.getCustomCheckoutFields().containsKey("billing")
                && mShopOptionsV2.getCustomCheckoutFields().get("billing").size() > 0) {

            // Every field is first hidden and made optional, so only fields named in the list can
            // come back. For example, a list holding only billing_phone with visible and required
            // set to true leaves just the phone row shown, and the validity check then needs only
            // the phone and the state.
            mFirstNameIsVisible = false;
            mFirstNameIsRequired = false;
            mLastNameIsVisible = false;
            mLastNameIsRequired = false;
            mPhoneIsVisible = false;
            mPhoneIsRequired = false;
            mEmailIsVisible = false;
            mEmailIsRequired = false;
            mCompanyIsVisible = false;
            mCompanyIsRequired = false;
            mAddressIsVisible = false;
            mAddressIsRequired = false;
            mAddress2IsVisible = false;
            mAddress2IsRequired = false;
            mCityIsVisible = false;
            mCityIsRequired = false;
            mStateIsVisible = false;
            mPostCodeIsVisible = false;
            mPostCodeIsRequired = false;

            List<CheckoutField> checkoutFields = mShopOptionsV2.getCustomCheckoutFields().get("billing");
            for (CheckoutField checkoutField : checkoutFields) {

                // Names that match no case are skipped. billing_state sets only the label and
                // visibility, since state has no required flag.
                switch (checkoutField.getName()) {
                    case "billing_first_name":
                        firstNameLabel = checkoutField.getLabel();
                        mFirstNameIsVisible = checkoutField.isVisible();
                        mFirstNameIsRequired = checkoutField.isRequired();
                        break;
                    case "billing_last_name":
                        lastNameLabel = checkoutField.getLabel();
                        mLastNameIsVisible = checkoutField.isVisible();
                        mLastNameIsRequired = checkoutField.isRequired();
                        break;
                    case "billing_phone":
                        phoneLabel = checkoutField.getLabel();
                        mPhoneIsVisible = checkoutField.isVisible();
                        mPhoneIsRequired = checkoutField.isRequired();
                        break;
                    case "billing_email":
                        emailLabel = checkoutField.getLabel();
                        mEmailIsVisible = checkoutField.isVisible();
                        mEmailIsRequired = checkoutField.isRequired();
                        break;
                    case "billing_company":
                        companyLabel = checkoutField.getLabel();
                        mCompanyIsVisible = checkoutField.isVisible();
                        mCompanyIsRequired = checkoutField.isRequired();
                        break;
                    case "billing_address_1":
                        addressLabel = checkoutField.getLabel();
                        mAddressIsVisible = checkoutField.isVisible();
                        mAddressIsRequired = checkoutField.isRequired();
                        break;
                    case "billing_address_2":
                        address2Label = checkoutField.getLabel();
                        mAddress2IsVisible = checkoutField.isVisible();
                        mAddress2IsRequired = checkoutField.isRequired();
                        break;
                    case "billing_city":
                        cityLabel = checkoutField.getLabel();
                        mCityIsVisible = checkoutField.isVisible();
                        mCityIsRequired = checkoutField.isRequired();
                        break;
                    case "billing_state":
                        stateLabel = checkoutField.getLabel();
                        mStateIsVisible = checkoutField.isVisible();
                        break;
                    case "billing_postcode":
                        postCodeLabel = checkoutField.getLabel();
                        mPostCodeIsVisible = checkoutField.isVisible();
                        mPostCodeIsRequired = checkoutField.isRequired();
                        break;
                }

            }

        }

        // A voluntary edit uses the non-forcing code, so backing out of the address screen keeps
        // this screen and its current rates.
        mChangeAddressBtn = (Button) findViewById(R.id.changeAddressBtn);
        mChangeAddressBtn.setTypeface(mAppContainer.getIranSansBoldTypeFace());
        mChangeAddressBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCustomerAddressActivity(CUSTOMER_ADDRESS_ACTIVITY_REQUEST_CODE);
            }
        });

        mNameContainer = findViewById(R.id.nameContainer);
        mFirstNameContainer = findViewById(R.id.firstNameContainer);
        mLastNameContainer = findViewById(R.id.lastNameContainer);
        mPhoneContainer = findViewById(R.id.phoneContainer);
        mEmailContainer = findViewById(R.id.emailContainer);
        mCompanyContainer = findViewById(R.id.companyContainer);
        mStateAndCityContainer = findViewById(R.id.stateAndCityContainer);
        mStateContainer = findViewById(R.id.stateContainer);
        mCityContainer = findViewById(R.id.cityContainer);
        mAddress1Container = findViewById(R.id.address1Container);
        mAddress2Container = findViewById(R.id.address2Container);
        mPostCodeContainer = findViewById(R.id.postCodeContainer);

        mFirstNameLabel = (TextView) findViewById(R.id.firstNameLabel);
        mFirstNameValue = (TextView) findViewById(R.id.firstNameValue);
        mLastNameLabel = (TextView) findViewById(R.id.lastNameLabel);
        mLastNameValue = (TextView) findViewById(R.id.lastNameValue);
        mPhoneLabel = (TextView) findViewById(R.id.phoneLabel);
        mPhoneValue = (TextView) findViewById(R.id.phoneValue);
        mEmailLabel = (TextView) findViewById(R.id.emailLabel);
        mEmailValue = (TextView) findViewById(R.id.emailValue);
        mCompanyLabel = (TextView) findViewById(R.id.companyLabel);
        mCompanyValue = (TextView) findViewById(R.id.companyValue);

        mStateLabel = (TextView) findViewById(R.id.stateLabel);
        mStateValue = (TextView) findViewById(R.id.stateValue);
        mCityLabel = (TextView) findViewById(R.id.cityLabel);
        mCityValue = (TextView) findViewById(R.id.cityValue);
        mAddress1Label = (TextView) findViewById(R.id.address1Label);
        mAddress1Value = (TextView) findViewById(R.id.address1Value);
        mAddress2Label = (TextView) findViewById(R.id.address2Label);
        mAddress2Value = (TextView) findViewById(R.id.address2Value);
        mPostCodeLabel = (TextView) findViewById(R.id.postCodeLabel);
        mPostCodeValue = (TextView) findViewById(R.id.postCodeValue);

        mShippingMethodsProgressBar = (ProgressBar) findViewById(R.id.shippingMethodsProgressBar);
        mShippingMethodsProgressBar.setVisibility(View.VISIBLE);

        mShippingMethodsRadioGroup = (RadioGroup) findViewById(R.id.shippingMethodsRadioGroup);
        mShippingMethodsRadioGroup.setVisibility(View.GONE);

        mNextBtn = (Button) findViewById(R.id.nextBtn);
        mNextBtn.setTypeface(mAppContainer.getIranSansBoldTypeFace());
        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // getCheckedRadioButtonId is -1 when nothing is checked, and then no button
                // matches below.
                Log.d(TAG, "SelectedShippingMethod: " + mShippingMethodsRadioGroup.getCheckedRadioButtonId());

                ShippingRate selectedShippingRate = null;

                // Finds the button whose id equals the checked id, then the rate whose id equals
                // that button's tag. If nothing is checked or the rate list is empty, the
                // selection stays null and null is stored.
                for (RadioButton radioButton : mShippingRadioButtons) {

                    if (radioButton.getId() == mShippingMethodsRadioGroup.getCheckedRadioButtonId()) {

                        for (ShippingRate shippingRate : mShippingRates) {
                            if (shippingRate.getId().equals(radioButton.getTag())) {
                                selectedShippingRate = shippingRate;
                                break;
                            }
                        }

                        break;

                    }

                }

                if (selectedShippingRate != null) {
                    Log.d(TAG, "selectedShippingRate: " + selectedShippingRate);
                }

                // The choice, possibly null, is saved in the cart and synced to the cache before
                // the payment screen opens.
                mAppContainer.getShoppingCart().setSelectedShippingRate(selectedShippingRate);
                mAppContainer.syncShoppingCartWithCache();

                Intent intent = new Intent(mActivity, SelectPaymentMethodActivity.class);
                startActivity(intent);

            }
        });

        // The address is filled in before the login check. A logged-out user is sent to login by
        // onResume, and onActivityResult continues the flow from there.
        setupAddressView();

        if (mAppContainer.getUserSession().userIsLoggedIn()) {

            // An address missing a required value must be completed before rates are requested,
            // because the request sends that address.
            if (!customerAddressIsValid()) {
                openCustomerAddressActivity(CUSTOMER_ADDRESS_ACTIVITY_FORCE_REQUEST_CODE);
            } else {
                getShippingMethods();
            }

        }

    }

    /**
     * Runs on every resume, so each return to this screen while logged out opens the login screen
     * again. A cancelled login then reaches finish through onActivityResult.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!mAppContainer.getUserSession().userIsLoggedIn()) {
            Intent loginIntent = new Intent(this, LoginRegisterActivity.class);
            startActivityForResult(loginIntent, LOGIN_REQUEST_CODE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The toolbar's up arrow simply closes this screen.
            case android.R.id.home: {
                finish();
                result = true;
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Name, company, state, city, both address lines and postcode come from the shipping address;
     * phone and email come from the billing address. A required field needs a non-null, non-empty
     * value, an optional one passes whatever it holds, and the state is always needed. A null
     * shipping address fails at once, while a null billing address fails only if phone or email is
     * required. With the defaults, an empty company passes and an empty phone fails.
     */
    private boolean customerAddressIsValid() {

        CustomerAddress billingAddress = mAppContainer.getCustomer().getBillingAddress();
        CustomerAddress shippingAddress = mAppContainer.getCustomer().getShippingAddress();

        return (shippingAddress != null
                && (!mFirstNameIsRequired || (shippingAddress.getFirstName() != null && !shippingAddress.getFirstName().isEmpty()))
                && (!mLastNameIsRequired || (shippingAddress.getLastName() != null && !shippingAddress.getLastName().isEmpty()))
                && (!mPhoneIsRequired || (billingAddress != null && billingAddress.getPhone() != null && !billingAddress.getPhone().isEmpty()))
                && (!mEmailIsRequired || (billingAddress != null && billingAddress.getEmail() != null && !billingAddress.getEmail().isEmpty()))
                && (!mCompanyIsRequired || (shippingAddress.getCompany() != null && !shippingAddress.getCompany().isEmpty()))
                && (shippingAddress.getState() != null && !shippingAddress.getState().isEmpty())
                && (!mCityIsRequired || (shippingAddress.getCity() != null && !shippingAddress.getCity().isEmpty()))
                && (!mAddressIsRequired || (shippingAddress.getAddress1() != null && !shippingAddress.getAddress1().isEmpty()))
                && (!mAddress2IsRequired || (shippingAddress.getAddress2() != null && !shippingAddress.getAddress2().isEmpty()))
                && (!mPostCodeIsRequired || (shippingAddress.getPostcode() != null && !shippingAddress.getPostcode().isEmpty())));

    }

    /**
     * The request code lets onActivityResult decide whether a cancelled edit closes this screen.
     */
    private void openCustomerAddressActivity(int requestCode) {
        Intent intent = new Intent(this, CustomerAddressActivity.class);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Called from onCreate, from the snackbar retry and after each login or address result. It
     * locks the screen into its loading state, then rebuilds the rate choices from the server
     * reply.
     */
    private void getShippingMethods() {

        mShippingMethodsProgressBar.setVisibility(View.VISIBLE);
        mShippingMethodsRadioGroup.setVisibility(View.GONE);
        // Next stays disabled until a successful reply, so it cannot store a rate from a stale or
        // half-built list.
        mNextBtn.setEnabled(false);

        // The rates depend on the shipping address sent here, which is why every address change
        // triggers a new request.
        JSONObject requestJson = mAppContainer.getShoppingCart().getCartSessionJSON(mAppContainer.getCustomer().getId(), mAppContainer.getCustomer().getShippingAddress(), null, null);
        Log.d(TAG, "requestJson: " + requestJson);
        // A fixed path appended to the app's base URL builder. The cart JSON is posted as a UTF-8
        // JSON body.
        HttpUrl url = HttpUrlBuilder.getSyvetorUrlBuilder()
                .addPathSegments("checkout/get_shipping_methods")
                .build();
        Request request = new Request.Builder()
                .url(url)
                .header("Content-Type", "application/json; charset=utf-8")
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestJson.toString()))
                .build();

        // The callbacks run off the main thread, so every view change below goes through
        // runOnUiThread.
        mOkHttpClient.newCall(request).enqueue(new Callback() {

            // Shows an indefinite snackbar whose action calls getShippingMethods again. The
            // progress bar stays visible and Next stays disabled until a later request succeeds.
            private void onFail() {

                Snackbar snackbar = Snackbar.make(findViewById(R.id.root), "خطا در اتصال", Snackbar.LENGTH_INDEFINITE).setAction("تلاش مجدد", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getShippingMethods();
                    }
                });

                // The snackbar's message and action text views are restyled to match the app's
                // colours and bold typeface.
                final View sbView = snackbar.getView();
                TextView messageTextView = (TextView) sbView.findViewById(R.id.snackbar_text);
                messageTextView.setTextColor(Color.WHITE);
                messageTextView.setTypeface(mAppContainer.getIranSansBoldTypeFace());

                TextView actionTextView = (TextView) sbView.findViewById(R.id.snackbar_action);
                actionTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.main_color));
                actionTextView.setTypeface(mAppContainer.getIranSansBoldTypeFace());

                snackbar.show();

            }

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

                // The body is read once, before the status check, so it can be logged on both
                // paths.
                final String body = response.body().string();
                Log.d(TAG, "Response: " + body);

                // Any non-success status goes straight to the retry snackbar without parsing.
                if (response.isSuccessful()) {

                    try {

                        // Cleared before parsing so a retry replaces the earlier rates instead of
                        // adding to them.
                        mShippingRates.clear();

                        // Keeps only the text from the first "{" to the last "}". For example, a
                        // body of junk + "{…}" + newline parses as "{…}". If there is no "{",
                        // indexOf returns -1 and substring throws StringIndexOutOfBoundsException,
                        // which is caught below. Missing "data", flag or "rates" keys throw
                        // JSONException.
                        JSONObject responseJson = new JSONObject(body.substring(body.indexOf("{"), body.lastIndexOf("}") + 1));
                        final JSONObject dataJson = responseJson.getJSONObject("data");
                        final boolean needsShipping = dataJson.getBoolean("needs_shipping");
                        final boolean showShipping = dataJson.getBoolean("show_shipping");

                        // Each array element is turned back into JSON text and mapped into a
                        // ShippingRate. A mapping failure is an IOException, which the catch below
                        // also turns into the retry snackbar.
                        for (int i = 0; i < dataJson.getJSONArray("rates").length(); i++) {
                            mShippingRates.add(mObjectMapper.readValue(dataJson.getJSONArray("rates").getString(i), ShippingRate.class));
                        }

                        Log.d(TAG, "mShippingRates: " + mShippingRates);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Both flags must be true to offer a choice. Otherwise no rate is
                                // stored and checkout moves straight to payment without waiting
                                // for Next, and this screen closes.
                                if (needsShipping && showShipping) {

                                    if (mShippingRates.size() > 0) {

                                        // Both the button list and the group's views are cleared
                                        // so repeated loads do not duplicate choices.
                                        mShippingRadioButtons.clear();
                                        mShippingMethodsRadioGroup.removeAllViews();

                                        for (ShippingRate shippingRate: mShippingRates) {
                                            // Inflated without a parent and then added to the
                                            // group, so the group controls single selection.
                                            RadioButton shippingRadioButton = (RadioButton) getLayoutInflater().inflate(R.layout.radio_button, null);
                                            shippingRadioButton.setTypeface(mAppContainer.getIranSansRegularTypeFace());
                                            shippingRadioButton.setTextColor(getResources().getColor(R.color.gray));
                                            // A rate with cost 0 (or below) shows only its label.
                                            // A positive cost appends the formatted price in
                                            // parentheses.
                                            if (shippingRate.getCost() > 0) {
                                                shippingRadioButton.setText(shippingRate.getLabel() + " (" + shippingRate.getFormattedPrice() + ")");
                                            } else {
                                                shippingRadioButton.setText(shippingRate.getLabel());
                                            }
                                            // This tag is what Next compares against each rate's
                                            // id.
                                            shippingRadioButton.setTag(shippingRate.getId());
                                            mShippingMethodsRadioGroup.addView(shippingRadioButton);
                                            mShippingRadioButtons.add(shippingRadioButton);
                                        }

                                        // The first rate is preselected, so Next always yields a
                                        // rate whenever at least one exists.
                                        mShippingRadioButtons.get(0).setChecked(true);

                                        mShippingMethodsProgressBar.setVisibility(View.GONE);
                                        mNextBtn.setEnabled(true);
                                        mShippingMethodsRadioGroup.setVisibility(View.VISIBLE);

                                    } else {
                                        // Shipping is needed but no rates came back. Next is
                                        // enabled while the group stays hidden, so pressing it
                                        // stores a null rate.
                                        mShippingMethodsProgressBar.setVisibility(View.GONE);
                                        mNextBtn.setEnabled(true);
                                    }

                                } else {
                                    mAppContainer.getShoppingCart().setSelectedShippingRate(null);
                                    Intent intent = new Intent(mActivity, SelectPaymentMethodActivity.class);
                                    startActivity(intent);
                                    finish();
                                }

                            }
                        });

                    } catch (JSONException | StringIndexOutOfBoundsException | IOException e) {
                        // JSON errors, a body without braces and rate mapping failures all end in
                        // the same retry snackbar.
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
        });

    }

    /**
     * Applies the visibility flags and labels to the views, then fills in the values from the
     * current customer. It runs from onCreate and after each login or address result, so the
     * screen reflects the latest saved address.
     */
    private void setupAddressView() {

        if (mFirstNameIsVisible) {
            mFirstNameContainer.setVisibility(View.VISIBLE);
        } else {
            mFirstNameContainer.setVisibility(View.GONE);
        }

        if (mLastNameIsVisible) {
            mLastNameContainer.setVisibility(View.VISIBLE);
        } else {
            mLastNameContainer.setVisibility(View.GONE);
        }

        // The name row is removed only when both first and last name are hidden; either one
        // visible keeps it.
        if (!mFirstNameIsVisible && !mLastNameIsVisible) {
            mNameContainer.setVisibility(View.GONE);
        } else {
            mNameContainer.setVisibility(View.VISIBLE);
        }

        if (mPhoneIsVisible) {
            mPhoneContainer.setVisibility(View.VISIBLE);
        } else {
            mPhoneContainer.setVisibility(View.GONE);
        }

        if (mEmailIsVisible) {
            mEmailContainer.setVisibility(View.VISIBLE);
        } else {
            mEmailContainer.setVisibility(View.GONE);
        }

        if (mCompanyIsVisible) {
            mCompanyContainer.setVisibility(View.VISIBLE);
        } else {
            mCompanyContainer.setVisibility(View.GONE);
        }

        if (mAddressIsVisible) {
            mAddress1Container.setVisibility(View.VISIBLE);
        } else {
            mAddress1Container.setVisibility(View.GONE);
        }

        if (mAddress2IsVisible) {
            mAddress2Container.setVisibility(View.VISIBLE);
        } else {
            mAddress2Container.setVisibility(View.GONE);
        }

        if (mCityIsVisible) {
            mCityContainer.setVisibility(View.VISIBLE);
        } else {
            mCityContainer.setVisibility(View.GONE);
        }

        if (mStateIsVisible) {
            mStateContainer.setVisibility(View.VISIBLE);
        } else {
            mStateContainer.setVisibility(View.GONE);
        }

        // The shared state-and-city row disappears only when both of its fields are hidden.
        if (!mStateIsVisible && !mCityIsVisible) {
            mStateAndCityContainer.setVisibility(View.GONE);
        } else {
            mStateAndCityContainer.setVisibility(View.VISIBLE);
        }

        if (mPostCodeIsVisible) {
            mPostCodeContainer.setVisibility(View.VISIBLE);
        } else {
            mPostCodeContainer.setVisibility(View.GONE);
        }

        mFirstNameLabel.setText(firstNameLabel + ":");
        mLastNameLabel.setText(lastNameLabel + ":");
        mPhoneLabel.setText(phoneLabel + ":");
        mEmailLabel.setText(emailLabel + ":");
        mCompanyLabel.setText(companyLabel + ":");
        mAddress1Label.setText(addressLabel + ":");
        mAddress2Label.setText(address2Label + ":");
        mCityLabel.setText(cityLabel + ":");
        mPostCodeLabel.setText(postCodeLabel + ":");
        mStateLabel.setText(stateLabel + ":");

        // With no customer, every value view is cleared instead.
        if (mAppContainer.getCustomer() != null) {

            CustomerAddress customerBillingAddress = mAppContainer.getCustomer().getBillingAddress();
            CustomerAddress customerShippingAddress = mAppContainer.getCustomer().getShippingAddress();

            // Phone and email come from the billing address, matching the fields
            // customerAddressIsValid checks there.
            if (customerBillingAddress != null) {
                mPhoneValue.setText(customerBillingAddress.getPhone());
                mEmailValue.setText(customerBillingAddress.getEmail());
            } else {
                mPhoneValue.setText(null);
                mEmailValue.setText(null);
            }

            if (customerShippingAddress != null) {

                mFirstNameValue.setText(customerShippingAddress.getFirstName());
                mLastNameValue.setText(customerShippingAddress.getLastName());
                mCompanyValue.setText(customerShippingAddress.getCompany());
                // Cleared first, then set only if a State id matches the address's state. With no
                // match, or an empty state list, the view stays blank.
                mStateValue.setText(null);
                mCityValue.setText(customerShippingAddress.getCity());
                mAddress1Value.setText(customerShippingAddress.getAddress1());
                mAddress2Value.setText(customerShippingAddress.getAddress2());
                mPostCodeValue.setText(customerShippingAddress.getPostcode());

                // The states are read again from the container on each call instead of reusing the
                // list loaded in onCreate.
                mStates = mAppContainer.getStates();

                if (customerShippingAddress.getState() != null && customerShippingAddress.getState().length() > 0 && mStates.size() > 0) {

                    for (State state : mStates) {

                        if (state.getId().equals(customerShippingAddress.getState())) {
                            mStateValue.setText(state.getName());
                            break;
                        }

                    }

                }

            } else {

                mFirstNameValue.setText(null);
                mLastNameValue.setText(null);
                mCompanyValue.setText(null);
                mStateValue.setText(null);
                mCityValue.setText(null);
                mAddress1Value.setText(null);
                mAddress2Value.setText(null);
                mPostCodeValue.setText(null);

            }

        } else {

            mPhoneValue.setText(null);
            mEmailValue.setText(null);

            mFirstNameValue.setText(null);
            mLastNameValue.setText(null);
            mCompanyValue.setText(null);
            mStateValue.setText(null);
            mCityValue.setText(null);
            mAddress1Value.setText(null);
            mAddress2Value.setText(null);
            mPostCodeValue.setText(null);

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The login result continues the flow started in onCreate: it refreshes the address, then
        // forces an address edit or fetches rates. A cancelled login closes this screen.
        switch (requestCode) {
            case LOGIN_REQUEST_CODE: {
                if (resultCode == RESULT_OK) {
                    setupAddressView();
                    if (!customerAddressIsValid()) {
                        openCustomerAddressActivity(CUSTOMER_ADDRESS_ACTIVITY_FORCE_REQUEST_CODE);
                    } else {
                        getShippingMethods();
                    }
                } else {
                    finish();
                }
                break;
            }
            // A forced edit that is cancelled closes the screen, since the address still lacks a
            // required value. A successful one refreshes the address and requests rates.
            case CUSTOMER_ADDRESS_ACTIVITY_FORCE_REQUEST_CODE: {
                if (resultCode == RESULT_OK) {
                    setupAddressView();
                    getShippingMethods();
                } else {
                    finish();
                }
                break;
            }
            // A voluntary edit requests rates only when it succeeds. A cancel keeps the current
            // address and rates.
            case CUSTOMER_ADDRESS_ACTIVITY_REQUEST_CODE: {
                if (resultCode == RESULT_OK) {
                    setupAddressView();
                    getShippingMethods();
                }
                break;
            }
            default:
                break;
        }
    }

}
