/*
 * Robolectric tests that drive the store app's home screen, drawer, cart icon, search, scanner,
 * walkthrough hints and store-open schedule against a local stub store server. Each test gets a
 * fresh server from startStore, builds activities with Robolectric, and checks either the intent a
 * tap starts or what a view or the app object holds. A test that needs altered store data stops
 * the server and assigns a replacement to mServer, so stopStore ends whichever server is current.
 * The static helpers keep no state of their own: they act on app(), the main looper and activities
 * that have already been set up, so they only work after that setup. The SearchManager shadow
 * applies to every test in the class.
 */
package com.syvetor.store.wooangoshtarkade;

import static com.syvetor.store.wooangoshtarkade.StartTest.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.syvetor.store.wooangoshtarkade.activity.CartActivity;
import com.syvetor.store.wooangoshtarkade.activity.Categories2Activity;
import com.syvetor.store.wooangoshtarkade.activity.CategoriesStickyActivity;
import com.syvetor.store.wooangoshtarkade.activity.EditProfileActivity;
import com.syvetor.store.wooangoshtarkade.activity.FavoriteProductsActivity;
import com.syvetor.store.wooangoshtarkade.activity.HomeActivity;
import com.syvetor.store.wooangoshtarkade.activity.LoginRegisterActivity;
import com.syvetor.store.wooangoshtarkade.activity.NotificationsActivity;
import com.syvetor.store.wooangoshtarkade.activity.OrdersHistoryActivity;
import com.syvetor.store.wooangoshtarkade.activity.PageContentActivity;
import com.syvetor.store.wooangoshtarkade.activity.ProductActivity;
import com.syvetor.store.wooangoshtarkade.activity.ShopActivity;
import com.syvetor.store.wooangoshtarkade.activity.SplashActivity;
import com.syvetor.store.wooangoshtarkade.activity.StoreUnAvailableActivity;
import com.syvetor.store.wooangoshtarkade.model.CartLineItem;
import com.syvetor.store.wooangoshtarkade.model.Category;
import com.syvetor.store.wooangoshtarkade.model.DrawerMenuItem;
import com.syvetor.store.wooangoshtarkade.model.Product;
import com.syvetor.store.wooangoshtarkade.model.ScheduleTime;
import com.syvetor.store.wooangoshtarkade.model.ShopOptionsV2;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import storestub.StoreServer;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = HomeNavigationTest.ShadowSearchService.class)
public class HomeNavigationTest {

