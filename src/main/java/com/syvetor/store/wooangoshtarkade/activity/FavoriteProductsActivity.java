/*
 * Shows the user's favorite products in a two-column grid. The favorites are read from the app
 * container's map and copied into a list, which ProductCardAdapter displays. HashMap iteration
 * order is unspecified, so the grid order need not match the order in which favorites were added.
 */
package com.syvetor.store.wooangoshtarkade.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.syvetor.store.wooangoshtarkade.R;
import com.syvetor.store.wooangoshtarkade.adapter.ProductCardAdapter;
import com.syvetor.store.wooangoshtarkade.model.Product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FavoriteProductsActivity extends DrawerActivity {
    public static final String TAG = "FavoritesActivity";

    RecyclerView mRecyclerView;
    ProductCardAdapter mProductCardAdapter;
    List<Product> mProducts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_favorite_products);

        initToolbar();

        setupDrawer();

        // Only the map's values are kept; the integer keys are used just to look each product up.
        mProducts = new ArrayList<>();
        HashMap<Integer, Product> favoriteProducts = mAppContainer.getFavoriteProducts();
        for (Integer productId : favoriteProducts.keySet()) {
            mProducts.add(favoriteProducts.get(productId));
        }

        mRecyclerView = (RecyclerView) findViewById(R.id.cardList);
        // setHasFixedSize tells the RecyclerView that content changes will not alter its own size,
        // which lets it skip re-measuring on updates.
        mRecyclerView.setHasFixedSize(true);

        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        mRecyclerView.setLayoutManager(layoutManager);

        mProductCardAdapter = new ProductCardAdapter(this, this, mProducts);

        mRecyclerView.setAdapter(mProductCardAdapter);

        // The title text is set, but the action bar's own title display is switched off right
        // after.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("علاقه مندی‌ها");
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * Fixed index this screen reports through the drawer-position hook it overrides from
     * DrawerActivity.
     */
    @Override
    public int getActiveDrawerPosition() {
        return 3;
    }
}
