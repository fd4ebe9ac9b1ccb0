/*
 * Holds the app-wide state of the store client: one HTTP client, one JSON mapper, and the cart,
 * favorites, categories, attributes, order statuses, states, plugin flags and shop options that
 * screens read through getters. onCreate fills each piece in two stages. Cached copies come first:
 * files in the cache directory, preference flags and fixed defaults. Background requests then
 * replace them as responses arrive. Results from OkHttp callbacks are built in fresh collections
 * and swapped in whole, while the cart, favorites and cached payment methods are applied on the
 * main thread through AsyncTask. Shop options arrive from outside through setShopOptions, which
 * fills the menu pages, currency label, state names and display type.
 */
package com.syvetor.store.wooangoshtarkade;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.syvetor.store.wooangoshtarkade.config.Config;
import com.syvetor.store.wooangoshtarkade.listener.DrawerAdapterListener;
import com.syvetor.store.wooangoshtarkade.model.Banner;
import com.syvetor.store.wooangoshtarkade.model.CartLineItem;
import com.syvetor.store.wooangoshtarkade.model.Category;
import com.syvetor.store.wooangoshtarkade.model.Customer;
import com.syvetor.store.wooangoshtarkade.model.DrawerMenuItem;
import com.syvetor.store.wooangoshtarkade.model.MenuPage;
import com.syvetor.store.wooangoshtarkade.model.PaymentMethod;
import com.syvetor.store.wooangoshtarkade.model.Product;
import com.syvetor.store.wooangoshtarkade.model.ProductAttribute;
import com.syvetor.store.wooangoshtarkade.model.ScheduleTimeEntry;
import com.syvetor.store.wooangoshtarkade.model.ScheduleTimeEntryHour;
import com.syvetor.store.wooangoshtarkade.model.ShopOptionsV2;
import com.syvetor.store.wooangoshtarkade.model.ShoppingCart;
import com.syvetor.store.wooangoshtarkade.model.State;
import com.syvetor.store.wooangoshtarkade.utils.HttpUrlBuilder;
import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.onesignal.OneSignal;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application subclass created before any activity, so every getter here is read from the
 * process-wide instance, and the fields start out with the cached or default values set in
 * onCreate.
 */
public class AppContainer extends Application {

    private static final String TAG = "App";

    public static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";

    /**
     * Currency label shown next to prices. It is static so code without an AppContainer reference
     * can read it. onCreate sets it first and onShopOptionsLoaded may change it.
     */
    public static String sCurrency;

    Typeface mIranSansBoldTypeFace;
    Typeface mIranSansRegularTypeFace;

    /**
     * Maps a state id to its name. It is filled only from shop options in onShopOptionsLoaded and
     * is never cleared, so later calls add to or overwrite earlier entries.
     */
    HashMap<String, String> mIranStates;

    AppContainer mInstance;

    /**
     * Built lazily by getOkHttpClient and reused by most requests here, so they all share its
     * timeouts and header interceptor.
     */
    OkHttpClient mOkHttpClient;

    /**
     * Object mapper to parse json using jackson
     */
    ObjectMapper mObjectMapper;

    /**
     * Product categories
     */
    volatile ArrayList<Category> mCategories = new ArrayList<>();

    /**
     * Favorite products list
     */
    HashMap<Integer, Product> mFavoriteProducts;

    /**
     * Shopping cart object
     */
    private ShoppingCart mShoppingCart;

    /**
     * Shared preferences
     */
    SharedPreferences mSharedPreferences;

    List<DrawerMenuItem> mStaticPagesInMenu = new ArrayList<>();

    DrawerAdapterListener mDrawerAdapterListener;

    private boolean mHasCustomTabs;

    private boolean mHasNotificationsLog;

