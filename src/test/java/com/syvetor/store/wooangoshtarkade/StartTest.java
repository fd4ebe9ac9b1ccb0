/*
 * Robolectric tests of how the app starts against the local stub store: the splash screen either
 * opens HomeActivity or falls back to GetOptionsInternetErrorActivity, and the error screen's
 * retry button tries again. A test that needs a store starts one through StartApp.startStore,
 * optionally changing its data first, and keeps it in mServer. The @After method passes mServer to
 * StartApp.endTest after every test. The tests also change shared app state: the user session, the
 * active network and the shop options the application holds.
 */
package com.syvetor.store.wooangoshtarkade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.syvetor.store.wooangoshtarkade.activity.GetOptionsInternetErrorActivity;
import com.syvetor.store.wooangoshtarkade.activity.HomeActivity;
import com.syvetor.store.wooangoshtarkade.activity.SplashActivity;
import com.syvetor.store.wooangoshtarkade.model.Customer;
import com.syvetor.store.wooangoshtarkade.model.ShopOptionsV2;

import java.io.File;
import java.util.Arrays;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storestub.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Stays null in tests that start no store; the offline test sets it back to null after
     * stopping its store.
     */
    StoreServer mServer;

    @After
    public void stopServer() throws ReflectiveOperationException {
        StartApp.endTest(mServer);
    }

    static AppContainer app() {
        return (AppContainer) RuntimeEnvironment.getApplication();
    }

    /** Starts the splash screen and returns the screen it opens. */
    static String startSplash() throws InterruptedException {
        // setup() drives the activity through create, start and resume, so the splash's start-up
        // work runs before the started intent is read.
        Robolectric.buildActivity(SplashActivity.class).setup();
        return StartApp.nextStartedActivity().getComponent().getClassName();
    }

    /** Logs a customer of the store's data in, as LoginFragment does once the store accepts the login. */
    static Customer logIn(int id) throws Exception {
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        Customer customer = null;
        // Reads the same file, with the same property and default, that StoreServer.start loads.
        // The loop keeps the last customer whose id matches, so an unknown id leaves customer
        // null.
        for (JsonNode c : mapper.readTree(new File(System.getProperty("store.data", "stubs/store/store.json"))).get("customers")) {
            customer = c.get("id").asInt() == id ? mapper.treeToValue(c, Customer.class) : customer;
        }
        // The id, the customer's JSON and the application's Customer object are all set here, so
        // every place that reads the logged-in user sees the same customer.
        app().getUserSession().setUserId(id);
        app().getUserSession().setCustomerJson(new JSONObject(mapper.writeValueAsString(customer)));
        app().setCustomer(customer);
        return customer;
    }

    static void setNetwork(NetworkInfo networkInfo) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Passing null leaves the shadow with no active network, which is how the tests simulate
        // being offline.
        shadowOf(cm).setActiveNetworkInfo(networkInfo);
    }

    /** Store data whose options do not map: an empty schedule sent as a list, not an object. */
    static final Consumer<ObjectNode> OPTIONS_THAT_DO_NOT_MAP = data -> ((ObjectNode) data.get("options")).putArray("schedule_time");

    @Test
    public void withNoStoreTheSplashEndsOnTheErrorScreen() throws Exception {
        // No store is running here, so the options request cannot succeed.
        assertEquals(GetOptionsInternetErrorActivity.class.getName(), startSplash());
    }

    @Test
    public void anErrorStatusOrOptionsThatDoNotMapEndTheSplashOnTheErrorScreen() throws Exception {
        // A store that knows another token answers 401.
        mServer = StartApp.startStore(data -> data.put("token", "another-token"));
        assertEquals(GetOptionsInternetErrorActivity.class.getName(), startSplash());
        // The first store is stopped before the second one is started.
        mServer.stop();

        mServer = StartApp.startStore(OPTIONS_THAT_DO_NOT_MAP);
        assertEquals(GetOptionsInternetErrorActivity.class.getName(), startSplash());
    }

    @Test
    public void onlineStartShowsTheHomeElementsInOrderWithTheirProducts() throws Exception {
        mServer = StartApp.startStore();
        assertEquals(HomeActivity.class.getName(), startSplash());
        // This cache file is written by a successful online start; the offline test depends on it.
        assertTrue(new File(app().getCacheDir(), "shop_options.json").exists());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        LinearLayout elements = home.findViewById(R.id.elementsContainer);
        // Nine home elements in the container. Index 4 is checked by its child count and the
        // others by the views they contain, so the positions are fixed by the order of the
        // elements in the data.
        assertEquals(9, elements.getChildCount());
        assertNotNull(elements.getChildAt(0).findViewById(R.id.banner_images_pager));
        assertEquals("مشاهده دسته‌بندی محصولات", ((Button) elements.getChildAt(1).findViewById(R.id.button)).getText().toString());
        assertEquals(4, ((ViewGroup) elements.getChildAt(4)).getChildCount());
        assertEquals("جستجو در محصولات", ((Button) elements.getChildAt(6).findViewById(R.id.button)).getText().toString());

        assertEquals(Arrays.asList("کتاب بوف کور", "گوشی هوشمند Nova 5 Pro", "گوشی هوشمند Nova 5",
                "مانتو زنانه تابستانی", "هدفون بی‌سیم Sound Pro", "پیراهن مردانه رسمی"), StartApp.productTitles(elements.getChildAt(2)));
        assertEquals(Arrays.asList("هدفون بی‌سیم Sound Pro", "پاوربانک ۱۰۰۰۰ میلی‌آمپر", "گوشی هوشمند Nova 5",
                "گوشی هوشمند Nova 5 Pro"), StartApp.productTitles(elements.getChildAt(5)));
        assertEquals("ارزان‌ترین پوشاک", ((TextView) elements.getChildAt(7).findViewById(R.id.title)).getText().toString());
        assertEquals("تی‌شرت مردانه نخی", StartApp.productTitles(elements.getChildAt(7)).get(0));
    }

    @Test
    public void offlineStartUsesTheOptionsCachedByAnEarlierStart() throws Exception {
        // The original network is saved so it can be restored for the online start further down.
        NetworkInfo online = ((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        setNetwork(null);
        assertEquals(GetOptionsInternetErrorActivity.class.getName(), startSplash());

        mServer = StartApp.startStore();
        setNetwork(online);
        assertEquals(HomeActivity.class.getName(), startSplash());
        mServer.stop();
        mServer = null;

        // Clearing the options the application holds means the homepage config checked below can
        // only have come from the cached file.
        app().setShopOptions(new ShopOptionsV2());
        setNetwork(null);
        assertEquals(HomeActivity.class.getName(), startSplash());
        assertNotNull(app().getShopOptions().getHomepageConfig());
    }

    @Test
    public void retryLoadsTheOptionsOnceTheStoreAnswers() throws Exception {
        GetOptionsInternetErrorActivity error = Robolectric.buildActivity(GetOptionsInternetErrorActivity.class).setup().get();
        Button retry = error.findViewById(R.id.retryBtn);
        retry.performClick();
        // The button is disabled while the request is in flight; waitFor polls until it is enabled
        // again, which marks the attempt as finished.
        assertFalse(retry.isEnabled());
        StartApp.waitFor(retry::isEnabled);
        // A failed retry stays on the error screen and starts no activity.
        assertEquals(null, shadowOf(app()).getNextStartedActivity());

        mServer = StartApp.startStore(OPTIONS_THAT_DO_NOT_MAP);
        retry.performClick();
        StartApp.waitFor(retry::isEnabled);
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
        mServer.stop();

        mServer = StartApp.startStore();
        retry.performClick();
        // Only once the store answers with options that map does retry open HomeActivity.
        assertEquals(HomeActivity.class.getName(), StartApp.nextStartedActivity().getComponent().getClassName());
        assertNotNull(app().getShopOptions().getHomepageConfig());
    }
}
