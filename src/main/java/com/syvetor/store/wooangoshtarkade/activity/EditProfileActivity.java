/*
 * Lets a logged-in customer edit first name, last name and email, and change their password.
 * onCreate fills the form from the cached Customer. submitForm validates the fields, POSTs JSON to
 * customers/{id}/update, and on success writes the new values into the Customer, the session's
 * stored JSON and the container. openChangePasswordDialog builds a dialog whose submit button
 * validates its fields, posts a form to change_password, and reads a JSON "success" flag from the
 * reply. OkHttp callbacks arrive off the main thread, so every view change they make is posted
 * through runOnUiThread.
 */
package com.syvetor.store.wooangoshtarkade.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetor.store.wooangoshtarkade.AppContainer;
import com.syvetor.store.wooangoshtarkade.R;
import com.syvetor.store.wooangoshtarkade.UserSession;
import com.syvetor.store.wooangoshtarkade.model.Customer;
import com.syvetor.store.wooangoshtarkade.utils.HttpUrlBuilder;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.github.florent37.viewanimator.ViewAnimator;
import com.rey.material.widget.ProgressView;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses mAppContainer, mOkHttpClient, mObjectMapper and mActivity from BaseActivity. The view
 * fields below are bound in onCreate and stay null until then.
 */
public class EditProfileActivity extends BaseActivity {
    public static final String TAG = EditProfileActivity.class.getSimpleName();

    ImageView mUserAvatar;
    TextInputLayout mUsernameInputLayout;
    TextInputLayout mEmailInputLayout;
    TextInputLayout mFirstNameInputLayout;
    TextInputLayout mLastNameInputLayout;

    EditText mUsernameInput;
    EditText mEmailInput;
    EditText mFirstNameInput;
    EditText mLastNameInput;

    Button mBtnSave;
    Button mChangePasswordBtn;

    /**
     * Session and Customer are read from the container once, in onCreate. The save callback
     * mutates this same Customer instance and then hands it back to the container.
     */
    UserSession mUserSession;
    Customer mCustomer;
    /**
     * Kept as a field so the asynchronous success callback can dismiss the dialog. Each call to
     * openChangePasswordDialog replaces it with a new dialog.
     */
    AlertDialog mChangePasswordDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        // This check runs after setContentView but before any view is bound, so when nobody is
        // logged in no Customer field is read and no listener is attached.
        if (!mAppContainer.getUserSession().userIsLoggedIn()) {
            // Nobody is logged in. kill activity.
            finish();
            return;
        }

        mUserSession = mAppContainer.getUserSession();

        mCustomer = mAppContainer.getCustomer();

