/*
 * Robolectric tests that drive the account screens and check what they show and what ends up in
 * the app's user session. The screens covered are log in, register, password reset, profile,
 * address and notifications, plus the JalaliCalendar date conversion. Each test that needs the
 * backend starts the stub store with StartApp.startStore and keeps it in mServer so the @After
 * method can end it. Static helpers build an activity, find a pager tab's view, type into fields,
 * read errors and hints, and wait for a toast or for the activity to finish, because responses
 * arrive on other threads. holdCalls replaces the app's HTTP dispatcher so a test can hold every
 * request until its screens are gone.
 */
package com.syvetor.store.wooangoshtarkade;

import static com.syvetor.store.wooangoshtarkade.StartTest.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.syvetor.store.wooangoshtarkade.activity.CustomerAddressActivity;
import com.syvetor.store.wooangoshtarkade.activity.EditProfileActivity;
import com.syvetor.store.wooangoshtarkade.activity.LoginRegisterActivity;
import com.syvetor.store.wooangoshtarkade.activity.NotificationsActivity;
import com.syvetor.store.wooangoshtarkade.activity.RegisterActivity;
import com.syvetor.store.wooangoshtarkade.fragment.LoginFragment;
import com.syvetor.store.wooangoshtarkade.fragment.RegisterFragment;
import com.syvetor.store.wooangoshtarkade.utils.JalaliCalendar;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import storestub.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Set by each test that starts the store; JUnit makes a fresh instance per test, so it stays
     * null in a test that starts none.
     */
    StoreServer mServer;

    @After
    public void stopServer() throws ReflectiveOperationException {
        // Runs after every test, including the one that never starts a store, so endTest is handed
        // null there.
        StartApp.endTest(mServer);
    }


    /** The form of the login or register tab of LoginRegisterActivity, once the pager has made it. */
    static View tab(LoginRegisterActivity host, Class<? extends Fragment> type) throws InterruptedException {
        // A one-element array, because the lambda below can only capture effectively final locals
        // but must hand the view back.
        View[] form = new View[1];
        StartApp.waitFor(() -> {
            // The loop does not break, so if several fragments of the type have views, the last
            // one listed wins.
            for (Fragment fragment : host.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(fragment) && fragment.getView() != null) {
                    form[0] = fragment.getView();
                }
            }
            // The condition is polled until the fragment of the requested type has created its
            // view.
            return form[0] != null;
        });
        return form[0];
    }

    static LoginRegisterActivity loginRegister() {
        // setup() takes the activity through create, start and resume, so its pager and tabs are
        // built before the helpers look for them.
        return Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
    }

    /** Opens RegisterActivity as its intent does, fills its form and taps sign up. */
    static RegisterActivity signUp(String firstName, String lastName, String email, String username, String password) {
        // Built from an explicit intent for RegisterActivity, so the screen is started the way the
        // app starts it.
        RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class,
                new Intent(app(), RegisterActivity.class)).setup().get();
        View form = screen.getWindow().getDecorView();
        type(form, R.id.first_name, firstName);
        type(form, R.id.last_name, lastName);
        type(form, R.id.email, email);
        type(form, R.id.username, username);
        type(form, R.id.password, password);
        screen.findViewById(R.id.email_sign_up_button).performClick();
        return screen;
    }

    static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    static String error(View form, int id) {
        CharSequence error = ((TextInputLayout) form.findViewById(id)).getError();
        // Null when the layout shows no error, which lets tests assert that an earlier error was
        // cleared.
        return error == null ? null : error.toString();
    }

    static String hint(View form, int id) {
        return ((TextInputLayout) form.findViewById(id)).getHint().toString();
    }

    static void waitForToast(String text) throws InterruptedException {
        StartApp.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void finishedOk(Activity activity) throws InterruptedException {
        // The result code is only checked after finishing, so a screen that finished with
        // RESULT_CANCELED still fails the test.
        StartApp.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    static int inputType(View form, int id) {
        return ((EditText) form.findViewById(id)).getInputType();
    }

    /**
     * Gives the app's OkHttp client a dispatcher that sends no request before the gate has a
     * permit, and keeps in thrown[0] what the callbacks throw (on a device, a crash); the
     * condition holds once no call is running.
     */
    static BooleanSupplier holdCalls(Semaphore gate, Throwable[] thrown) {
        AtomicInteger running = new AtomicInteger();
        // Core size 0, an unbounded maximum and a SynchronousQueue mean each call gets its own
        // thread at once, so no call waits in a queue behind a held one.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>()) {
            @Override
            public void execute(Runnable call) {
                // Counted before the task is handed to the pool, so the idle check cannot pass
                // between submission and the worker starting.
                running.incrementAndGet();
                super.execute(call);
            }

            @Override
            protected void beforeExecute(Thread thread, Runnable call) {
                // Each worker blocks here until the gate holds a permit.
                gate.acquireUninterruptibly();
                // The permit is returned right away, so once the test releases one permit every
                // held call and every later one passes.
                gate.release();
            }

            @Override
            protected void afterExecute(Runnable call, Throwable t) {
                // Keeps the first throwable and ignores later ones, so the first failure is the
                // one reported.
                thrown[0] = thrown[0] == null ? t : thrown[0];
                // afterExecute also runs when the call threw, so the count comes back to zero
                // either way.
                running.decrementAndGet();
            }
        };
        // newBuilder keeps the rest of the existing client's configuration; only the dispatcher,
        // and with it the executor, is replaced.
        app().mOkHttpClient = app().getOkHttpClient().newBuilder().dispatcher(new Dispatcher(executor)).build();
        return () -> running.get() == 0;
    }

    // ---- log in ----

    @Test
    public void loginKeepsTheCustomerInTheSessionAndReturnsOk() throws Exception {
        mServer = StartApp.startStore();
        LoginRegisterActivity host = loginRegister();
        View form = tab(host, LoginFragment.class);
        type(form, R.id.emailInput, "ali@example.com");
        type(form, R.id.passwordInput, "ali12345");
        form.findViewById(R.id.signInButton).performClick();

        // Finishing with RESULT_OK is what the activity does on a successful login; the session
        // checks below are only meaningful after it.
        finishedOk(host);
        assertEquals(1, app().getUserSession().getUserId());
        assertEquals("ali", app().getUserSession().getCustomerJson().getString("username"));
        // The shipping state is read from the parsed customer, so this checks that the address
        // part of the login response was stored too.
        assertEquals("THR", app().getCustomer().getShippingAddress().getState());
    }

    @Test
    public void loginChecksTheFieldsAndShowsTheServersRefusal() throws Exception {
        mServer = StartApp.startStore();
        LoginRegisterActivity host = loginRegister();
        View form = tab(host, LoginFragment.class);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, inputType(form, R.id.emailInput));
        // Pressed with both fields empty: only the first failing field, the identifier, gets an
        // error.
        form.findViewById(R.id.signInButton).performClick();
        assertEquals("نام کاربری یا پست الکترونیک الزامی است", error(form, R.id.emailInputLayout));

        type(form, R.id.emailInput, "ali");
        form.findViewById(R.id.signInButton).performClick();
        // The identifier error is cleared once text is typed, and the check then moves on to the
        // password.
        assertNull(error(form, R.id.emailInputLayout));
        assertEquals("کلمه عبور الزامی است", error(form, R.id.passwordInputLayout));

        type(form, R.id.passwordInput, "wrong");
        form.findViewById(R.id.signInButton).performClick();
        // A wrong password reaches the server, and the refusal arrives as a toast while the form
        // stays visible and nobody is logged in.
        waitForToast("نام کاربری یا کلمه عبور اشتباه است");
        assertEquals(View.VISIBLE, form.findViewById(R.id.loginForm).getVisibility());
        assertFalse(host.isFinishing());
        assertFalse(app().getUserSession().userIsLoggedIn());
    }

    @Test
    public void customRegisterFieldsRelabelTheFormsAndMakeTheUsernameOptional() throws Exception {
        mServer = StartApp.startStore();
        // The plugin flag is set before the splash screen runs, so the custom field options in the
        // store data are loaded before the login screen is built.
        StartApp.startWithPlugins("has_custom_register_fields");
        StartTest.startSplash();
        LoginRegisterActivity host = loginRegister();

        View login = tab(host, LoginFragment.class);
        assertEquals("ایمیل یا نام کاربری", hint(login, R.id.emailInputLayout));
        assertEquals("رمز عبور", hint(login, R.id.passwordInputLayout));
        // With the custom fields on, the identifier field is a plain text field instead of the
        // email variant checked in the previous test.
        assertEquals(InputType.TYPE_CLASS_TEXT, inputType(login, R.id.emailInput));

        View register = tab(host, RegisterFragment.class);
        // The custom register field turns the username input into a phone-number field with its
        // own label.
        assertEquals("شماره موبایل", hint(register, R.id.usernameInputLayout));
        assertEquals(InputType.TYPE_CLASS_PHONE, inputType(register, R.id.usernameInput));
        type(register, R.id.firstNameInput, "مریم");
        type(register, R.id.lastNameInput, "کریمی");
        type(register, R.id.emailInput, "maryam@example.com");
        type(register, R.id.passwordInput, "abcd");
        // No username is typed here, yet the registration succeeds, which shows the custom field
        // is not required.
        register.findViewById(R.id.registerButton).performClick();
        finishedOk(host);
        // With no username given, the created customer's username equals the email address.
        assertEquals("maryam@example.com", app().getCustomer().getUsername());
    }

    @Test
    public void aCustomEmailUsernameFieldIsATextField() throws Exception {
        // startStore is given a function that edits the store data before it is served: the first
        // custom login field gets the type "email".
        mServer = StartApp.startStore(data -> ((ObjectNode) data.with("options").withArray("custom_login_fields").get(0)).put("type", "email"));
        StartApp.startWithPlugins("has_custom_register_fields");
        StartTest.startSplash();
        View login = tab(loginRegister(), LoginFragment.class);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, inputType(login, R.id.emailInput));
    }

    @Test
    public void leavingTheScreensWhileTheirRequestsRunCrashesNothing() throws Exception {
        mServer = StartApp.startStore();
        // No permits yet, so every request the screens start is held until after all of them are
        // destroyed.
        Semaphore gate = new Semaphore(0);
        Throwable[] thrown = new Throwable[1];
        BooleanSupplier idle = holdCalls(gate, thrown);
        // An ActivityController is kept, so the same activity can be paused, stopped and destroyed
        // later.
        ActivityController<LoginRegisterActivity> host = Robolectric.buildActivity(LoginRegisterActivity.class).setup();
        View login = tab(host.get(), LoginFragment.class);
        View register = tab(host.get(), RegisterFragment.class);
        type(login, R.id.emailInput, "ali");
        type(login, R.id.passwordInput, "wrong");
        for (int id : new int[]{R.id.firstNameInput, R.id.lastNameInput, R.id.usernameInput, R.id.passwordInput}) {
            type(register, id, "ali1");
        }
        type(register, R.id.emailInput, "ali@example.com");
        login.findViewById(R.id.signInButton).performClick();
        // Both a failing login and a registration are started, then the screen is torn down at
        // once, before either response can arrive.
        register.findViewById(R.id.registerButton).performClick();
        host.pause().stop().destroy();

        // A second screen runs a successful login, so a success callback also arrives with no
        // screen left to update.
        host = Robolectric.buildActivity(LoginRegisterActivity.class).setup();
        login = tab(host.get(), LoginFragment.class);
        type(login, R.id.emailInput, "ali");
        type(login, R.id.passwordInput, "ali12345");
        login.findViewById(R.id.signInButton).performClick();
        host.pause().stop().destroy();

        // The notifications screen is created and destroyed at once, leaving its first page
        // request running with no screen.
        Robolectric.buildActivity(NotificationsActivity.class).setup().pause().stop().destroy();
        // Releasing one permit frees every held call, because each worker returns its permit after
        // acquiring it.
        gate.release();
        StartApp.waitFor(idle);
        // Null means no response callback threw after its screen was gone.
        assertNull(thrown[0]);
    }

    // ---- register ----

    @Test
    public void registerTabCreatesTheCustomerAndLogsThemIn() throws Exception {
        mServer = StartApp.startStore();
        LoginRegisterActivity host = loginRegister();
        View form = tab(host, RegisterFragment.class);
        type(form, R.id.firstNameInput, "مریم");
        type(form, R.id.lastNameInput, "کریمی");
        type(form, R.id.usernameInput, "maryam");
        type(form, R.id.emailInput, "maryam@example.com");
        type(form, R.id.passwordInput, "abcd");
        form.findViewById(R.id.registerButton).performClick();

        finishedOk(host);
        // The id is the one the stub server gives the new customer, and it is now the session's
        // user id.
        assertEquals(3, app().getUserSession().getUserId());
        assertEquals("maryam", app().getCustomer().getUsername());
        assertEquals("کریمی", app().getUserSession().getCustomerJson().getString("last_name"));
    }

    @Test
    public void registerTabChecksTheFieldsAndShowsTheServersRefusal() throws Exception {
        mServer = StartApp.startStore();
        LoginRegisterActivity host = loginRegister();
        View form = tab(host, RegisterFragment.class);
        // An empty form stops at the first-name check, before anything is sent.
        form.findViewById(R.id.registerButton).performClick();
        assertEquals("نام الزامی است", error(form, R.id.firstNameInputLayout));

        type(form, R.id.firstNameInput, "علی");
        type(form, R.id.lastNameInput, "رضایی");
        type(form, R.id.usernameInput, "ali");
        // The email has no @, so the format check fails even though every other field is filled.
        type(form, R.id.emailInput, "ali.example.com");
        type(form, R.id.passwordInput, "abc");
        form.findViewById(R.id.registerButton).performClick();
        assertEquals("پست الکترونیک وارد شده صحیح نیست", error(form, R.id.emailInputLayout));

        type(form, R.id.emailInput, "new@example.com");
        form.findViewById(R.id.registerButton).performClick();
        // A three-character password is refused locally; four characters is the minimum, as the
        // next step shows.
        assertEquals("کلمه عبور حداقل باید ۴ حرف باشد", error(form, R.id.passwordInputLayout));

        type(form, R.id.passwordInput, "abcd");
        form.findViewById(R.id.registerButton).performClick();
        // With a valid form the request reaches the server, which refuses the taken username; the
        // refusal is shown as a toast.
        waitForToast("این نام کاربری قبلا ثبت شده است");

        type(form, R.id.usernameInput, "ali2");
        // The email differs from a registered one only in letter case and is still refused as
        // taken.
        type(form, R.id.emailInput, "SARA@example.com");
        form.findViewById(R.id.registerButton).performClick();
        waitForToast("این ایمیل قبلا ثبت شده است");
        assertFalse(host.isFinishing());
        assertFalse(app().getUserSession().userIsLoggedIn());
    }

    @Test
    public void registerActivityAcceptsAFourCharacterPasswordAndLogsTheCustomerIn() throws Exception {
        mServer = StartApp.startStore();
        RegisterActivity screen = signUp("مریم", "کریمی", "maryam@example.com", "maryam", "abcd");

        finishedOk(screen);
        assertEquals(3, app().getUserSession().getUserId());
        assertEquals("maryam@example.com", app().getCustomer().getEmail());
    }

    @Test
    public void registerActivityRefusesAShortPasswordAndATakenUsername() throws Exception {
        mServer = StartApp.startStore();
        RegisterActivity screen = signUp("علی", "رضایی", "new@example.com", "ali", "abc");
        // RegisterActivity sets its error on the EditText itself, not on a TextInputLayout, so the
        // error helper is not used here.
        assertEquals("کلمه عبور حداقل باید ۴ حرف باشد", ((EditText) screen.findViewById(R.id.password)).getError().toString());

        type(screen.getWindow().getDecorView(), R.id.password, "abcd");
        screen.findViewById(R.id.email_sign_up_button).performClick();
        EditText email = screen.findViewById(R.id.email);
        // The refusal comes back asynchronously, so the test waits for the error to appear before
        // reading it.
        StartApp.waitFor(() -> email.getError() != null);
        // A taken username on this screen yields a general failure message on the email field
        // instead of a toast.
        assertEquals("ثبت نام شما با موفقیت انجام نشد، لطفا مجددا تلاش کنید", email.getError().toString());
        assertFalse(screen.isFinishing());
    }

    // ---- reset password ----

    @Test
    public void forgotPasswordShowsTheSnackbarForAKnownUserAndTheServersErrorElse() throws Exception {
        mServer = StartApp.startStore();
        LoginRegisterActivity host = loginRegister();
        tab(host, LoginFragment.class).findViewById(R.id.forgotPasswordButton).performClick();
        // The dialog opened by the forgot-password button is the latest one Robolectric has
        // recorded.
        Dialog dialog = ShadowDialog.getLatestDialog();

        type(dialog.getWindow().getDecorView(), R.id.emailInput, "nobody");
        dialog.findViewById(R.id.submitBtn).performClick();
        // An unknown user gets the server's error as a toast, and the dialog stays open for
        // another try.
        waitForToast("کاربری با این نام کاربری یا ایمیل وجود ندارد");
        assertTrue(dialog.isShowing());

        // The name is padded with spaces and is still accepted as a known user.
        type(dialog.getWindow().getDecorView(), R.id.emailInput, " sara ");
        dialog.findViewById(R.id.submitBtn).performClick();
        // On success the dialog closes and a snackbar is shown on the host activity, so the test
        // waits for both.
        StartApp.waitFor(() -> !dialog.isShowing() && host.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals("ایمیل بازیابی رمز عبور برای شما ارسال شد",
                ((TextView) host.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
    }

    // ---- profile ----

    @Test
    public void editProfileSavesTheNamesAndEmailAndKeepsThemInTheSession() throws Exception {
        mServer = StartApp.startStore();
        // Logs in customer 1 directly, so the profile screen opens with that customer's data
        // without going through the login form.
        StartTest.logIn(1);
        EditProfileActivity screen = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        View form = screen.getWindow().getDecorView();
        // The form is filled from the session's customer before anything is edited.
        assertEquals("ali", ((EditText) screen.findViewById(R.id.usernameInput)).getText().toString());
        type(form, R.id.firstNameInput, "علیرضا");
        type(form, R.id.emailInput, "alireza@example.com");
        screen.findViewById(R.id.btn_save).performClick();

        waitForToast("پروفایل شما با موفقیت بروز رسانی شد");
        assertEquals("علیرضا", app().getUserSession().getCustomerJson().getString("first_name"));
        assertEquals("alireza@example.com", app().getCustomer().getEmail());
        // After saving, the form still shows the new first name instead of being reloaded with the
        // old one.
        assertEquals("علیرضا", ((EditText) screen.findViewById(R.id.firstNameInput)).getText().toString());
    }

    @Test
    public void changePasswordIsRefusedWithAWrongCurrentPasswordAndWorksWithTheRightOne() throws Exception {
        mServer = StartApp.startStore();
        StartTest.logIn(1);
        EditProfileActivity screen = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        screen.findViewById(R.id.change_password_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View form = dialog.getWindow().getDecorView();
        type(form, R.id.currentPasswordInput, "wrong");
        type(form, R.id.newPasswordInput, "newpass");
        type(form, R.id.newPasswordConfirmationInput, "newpas");
        dialog.findViewById(R.id.btnSubmit).performClick();
        // The mismatched confirmation is caught locally; no request is sent and the current
        // password is not checked yet.
        assertEquals("کلمه عبور جدید و تکرار آن مطابقت ندارند", error(form, R.id.newPasswordConfirmationInputLayout));

        type(form, R.id.newPasswordConfirmationInput, "newpass");
        dialog.findViewById(R.id.btnSubmit).performClick();
        // With matching new passwords the request is sent, and the wrong current password comes
        // back as an error on that field.
        StartApp.waitFor(() -> error(form, R.id.currentPasswordInputLayout) != null);
        assertEquals("کلمه عبور وارد شده صحیح نمی‌باشد.", error(form, R.id.currentPasswordInputLayout));

        type(form, R.id.currentPasswordInput, "ali12345");
        dialog.findViewById(R.id.btnSubmit).performClick();
        waitForToast("کلمه عبور شما با موفقیت بروز رسانی شد.");
        // The right current password updates it, shows a toast and closes the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void editProfileFinishesWhenNobodyIsLoggedIn() {
        // No store and no login: the screen finishes itself during setup.
        EditProfileActivity screen = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        assertTrue(screen.isFinishing());
    }

    // ---- address ----

    @Test
    public void addressFormShowsTheCustomerAndSavesTheChosenStateAndCity() throws Exception {
        mServer = StartApp.startStore();
        // The splash screen is run first; the state list the spinner uses comes from
        // app().getStates().
        StartTest.startSplash();
        StartTest.logIn(1);
        CustomerAddressActivity screen = Robolectric.buildActivity(CustomerAddressActivity.class).setup().get();
        Spinner states = screen.findViewById(R.id.state_spinner);
        Spinner cities = screen.findViewById(R.id.citiesSpinner);
        // The city spinner fills after the states load, so the test waits until it holds the three
        // cities of the selected state.
        StartApp.waitFor(() -> cities.getCount() == 3);
        assertEquals("خیابان آزادی، پلاک ۱۰", ((EditText) screen.findViewById(R.id.addressInput)).getText().toString());
        assertEquals("09120000001", ((EditText) screen.findViewById(R.id.phoneInput)).getText().toString());
        // The selected state's position indexes the app's state list, whose entry carries the
        // state code saved in the address.
        assertEquals("THR", app().getStates().get(states.getSelectedItemPosition()).getId());
        assertEquals("تهران", cities.getSelectedItem());

        // Choosing another state reloads the city list, which is done once its first city changes.
        states.setSelection(2);
        StartApp.waitFor(() -> "شیراز".equals(cities.getItemAtPosition(0)));
        cities.setSelection(1);
        screen.findViewById(R.id.btn_next).performClick();

        finishedOk(screen);
        JSONObject shipping = app().getUserSession().getCustomerJson().getJSONObject("shipping_address");
        assertEquals("FRS", shipping.getString("state"));
        assertEquals("مرودشت", shipping.getString("city"));
        // The chosen city is saved to both the shipping and the billing address.
        assertEquals("مرودشت", app().getCustomer().getBillingAddress().getCity());
    }

    @Test
    public void checkoutFieldsOptionsLabelHideAndRequireTheAddressFields() throws Exception {
        mServer = StartApp.startStore();
        StartApp.startWithPlugins("has_edit_checkout_fields_plugin");
        StartTest.startSplash();
        StartTest.logIn(1);
        CustomerAddressActivity screen = Robolectric.buildActivity(CustomerAddressActivity.class).setup().get();
        View form = screen.getWindow().getDecorView();
        // The checkout-fields plugin hides the company field and relabels the email and address2
        // fields.
        assertEquals(View.GONE, screen.findViewById(R.id.companyInputLayout).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emailInputLayout).getVisibility());
        assertEquals("ایمیل", hint(form, R.id.emailInputLayout));
        assertEquals("ادامه آدرس", hint(form, R.id.address2InputLayout));

        type(form, R.id.emailInput, "");
        type(form, R.id.postCodeInput, "");
        screen.findViewById(R.id.btn_next).performClick();
        // The email field was emptied but shows no error, so the options make it optional, while
        // the emptied post code is required.
        assertNull(error(form, R.id.emailInputLayout));
        assertEquals("کد پستی الزامی است", error(form, R.id.postCodeInputLayout));
        assertFalse(screen.isFinishing());
    }

    // ---- notifications ----

    /** Opens the notifications of this customer of the store's data. */
    static NotificationsActivity notifications(int customerId) throws Exception {
        // Turns on the notifications-log feature before logging in the given customer, so the
        // screen loads that customer's list on setup.
        StartApp.startWithPlugins("has_notifications_log");
        StartTest.logIn(customerId);
        return Robolectric.buildActivity(NotificationsActivity.class).setup().get();
    }

    @Test
    public void notificationsListThePagesWithPersianDatesAsTheListScrolls() throws Exception {
        mServer = StartApp.startStore();
        NotificationsActivity screen = notifications(1);
        RecyclerView list = screen.findViewById(R.id.notificationsRecyclerView);
        StartApp.waitFor(() -> list.getVisibility() == View.VISIBLE);
        RecyclerView.Adapter adapter = list.getAdapter();
        // A view holder is created and bound directly, so the checks do not depend on which rows
        // the RecyclerView has laid out.
        RecyclerView.ViewHolder first = adapter.createViewHolder(list, adapter.getItemViewType(0));
        adapter.bindViewHolder(first, 0);
        assertEquals("خوش آمدید", ((TextView) first.itemView.findViewById(R.id.title)).getText().toString());
        // The date is shown as a Jalali year/month/day with a 1-based month.
        assertEquals("1403/1/1", ((TextView) first.itemView.findViewById(R.id.date)).getText().toString());

        // Scrolling to the last loaded item makes the screen request the next page; the list is
        // complete at 12 items.
        list.scrollToPosition(adapter.getItemCount() - 1);
        StartApp.waitFor(() -> adapter.getItemCount() == 12);
        RecyclerView.ViewHolder last = adapter.createViewHolder(list, adapter.getItemViewType(11));
        adapter.bindViewHolder(last, 11);
        assertEquals("به‌روزرسانی برنامه", ((TextView) last.itemView.findViewById(R.id.title)).getText().toString());
        assertEquals("1402/11/5", ((TextView) last.itemView.findViewById(R.id.date)).getText().toString());
    }

    @Test
    public void notificationsShowTheEmptyTextWhenThereAreNone() throws Exception {
        mServer = StartApp.startStore();
        NotificationsActivity screen = notifications(2);
        StartApp.waitFor(() -> screen.findViewById(R.id.noMessagesTextView).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.notificationsRecyclerView).getVisibility());
    }

    @Test
    public void aNotificationsPageThatFailedToLoadLoadsOnRetry() throws Exception {
        mServer = StartApp.startStore();
        NotificationsActivity screen = notifications(1);
        RecyclerView list = screen.findViewById(R.id.notificationsRecyclerView);
        StartApp.waitFor(() -> list.getVisibility() == View.VISIBLE);
        mServer.stop();
        // With the server stopped, scrolling near the end starts a page load that fails and shows
        // the connection-error snackbar.
        list.scrollToPosition(9);
        assertEquals("خطا در اتصال", CheckoutTest.snackbar(screen));

        mServer = StartApp.startStore();
        // Tapping the snackbar's retry action loads the failed page again from the restarted
        // server.
        screen.findViewById(R.id.snackbar_action).performClick();
        StartApp.waitFor(() -> list.getAdapter().getItemCount() == 12);
    }

    /** Year/month/day (month 1-based) of JalaliCalendar for a Tehran wall-clock time. */
    static String jalali(int year, int month, int day, int hour) {
        // Built in Tehran time, so the Jalali fields match the wall-clock date passed in.
        JalaliCalendar calendar = new JalaliCalendar(TimeZone.getTimeZone("Asia/Tehran"));
        // The wall-clock time is turned into an instant with java.time, independently of the
        // calendar under test.
        calendar.setTimeInMillis(ZonedDateTime.of(year, month, day, hour, 0, 0, 0, ZoneId.of("Asia/Tehran")).toInstant().toEpochMilli());
        // MONTH is zero-based, as in java.util.Calendar, so one is added for the 1-based month in
        // the string.
        return calendar.get(Calendar.YEAR) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DAY_OF_MONTH);
    }

    @Test
    public void jalaliDatesFollowTheLeapYearsAndTheMonthLengths() {
        // Noon on the last day of a leap year gives the 30th of the twelfth month, which only a
        // leap year has.
        assertEquals("1399/12/30", jalali(2021, 3, 20, 12));
        // Traced: 2021 is 421 years after 1600, giving 153768 days, plus 59 for January and
        // February and 20 for the day, 153847. Subtracting 79 gives 153768, which is 12 cycles
        // (1399 so far) with 9132 left; 6 four-year groups take 8766, leaving 366. That is at
        // least 366, so the year becomes 1400 and the day 0, which is 1/1.
        assertEquals("1400/1/1", jalali(2021, 3, 21, 0));
        // 1401 is not a leap year, so its last day is the 29th of the twelfth month; even at 23:00
        // the day has not yet turned.
        assertEquals("1401/12/29", jalali(2023, 3, 20, 23));
        assertEquals("1402/1/1", jalali(2023, 3, 21, 0));
        // The sixth month has 31 days and the seventh starts on the next day, a check of the
        // month-length table at the switch from 31-day to 30-day months.
        assertEquals("1403/6/31", jalali(2024, 9, 21, 12));
        assertEquals("1403/7/1", jalali(2024, 9, 22, 12));
        assertEquals("1403/12/30", jalali(2025, 3, 20, 12));
        assertEquals("1404/1/1", jalali(2025, 3, 21, 12));

        // The same class in UTC: the day fields follow the time zone the calendar was built with.
        JalaliCalendar utc = new JalaliCalendar(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(1710880200000L);
        assertEquals(29, utc.get(Calendar.DAY_OF_MONTH));
        // DAY_OF_WEEK is not converted; it is read from the Gregorian calendar in the same zone.
        assertEquals(Calendar.TUESDAY, utc.get(Calendar.DAY_OF_WEEK));
    }
}
