/*
 * Collects one customer address on a single form, saves it locally and sends it to the shop's
 * customer update endpoint. onCreate sets each field's label, visibility and required flag from
 * built-in defaults, which the shop's custom "billing" checkout fields can override, and links the
 * state spinner to a city spinner or a free-text city. onResume sends a logged-out user to login
 * and otherwise fills the form from the stored customer. The Next button checks the fields in a
 * fixed order, builds one address used for both shipping and billing, stores the customer and
 * POSTs it, and the activity finishes with RESULT_OK only when the server answers with a success
 * code.
 */
package com.syvetor.store.wooangoshtarkade.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvetor.store.wooangoshtarkade.R;
import com.syvetor.store.wooangoshtarkade.UserSession;
import com.syvetor.store.wooangoshtarkade.adapter.IranStatesSpinnerAdapter;
import com.syvetor.store.wooangoshtarkade.model.CartLineItem;
import com.syvetor.store.wooangoshtarkade.model.CheckoutField;
import com.syvetor.store.wooangoshtarkade.model.Customer;
import com.syvetor.store.wooangoshtarkade.model.CustomerAddress;
import com.syvetor.store.wooangoshtarkade.model.ShopOptionsV2;
import com.syvetor.store.wooangoshtarkade.model.State;
import com.syvetor.store.wooangoshtarkade.utils.HttpUrlBuilder;
import com.syvetor.store.wooangoshtarkade.utils.ProgressBarHelper;
import com.syvetor.store.wooangoshtarkade.utils.TouchEffect;
import com.fasterxml.jackson.core.JsonProcessingException;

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

public class CustomerAddressActivity extends BaseActivity {
    public static final String TAG = "CustomerAddressActivity";
    /**
     * Request code for the login screen started from onResume; onActivityResult matches on it.
     */
    public static final int LOGIN_REQUEST_CODE = 1;
    /**
     * One static listener instance is shared by every instance of this activity and is attached
     * only to the Next button.
     */
    public static final TouchEffect TOUCH = new TouchEffect();
    public Toolbar mToolbar;
    View mBtnNext;

    /**
     * Filled from the shopping cart in onResume each time a logged-in user returns.
     */
    List<CartLineItem> mLineItems;
    CitiesAdapter mCitiesAdapter;
    ShopOptionsV2 mShopOptionsV2;
    /**
     * Its item order must match mStates, because the selection listener uses the spinner position
     * as an index into mStates.
     */
    IranStatesSpinnerAdapter mIranStatesSpinnerAdapter;
    Spinner mStateSpinner;
    Spinner mCitiesSpinner;
    ProgressBar mCheckoutProgress;
    View mCheckoutFormView;

    UserSession mUserSession;

    /**
     * Starts empty and is replaced in onCreate with the states from the app container; each entry
     * may carry a list of cities.
     */
    List<State> mStates = new ArrayList<>();
    /**
     * Null until onResume runs for a logged-in user; the state listener and the submit path both
     * read it.
     */
    Customer mCustomer;

    EditText mFirstNameInput;
    EditText mLastNameInput;
    EditText mPhoneInput;
    EditText mEmailInput;
    EditText mCompanyInput;
    EditText mAddressInput;
    EditText mAddress2Input;
    EditText mCityInput;
    EditText mPostCodeInput;

    TextInputLayout mFirstNameInputLayout;
    TextInputLayout mLastNameInputLayout;
    TextInputLayout mPhoneInputLayout;
    TextInputLayout mEmailInputLayout;
    TextInputLayout mCompanyInputLayout;
    TextInputLayout mAddressInputLayout;
    TextInputLayout mAddress2InputLayout;
    TextInputLayout mCityInputLayout;
    TextInputLayout mPostCodeInputLayout;