        // Set up toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The Up button is shown with a forward-arrow drawable. Pressing it reaches
            // onOptionsItemSelected, which finishes the activity.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_forward_white_24dp);
        }

        mUserAvatar = (ImageView) findViewById(R.id.user_avatar);
        mUsernameInputLayout = (TextInputLayout) findViewById(R.id.usernameInputLayout);
        mEmailInputLayout = (TextInputLayout) findViewById(R.id.emailInputLayout);
        mFirstNameInputLayout = (TextInputLayout) findViewById(R.id.firstNameInputLayout);
        mLastNameInputLayout = (TextInputLayout) findViewById(R.id.lastNameInputLayout);
        mUsernameInput = (EditText) findViewById(R.id.usernameInput);
        mEmailInput = (EditText) findViewById(R.id.emailInput);
        mFirstNameInput = (EditText) findViewById(R.id.firstNameInput);
        mLastNameInput = (EditText) findViewById(R.id.lastNameInput);
        mBtnSave = (Button) findViewById(R.id.btn_save);
        mChangePasswordBtn = (Button) findViewById(R.id.change_password_btn);

        // The regular typeface is applied both to the layouts, which draw hint and error text, and
        // to the fields themselves. Only the save button gets the bold face.
        mUsernameInputLayout.setTypeface(mAppContainer.getIranSansRegularTypeFace());
        mEmailInputLayout.setTypeface(mAppContainer.getIranSansRegularTypeFace());
        mFirstNameInputLayout.setTypeface(mAppContainer.getIranSansRegularTypeFace());
        mLastNameInputLayout.setTypeface(mAppContainer.getIranSansRegularTypeFace());

        mUsernameInput.setTypeface(mAppContainer.getIranSansRegularTypeFace());
        mEmailInput.setTypeface(mAppContainer.getIranSansRegularTypeFace());
        mFirstNameInput.setTypeface(mAppContainer.getIranSansRegularTypeFace());
        mLastNameInput.setTypeface(mAppContainer.getIranSansRegularTypeFace());

        mBtnSave.setTypeface(mAppContainer.getIranSansBoldTypeFace());

        mChangePasswordBtn.setTypeface(mAppContainer.getIranSansRegularTypeFace());

        // The avatar URL is percent-encoded by Uri.encode, except for the characters in
        // AppContainer.ALLOWED_URI_CHARS, so those survive unescaped while the rest are escaped. A
        // null or empty URL shows the launcher icon instead.
        if (mCustomer.getAvatarUrl() != null && !mCustomer.getAvatarUrl().isEmpty()) {
            Picasso.with(this)
            .load(Uri.encode(mCustomer.getAvatarUrl(), AppContainer.ALLOWED_URI_CHARS))
            .into(mUserAvatar);
        } else {
            Picasso.with(this)
                    .load(R.mipmap.ic_launcher)
                    .into(mUserAvatar);
        }

        mUsernameInput.setText(mCustomer.getUsername());
        mEmailInput.setText(mCustomer.getEmail());
        mFirstNameInput.setText(mCustomer.getFirstName());
        mLastNameInput.setText(mCustomer.getLastName());

        // The username is displayed but locked. submitForm never reads or sends it, and
        // enableAllInputs never re-enables it.
        mUsernameInput.setEnabled(false);

        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitForm();
            }
        });

        mChangePasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChangePasswordDialog();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true after finishing for the home item. Every other item goes to the base class
        // and its result is returned.
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Only checks for an '@' anywhere in the string: "a@" passes and "a.b" fails. Expects a
     * non-null string, which submitForm supplies via getText().toString().
     */
    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

    private void submitForm() {
        // The button is disabled and relabelled first, then errors are cleared and fields
        // disabled, so a second tap cannot start another request while one is pending. The
        // validation-failure branch and both network callbacks restore the button label and the
        // inputs.
        mBtnSave.setEnabled(false);
        mBtnSave.setText("لطفا صبر کنید ...");

        resetErrors();
        disableAllInputs();

        // Read the values entered in the form.
        View focusView = null;
        // focusView ends up as the first invalid field in form order (first name, last name,
        // email). cancel records whether any check failed.
        boolean cancel = false;

        String firstName = mFirstNameInput.getText().toString();
        String lastName = mLastNameInput.getText().toString();
        String email = mEmailInput.getText().toString();


        // Each check runs even when an earlier one failed, so all errors show at once. Example:
        // with first name empty and email "abc", first name and email both get errors, and focus
        // goes to first name, because later checks only set focusView while it is still null.
        if (TextUtils.isEmpty(firstName)) {
            mFirstNameInputLayout.setError("نام الزامی است");
            focusView = mFirstNameInput;
            cancel = true;
        }

        if (TextUtils.isEmpty(lastName)) {
            mLastNameInputLayout.setError("نام خانوادگی الزامی است");
            if (focusView == null)
                focusView = mLastNameInput;
            cancel = true;
        }

        // Empty and malformed email are separate branches, so the email field shows only one of
        // the two messages.
        if (TextUtils.isEmpty(email)) {
            mEmailInputLayout.setError("پست الکترونیک الزامی است");
            if (focusView == null)
                focusView = mEmailInput;
            cancel = true;
        } else if (!isEmailValid(email)) {
            mEmailInputLayout.setError("پست الکترونیک وارد شده صحیح نیست");
            if (focusView == null)
                focusView = mEmailInput;
            cancel = true;
        }

        // When cancel is true, focusView is non-null: each branch that sets cancel also sets
        // focusView when it is still null.
        if (cancel) {
            enableAllInputs();
            // There was an error; don't submit and focus the first
            // form field with an error.
            focusView.requestFocus();

            mBtnSave.setEnabled(true);
            mBtnSave.setText("ذخیره تغییرات");

        } else {

            // The customer id is concatenated into the path. For id 42 the segments
            // "customers/42/update" are appended to the base builder from HttpUrlBuilder.
            HttpUrl url = HttpUrlBuilder.getSyvetorUrlBuilder()
                    .addPathSegments("customers/"+mCustomer.getId()+"/update")
                    .build();

            try {
                // The body is nested as {"customer": {"first_name", "last_name", "email"}}.
                // JSONObject.put can throw JSONException, which is caught at the end of this
                // method.
                JSONObject customerDataJsonObject = new JSONObject();
                customerDataJsonObject.put("first_name", firstName);
                customerDataJsonObject.put("last_name", lastName);
                customerDataJsonObject.put("email", email);

                JSONObject bodyJson = new JSONObject();
                bodyJson.put("customer", customerDataJsonObject);

                Request request = new Request.Builder()
                        .url(url)
                        .header("Content-Type", "application/json; charset=utf-8")
                        .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), bodyJson.toString()))
                        .build();

                // enqueue returns immediately. The callbacks run on an OkHttp worker thread, hence
                // the runOnUiThread wrappers around all view work.
                mOkHttpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A transport failure shows no message. The form and save button are only
                        // restored so the user can retry.
                        Log.e(TAG, e.getMessage(), e);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                enableAllInputs();
                                mBtnSave.setEnabled(true);
                                mBtnSave.setText("ذخیره تغییرات");
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        // The body is read here, on the worker thread, because string() performs
                        // I/O. It is kept final so the UI runnable can log it or show it as the
                        // error toast.
                        final String bodyResponse = response.body().string();
                        Log.d(TAG, "BodyResponse: " + bodyResponse);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                enableAllInputs();
                                mBtnSave.setEnabled(true);
                                mBtnSave.setText("ذخیره تغییرات");

                                // A non-2xx status leaves the Customer untouched and shows the raw
                                // response body as the toast text.
                                if (response.isSuccessful()) {
                                    // update user information.
                                    mCustomer.setFirstName(mFirstNameInput.getText().toString());
                                    mCustomer.setLastName(mLastNameInput.getText().toString());
                                    mCustomer.setEmail(mEmailInput.getText().toString());
                                    Log.d(TAG, "mCustomer: "+mCustomer);

                                    try {
                                        // The Customer is serialized with the Jackson mapper and
                                        // re-parsed into a JSONObject for the session. If either
                                        // step throws, the error is only logged and the session
                                        // keeps its previous JSON, while the container below still
                                        // receives the updated object.
                                        JSONObject customerJson = new JSONObject(mObjectMapper.writeValueAsString(mCustomer));
                                        mUserSession.setCustomerJson(customerJson);

                                    } catch (JSONException | JsonProcessingException e) {
                                        Log.e(TAG, e.getMessage(), e);
                                    }

                                    mAppContainer.setCustomer(mCustomer);

                                    // Clears any field errors left over, since a previous failed
                                    // validation may have set them.
                                    resetErrors();

                                    Toast.makeText(mActivity, "پروفایل شما با موفقیت بروز رسانی شد", Toast.LENGTH_LONG).show();

                                } else {
                                    Toast.makeText(mActivity, bodyResponse, Toast.LENGTH_LONG).show();
                                }

                            }
                        });

                    }
                });
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * The username is absent here because onCreate disables it for good. enableAllInputs mirrors
     * this exact list, so the username never becomes editable.
     */
    private void disableAllInputs() {
        mEmailInput.setEnabled(false);
        mFirstNameInput.setEnabled(false);
        mLastNameInput.setEnabled(false);
    }

    private void enableAllInputs() {
        mEmailInput.setEnabled(true);
        mFirstNameInput.setEnabled(true);
        mLastNameInput.setEnabled(true);
    }

    /**
     * Clears only the three editable fields' errors, which are the only ones submitForm sets.
     */
    private void resetErrors() {
        mEmailInputLayout.setError(null);
        mFirstNameInputLayout.setError(null);
        mLastNameInputLayout.setError(null);
    }

    /**
     * Builds a new dialog on each button press. Its views are captured as finals by the listener
     * and the callback, so a response only updates the dialog that sent the request.
     */
    private void openChangePasswordDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        // Inflated with a null parent because the AlertDialog supplies the container once the view
        // is passed to setView.
        final View dialogView = inflater.inflate(R.layout.dialog_change_password, null);
        dialogBuilder.setView(dialogView);

        TextView title = (TextView) dialogView.findViewById(R.id.title);

        title.setBackgroundColor(getResources().getColor(R.color.main_color));
        title.setTypeface(mAppContainer.getIranSansBoldTypeFace());

        final TextInputLayout currentPasswordInputLayout = (TextInputLayout) dialogView.findViewById(R.id.currentPasswordInputLayout);
        currentPasswordInputLayout.setTypeface(mAppContainer.getIranSansRegularTypeFace());
        final EditText currentPasswordInput = (EditText) dialogView.findViewById(R.id.currentPasswordInput);
        currentPasswordInput.setTypeface(mAppContainer.getIranSansRegularTypeFace());

        final TextInputLayout newPasswordInputLayout = (TextInputLayout) dialogView.findViewById(R.id.newPasswordInputLayout);
        newPasswordInputLayout.setTypeface(mAppContainer.getIranSansRegularTypeFace());
        final EditText newPasswordInput = (EditText) dialogView.findViewById(R.id.newPasswordInput);
        newPasswordInput.setTypeface(mAppContainer.getIranSansRegularTypeFace());

        final TextInputLayout newPasswordConfirmationInputLayout = (TextInputLayout) dialogView.findViewById(R.id.newPasswordConfirmationInputLayout);
        newPasswordConfirmationInputLayout.setTypeface(mAppContainer.getIranSansRegularTypeFace());
        final EditText newPasswordConfirmationInput = (EditText) dialogView.findViewById(R.id.newPasswordConfirmationInput);
        newPasswordConfirmationInput.setTypeface(mAppContainer.getIranSansRegularTypeFace());

        final Button btnSubmit = (Button) dialogView.findViewById(R.id.btnSubmit);
        btnSubmit.setTypeface(mAppContainer.getIranSansBoldTypeFace());

        // The dialog is shown before the submit listener is attached. The listener only has to
        // exist before the user can tap the button.
        mChangePasswordDialog = dialogBuilder.create();
        mChangePasswordDialog.show();

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Errors from the previous tap are cleared first. The chain below stops at the
                // first failing check, so at most one field shows an error per tap and focus moves
                // to that field.
                resetChangePasswordErrors(
                    currentPasswordInputLayout,
                    newPasswordInputLayout,
                    newPasswordConfirmationInputLayout
                );

                // The current password is only checked for emptiness here; whether it is correct
                // is decided by the server's reply.
                if (currentPasswordInput.getText().toString().isEmpty()) {
                    currentPasswordInputLayout.setError("لطفا کلمه عبور فعلی خود را وارد کنید");
                    currentPasswordInput.requestFocus();

                } else if (newPasswordInput.getText().toString().isEmpty()) {
                    newPasswordInputLayout.setError("لطفا کلمه عبور جدید خود را وارد کنید");
                    newPasswordInput.requestFocus();

                } else if (newPasswordInput.getText().toString().length() < 4) {
                    newPasswordInputLayout.setError("طول کلمه عبور جدید باید حداقل ۴ حرف باشد");
                    newPasswordInput.requestFocus();

                } else if (newPasswordConfirmationInput.getText().toString().isEmpty()) {
                    newPasswordConfirmationInputLayout.setError("لطفا تکرار کلمه عبور جدید خود را وارد کنید");
                    newPasswordConfirmationInput.requestFocus();

                } else if (!newPasswordConfirmationInput.getText().toString().equals(newPasswordInput.getText().toString())) {
                    newPasswordConfirmationInputLayout.setError("کلمه عبور جدید و تکرار آن مطابقت ندارند");
                    newPasswordConfirmationInput.requestFocus();

                } else {
                    // good to go

                    disableChangePasswordInputs(
                            currentPasswordInput,
                            newPasswordInput,
                            newPasswordConfirmationInput
                    );
                    btnSubmit.setEnabled(false);
                    // The overlay and the progress bar are brought in front of the form. The
                    // overlay fades from alpha 0 to 1 over 800 ms while the request runs.
                    dialogView.findViewById(R.id.overLay).bringToFront();

                    ViewAnimator.animate(dialogView.findViewById(R.id.overLay))
                            .alpha(0, 1)
                            .duration(800)
                            .start();

                    dialogView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    ((ProgressView) dialogView.findViewById(R.id.progressBar)).start();
                    dialogView.findViewById(R.id.progressBar).bringToFront();

                    // Unlike the profile update, this request is form-encoded. It takes the user
                    // id from the session rather than from the Customer.
                    RequestBody formBody = new FormBody.Builder()
                            .add("user_id", String.valueOf(mUserSession.getUserId()))
                            .add("current_pass", currentPasswordInput.getText().toString())
                            .add("new_pass", newPasswordInput.getText().toString())
                            .build();

                    HttpUrl url = HttpUrlBuilder.getSyvetorUrlBuilder()
                            .addPathSegment("change_password")
                            .build();

                    Request request = new Request.Builder().url(url).post(formBody).build();

                    mOkHttpClient.newCall(request).enqueue(new Callback() {
                        // Shared rollback: fades the overlay back out over 400 ms, re-enables the
                        // fields and submit button, and hides the progress bar. showMessage
                        // chooses whether the generic retry toast appears. It posts to the UI
                        // thread, so it can be called from the worker thread.
                        private void onFail (final boolean showMessage) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ViewAnimator.animate(dialogView.findViewById(R.id.overLay))
                                            .alpha(1, 0)
                                            .duration(400)
                                            .start();

                                    enableChangePasswordInputs(
                                            currentPasswordInput,
                                            newPasswordInput,
                                            newPasswordConfirmationInput
                                    );
                                    btnSubmit.setEnabled(true);

                                    dialogView.findViewById(R.id.progressBar).setVisibility(View.GONE);

                                    if (showMessage) {
                                        Toast.makeText(mActivity, "خطا! لطفا مجددا تلاش کنید", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });

                        }

                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e(TAG, e.getMessage(), e);
                            onFail(true);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // A body that is not JSON, or that has no boolean "success", throws
                            // JSONException and is handled as a generic failure with the toast.
                            final String bodyResponse = response.body().string();
                            Log.d(TAG, "Body: " + bodyResponse);

                            try {
                                JSONObject bodyJsonResponse = new JSONObject(bodyResponse);

                                // The HTTP status code is not consulted here. Only this flag in
                                // the body picks the branch.
                                boolean success = bodyJsonResponse.getBoolean("success");

                                if (success) {
                                    // change password was successful

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Dismissing the dialog discards its views, so nothing
                                            // is rolled back on this path.
                                            mChangePasswordDialog.dismiss();

                                            Toast.makeText(mActivity, "کلمه عبور شما با موفقیت بروز رسانی شد.", Toast.LENGTH_LONG).show();

                                        }
                                    });

                                } else {

                                    // A false flag is treated as a wrong current password. The
                                    // rollback runs without the generic toast, then a second
                                    // runnable sets the field error. Both are queued on the UI
                                    // thread in this order, so focus is requested after the field
                                    // has been re-enabled.
                                    onFail(false);


                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            currentPasswordInputLayout.setError("کلمه عبور وارد شده صحیح نمی‌باشد.");
                                            currentPasswordInput.requestFocus();
                                        }
                                    });

                                }

                            } catch (JSONException e) {
                                Log.e(TAG, e.getMessage(), e);
                                onFail(true);
                            }
                        }
                    });
                }

            }
        });

    }

    /**
     * Only called from the submit listener, with the three layouts of the dialog being submitted.
     */
    public void resetChangePasswordErrors (
            TextInputLayout currentPasswordInputLayout,
            TextInputLayout newPasswordInputLayout,
            TextInputLayout newPasswordConfirmationInputLayout
    ) {
        currentPasswordInputLayout.setError(null);
        newPasswordInputLayout.setError(null);
        newPasswordConfirmationInputLayout.setError(null);
    }

    /**
     * Takes the dialog's fields as parameters because each dialog owns its own views and none of
     * them are stored on the activity.
     */
    private void disableChangePasswordInputs(
            EditText currentPasswordInput,
            EditText newPasswordInput,
            EditText newPasswordConfirmationInput
    ) {
        currentPasswordInput.setEnabled(false);
        newPasswordInput.setEnabled(false);
        newPasswordConfirmationInput.setEnabled(false);
    }

    /**
     * The counterpart of disableChangePasswordInputs. It is called from onFail, which runs on the
     * UI thread and receives the fields of the same dialog.
     */
    private void enableChangePasswordInputs(
            EditText currentPasswordInput,
            EditText newPasswordInput,
            EditText newPasswordConfirmationInput
    ) {
        currentPasswordInput.setEnabled(true);
        newPasswordInput.setEnabled(true);
        newPasswordConfirmationInput.setEnabled(true);
    }

}
