/*
 * Robolectric tests that drive the store app's cart, shipping, payment, order and order-history
 * screens against a local stub store, checking both the values shown and the screen started next.
 * Each test starts the stub through openStore, may log a customer in, and fills the app's shared
 * shopping cart with cartWith. It then builds the activity under test and polls with
 * StartApp.waitFor until the screen's asynchronous load shows. Failures come from stopping
 * mServer, or from restarting it with a data edit the app cannot read, and retries go through the
 * snackbar's action button. Cart, logged-in customer and shop options live on the app object, so
 * what one screen stores there is what the next screen reads.
 */
package com.syvetor.store.wooangoshtarkade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.syvetor.store.wooangoshtarkade.activity.CartActivity;
import com.syvetor.store.wooangoshtarkade.activity.CheckoutShippingActivity;
import com.syvetor.store.wooangoshtarkade.activity.CompleteOrderActivity;
import com.syvetor.store.wooangoshtarkade.activity.CustomerAddressActivity;
import com.syvetor.store.wooangoshtarkade.activity.HomeActivity;
import com.syvetor.store.wooangoshtarkade.activity.IncreaseWalletCreditActivity;
import com.syvetor.store.wooangoshtarkade.activity.LoginRegisterActivity;
import com.syvetor.store.wooangoshtarkade.activity.OrderCompletedActivity;
import com.syvetor.store.wooangoshtarkade.activity.OrderDetailActivity;
import com.syvetor.store.wooangoshtarkade.activity.OrderPayWebViewActivity;
import com.syvetor.store.wooangoshtarkade.activity.OrdersHistoryActivity;
import com.syvetor.store.wooangoshtarkade.activity.PageContentActivity;
import com.syvetor.store.wooangoshtarkade.activity.ProductActivity;
import com.syvetor.store.wooangoshtarkade.activity.SelectPaymentMethodActivity;
import com.syvetor.store.wooangoshtarkade.activity.SelectShippingMethodActivity;
import com.syvetor.store.wooangoshtarkade.config.Config;
import com.syvetor.store.wooangoshtarkade.model.CartLineItem;
import com.syvetor.store.wooangoshtarkade.model.CheckoutField;
import com.syvetor.store.wooangoshtarkade.model.Customer;
import com.syvetor.store.wooangoshtarkade.model.CustomerAddress;
import com.syvetor.store.wooangoshtarkade.model.ShippingRate;
import com.syvetor.store.wooangoshtarkade.model.ShoppingCart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import storestub.StoreServer;