    /**
     * Label, visible and required for each field start with defaults in onCreate, may be
     * overridden by the custom checkout fields, and are then read by the Next button's checks on
     * every tap.
     */
    String mFirstNameLabel;
    boolean mFirstNameIsVisible;
    boolean mFirstNameIsRequired;
    String mLastNameLabel;
    boolean mLastNameIsVisible;
    boolean mLastNameIsRequired;
    String mPhoneLabel;
    boolean mPhoneIsVisible;
    boolean mPhoneIsRequired;
    String mEmailLabel;
    boolean mEmailIsVisible;
    boolean mEmailIsRequired;
    String mCompanyLabel;
    boolean mCompanyIsVisible;
    boolean mCompanyIsRequired;
    /**
     * State has only a label and a visible flag: it is never checked as required, since the
     * spinner always offers a choice.
     */
    String mStateLabel;
    boolean mStateIsVisible;
    String mCityLabel;
    boolean mCityIsVisible;
    boolean mCityIsRequired;
    String mPostCodeLabel;
    boolean mPostCodeIsVisible;
    boolean mPostCodeIsRequired;
    String mAddressLabel;
    boolean mAddressIsVisible;
    boolean mAddressIsRequired;
    String mAddress2Label;
    boolean mAddress2IsVisible;
    boolean mAddress2IsRequired;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);

        // Shop options and states are read before any view is set up, because the custom field
        // rules below and the state listener depend on them.
        mShopOptionsV2 = mAppContainer.getShopOptions();
        mStates = mAppContainer.getStates();

        // The same session object is used by onResume for the login check and by the submit path
        // to store the customer JSON.
        mUserSession = mAppContainer.getUserSession();

        mFirstNameInput = (EditText) findViewById(R.id.firstNameInput);
        mFirstNameInputLayout = (TextInputLayout) findViewById(R.id.firstNameInputLayout);
        mFirstNameIsVisible = true;
        mFirstNameIsRequired = true;
        mFirstNameLabel = "نام";

        mLastNameInput = (EditText) findViewById(R.id.lastNameInput);
        mLastNameInputLayout = (TextInputLayout) findViewById(R.id.lastNameInputLayout);
        mLastNameIsVisible = true;
        mLastNameIsRequired = true;
        mLastNameLabel = "نام خانوادگی";

        mPhoneInput = (EditText) findViewById(R.id.phoneInput);
        mPhoneInputLayout = (TextInputLayout) findViewById(R.id.phoneInputLayout);
        mPhoneIsVisible = true;
        mPhoneIsRequired = true;
        mPhoneLabel = "تلفن همراه";

        mCompanyInput = (EditText) findViewById(R.id.companyInput);
        mCompanyInputLayout = (TextInputLayout) findViewById(R.id.companyInputLayout);
        mCompanyIsVisible = false;
        mCompanyIsRequired = false;
        mCompanyLabel = "نام شرکت";

        mEmailInput = (EditText) findViewById(R.id.emailInput);
        mEmailInputLayout = (TextInputLayout) findViewById(R.id.emailInputLayout);
        mEmailIsVisible = false;
        mEmailIsRequired = false;
        mEmailLabel = "پست الکترونیک";

        mStateSpinner = (Spinner) findViewById(R.id.state_spinner);
        mStateIsVisible = true;
        mStateLabel = "استان";

        mCitiesSpinner = (Spinner) findViewById(R.id.citiesSpinner);
        mCityInput = (EditText) findViewById(R.id.cityInput);
        mCityInputLayout = (TextInputLayout) findViewById(R.id.cityInputLayout);
        mCityIsVisible = true;
        mCityIsRequired = true;
        mCityLabel = "شهر";

        mPostCodeInput = (EditText) findViewById(R.id.postCodeInput);
        mPostCodeInputLayout = (TextInputLayout) findViewById(R.id.postCodeInputLayout);
        mPostCodeIsVisible = true;
        mPostCodeIsRequired = true;
        mPostCodeLabel = "کد پستی";

        mAddressInput = (EditText) findViewById(R.id.addressInput);
        mAddressInputLayout = (TextInputLayout) findViewById(R.id.addressInputLayout);
        mAddressIsVisible = true;
        mAddressIsRequired = true;
        mAddressLabel = "آدرس";

        mAddress2Input = (EditText) findViewById(R.id.address2Input);
        mAddress2InputLayout = (TextInputLayout) findViewById(R.id.address2InputLayout);
        mAddress2IsVisible = false;
        mAddress2IsRequired = false;
        mAddress2Label = "ادامه آدرس";

        // Overrides apply only when shop options are loaded, the edit-checkout-fields plugin is
        // reported as present and the "billing" list exists and is non-empty; in any other case
        // the defaults above stay.
        if (mShopOptionsV2 != null && mAppContainer.isHasEditCheckoutFieldsPlugin()) {
            if (mShopOptionsV2.getCustomCheckoutFields() != null && mShopOptionsV2.getCustomCheckoutFields().containsKey("billing")) {
                if (mShopOptionsV2.getCustomCheckoutFields().get("billing").size() > 0) {
                    // Every field is first hidden and made optional, so a field that the billing
                    // list does not name stays hidden. For example, a list naming only
                    // billing_first_name and billing_phone shows just those two fields, with the
                    // server's labels and flags.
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
                    // Each entry overwrites the matching field's settings, so if a name appears
                    // twice the later entry wins; names not listed in the switch are ignored.
                    for (CheckoutField checkoutField : mShopOptionsV2.getCustomCheckoutFields().get("billing")) {
                        switch (checkoutField.getName()) {
                            case "billing_first_name":
                                mFirstNameLabel = checkoutField.getLabel();
                                mFirstNameIsVisible = checkoutField.isVisible();
                                mFirstNameIsRequired = checkoutField.isRequired();
                                break;
                            case "billing_last_name":
                                mLastNameLabel = checkoutField.getLabel();
                                mLastNameIsVisible = checkoutField.isVisible();
                                mLastNameIsRequired = checkoutField.isRequired();
                                break;
                            case "billing_phone":
                                mPhoneLabel = checkoutField.getLabel();
                                mPhoneIsVisible = checkoutField.isVisible();
                                mPhoneIsRequired = checkoutField.isRequired();
                                break;
                            case "billing_email":
                                mEmailLabel = checkoutField.getLabel();
                                mEmailIsVisible = checkoutField.isVisible();
                                mEmailIsRequired = checkoutField.isRequired();
                                break;
                            case "billing_company":
                                mCompanyLabel = checkoutField.getLabel();
                                mCompanyIsVisible = checkoutField.isVisible();
                                mCompanyIsRequired = checkoutField.isRequired();
                                break;
                            case "billing_address_1":
                                mAddressLabel = checkoutField.getLabel();
                                mAddressIsVisible = checkoutField.isVisible();
                                mAddressIsRequired = checkoutField.isRequired();
                                break;
                            case "billing_address_2":
                                mAddress2Label = checkoutField.getLabel();
                                mAddress2IsVisible = checkoutField.isVisible();
                                mAddress2IsRequired = checkoutField.isRequired();
                                break;
                            case "billing_city":
                                mCityLabel = checkoutField.getLabel();
                                mCityIsVisible = checkoutField.isVisible();
                                mCityIsRequired = checkoutField.isRequired();
                                break;
                            // The state entry sets only label and visibility, matching the missing
                            // required flag for state.
                            case "billing_state":
                                mStateLabel = checkoutField.getLabel();
                                mStateIsVisible = checkoutField.isVisible();
                                break;
                            case "billing_postcode":
                                mPostCodeLabel = checkoutField.getLabel();
                                mPostCodeIsVisible = checkoutField.isVisible();
                                mPostCodeIsRequired = checkoutField.isRequired();
                                break;
                        }
                    }
                }
            }
        }
        // These steps only hide views; a field still marked visible keeps the visibility it has in
        // the layout.
        if (!mFirstNameIsVisible)
            mFirstNameInputLayout.setVisibility(View.GONE);
        if (!mLastNameIsVisible)
            mLastNameInputLayout.setVisibility(View.GONE);
        if (!mPhoneIsVisible)
            mPhoneInputLayout.setVisibility(View.GONE);
        if (!mEmailIsVisible)
            mEmailInputLayout.setVisibility(View.GONE);
        if (!mCompanyIsVisible)
            mCompanyInputLayout.setVisibility(View.GONE);
        if (!mAddressIsVisible)
            mAddressInputLayout.setVisibility(View.GONE);
        if (!mAddress2IsVisible)
            mAddress2InputLayout.setVisibility(View.GONE);
        // Hiding the city hides both the free-text input and the spinner container, since either
        // one can carry the city depending on the chosen state.
        if (!mCityIsVisible) {
            mCityInputLayout.setVisibility(View.GONE);
            findViewById(R.id.citiesSpinnerContainer).setVisibility(View.GONE);
        }
        // The state spinner has no TextInputLayout, so its whole container is hidden.
        if (!mStateIsVisible)
            findViewById(R.id.stateContainer).setVisibility(View.GONE);
        if (!mPostCodeIsVisible)
            mPostCodeInputLayout.setVisibility(View.GONE);

        // Labels go on as hints, so a server label replaces the default text shown in the empty
        // field.
        mFirstNameInputLayout.setHint(mFirstNameLabel);
        mLastNameInputLayout.setHint(mLastNameLabel);
        mPhoneInputLayout.setHint(mPhoneLabel);
        mEmailInputLayout.setHint(mEmailLabel);
        mCompanyInputLayout.setHint(mCompanyLabel);
        mAddressInputLayout.setHint(mAddressLabel);
        mAddress2InputLayout.setHint(mAddress2Label);
        ((TextView) findViewById(R.id.citiesSpinnerLabel)).setText(mCityLabel);
        // The city label is shown twice: as the text above the city spinner and as the hint of the
        // free-text city input.
        mCityInputLayout.setHint(mCityLabel);
        mPostCodeInputLayout.setHint(mPostCodeLabel);
        ((TextView) findViewById(R.id.stateLabel)).setText(mStateLabel);

        mBtnNext = findViewById(R.id.btn_next);

        // Set up the toolbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // The close icon set here acts as the Home button, which onOptionsItemSelected handles by
        // finishing.
        setSupportActionBar(mToolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The same typeface is set on both the layouts, which draw the floating hint and error,
        // and the inputs, which draw the typed text.
        mFirstNameInputLayout.setTypeface(mAppContainer.getIranSansRegularTypeFace());
        mLastNameInputLayout.setTypeface(mAppContainer.getIranSansRegularTypeFace());
        mPhoneInputLayout.setTypeface(mAppContainer.getIranSansRegularTypeFace());
        mEmailInputLayout.setTypeface(mAppContainer.getIranSansRegularTypeFace());
        mCompanyInputLayout.setTypeface(mAppContainer.getIranSansRegularTypeFace());
        mCityInputLayout.setTypeface(mAppContainer.getIranSansRegularTypeFace());
        mPostCodeInputLayout.setTypeface(mAppContainer.getIranSansRegularTypeFace());
        mAddressInputLayout.setTypeface(mAppContainer.getIranSansRegularTypeFace());
        mAddress2InputLayout.setTypeface(mAppContainer.getIranSansRegularTypeFace());

        mFirstNameInput.setTypeface(mAppContainer.getIranSansRegularTypeFace());
        mLastNameInput.setTypeface(mAppContainer.getIranSansRegularTypeFace());
        mPhoneInput.setTypeface(mAppContainer.getIranSansRegularTypeFace());
        mEmailInput.setTypeface(mAppContainer.getIranSansRegularTypeFace());
        mCompanyInput.setTypeface(mAppContainer.getIranSansRegularTypeFace());
        mCityInput.setTypeface(mAppContainer.getIranSansRegularTypeFace());
        mPostCodeInput.setTypeface(mAppContainer.getIranSansRegularTypeFace());
        mAddressInput.setTypeface(mAppContainer.getIranSansRegularTypeFace());
        mAddress2Input.setTypeface(mAppContainer.getIranSansRegularTypeFace());


        mBtnNext.setOnTouchListener(TOUCH);

        // The city adapter starts with an empty list that is refilled each time a state with
        // cities is selected.
        mIranStatesSpinnerAdapter = new IranStatesSpinnerAdapter(this);
        mStateSpinner.setAdapter(mIranStatesSpinnerAdapter);
        mCitiesAdapter = new CitiesAdapter(new ArrayList<String>());
        mCitiesSpinner.setAdapter(mCitiesAdapter);
        mStateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A state with at least one city switches the form to the city spinner; a state
                // with a null or empty list switches back to the free-text city input.
                if (mStates.get(position).getCities() != null && mStates.get(position).getCities().size() > 0) {
                    findViewById(R.id.citiesSpinnerContainer).setVisibility(View.VISIBLE);
                    mCityInputLayout.setVisibility(View.GONE);
                    // getCities returns the adapter's own list, so clearing and refilling it in
                    // place and then calling notifyDataSetChanged updates the spinner without
                    // building a new adapter.
                    mCitiesAdapter.getCities().clear();
                    mCitiesAdapter.getCities().addAll(mStates.get(position).getCities());
                    mCitiesAdapter.notifyDataSetChanged();
                    // Reads mCustomer, so the customer must already be set before a selection
                    // happens; onResume assigns it before it sets the state selection.
                    CustomerAddress address = mCustomer.getShippingAddress();

                    if (findViewById(R.id.citiesSpinnerContainer).getVisibility() == View.VISIBLE && address != null && address.getCity() != null) {
                        // Finds the saved city in the new list by exact equality. For example,
                        // with cities A, B and C and a saved city of B, pos becomes 1; a saved
                        // city not in the list leaves pos at 0, so the first city is selected.
                        int pos = 0;
                        for (int i = 0; i < mStates.get(position).getCities().size(); i++) {
                            if (mStates.get(position).getCities().get(i).equals(address.getCity())) {
                                pos = i;
                                break;
                            }
                        }
                        if (pos < mStates.get(position).getCities().size()) {
                            mCitiesSpinner.setSelection(pos);
                        }
                    }
                } else {
                    // Without a city list the user types the city, and only then does the city
                    // emptiness check on Next apply.
                    findViewById(R.id.citiesSpinnerContainer).setVisibility(View.GONE);
                    mCityInputLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The colour is applied only if the layout has a progress bar; the submit path and
        // onResume later toggle its visibility.
        mCheckoutProgress = (ProgressBar) findViewById(R.id.checkout_progress);
        if (mCheckoutProgress != null) {
            ProgressBarHelper.applyMainColorToProgressBar(this, mCheckoutProgress);
        }
        mCheckoutFormView = findViewById(R.id.checkout_form);

        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Errors from the last tap are cleared first, so at most one field shows an error
                // after each tap.
                resetErrors();

                // Checks run in a fixed order and stop at the first empty, visible, required
                // field, which gets the error (its label plus a fixed suffix) and focus. For
                // example, with first name filled but last name and phone empty, only last name is
                // flagged. The city is checked only while its free-text input is shown.
                if (mFirstNameIsVisible && mFirstNameIsRequired && TextUtils.isEmpty(mFirstNameInput.getText())) {
                    mFirstNameInputLayout.setError(mFirstNameLabel + " الزامی است");
                    mFirstNameInput.requestFocus();
                } else if (mLastNameIsVisible && mLastNameIsRequired && TextUtils.isEmpty(mLastNameInput.getText())) {
                    mLastNameInputLayout.setError(mLastNameLabel + " الزامی است");
                    mLastNameInput.requestFocus();
                } else if (mPhoneIsVisible && mPhoneIsRequired && TextUtils.isEmpty(mPhoneInput.getText())) {
                    mPhoneInputLayout.setError(mPhoneLabel + " الزامی است");
                    mPhoneInput.requestFocus();
                } else if (mEmailIsVisible && mEmailIsRequired && TextUtils.isEmpty(mEmailInput.getText())) {
                    mEmailInputLayout.setError(mEmailLabel + " الزامی است");
                    mEmailInput.requestFocus();
                } else if (mCompanyIsVisible && mCompanyIsRequired && TextUtils.isEmpty(mCompanyInput.getText())) {
                    mCompanyInputLayout.setError(mCompanyLabel + " الزامی است");
                    mCompanyInput.requestFocus();
                } else if (mCityIsVisible && mCityInputLayout.getVisibility() == View.VISIBLE && mCityIsRequired && TextUtils.isEmpty(mCityInput.getText())) {
                    mCityInputLayout.setError(mCityLabel + " الزامی است");
                    mCityInput.requestFocus();
                } else if (mPostCodeIsVisible && mPostCodeIsRequired && TextUtils.isEmpty(mPostCodeInput.getText())) {
                    mPostCodeInputLayout.setError(mPostCodeLabel + " الزامی است");
                    mPostCodeInput.requestFocus();
                } else if (mAddressIsVisible && mAddressIsRequired && TextUtils.isEmpty(mAddressInput.getText())) {
                    mAddressInputLayout.setError(mAddressLabel + " الزامی است");
                    mAddressInput.requestFocus();
                } else if (mAddress2IsVisible && mAddress2IsRequired && TextUtils.isEmpty(mAddress2Input.getText())) {
                    mAddress2InputLayout.setError(mAddress2Label + " الزامی است");
                    mAddress2Input.requestFocus();
                } else {
                    // The address is built only once every check has passed; the country is always
                    // set to "IR".
                    CustomerAddress address = new CustomerAddress();
                    address.setCountry("IR");
                    // Hidden fields are still read, so text that onResume filled into a hidden
                    // field goes into the address as well.
                    address.setFirstName(mFirstNameInput.getText().toString());
                    address.setLastName(mLastNameInput.getText().toString());
                    address.setPhone(mPhoneInput.getText().toString());
                    address.setEmail(mEmailInput.getText().toString());
                    address.setCompany(mCompanyInput.getText().toString());

                    // The cast relies on the state adapter returning State items; the fixed "TH"
                    // id is used when nothing is selected.
                    State stateObject = (State) mStateSpinner.getSelectedItem();
                    if (stateObject != null)
                        address.setState(stateObject.getId());
                    else
                        address.setState("TH");
                    // The city comes from whichever control is showing: the selected spinner entry
                    // (or an empty string if none is selected) when the spinner container is
                    // visible, otherwise the typed text.
                    if (findViewById(R.id.citiesSpinnerContainer).getVisibility() == View.VISIBLE) {
                        if (mCitiesSpinner.getSelectedItem() != null)
                            address.setCity((String) mCitiesSpinner.getSelectedItem());
                        else
                            address.setCity("");
                    } else
                        address.setCity(mCityInput.getText().toString());
                    address.setPostcode(mPostCodeInput.getText().toString());
                    address.setAddress1(mAddressInput.getText().toString());
                    address.setAddress2(mAddress2Input.getText().toString());

                    // One address instance is set as both the shipping address and the billing
                    // address.
                    mCustomer.setShippingAddress(address);
                    mCustomer.setBillingAddress(address);

                    try {
                        // The customer is stored in the session as JSON before the network call; a
                        // serialization error is only logged and the flow goes on.
                        mUserSession.setCustomerJson(new JSONObject(mObjectMapper.writeValueAsString(mCustomer)));
                    } catch (JSONException | JsonProcessingException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                    // The app container gets the edited customer right away, before the server
                    // answers, so later screens see the new address even if the update fails.
                    mAppContainer.setCustomer(mCustomer);

                    Log.d(TAG, "Customer: " + mCustomer.toString());

                    // Hiding the form and the button while the request runs means Next cannot be
                    // tapped again until the failure path restores them.
                    mCheckoutFormView.setVisibility(View.GONE);
                    mBtnNext.setVisibility(View.GONE);
                    mCheckoutProgress.setVisibility(View.VISIBLE);
                    // addPathSegments splits on the slashes, so a customer id of 42 appends
                    // customers, 42 and update as three segments to the base URL from
                    // HttpUrlBuilder.
                    HttpUrl customerUpdateUrl = HttpUrlBuilder.getSyvetorUrlBuilder()
                            .addPathSegments("customers/" + mCustomer.getId() + "/update")
                            .build();
                    // The body wraps the customer under a "customer" key; if serialization fails,
                    // the error is logged and the request is sent with an empty object.
                    JSONObject customerUpdatePostData = new JSONObject();
                    try {
                        customerUpdatePostData.put("customer", new JSONObject(mObjectMapper.writeValueAsString(mCustomer)));
                    } catch (JSONException | JsonProcessingException e) {
                        Log.e(TAG, e.toString(), e);
                    }
                    Log.d(TAG, "Customer Update URL: " + customerUpdateUrl.toString());
                    // The JSON content type is set both as an explicit header and as the media
                    // type of the request body.
                    Request customerUpdateRequest = new Request.Builder()
                            .url(customerUpdateUrl.toString())
                            .header("Content-Type", "application/json; charset=utf-8")
                            .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), customerUpdatePostData.toString()))
                            .build();
                    // enqueue runs the call off the main thread, so both callbacks below run on an
                    // OkHttp thread.
                    Call customerUpdateCall = mOkHttpClient.newCall(customerUpdateRequest);
                    customerUpdateCall.enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // Any view change from this callback has to be posted to the main
                            // thread; here it brings back the form and the button and hides the
                            // progress.
                            Log.e(TAG, e.getMessage(), e);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mCheckoutProgress.setVisibility(View.GONE);
                                    mCheckoutFormView.setVisibility(View.VISIBLE);
                                    mBtnNext.setVisibility(View.VISIBLE);
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // string() reads and closes the body. The activity then finishes with
                            // RESULT_OK only for a success code; an error status brings the form
                            // back, as a failed request does.
                            String responseString = response.body().string();
                            Log.d(TAG, "Customer Update Response: " + responseString);
                            if (!response.isSuccessful()) {
                                // Sending the error status through onFailure reuses its logging
                                // and form restore; a 404, for example, is logged as "Customer
                                // update: HTTP 404".
                                onFailure(call, new IOException("Customer update: HTTP " + response.code()));
                                return;
                            }

                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    });
                }
            }
        });
    }

    /**
     * Clears the error text on all nine text layouts; the state spinner has no layout and never
     * carries an error.
     */
    private void resetErrors() {
        mFirstNameInputLayout.setError(null);
        mLastNameInputLayout.setError(null);
        mPhoneInputLayout.setError(null);
        mEmailInputLayout.setError(null);
        mCompanyInputLayout.setError(null);
        mCityInputLayout.setError(null);
        mPostCodeInputLayout.setError(null);
        mAddressInputLayout.setError(null);
        mAddress2InputLayout.setError(null);
    }

    @Override
    public void onResume() {
        // Runs every time the activity comes to the front, including right after a successful
        // login result, so the form is filled again on each return.
        super.onResume();
        // A logged-out user is sent to login, with LOGIN_REQUEST_CODE, which onActivityResult
        // checks.
        if (!mUserSession.userIsLoggedIn()) {
            Intent loginIntent = new Intent(this, LoginRegisterActivity.class);
            startActivityForResult(loginIntent, LOGIN_REQUEST_CODE);
        } else {
            // The cart line items and the customer are reloaded on each resume, replacing any
            // earlier copies.
            mLineItems = mAppContainer.getShoppingCart().getLineItems();
            // Assigned before the state selection below, because that selection fires the state
            // listener, which reads mCustomer.
            mCustomer = mAppContainer.getCustomer();
            // Fields are filled only from saved addresses, so text typed before leaving the screen
            // is replaced by the stored values on return.
            CustomerAddress address = mCustomer.getShippingAddress();
            if (address != null) {
                // Names prefer the shipping address and fall back to the customer's profile name
                // when the address value is null or empty.
                mFirstNameInput.setText((address.getFirstName() != null && !address.getFirstName().isEmpty()) ? address.getFirstName() : mCustomer.getFirstName());
                mLastNameInput.setText((address.getLastName() != null && !address.getLastName().isEmpty()) ? address.getLastName() : mCustomer.getLastName());
                mCompanyInput.setText(address.getCompany());
                mAddressInput.setText(address.getAddress1());
                mAddress2Input.setText(address.getAddress2());
                mPostCodeInput.setText(address.getPostcode());
                // The state position is found by counting keys up to the first one equal to the
                // saved state id. With keys a, b and c and a saved state of b, pos is 1; with no
                // match, pos ends at the number of keys.
                List<String> keys = mIranStatesSpinnerAdapter.getKeys();
                // Any exception while restoring the state is logged so the rest of the form still
                // fills.
                try {
                    if (address.getState() != null && address.getState().length() > 0) {
                        int pos = 0;
                        for (String key : keys) {
                            if (address.getState().equals(key)) {
                                break;
                            }
                            pos++;
                        }

                        // The spinner is moved only when shop options are loaded and pos lies
                        // inside mStates; that selection then runs the listener, which picks the
                        // saved city in the city spinner.
                        if (mShopOptionsV2 != null && mStates != null && pos < mStates.size()) {
                            mStateSpinner.setSelection(pos);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                // The free-text city is filled as well, so it holds the saved city whichever city
                // control the selected state shows.
                mCityInput.setText(address.getCity());
            }
            // Phone and email come from the billing address and all other fields from the shipping
            // address; on submit both addresses are set to the same object.
            address = mCustomer.getBillingAddress();
            if (address != null) {
                mPhoneInput.setText(address.getPhone());
                mEmailInput.setText(address.getEmail());
            }

            // Brings the form back into view, which also resets the state left by an earlier
            // submission that hid it.
            mCheckoutFormView.setVisibility(View.VISIBLE);
            mBtnNext.setVisibility(View.VISIBLE);
            mCheckoutProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Home, the close icon, finishes without setting a result, so the caller gets the default
        // RESULT_CANCELED.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Backs the city spinner with a plain list of city names, and each item's id is its position.
     */
    class CitiesAdapter extends BaseAdapter {
        /**
         * This list is handed out by getCities and changed in place by the state listener, so the
         * adapter always shows the current contents.
         */
        List<String> mCities;

        public CitiesAdapter(List<String> cities) {
            this.mCities = cities;
        }

        @Override
        public int getCount() {
            return mCities.size();
        }

        @Override
        public String getItem(int position) {
            return mCities.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * The closed spinner and its drop-down list use different layouts, so each tags the views
         * it inflates, and a recycled view with the other tag is inflated again rather than
         * reused.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The inflater is taken from mActivity on every call.
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The tag check is what keeps a drop-down row from being reused as the closed view,
            // and the other way round.
            if (convertView == null || !convertView.getTag().toString().equals("DROPDOWN")) {
                convertView = inflater.inflate(R.layout.line_item_qty_spinner_item, parent, false);
                convertView.setTag("DROPDOWN");
            }

            TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            textView.setText(getTitle(position));

            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Same pattern as the drop-down view, with its own layout and tag.
            if (convertView == null || !convertView.getTag().toString().equals("NON_DROPDOWN")) {
                convertView = inflater.inflate(R.layout.line_item_qty_spinner, parent, false);
                convertView.setTag("NON_DROPDOWN");
            }
            TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            textView.setText(getTitle(position));
            return convertView;
        }

        /**
         * A city's title is just its name, so both views show the raw list entry.
         */
        private String getTitle(int position) {
            return mCities.get(position);
        }

        /**
         * Returns the live backing list, not a copy; callers must call notifyDataSetChanged after
         * changing it.
         */
        public List<String> getCities() {
            return mCities;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the login screen returns anything other than RESULT_OK, this screen closes too; a
        // successful login falls through, and the following onResume fills the form.
        if (requestCode == LOGIN_REQUEST_CODE && resultCode != Activity.RESULT_OK) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
