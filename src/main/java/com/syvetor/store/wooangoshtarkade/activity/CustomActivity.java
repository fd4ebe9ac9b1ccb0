/*
 * Base activity whose subclasses get shared screen behaviour. On creation it keeps the shop
 * options from mAppContainer, sets up the action bar with an up button and an empty title, and
 * prepares a wait dialog. setClick and setTouchNClick send a view's clicks to onClick, which
 * subclasses override. Once mMenu is set, updateToolbarCartIcon replaces the cart menu item's view
 * with an icon matching the cart count. The pinned-message and store-closed banners show or hide
 * themselves from the options and store state, and the closed banner is re-evaluated on every
 * resume.
 */
package com.syvetor.store.wooangoshtarkade.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvetor.store.wooangoshtarkade.R;
import com.syvetor.store.wooangoshtarkade.model.ShopOptionsV2;
import com.syvetor.store.wooangoshtarkade.utils.TouchEffect;

public class CustomActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = CustomActivity.class.getSimpleName();
    /**
     * Static, so one TouchEffect instance is the touch listener for every view that setTouchNClick
     * wires, across all instances.
     */
    public static final TouchEffect TOUCH = new TouchEffect();
    /**
     * Never assigned in this class; while it is null, updateToolbarCartIcon does nothing.
     */
    protected Menu mMenu;
    protected ProgressDialog mProgressDialog;


    /**
     * Set once in onCreate and read by setupPinnedMessage.
     */
    ShopOptionsV2 mShopOptionsV2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Give Ref To ShopOptions
        mShopOptionsV2 = mAppContainer.getShopOptions();

        // getSupportActionBar can return null here, for example when no toolbar has been set, so
        // setupActionBar checks for null before using it.
        setupActionBar();

        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS exists only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("لطفا صبر کنید ...");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow finishes the activity, and super is still called afterwards.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // Title display stays enabled but the text is null, so the bar shows no title until a
            // subclass sets one.
            actionBar.setTitle(null);
        }
    }

    /**
     * Left empty; clicks on views wired through setClick arrive here, and subclasses override it
     * to handle them.
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * setClick dereferences the found view, so an id missing from the layout throws
     * NullPointerException.
     */
    public View setTouchNClick(int id) {
        View v = setClick(id);
        v.setOnTouchListener(TOUCH);
        return v;
    }

    public View setClick(int id) {
        View v = findViewById(id);
        v.setOnClickListener(this);
        return v;
    }

    /**
     * Picks the icon from the count: 0 or a negative count keeps the plain cart, 1 to 5 get their
     * own icon, 7 gets the 5-plus icon and 11 gets the 10-plus icon.
     */
    protected void updateToolbarCartIcon() {
        if (mMenu != null) {
            long itemsInCartCount = mAppContainer.getItemsInCartCount();
            Drawable shoppingCartIcon = ContextCompat.getDrawable(this, R.drawable.ic_shopping_cart_white_24dp);
            if (itemsInCartCount == 1) {
                shoppingCartIcon = ContextCompat.getDrawable(this, R.drawable.ic_shopping_cart_white_1_24dp);
            } else if (itemsInCartCount == 2) {
                shoppingCartIcon = ContextCompat.getDrawable(this, R.drawable.ic_shopping_cart_white_2_24dp);
            } else if (itemsInCartCount == 3) {
                shoppingCartIcon = ContextCompat.getDrawable(this, R.drawable.ic_shopping_cart_white_3_24dp);
            } else if (itemsInCartCount == 4) {
                shoppingCartIcon = ContextCompat.getDrawable(this, R.drawable.ic_shopping_cart_white_4_24dp);
            } else if (itemsInCartCount == 5) {
                shoppingCartIcon = ContextCompat.getDrawable(this, R.drawable.ic_shopping_cart_white_5_24dp);
            } else if (itemsInCartCount > 5 && itemsInCartCount <= 10) {
                shoppingCartIcon = ContextCompat.getDrawable(this, R.drawable.ic_shopping_cart_white_5_plus_24dp);
            } else if (itemsInCartCount > 10) {
                shoppingCartIcon = ContextCompat.getDrawable(this, R.drawable.ic_shopping_cart_white_10_plus_24dp);
            }

            MenuItem shoppingCartMenuItem = mMenu.findItem(R.id.shopping_cart);
            if (shoppingCartMenuItem != null) {

                ImageView imageView = new ImageView(this);
                // Ten times xdpi over the default density of 160, rounded; at an xdpi of 320 this
                // gives 20 pixels of side padding.
                int padding = Math.round(10 * (getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
                imageView.setPadding(padding, 0, padding, 0);
                imageView.setImageDrawable(shoppingCartIcon);
                // Each call builds a new ImageView and replaces the previous action view, so the
                // click listener is attached again every time.
                shoppingCartMenuItem.setActionView(imageView);
                shoppingCartMenuItem.getActionView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(mActivity, CartActivity.class));
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checked on each resume, while setupPinnedMessage is left for subclasses to call.
        setupStoreClosedMessage();
    }

    protected void setupPinnedMessage() {
        //Show Pinned Message
        TextView pinnedMessageTextView = (TextView) findViewById(R.id.pinnedMessageTextView);
        if (pinnedMessageTextView != null) {
            boolean isShown = false;
            if (mShopOptionsV2 != null) {
                if (mShopOptionsV2.getPinnedMessage() != null) {
                    // A null, empty or whitespace-only message leaves isShown false, so the banner
                    // is hidden.
                    if (mShopOptionsV2.getPinnedMessage().getMessage() != null && mShopOptionsV2.getPinnedMessage().getMessage().trim().length() > 0) {
                        pinnedMessageTextView.setVisibility(View.VISIBLE);
                        isShown = true;
                        pinnedMessageTextView.setText(mShopOptionsV2.getPinnedMessage().getMessage().trim());

                        // Color.parseColor throws on a colour it does not take, such as "" or
                        // "#FFF": from there on the layout's colours stay.
                        try {
                            if (mShopOptionsV2.getPinnedMessage().getBackgroundColor() != null)
                                pinnedMessageTextView.setBackgroundColor(Color.parseColor(mShopOptionsV2.getPinnedMessage().getBackgroundColor()));
                            if (mShopOptionsV2.getPinnedMessage().getTextColor() != null)
                                pinnedMessageTextView.setTextColor(Color.parseColor(mShopOptionsV2.getPinnedMessage().getTextColor()));
                        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }

                    }
                }
            }
            // GONE rather than INVISIBLE, so the hidden banner takes no layout space.
            if (!isShown) {
                pinnedMessageTextView.setVisibility(View.GONE);
            }
        }
    }

    protected void setupStoreClosedMessage() {
        //Show Store Close Message
        TextView storeClosedMessageTextView = (TextView) findViewById(R.id.storeClosedMessageTextView);
        if (storeClosedMessageTextView != null) {
            boolean isShown = false;
            // Shown only when the store is closed and the message is non-blank; an open store
            // hides the banner even if a message exists.
            if (!mAppContainer.storeIsOpen() && mAppContainer.getStoreCloseMessage() != null && mAppContainer.getStoreCloseMessage().trim().length() > 0) {
                storeClosedMessageTextView.setVisibility(View.VISIBLE);
                isShown = true;
                storeClosedMessageTextView.setText(mAppContainer.getStoreCloseMessage().trim());
            }
            if (!isShown) {
                storeClosedMessageTextView.setVisibility(View.GONE);
            }
        }
    }
}
