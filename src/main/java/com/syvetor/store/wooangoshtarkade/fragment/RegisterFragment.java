/*
 * Collects sign-up details, checks them locally, and posts them to a store server as a new
 * customer, then stores the returned customer as the logged-in session. onCreate settles each
 * field's label, visibility, required flag and keyboard type from shop options before
 * onViewCreated applies them to the inflated views, so that order is required. attemptRegister
 * validates the input, shows progress and enqueues an OkHttp call. Its callbacks run off the UI
 * thread and reach it only through UiThread.runWhileAttached: showError restores the form, and
 * onRegisterSuccess closes the host activity with RESULT_OK.
 */
package com.syvetor.store.wooangoshtarkade.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetor.store.wooangoshtarkade.AppContainer;
import com.syvetor.store.wooangoshtarkade.R;
import com.syvetor.store.wooangoshtarkade.UserSession;
import com.syvetor.store.wooangoshtarkade.model.Customer;
import com.syvetor.store.wooangoshtarkade.model.RegisterField;
import com.syvetor.store.wooangoshtarkade.utils.HttpUrlBuilder;
import com.syvetor.store.wooangoshtarkade.utils.UiThread;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.onesignal.OneSignal;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends Fragment {
    private static final String TAG = LoginFragment.class.getSimpleName();
    AppContainer mAppContainer;
    OkHttpClient mOkHttpClient;
    UserSession mUserSession;
    EditText mFirstNameInput;
    EditText mLastNameInput;
    EditText mUsernameInput;
    EditText mEmailInput;
    EditText mPasswordInput;
    Button mRegisterButton;
    ProgressBar mProgressBar;
    View mRegisterForm;
    protected ObjectMapper mObjectMapper;
    /**
     * Push user id, filled asynchronously by the OneSignal callback in onCreate, so it may still
     * be null when the user submits.
     */
    String mOneSignalUserId;
    TextInputLayout mFirstNameInputLayout;
    TextInputLayout mLastNameInputLayout;
    TextInputLayout mUsernameInputLayout;
    TextInputLayout mEmailInputLayout;
    TextInputLayout mPasswordInputLayout;

    /**
     * Per-field settings resolved in onCreate and read both when the views are set up and at
     * submit time. Visible and required start true, labels start at fixed defaults, and input
     * types start as plain text. Email and password have no visibility or required flags, so they
     * are always shown and always checked.
     */
    boolean mFirstNameIsVisible;
    boolean mLastNameIsVisible;
    boolean mUsernameIsVisible;
    boolean mFirstNameIsRequired;
    boolean mLastNameIsRequired;
    boolean mUsernameIsRequired;
    String mFirstNameLabel;
    String mLastNameLabel;
    String mUsernameLabel;
    String mEmailLabel;
    String mPasswordLabel;
    int mFirstNameInputType;
    int mLastNameInputType;
    int mUsernameInputType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity must be non-null here, and its Application must be the AppContainer
        // subclass, or the cast throws ClassCastException.
        mAppContainer = ((AppContainer) (getActivity().getApplication()));
        mFirstNameIsVisible = true;
        mLastNameIsVisible = true;
        mUsernameIsVisible = true;
        mFirstNameIsRequired = true;
        mLastNameIsRequired = true;
        mUsernameIsRequired = true;
        mFirstNameLabel = "نام";
        mLastNameLabel = "نام خانوادگی";
        mUsernameLabel = "نام کاربری";
        mEmailLabel = "پست الکترونیک";
        mPasswordLabel = "کلمه عبور";
        mFirstNameInputType = InputType.TYPE_CLASS_TEXT;
        mLastNameInputType = InputType.TYPE_CLASS_TEXT;
        mUsernameInputType = InputType.TYPE_CLASS_TEXT;
        // Overrides apply only when the app flags custom fields and the shop options hold a
        // non-empty list. Entries are applied in list order, so a later entry with the same name
        // wins, and unrecognized names are ignored.
        if (mAppContainer.isHasCustomRegisterFields() && (mAppContainer.getShopOptions() != null && (mAppContainer.getShopOptions().getCustomRegisterFields()) != null && (mAppContainer.getShopOptions().getCustomRegisterFields().size()) > 0)) {
            for (RegisterField registerField : mAppContainer.getShopOptions().getCustomRegisterFields()) {
                // A switch on a String throws NullPointerException if a field's name is null.
                switch (registerField.getName()) {
                    case "first_name":
                        mFirstNameIsVisible = registerField.isVisible();
                        mFirstNameIsRequired = registerField.isRequire();
                        mFirstNameLabel = registerField.getTitle();
                        mFirstNameInputType = getInputType(registerField.getType());
                        break;
                    case "last_name":
                        mLastNameIsVisible = registerField.isVisible();
                        mLastNameIsRequired = registerField.isRequire();
                        mLastNameLabel = registerField.getTitle();
                        mLastNameInputType = getInputType(registerField.getType());
                        break;
                    case "username":
                        mUsernameIsVisible = registerField.isVisible();
                        mUsernameIsRequired = registerField.isRequire();
                        mUsernameLabel = registerField.getTitle();
                        mUsernameInputType = getInputType(registerField.getType());
                        break;
                    // For email and password only the title is taken; their visibility, required
                    // flag and type are ignored.
                    case "email":
                        mEmailLabel = registerField.getTitle();
                        break;
                    case "password":
                        mPasswordLabel = registerField.getTitle();
                        break;
                }
            }
        }
        // The client and the session come from the application container and are shared with the
        // rest of the app.
        mOkHttpClient = mAppContainer.getOkHttpClient();
        mUserSession = mAppContainer.getUserSession();
        // The id may be delivered after this returns, or never. Until then
        // mOneSignalUserId stays null, and attemptRegister sends an empty device_id in
        // that case. Only userId is kept; registrationId is ignored.
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                if (userId != null) {
                    mOneSignalUserId = userId;
                }
            }
        });
        // Unknown JSON properties are ignored, so extra keys in the server's customer object don't
        // make mapping to Customer fail.
        mObjectMapper = new ObjectMapper();
        mObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are looked up in onViewCreated, after inflation; attachToRoot is false because
        // the fragment manager adds the view itself.
        return inflater.inflate(R.layout.fragment_register, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mProgressBar = ((ProgressBar) (view.findViewById(R.id.progressBar)));
        mFirstNameInputLayout = ((TextInputLayout) (view.findViewById(R.id.firstNameInputLayout)));
        mLastNameInputLayout = ((TextInputLayout) (view.findViewById(R.id.lastNameInputLayout)));
        mUsernameInputLayout = ((TextInputLayout) (view.findViewById(R.id.usernameInputLayout)));
        mEmailInputLayout = ((TextInputLayout) (view.findViewById(R.id.emailInputLayout)));
        mPasswordInputLayout = ((TextInputLayout) (view.findViewById(R.id.passwordInputLayout)));
        mFirstNameInput = ((EditText) (view.findViewById(R.id.firstNameInput)));
        mLastNameInput = ((EditText) (view.findViewById(R.id.lastNameInput)));
        mUsernameInput = ((EditText) (view.findViewById(R.id.usernameInput)));
        mEmailInput = ((EditText) (view.findViewById(R.id.emailInput)));
        mPasswordInput = ((EditText) (view.findViewById(R.id.passwordInput)));
        mFirstNameInput.requestFocus();
        mRegisterButton = ((Button) (view.findViewById(R.id.registerButton)));
        mFirstNameInputLayout.setTypeface(mAppContainer.getIranSansBoldTypeFace());
        mLastNameInputLayout.setTypeface(mAppContainer.getIranSansBoldTypeFace());
        mUsernameInputLayout.setTypeface(mAppContainer.getIranSansBoldTypeFace());
        mEmailInputLayout.setTypeface(mAppContainer.getIranSansBoldTypeFace());
        mPasswordInputLayout.setTypeface(mAppContainer.getIranSansBoldTypeFace());
        mFirstNameInput.setTypeface(mAppContainer.getIranSansRegularTypeFace());
        mLastNameInput.setTypeface(mAppContainer.getIranSansRegularTypeFace());
        mRegisterButton.setTypeface(mAppContainer.getIranSansBoldTypeFace());

        // The hints carry the labels resolved in onCreate, and attemptRegister reuses the same
        // labels to build its error messages.
        mFirstNameInputLayout.setHint(mFirstNameLabel);
        mLastNameInputLayout.setHint(mLastNameLabel);
        mUsernameInputLayout.setHint(mUsernameLabel);
        mEmailInputLayout.setHint(mEmailLabel);
        mPasswordInputLayout.setHint(mPasswordLabel);

        mFirstNameInput.setInputType(mFirstNameInputType);
        mLastNameInput.setInputType(mLastNameInputType);
        mUsernameInput.setInputType(mUsernameInputType);

        // Hidden fields become GONE so they take no space; attemptRegister skips their required
        // check and leaves them out of the request.
        if (!mFirstNameIsVisible) {
            mFirstNameInputLayout.setVisibility(View.GONE);
        }
        if (!mLastNameIsVisible) {
            mLastNameInputLayout.setVisibility(View.GONE);
        }
        if (!mUsernameIsVisible) {
            mUsernameInputLayout.setVisibility(View.GONE);
        }

        mRegisterForm = view.findViewById(R.id.register_form);
        mPasswordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Either a hardware Enter key event or the keyboard's Done action submits, and
                // returning true marks the event handled.
                if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || id == EditorInfo.IME_ACTION_DONE) {
                    attemptRegister();
                    return true;

                }
                return false;
            }

        });
        mRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptRegister();
            }
        });

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Clears every error before validation so a message from the previous attempt does not linger
     * on a field that is now valid.
     */
    private void resetErrors() {
        mFirstNameInputLayout.setError(null);
        mLastNameInputLayout.setError(null);
        mUsernameInputLayout.setError(null);
        mEmailInputLayout.setError(null);
        mPasswordInputLayout.setError(null);
    }

    /**
     * Runs on the UI thread from the button or from the password field's editor action. Fields are
     * checked in a fixed order and the chain stops at the first failure, so each attempt shows
     * only one error and moves focus to that field. Example: an empty required last name together
     * with a bad email shows only the last-name error.
     */
    private void attemptRegister() {
        resetErrors();
        String firstName = mFirstNameInput.getText().toString();
        String lastName = mLastNameInput.getText().toString();
        String username = mUsernameInput.getText().toString();
        String email = mEmailInput.getText().toString();
        String password = mPasswordInput.getText().toString();

        if (mFirstNameIsVisible && mFirstNameIsRequired && TextUtils.isEmpty(firstName)) {
            mFirstNameInputLayout.setError(mFirstNameLabel + " الزامی است");
            mFirstNameInput.requestFocus();
        } else if (mLastNameIsVisible && mLastNameIsRequired && TextUtils.isEmpty(lastName)) {
            mLastNameInputLayout.setError(mLastNameLabel + " الزامی است");
            mLastNameInput.requestFocus();
        } else if (mUsernameIsVisible && mUsernameIsRequired && TextUtils.isEmpty(username)) {
            mUsernameInputLayout.setError(mUsernameLabel + " الزامی است");
            mUsernameInput.requestFocus();
        } else if (TextUtils.isEmpty(email)) {
            mEmailInputLayout.setError(mEmailLabel + " الزامی است");
            mEmailInput.requestFocus();
        } else if (!isEmailValid(email)) {
            mEmailInputLayout.setError(mEmailLabel + " وارد شده صحیح نیست");
            mEmailInput.requestFocus();
        } else if (TextUtils.isEmpty(password)) {
            mPasswordInputLayout.setError(mPasswordLabel + " الزامی است");
            mPasswordInput.requestFocus();
        } else if (!isPasswordValid(password)) {
            mPasswordInputLayout.setError(mPasswordLabel + " حداقل باید ۴ حرف باشد");
            mPasswordInput.requestFocus();
        } else {
            // Progress hides the form so it can't be submitted again while the call is pending.
            // Every failure path goes through showError, which brings the form back.
            showProgress(true);
            HttpUrl registerUrl = HttpUrlBuilder.getSyvetorUrlBuilder()
                    .addPathSegments("customers")
                    .build();
            try {
                // JSONObject.put with a null value removes the key instead of storing it, so null
                // becomes an empty string and device_id stays in the body.
                if (mOneSignalUserId == null) {
                    mOneSignalUserId = "";
                }
                JSONObject customerDataJsonObject = new JSONObject();
                customerDataJsonObject.put("device_id", mOneSignalUserId);
                // The optional names are sent only when visible and non-empty, so hidden fields
                // are left out even if they hold text.
                if (mFirstNameIsVisible && !TextUtils.isEmpty(firstName))
                    customerDataJsonObject.put("first_name", firstName);
                if (mLastNameIsVisible && !TextUtils.isEmpty(lastName))
                    customerDataJsonObject.put("last_name", lastName);
                if (mUsernameIsVisible && !TextUtils.isEmpty(username))
                    customerDataJsonObject.put("username", username);
                customerDataJsonObject.put("email", email);

                JSONObject billingAddress = new JSONObject();
                billingAddress.put("first_name", firstName);
                billingAddress.put("last_name", lastName);
                billingAddress.put("company", "");
                billingAddress.put("address_1", "969 Market");
                billingAddress.put("address_2", "");
                billingAddress.put("city", "San Francisco");
                billingAddress.put("state", "CA");
                billingAddress.put("postcode", "94103");
                billingAddress.put("country", "US");
                billingAddress.put("email", email);
                billingAddress.put("phone", "(555) 555-5555");
                JSONObject shippingAddress = new JSONObject();
                shippingAddress.put("first_name", firstName);
                shippingAddress.put("last_name", lastName);
                shippingAddress.put("company", "");
                shippingAddress.put("address_1", "969 Market");
                shippingAddress.put("address_2", "");
                shippingAddress.put("city", "San Francisco");
                shippingAddress.put("state", "CA");
                shippingAddress.put("postcode", "94103");
                shippingAddress.put("country", "US");
                customerDataJsonObject.put("password", password);

                // The fields are wrapped under a single key, giving a body shaped like
                // {"customer": {...}}.
                JSONObject postBodyJson = new JSONObject();
                postBodyJson.put("customer", customerDataJsonObject);
                Log.d(TAG, "Sending register request");
                Request registerRequest = new Request.Builder()
                        .url(registerUrl.toString())
                        .header("Content-Type", "application/json; charset=utf-8")
                        .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), postBodyJson.toString()))
                        .build();
                // enqueue returns at once and the callbacks run on an OkHttp worker thread, so no
                // view is touched directly inside them.
                mOkHttpClient.newCall(registerRequest).enqueue(new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                        showError("خطا در ثبت نام! مجددا تلاش کنید.");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // string() reads the whole body into memory; it sits before the try, so an
                        // IOException here leaves onResponse through its throws clause.
                        String result = response.body().string();
                        Log.d(TAG, "onResponse: " + result);
                        try {
                            // Only the text from the first '{' to the last '}' is parsed, which
                            // drops anything printed around the JSON: 'x{"a":1}y' gives {"a":1}.
                            // With no '{', indexOf returns -1 and substring throws
                            // StringIndexOutOfBoundsException, which the catch below turns into
                            // the generic error.
                            JSONObject responseJson = new JSONObject(result.substring(result.indexOf("{"), result.lastIndexOf("}") + 1));
                            // The body is parsed before the status is checked, so error responses
                            // also need a JSON object in the body to reach their branch.
                            if (response.isSuccessful()) {
                                JSONObject customerJsonObject = responseJson.getJSONObject("customer");
                                Log.d(TAG, "customerJsonObject: " + customerJsonObject);
                                final Customer customer = mObjectMapper.readValue(customerJsonObject.toString(), Customer.class);
                                // The id is read straight from the JSON. A missing or non-integer
                                // "id", like a customer that does not map, throws before anything
                                // is stored.
                                mUserSession.setUserId(customerJsonObject.getInt("id"));
                                // The stored JSON is rebuilt from the Customer object by Jackson
                                // rather than copied from the response text.
                                mUserSession.setCustomerJson(new JSONObject(mObjectMapper.writeValueAsString(customer)));
                                mAppContainer.setCustomer(customer);

                                // If the screen has been left meanwhile, the customer is logged
                                // in all the same.
                                UiThread.runWhileAttached(RegisterFragment.this, new Runnable() {
                                    @Override
                                    public void run() {
                                        onRegisterSuccess();
                                    }
                                });

                            } else {
                                // A non-2xx reply shows the server's data.error text, or the
                                // generic message if that key is absent. A body without a data
                                // object throws JSONException, and the catch then shows the
                                // generic message.
                                showError(responseJson.getJSONObject("data").optString("error", "خطا در ثبت نام! مجددا تلاش کنید."));
                            }
                        } catch (JSONException | StringIndexOutOfBoundsException | IOException e) {
                            Log.e(TAG, e.getMessage(), e);
                            showError("خطا در ثبت نام! مجددا تلاش کنید.");

                        }
                    }
                });
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
                showError("خطا در ثبت نام! مجددا تلاش کنید.");

            }
        }
    }

    /**
     * Only checks for an '@': 'a@' passes and 'ab.com' fails.
     */
    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

    /**
     * Counts UTF-16 chars: 'abcd' passes and 'abc' fails.
     */
    private boolean isPasswordValid(String password) {
        return password.length() >= 4;
    }

    /**
     * Reached on the UI thread only while attached, so getActivity is non-null here. RESULT_OK
     * tells the launching activity that registration succeeded.
     */
    private void onRegisterSuccess() {
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    /**
     * Shows the progress UI and hides the register form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // The system's short animation duration is used for both fades so they run in step.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is switched right away and set again in onAnimationEnd, so the final
            // state holds once the alpha animation finishes.
            mRegisterForm.setVisibility(show ? View.GONE : View.VISIBLE);
            mRegisterForm.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mRegisterForm.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            // The progress bar mirrors the form: shown while the form is hidden, and the other way
            // round.
            mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressBar.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            mRegisterForm.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Safe to call from any thread, because the work is posted to the UI thread. It also hides the
     * progress so the form can be submitted again, unless the screen has been left.
     */
    private void showError(final String message) {
        // The message is logged before posting, so it is recorded even when the screen is gone and
        // no toast appears.
        Log.e(TAG, "Register Error: " + message);
        UiThread.runWhileAttached(this, new Runnable() {
            @Override
            public void run() {
                showProgress(false);
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Maps a shop field type to an Android input type. Unknown types fall back to plain text, so
     * 'date' gives TYPE_CLASS_TEXT, and a null type makes the String switch throw
     * NullPointerException.
     */
    private int getInputType(String type) {
        int inputType = InputType.TYPE_CLASS_TEXT;
        switch (type) {
            case "text":
                inputType = InputType.TYPE_CLASS_TEXT;
                break;
            case "number":
                inputType = InputType.TYPE_CLASS_NUMBER;
                break;
            case "phone":
                inputType = InputType.TYPE_CLASS_PHONE;
                break;
            case "password":
                // A text variation only takes effect combined with its class, so the password and
                // email flags are OR-ed with TYPE_CLASS_TEXT.
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                break;
            case "email":
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;
        }

        return inputType;
    }
}