    /**
     * Runs once per process on the main thread. Each background load is started only after the
     * field it writes has been given a non-null starting value, so callbacks and getters never see
     * null collections.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        OneSignal.startInit(this)
                .init();

        mInstance = this;

        mIranSansBoldTypeFace = Typeface.createFromAsset(getAssets(), "fonts/irsans-Bold.ttf");
        mIranSansRegularTypeFace = Typeface.createFromAsset(getAssets(), "fonts/irsans-Regular.ttf");
        // The user session is read right after this, to restore the logged-in customer, so it has
        // to exist before the mapper step below.
        mUserSession = UserSession.getInstance(getApplicationContext());
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Customer credit starts at zero on every launch and only changes through
        // setCustomerCredit.
        mCustomerCredit = 0;

        sCurrency = "تومان";

        mObjectMapper = new ObjectMapper();
        // With this setting, JSON fields that have no matching property in the model classes are
        // skipped instead of failing the whole parse. Every readValue call in this class relies on
        // it.
        mObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // The customer is rebuilt from the JSON stored in the session only when both a login and
        // stored JSON exist. If parsing fails, the error is logged and mCustomer stays null.
        if (mUserSession.userIsLoggedIn() && mUserSession.getCustomerJson() != null) {
            try {
                mCustomer = mObjectMapper.readValue(mUserSession.getCustomerJson().toString(), Customer.class);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        // An empty cart is set first so getShoppingCart never returns null while the cached cart
        // loads. When the load finishes, it replaces this object outright, so items added in
        // between are not carried over.
        mShoppingCart = new ShoppingCart();

        new LoadShoppingCartFromCacheTask().execute();

        // The map must exist before the cache task starts, because that task's onPostExecute
        // clears and refills this same map instead of replacing it.
        mFavoriteProducts = new HashMap<>();

        new LoadFavoriteProductsFromCache().execute();

        mPaymentMethods = new ArrayList<>();
        mProductAttributes = new HashMap<>();

        // The cache is read synchronously before the API request starts. loadCategoriesFromCache
        // clears and refills the current list in place, so running it after a network result had
        // been swapped in would wipe that result.
        loadCategoriesFromCache();
        loadCategoriesFromApi();

        getProductAttributesFromApi();

        // Availability starts as true, so the app stays usable until the remote check answers, and
        // stays usable if the check fails.
        mAppIsAvailable = true;
        getAppAvailability();

        // An empty list first, so getStates falls back to shop options until the download replaces
        // it.
        mStates = new ArrayList<>();
        downloadStates();

        // Order statuses
        mOrderStatuses = new HashMap<>();

        // mOrderStatuses was set to an empty map just above, so getOrderStatusTitle can run before
        // this request answers and simply returns the key.
        getOrderStatusesFromServer();

        mIranStates = new HashMap<>();
        // Plugin flags start from the values the last successful plugin request saved, defaulting
        // to false. getAvailablePluginsFromApi overwrites them and saves them again.
        mHasWalletPlugin = mSharedPreferences.getBoolean("has_wallet_plugin", false);
        mHasBarcodeScannerPlugin = mSharedPreferences.getBoolean("has_barcode_scanner_plugin", false);
        mHasEditCheckoutFieldsPlugin = mSharedPreferences.getBoolean("has_edit_checkout_fields_plugin", false);
        mHasStoreOpenSchedulePlugin = mSharedPreferences.getBoolean("has_store_open_schedule_plugin", false);
        mHasCustomRegisterFields = mSharedPreferences.getBoolean("has_custom_register_fields", false);
        mHasCustomTabs = mSharedPreferences.getBoolean("has_custom_tabs", false);
        mHasNotificationsLog = mSharedPreferences.getBoolean("has_notifications_log", false);

        // These home page flags are fixed here, and nothing in this class changes them later.
        mDisplayBannersInHomePage = true;
        mDisplayCategoriesInHomePage = true;
        mDisplayRecentProductsInHomePage = true;
        mDisplayBestsellerProductsInHomePage = true;
        mRestrictProductsInCartByCategory = false;

        // Started last, after all seven flags have been read from preferences, so a fast response
        // cannot be overwritten by the preference values.
        getAvailablePluginsFromApi();
    }

    /**
     * Fetches the list of states from the store API and maps each element of the data array to a
     * State with the shared mapper. getStates prefers this list once it is non-empty.
     */
    private void downloadStates() {
        HttpUrl url = HttpUrlBuilder.getSyvetorUrlBuilder()
                .addPathSegment("get_states")
                .build();

        Request request = new Request.Builder()
                .url(url)
                .build();

        // This runs on an OkHttp background thread. States are collected in a new list that
        // replaces mStates once full, so a reader never sees it grow. Only a successful response is
        // parsed, and a JSON error keeps the states that were there before.
        getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the success check because it is logged whatever the
                // status code is.
                String body = response.body().string();

                Log.d(TAG, "States: " + body);

                if (response.isSuccessful()) {
                    try {
                        JSONObject bodyJsonObject = new JSONObject(body);
                        JSONArray dataArray = bodyJsonObject.getJSONArray("data");
                        List<State> states = new ArrayList<>();
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject stateJson = dataArray.getJSONObject(i);
                            State state = mObjectMapper.readValue(stateJson.toString(), State.class);
                            states.add(state);
                        }
                        mStates = states;
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
        });
    }

    /**
     * Creates the client on first use and returns the same instance afterwards. Connect, read and
     * write timeouts are each three minutes, and the response cache is turned off, so every
     * request goes to the network.
     */
    public OkHttpClient getOkHttpClient() {
        if (mOkHttpClient == null) {
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                    .connectTimeout(3, TimeUnit.MINUTES)
                    .readTimeout(3, TimeUnit.MINUTES)
                    .writeTimeout(3, TimeUnit.MINUTES)
                    .cache(null);

            Log.d(TAG, "Create OkHttpClient.Builder");
            // Application interceptor applied to every request made through this client. Requests
            // sent with other clients, such as in getAppAvailability and
            // getAvailablePluginsFromApi, do not get these headers.
            clientBuilder.interceptors().add(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    // header replaces any Content-Type already on the request, and addHeader
                    // appends. Both auth headers carry Basic credentials built from the configured
                    // token as the user name and an empty password.
                    Request request = chain.request().newBuilder()
                            .header("Content-Type", "application/json; charset=utf-8")
                            .addHeader("User-Agent", "OkHttp Headers.java")
                            .addHeader("Accept", "application/json; q=0.5")
                            .addHeader("Authorization", Credentials.basic(Config.SYVETOR_TOKEN, ""))
                            .addHeader("SyvetorToken", Credentials.basic(Config.SYVETOR_TOKEN, ""))
                            .build();
                    return chain.proceed(request);
                }
            });
            Log.d(TAG, "End of Create OkHttpClient.Builder");
            mOkHttpClient = clientBuilder.build();
        }
        return mOkHttpClient;
    }

    public HashMap<String, String> getIranStates() {
        return mIranStates;
    }

    public UserSession getUserSession() {
        return mUserSession;
    }

    UserSession mUserSession;

    public ShoppingCart getShoppingCart() {
        return mShoppingCart;
    }

    public void setShoppingCart(ShoppingCart shoppingCart) {
        mShoppingCart = shoppingCart;
    }

    /**
     * Writes the current cart to the cache directory as a Java-serialized String that holds the
     * cart's JSON. LoadShoppingCartFromCacheTask reads the file back the same way, so both sides
     * must keep that format. Callers decide when to sync; nothing in this class calls it.
     */
    public void syncShoppingCartWithCache() {
        try {
            // new File(getCacheDir(), "") turns into the cache directory path, so the file ends up
            // as <cache dir>/shopping_cart.json, the same path the loader builds.
            ObjectOutput out = new ObjectOutputStream(new FileOutputStream(new File(getCacheDir(), "") + File.separator + "shopping_cart.json"));
            out.writeObject(mObjectMapper.writeValueAsString(getShoppingCart()));
            out.close();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Reads the saved cart off the main thread and installs it in onPostExecute on the main
     * thread. A missing file or a failed read gives a new empty cart, so mShoppingCart is never
     * set to null.
     */
    private class LoadShoppingCartFromCacheTask extends AsyncTask<Void, Void, ShoppingCart> {

        @Override
        protected ShoppingCart doInBackground(Void... params) {
            ShoppingCart shoppingCart = new ShoppingCart();

            File file = new File(getCacheDir() + File.separator + "shopping_cart.json");
            if (file.exists()) {
                try {
                    // readObject returns the String written by syncShoppingCartWithCache. The cast
                    // fails with ClassCastException, which is not caught here, if the file holds
                    // anything else.
                    ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
                    String shoppingCartJson = (String) in.readObject();
                    shoppingCart = mObjectMapper.readValue(shoppingCartJson, ShoppingCart.class);
                } catch (IOException | ClassNotFoundException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            return shoppingCart;
        }

        @Override
        protected void onPostExecute(ShoppingCart shoppingCart) {
            // Replaces the cart object instead of merging, so any reference to the earlier cart
            // that a screen holds no longer points at the app's cart.
            mShoppingCart = shoppingCart;
        }
    }

    public ArrayList<Category> getCategories() {
        return mCategories;
    }

    public HashMap<Integer, Product> getFavoriteProducts() {
        return mFavoriteProducts;
    }

    /**
     * Serializes each favorite with Jackson, wraps it as a JSONObject, and collects them into one
     * array. A product that fails to serialize is logged and left out, while the rest are still
     * saved. The array text is then written as one Java-serialized String, the format
     * LoadFavoriteProductsFromCache expects.
     */
    public void syncFavoriteProductsWithCache() {
        JSONArray favoriteProductsJsonArray = new JSONArray();

        for (Product favoriteProduct : mFavoriteProducts.values()) {
            try {
                JSONObject favoriteProductJson = new JSONObject(mObjectMapper.writeValueAsString(favoriteProduct));
                favoriteProductsJsonArray.put(favoriteProductJson);
            } catch (JSONException | JsonProcessingException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        try {
            ObjectOutput out = new ObjectOutputStream(new FileOutputStream(new File(getCacheDir(), "") + File.separator + "favorite_products.json"));
            out.writeObject(favoriteProductsJsonArray.toString());
            out.close();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Favorites are keyed by product id, so this check is one map lookup and does not scan the
     * products.
     */
    public boolean productIsInFavorites(int productId) {
        return mFavoriteProducts.containsKey(productId);
    }

    /**
     * Loads the saved favorites array in the background and rebuilds mFavoriteProducts on the main
     * thread. A missing or unreadable file gives an empty list, and then the map ends up empty.
     */
    private class LoadFavoriteProductsFromCache extends AsyncTask<Void, Void, List<Product>> {

        @Override
        protected List<Product> doInBackground(Void... params) {
            List<Product> favoriteProducts = new ArrayList<>();

            File file = new File(getCacheDir() + File.separator + "favorite_products.json");
            if (file.exists()) {
                try {
                    ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
                    String favoriteProductsString = (String) in.readObject();
                    JSONArray favoriteProductsJsonArray = new JSONArray(favoriteProductsString);
                    for (int i = 0; i < favoriteProductsJsonArray.length(); i++) {
                        JSONObject favoriteProductJsonObject = favoriteProductsJsonArray.getJSONObject(i);
                        Product favoriteProduct = mObjectMapper.readValue(favoriteProductJsonObject.toString(), Product.class);
                        favoriteProducts.add(favoriteProduct);
                    }
                } catch (IOException | ClassNotFoundException | JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            return favoriteProducts;
        }

        @Override
        protected void onPostExecute(List<Product> favoriteProducts) {
            // The map is cleared before refilling, so favorites added before this task finished
            // are dropped. Products with the same id keep the last one in the array.
            mFavoriteProducts.clear();
            for (Product product : favoriteProducts) {
                mFavoriteProducts.put(product.getId(), product);
            }
            favoriteProducts.clear();
        }
    }

    public Customer getCustomer() {
        return mCustomer;
    }

    public void setCustomer(Customer customer) {
        mCustomer = customer;
    }

    Customer mCustomer;
    ArrayList<PaymentMethod> mPaymentMethods;
    volatile HashMap<String, ProductAttribute> mProductAttributes;

    public HashMap<String, ProductAttribute> getProductAttributes() {
        return mProductAttributes;
    }

    boolean mHasWalletPlugin;
    boolean mHasBarcodeScannerPlugin;

    /**
     * Counts units, not lines: a cart with two lines of quantity 3 and 1 gives 4. An empty cart
     * gives 0. The sum is a long so large quantities do not overflow an int.
     */
    public long getItemsInCartCount() {
        long itemsCount = 0;
        for (CartLineItem cartLineItem : getShoppingCart().getLineItems()) {
            itemsCount += cartLineItem.getQuantity();
        }
        return itemsCount;
    }

    public List<DrawerMenuItem> getStaticPagesInMenu() {
        return mStaticPagesInMenu;
    }

    public void setDrawerAdapterListener(DrawerAdapterListener drawerAdapterListener) {
        mDrawerAdapterListener = drawerAdapterListener;
    }

    /**
     * Requests the payment methods, refills mPaymentMethods in place on the OkHttp thread, and
     * saves them to payment_methods.json in the same Java-serialized String format that
     * LoadPaymentMethodsFromCache reads.
     */
    private void getPaymentMethodsFromApi() {
        HttpUrl paymentMethodsUrl = HttpUrlBuilder.getSyvetorUrlBuilder()
                .addPathSegment("get_payment_methods")
                .build();

        Request getPaymentMethodsRequest = new Request.Builder()
                .url(paymentMethodsUrl)
                .build();

        getOkHttpClient().newCall(getPaymentMethodsRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String bodyString = response.body().string();

                try {
                    // Keeps the text from the first "{" to the last "}" inclusive, so anything
                    // printed around the JSON object is dropped: "ab{\"x\":1}cd" becomes
                    // "{\"x\":1}". With no braces, substring gets -1 and throws
                    // StringIndexOutOfBoundsException, which the catch below logs.
                    String cleanBodyString = bodyString.substring(bodyString.indexOf("{"), bodyString.lastIndexOf("}") + 1);
                    JSONObject bodyJsonObject = new JSONObject(cleanBodyString);
                    JSONObject paymentMethodsJsonObject = bodyJsonObject.getJSONObject("payment_methods");

                    Log.d("Payment", paymentMethodsJsonObject.toString());

                    // The list is cleared before the new entries are mapped, so a JSON error
                    // partway through leaves it holding only the methods read so far.
                    mPaymentMethods.clear();

                    Iterator<String> keys = paymentMethodsJsonObject.keys();

                    while (keys.hasNext()) {
                        String paymentKey = keys.next();

                        Log.d("PaymentKey", paymentKey);

                        JSONObject paymentMethodJsonObject = paymentMethodsJsonObject.getJSONObject(paymentKey);
                        // payment_methods is an object keyed by method id. Only each value is
                        // mapped, in the order the JSONObject's keys iterator gives, and the key
                        // itself is not kept apart from what the value holds.
                        PaymentMethod paymentMethod = mObjectMapper.readValue(paymentMethodJsonObject.toString(), PaymentMethod.class);
                        mPaymentMethods.add(paymentMethod);
                    }

                    Log.d("PaymentMethods", mPaymentMethods.toString());

                    JSONArray paymentMethodsJsonArray = new JSONArray();
                    for (PaymentMethod paymentMethod : mPaymentMethods) {
                        JSONObject paymentMethodJsonObject = new JSONObject(mObjectMapper.writeValueAsString(paymentMethod));
                        paymentMethodsJsonArray.put(paymentMethodJsonObject);
                    }
                    // The cache is written from the re-serialized PaymentMethod objects, not from
                    // the raw response, so only the fields the model keeps are saved.
                    ObjectOutput out = new ObjectOutputStream(new FileOutputStream(new File(getCacheDir(), "") + File.separator + "payment_methods.json"));
                    out.writeObject(paymentMethodsJsonArray.toString());
                    out.close();

                } catch (JSONException | StringIndexOutOfBoundsException e) {
                    Log.e(TAG, e.toString(), e);
                }
            }
        });
    }

    /**
     * Reads the cached payment methods in the background. onPostExecute swaps the list contents on
     * the main thread while keeping the same list object, so references to mPaymentMethods stay
     * valid.
     */
    private class LoadPaymentMethodsFromCache extends AsyncTask<Void, Void, List<PaymentMethod>> {

        @Override
        protected List<PaymentMethod> doInBackground(Void... params) {
            List<PaymentMethod> paymentMethods = new ArrayList<>();

            File paymentMethodsFile = new File(getCacheDir() + File.separator + "payment_methods.json");
            if (paymentMethodsFile.exists()) {
                try {
                    ObjectInputStream in = new ObjectInputStream(new FileInputStream(paymentMethodsFile));
                    String paymentMethodsString = (String) in.readObject();
                    JSONArray paymentMethodsJsonArray = new JSONArray(paymentMethodsString);
                    for (int i = 0; i < paymentMethodsJsonArray.length(); i++) {
                        JSONObject paymentMethodJsonObject = paymentMethodsJsonArray.getJSONObject(i);
                        PaymentMethod paymentMethod = mObjectMapper.readValue(paymentMethodJsonObject.toString(), PaymentMethod.class);
                        paymentMethods.add(paymentMethod);
                    }
                } catch (IOException | ClassNotFoundException | JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            return paymentMethods;
        }

        @Override
        protected void onPostExecute(List<PaymentMethod> paymentMethods) {
            // Clearing first means an empty or unreadable cache leaves no payment methods at all.
            mPaymentMethods.clear();
            mPaymentMethods.addAll(paymentMethods);
            paymentMethods.clear();
        }
    }

    /**
     * Downloads the product attributes, builds a slug-keyed map and swaps it into the volatile
     * field, then caches the raw attributes array to product_attributes.json.
     */
    private void getProductAttributesFromApi() {
        HttpUrl getProductAttributesUrl = HttpUrlBuilder.getSyvetorUrlBuilder()
                .addPathSegments("products/attributes")
                .build();

        Request getProductAttributesRequest = new Request.Builder()
                .url(getProductAttributesUrl.toString())
                .header("Content-Type", "application/json; charset=utf-8")
                .build();

        getOkHttpClient().newCall(getProductAttributesRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, e.toString(), e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String bodyString = response.body().string();

                try {
                    // Same trimming as for the other store endpoints: the text between the first
                    // "{" and the last "}". A body without braces ends in the logged
                    // StringIndexOutOfBoundsException, and the old map is kept.
                    String cleanBodyString = bodyString.substring(bodyString.indexOf("{"), bodyString.lastIndexOf("}") + 1);
                    JSONObject bodyJsonObject = new JSONObject(cleanBodyString);
                    JSONArray productAttributesJsonArray = bodyJsonObject.getJSONArray("product_attributes");
                    HashMap<String, ProductAttribute> productAttributes = new HashMap<>();
                    for (int i = 0; i < productAttributesJsonArray.length(); i++) {
                        JSONObject productAttributeJsonObject = productAttributesJsonArray.getJSONObject(i);
                        ProductAttribute productAttribute = mObjectMapper.readValue(productAttributeJsonObject.toString(), ProductAttribute.class);
                        // Attributes are keyed by slug, so a repeated slug keeps the last entry.
                        // The map is replaced only after the whole body mapped.
                        productAttributes.put(productAttribute.getSlug(), productAttribute);
                    }
                    mProductAttributes = productAttributes;

                    Log.d(TAG, "mProductAttributes " + mProductAttributes.toString());

                    ObjectOutput out = new ObjectOutputStream(new FileOutputStream(new File(getCacheDir(), "") + File.separator + "product_attributes.json"));
                    out.writeObject(productAttributesJsonArray.toString());
                    out.close();
                } catch (JSONException | StringIndexOutOfBoundsException e) {
                    Log.e(TAG, e.toString(), e);
                }
            }
        });
    }

    long mCustomerCredit;
    boolean mAppIsAvailable;

    /**
     * Queries the remote expiry endpoint with the configured order id and sets mAppIsAvailable
     * from the plain-text answer. A failed request leaves the value set in onCreate.
     */
    private void getAppAvailability() {
        HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host("store-platform.example")
                .addPathSegments("api.asmx/expire")
                .addQueryParameter("orderid", Config.APP_ORDER_ID)
                .build();

        Log.d(TAG, "OrderUrl: " + url);

        Request request = new Request.Builder()
                .url(url)
                .build();

        // A separate default client is used here, so this request has default timeouts and none of
        // the headers the shared interceptor adds.
        OkHttpClient client = new OkHttpClient.Builder().build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                // The comparison ignores case and surrounding status: a body of "true" or "TRUE"
                // sets the flag to false, and any other body, including an error page, sets it to
                // true.
                mAppIsAvailable = !body.equalsIgnoreCase("true");
            }
        });
    }

    public boolean isAppIsAvailable() {
        return mAppIsAvailable;
    }

    /**
     * Maps a status key to its display title. It is replaced whole from a callback thread, and
     * volatile makes the new map visible to getOrderStatusTitle on the main thread.
     */
    volatile HashMap<String, String> mOrderStatuses;

    /**
     * Loads the order status titles into a new map, swaps it in, and caches the order_statuses
     * object's JSON text to order_statuses.json.
     */
    private void getOrderStatusesFromServer() {
        HttpUrl orderStatusesUrl = HttpUrlBuilder.getSyvetorUrlBuilder()
                .addPathSegments("orders/statuses")
                .build();

        Request orderStatusesRequest = new Request.Builder()
                .url(orderStatusesUrl.toString())
                .header("Content-Type", "application/json; charset=utf-8")
                .build();

        getOkHttpClient().newCall(orderStatusesRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, e.toString(), e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String bodyString = response.body().string();

                try {
                    // A body with no "{" or "}" throws here and leaves the earlier map, empty at
                    // startup, unchanged.
                    String cleanBodyString = bodyString.substring(bodyString.indexOf("{"), bodyString.lastIndexOf("}") + 1);
                    JSONObject bodyJsonObject = new JSONObject(cleanBodyString);
                    JSONObject orderStatusesJson = bodyJsonObject.getJSONObject("order_statuses");
                    HashMap<String, String> orderStatuses = new HashMap<>();
                    Iterator<String> orderStatusesKeys = orderStatusesJson.keys();
                    while (orderStatusesKeys.hasNext()) {
                        String key = orderStatusesKeys.next();
                        orderStatuses.put(key, orderStatusesJson.getString(key));
                    }
                    mOrderStatuses = orderStatuses;

                    Log.d(TAG, "mOrderStatuses: " + mOrderStatuses.toString());

                    ObjectOutput out = new ObjectOutputStream(new FileOutputStream(new File(getCacheDir(), "") + File.separator + "order_statuses.json"));
                    out.writeObject(orderStatusesJson.toString());
                    out.close();
                } catch (JSONException | StringIndexOutOfBoundsException e) {
                    Log.e(TAG, e.toString(), e);
                }
            }
        });
    }

    /**
     * Looks up the title for a status key and falls back to the key itself, so an unknown status
     * such as one added on the server later is shown by its raw key, not as null.
     */
    public String getOrderStatusTitle(String key) {
        if (mOrderStatuses.containsKey(key)) {
            return mOrderStatuses.get(key);
        } else {
            return key;
        }
    }

    public boolean isHasWalletPlugin() {
        return mHasWalletPlugin;
    }

    public long getCustomerCredit() {
        return mCustomerCredit;
    }

    public void setCustomerCredit(long customerCredit) {
        mCustomerCredit = customerCredit;
    }

    public void applyCouponToShoppingCart(String couponCode, final CouponCodeApplyListener couponCodeApplyListener) {
    }

    /**
     * Asks the platform which plugins are enabled for the configured domain and updates the seven
     * plugin flags, then saves them to preferences so the next launch starts with them.
     */
    private void getAvailablePluginsFromApi() {
        String url = "https://store-platform.example/api.asmx/pluginlist?domain=" + Config.APP_DOMAIN;

        Log.d("App", "getAvailablePluginsFromApi: " + url);

        Request request = new Request.Builder()
                .url(url)
                .build();

        // A separate default client, so this request skips the shared interceptor headers and the
        // three-minute timeouts.
        OkHttpClient client = new OkHttpClient.Builder()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("APP", e.getMessage(), e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int statusCode = response.code();
                String body = response.body().string();

                Log.d("Plugins", "Code: " + statusCode + " body: " + body);

                if (response.isSuccessful()) {
                    try {
                        JSONObject bodyJsonObject = new JSONObject(body);
                        // optBoolean returns false for a missing key, so a plugin the response
                        // leaves out is switched off. The JSON key names differ from the
                        // preference keys; for example "custom_tab" is saved as "has_custom_tabs".
                        mHasWalletPlugin = bodyJsonObject.optBoolean("wallet", false);
                        mHasBarcodeScannerPlugin = bodyJsonObject.optBoolean("barcodescanner", false);
                        mHasEditCheckoutFieldsPlugin = bodyJsonObject.optBoolean("edit_checkout_fields", false);
                        mHasStoreOpenSchedulePlugin = bodyJsonObject.optBoolean("schedule", false);
                        mHasCustomRegisterFields = bodyJsonObject.optBoolean("custom_register_fields", false);
                        mHasCustomTabs = bodyJsonObject.optBoolean("custom_tab", false);
                        mHasNotificationsLog = bodyJsonObject.optBoolean("notification_log", false);

                        // apply writes asynchronously. The fields above already hold the new
                        // values, so nothing in this process waits on the write.
                        SharedPreferences.Editor editor = mSharedPreferences.edit();
                        editor.putBoolean("has_wallet_plugin", mHasWalletPlugin);
                        editor.putBoolean("has_barcode_scanner_plugin", mHasBarcodeScannerPlugin);
                        editor.putBoolean("has_edit_checkout_fields_plugin", mHasEditCheckoutFieldsPlugin);
                        editor.putBoolean("has_store_open_schedule_plugin", mHasStoreOpenSchedulePlugin);
                        editor.putBoolean("has_custom_register_fields", mHasCustomRegisterFields);
                        editor.putBoolean("has_custom_tabs", mHasCustomTabs);
                        editor.putBoolean("has_notifications_log", mHasNotificationsLog);
                        editor.apply();
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
        });
    }

    boolean mCouponEnable = true;

    boolean mCartRedirectAfterAdd = false;

    public boolean isCouponEnable() {
        return mCouponEnable;
    }

    public boolean isCartRedirectAfterAdd() {
        return mCartRedirectAfterAdd;
    }

    public ShopOptionsV2 getShopOptions() {
        return mShopOptions;
    }

    public Typeface getIranSansRegularTypeFace() {
        return mIranSansRegularTypeFace;
    }

    public Typeface getIranSansBoldTypeFace() {
        return mIranSansBoldTypeFace;
    }

    /**
     * Copies settings from mShopOptions into fields and shared lists. It runs only from
     * setShopOptions, after mShopOptions has been assigned. Each section checks its own part for
     * null, so partial options update only what they contain.
     */
    private void onShopOptionsLoaded() {
        Log.d("APP", "onShopOptionsLoaded");

        mCouponEnable = mShopOptions.isCouponIsEnable();

        mCartRedirectAfterAdd = mShopOptions.isWoocommerceCartRedirectAfterAdd();

        // The menu pages are rebuilt from scratch only when options include a page list. A null
        // list keeps the pages from earlier options, and the drawer listener is then not notified.
        if (mShopOptions.getMenuPages() != null) {
            mStaticPagesInMenu.clear();
            for (MenuPage menuPage : mShopOptions.getMenuPages()) {
                DrawerMenuItem staticPageMenuItem = new DrawerMenuItem(DrawerMenuItem.Type.PAGE);
                staticPageMenuItem.setPageId(menuPage.getPageId());
                staticPageMenuItem.setTitle(menuPage.getTitle());
                mStaticPagesInMenu.add(staticPageMenuItem);
            }

            // The listener is optional. If the drawer registers after this point, it must read
            // getStaticPagesInMenu itself, because it gets no callback.
            if (mDrawerAdapterListener != null) {
                mDrawerAdapterListener.onStaticPagesLoad();
            }
        }

        // "IRR" selects the first label. "IRT" and any other code give the same label that
        // onCreate set.
        if (mShopOptions.getCurrency() != null) {
            switch (mShopOptions.getCurrency()) {
                case "IRR":
                    sCurrency = "ریال";
                    break;
                case "IRT":
                    sCurrency = "تومان";
                    break;
                default:
                    sCurrency = "تومان";
            }
        }

        // States are merged by id into mIranStates without clearing it first.
        if (mShopOptions.getStates() != null) {
            for (State state : mShopOptions.getStates()) {
                mIranStates.put(state.getId(), state.getName());
            }
        }

        // A null display type keeps the current value, which is "v1" unless earlier options
        // changed it.
        if (mShopOptions.getCategoriesPageDisplayType() != null) {
            mCategoriesPageDisplayType = mShopOptions.getCategoriesPageDisplayType();
        }

    }

    String mHomePageCategoryType = "button";

    String mHomePageCategoryButtonText = "مشاهده لیست دسته‌بندی محصولات";

    List<Category> mHomePageCategoryList = new ArrayList<>();

    List<Banner> mHomePageBanners = new ArrayList<>();

    public String getHomePageCategoryType() {
        return mHomePageCategoryType;
    }

    public String getHomePageCategoryButtonText() {
        return mHomePageCategoryButtonText;
    }

    public List<Category> getHomePageCategoryList() {
        return mHomePageCategoryList;
    }

    public List<Banner> getHomePageBanners() {
        return mHomePageBanners;
    }

    /**
     * Requests the product categories and builds a new list without the category whose slug is
     * "credit". The list is swapped into mCategories, and the raw array is cached to
     * categories.json for loadCategoriesFromCache on the next launch.
     */
    private void loadCategoriesFromApi() {
        HttpUrl productCategoriesUrl = HttpUrlBuilder.getSyvetorUrlBuilder()
                .addPathSegments("products/categories")
                .build();

        Log.d("APP", productCategoriesUrl.toString());

        Request categoriesRequest = new Request.Builder()
                .url(productCategoriesUrl.toString())
                .header("Content-Type", "application/json; charset=utf-8")
                .build();

        getOkHttpClient().newCall(categoriesRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("APP", e.getMessage(), e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String bodyString = response.body().string();

                Log.d("APP", "bodyString: " + bodyString);

                try {
                    String cleanBodyString = bodyString.substring(bodyString.indexOf("{"), bodyString.lastIndexOf("}") + 1);
                    JSONObject bodyJsonObject = new JSONObject(cleanBodyString);
                    JSONArray categoriesJsonArray = bodyJsonObject.getJSONArray("product_categories");
                    // A new list is filled here and replaces mCategories once full, so a bad
                    // response leaves the cached categories in place, and a screen reading the
                    // list it got from getCategories() never sees it change from this thread.
                    ArrayList<Category> categories = new ArrayList<>();

                    // Each element is mapped in its own try, so a bad element is logged and
                    // skipped, and the rest still load.
                    for (int i = 0; i < categoriesJsonArray.length(); i++) {
                        try {
                            JSONObject categoryJsonObject = categoriesJsonArray.getJSONObject(i);
                            Category category = mObjectMapper.readValue(categoryJsonObject.toString(), Category.class);
                            Log.d("APP", "Category: " + category);
                            // The sequence is the 1-based position in the response, counted before
                            // the filter: for [a, credit, b], a gets 1 and b gets 3, so sequences
                            // can have gaps. Categories read from the cache do not get this value.
                            category.setSequence(i + 1);
                            if (!category.getSlug().equals("credit")) {
                                categories.add(category);
                            }
                        } catch (JSONException e) {
                            Log.e("APP", e.getMessage(), e);
                        }
                    }
                    mCategories = categories;

                    try {
                        // The cached array is the unfiltered response, including "credit". The
                        // cache loader applies the same slug filter again when reading.
                        ObjectOutput out = new ObjectOutputStream(new FileOutputStream(new File(getCacheDir(), "") + File.separator + "categories.json"));
                        out.writeObject(categoriesJsonArray.toString());
                        out.close();
                    } catch (IOException e) {
                        Log.e("APP", e.getMessage(), e);
                    }
                } catch (JSONException | StringIndexOutOfBoundsException e) {
                    Log.e("APP", e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Runs on the calling thread during onCreate and fills the existing mCategories list in place
     * from the cached array, skipping the "credit" category. A missing file leaves the list empty,
     * and a read or parse error leaves whatever was added before the error.
     */
    private void loadCategoriesFromCache() {
        mCategories.clear();
        File categoriesFile = new File(getCacheDir() + File.separator + "categories.json");
        if (categoriesFile.exists()) {
            // Try-with-resources closes the stream even when reading or parsing fails.
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(categoriesFile))) {
                String categoriesString = (String) in.readObject();
                JSONArray categoriesJsonArray = new JSONArray(categoriesString);
                for (int i = 0; i < categoriesJsonArray.length(); i++) {
                    JSONObject categoryJsonObject = categoriesJsonArray.getJSONObject(i);
                    Category category = mObjectMapper.readValue(categoryJsonObject.toString(), Category.class);
                    if (!category.getSlug().equals("credit")) {
                        mCategories.add(category);
                    }
                }
            } catch (IOException | ClassNotFoundException | JSONException e) {
                Log.e("APP", e.getMessage(), e);
            }
        }
    }

    /**
     * The options are stored before onShopOptionsLoaded runs, because that method reads the field
     * and not the argument.
     */
    public void setShopOptions(ShopOptionsV2 shopOptions) {
        mShopOptions = shopOptions;
        onShopOptionsLoaded();
    }

    ShopOptionsV2 mShopOptions;

    public boolean isHasBarcodeScannerPlugin() {
        return mHasBarcodeScannerPlugin;
    }

    private boolean mDisplayBannersInHomePage;
    private boolean mDisplayCategoriesInHomePage;
    private boolean mDisplayRecentProductsInHomePage;
    private boolean mDisplayBestsellerProductsInHomePage;

    public boolean isDisplayBannersInHomePage() {
        return mDisplayBannersInHomePage;
    }

    public boolean isDisplayCategoriesInHomePage() {
        return mDisplayCategoriesInHomePage;
    }

    public boolean isDisplayRecentProductsInHomePage() {
        return mDisplayRecentProductsInHomePage;
    }

    public boolean isDisplayBestsellerProductsInHomePage() {
        return mDisplayBestsellerProductsInHomePage;
    }

    public String getHomePageRecentProductsBannerImage() {
        return null;
    }

    public String getHomePageBestSellersProductsBannerImage() {
        return null;
    }

    public boolean homePageHasSpecialCategories() {
        return false;
    }

    public List<Category> getHomePageSpecialCategories() {
        return new ArrayList<>();
    }

    private boolean mRestrictProductsInCartByCategory;

    public boolean isRestrictProductsInCartByCategory() {
        return mRestrictProductsInCartByCategory;
    }

    /**
     * Reports whether the store is open now by the shop's weekly schedule in Tehran time. The
     * store counts as open whenever the schedule plugin is off, options or schedule are missing,
     * the status is not "enable", or there is no times list. Once a times list exists, a missing
     * entry or missing hours for today means closed.
     */
    public boolean storeIsOpen() {
        if (!mHasStoreOpenSchedulePlugin) {
            return true;
        }

        if (mShopOptions == null) {
            return true;
        }

        if (mShopOptions.getScheduleTime() == null) {
            return true;
        }

        // Only the exact status "enable", ignoring case, turns the schedule check on. Any other
        // status leaves the store open.
        if (!mShopOptions.getScheduleTime().getStatus().equalsIgnoreCase("enable")) {
            return true;
        }

        if (mShopOptions.getScheduleTime().getTimes() != null) {
            ScheduleTimeEntry todayScheduleTimeEntry = null;

            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tehran"));
            // Calendar numbers Sunday as 1 through Saturday as 7, so subtracting 1 gives Sunday 0
            // through Saturday 6. On a Tehran Saturday, dayOfWeek is 6 and the entry with day 6 is
            // used.
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;

            Log.d(TAG, "dayOfWeek: " + dayOfWeek);

            // Only the first entry for today is used, even if the list has more with the same day.
            for (ScheduleTimeEntry scheduleTimeEntry : mShopOptions.getScheduleTime().getTimes()) {
                if (scheduleTimeEntry.getDay() == dayOfWeek) {
                    todayScheduleTimeEntry = scheduleTimeEntry;
                    break;
                }
            }

            if (todayScheduleTimeEntry == null) {
                // cannot find schedule time entry for today
                return false;
            }

            if (todayScheduleTimeEntry.getHours() == null) {
                // no opening hours for today
                return false;
            }

            Date now = new Date();
            // The Z pattern parses the fixed "+0330" suffix added below. The day part is the Tehran
            // calendar's date, whatever the device's zone.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            SimpleDateFormat simpleDateFormatDay = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            simpleDateFormatDay.setTimeZone(calendar.getTimeZone());

            for (ScheduleTimeEntryHour scheduleTimeEntryHour : todayScheduleTimeEntry.getHours()) {
                // Start and end get ":00" seconds appended, so getStart()/getEnd() are expected as
                // hour:minute; "09:30" becomes "<day>T09:30:00+0330". A range whose end is not
                // after its start never matches.
                String startString = simpleDateFormatDay.format(calendar.getTime()) + "T" + scheduleTimeEntryHour.getStart() + ":00+0330";
                String endString = simpleDateFormatDay.format(calendar.getTime()) + "T" + scheduleTimeEntryHour.getEnd() + ":00+0330";
                Log.d(TAG, "Start: " + startString + ", End: " + endString);
                // Both ends and now are compared as absolute milliseconds, and both bounds are
                // inclusive. With hours 09:00 to 17:00, a request at 17:00:00 Tehran time is still
                // open.
                try {
                    Date start = simpleDateFormat.parse(startString);
                    Date end = simpleDateFormat.parse(endString);

                    Log.d(TAG, "Start: " + start.getTime() + ", End: " + end.getTime() + ", Now: " + now.getTime());

                    if (now.getTime() >= start.getTime() && now.getTime() <= end.getTime()) {
                        return true;
                    }
                } catch (ParseException e) {
                    // A range that cannot be parsed ends the check right away with open, even if
                    // later ranges would have been checked.
                    Log.e("APP", e.getMessage(), e);
                    return true;
                }
            }

            // Reached only after every range for today has been checked without a match.
            return false;
        }

        return true;
    }

    private boolean mHasStoreOpenSchedulePlugin;

    /**
     * Returns the schedule's message whether or not the store is open at the moment. It is null
     * when no options or schedule have been loaded.
     */
    public String getStoreCloseMessage() {
        if (mShopOptions != null && mShopOptions.getScheduleTime() != null) {
            return mShopOptions.getScheduleTime().getMessage();
        }

        return null;
    }

    public boolean isHasStoreOpenSchedulePlugin() {
        return mHasStoreOpenSchedulePlugin;
    }

    private boolean mHasEditCheckoutFieldsPlugin;

    public boolean isHasEditCheckoutFieldsPlugin() {
        return mHasEditCheckoutFieldsPlugin;
    }

    private boolean mHasCustomRegisterFields;

    public boolean isHasCustomRegisterFields() {
        return mHasCustomRegisterFields;
    }

    /**
     * Default display type, kept until shop options give a non-null value.
     */
    private String mCategoriesPageDisplayType = "v1";

    public String getCategoriesPageDisplayType() {
        return mCategoriesPageDisplayType;
    }

    public boolean isHasCustomTabs() {
        return mHasCustomTabs;
    }

    public boolean isHasNotificationsLog() {
        return mHasNotificationsLog;
    }

    /**
     * Replaced whole by downloadStates from an OkHttp thread. Volatile lets getStates see the new
     * list.
     */
    volatile List<State> mStates;

    public List<State> getStates() {
        // Prefers the downloaded states once the list is non-empty. Before that, it falls back to
        // the states in shop options, which must have been set through setShopOptions first.
        return (mStates != null && mStates.size() > 0 ? mStates : getShopOptions().getStates());
    }

}
