/*
 * Shows a sign-in form, posts the entered user name and password to the login endpoint, then
 * fetches the matching customer record and stores it before closing the host activity with
 * RESULT_OK. onCreate takes the shared HTTP client and session from the application object and
 * chooses the field labels and input type. onViewCreated binds the views and sends the Done key
 * and the sign-in button to attemptLogin. The login calls run on OkHttp background threads, and
 * every outcome ends in showError, which posts back to the UI thread, or in onLoginSuccess. A
 * separate dialog sends a password-reset request for a user name or e-mail.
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
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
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
import com.syvetor.store.wooangoshtarkade.model.LoginField;
import com.syvetor.store.wooangoshtarkade.utils.HttpUrlBuilder;
import com.syvetor.store.wooangoshtarkade.utils.UiThread;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.florent37.viewanimator.ViewAnimator;
import com.onesignal.OneSignal;
import com.rey.material.widget.ProgressView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on the host activity's Application being an AppContainer, since onCreate casts it without
 * a check.
 */
public class LoginFragment extends Fragment {

    private static final String TAG = LoginFragment.class.getSimpleName();
    /**
     * Application-wide object that supplies the HTTP client, session, fonts, shop options and the
     * current customer.
     */
    AppContainer mAppContainer;
    UserSession mUserSession;
    View mLoginForm;
    ProgressBar mProgressBar;
    /**
     * The first layout holds the user-name field; its hint and error text come from
     * mUsernameLabel.
     */
    TextInputLayout mEmailInputLayout, mPasswordInputLayout;
    EditText mEmailInput, mPasswordInput;
    Button mSignInButton;
    View mForgotPasswordButton;

    /**
     * Shared client from AppContainer, so login requests reuse its configuration and connection
     * pool.
     */
    OkHttpClient mOkHttpClient;

    /**
     * Held in a field so the reset callback's onSuccess can dismiss the dialog after the network
     * call returns.
     */
    AlertDialog mForgotPasswordDialog = null;

    /**
     * Used on OkHttp's callback thread to turn the customer JSON into a Customer and back again.
     */
    protected ObjectMapper mObjectMapper;

    /**
     * Filled asynchronously by the OneSignal callback; stays null until ids arrive, and
     * attemptLogin substitutes an empty string.
     */
    String mOneSignalUserId;

