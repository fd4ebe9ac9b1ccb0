/*
 * Collects first name, last name, username, email and password, checks them on the device, and
 * posts a new customer to the store's customers endpoint on a background thread. attemptRegister
 * validates the form, marks every bad field and focuses the first one. If all fields pass, it
 * hides the form behind a progress spinner and starts a UserRegisterTask. The task sends a JSON
 * body with the shared OkHttp client, stores the returned customer's id and JSON in the user
 * session and app container, and reports back on the UI thread. While mUserRegisterTask is
 * non-null, further attempts are ignored, and both completion paths clear it.
 */
package com.syvetor.store.wooangoshtarkade.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvetor.store.wooangoshtarkade.R;
import com.syvetor.store.wooangoshtarkade.UserSession;
import com.syvetor.store.wooangoshtarkade.model.Customer;
import com.syvetor.store.wooangoshtarkade.utils.HttpUrlBuilder;
import com.syvetor.store.wooangoshtarkade.utils.ProgressBarHelper;
import com.syvetor.store.wooangoshtarkade.utils.TouchEffect;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {
    public static final String TAG = "RegisterActivity";

    /**
     * Holds this activity so the anonymous listeners below can use it as a Context without writing
     * RegisterActivity.this.
     */
    Activity mActivity;

    UserSession mUserSession;

    public Toolbar mToolbar;
    /**
     * A single static TouchEffect is shared as the touch listener of both the sign-up and the
     * go-to-login buttons.
     */
    public static final TouchEffect TOUCH = new TouchEffect();

    private EditText mFirstNameView;
    private EditText mLastNameView;
    private EditText mEmailView;
    private EditText mUsernameView;
    private EditText mPasswordView;
    private View mRegisterFormView;
    private ProgressBar mProgressView;
    private View mGotoLoginBtn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);

        mActivity = this;

        // Set up your ActionBar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            mToolbar.setTitle("ثبت نام");
        }
        setSupportActionBar(mToolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


        // Set up the register form.
        mFirstNameView = (EditText) findViewById(R.id.first_name);
        mLastNameView = (EditText) findViewById(R.id.last_name);
        mEmailView = (EditText) findViewById(R.id.email);
        mUsernameView = (EditText) findViewById(R.id.username);
        mPasswordView = (EditText) findViewById(R.id.password);
        // Pressing Enter or the keyboard's Done action on the password field submits the form, the
        // same as tapping the sign-up button. Other actions return false, so their default
        // handling still runs.
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        || id == EditorInfo.IME_ACTION_DONE) {
                    attemptRegister();
                    return true;
                }
                return false;
            }
        });

        Button signUpButton = (Button) findViewById(R.id.email_sign_up_button);
        if (signUpButton != null) {
            signUpButton.setOnTouchListener(TOUCH);
            signUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    attemptRegister();
                }
            });
        }

        mRegisterFormView = findViewById(R.id.register_form);
        mProgressView = (ProgressBar) findViewById(R.id.register_progress);

        ProgressBarHelper.applyMainColorToProgressBar(mActivity, mProgressView);

        // The session is fetched here and later written from the background task, so it must be
        // set before any register attempt can start.
        mUserSession = mAppContainer.getUserSession();

        mGotoLoginBtn = findViewById(R.id.goto_login_btn);
        if (mGotoLoginBtn != null) {
            mGotoLoginBtn.setOnTouchListener(TOUCH);
            mGotoLoginBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mActivity, LoginRegisterActivity.class);
                    // If LoginRegisterActivity is already in the back stack, the activities above it, this
                    // one included, are closed instead of a second login screen being stacked.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }

    }


    /**
     * Non-null exactly while a registration request is in flight. attemptRegister checks it to
     * reject double submissions, and onPostExecute and onCancelled reset it.
     */
    private UserRegisterTask mUserRegisterTask = null;

    /**
     * Attempts to register the account specified by the register form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual register attempt is made.
     */
    private void attemptRegister() {
        // A second tap or Enter press while a request is running does nothing, so only one
        // customer is posted per attempt.
        if (mUserRegisterTask != null) {
            return;
        }

        // Reset errors.
        mFirstNameView.setError(null);
        mLastNameView.setError(null);
        mEmailView.setError(null);
        mUsernameView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the register attempt.
        String firstName = mFirstNameView.getText().toString();
        String lastName = mLastNameView.getText().toString();
        String username = mUsernameView.getText().toString();
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        Log.d("Login", "User: " + email);

        boolean cancel = false;
        // focusView keeps the first failing field in the order the checks run. Each later check
        // sets it only if it is still null, while every failing field still gets its own error.
        // For example, if both last name and email are empty, both show errors but focus goes to
        // the last name field.
        View focusView = null;

        // Check for a valid first name.
        if (TextUtils.isEmpty(firstName)) {
            mFirstNameView.setError("نام الزامی است");
            focusView = mFirstNameView;
            cancel = true;
        }

        if (TextUtils.isEmpty(lastName)) {
            mLastNameView.setError("نام خانوادگی الزامی است");
            if (focusView == null) focusView = mLastNameView;
            cancel = true;
        }

        // Check for a valid username
        if (TextUtils.isEmpty(username)) {
            mUsernameView.setError("نام کاربری الزامی است");
            if (focusView == null) focusView = mUsernameView;
            cancel = true;
        }


        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError("پست الکترونیک الزامی است");
            if (focusView == null) focusView = mEmailView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            mEmailView.setError("پست الکترونیک وارد شده صحیح نیست");
            if (focusView == null) focusView = mEmailView;
            cancel = true;
        }

        // Check for a valid username
        if (TextUtils.isEmpty(username)) {
            mUsernameView.setError("نام کاربری الزامی است");
            if (focusView == null) focusView = mUsernameView;
            cancel = true;
        }

        // Check for a valid password, if the user entered one.
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError("کلمه عبور الزامی است");
            if (focusView == null) focusView = mPasswordView;
            cancel = true;
        } else if (!isPasswordValid(password)) {
            mPasswordView.setError("کلمه عبور حداقل باید ۴ حرف باشد");
            if (focusView == null) focusView = mPasswordView;
            cancel = true;
        }


        // cancel is only ever set together with focusView, so focusView is non-null in this
        // branch.
        if (cancel) {
            // There was an error; don't attempt register and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user register attempt.
            showProgress(true);
            mUserRegisterTask = new UserRegisterTask(username, email, password, firstName, lastName);
            mUserRegisterTask.execute((Void) null);
        }
    }

    /**
     * Any text containing an '@' anywhere passes: "a@b" is accepted and "ab.com" is rejected.
     */
    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

    private boolean isPasswordValid(String password) {
        // At least 4 characters, as the error message asks: "abcd" is accepted and "abc" rejected.
        return password.length() >= 4;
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
            // The platform's short animation duration, in milliseconds, is used for both the form
            // fade and the spinner fade.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set at once and again in the end listener, so the view settles in the
            // intended state when its alpha animation finishes.
            mRegisterFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            mRegisterFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0.0f : 1.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mRegisterFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            // The spinner mirrors the form. It is shown at alpha 1 while the request runs and
            // hidden at alpha 0 afterwards.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1.0f : 0.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mRegisterFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            // Home, shown as a close icon, finishes without calling setResult, so the launching
            // activity receives the default cancelled result.
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * Represents an asynchronous task used to register the user.
     */
    public class UserRegisterTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Form values are captured when the attempt starts, so edits made to the fields during the
         * request do not change what is sent.
         */
        private final String mEmail;
        private final String mUsername;
        private final String mFirstName;
        private final String mLastName;
        private final String mPassword;

        public UserRegisterTask(String username, String email, String password, String firstName, String lastName) {
            mFirstName = firstName;
            mLastName = lastName;
            mUsername = username;
            mEmail = email;
            mPassword = password;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Request registerRequest;
            Response registerResponse;
            String responseBodyString;
            boolean result = false;

            try {
                // The request goes to the customers path under the base URL supplied by
                // HttpUrlBuilder.
                HttpUrl registerUrl = HttpUrlBuilder.getSyvetorUrlBuilder().addPathSegments("customers").build();

                // The customer object carries the names, username, email and, added further down,
                // the password. It is wrapped under a top-level "customer" key before sending.
                final JSONObject customerDataJsonObject = new JSONObject();
                customerDataJsonObject.put("first_name", mFirstName);
                customerDataJsonObject.put("last_name", mLastName);
                customerDataJsonObject.put("username", mUsername);
                customerDataJsonObject.put("email", mEmail);

                final JSONObject billingJsonObject = new JSONObject();
                billingJsonObject.put("first_name", mFirstName);
                billingJsonObject.put("last_name", mLastName);
                billingJsonObject.put("company", "");
                billingJsonObject.put("address_1", "969 Market");
                billingJsonObject.put("address_2", "");
                billingJsonObject.put("city", "San Francisco");
                billingJsonObject.put("state", "CA");
                billingJsonObject.put("postcode", "94103");
                billingJsonObject.put("country", "US");
                billingJsonObject.put("email", mEmail);
                billingJsonObject.put("phone", "(555) 555-5555");

                final JSONObject shippingJsonObject = new JSONObject();
                shippingJsonObject.put("first_name", mFirstName);
                shippingJsonObject.put("last_name", mLastName);
                shippingJsonObject.put("company", "");
                shippingJsonObject.put("address_1", "969 Market");
                shippingJsonObject.put("address_2", "");
                shippingJsonObject.put("city", "San Francisco");
                shippingJsonObject.put("state", "CA");
                shippingJsonObject.put("postcode", "94103");
                shippingJsonObject.put("country", "US");

                customerDataJsonObject.put("password", mPassword);
                final JSONObject postBodyJson = new JSONObject();
                postBodyJson.put("customer", customerDataJsonObject);

                // The body is the text of postBodyJson, posted with a UTF-8 JSON media type.
                registerRequest = new Request.Builder()
                        .url(registerUrl.toString())
                        .header("Content-Type", "application/json; charset=utf-8")
                        .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), postBodyJson.toString()))
                        .build();

                // execute() runs the call synchronously, which is why it sits in doInBackground.
                // Network failures surface as IOException and are caught below.
                registerResponse = mOkHttpClient.newCall(registerRequest).execute();

                // Success is decided by the body, not the HTTP status. The body must contain a
                // "customer" object with an integer "id".
                responseBodyString = registerResponse.body().string();

                // The parse below keeps only the text from the first '{' to the last '}', so for
                // x{"customer":{…}}y only the braced part is parsed. If either brace is missing,
                // substring throws StringIndexOutOfBoundsException, which is caught below.
                Log.d(TAG, responseBodyString);

                // Take only the JSON object part of the response body
                final JSONObject responseJsonObject = new JSONObject(
                        responseBodyString.substring(
                                responseBodyString.indexOf("{"),
                                responseBodyString.lastIndexOf("}") + 1));

                // getJSONObject and getInt throw JSONException when a key is missing or has the
                // wrong type, which ends the attempt as a failure.
                final JSONObject customerObj = responseJsonObject.getJSONObject("customer");

                Log.d(TAG, "customerJsonObject: " + customerObj);

                mUserSession.setUserId(customerObj.getInt("id"));

                // The customer JSON is mapped into a Customer and then serialised again, so the
                // session stores the JSON produced from the mapped object rather than the raw
                // response object.
                Customer customer = mObjectMapper.readValue(customerObj.toString(), Customer.class);
                mUserSession.setCustomerJson(new JSONObject(mObjectMapper.writeValueAsString(customer)));

                mAppContainer.setCustomer(customer);

                result = true;

            } catch (IOException | JSONException | StringIndexOutOfBoundsException e) {
                Log.e(TAG, e.toString(), e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the UI thread. Clearing the task first re-enables attemptRegister, so the
            // user can retry after a failure.
            mUserRegisterTask = null;
            showProgress(false);

            if (success) {
                // RESULT_OK tells the launching activity that a customer was created and stored in
                // the session.
                setResult(RESULT_OK);
                finish();
            } else {
                // The failure message goes on the email field whatever the cause, and focus moves
                // there so the user can correct the form and resubmit.
                mEmailView.setError("ثبت نام شما با موفقیت انجام نشد، لطفا مجددا تلاش کنید");
                mEmailView.requestFocus();
            }
        }

        @Override
        protected void onCancelled() {
            // Called instead of onPostExecute when the task is cancelled. It resets the guard and
            // restores the form so another attempt can start.
            mUserRegisterTask = null;
            showProgress(false);
        }
    }

}
