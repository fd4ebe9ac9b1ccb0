package com.syvetor.store.wooangoshtarkade;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.syvetor.store.wooangoshtarkade.activity.HomeActivity;
import com.syvetor.store.wooangoshtarkade.config.Config;
import com.syvetor.store.wooangoshtarkade.model.HomePageElement;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import okhttp3.HttpUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storestub.StoreServer;

/**
 * Starts the store stand-in and the app in its host, Robolectric, from the launcher that the
 * manifest declares, follows the screens it opens until the home screen shows, and prints it.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StoreServer server = startStore();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
            Intent next = nextStartedActivity();
            System.out.println("Opened: " + next.getComponent().getShortClassName());
            if (!next.getComponent().getClassName().equals(HomeActivity.class.getName())) {
                return;
            }
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
            System.out.println("Toolbar: " + ((TextView) home.findViewById(R.id.toolbar_title)).getText());
            LinearLayout elements = home.findViewById(R.id.elementsContainer);
            List<HomePageElement> config = ((AppContainer) app).getShopOptions().getHomepageConfig().getElements();
            for (int i = 0; i < elements.getChildCount(); i++) {
                View view = elements.getChildAt(i);
                HomePageElement element = config.get(i);
                switch (element.getType()) {
                    case "button":
                        System.out.println("button: " + ((Button) view.findViewById(R.id.button)).getText());
                        break;
                    case "product_list":
                        System.out.println("product_list: " + element.getTitle() + ": " + productTitles(view));
                        break;
                    case "banner":
                        System.out.println("banner: " + element.getImage());
                        break;
                    default:
                        System.out.println(element.getType() + ": " + element.getItems().size() + " images");
                }
            }
        } finally {
            server.stop();
        }
    }

    /** Starts the store stand-in on the port of the app's store address. */
    public static StoreServer startStore() throws IOException {
        return StoreServer.start(HttpUrl.get(Config.WC_URL).port());
    }

    /** Starts the store stand-in with its data (store.json) as the edit leaves it. */
    public static StoreServer startStore(Consumer<ObjectNode> edit) throws IOException {
        ObjectNode data = (ObjectNode) new ObjectMapper().readTree(new File("stubs/store/store.json"));
        edit.accept(data);
        File file = File.createTempFile("store", ".json");
        file.deleteOnExit();
        new ObjectMapper().writeValue(file, data);
        System.setProperty("store.data", file.getPath());
        try {
            return startStore();
        } finally {
            System.clearProperty("store.data");
        }
    }

    /**
     * Starts the app again with these plugins on, as the plugin list saved them at an earlier
     * start (keys of the default SharedPreferences, such as has_wallet_plugin): the app reads
     * them when it starts.
     */
    public static void startWithPlugins(String... preferenceKeys) {
        AppContainer app = (AppContainer) RuntimeEnvironment.getApplication();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        for (String key : preferenceKeys) {
            editor.putBoolean(key, true);
        }
        editor.commit();
        app.onCreate();
    }

    /**
     * Ends a test: stops the store stand-in, if the test started one, and forgets the session that
     * UserSession keeps for the life of the process, as a new process would: Robolectric runs each
     * test with a new application in the same process. Call it in an @After of every test class.
     */
    public static void endTest(StoreServer server) throws ReflectiveOperationException {
        if (server != null) {
            server.stop();
        }
        Field instance = UserSession.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Runs the main looper, its clock keeping pace, until the condition holds, while OkHttp answers
     * on its own threads.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 200) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Waits for the app to start its next screen. */
    public static Intent nextStartedActivity() throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits for a home product list to load, then binds each of its rows: an empty list if it failed. */
    public static List<String> productTitles(View element) throws InterruptedException {
        RecyclerView list = element.findViewById(R.id.productsRecyclerView);
        View container = element.findViewById(R.id.views_container);
        waitFor(() -> list.getAdapter() != null || container.getVisibility() == View.GONE);
        return rowTitles(list);
    }

    /** Binds each row of a product list (product_title in each row): its titles, in order. */
    public static List<String> rowTitles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            titles.add(((TextView) holder.itemView.findViewById(R.id.product_title)).getText().toString());
        }
        return titles;
    }
}