    /**
     * Shown as the user-name hint and used as the prefix of its "required" error; custom login
     * fields may replace it.
     */
    String mUsernameLabel;
    String mPasswordLabel;
    /**
     * Input type for the user-name field, defaulting to e-mail text; onViewCreated applies it, so
     * it must be set in onCreate first.
     */
    int mUsernameInputType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object is fetched once here and reused by every later step.
        mAppContainer = (AppContainer)getActivity().getApplication();
        mOkHttpClient = mAppContainer.getOkHttpClient();
        mUserSession = mAppContainer.getUserSession();
        // The handler may run after this method returns, so the id is read at login time rather
        // than here. A null userId leaves any earlier value in place.
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                if (userId != null) {
                    mOneSignalUserId = userId;
                }
            }
        });
        mObjectMapper = new ObjectMapper();
        // Customer JSON keys with no matching Customer property are ignored instead of failing the
        // whole login.
        mObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        mUsernameLabel = "نام کاربری یا پست الکترونیک";
        mPasswordLabel = "کلمه عبور";
        mUsernameInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;

        // Custom labels apply only when the feature flag is set and the shop options hold a
        // non-empty list; otherwise the defaults above stay.
        if(mAppContainer.isHasCustomRegisterFields() && mAppContainer.getShopOptions() != null
                && mAppContainer.getShopOptions().getCustomLoginFields() != null &&
                mAppContainer.getShopOptions().getCustomLoginFields().size() > 0) {
            for(LoginField loginField : mAppContainer.getShopOptions().getCustomLoginFields()) {
                // Names other than the two cases are ignored. If a name occurs twice, the later
                // entry wins. A null name would throw, since switching on a null String raises
                // NullPointerException.
                switch (loginField.getName()) {
                    case "username_login":
                        mUsernameLabel = loginField.getTitle();
                        // Only the user-name field gets a custom input type; the password field
                        // keeps the type from the layout.
                        mUsernameInputType = getInputType(loginField.getType());
                        break;
                    case "password_login":
                        mPasswordLabel = loginField.getTitle();
                        break;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        mLoginForm = v.findViewById(R.id.loginForm);
        mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        mEmailInputLayout = (TextInputLayout) v.findViewById(R.id.emailInputLayout);
        mPasswordInputLayout = (TextInputLayout) v.findViewById(R.id.passwordInputLayout);
        mEmailInput = (EditText) v.findViewById(R.id.emailInput);
        mPasswordInput = (EditText) v.findViewById(R.id.passwordInput);
        mSignInButton = (Button) v.findViewById(R.id.signInButton);
        mForgotPasswordButton = v.findViewById(R.id.forgotPasswordButton);

        // Both input layouts and the button use the bold font from AppContainer.
        mEmailInputLayout.setTypeface(mAppContainer.getIranSansBoldTypeFace());
        mPasswordInputLayout.setTypeface(mAppContainer.getIranSansBoldTypeFace());
        mEmailInputLayout.setTypeface(mAppContainer.getIranSansBoldTypeFace());
        mSignInButton.setTypeface(mAppContainer.getIranSansBoldTypeFace());

        // Applied after the views are found because the label and type were already resolved in
        // onCreate.
        mEmailInput.setInputType(mUsernameInputType);
        mEmailInputLayout.setHint(mUsernameLabel);
        mPasswordInputLayout.setHint(mPasswordLabel);

        mPasswordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Handles both a hardware Enter key and the soft keyboard's Done action. Returning
                // true consumes the event so no further handling runs.
                if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        || id == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        mForgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openForgotPasswordDialog();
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

    /**
     * Clears earlier validation messages so each attempt shows only its own errors.
     */
    private void resetErrors() {
        mEmailInputLayout.setError(null);
        mPasswordInputLayout.setError(null);
    }

    private void disableAllInputs() {
        mEmailInput.setEnabled(false);
        mPasswordInput.setEnabled(false);
        mSignInButton.setEnabled(false);
    }

    private void enableAllInputs() {
        mEmailInput.setEnabled(true);
        mPasswordInput.setEnabled(true);
        mSignInButton.setEnabled(true);
    }

    /**
     * Validates locally, then runs two chained requests: the login POST, then the customer GET for
     * the returned id. Only after both succeed are the session and container updated.
     */
    private void attemptLogin() {
        resetErrors();
        String email = mEmailInput.getText().toString();
        final String password = mPasswordInput.getText().toString();
        Log.d("Login", "User: " + email);
        // Only the first empty field is reported and focused. If both are empty, only the
        // user-name error shows.
        if(TextUtils.isEmpty(email)) {
            mEmailInputLayout.setError(mUsernameLabel + " الزامی است");
            mEmailInput.requestFocus();
        } else if(TextUtils.isEmpty(password)) {
            mPasswordInputLayout.setError(mPasswordLabel + " الزامی است");
            mPasswordInput.requestFocus();
        } else {
            // Hides the form while the request runs; showError is what brings it back on failure.
            showProgress(true);

            HttpUrl url = HttpUrlBuilder.getSyvetorUrlBuilder()
                    .addPathSegments("login")
                    .build();

            // An unset OneSignal id is sent as an empty device_id so the form field always has a
            // value.
            if(mOneSignalUserId == null) {
                mOneSignalUserId = "";
            }

            RequestBody body = new FormBody.Builder()
                    .add("username", email)
                    .add("password", password)
                    .add("device_id", mOneSignalUserId)
                    .build();

            final Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            mOkHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Network-level failure such as no connection or a timeout; the form is
                    // restored through showError.
                    showError("خطا در ورود! مجددا تلاش کنید");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body can be read only once, so it is kept as a string for both logging
                    // and parsing.
                    String bodyStr = response.body().string();
                    Log.d(TAG, "Login Response: " + bodyStr);
                    try {
                        // Keeps the text from the first "{" through the last "}", so stray output
                        // around the JSON is dropped. For example "xx{\"success\":true}\n" gives
                        // indexOf 2 and lastIndexOf 17, so substring(2, 18) is the object. With no
                        // "{" at all, indexOf gives -1 and substring throws
                        // StringIndexOutOfBoundsException, which the catch below turns into the
                        // generic error.
                        JSONObject bodyJson = new JSONObject(bodyStr.substring(bodyStr.indexOf("{"), bodyStr.lastIndexOf("}") + 1));
                        if (response.isSuccessful()) {
                            // optBoolean treats a missing "success" key as false, so such replies
                            // go to the data.error branch.
                            if(bodyJson.optBoolean("success")) {
                                // The user id sits two "data" levels deep. A missing level or ID
                                // throws JSONException and ends in the generic error.
                                int userId = bodyJson.getJSONObject("data").getJSONObject("data").getInt("ID");
                                Log.d("Login", "userId: " + userId);
                                // The id is stored before the customer fetch. It stays set even if
                                // that second request fails.
                                mUserSession.setUserId(userId);

                                // The second request is a GET for the customer whose id came from
                                // the login reply.
                                HttpUrl getCustomerUrl = HttpUrlBuilder.getSyvetorUrlBuilder()
                                        .addPathSegments("customers/" + userId)
                                        .build();
                                Request getCustomerRequest = new Request.Builder()
                                        .url(getCustomerUrl.toString())
                                        .header("Content-Type", "application/json; charset=utf-8")
                                        .build();
                                mOkHttpClient.newCall(getCustomerRequest).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        // Posted to the UI thread only while the fragment is
                                        // attached. showError posts again itself.
                                        UiThread.runWhileAttached(LoginFragment.this, new Runnable() {
                                            @Override
                                            public void run() {
                                                showError("خطا در ورود! مجددا تلاش کنید");
                                            }
                                        });
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        if(response.isSuccessful()) {
                                            String customerBody = response.body().string();
                                            try {
                                                // Same outer-brace trimming as the login reply. The
                                                // record is expected under a "customer" key.
                                                JSONObject customerBodyJson = new JSONObject(customerBody.substring(customerBody.indexOf("{"), customerBody.lastIndexOf("}") + 1));
                                                JSONObject customerJsonObject = customerBodyJson.getJSONObject("customer");

                                                // Parsing into Customer and then serializing it
                                                // again stores only the properties Customer knows,
                                                // because unknown keys were dropped by the mapper
                                                // setting.
                                                Customer customer = mObjectMapper.readValue(customerJsonObject.toString(), Customer.class);
                                                Log.d("Customer", customer.toString());
                                                mUserSession.setCustomerJson(new JSONObject(mObjectMapper.writeValueAsString(customer)));
                                                mAppContainer.setCustomer(customer);

                                                // Runs on the OkHttp thread. It returns early if the
                                                // fragment no longer has an activity.
                                                onLoginSuccess();
                                            } catch (JSONException | StringIndexOutOfBoundsException | IOException e) {
                                                Log.e(TAG, e.getMessage(), e);
                                                showError("خطا در ورود! مجددا تلاش کنید");
                                            }
                                        } else {
                                            // The body is not read on this path, so the response
                                            // is closed here.
                                            response.close();
                                            showError("خطا در ورود! مجددا تلاش کنید");
                                        }
                                    }
                                });
                            } else {
                                // Server-rejected login: shows data.error if present, otherwise
                                // the fixed message. If "data" itself is missing, JSONException
                                // sends it to the catch below.
                                showError(bodyJson.getJSONObject("data").optString("error", "خطا در ورود! مجددا تلاش کنید"));
                            }
                        } else {
                            // Non-2xx replies are still parsed, so a server error message is shown
                            // when the body carries one.
                            showError(bodyJson.getJSONObject("data").optString("error", "خطا در ورود! مجددا تلاش کنید"));
                        }
                    } catch (JSONException | StringIndexOutOfBoundsException e) {
                        showError("خطا در ورود! مجددا تلاش کنید");
                    }
                }
            });
        }
    }

    /**
     * Builds and shows the reset dialog at once. The request is sent only when its submit button
     * is pressed with a non-blank user name or e-mail.
     */
    private void openForgotPasswordDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());

        // Inflated with a null parent because the AlertDialog supplies the container.
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_forgot_password, null);
        dialogBuilder.setView(dialogView);

        TextView title = (TextView) dialogView.findViewById(R.id.title);
        title.setBackgroundColor(getResources().getColor(R.color.main_color));
        title.setTypeface(mAppContainer.getIranSansRegularTypeFace());

        TextInputLayout emailInputLayout = (TextInputLayout) dialogView.findViewById(R.id.emailInputLayout);
        emailInputLayout.setTypeface(mAppContainer.getIranSansRegularTypeFace());
        final EditText emailInput = (EditText) dialogView.findViewById(R.id.emailInput);
        emailInput.setTypeface(mAppContainer.getIranSansRegularTypeFace());

        AppCompatButton submitButton = (AppCompatButton) dialogView.findViewById(R.id.submitBtn);
        submitButton.setTypeface(mAppContainer.getIranSansRegularTypeFace());

        // Stored before show() so the callback's onSuccess can dismiss this instance.
        mForgotPasswordDialog = dialogBuilder.create();
        mForgotPasswordDialog.show();

        dialogView.findViewById(R.id.submitBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Swallow clicks on the overlay so it blocks the dialog while the request runs
                dialogView.findViewById(R.id.overLay).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

                boolean valid = false;
                // Whitespace-only input counts as empty, matching the trimmed value sent below.
                if (!emailInput.getText().toString().trim().isEmpty()) {
                    valid = true;
                }

                if (valid) {
                    // The overlay is raised above the dialog content and fades in over 800 ms.
                    // Together with its no-op click listener, it keeps further taps from reaching
                    // the form during the request.
                    dialogView.findViewById(R.id.overLay).setVisibility(View.VISIBLE);
                    dialogView.findViewById(R.id.overLay).bringToFront();

                    ViewAnimator.animate(dialogView.findViewById(R.id.overLay)).alpha(0, 1).duration(800).start();

                    // ProgressView needs an explicit start() call as well as being made visible.
                    dialogView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    ((ProgressView)dialogView.findViewById(R.id.progressBar)).start();
                    dialogView.findViewById(R.id.progressBar).bringToFront();

                    HttpUrl url = HttpUrlBuilder.getSyvetorUrlBuilder()
                            .addPathSegments("reset_password")
                            .build();
                    // Sends the trimmed text under user_login, so it may be either a user name or
                    // an e-mail.
                    RequestBody formBody = new FormBody.Builder()
                            .add("user_login", emailInput.getText().toString().trim())
                            .build();
                    Request request = new Request.Builder()
                            .url(url)
                            .post(formBody)
                            .build();
                    mOkHttpClient.newCall(request).enqueue(new Callback() {
                        // Helpers shared by every outcome so each result is handled on the UI
                        // thread and only while attached.
                        private void onFail(final String message) {
                            UiThread.runWhileAttached(LoginFragment.this, new Runnable() {
                                @Override
                                public void run() {
                                    // A failure keeps the dialog open: the overlay and spinner are
                                    // hidden so the user can edit and resubmit.
                                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                                    dialogView.findViewById(R.id.overLay).setVisibility(View.GONE);
                                    dialogView.findViewById(R.id.progressBar).setVisibility(View.GONE);
                                }
                            });
                        }

                        private void onSuccess() {
                            UiThread.runWhileAttached(LoginFragment.this, new Runnable() {
                                @Override
                                public void run() {
                                    // Success closes the dialog and confirms on the activity's
                                    // root view. That view must have the id R.id.root.
                                    mForgotPasswordDialog.dismiss();
                                    Snackbar.make(getActivity().findViewById(R.id.root), "ایمیل بازیابی رمز عبور برای شما ارسال شد", Snackbar.LENGTH_LONG).show();
                                }
                            });
                        }

                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e(TAG, e.getMessage(), e);
                            onFail("خطا! لطفا مجددا تلاش کنید");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            int code = response.code();
                            // Read once here; both the log line and the parser use this string.
                            String body = response.body().string();
                            Log.d(TAG, "Code: " + code + ", Body: " + body);

                            try {
                                JSONObject bodyJson = new JSONObject(body.substring(body.indexOf("{"), body.lastIndexOf("}") + 1));
                                if (response.isSuccessful()) {
                                    // Unlike the login check, getBoolean throws when "success" is
                                    // missing, so such a reply reaches the generic failure in the
                                    // catch.
                                    if (bodyJson.getBoolean("success")) {
                                        onSuccess();
                                    } else {
                                        onFail(bodyJson.getJSONObject("data").optString("error", "خطا! لطفا مجددا تلاش کنید"));
                                    }
                                } else {
                                    // Non-2xx replies still try to show the server's data.error
                                    // text before falling back to the fixed message.
                                    onFail(bodyJson.getJSONObject("data").optString("error","خطا! لطفا مجددا تلاش کنید"));
                                }
                            } catch (JSONException | StringIndexOutOfBoundsException e){
                                Log.e(TAG, e.getMessage(), e);
                                onFail("خطا! لطفا مجددا تلاش کنید");
                            }
                        }
                    });
                } else {
                    // Empty input shows a toast and hides the overlay and spinner without sending
                    // anything.
                    Toast.makeText(getActivity(), "لطفا نام کاربری یا ایمیل خود را وارد کنید", Toast.LENGTH_LONG).show();
                    dialogView.findViewById(R.id.overLay).setVisibility(View.GONE);
                    dialogView.findViewById(R.id.progressBar).setVisibility(View.GONE);
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Fade length is the platform's standard short animation duration.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            // Visibility is set before the fade and set again in onAnimationEnd, so the final
            // state holds even if the animation is cut short.
            mLoginForm.setVisibility(show ? View.GONE : View.VISIBLE);
            mLoginForm.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginForm.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressBar.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // Without the animation APIs, simply show and hide the relevant UI components.
            mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            mLoginForm.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * This may be called from any thread, since the UI work is posted. It restores the form before
     * the toast, unless the screen has been left.
     */
    private void showError(final String message) {
        // Logged on the calling thread before the UI work is posted.
        Log.e(TAG, "Login Error: " + message);
        UiThread.runWhileAttached(this, new Runnable() {
            @Override
            public void run() {
                // Restores the form first so the user can retry straight after reading the toast.
                showProgress(false);
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * RESULT_OK tells the calling activity that the login completed, and then this screen closes,
     * unless it has been left already.
     */
    private void onLoginSuccess() {
        // Null once the fragment is detached, for example when the response arrives after the user
        // has left.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    /**
     * Maps a field type name from the shop options to an Android input type. "email" gives
     * TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_EMAIL_ADDRESS, and any unknown name falls back to
     * plain text. A null type would throw, since a String switch cannot take null.
     */
    private int getInputType(String type) {
        switch (type) {
            case "text":
                return InputType.TYPE_CLASS_TEXT;
            case "email":
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            case "phone":
                return InputType.TYPE_CLASS_PHONE;
            case "number":
                return InputType.TYPE_CLASS_NUMBER;
            case "password":
                // Hides the typed characters as for a password, which matters only if the
                // user-name field is configured this way.
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            default:
                return InputType.TYPE_CLASS_TEXT;
        }
    }
}