    /**
     * The platform's search service, which Robolectric leaves out: as on Android, an activity
     * searches with the searchable activity that its own or its application's
     * android.app.default_searchable meta-data names.
     */
    @Implements(SearchManager.class)
    public static class ShadowSearchService {
        /**
         * Finds the searchable activity the way the platform does. The activity's own
         * android.app.default_searchable entry wins, and the application's entry is used
         * otherwise. A name starting with "." is relative to the package, so ".SearchActivity" in
         * package p becomes "p.SearchActivity". The SearchableInfo is built by calling the hidden
         * static getActivityMetaData through reflection, with 0 as its int argument. Either the
         * activity or the application must name a target.
         */
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName activity) throws Exception {
            PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
            ActivityInfo info = pm.getActivityInfo(activity, PackageManager.GET_META_DATA);
            // metaData is null when the activity declares no meta-data at all, so that case falls
            // through to the application's entry.
            String target = info.metaData != null ? info.metaData.getString("android.app.default_searchable") : null;
            if (target == null) {
                target = info.applicationInfo.metaData.getString("android.app.default_searchable");
            }
            ActivityInfo searchable = pm.getActivityInfo(new ComponentName(activity.getPackageName(),
                    target.startsWith(".") ? activity.getPackageName() + target : target), PackageManager.GET_META_DATA);
            // getActivityMetaData is not public API, so it is looked up by its parameter types and
            // invoked with a null receiver because it is static.
            return (SearchableInfo) SearchableInfo.class.getMethod("getActivityMetaData", Context.class, ActivityInfo.class, int.class)
                    .invoke(null, RuntimeEnvironment.getApplication(), searchable, 0);
        }
    }

    /**
     * Store hours are judged in this zone; tehranDay and the schedule tests read the day and clock
     * here, not in the device's default zone.
     */
    static final ZoneId TEHRAN = ZoneId.of("Asia/Tehran");

    /**
     * The stub server that is running now. Tests that restart it replace this field so that
     * stopStore stops the current server, not one that was already stopped.
     */
    StoreServer mServer;

    @Before
    public void startStore() throws Exception {
        mServer = StartApp.startStore();
    }

    @After
    public void stopStore() throws ReflectiveOperationException {
        StartApp.endTest(mServer);
    }

    /** Starts the app from its splash screen and builds the home screen that it opens. */
    static ActivityController<HomeActivity> startHome() throws InterruptedException {
        // The splash screen runs first, and the intent it starts is handed to HomeActivity, so the
        // home screen receives the same extras the splash passes on.
        Robolectric.buildActivity(SplashActivity.class).setup();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, StartApp.nextStartedActivity()).setup();
        // Idling the main looper runs whatever the home screen posted during setup before any
        // assertion looks at its views.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** Asserts that the app's next screen is the one this intent names, with the same extras. */
    static void assertOpened(Intent expected) throws InterruptedException {
        // Intent has no value equality, so both sides are compared in their toUri(0) form, which
        // covers component, action, data, flags and extras. An intent with one extra different
        // fails.
        assertEquals(expected.toUri(0), StartApp.nextStartedActivity().toUri(0));
    }

    static void assertOpened(Class<? extends Activity> screen) throws InterruptedException {
        // An explicit intent for the class with no extras or flags; a started intent carrying
        // extras does not match it.
        assertOpened(new Intent(app(), screen));
    }

    static View menuView(Activity activity, int itemId) {
        // The options menu exists only after the activity has created it, so this must follow
        // setup.
        return shadowOf(activity).getOptionsMenu().findItem(itemId).getActionView();
    }


    /** The titles of the drawer's rows, the header left out. */
    static List<String> drawerRows(ListView drawer) {
        List<String> rows = new ArrayList<>();
        // The loop starts after the header views; getItemAtPosition counts headers too, so each
        // position maps to a DrawerMenuItem.
        for (int i = drawer.getHeaderViewsCount(); i < drawer.getCount(); i++) {
            rows.add(((DrawerMenuItem) drawer.getItemAtPosition(i)).getTitle());
        }
        return rows;
    }

    static void clickDrawerRow(ListView drawer, String title) {
        // Adding the header count turns a row index into a list position: with one header, row 0
        // is position 1. The id passed is the position itself.
        int position = drawer.getHeaderViewsCount() + drawerRows(drawer).indexOf(title);
        drawer.performItemClick(null, position, position);
    }

    /** Dismisses the walkthrough hint on screen: its text and its button's, or null with none. */
    static String dismissHint(Activity activity) {
        // Idling first lets a hint that the previous dismissal posted appear before the content
        // view is searched.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof uk.co.deanwild.materialshowcaseview.MaterialShowcaseView) {
                // The last child of the showcase view is taken as the box holding the hint text at
                // index 0 and the button at index 1.
                ViewGroup box = (ViewGroup) ((ViewGroup) content.getChildAt(i)).getChildAt(((ViewGroup) content.getChildAt(i)).getChildCount() - 1);
                TextView button = (TextView) box.getChildAt(1);
                // Returned as "hint text | button text", which lets callers check both the hint
                // and whether its button continues or ends the walkthrough.
                String texts = ((TextView) box.getChildAt(0)).getText() + " | " + button.getText();
                button.performClick();
                return texts;
            }
        }
        // Null means no showcase view is attached to the content view.
        return null;
    }

    /** Taps the scanner item, and the scanner app answers with this code. */
    static void scan(Activity activity, String code) throws InterruptedException {
        // Tapping the menu item must start the scanner's SCAN intent; receiveResult then delivers
        // RESULT_OK with the code and a CODE_128 format, as the scanner app would.
        shadowOf(activity).clickMenuItem(R.id.barcode_scanner);
        Intent scan = StartApp.nextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
    }

    static int cartIcon(Activity activity) {
        // getCreatedFromResId gives the drawable resource the icon was loaded from, so tests
        // compare it with R.drawable ids.
        return shadowOf(((ImageView) menuView(activity, R.id.shopping_cart)).getDrawable()).getCreatedFromResId();
    }

    /** Waits for the app's start to read its cached cart and favourites (AsyncTasks, one after another). */
    static void cacheLoaded() throws InterruptedException {
        // AsyncTask.SERIAL_EXECUTOR runs tasks one at a time in order. A runnable queued behind
        // the loading tasks therefore runs only after they finish, and the await blocks until it
        // has.
        CountDownLatch tasksDone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
        tasksDone.await();
        // After the background work, the idle runs the results the tasks posted to the main
        // thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts lines of these quantities in the cart. */
    static void fillCart(int... quantities) throws InterruptedException {
        // Waiting first means the lines below are set after the start's cache read has finished,
        // rather than racing it.
        cacheLoaded();
        List<CartLineItem> lines = new ArrayList<>();
        for (int quantity : quantities) {
            // Lines carry only a quantity. fillCart(2, 1) gives two lines and three units in all.
            CartLineItem line = new CartLineItem();
            line.setQuantity(quantity);
            lines.add(line);
        }
        app().getShoppingCart().setLineItems(lines);
    }

    static ScheduleTime schedule(String json) throws Exception {
        // Single quotes are turned into double quotes so JSON can be written inside Java strings
        // without escapes; any apostrophe in a value would be converted as well.
        return new ObjectMapper().readValue(json.replace('\'', '"'), ScheduleTime.class);
    }

    /** Today in Tehran as the schedule numbers days (0 Sunday to 6 Saturday), waiting out the day's last minute. */
    static int tehranDay() throws InterruptedException {
        // Sleeping through 23:59 keeps the day read here from changing before the app makes its
        // own check moments later.
        while (ZonedDateTime.now(TEHRAN).getHour() == 23 && ZonedDateTime.now(TEHRAN).getMinute() == 59) {
            Thread.sleep(1000);
        }
        // DayOfWeek numbers Monday 1 to Sunday 7, and % 7 maps Sunday 7 to 0 while Saturday stays
        // 6, which matches the schedule's numbering.
        return ZonedDateTime.now(TEHRAN).getDayOfWeek().getValue() % 7;
    }

    @Test
    public void homeElementsOpenWhatTheirLinksName() throws Exception {
        HomeActivity home = startHome().get();
        LinearLayout elements = home.findViewById(R.id.elementsContainer);

        ViewPager slider = elements.getChildAt(0).findViewById(R.id.banner_images_pager);
        // Swiped to the last slide and back, the pager holds the pages next to the current one only.
        slider.setCurrentItem(2, false);
        slider.setCurrentItem(0, false);
        // With the pager's default one-page offscreen limit, only pages 0 and 1 remain attached
        // after returning to page 0.
        assertEquals(2, slider.getChildCount());
        ((View) slider.getAdapter().instantiateItem(slider, 0)).performClick();
        // Each slide opens what its link names: a category's shop list with its sort fields, a
        // product with its image, or a plain VIEW intent for an outside address.
        assertOpened(ShopActivity.newIntent(home, 22, "لباس مردانه", "men", null, "recent", "desc"));
        ((View) slider.getAdapter().instantiateItem(slider, 1)).performClick();
        assertOpened(ProductActivity.newIntent(home, 105, "گوشی هوشمند Nova 5", "http://localhost/img/p105-1.png"));
        ((View) slider.getAdapter().instantiateItem(slider, 2)).performClick();
        assertOpened(new Intent(Intent.ACTION_VIEW, Uri.parse("http://telegram.me/syvetor_shop")));

        elements.getChildAt(1).findViewById(R.id.button).performClick();
        assertOpened(CategoriesStickyActivity.class);
        elements.getChildAt(3).findViewById(R.id.image).performClick();
        assertOpened(ProductActivity.newIntent(home, 107, "هدفون بی‌سیم Sound Pro", "http://localhost/img/p107.png"));

        ViewGroup grid = (ViewGroup) elements.getChildAt(4);
        grid.getChildAt(1).findViewById(R.id.container).performClick();
        assertOpened(ShopActivity.newIntent(home, 23, "لباس زنانه", "women", null, "recent", "desc"));
        grid.getChildAt(2).findViewById(R.id.container).performClick();
        assertOpened(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/syvetor.shop")));
        // Before tile 3 is tapped the search view is collapsed; the tap expands it instead of
        // starting a screen.
        assertTrue(((SearchView) menuView(home, R.id.search)).isIconified());
        grid.getChildAt(3).findViewById(R.id.container).performClick();
        assertFalse(((SearchView) menuView(home, R.id.search)).isIconified());

        StartApp.productTitles(elements.getChildAt(2));
        // The first product list's button opens the whole shop (category 0, sorted by recent); the
        // second opens its category, sorted by bestseller.
        elements.getChildAt(2).findViewById(R.id.fullProductsListBtn).performClick();
        assertOpened(ShopActivity.newIntent(home, 0, "محصولات", null, null, "recent", "desc"));
        StartApp.productTitles(elements.getChildAt(5));
        elements.getChildAt(5).findViewById(R.id.fullProductsListBtn).performClick();
        assertOpened(ShopActivity.newIntent(home, 24, "کالای دیجیتال", "digital", null, "bestseller", "desc"));
    }

    @Test
    public void homeBearsColoursThatDoNotParseAndATileWithoutALink() throws Exception {
        // The old server is stopped before one with edited data starts. The edits give the pinned
        // message and element 1 the three-digit colour "#FFF" and an empty text colour, and remove
        // link_type from the grid's first tile.
        mServer.stop();
        mServer = StartApp.startStore(data -> {
            ((ObjectNode) data.at("/options/pinned_message")).put("background_color", "#FFF").put("text_color", "");
            ((ObjectNode) data.at("/options/homepage_config/elements/1")).put("background_color", "#FFF");
            ((ObjectNode) data.at("/options/homepage_config/elements/4/items/0")).remove("link_type");
        });
        HomeActivity home = startHome().get();
        // The pinned text still shows even though its colours do not parse.
        assertEquals("ارسال رایگان برای خریدهای بالای ۲ میلیون تومان",
                ((TextView) home.findViewById(R.id.pinnedMessageTextView)).getText().toString());
        LinearLayout elements = home.findViewById(R.id.elementsContainer);
        elements.getChildAt(1).findViewById(R.id.button).performClick();
        assertOpened(CategoriesStickyActivity.class);
        ((ViewGroup) elements.getChildAt(4)).getChildAt(0).findViewById(R.id.container).performClick();
        // A tile without link_type starts nothing.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void productListsWithAProductThatDoesNotMapEndTheirSpinners() throws Exception {
        // The newest product's dimensions sent as an empty list, not an object.
        mServer.stop();
        // Product 9's dimensions are sent as an empty array instead of an object.
        mServer = StartApp.startStore(data -> ((ObjectNode) data.get("products").get(9)).putArray("dimensions"));
        LinearLayout elements = startHome().get().findViewById(R.id.elementsContainer);
        // The first product list ends with no rows, while the second still shows four, so one
        // failed mapping does not block the other list.
        assertEquals(Collections.emptyList(), StartApp.productTitles(elements.getChildAt(2)));
        assertEquals(4, StartApp.productTitles(elements.getChildAt(5)).size());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)).setup().get();
        StartApp.waitFor(() -> main.findViewById(R.id.snackbar_action) != null);
        // The older home screen reports the failed load through a snackbar whose action retries
        // it.
        assertEquals("خطا در اتصال", ((TextView) main.findViewById(R.id.snackbar_text)).getText().toString());
        mServer.stop();
        // The retry is tapped only after a server with unedited data has replaced the failing one,
        // so both lists then load ten rows each.
        mServer = StartApp.startStore();
        main.findViewById(R.id.snackbar_action).performClick();
        StartApp.waitFor(() -> main.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(10, StartApp.rowTitles(main.findViewById(R.id.newestProductsRecyclerView)).size());
        assertEquals(10, StartApp.rowTitles(main.findViewById(R.id.bestSalesProductsRecyclerView)).size());
    }

    @Test
    public void categoriesArrivingWhileAScreenReadsThemLeaveItsListAsItWas() throws Exception {
        // The app starts again, now that the store answers, and asks for the categories.
        StartApp.startWithPlugins();
        // The iterator is taken before the store's answer arrives.
        Iterator<Category> read = app().getCategories().iterator();
        // A screen reads the list in one go on the UI thread while the answer comes in.
        Dispatcher calls = app().getOkHttpClient().dispatcher();
        // Waiting until the client has no running or queued calls means the answer has been
        // handled before the iterator is walked.
        StartApp.waitFor(() -> calls.runningCallsCount() + calls.queuedCallsCount() == 0);
        // Walking the whole iterator passes only if the handled answer left the list behind it
        // structurally unchanged; a fail-fast iterator would throw here.
        while (read.hasNext()) {
            read.next();
        }
        // The updated categories are reached through getCategories again, which ends with seven.
        StartApp.waitFor(() -> app().getCategories().size() == 7);
    }

    @Test
    public void toolbarSearchListsTheProductsWhoseTitlesMatch() throws Exception {
        HomeActivity home = startHome().get();
        LinearLayout elements = home.findViewById(R.id.elementsContainer);
        // Element 6's button expands the toolbar search, and submitting "NOVA" starts a shop
        // screen for the query.
        elements.getChildAt(6).findViewById(R.id.button).performClick();
        SearchView search = (SearchView) menuView(home, R.id.search);
        search.setQuery("NOVA", true);

        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, StartApp.nextStartedActivity()).setup().get();
        RecyclerView list = shop.findViewById(R.id.cardList);
        StartApp.waitFor(() -> list.getAdapter().getItemCount() > 0);
        // Matching ignores case: "NOVA" finds both Nova titles, listed newest first, with the sort
        // label showing the recent-first choice.
        assertEquals(Arrays.asList("گوشی هوشمند Nova 5 Pro", "گوشی هوشمند Nova 5"), StartApp.rowTitles(list));
        assertEquals("جدید ترین", ((TextView) shop.findViewById(R.id.sortByText)).getText().toString());
    }

    @Test
    public void drawerRowsOpenTheirScreens() throws Exception {
        HomeActivity home = startHome().get();
        DrawerLayout drawerLayout = home.findViewById(R.id.drawer_layout);
        ListView drawer = home.findViewById(R.id.drawer_list);
        shadowOf(home).clickMenuItem(android.R.id.home);
        // Robolectric draws no frames, so each poll calls computeScroll to move the drawer's
        // opening animation forward.
        StartApp.waitFor(() -> {
            drawerLayout.computeScroll();
            return drawerLayout.isDrawerOpen(GravityCompat.START);
        });
        // The empty title is the row between the screen rows and the page rows.
        assertEquals(Arrays.asList("خانه", "دسته بندی‌ها", "علاقه مندی‌ها", "سفارش‌های من", "",
                "درباره ما", "قوانین و مقررات", "ورود / ثبت نام"), drawerRows(drawer));
        // Checked positions count header views as well as rows.
        assertEquals(1, drawer.getCheckedItemPosition());

        clickDrawerRow(drawer, "خانه");
        // Tapping the row of the screen already shown starts nothing.
        assertNull(shadowOf(app()).getNextStartedActivity());
        clickDrawerRow(drawer, "دسته بندی‌ها");
        assertOpened(CategoriesStickyActivity.class);
        clickDrawerRow(drawer, "سفارش‌های من");
        assertOpened(OrdersHistoryActivity.class);
        clickDrawerRow(drawer, "ورود / ثبت نام");
        assertOpened(LoginRegisterActivity.class);

        clickDrawerRow(drawer, "قوانین و مقررات");
        Intent pageIntent = StartApp.nextStartedActivity();
        assertEquals(PageContentActivity.newIntent(home, 12, "قوانین و مقررات").toUri(0), pageIntent.toUri(0));
        PageContentActivity page = Robolectric.buildActivity(PageContentActivity.class, pageIntent).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        // A separate OkHttpClient fetches the URL the WebView loaded, so the test checks the HTML
        // the server actually returned.
        String html = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
        assertTrue(html, html.contains("<li>امکان مرجوعی تا ۷ روز وجود دارد.</li>"));

        // The cache read finishes before the favourite is added, so the favourite is put in after
        // the read rather than racing it.
        cacheLoaded();
        Product favorite = new Product();
        favorite.setId(105);
        favorite.setTitle("گوشی هوشمند Nova 5");
        app().getFavoriteProducts().put(105, favorite);
        clickDrawerRow(drawer, "علاقه مندی‌ها");
        FavoriteProductsActivity favorites = Robolectric.buildActivity(FavoriteProductsActivity.class, StartApp.nextStartedActivity()).setup().get();
        assertEquals(Collections.singletonList("گوشی هوشمند Nova 5"), StartApp.rowTitles(favorites.findViewById(R.id.cardList)));
        ListView favoritesDrawer = favorites.findViewById(R.id.drawer_list);
        // The favourites screen checks its own row, and tapping that row again starts nothing.
        assertEquals(3, favoritesDrawer.getCheckedItemPosition());
        clickDrawerRow(favoritesDrawer, "علاقه مندی‌ها");
        assertNull(shadowOf(app()).getNextStartedActivity());
        clickDrawerRow(favoritesDrawer, "خانه");
        // Home is reached with FLAG_ACTIVITY_CLEAR_TOP, which returns to the existing home screen.
        assertOpened(new Intent(favorites, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    @Test
    public void menuPagesReachTheDrawerWhenTheOptionsArrive() throws Exception {
        // A HomeActivity built without the splash has no shop options yet, so the page rows are
        // missing.
        ListView drawer = Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.drawer_list);
        assertFalse(drawerRows(drawer).contains("درباره ما"));
        // Once the splash has fetched the options, the drawer that was already built gains the
        // page rows; rows 4 to 7 hold the separator, the two pages and the login row.
        Robolectric.buildActivity(SplashActivity.class).setup();
        StartApp.nextStartedActivity();
        assertEquals(Arrays.asList("", "درباره ما", "قوانین و مقررات", "ورود / ثبت نام"), drawerRows(drawer).subList(4, 8));
    }

    @Test
    public void loggedInDrawerOpensProfileAndNotificationsAndLogsOut() throws Exception {
        // The notifications plugin adds the messages row, and logIn(1) adds the profile row and
        // turns the last row into logout.
        StartApp.startWithPlugins("has_notifications_log");
        StartTest.logIn(1);
        HomeActivity home = startHome().get();
        ListView drawer = home.findViewById(R.id.drawer_list);
        assertEquals(Arrays.asList("خانه", "دسته بندی‌ها", "علاقه مندی‌ها", "سفارش‌های من", "ویرایش حساب کاربری", "پیام‌ها", "",
                "درباره ما", "قوانین و مقررات", "خروج"), drawerRows(drawer));

        clickDrawerRow(drawer, "ویرایش حساب کاربری");
        assertOpened(EditProfileActivity.class);
        clickDrawerRow(drawer, "پیام‌ها");
        Intent notificationsIntent = StartApp.nextStartedActivity();
        assertEquals(new Intent(home, NotificationsActivity.class).toUri(0), notificationsIntent.toUri(0));
        AppCompatActivity notifications = Robolectric.buildActivity(NotificationsActivity.class, notificationsIntent).setup().get();
        Fragment list = notifications.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The notifications list fragment receives the user id as its userid argument.
        assertEquals(1, list.getArguments().getInt("userid"));

        clickDrawerRow(drawer, "سفارش‌های من");
        OrdersHistoryActivity orders = Robolectric.buildActivity(OrdersHistoryActivity.class, StartApp.nextStartedActivity()).setup().get();
        // With the logged-in drawer, the orders row sits at checked position 4.
        assertEquals(4, ((ListView) orders.findViewById(R.id.drawer_list)).getCheckedItemPosition());

        // Logging out clears the user id to 0, the stored customer JSON and the customer, and
        // shows a toast. The profile row goes away, the messages row stays because it comes from
        // the plugin, and the login row returns.
        clickDrawerRow(drawer, "خروج");
        assertEquals(0, app().getUserSession().getUserId());
        assertNull(app().getUserSession().getCustomerJson());
        assertNull(app().getCustomer());
        assertEquals("از حساب کاربری خود خارج شدید", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("خانه", "دسته بندی‌ها", "علاقه مندی‌ها", "سفارش‌های من", "پیام‌ها", "",
                "درباره ما", "قوانین و مقررات", "ورود / ثبت نام"), drawerRows(drawer));
    }

    @Test
    public void cartIconShowsTheUnitsInTheCartAndOpensIt() throws Exception {
        // Lines of 2 and 1 give three units, which selects the icon marked 3.
        fillCart(2, 1);
        HomeActivity home = startHome().get();
        assertEquals(R.drawable.ic_shopping_cart_white_3_24dp, cartIcon(home));
        menuView(home, R.id.shopping_cart).performClick();
        assertOpened(CartActivity.class);
    }

    @Test
    public void scannedSkuOpensItsProductOrSaysThereIsNone() throws Exception {
        StartApp.startWithPlugins("has_barcode_scanner_plugin");
        // A ResolveInfo for the SCAN intent lets the app find a scanner, and with the plugin on,
        // the scanner menu item is visible.
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "CaptureActivity";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
        HomeActivity home = startHome().get();
        assertTrue(shadowOf(home).getOptionsMenu().findItem(R.id.barcode_scanner).isVisible());

        scan(home, "NV5-128");
        // A known SKU opens its product with only the id, the title and image extras null.
        assertOpened(ProductActivity.newIntent(home, 105, null, null));
        scan(home, "XX-000");
        // An unknown code is looked up on the server before the toast appears, so the test waits
        // for it.
        StartApp.waitFor(() -> "محصولی یافت نشد.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void firstStartWalksThroughSearchCartAndScannerOnce() throws Exception {
        StartApp.startWithPlugins("has_barcode_scanner_plugin");
        HomeActivity home = startHome().get();
        // With the scanner on, three hints come in order: search, cart and scanner. Only the last
        // one's button text differs, and then no hint remains.
        assertTrue(dismissHint(home).startsWith("از اینجا در محصولات فروشگاه جستجو کنید | ادامه"));
        assertTrue(dismissHint(home).endsWith("دکمه تکمیل سفارش را در سبد خرید لمس کنید | ادامه"));
        assertTrue(dismissHint(home).endsWith("و اطلاعات آن را در اپلیکیشن ببینید | باشه"));
        assertNull(dismissHint(home));

        // A second home screen shows no hint, so the walkthrough runs once.
        assertNull(dismissHint(Robolectric.buildActivity(HomeActivity.class).setup().get()));
    }

    @Test
    public void withoutTheScannerTheWalkthroughEndsAtTheCart() throws Exception {
        HomeActivity home = startHome().get();
        assertFalse(shadowOf(home).getOptionsMenu().findItem(R.id.barcode_scanner).isVisible());
        dismissHint(home);
        // Without the scanner, the cart hint is the last and carries the final button text.
        assertTrue(dismissHint(home).endsWith("دکمه تکمیل سفارش را در سبد خرید لمس کنید | باشه"));
        assertNull(dismissHint(home));
    }

    @Test
    public void pinnedMessageShowsAndAClosedStoreTakesNoCheckout() throws Exception {
        StartApp.startWithPlugins("has_store_open_schedule_plugin");
        ActivityController<HomeActivity> controller = startHome();
        HomeActivity home = controller.get();
        TextView pinned = home.findViewById(R.id.pinnedMessageTextView);
        TextView closed = home.findViewById(R.id.storeClosedMessageTextView);
        assertEquals(View.VISIBLE, pinned.getVisibility());
        assertEquals("ارسال رایگان برای خریدهای بالای ۲ میلیون تومان", pinned.getText().toString());
        // Colours are compared as ARGB ints, with the alpha FF added to six-digit values.
        assertEquals(0xFFFFF3CD, ((ColorDrawable) pinned.getBackground()).getColor());
        assertEquals(0xFF856404, pinned.getCurrentTextColor());
        assertEquals(View.GONE, closed.getVisibility());

        // An enabled schedule with no times closes the store, and pausing and resuming makes the
        // home screen check again.
        app().getShopOptions().getScheduleTime().setStatus("enable");
        app().getShopOptions().getScheduleTime().getTimes().clear();
        controller.pause().resume();
        assertEquals(View.VISIBLE, closed.getVisibility());
        assertEquals("فروشگاه در این ساعت سفارش نمی‌پذیرد", closed.getText().toString());

        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        assertEquals(View.VISIBLE, cart.findViewById(R.id.storeClosedMessageTextView).getVisibility());
        // While the store is closed, checkout starts nothing; once the schedule is disabled, the
        // same tap starts a screen.
        cart.findViewById(R.id.btnDone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app()).getNextStartedActivity());
        app().getShopOptions().getScheduleTime().setStatus("disable");
        cart.findViewById(R.id.btnDone).performClick();
        assertNotNull(StartApp.nextStartedActivity());
    }

    @Test
    public void unavailableStoreTurnsEveryResumeToTheUnavailableScreen() throws Exception {
        ActivityController<HomeActivity> home = startHome();
        ActivityController<ShopActivity> shop = Robolectric.buildActivity(ShopActivity.class,
                ShopActivity.newIntent(app(), 0, "محصولات", null, null, "recent", "desc")).setup();
        // What the app's expiry answer "true" sets.
        app().mAppIsAvailable = false;
        for (ActivityController<? extends Activity> screen : Arrays.asList(home, shop)) {
            screen.pause().resume();
            assertOpened(new Intent(app(), StoreUnAvailableActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
            assertTrue(screen.get().isFinishing());
        }
    }

    @Test
    public void olderHomeScreenListsNewestAndBestSellersAndOpensTheCategories() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)).setup().get();
        StartApp.waitFor(() -> main.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(Arrays.asList("کتاب بوف کور", "گوشی هوشمند Nova 5 Pro", "گوشی هوشمند Nova 5", "مانتو زنانه تابستانی",
                "هدفون بی‌سیم Sound Pro", "پیراهن مردانه رسمی", "پاوربانک ۱۰۰۰۰ میلی‌آمپر", "تی‌شرت مردانه نخی",
                "شال زنانه ابریشمی", "کتاب شازده کوچولو"), StartApp.rowTitles(main.findViewById(R.id.newestProductsRecyclerView)));
        assertEquals(Arrays.asList("کتاب شازده کوچولو", "هدفون بی‌سیم Sound Pro", "تی‌شرت مردانه نخی", "پاوربانک ۱۰۰۰۰ میلی‌آمپر",
                "مانتو زنانه تابستانی", "کتاب بوف کور", "گوشی هوشمند Nova 5", "پیراهن مردانه رسمی", "شال زنانه ابریشمی",
                "گوشی هوشمند Nova 5 Pro"), StartApp.rowTitles(main.findViewById(R.id.bestSalesProductsRecyclerView)));

        main.findViewById(R.id.viewCategoriesListBtn).performClick();
        assertOpened(Categories2Activity.newIntent(main, 0, null, "دسته بندی‌ها"));
        ((SearchView) menuView(main, R.id.search)).setQuery("کتاب", true);
        assertEquals(Intent.ACTION_SEARCH, StartApp.nextStartedActivity().getAction());
    }

    @Test
    public void cartIconCountsUnitsInRanges() throws Exception {
        ActivityController<HomeActivity> home = startHome();
        // Pairs of unit counts and expected icons. 0 gives the plain icon, 5 the icon marked 5, 6
        // and 10 the 5-plus icon, and 11 the 10-plus icon, so each range edge is tested.
        int[][] countsAndIcons = {{0, R.drawable.ic_shopping_cart_white_24dp}, {5, R.drawable.ic_shopping_cart_white_5_24dp},
                {6, R.drawable.ic_shopping_cart_white_5_plus_24dp}, {10, R.drawable.ic_shopping_cart_white_5_plus_24dp},
                {11, R.drawable.ic_shopping_cart_white_10_plus_24dp}};
        for (int[] countAndIcon : countsAndIcons) {
            // Each count is split into two lines, for example 11 into 5 and 6, so the icon sums
            // quantities rather than counting lines.
            fillCart(countAndIcon[0] / 2, countAndIcon[0] - countAndIcon[0] / 2);
            // Pausing and resuming redraws the icon for the new cart.
            home.pause().resume();
            assertEquals("units: " + countAndIcon[0], countAndIcon[1], cartIcon(home.get()));
        }
    }

    @Test
    public void storeIsOpenOnlyInTodaysHoursWhenTheScheduleIsOn() throws Exception {
        // Fresh options ensure no schedule from the server affects the checks.
        app().setShopOptions(new ShopOptionsV2());
        int today = tehranDay();
        // The first range starts and ends at 00:00 and so covers nothing. Only the second range,
        // up to 23:59, can make the store open.
        String allDay = "{'day': " + today + ", 'hours': [{'start': '00:00', 'end': '00:00'}, {'start': '00:00', 'end': '23:59'}]}";
        app().getShopOptions().setScheduleTime(schedule("{'status': 'enable', 'schedule_time': []}"));
        // Without the schedule plugin, even an enabled empty schedule leaves the store open.
        assertTrue("without the plugin", app().storeIsOpen());

        StartApp.startWithPlugins("has_store_open_schedule_plugin");
        assertFalse("no hours today", app().storeIsOpen());
        app().getShopOptions().setScheduleTime(schedule("{'status': 'disable', 'schedule_time': []}"));
        assertTrue("schedule off", app().storeIsOpen());
        // A capitalised status with no schedule_time list leaves the store open.
        app().getShopOptions().setScheduleTime(schedule("{'status': 'Enable'}"));
        assertTrue("no days", app().storeIsOpen());
        app().getShopOptions().setScheduleTime(schedule("{'status': 'enable', 'schedule_time': [{'day': " + today + "}]}"));
        assertFalse("today without hours", app().storeIsOpen());
        // Tomorrow is (today + 1) % 7, so Saturday's 6 wraps to Sunday's 0. Tomorrow is open all
        // day while today's only range is empty, so the store is closed now.
        app().getShopOptions().setScheduleTime(schedule("{'status': 'enable', 'schedule_time': [{'day': " + (today + 1) % 7
                + ", 'hours': [{'start': '00:00', 'end': '23:59'}]}, {'day': " + today + ", 'hours': [{'start': '00:00', 'end': '00:00'}]}]}"));
        assertFalse("outside today's hours", app().storeIsOpen());
        app().getShopOptions().setScheduleTime(schedule("{'status': 'enable', 'schedule_time': [" + allDay + "]}"));
        assertTrue("in today's second range", app().storeIsOpen());
    }

    @Test
    public void storeHoursAreTehransWhateverTheDeviceZone() throws Exception {
        StartApp.startWithPlugins("has_store_open_schedule_plugin");
        app().setShopOptions(new ShopOptionsV2());
        // The device zone is saved and restored in finally, so later tests run in the zone they
        // started with.
        TimeZone deviceZone = TimeZone.getDefault();
        try {
            // Whatever the time, Tehran's date differs from the date in one of these two zones.
            for (String zone : new String[]{"Pacific/Kiritimati", "Pacific/Pago_Pago"}) {
                TimeZone.setDefault(TimeZone.getTimeZone(zone));
                app().getShopOptions().setScheduleTime(schedule("{'status': 'enable', 'schedule_time': [{'day': " + tehranDay()
                        + ", 'hours': [{'start': '00:00', 'end': '23:59'}]}]}"));
                assertTrue(zone, app().storeIsOpen());
            }
        } finally {
            TimeZone.setDefault(deviceZone);
        }
    }
}