/**
 * The activities run on the JVM while their store calls finish in the background, which is why
 * nearly every check after a load sits behind a StartApp.waitFor poll.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    StoreServer mServer;

    @After
    public void stopServer() throws ReflectiveOperationException {
        // Runs after each test, whether it passed or failed, handing StartApp the current server
        // to end.
        StartApp.endTest(mServer);
    }

    /**
     * Starts the store, then the app again with these plugins on, from its splash screen, which
     * loads the store's options (the app's own start also loads states and order statuses).
     */
    void openStore(String... plugins) throws Exception {
        mServer = StartApp.startStore();
        StartApp.startWithPlugins(plugins);
        StartTest.startSplash();
    }

    /**
     * Waits for the app to put its cached cart in place (a task that the app starts with itself:
     * a task started now finishes after it), then puts these lines in it, as product id, variation
     * id (0: none) and quantity, three numbers a line.
     */
    static ShoppingCart cartWith(int... lines) throws InterruptedException {
        // execute() queues the task on AsyncTask's default serial executor, so this empty task
        // cannot run until every task queued before it, the app's cart task among them, has
        // finished.
        AsyncTask<Void, Void, Void> later = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute();
        // Once this empty task reports FINISHED the app's cached cart is in place, so the lines
        // added below go into the same cart the screens read.
        StartApp.waitFor(() -> later.getStatus() == AsyncTask.Status.FINISHED);
        ShoppingCart cart = StartTest.app().getShoppingCart();
        // Lines are read three numbers at a time; a count that is not a multiple of three runs
        // past the array's end. For example cartWith(102, 0, 2, 101, 201, 1) gives product 102
        // with no variation twice and product 101, variation 201, once.
        for (int i = 0; i < lines.length; i += 3) {
            CartLineItem line = new CartLineItem();
            line.setProductId(lines[i]);
            line.setVariationId(lines[i + 1]);
            // Each line gets an empty variation map rather than none; the session test further
            // down is the only one that puts attribute values into such a map.
            line.setVariation(new HashMap<>());
            line.setQuantity(lines[i + 2]);
            cart.getLineItems().add(line);
        }
        return cart;
    }


    /**
     * Casts the found view to TextView, so the id must name a TextView, or a subclass such as a
     * button, somewhere under root.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        // Searches from the decor view, which covers the whole window of the activity.
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The laid-out row of a list at this position. */
    static View row(RecyclerView list, int position) throws InterruptedException {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out yet,
        // so this waits, for instance after scrollToPosition, until the row exists before taking
        // its view.
        StartApp.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static List<String> texts(RadioGroup group) {
        List<String> texts = new ArrayList<>();
        // Every child of the group is taken to be a RadioButton; labels come back in child order,
        // which the tests compare with the order in which the store lists its rates or gateways.
        for (int i = 0; i < group.getChildCount(); i++) {
            texts.add(((RadioButton) group.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /** The text of the snackbar that the screen shows, once it shows. */
    static String snackbar(Activity activity) throws InterruptedException {
        // snackbar_text is the id of the Material Snackbar's message view, so it exists in the
        // activity only while a snackbar is showing; the retry button the tests click is the same
        // snackbar's snackbar_action.
        StartApp.waitFor(() -> activity.findViewById(R.id.snackbar_text) != null);
        return text(activity, R.id.snackbar_text);
    }

    static String started() throws InterruptedException {
        // Only the class name of the next started activity, for tests that just check which screen
        // comes next.
        return StartApp.nextStartedActivity().getComponent().getClassName();
    }

    static CartActivity loadedCart() throws InterruptedException {
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        // The cart screen hides its progress bar when its load from the store ends, the sign that
        // its rows and totals are filled.
        StartApp.waitFor(() -> cart.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return cart;
    }

    static ShippingRate rate(String id) {
        // Only the id is set, which is all that the payment tests need when they pick a rate
        // without opening a shipping screen.
        ShippingRate rate = new ShippingRate();
        rate.setId(id);
        return rate;
    }

    /** The payment screen once it lists the gateways, for a logged-in customer's cart with its shipping chosen. */
    static SelectPaymentMethodActivity payment() throws InterruptedException {
        SelectPaymentMethodActivity payment = Robolectric.buildActivity(SelectPaymentMethodActivity.class).setup().get();
        RadioGroup gateways = payment.findViewById(R.id.paymentMethodsRadioGroup);
        // Gateways appear only after the screen's load; the free-order test cannot use this helper
        // because its group stays empty, so it waits for the next button instead.
        StartApp.waitFor(() -> gateways.getChildCount() > 0);
        return payment;
    }

    @Test
    public void cartShowsTheStoresLinesAndChangesThem() throws Exception {
        openStore();
        // Worked total: two of product 102 show 900,000, so one costs 450,000; product 101,
        // variation 201, once shows 199,000; 900,000 + 199,000 = 1,099,000.
        cartWith(102, 0, 2, 101, 201, 1);
        CartActivity cart = loadedCart();
        RecyclerView lines = cart.findViewById(R.id.line_items_recycler_view);
        assertEquals(2, lines.getAdapter().getItemCount());
        assertEquals("پیراهن مردانه رسمی", text(row(lines, 0), R.id.product_title));
        assertEquals("900,000 تومان", text(row(lines, 0), R.id.total_price));
        assertEquals("رنگ: قرمز\nسایز: M", text(row(lines, 1), R.id.line_item_variations));
        assertEquals("199,000 تومان", text(row(lines, 1), R.id.total_price));
        assertEquals("1,099,000 تومان", text(cart, R.id.cart_total_amount));
        assertEquals(View.GONE, cart.findViewById(R.id.cart_discount_container).getVisibility());

        row(lines, 0).findViewById(R.id.inc_qty_btn).performClick();
        // One more of product 102 gives 3 × 450,000 = 1,350,000, plus 199,000 = 1,549,000; the
        // total changes only once the store has answered, hence the wait.
        StartApp.waitFor(() -> text(cart, R.id.cart_total_amount).equals("1,549,000 تومان"));
        assertEquals("3", text(row(lines, 0), R.id.line_item_quantity_txt));
        assertEquals("1,350,000 تومان", text(row(lines, 0), R.id.total_price));
        row(lines, 0).findViewById(R.id.dec_qty_btn).performClick();
        StartApp.waitFor(() -> text(cart, R.id.cart_total_amount).equals("1,099,000 تومان"));
        row(lines, 1).findViewById(R.id.delete_btn).performClick();
        StartApp.waitFor(() -> lines.getAdapter().getItemCount() == 1);
        assertEquals("900,000 تومان", text(cart, R.id.cart_total_amount));

        // Here done opens the shipping step; the wallet test shows a cart whose done goes straight
        // to payment.
        cart.findViewById(R.id.btnDone).performClick();
        assertEquals(CheckoutShippingActivity.class.getName(), started());
    }

    @Test
    public void aRefusedQuantityShowsTheStoresErrorAndRestoresTheLine() throws Exception {
        openStore();
        // Five of this variation are already in the cart, and the store refuses a sixth with an
        // error that names the product and the count 5.
        cartWith(101, 201, 5);
        CartActivity cart = loadedCart();
        RecyclerView lines = cart.findViewById(R.id.line_items_recycler_view);
        row(lines, 0).findViewById(R.id.inc_qty_btn).performClick();
        assertEquals("از «تی‌شرت مردانه نخی» تنها 5 عدد موجود است", snackbar(cart));
        // Both the row's label and the app's own cart line are back at 5, not only the text on
        // screen.
        assertEquals("5", text(row(lines, 0), R.id.line_item_quantity_txt));
        assertEquals(5, StartTest.app().getShoppingCart().getLineItems().get(0).getQuantity());
    }

    @Test
    public void aCartLoadThatFailsRestoresTheLineOrOffersARetry() throws Exception {
        openStore();
        cartWith(102, 0, 2).setCouponCode("welcome50");
        CartActivity cart = loadedCart();
        RecyclerView lines = cart.findViewById(R.id.line_items_recycler_view);
        // With the store gone, the quantity change fails with the connection error and the row
        // keeps its quantity of 2.
        mServer.stop();
        row(lines, 0).findViewById(R.id.inc_qty_btn).performClick();
        assertEquals("خطا در اتصال", snackbar(cart));
        assertEquals("2", text(row(lines, 0), R.id.line_item_quantity_txt));

        // A coupon date that the store cannot read: it answers 500 with no error text.
        mServer = StartApp.startStore(data -> data.get("coupons").forEach(c -> ((ObjectNode) c).put("expiry_date", "soon")));
        row(lines, 0).findViewById(R.id.inc_qty_btn).performClick();
        // After the failed 500 answer the cart line is restored in the app's cart, not just on
        // screen, so the test waits on that.
        StartApp.waitFor(() -> StartTest.app().getShoppingCart().getLineItems().get(0).getQuantity() == 2);
        assertEquals("2", text(row(lines, 0), R.id.line_item_quantity_txt));

        mServer.stop();
        // A fresh cart screen with no store shows the error on its first load; the retry after the
        // restart then loads normally.
        CartActivity again = Robolectric.buildActivity(CartActivity.class).setup().get();
        assertEquals("خطا در اتصال", snackbar(again));
        mServer = StartApp.startStore();
        again.findViewById(R.id.snackbar_action).performClick();
        StartApp.waitFor(() -> again.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        // Worked total: 2 × 450,000 = 900,000, less the 50,000 that welcome50 takes off, gives
        // 850,000.
        assertEquals("850,000 تومان", text(again, R.id.cart_total_amount));
    }

    @Test
    public void couponAppliesLocksAndClears() throws Exception {
        openStore();
        cartWith(102, 0, 1);
        CartActivity cart = loadedCart();
        EditText code = cart.findViewById(R.id.coupon_code_edit_text);
        assertEquals(View.VISIBLE, cart.findViewById(R.id.coupon_container).getVisibility());
        // An unknown code is refused with a snackbar that quotes it, and the cart's coupon stays
        // null.
        code.setText("nope");
        cart.findViewById(R.id.apply_coupon_btn).performClick();
        assertEquals("کد تخفیف «nope» معتبر نیست", snackbar(cart));
        assertNull(StartTest.app().getShoppingCart().getCouponCode());

        code.setText("welcome50");
        cart.findViewById(R.id.apply_coupon_btn).performClick();
        // The code field becomes disabled once the store accepts the coupon, the signal this wait
        // uses.
        StartApp.waitFor(() -> !code.isEnabled());
        assertEquals("50,000 تومان", text(cart, R.id.cart_discount_amount));
        // One of product 102 at 450,000, less 50,000, is 400,000, and the apply button hides while
        // a coupon is set.
        assertEquals("400,000 تومان", text(cart, R.id.cart_total_amount));
        assertEquals(View.GONE, cart.findViewById(R.id.apply_coupon_btn).getVisibility());

        // Removing the coupon undoes each change: discount row hidden, total back to 450,000,
        // field enabled and the cart's coupon null.
        cart.findViewById(R.id.remove_coupon_btn).performClick();
        StartApp.waitFor(() -> cart.findViewById(R.id.cart_discount_container).getVisibility() == View.GONE);
        assertEquals("450,000 تومان", text(cart, R.id.cart_total_amount));
        assertTrue(code.isEnabled());
        assertNull(StartTest.app().getShoppingCart().getCouponCode());
    }

    @Test
    public void shippingShowsTheAddressAndRatesAndKeepsTheChosenRate() throws Exception {
        openStore();
        // Customer 1's shipping address fills the rows, and the store offers two rates, each
        // labelled with its title and cost in parentheses.
        StartTest.logIn(1);
        cartWith(102, 0, 1);
        CheckoutShippingActivity shipping = Robolectric.buildActivity(CheckoutShippingActivity.class).setup().get();
        RadioGroup rates = shipping.findViewById(R.id.shippingMethodsRadioGroup);
        StartApp.waitFor(() -> rates.getVisibility() == View.VISIBLE);
        assertEquals("علی", text(shipping, R.id.firstNameValue));
        assertEquals("تهران", text(shipping, R.id.stateValue));
        assertEquals("خیابان آزادی، پلاک ۱۰", text(shipping, R.id.address1Value));
        assertEquals("09120000001", text(shipping, R.id.phoneValue));
        assertEquals(Arrays.asList("پست پیشتاز (25,000 تومان)", "پیک موتوری (فقط تهران) (40,000 تومان)"), texts(rates));

        ((RadioButton) rates.getChildAt(1)).setChecked(true);
        // The second button stands for flat_rate:2; that id is stored as the cart's selected rate
        // before the payment screen starts.
        shipping.findViewById(R.id.nextBtn).performClick();
        assertEquals("flat_rate:2", StartTest.app().getShoppingCart().getSelectedShippingRate().getId());
        assertEquals(SelectPaymentMethodActivity.class.getName(), started());
    }

    @Test
    public void shippingAsksALoggedOutUserToLogInThenForAMissingAddress() throws Exception {
        openStore();
        cartWith(102, 0, 1);
        CheckoutShippingActivity shipping = Robolectric.buildActivity(CheckoutShippingActivity.class).setup().get();
        // With no customer logged in the shipping screen asks for login for a result as soon as it
        // opens.
        ShadowActivity.IntentForResult login = shadowOf(shipping).getNextStartedActivityForResult();
        assertEquals(LoginRegisterActivity.class.getName(), login.intent.getComponent().getClassName());

        Customer customer = StartTest.logIn(2);
        CustomerAddress address = customer.getShippingAddress();
        // Customer 2 is logged in with no shipping address, so an OK result from login makes the
        // screen open the address form under the forced request code.
        customer.setShippingAddress(null);
        shadowOf(shipping).receiveResult(login.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult addressForm = shadowOf(shipping).getNextStartedActivityForResult();
        assertEquals(CustomerAddressActivity.class.getName(), addressForm.intent.getComponent().getClassName());
        assertEquals(CheckoutShippingActivity.CUSTOMER_ADDRESS_ACTIVITY_FORCE_REQUEST_CODE, addressForm.requestCode);

        customer.setShippingAddress(address);
        // With the address back, the OK result loads the rates for customer 2's state, where only
        // one rate is listed instead of two.
        shadowOf(shipping).receiveResult(addressForm.intent, Activity.RESULT_OK, null);
        RadioGroup rates = shipping.findViewById(R.id.shippingMethodsRadioGroup);
        StartApp.waitFor(() -> rates.getVisibility() == View.VISIBLE);
        assertEquals("اصفهان", text(shipping, R.id.stateValue));
        assertEquals(Arrays.asList("پست پیشتاز (25,000 تومان)"), texts(rates));

        // Cancelling the forced address form closes the shipping screen.
        shadowOf(shipping).receiveResult(addressForm.intent, Activity.RESULT_CANCELED, null);
        assertTrue(shipping.isFinishing());
    }

    @Test
    public void shippingRatesThatDoNotMapOfferARetry() throws Exception {
        openStore();
        mServer.stop();
        // The second rate gets a cost that is not a number, so the rates cannot be mapped; both
        // shipping screens report that as the connection error.
        mServer = StartApp.startStore(data -> ((ObjectNode) data.get("shipping_rates").get(1)).put("cost", "چهل هزار"));
        StartTest.logIn(1);
        cartWith(102, 0, 1);
        CheckoutShippingActivity shipping = Robolectric.buildActivity(CheckoutShippingActivity.class).setup().get();
        assertEquals("خطا در اتصال", snackbar(shipping));
        SelectShippingMethodActivity older = Robolectric.buildActivity(SelectShippingMethodActivity.class).setup().get();
        assertEquals("خطا در اتصال", snackbar(older));

        mServer.stop();
        mServer = StartApp.startStore();
        // Retrying on the older screen after the restart loads the same two rates the newer screen
        // shows.
        older.findViewById(R.id.snackbar_action).performClick();
        RadioGroup rates = older.findViewById(R.id.shippingMethodsRadioGroup);
        StartApp.waitFor(() -> rates.getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("پست پیشتاز (25,000 تومان)", "پیک موتوری (فقط تهران) (40,000 تومان)"), texts(rates));
    }

    @Test
    public void aFreeVirtualOrderSkipsShippingAndIsPlacedWithoutAGateway() throws Exception {
        openStore();
        mServer.stop();
        // Product 111 is repriced to 0; for this order both shipping screens start payment at once
        // and finish themselves.
        mServer = StartApp.startStore(data -> data.get("products").forEach(p -> {
            if (p.get("id").asInt() == 111) {
                ((ObjectNode) p).put("regular_price", 0);
            }
        }));
        StartTest.logIn(1);
        cartWith(111, 0, 1);
        CheckoutShippingActivity shipping = Robolectric.buildActivity(CheckoutShippingActivity.class).setup().get();
        assertEquals(SelectPaymentMethodActivity.class.getName(), started());
        assertTrue(shipping.isFinishing());
        SelectShippingMethodActivity older = Robolectric.buildActivity(SelectShippingMethodActivity.class).setup().get();
        assertEquals(SelectPaymentMethodActivity.class.getName(), started());
        assertTrue(older.isFinishing());

        SelectPaymentMethodActivity payment = Robolectric.buildActivity(SelectPaymentMethodActivity.class).setup().get();
        // With nothing to pay the screen lists no gateways, so the enabled next button is the
        // signal that its load is done.
        StartApp.waitFor(() -> payment.findViewById(R.id.nextBtn).isEnabled());
        assertEquals("مبلغ قابل پرداخت: 0 تومان", text(payment, R.id.orderTotalTextView));
        assertEquals(0, ((RadioGroup) payment.findViewById(R.id.paymentMethodsRadioGroup)).getChildCount());
        ((CheckBox) payment.findViewById(R.id.terms_check_box)).setChecked(true);
        // Only the terms box is needed here; the order is placed without a gateway and the
        // completed screen starts.
        payment.findViewById(R.id.nextBtn).performClick();
        assertEquals(OrderCompletedActivity.class.getName(), started());
    }

    @Test
    public void paymentPlacesACashOrderWhoseCompletedScreenLeadsToItsDetail() throws Exception {
        openStore();
        StartTest.logIn(1);
        // The rate is set on the cart directly, so the test starts at the payment screen without a
        // shipping screen.
        cartWith(109, 0, 1).setSelectedShippingRate(rate("flat_rate:1"));
        SelectPaymentMethodActivity payment = payment();
        RadioGroup gateways = payment.findViewById(R.id.paymentMethodsRadioGroup);
        // The amount due is the order total that the order detail shows again below.
        assertEquals("مبلغ قابل پرداخت: 120,000 تومان", text(payment, R.id.orderTotalTextView));
        assertEquals(Arrays.asList("پرداخت آنلاین", "پرداخت در محل", "کیف پول (0 تومان)"), texts(gateways));
        ((RadioButton) gateways.getChildAt(1)).setChecked(true);
        assertEquals("پرداخت با کارتخوان هنگام تحویل کالا", text(payment, R.id.payment_description_text_view));
        ((CheckBox) payment.findViewById(R.id.terms_check_box)).setChecked(true);
        ((EditText) payment.findViewById(R.id.notes_edit_text)).setText("زنگ نزنید");
        // Cash on delivery is the second gateway; placing the order empties the cart and opens the
        // completed screen for order 1003, the next number after the stub's existing orders.
        payment.findViewById(R.id.nextBtn).performClick();

        Intent done = StartApp.nextStartedActivity();
        assertEquals(OrderCompletedActivity.class.getName(), done.getComponent().getClassName());
        assertTrue(StartTest.app().getShoppingCart().getLineItems().isEmpty());
        // The completed screen is built from the started intent, which carries the order id that
        // its title and button use.
        OrderCompletedActivity completed = Robolectric.buildActivity(OrderCompletedActivity.class, done).setup().get();
        assertEquals("سفارش شما به شماره 1003 با موفقیت ثبت شد.", text(completed, R.id.title_text_view));
        completed.findViewById(R.id.btn).performClick();

        Intent detailIntent = StartApp.nextStartedActivity();
        assertEquals(1003, detailIntent.getIntExtra("order_id", 0));
        OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, detailIntent).setup().get();
        StartApp.waitFor(() -> detail.findViewById(R.id.content_frame).getVisibility() == View.VISIBLE);
        assertEquals("در حال انجام", text(detail, R.id.text_view_order_status));
        assertEquals("120,000 تومان", text(detail, R.id.text_view_total));
        assertEquals("پست پیشتاز", text(detail, R.id.text_view_shipping_method));
        assertEquals("پرداخت در محل", text(detail, R.id.text_view_payment_method));
        assertEquals("زنگ نزنید", text(detail, R.id.text_view_note));
        // For this order the pay button is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.payBtn).getVisibility());
    }

    @Test
    public void uncheckedTermsAreRefusedAndTheirLinkOpensTheTermsPage() throws Exception {
        openStore();
        StartTest.logIn(1);
        cartWith(109, 0, 1).setSelectedShippingRate(rate("flat_rate:1"));
        SelectPaymentMethodActivity payment = payment();
        // The terms link opens the content page whose id, 12, travels in the intent.
        payment.findViewById(R.id.terms_view_button).performClick();
        Intent terms = StartApp.nextStartedActivity();
        assertEquals(PageContentActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals(12, terms.getIntExtra("page_id", 0));

        // With the box unchecked the order is refused by a toast: no screen starts and the cart
        // keeps its line.
        payment.findViewById(R.id.nextBtn).performClick();
        assertEquals("لطفا قوانین و مقررات را تایید کنید", ShadowToast.getTextOfLatestToast());
        // Reads the app's shadow directly, so an empty queue of started activities returns null
        // here.
        assertNull(shadowOf(StartTest.app()).getNextStartedActivity());
        assertEquals(1, StartTest.app().getShoppingCart().getLineItems().size());
    }

    @Test
    public void anOnlineOrderOpensItsPayPageInTheAppOrElseInTheBrowser() throws Exception {
        openStore();
        StartTest.logIn(1);
        cartWith(102, 0, 1).setSelectedShippingRate(rate("flat_rate:1"));
        SelectPaymentMethodActivity payment = payment();
        ((CheckBox) payment.findViewById(R.id.terms_check_box)).setChecked(true);
        // No gateway is clicked here, yet the placed order goes on to a pay page.
        payment.findViewById(R.id.nextBtn).performClick();
        // The screens that startActivities stacks come back from the top down.
        Intent pay = StartApp.nextStartedActivity();
        assertEquals(1003, StartApp.nextStartedActivity().getIntExtra("order_id", 0));
        assertEquals(OrdersHistoryActivity.class.getName(), started());
        assertEquals(HomeActivity.class.getName(), started());
        // The pay screen built from its intent loads the store's order-pay URL for order 1003.
        WebView page = Robolectric.buildActivity(OrderPayWebViewActivity.class, pay).setup().get().findViewById(R.id.webview);
        assertEquals(Config.WC_URL + "/checkout/order-pay/1003/?pay_for_order=true", shadowOf(page).getLastLoadedUrl());

        // With in-app payment turned off in the shop options, the next order, 1004, opens its pay
        // URL in the browser through ACTION_VIEW, followed by its detail screen.
        StartTest.app().getShopOptions().setInAppPayment(false);
        cartWith(102, 0, 1).setSelectedShippingRate(rate("flat_rate:1"));
        payment = payment();
        ((CheckBox) payment.findViewById(R.id.terms_check_box)).setChecked(true);
        payment.findViewById(R.id.nextBtn).performClick();
        Intent browser = StartApp.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Config.WC_URL + "/checkout/order-pay/1004/?pay_for_order=true", browser.getDataString());
        assertEquals(1004, StartApp.nextStartedActivity().getIntExtra("order_id", 0));
    }

    @Test
    public void ordersHistoryListsTheCustomersOrdersAndOpensTheirDetail() throws Exception {
        openStore();
        StartTest.logIn(1);
        // Waits until the app has loaded the order status titles, so the rows and detail below
        // show them.
        StartApp.waitFor(() -> StartTest.app().getOrderStatusTitle("completed").equals("تکمیل شده"));
        OrdersHistoryActivity history = Robolectric.buildActivity(OrdersHistoryActivity.class).setup().get();
        RecyclerView orders = history.findViewById(R.id.orders_recycler_view);
        // Ali has eleven orders and the store answers ten a page: scrolling to the end loads the last.
        StartApp.waitFor(() -> orders.getAdapter().getItemCount() == 10);
        // Scrolling to the last row of the first page makes the list ask for the next page.
        orders.scrollToPosition(9);
        StartApp.waitFor(() -> orders.getAdapter().getItemCount() == 11);
        orders.scrollToPosition(10);
        // Orders are listed newest first: 1002 at the top, 992 as the eleventh and last row.
        assertEquals("992", text(row(orders, 10), R.id.text_view_order_number));
        orders.scrollToPosition(0);
        assertEquals("1002", text(row(orders, 0), R.id.text_view_order_number));
        assertEquals("در انتظار پرداخت", text(row(orders, 0), R.id.text_view_order_status));
        assertEquals("2024-04-20", text(row(orders, 1), R.id.text_view_created_at));
        // Worked total: subtotal 289,000, less the 10% off10 discount of 28,900, plus 25,000
        // shipping gives 285,100.
        assertEquals("285,100 تومان", text(row(orders, 1), R.id.text_view_total));
        row(orders, 1).performClick();

        OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, StartApp.nextStartedActivity()).setup().get();
        StartApp.waitFor(() -> detail.findViewById(R.id.content_frame).getVisibility() == View.VISIBLE);
        assertEquals("تکمیل شده", text(detail, R.id.text_view_order_status));
        assertEquals("289,000 تومان", text(detail, R.id.text_view_order_subtotal));
        assertEquals("28,900 تومان", text(detail, R.id.text_view_total_discount));
        assertEquals("25,000 تومان", text(detail, R.id.text_view_total_shipping));
        assertEquals("off10 (28,900)", text(detail, R.id.text_view_coupons));
        assertEquals("تهران، خیابان آزادی، پلاک ۱۰، واحد ۳\nکد پستی: 1411111111\nعلی رضایی",
                text(detail, R.id.text_view_shipping_address));
        assertEquals(View.GONE, detail.findViewById(R.id.payBtn).getVisibility());
        RecyclerView lines = detail.findViewById(R.id.recycler_view_line_items);
        assertEquals("171,000 تومان", text(row(lines, 0), R.id.total));

        // The first line's own download list; its button opens the file's URL.
        row(row(lines, 0).findViewById(R.id.downloadLinksRecyclerView), 0).findViewById(R.id.downloadBtn).performClick();
        assertEquals("http://localhost/files/bk-109.pdf", StartApp.nextStartedActivity().getDataString());
        // Tapping the second line opens the product page for product 110.
        row(lines, 1).findViewById(R.id.container).performClick();
        Intent product = StartApp.nextStartedActivity();
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        assertEquals(110, product.getIntExtra(ProductActivity.EXTRA_PRODUCT_ID, 0));
    }

    @Test
    public void ordersAndAnOrderThatFailToLoadShowTheConnectionErrorAndLoadOnRetry() throws Exception {
        openStore();
        StartTest.logIn(1);
        // No store, then a store that answers the orders with an error status, then the store.
        mServer.stop();
        OrdersHistoryActivity history = Robolectric.buildActivity(OrdersHistoryActivity.class).setup().get();
        RecyclerView orders = history.findViewById(R.id.orders_recycler_view);
        assertEquals("خطا در اتصال", snackbar(history));
        // Nothing loaded, so the list stays empty behind the error.
        assertEquals(0, orders.getAdapter().getItemCount());
        mServer = StartApp.startStore(data -> ((ObjectNode) data.get("orders").get(0)).put("line_items", "none"));
        // The first order's line_items is now a string, so the answer cannot be mapped; the retry
        // shows the same error and the list stays empty.
        history.findViewById(R.id.snackbar_action).performClick();
        StartApp.waitFor(() -> orders.getAdapter().getItemCount() == 0);
        assertEquals("خطا در اتصال", snackbar(history));
        mServer.stop();
        mServer = StartApp.startStore();
        history.findViewById(R.id.snackbar_action).performClick();
        // Retry asks for the first page again.
        StartApp.waitFor(() -> orders.getAdapter().getItemCount() == 10);
        assertEquals("1002", text(row(orders, 0), R.id.text_view_order_number));

        mServer.stop();
        // The detail screen with no store shows the error on its first load, and its retry loads
        // the order once the store is back.
        OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class,
                OrderDetailActivity.newIntent(StartTest.app(), 1002)).setup().get();
        assertEquals("خطا در اتصال", snackbar(detail));
        mServer = StartApp.startStore();
        detail.findViewById(R.id.snackbar_action).performClick();
        StartApp.waitFor(() -> detail.findViewById(R.id.content_frame).getVisibility() == View.VISIBLE);
        assertEquals("در انتظار پرداخت", text(detail, R.id.text_view_order_status));
    }

    @Test
    public void anOrderDueForPaymentHasAPayButtonAndNoDownloads() throws Exception {
        openStore();
        StartTest.logIn(1);
        OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class,
                OrderDetailActivity.newIntent(StartTest.app(), 1002)).setup().get();
        StartApp.waitFor(() -> detail.findViewById(R.id.content_frame).getVisibility() == View.VISIBLE);
        // This order has no discount and no coupons, so both rows are hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.discount_container).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.coupons_container).getVisibility());
        // The pay button opens the in-app pay screen, passing the order-pay URL for order 1002 as
        // an extra.
        detail.findViewById(R.id.payBtn).performClick();
        Intent pay = StartApp.nextStartedActivity();
        assertEquals(OrderPayWebViewActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(Config.WC_URL + "/checkout/order-pay/1002/?pay_for_order=true", pay.getStringExtra("order_pay_url"));
    }

    @Test
    public void olderShippingScreenListsTheRatesAndLeadsToPayment() throws Exception {
        openStore();
        StartTest.logIn(1);
        cartWith(106, 0, 1);
        SelectShippingMethodActivity shipping = Robolectric.buildActivity(SelectShippingMethodActivity.class).setup().get();
        RadioGroup rates = shipping.findViewById(R.id.shippingMethodsRadioGroup);
        StartApp.waitFor(() -> rates.getVisibility() == View.VISIBLE);
        // Product 106 gets a third, free rate; on this screen its label has no cost in
        // parentheses, unlike the older checkout screen below.
        assertEquals(Arrays.asList("پست پیشتاز (25,000 تومان)", "پیک موتوری (فقط تهران) (40,000 تومان)", "ارسال رایگان"), texts(rates));
        ((RadioButton) rates.getChildAt(2)).setChecked(true);
        shipping.findViewById(R.id.nextBtn).performClick();
        // The third button stands for free_shipping:3, stored as the cart's selected rate.
        assertEquals("free_shipping:3", StartTest.app().getShoppingCart().getSelectedShippingRate().getId());
        assertEquals(SelectPaymentMethodActivity.class.getName(), started());
    }

    @Test
    public void olderCheckoutScreenPlacesAnOrderWithTheChosenMethods() throws Exception {
        openStore();
        StartTest.logIn(1);
        cartWith(102, 0, 1).setCouponCode("off10");
        // The cart screen loads once before the older checkout screen opens.
        loadedCart();
        CompleteOrderActivity checkout = Robolectric.buildActivity(CompleteOrderActivity.class).setup().get();
        StartApp.waitFor(() -> checkout.findViewById(R.id.complete_order_form).getVisibility() == View.VISIBLE);
        RadioGroup rates = checkout.findViewById(R.id.shipping_methods_radio_group);
        RadioGroup gateways = checkout.findViewById(R.id.payment_methods_radio_group);
        assertEquals(Arrays.asList("پست پیشتاز (25,000 تومان)", "پیک موتوری (فقط تهران) (40,000 تومان)"), texts(rates));
        // A second setupView call still leaves two rate buttons, so redrawing does not add
        // duplicates.
        checkout.setupView();
        assertEquals(2, rates.getChildCount());
        assertEquals(Arrays.asList("پرداخت آنلاین", "پرداخت در محل", "کیف پول (0 تومان)"), texts(gateways));

        ((RadioButton) gateways.getChildAt(1)).setChecked(true);
        // Only the cash gateway is clicked; order 1003 is placed and the cart empties.
        checkout.findViewById(R.id.btn_done).performClick();
        Intent done = StartApp.nextStartedActivity();
        assertEquals(OrderCompletedActivity.class.getName(), done.getComponent().getClassName());
        assertEquals(1003, done.getIntExtra("order_id", 0));
        assertTrue(StartTest.app().getShoppingCart().getLineItems().isEmpty());

        OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class,
                OrderDetailActivity.newIntent(StartTest.app(), 1003)).setup().get();
        StartApp.waitFor(() -> detail.findViewById(R.id.content_frame).getVisibility() == View.VISIBLE);
        assertEquals("45,000 تومان", text(detail, R.id.text_view_total_discount));
        // Worked total: 450,000 less the 10% off10 discount of 45,000 is 405,000, and 430,000 −
        // 405,000 leaves 25,000 for shipping.
        assertEquals("430,000 تومان", text(detail, R.id.text_view_total));
    }

    @Test
    public void olderCheckoutRetriesItsListsAndOrdersTheLinesAsTheyAre() throws Exception {
        openStore();
        StartTest.logIn(1);
        // Variation 203 of product 101 once, and five of product 102.
        cartWith(101, 203, 1, 102, 0, 5);
        loadedCart();
        mServer.stop();
        // The first load fails with no store; the retry after the restart shows the form.
        CompleteOrderActivity checkout = Robolectric.buildActivity(CompleteOrderActivity.class).setup().get();
        assertEquals("خطا در اتصال", snackbar(checkout));
        mServer = StartApp.startStore();
        checkout.findViewById(R.id.snackbar_action).performClick();
        View form = checkout.findViewById(R.id.complete_order_form);
        StartApp.waitFor(() -> form.getVisibility() == View.VISIBLE);
        // Five shirts alone come to 2,250,000, enough for free shipping.
        RadioGroup rates = checkout.findViewById(R.id.shipping_methods_radio_group);
        assertEquals(Arrays.asList("پست پیشتاز (25,000 تومان)", "پیک موتوری (فقط تهران) (40,000 تومان)", "ارسال رایگان (رایگان)"),
                texts(rates));

        // A coupon that the store refuses: the order is not placed and the form comes back.
        StartTest.app().getShoppingCart().setCouponCode("nope");
        checkout.findViewById(R.id.btn_done).performClick();
        // After the store refuses the coupon the form is shown again and no order screen starts.
        StartApp.waitFor(() -> form.getVisibility() == View.VISIBLE);
        StartTest.app().getShoppingCart().setCouponCode(null);
        ((RadioButton) rates.getChildAt(2)).setChecked(true);
        ((RadioButton) ((RadioGroup) checkout.findViewById(R.id.payment_methods_radio_group)).getChildAt(1)).setChecked(true);
        // Free shipping and cash on delivery, with no coupon; the order placed is 1003.
        checkout.findViewById(R.id.btn_done).performClick();
        assertEquals(1003, StartApp.nextStartedActivity().getIntExtra("order_id", 0));

        OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class,
                OrderDetailActivity.newIntent(StartTest.app(), 1003)).setup().get();
        StartApp.waitFor(() -> detail.findViewById(R.id.content_frame).getVisibility() == View.VISIBLE);
        // 2,510,000 less the 2,250,000 for the five shirts leaves 260,000 for the variation line,
        // as free shipping adds nothing.
        assertEquals("2,510,000 تومان", text(detail, R.id.text_view_total));
    }

    @Test
    public void buyingWalletCreditPutsItAloneInTheCart() throws Exception {
        // The wallet plugin is turned on; product 105 is in the cart beforehand.
        openStore("has_wallet_plugin");
        cartWith(105, 0, 1);
        IncreaseWalletCreditActivity wallet = Robolectric.buildActivity(IncreaseWalletCreditActivity.class).setup().get();
        RecyclerView products = wallet.findViewById(R.id.products_recycler_view);
        // The store offers two wallet-credit products.
        StartApp.waitFor(() -> products.getAdapter().getItemCount() == 2);
        assertEquals("شارژ کیف پول ۱۰۰ هزار تومانی", text(row(products, 0), R.id.title));
        loadedCart();

        // Buying the second starts the cart with the credit as its only line; product 105 is gone.
        row(products, 1).findViewById(R.id.btn).performClick();
        CartActivity cart = Robolectric.buildActivity(CartActivity.class, StartApp.nextStartedActivity()).setup().get();
        StartApp.waitFor(() -> cart.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        RecyclerView lines = cart.findViewById(R.id.line_items_recycler_view);
        assertEquals(1, lines.getAdapter().getItemCount());
        assertEquals("شارژ کیف پول ۵۰۰ هزار تومانی", text(row(lines, 0), R.id.product_title));
        // A cart holding only wallet credit goes from done straight to payment, skipping shipping.
        cart.findViewById(R.id.btnDone).performClick();
        assertEquals(SelectPaymentMethodActivity.class.getName(), started());
    }

    @Test
    public void checkoutFieldOptionsHideTheirRows() throws Exception {
        openStore("has_edit_checkout_fields_plugin");
        StartTest.logIn(1);
        for (CheckoutField field : StartTest.app().getShopOptions().getCustomCheckoutFields().get("billing")) {
            // Billing city, state and address_1 are hidden; every other field keeps the visibility
            // the store sent.
            field.setVisible(field.isVisible() && !field.getName().matches("billing_(city|state|address_1)"));
        }
        cartWith(102, 0, 1);
        CheckoutShippingActivity shipping = Robolectric.buildActivity(CheckoutShippingActivity.class).setup().get();
        // With city and state both hidden their shared row hides as well, and the company row is
        // hidden too.
        for (int row : new int[]{R.id.cityContainer, R.id.stateContainer, R.id.stateAndCityContainer,
                R.id.address1Container, R.id.companyContainer}) {
            assertEquals(View.GONE, shipping.findViewById(row).getVisibility());
        }
        assertEquals(View.VISIBLE, shipping.findViewById(R.id.emailContainer).getVisibility());
        assertEquals("ایمیل:", text(shipping, R.id.emailLabel));
        // Waits for the rates to show so the screen's load finishes within the test.
        StartApp.waitFor(() -> shipping.findViewById(R.id.shippingMethodsRadioGroup).getVisibility() == View.VISIBLE);
    }

    @Test
    public void cartSessionCarriesTheLinesCouponMethodsAndAddress() throws Exception {
        ShoppingCart cart = new ShoppingCart();
        CartLineItem variation = new CartLineItem();
        variation.setProductId(101);
        variation.setVariationId(201);
        variation.setQuantity(2);
        variation.setVariation(new HashMap<>());
        variation.getVariation().put("attribute_Pa Size", "M");
        CartLineItem simple = new CartLineItem();
        simple.setProductId(102);
        simple.setQuantity(1);
        cart.getLineItems().addAll(Arrays.asList(variation, simple));
        cart.setCouponCode("off10");
        CustomerAddress address = new CustomerAddress();
        address.setFirstName("Ali Reza");
        address.setPhone("0912");
        address.setCountry("");
        address.setState("THR");

        // No customer id is given, so the session has no customer_id key.
        JSONObject session = cart.getCartSessionJSON(null, address, "flat_rate:1", "cod");
        assertFalse(session.has("customer_id"));
        // The attribute key is lowercased with its space form-encoded as plus, and add-to-cart and
        // product_id both carry 101.
        assertEquals("{\"add-to-cart\":101,\"quantity\":2,\"product_id\":101,\"attribute_pa+size\":\"M\",\"variation_id\":201}",
                session.getJSONArray("products").getJSONObject(0).toString());
        // The simple line, whose variation id was never set, has no variation_id key.
        assertFalse(session.getJSONArray("products").getJSONObject(1).has("variation_id"));
        assertEquals("off10", session.getString("coupon_code"));
        JSONObject checkout = session.getJSONObject("checkout");
        assertEquals("[\"flat_rate:1\"]", checkout.getJSONArray("shipping_method").toString());
        assertEquals("cod", checkout.getString("payment_method"));
        // The address's empty country still yields country IR here, while post_data below carries
        // the empty billing_country as given.
        assertEquals("IR", checkout.getString("country"));
        // Address fields that were never set, such as last_name, are left out.
        assertFalse(checkout.has("last_name"));
        // post_data is form-encoded: the space becomes plus and the brackets and colon become %5B,
        // %5D and %3A. Each address field goes in twice, as billing and shipping, and
        // order_comments is empty when no note is given.
        assertEquals("billing_first_name=Ali+Reza&shipping_first_name=Ali+Reza&billing_phone=0912&billing_country="
                + "&shipping_country=&billing_state=THR&shipping_state=THR&order_comments="
                + "&shipping_method%5B0%5D=flat_rate%3A1&payment_method=cod", checkout.getString("post_data"));
        // With a customer id but no address, rate or gateway, post_data holds only the empty
        // order_comments.
        assertEquals("order_comments=", new ShoppingCart().getCartSessionJSON(1, null, null, null)
                .getJSONObject("checkout").getString("post_data"));
    }
}
