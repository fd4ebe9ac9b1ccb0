/*
 * Base for the screens that have the side menu. A subclass sets its content view and then calls
 * initToolbar and setupDrawer, which both rely on views and state that this class's onCreate
 * already set up. refreshDrawer rebuilds every row from the current login state, the notifications
 * flag and the static pages held by the app container. It runs at setup, on each resume, and when
 * the container reports that static pages have loaded. A tap goes through onDrawerItemClick, which
 * either opens another screen or logs the user out in place.
 */
package com.syvetor.store.wooangoshtarkade.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetor.store.wooangoshtarkade.R;
import com.syvetor.store.wooangoshtarkade.UserSession;
import com.syvetor.store.wooangoshtarkade.listener.DrawerAdapterListener;
import com.syvetor.store.wooangoshtarkade.model.DrawerMenuItem;

/**
 * Base of the screens with the side menu. The layout's root is a DrawerLayout (drawer_layout)
 * whose last child is the drawer list. The list's header takes position 0, so the rows start at
 * position 1 in the order of DrawerMenuItem.Type: home, categories, favorites, orders history.
 */
public abstract class DrawerActivity extends CustomActivity implements DrawerAdapterListener {

    protected UserSession mUserSession;

    DrawerLayout mDrawerLayout;
    ListView mDrawerList;
    TextView mDrawerHeader;
    ArrayAdapter<DrawerMenuItem> mDrawerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // refreshDrawer and the logout branch read this field, so a subclass must call
        // super.onCreate before setupDrawer.
        mUserSession = mAppContainer.getUserSession();
    }

    /**
     * The drawer position of this screen; tapping that row only closes the drawer.
     */
    public abstract int getActiveDrawerPosition();

    protected void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupActionBar();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The toolbar's home button shows a list icon, because onOptionsItemSelected makes it
            // open the drawer instead of going up.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_view_list_white_24dp);
        }
    }

    protected void setupDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.drawer_list);
        mDrawerHeader = (TextView) getLayoutInflater().inflate(R.layout.drawer_header, mDrawerList, false);
        // The header is added as not selectable, so tapping it does nothing. It still takes list
        // position 0, which shifts every menu row to list position 1 and up, while the adapter's
        // own positions stay 0-based.
        mDrawerList.addHeaderView(mDrawerHeader, null, false);

        mDrawerAdapter = new ArrayAdapter<DrawerMenuItem>(this, R.layout.drawer_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                // Here position is the adapter position. For example, adapter row 0 (home) is list
                // position 1, which is the number that isItemChecked needs.
                row.setText(getItem(position).getTitle());
                // The list's header comes first, so a row's list position is one more.
                row.setTextColor(mDrawerList.isItemChecked(position + 1)
                        ? ContextCompat.getColor(getContext(), R.color.main_color)
                        : ContextCompat.getColor(getContext(), R.color.gray));
                return row;
            }

            @Override
            public boolean isEnabled(int position) {
                // A disabled row gets no click callback, so the separator never reaches
                // onDrawerItemClick.
                return getItem(position).getType() != DrawerMenuItem.Type.SEPARATOR;
            }
        };
        mDrawerList.setAdapter(mDrawerAdapter);
        // getActiveDrawerPosition counts the header, so a subclass returns, for example, 1 for
        // home. Checking that position does not depend on the rows being present yet.
        mDrawerList.setItemChecked(getActiveDrawerPosition(), true);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
                if (position != getActiveDrawerPosition()) {
                    // The ListView's getItemAtPosition takes the list position and accounts for
                    // the header, so it returns the adapter row that was tapped.
                    onDrawerItemClick((DrawerMenuItem) parent.getItemAtPosition(position));
                }
            }
        });

        // Registering here lets the container call onStaticPagesLoad when its static pages arrive
        // after the drawer was built.
        mAppContainer.setDrawerAdapterListener(this);
        refreshDrawer();
    }

    /**
     * Marks the row of this screen in the drawer.
     */
    protected void setDrawerItemChecked(int activePosition) {
        mDrawerList.setItemChecked(activePosition, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The user may have logged in or out on another screen.
        if (mDrawerAdapter != null) {
            // The adapter is null if setupDrawer has not run, and refreshDrawer would then
            // dereference null views.
            refreshDrawer();
        }
    }

    @Override
    public void onStaticPagesLoad() {
        // The rebuild is posted to the UI thread, so the adapter and header are changed there
        // whatever thread calls this listener.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mDrawerAdapter != null) {
                    refreshDrawer();
                }
            }
        });
    }

    void refreshDrawer() {
        boolean loggedIn = mUserSession.userIsLoggedIn();
        // The header shows the email only when the user is logged in and the customer has loaded;
        // otherwise it shows the app name.
        mDrawerHeader.setText(loggedIn && mAppContainer.getCustomer() != null
                ? mAppContainer.getCustomer().getEmail() : getString(R.string.app_name));

        // Each clear and add notifies the ListView, because ArrayAdapter notifies on change by
        // default.
        mDrawerAdapter.clear();
        // The first four rows are fixed, in the order the class comment gives, so their list
        // positions 1 to 4 stay stable for getActiveDrawerPosition. Rows after them depend on the
        // login state and the flags.
        mDrawerAdapter.add(new DrawerMenuItem(DrawerMenuItem.Type.HOME, "خانه", null, null));
        mDrawerAdapter.add(new DrawerMenuItem(DrawerMenuItem.Type.CATEGORIES, "دسته بندی‌ها", null, null));
        mDrawerAdapter.add(new DrawerMenuItem(DrawerMenuItem.Type.FAVORITES, "علاقه مندی‌ها", null, null));
        mDrawerAdapter.add(new DrawerMenuItem(DrawerMenuItem.Type.ORDERS_HISTORY, "سفارش‌های من", null, null));
        if (loggedIn) {
            mDrawerAdapter.add(new DrawerMenuItem(DrawerMenuItem.Type.EDIT_PROFILE, "ویرایش حساب کاربری", null, null));
        }
        if (mAppContainer.isHasNotificationsLog()) {
            mDrawerAdapter.add(new DrawerMenuItem(DrawerMenuItem.Type.NOTIFICATION_LOG, "پیام‌ها", null, null));
        }
        mDrawerAdapter.add(new DrawerMenuItem(DrawerMenuItem.Type.SEPARATOR, "", null, null));
        mDrawerAdapter.addAll(mAppContainer.getStaticPagesInMenu());
        // This last row serves as both logout and login. Its title depends on the login state, and
        // the LOGOUT branch of onDrawerItemClick checks the same state.
        mDrawerAdapter.add(new DrawerMenuItem(DrawerMenuItem.Type.LOGOUT, loggedIn ? "خروج" : "ورود / ثبت نام", null, null));
    }

    void onDrawerItemClick(DrawerMenuItem item) {
        switch (item.getType()) {
            case HOME:
                // With CLEAR_TOP, an existing HomeActivity in the task is brought forward and the
                // screens above it are finished, instead of a second copy being stacked.
                startActivity(new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case CATEGORIES:
                // A display type of "v2" opens the sticky categories screen. Any other value opens
                // the top-level category list, starting from parent 0.
                if (mAppContainer.getCategoriesPageDisplayType().equals("v2")) {
                    startActivity(new Intent(this, CategoriesStickyActivity.class));
                } else {
                    startActivity(Categories2Activity.newIntent(this, 0, null, "دسته بندی‌ها"));
                }
                break;
            case FAVORITES:
                startActivity(new Intent(this, FavoriteProductsActivity.class));
                break;
            case ORDERS_HISTORY:
                startActivity(new Intent(this, OrdersHistoryActivity.class));
                break;
            case EDIT_PROFILE:
                startActivity(new Intent(this, EditProfileActivity.class));
                break;
            case NOTIFICATION_LOG:
                startActivity(new Intent(this, NotificationsActivity.class));
                break;
            case PAGE:
                startActivity(PageContentActivity.newIntent(this, item.getPageId(), item.getTitle()));
                break;
            case LOGOUT:
                if (mUserSession.userIsLoggedIn()) {
                    // Logging out resets the user id to 0, deletes the stored customer and clears
                    // the in-memory customer. Rebuilding the drawer then shows the app name in the
                    // header and turns the last row into login.
                    mUserSession.setUserId(0);
                    mUserSession.removeCustomerJson();
                    mAppContainer.setCustomer(null);
                    refreshDrawer();
                    Toast.makeText(this, "از حساب کاربری خود خارج شدید", Toast.LENGTH_SHORT).show();
                } else {
                    startActivity(new Intent(this, LoginRegisterActivity.class));
                }
                break;
        }
    }

    /**
     * The toolbar's home button opens the drawer instead of finishing the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            mDrawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
