/*
 * Robolectric tests that drive the app's catalogue screens against a local store server: category
 * browsing, paged and sorted product lists, the product page, favourites, sharing, specifications,
 * the image gallery, reviews, variation choice, adding to the cart, and retrying after failed
 * loads. Each test gets a fresh server from startStore and ends it in stopStore. Tests that need
 * other data stop that server and start another with its JSON edited by a Consumer<ObjectNode>.
 * Screens are built from the intent the previous screen started, rows are read by binding adapters
 * directly, and StartApp.waitFor blocks until an asynchronous load shows its result in the views.
 */
package com.syvetor.store.wooangoshtarkade;

import static com.syvetor.store.wooangoshtarkade.CheckoutTest.text;
import static com.syvetor.store.wooangoshtarkade.HomeNavigationTest.cartIcon;
import static com.syvetor.store.wooangoshtarkade.StartTest.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.syvetor.store.wooangoshtarkade.activity.CartActivity;
import com.syvetor.store.wooangoshtarkade.activity.Categories2Activity;
import com.syvetor.store.wooangoshtarkade.activity.CategoriesActivity;
import com.syvetor.store.wooangoshtarkade.activity.CategoriesStickyActivity;
import com.syvetor.store.wooangoshtarkade.activity.FavoriteProductsActivity;
import com.syvetor.store.wooangoshtarkade.activity.ProductActivity;
import com.syvetor.store.wooangoshtarkade.activity.ProductImagesGalleryActivity;
import com.syvetor.store.wooangoshtarkade.activity.ProductReviewsActivity;
import com.syvetor.store.wooangoshtarkade.activity.ProductSpecificationsActivity;
import com.syvetor.store.wooangoshtarkade.activity.SelectVariationActivity;
import com.syvetor.store.wooangoshtarkade.activity.ShopActivity;
import com.syvetor.store.wooangoshtarkade.adapter.ProductImagesViewPagerAdapter;
import com.syvetor.store.wooangoshtarkade.model.AddToCartProductAttributeOption;
import com.syvetor.store.wooangoshtarkade.model.CartLineItem;
import com.syvetor.store.wooangoshtarkade.model.Customer;
import com.syvetor.store.wooangoshtarkade.model.Product;
import com.syvetor.store.wooangoshtarkade.model.ProductVariation;
import com.syvetor.store.wooangoshtarkade.model.ShopOptionsV2;
import com.syvetor.store.wooangoshtarkade.model.ShoppingCart;
import com.syvetor.store.wooangoshtarkade.widgets.PinnedSectionListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import storestub.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    /**
     * The server now answering the app; every test that restarts the store must assign the new one
     * here, or stopStore would end an already stopped server and leave the new one running.
     */
    StoreServer mServer;

    @Before
    public void startStore() throws Exception {
        // Starts the store with its data unedited, so each test begins from the same products,
        // categories and reviews.
        mServer = StartApp.startStore();
    }

    @After
    public void stopStore() throws ReflectiveOperationException {
        // Ends whichever server mServer holds last, which is why restarts in the tests reassign
        // the field.
        StartApp.endTest(mServer);
    }

    /** Opens a product page as a product card does and waits for the product to load. */
    static ProductActivity openProduct(int id) throws InterruptedException {
        // Passes an empty name and a null image, so nothing of the product shows before the store
        // answers; setup() takes the activity through create, start and resume.
        ProductActivity product = Robolectric.buildActivity(ProductActivity.class,
                ProductActivity.newIntent(app(), id, "", null)).setup().get();
        // The product page hides this bar once its product request has ended, so callers can read
        // the loaded views right after this returns.
        StartApp.waitFor(() -> product.findViewById(R.id.loading_data_progress_bar).getVisibility() == View.GONE);
        return product;
    }

    /** Binds row i of a list and returns its view. */
    static View row(RecyclerView list, int i) {
        // Bypasses layout: a new holder of row i's view type is created and bound off screen, so
        // rows past the visible area can be read too.
        RecyclerView.Adapter adapter = list.getAdapter();
        // The holder is never attached to the list, so binding here changes nothing that the list
        // itself shows.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
        adapter.bindViewHolder(holder, i);
        return holder.itemView;
    }

    /** Binds each row of a list and returns the text of its view titleId. */
    static List<String> titles(RecyclerView list, int titleId) {
        List<String> titles = new ArrayList<>();
        // Binds every row the adapter reports, so the result has exactly getItemCount entries, in
        // adapter order.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(CheckoutTest.text(row(list, i), titleId));
        }
        return titles;
    }

    /**
     * Product cards keep their title in product_title, whichever list they sit in.
     */
    static List<String> cardTitles(RecyclerView list) {
        return titles(list, R.id.product_title);
    }

    /** Starts the app again, now that the store answers, and waits for it to load the categories. */
    static void restartWithCategories() throws InterruptedException {
        // The first start had no categories to show, so the app is started again to fetch them
        // from the now running store.
        StartApp.startWithPlugins();
        // Seven is the whole tree the tests assert: three top categories, two under clothing and
        // two under digital goods.
        StartApp.waitFor(() -> app().getCategories().size() == 7);
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // A click that starts the wrong screen fails here with both class names shown, rather than
        // later with a cast or a missing view.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * The four clothing products newest first; the shop grid, the category page and the card grid
     * must all show this order.
     */
    static final List<String> CLOTHING_NEWEST = List.of("مانتو زنانه تابستانی", "پیراهن مردانه رسمی", "تی‌شرت مردانه نخی", "شال زنانه ابریشمی");

    @Test
    public void categoriesOpenTheLevelBelowOrTheProductsOfALeaf() throws Exception {
        // Category 0 is the root, so the screen lists the top-level categories.
        restartWithCategories();
        Categories2Activity top = start(Categories2Activity.class, Categories2Activity.newIntent(app(), 0, null, "دسته بندی‌ها"));
        RecyclerView subCategories = top.findViewById(R.id.subCategoriesRecyclerView);
        assertEquals(List.of("پوشاک", "کالای دیجیتال", "کتاب"), titles(subCategories, R.id.title));
        // Clothing has children, so its row opens another Categories2Activity rather than a
        // product list.
        CheckoutTest.row(subCategories, 0).findViewById(R.id.categoryBtn).performClick();

        Categories2Activity clothing = start(Categories2Activity.class, shadowOf(top).getNextStartedActivity());
        assertEquals("پوشاک", text(clothing, R.id.titleTextView));
        // The sub-categories come from the app's cached tree, but both product rows need a store
        // request, so the test waits for the progress bar.
        StartApp.waitFor(() -> clothing.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(CLOTHING_NEWEST, cardTitles(clothing.findViewById(R.id.newestProductsRecyclerView)));
        assertEquals(List.of("تی‌شرت مردانه نخی", "مانتو زنانه تابستانی", "پیراهن مردانه رسمی", "شال زنانه ابریشمی"),
                cardTitles(clothing.findViewById(R.id.topSalesProductsRecyclerView)));
        RecyclerView clothes = clothing.findViewById(R.id.subCategoriesRecyclerView);
        assertEquals(List.of("لباس مردانه", "لباس زنانه"), titles(clothes, R.id.title));
        // Row 1 is women's clothing, a leaf, so the tap opens a ShopActivity with its products.
        CheckoutTest.row(clothes, 1).findViewById(R.id.categoryBtn).performClick();

        ShopActivity women = start(ShopActivity.class, shadowOf(clothing).getNextStartedActivity());
        assertEquals("لباس زنانه", text(women, R.id.titleTextView));
        RecyclerView grid = women.findViewById(R.id.cardList);
        // The women's category holds two products; waiting for that count means the first page has
        // arrived.
        StartApp.waitFor(() -> grid.getAdapter().getItemCount() == 2);
        assertEquals(List.of("مانتو زنانه تابستانی", "شال زنانه ابریشمی"), cardTitles(grid));
    }

    @Test
    public void stickyCategoriesPinTopCategoriesOverTheirChildren() throws Exception {
        restartWithCategories();
        // No intent extras: this screen lists the whole tree from the categories the app already
        // holds.
        CategoriesStickyActivity screen = Robolectric.buildActivity(CategoriesStickyActivity.class).setup().get();
        PinnedSectionListView list = screen.findViewById(R.id.categoriesListView);
        CategoriesStickyActivity.CategoriesListViewAdapter adapter = (CategoriesStickyActivity.CategoriesListViewAdapter) list.getAdapter();
        List<String> rows = new ArrayList<>();
        List<Boolean> pinned = new ArrayList<>();
        // A null convertView makes the adapter inflate a new view for each row, so every row is
        // read independently.
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(CheckoutTest.text(adapter.getView(i, null, list), R.id.title));
            pinned.add(adapter.isItemViewTypePinned(adapter.getItemViewType(i)));
        }
        assertEquals(List.of("پوشاک", "لباس مردانه", "لباس زنانه", "کالای دیجیتال", "موبایل", "لوازم جانبی"), rows);
        // Only top-level categories are pinned; their children scroll under the pinned header.
        assertEquals(List.of(true, false, false, true, false, false), pinned);

        // Row 4 is mobiles, a leaf, so tapping its container opens the product list and passes the
        // category name as an extra.
        adapter.getView(4, null, list).findViewById(R.id.container).performClick();
        Intent mobile = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShopActivity.class.getName(), mobile.getComponent().getClassName());
        assertEquals("موبایل", mobile.getStringExtra(Categories2Activity.EXTRA_CATEGORY_NAME));
    }

    @Test
    public void categoryCardGridShowsSubCategoriesAndBothProductRows() throws Exception {
        restartWithCategories();
        // Category 24 is digital goods; the card grid shows its sub-categories and the newest and
        // top-selling products.
        CategoriesActivity digital = Robolectric.buildActivity(CategoriesActivity.class,
                CategoriesActivity.newIntent(app(), 24, "digital", "کالای دیجیتال")).setup().get();
        // Sub-category cards show their name under lbl1 and are filled from the cached tree
        // without waiting.
        assertEquals(List.of("موبایل", "لوازم جانبی"), titles(digital.findViewById(R.id.categories_recycler_view), R.id.lbl1));
        StartApp.waitFor(() -> digital.findViewById(R.id.loading_data_progress_bar).getVisibility() == View.GONE);
        assertEquals(List.of("گوشی هوشمند Nova 5 Pro", "گوشی هوشمند Nova 5", "هدفون بی‌سیم Sound Pro", "پاوربانک ۱۰۰۰۰ میلی‌آمپر"),
                cardTitles(digital.findViewById(R.id.newest_products_recycler_view)));
        assertEquals(List.of("هدفون بی‌سیم Sound Pro", "پاوربانک ۱۰۰۰۰ میلی‌آمپر", "گوشی هوشمند Nova 5", "گوشی هوشمند Nova 5 Pro"),
                cardTitles(digital.findViewById(R.id.top_sales_products_recycler_view)));
    }

    @Test
    public void productListPagesOnScrollSortsAndOpensAProduct() throws Exception {
        // A store whose products stand there three times (under new ids), so that a category
        // holds more than one page (10) of them.
        mServer.stop();
        // Iterates a deep copy so the products added in the loop are not visited again. Each
        // product gets copies at id+1000 and id+2000, so 101 also stands as 1101 and 2101, and the
        // four clothing products become twelve.
        mServer = StartApp.startStore(data -> {
            ArrayNode products = (ArrayNode) data.get("products");
            for (JsonNode product : products.deepCopy()) {
                for (int copy = 1; copy <= 2; copy++) {
                    products.add(((ObjectNode) product.deepCopy()).put("id", product.get("id").asInt() + 1000 * copy));
                }
            }
        });

        // Category 21 is clothing, sorted by date descending.
        ShopActivity shop = start(ShopActivity.class, ShopActivity.newIntent(app(), 21, "پوشاک", "clothing", null, "recent", "desc"));
        RecyclerView grid = shop.findViewById(R.id.cardList);
        // Ten cards leave the grid near its end at once, so the scroll listener asks for page 2,
        // then page 3, which adds nothing; sorting waits for the loads to end.
        StartApp.waitFor(() -> grid.getAdapter().getItemCount() == 12
                && shop.findViewById(R.id.loading_progress_bar_container).getVisibility() == View.GONE);
        // Card 11 is the last of page 2, which holds the oldest clothing title.
        assertEquals(CLOTHING_NEWEST.get(3), cardTitles(grid).get(11));

        // The sort button opens a single-choice dialog, which ShadowDialog reports as its latest.
        shop.findViewById(R.id.sortByBtn).performClick();
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 3 of the dialog is the cheapest-first order, whose label the sort text must then
        // show.
        sort.getListView().performItemClick(null, 3, 3);
        assertEquals("ارزان ترین", text(shop, R.id.sortByText));
        // Re-sorting reloads from page 1, so at least one full page of ten must arrive.
        StartApp.waitFor(() -> grid.getAdapter().getItemCount() >= 10);
        // The three copies of the cheapest product come first, then the next cheapest.
        assertEquals(List.of("تی‌شرت مردانه نخی", "تی‌شرت مردانه نخی", "تی‌شرت مردانه نخی", "شال زنانه ابریشمی"), cardTitles(grid).subList(0, 4));

        CheckoutTest.row(grid, 0).findViewById(R.id.card_view).performClick();
        Intent product = shadowOf(shop).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        // The first card is the original product 101 rather than one of its copies, and its id is
        // passed as the product extra.
        assertEquals(101, product.getIntExtra(ProductActivity.EXTRA_PRODUCT_ID, 0));
    }

    @Test
    public void productPageShowsTheProductWithItsTabsRatingAndRelatedProducts() throws Exception {
        // The has_custom_tabs plugin makes the page show the product's custom tabs; without it the
        // container stays hidden.
        StartApp.startWithPlugins("has_custom_tabs");
        ProductActivity page = openProduct(105);
        assertEquals("گوشی هوشمند Nova 5", text(page, R.id.product_title));
        // The price is shown with thousands separators followed by the currency name.
        assertEquals("12,500,000 تومان", text(page, R.id.product_price));
        // The product is not on sale, so no crossed-out regular price shows.
        assertEquals(View.GONE, page.findViewById(R.id.product_regular_price).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.buyBtn).getVisibility());
        // Two images in the pager, and the dot indicator shows for them.
        assertEquals(2, ((ViewPager) page.findViewById(R.id.images_pager)).getAdapter().getCount());
        assertEquals(View.VISIBLE, page.findViewById(R.id.vDots).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.productInfoContainer).getVisibility());
        WebView description = page.findViewById(R.id.productInfoWebView);
        // The description goes into the WebView as HTML through loadDataWithBaseURL; the check
        // looks for the product's paragraph inside the page built around it.
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("<p>نمایشگر ۶.۵ اینچ، باتری ۵۰۰۰ میلی‌آمپر ساعت.</p>"));
        LinearLayout tabs = page.findViewById(R.id.custom_tabs_container);
        // Two tabs, and the second is the warranty tab with its content.
        assertEquals(2, tabs.getChildCount());
        assertEquals("گارانتی", CheckoutTest.text(tabs.getChildAt(1), R.id.title));
        assertEquals("۱۸ ماه گارانتی شرکتی", CheckoutTest.text(tabs.getChildAt(1), R.id.content).trim());
        // One rating of 3 gives an average shown with one decimal and a count of one vote.
        assertEquals("3.0", text(page, R.id.ratingText));
        assertEquals("از مجموع 1 رای", text(page, R.id.totalRatingsCount));
        RecyclerView related = page.findViewById(R.id.related_products_recycler_view);
        // Related products arrive in a separate request after the page loads, so the test waits
        // for them.
        StartApp.waitFor(() -> related.getAdapter().getItemCount() > 0);
        assertEquals(List.of("گوشی هوشمند Nova 5 Pro", "هدفون بی‌سیم Sound Pro", "پاوربانک ۱۰۰۰۰ میلی‌آمپر"), cardTitles(related));
    }

    @Test
    public void favouriteToggleSurvivesARestartAndListsInFavourites() throws Exception {
        // Marks product 109 as a favourite from a page that is dropped right away.
        openProduct(109).findViewById(R.id.btnFavorite).performClick();
        ImageButton heart = openProduct(110).findViewById(R.id.btnFavorite);
        heart.performClick();
        // The icon switches to the red heart as soon as the tap is handled, without waiting for
        // any request.
        assertEquals(R.drawable.ic_favorite_red_24dp, shadowOf(heart.getDrawable()).getCreatedFromResId());

        // A restart drops the app's in-memory state, so two favourites coming back means they were
        // stored on the device.
        StartApp.startWithPlugins();
        StartApp.waitFor(() -> app().getFavoriteProducts().size() == 2);
        FavoriteProductsActivity favourites = Robolectric.buildActivity(FavoriteProductsActivity.class).setup().get();
        assertEquals(List.of("کتاب شازده کوچولو", "کتاب بوف کور"), cardTitles(favourites.findViewById(R.id.cardList)));

        // A second tap on 110 removes it and brings back the grey outline.
        heart = openProduct(110).findViewById(R.id.btnFavorite);
        heart.performClick();
        assertEquals(R.drawable.ic_favorite_border_gray_24dp, shadowOf(heart.getDrawable()).getCreatedFromResId());
        // After one more restart only 109 is left.
        StartApp.startWithPlugins();
        StartApp.waitFor(() -> app().productIsInFavorites(109));
        assertFalse(app().productIsInFavorites(110));
    }

    @Test
    public void shareSendsTheAppNameAndThePermalink() throws Exception {
        ProductActivity page = openProduct(109);
        // The share button starts a plain-text ACTION_SEND intent directly.
        page.findViewById(R.id.btnShare).performClick();
        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The text is the app name, a blank line, then the store's permalink for product 109.
        assertEquals("فروشگاه\n\nhttp://localhost/?p=109", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Opens the specifications of a product page: the row of each attribute, "name | options". */
    static List<String> specifications(ProductActivity page) {
        // More-info opens the specifications screen, which is built from the intent the page
        // started.
        page.findViewById(R.id.btnMoreInfo).performClick();
        ProductSpecificationsActivity specifications = start(ProductSpecificationsActivity.class, shadowOf(page).getNextStartedActivity());
        // The specifications screen repeats the product title as its heading.
        assertEquals(text(page, R.id.product_title), text(specifications, R.id.pageTitle));
        TableLayout table = specifications.findViewById(R.id.specifications_table);
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            // Each table row holds the attribute name and its options in its first two cells,
            // joined here with " | ".
            cells.add(((TextView) row.getChildAt(0)).getText() + " | " + ((TextView) row.getChildAt(1)).getText());
        }
        return cells;
    }

    @Test
    public void specificationsListTheVisibleAttributesWithTheirOptions() throws Exception {
        // Options are joined with the Persian comma, and each visible attribute gives one row.
        assertEquals(List.of("حافظه داخلی | ۱۲۸ گیگابایت", "رنگ | مشکی، آبی"), specifications(openProduct(105)));

        // A name with a "%" that starts no escape is not encoded: it stands as it is, on the page of
        // a variable product and in its specifications.
        mServer.stop();
        // Renames the T-shirt's second attribute, in the product and in each variation, to a name
        // whose percent sign is followed by no hex digits.
        mServer = StartApp.startStore(data -> {
            JsonNode tShirt = data.get("products").get(0);
            ((ObjectNode) tShirt.get("attributes").get(1)).put("name", "سایز 100%");
            for (JsonNode variation : tShirt.get("variations")) {
                ((ObjectNode) variation.get("attributes").get(1)).put("name", "سایز 100%");
            }
        });
        // The name stays as written with its percent sign, and the page still loads.
        assertEquals(List.of("رنگ | قرمز، مشکی", "سایز 100% | M، L"), specifications(openProduct(101)));
    }

    @Test
    public void tappingAnImageOpensTheGalleryAtThatImage() throws Exception {
        ProductActivity page = openProduct(105);
        ViewPager pager = page.findViewById(R.id.images_pager);
        ((View) pager.getAdapter().instantiateItem(pager, 1)).performClick();
        ProductImagesGalleryActivity gallery = start(ProductImagesGalleryActivity.class, shadowOf(page).getNextStartedActivity());
        ViewPager images = gallery.findViewById(R.id.viewPager);
        assertEquals(2, images.getAdapter().getCount());
        // The gallery opens on the image that was tapped, not on the first one.
        assertEquals(1, images.getCurrentItem());
        assertEquals("گوشی هوشمند Nova 5", text(gallery, R.id.titleTextView));
        ProductImagesViewPagerAdapter adapter = (ProductImagesViewPagerAdapter) images.getAdapter();
        // Each gallery page is a fragment that gets its image URL in the IMAGE_SRC argument.
        assertEquals("http://localhost/img/p105-2.png", adapter.getItem(1).getArguments().getString("IMAGE_SRC"));
    }

    @Test
    public void productPageShowsSaleStockAndRatingStates() throws Exception {
        // T-shirt 101 is on sale, so its regular price shows; custom tabs stay hidden because this
        // test did not start the app with their plugin.
        ProductActivity tShirt = openProduct(101);
        assertEquals(View.VISIBLE, tShirt.findViewById(R.id.product_regular_price).getVisibility());
        assertEquals(View.GONE, tShirt.findViewById(R.id.custom_tabs_container).getVisibility());
        // Two ratings give the count of two votes.
        assertEquals("از مجموع 2 رای", text(tShirt, R.id.totalRatingsCount));

        ProductActivity shawl = openProduct(104);
        // The out-of-stock shawl shows the out-of-stock label in place of its price and hides the
        // buy button.
        assertEquals(View.VISIBLE, shawl.findViewById(R.id.product_out_of_stock).getVisibility());
        assertEquals(View.GONE, shawl.findViewById(R.id.product_price).getVisibility());
        assertEquals(View.GONE, shawl.findViewById(R.id.buyBtnContainer).getVisibility());
        assertEquals(View.INVISIBLE, shawl.findViewById(R.id.vDots).getVisibility());
        // With no ratings the average is hidden and the count line says that nobody has rated yet.
        assertEquals(View.GONE, shawl.findViewById(R.id.ratingText).getVisibility());
        assertEquals("هنوز امتیازی ثبت نشده است", text(shawl, R.id.totalRatingsCount));
    }

    @Test
    public void aProductThatFailedToLoadLoadsOnRetry() throws Exception {
        // The server is stopped before the page opens, so its first product request fails.
        mServer.stop();
        // This intent carries a name and an image URL, so the pager shows that one image before
        // the product loads.
        ProductActivity page = Robolectric.buildActivity(ProductActivity.class,
                ProductActivity.newIntent(app(), 102, "پیراهن مردانه رسمی", "http://localhost/img/p102.png")).setup().get();
        assertEquals(1, ((ViewPager) page.findViewById(R.id.images_pager)).getAdapter().getCount());
        // The store answers again, without the product: an error, with the same retry.
        retryWithAnErrorThenTheStore(page, data -> ((ArrayNode) data.get("products")).remove(1));
        StartApp.waitFor(() -> page.findViewById(R.id.loading_data_progress_bar).getVisibility() == View.GONE);
        // After the retry that succeeds, both the sale price and the regular price show.
        assertEquals("450,000 تومان", text(page, R.id.product_price));
        assertEquals("520,000 تومان", text(page, R.id.product_regular_price));
    }

    /** Opens the reviews of a product from its page and waits for them to load. */
    static ProductReviewsActivity openReviews(int productId, int count) throws InterruptedException {
        // Reviews are opened from the product page, as a user would, rather than built from an
        // intent of their own.
        ProductActivity page = openProduct(productId);
        page.findViewById(R.id.btnReviews).performClick();
        ProductReviewsActivity reviews = start(ProductReviewsActivity.class, shadowOf(page).getNextStartedActivity());
        RecyclerView list = reviews.findViewById(R.id.reviews_recycler_view);
        // count is how many reviews the list must hold once loaded; a wrong count keeps waitFor
        // waiting.
        StartApp.waitFor(() -> list.getAdapter().getItemCount() == count);
        return reviews;
    }

    @Test
    public void reviewsListNewestFirstAndAPostedReviewGoesOnTop() throws Exception {
        ProductReviewsActivity reviews = openReviews(101, 2);
        RecyclerView list = reviews.findViewById(R.id.reviews_recycler_view);
        // The newer review is listed first.
        assertEquals(List.of("علی رضایی", "مریم"), titles(list, R.id.reviewer_name));

        reviews.findViewById(R.id.addComment).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.author)).setText("رضا");
        ((EditText) dialog.findViewById(R.id.email)).setText("reza@example.com");
        ((EditText) dialog.findViewById(R.id.commentText)).setText("رنگ ثابت است");
        dialog.findViewById(R.id.addComment).performClick();
        // The posted review is added to the list that is open, raising it from two to three.
        StartApp.waitFor(() -> list.getAdapter().getItemCount() == 3);
        // The dialog closes only after the store accepts the review.
        assertFalse(dialog.isShowing());
        assertEquals("رنگ ثابت است", CheckoutTest.text(row(list, 0), R.id.review));
        assertEquals("رضا", CheckoutTest.text(row(list, 0), R.id.reviewer_name));

        // The stand-in kept it: the page counts no rating for it, and the list shows it again.
        ProductReviewsActivity again = openReviews(101, 3);
        assertEquals("رضا", CheckoutTest.text(row(again.findViewById(R.id.reviews_recycler_view), 0), R.id.reviewer_name));
    }

    @Test
    public void aCustomersReviewGoesUnderTheirName() throws Exception {
        // Unknown properties are ignored because the customer JSON carries fields that Customer
        // does not map.
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Takes the first customer of the store's data file, the same data the server answers
        // with.
        Customer customer = mapper.treeToValue(mapper.readTree(new File("stubs/store/store.json")).get("customers").get(0), Customer.class);
        // Logging in takes the user id, the customer JSON in the session and the customer object
        // in the app; the test sets all three.
        app().getUserSession().setUserId(customer.getId());
        app().getUserSession().setCustomerJson(new JSONObject(mapper.writeValueAsString(customer)));
        app().setCustomer(customer);

        ProductReviewsActivity reviews = openReviews(107, 1);
        reviews.findViewById(R.id.addComment).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // For a logged-in customer the name field is hidden, since the review is posted under the
        // customer's name.
        assertEquals(View.GONE, dialog.findViewById(R.id.author).getVisibility());
        ((EditText) dialog.findViewById(R.id.commentText)).setText("باتری خوبی دارد");
        dialog.findViewById(R.id.addComment).performClick();
        RecyclerView list = reviews.findViewById(R.id.reviews_recycler_view);
        StartApp.waitFor(() -> list.getAdapter().getItemCount() == 2);
        // The new review shows on top with the customer's own name as reviewer.
        assertEquals("علی رضایی", CheckoutTest.text(row(list, 0), R.id.reviewer_name));
    }

    /** Taps a view as a finger does: the touch goes to what its window shows on top at the view's centre. */
    static void tap(View view) {
        // Runs pending main-thread work first, so the dialog has been laid out and the view's
        // position and size are real.
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Aims at the view's centre in window coordinates: a view at (100, 40) that is 200 by 60
        // is hit at (200, 70).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        // A down and then an up at the same point go to the root view, so whatever is drawn on top
        // at that point receives them. performClick would reach the view even if something covered
        // it.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
        // Runs the click handlers that the touch posted, so their effects can be checked on
        // return.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anEmptyCommentIsRefusedWithTheScreensMessage() throws Exception {
        ProductReviewsActivity reviews = openReviews(107, 1);
        reviews.findViewById(R.id.addComment).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.author)).setText("رضا");
        // Only the name is filled in, so the empty comment must be refused.
        tap(dialog.findViewById(R.id.addComment));
        assertEquals(app().getString(R.string.check_your_inputs), ShadowToast.getTextOfLatestToast());
        // A refused form leaves the dialog open so that its input is kept.
        assertTrue(dialog.isShowing());

        // The form takes the comment then, and again after it failed to post.
        ((EditText) dialog.findViewById(R.id.commentText)).setText("صدای خوبی دارد");
        // Stops the server so that the next post fails with the failure toast.
        mServer.stop();
        tap(dialog.findViewById(R.id.addComment));
        StartApp.waitFor(() -> app().getString(R.string.comment_send_failed).equals(ShadowToast.getTextOfLatestToast()));
        // Starts a server with the original data again; the same dialog must still take a tap
        // after the failed post.
        mServer = StartApp.startStore();
        tap(dialog.findViewById(R.id.addComment));
        RecyclerView list = reviews.findViewById(R.id.reviews_recycler_view);
        // One stored review plus the new one.
        StartApp.waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void variationOptionsKeepOnlyWhatSomeVariationOffers() throws Exception {
        // T-shirt 101 as stored, with a colour that no variation has and a variation for any size.
        ObjectNode raw = (ObjectNode) new ObjectMapper().readTree(new File("stubs/store/store.json")).get("products").get(0);
        ((ArrayNode) raw.get("attributes").get(0).get("options")).add("سفید");
        ((ObjectNode) raw.get("variations").get(3).get("attributes").get(1)).put("option", "");
        ((ObjectNode) raw.get("attributes").get(1)).putArray("options").add("M").add("L").add("XL");
        // Raw edits made before mapping: a colour that no variation has, variation 3 with an empty
        // size (any size), and XL added to the sizes.
        Product product = new ObjectMapper().treeToValue(raw, Product.class);
        // Variation options are built by generateVariations, so it must run before
        // getVariationsOptions.
        product.generateVariations();
        Map<String, Map<String, String>> options = product.getVariationsOptions();
        // The extra colour is dropped because no variation offers it.
        assertEquals(Set.of("قرمز", "مشکی"), options.get("pa_color").keySet());
        // XL is kept because the variation with an empty size matches every size.
        assertEquals(Set.of("M", "L", "XL"), options.get("pa_size").keySet());
    }

    @Test
    public void variationTitleDecodesNamesAndOptions() throws Exception {
        // Names and options are percent-encoded in upper- and lower-case hex; the title shows them
        // decoded.
        ProductVariation variation = new ObjectMapper().readValue("{\"attributes\": ["
                + "{\"name\": \"%D8%B1%D9%86%DA%AF\", \"option\": \"%d9%82%d8%b1%d9%85%d8%b2\"},"
                + "{\"name\": \"pa_size\", \"option\": \"x-large\"},"
                + "{\"name\": \"100%\", \"option\": \"cotton\"}]}", ProductVariation.class);
        // pa_size is shown as Size and the slug x-large as X Large; parts are written as name
        // colon option and joined with a comma and a space.
        assertEquals("رنگ: قرمز, Size: X Large", variation.getTitle());
    }

    /** Taps the buy button and waits for the answer of the store. */
    static void buy(ProductActivity page) throws InterruptedException {
        // The progress view is looked up before the click so that the same view is checked and
        // then waited on.
        View progress = page.findViewById(R.id.addToCartProgress);
        page.findViewById(R.id.buyBtn).performClick();
        // The progress shows at once, so the add request runs in the background and its end is
        // waited for below.
        assertEquals(View.VISIBLE, progress.getVisibility());
        StartApp.waitFor(() -> progress.getVisibility() == View.GONE);
    }

    @Test
    public void addingASimpleProductCachesTheCartUpdatesTheBadgeAndMayOpenTheCart() throws Exception {
        // Starts the test from the cart that CheckoutTest.cartWith builds when given no arguments.
        CheckoutTest.cartWith();
        ProductActivity page = openProduct(105);
        // cartIcon gives the resource id of the cart icon: the plain icon before adding and the
        // icon with a count of one after.
        assertEquals(R.drawable.ic_shopping_cart_white_24dp, cartIcon(page));
        buy(page);
        assertEquals(R.drawable.ic_shopping_cart_white_1_24dp, cartIcon(page));
        // By default adding to the cart opens no other screen.
        assertNull(shadowOf(page).getNextStartedActivity());

        StartApp.startWithPlugins();
        CartLineItem line = CheckoutTest.cartWith().getLineItems().get(0);
        assertEquals(105, line.getProductId());
        assertEquals(1, line.getQuantity());

        // With redirect-after-add turned on in the shop options, the next add opens the cart
        // screen.
        ShopOptionsV2 options = new ShopOptionsV2();
        options.setWoocommerceCartRedirectAfterAdd(true);
        app().setShopOptions(options);
        page = openProduct(105);
        buy(page);
        assertEquals(CartActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // Two adds of 105 make two items in the cart.
        assertEquals(2, app().getItemsInCartCount());
    }

    @Test
    public void aProductTheStoreCannotAddLeavesTheCartAsItWas() throws Exception {
        // A cart already holding twelve of product 105, which the asserts below expect to survive
        // the refused add.
        ShoppingCart cart = CheckoutTest.cartWith(105, 0, 12);
        ProductActivity page = openProduct(105);
        buy(page);
        // The store refuses the add, and the snackbar names the product and how many are
        // available.
        assertEquals("از «گوشی هوشمند Nova 5» تنها 12 عدد موجود است", text(page, android.support.design.R.id.snackbar_text));
        assertTrue(page.findViewById(R.id.buyBtn).isEnabled());
        // The very same cart object stays in the app, so a refused add does not replace it.
        assertSame(cart, app().getShoppingCart());
        assertEquals(12, app().getItemsInCartCount());
    }

    /**
     * The adapter items are AddToCartProductAttributeOption; item 0 is the CHOOSE placeholder
     * meaning no choice.
     */
    static List<String> options(Spinner spinner) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            names.add(((AddToCartProductAttributeOption) spinner.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    static void choose(Spinner spinner, int position) {
        // setSelection posts the selection callback, so the looper is run to apply the choice
        // before the asserts that follow.
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static final String CHOOSE = "-- انتخاب کنید --";

    @Test
    public void aChosenVariationNarrowsTheOptionsAndGoesToTheCartWithItsAttributes() throws Exception {
        CheckoutTest.cartWith();
        ProductActivity page = openProduct(101);
        // A variable product shows the range of its variation prices, lowest to highest, and the
        // range of their regular prices.
        assertEquals("199,000 - 260,000 تومان", text(page, R.id.product_price));
        assertEquals("250,000 - 260,000 تومان", text(page, R.id.product_regular_price));
        page.findViewById(R.id.buyBtn).performClick();
        // Buy starts variation choice for a result, which this test hands back to the page itself
        // below.
        ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
        SelectVariationActivity select = start(SelectVariationActivity.class, request.intent);
        // The choice form shows once the variations have loaded.
        StartApp.waitFor(() -> select.findViewById(R.id.content_frame).getVisibility() == View.VISIBLE);
        RecyclerView attributes = select.findViewById(R.id.attribute_spinners_recycler_view);
        assertEquals(List.of("رنگ", "سایز"), titles(attributes, R.id.title));
        Spinner colour = CheckoutTest.row(attributes, 0).findViewById(R.id.spinner);
        Spinner size = CheckoutTest.row(attributes, 1).findViewById(R.id.spinner);
        // Each spinner starts with the placeholder and then every option some variation offers.
        assertEquals(List.of(CHOOSE, "قرمز", "مشکی"), options(colour));
        assertEquals(List.of(CHOOSE, "M", "L"), options(size));

        // Black in L is out of stock, so black leaves M alone; going back to no colour restores all.
        choose(colour, 2);
        // Black leaves only M, because black in L is out of stock.
        assertEquals(List.of(CHOOSE, "M"), options(size));
        choose(colour, 0);
        // Going back to the placeholder restores every size.
        assertEquals(List.of(CHOOSE, "M", "L"), options(size));
        Button add = select.findViewById(R.id.add_to_cart_btn);
        choose(size, 2);
        // Choosing L leaves only red, the one colour that has L in stock.
        assertEquals(List.of(CHOOSE, "قرمز"), options(colour));
        // With only a size chosen, no single variation is picked yet, so adding stays disabled.
        assertFalse(add.isEnabled());
        choose(colour, 1);
        // Red in L is variation 250,000 with no sale, so no regular price shows.
        assertEquals("250,000 تومان", text(select, R.id.product_price));
        assertEquals(View.GONE, select.findViewById(R.id.product_regular_price).getVisibility());
        // Clearing the size disables adding again and brings back every size.
        choose(size, 0);
        assertFalse(add.isEnabled());
        assertEquals(List.of(CHOOSE, "M", "L"), options(size));
        choose(size, 1);
        // Red in M is on sale: 199,000 against a regular 250,000.
        assertEquals("199,000 تومان", text(select, R.id.product_price));
        assertEquals("250,000 تومان", text(select, R.id.product_regular_price));

        add.performClick();
        // Adding ends the screen with RESULT_OK and the choice in its result intent.
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        // Passing that result to the page makes the page add the chosen variation to the cart.
        shadowOf(page).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        StartApp.waitFor(() -> app().getItemsInCartCount() == 1);
        CartLineItem line = app().getShoppingCart().getLineItems().get(0);
        assertEquals(101, line.getProductId());
        assertEquals(201, line.getVariationId());
        // Keys are attribute_ plus the attribute name; the size goes in as the slug m, the colour
        // as its name.
        assertEquals(Map.of("attribute_pa_color", "قرمز", "attribute_pa_size", "m"), line.getVariation());
    }

    /** Data in which a clothing product has a date that does not parse: the store answers a list of clothing by date with an error. */
    static final Consumer<ObjectNode> UNDATED_CLOTHES = data -> ((ObjectNode) data.get("products").get(2)).put("created_at", "");

    /** Waits for a retry snackbar other than the one whose action is before, checks its message and returns its action. */
    static View retry(Activity screen, View before) throws InterruptedException {
        // A one-element array lets the lambda keep the last view it found, so it can be returned
        // after waiting.
        View[] action = new View[1];
        // Waits for a snackbar action that differs from before: passing the action of an earlier
        // snackbar skips it until a new snackbar replaces it.
        StartApp.waitFor(() -> (action[0] = screen.findViewById(android.support.design.R.id.snackbar_action)) != null && action[0] != before);
        // The message sits in the snackbar layout that holds the action, so it is looked up from
        // the action's parent.
        assertEquals("خطا در اتصال", CheckoutTest.text((View) action[0].getParent(), android.support.design.R.id.snackbar_text));
        return action[0];
    }

    /**
     * On a screen whose request failed with the store stopped: taps retry with the store started
     * as the edit leaves it, which answers with an error, then the next retry with the store as
     * it stands.
     */
    void retryWithAnErrorThenTheStore(Activity screen, Consumer<ObjectNode> edit) throws Exception {
        // The store is down when this is called, so the first snackbar comes from the failed first
        // request.
        View retry = retry(screen, null);
        // The edited data makes the store answer this retry with an error, so a new snackbar must
        // show.
        mServer = StartApp.startStore(edit);
        retry.performClick();
        retry = retry(screen, retry);
        // The edited server is stopped before the plain one starts, so only one server is left
        // running.
        mServer.stop();
        mServer = StartApp.startStore();
        // This retry meets the full store and should load the screen.
        retry.performClick();
    }

    @Test
    public void productListsTheStoreFailedToAnswerLoadOnRetry() throws Exception {
        // With the undated clothing data the store fails every request that lists clothing by
        // date.
        mServer.stop();
        mServer = StartApp.startStore(UNDATED_CLOTHES);
        // Three screens that list clothing by date each fail and show their own retry snackbar.
        ShopActivity shop = start(ShopActivity.class, ShopActivity.newIntent(app(), 21, "پوشاک", "clothing", null, "recent", "desc"));
        View shopRetry = retry(shop, null);
        Categories2Activity clothing = start(Categories2Activity.class, Categories2Activity.newIntent(app(), 21, "clothing", "پوشاک"));
        View clothingRetry = retry(clothing, null);
        // The controller is kept so the screen can be reached again after the retries.
        ActivityController<CategoriesActivity> cards = Robolectric.buildActivity(CategoriesActivity.class,
                CategoriesActivity.newIntent(app(), 21, "clothing", "پوشاک")).setup();
        View cardsRetry = retry(cards.get(), null);

        // A store with the original data answers the three retries.
        mServer.stop();
        mServer = StartApp.startStore();
        shopRetry.performClick();
        clothingRetry.performClick();
        cardsRetry.performClick();
        RecyclerView grid = shop.findViewById(R.id.cardList);
        // Four cards, in the newest-first order, in the shop grid.
        StartApp.waitFor(() -> grid.getAdapter().getItemCount() == 4);
        assertEquals(CLOTHING_NEWEST, cardTitles(grid));
        // The category page and the card grid each show the same newest list once their loads
        // finish.
        StartApp.waitFor(() -> clothing.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(CLOTHING_NEWEST, cardTitles(clothing.findViewById(R.id.newestProductsRecyclerView)));
        StartApp.waitFor(() -> cards.get().findViewById(R.id.loading_data_progress_bar).getVisibility() == View.GONE);
        assertEquals(CLOTHING_NEWEST, cardTitles(cards.get().findViewById(R.id.newest_products_recycler_view)));
    }

    @Test
    public void variationsThatFailedToLoadLoadOnRetry() throws Exception {
        // Buy on the variable product starts variation choice; the intent is kept to start that
        // screen by hand.
        ProductActivity page = openProduct(101);
        page.findViewById(R.id.buyBtn).performClick();
        Intent request = shadowOf(page).getNextStartedActivityForResult().intent;
        // The server is stopped before the choice screen starts, so its variation request fails.
        mServer.stop();
        SelectVariationActivity select = start(SelectVariationActivity.class, request);
        // The store answers again, with an error: it has the T-shirt as a simple product now.
        retryWithAnErrorThenTheStore(select, data -> ((ObjectNode) data.get("products").get(0)).put("type", "simple"));
        // Once the full store answers, the form shows with both attributes.
        StartApp.waitFor(() -> select.findViewById(R.id.content_frame).getVisibility() == View.VISIBLE);
        assertEquals(List.of("رنگ", "سایز"), titles(select.findViewById(R.id.attribute_spinners_recycler_view), R.id.title));
    }

    /**
     * Binds a card to row from and gives it a picture, as a loaded image does, then binds the same
     * card to row to: the picture it shows.
     */
    static Drawable pictureAfterRecycling(RecyclerView list, int from, int to) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // A single holder is bound to row from and then to row to, as a list does when it reuses a
        // card that has scrolled away.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(from));
        adapter.bindViewHolder(holder, from);
        ImageView picture = holder.itemView.findViewById(R.id.img);
        // A red ColorDrawable plays the part of an image that has loaded into the card.
        picture.setImageDrawable(new ColorDrawable(0xFFFF0000));
        adapter.bindViewHolder(holder, to);
        // Null means binding the second row cleared the picture left from the first row.
        return picture.getDrawable();
    }

    @Test
    public void aRecycledCardShowsNoPictureForAProductWithout() throws Exception {
        // The formal shirt (102) has no picture.
        mServer.stop();
        // Product 102 gets an empty image list, so its card has nothing to load.
        mServer = StartApp.startStore(data -> ((ObjectNode) data.get("products").get(1)).putArray("images"));
        Categories2Activity clothing = start(Categories2Activity.class, Categories2Activity.newIntent(app(), 21, "clothing", "پوشاک"));
        StartApp.waitFor(() -> clothing.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        RecyclerView newest = clothing.findViewById(R.id.newestProductsRecyclerView);
        // Row 1 of the newest list is the formal shirt.
        assertEquals(CLOTHING_NEWEST.get(1), cardTitles(newest).get(1));
        // Row 0 has a picture; rebinding its card to the shirt must show none.
        assertNull(pictureAfterRecycling(newest, 0, 1));

        ShopActivity shop = start(ShopActivity.class, ShopActivity.newIntent(app(), 21, "پوشاک", "clothing", null, "recent", "desc"));
        RecyclerView grid = shop.findViewById(R.id.cardList);
        StartApp.waitFor(() -> grid.getAdapter().getItemCount() == 4);
        // The shop grid's cards must clear a reused picture the same way.
        assertNull(pictureAfterRecycling(grid, 0, 1));
    }
}
