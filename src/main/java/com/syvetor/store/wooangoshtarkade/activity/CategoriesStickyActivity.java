/*
 * Lists categories in two levels: each top-level category that has children becomes a pinned
 * section header, followed by its children as tappable rows. onCreate builds that flat list once
 * from the categories in mAppContainer and hands it to the inner adapter, which tells headers from
 * rows by parent id. A tapped row opens Categories2Activity when that category has children of its
 * own, and ShopActivity otherwise. When the built list is empty, the ListView is hidden and the
 * noItemFound view is shown.
 */
package com.syvetor.store.wooangoshtarkade.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvetor.store.wooangoshtarkade.R;
import com.syvetor.store.wooangoshtarkade.model.Category;
import com.syvetor.store.wooangoshtarkade.widgets.PinnedSectionListView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class CategoriesStickyActivity extends CustomActivity {

    ListView mCategoriesListView;
    CategoriesListViewAdapter mCategoriesListViewAdapter;
    List<Category> mAllCategories;
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_categories_sticky);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The display of this title is turned off two lines below, so the bar does not show
            // it.
            actionBar.setTitle("دسته بندی\u200cها");
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_forward_white_24dp);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        updateToolbarCartIcon();

        setupPinnedMessage();

        mCategoriesListView = (ListView) findViewById(R.id.categoriesListView);

        mAllCategories = mAppContainer.getCategories();

        // top-level categories that have children, each followed by its children
        List<Category> categories = new ArrayList<>();
        // Scans the whole list once per top-level entry. Example: A (id 1, parent 0), B (id 2,
        // parent 1) and C (id 3, parent 0) give [A, B]; C is dropped because it has no children,
        // and grandchildren never appear.
        for (Category category : mAllCategories) {
            if (category.getParent() == 0) {
                List<Category> children = new ArrayList<>();
                for (Category child : mAllCategories) {
                    if (child.getParent() == category.getId()) {
                        children.add(child);
                    }
                }
                if (children.size() > 0) {
                    categories.add(category);
                    categories.addAll(children);
                }
            }
        }

        // Visibility follows the built list, not the raw category list, so categories without any
        // top-level parent with children still count as nothing found.
        if (categories.size() > 0) {
            mCategoriesListView.setVisibility(View.VISIBLE);
            findViewById(R.id.noItemFound).setVisibility(View.GONE);
        } else {
            mCategoriesListView.setVisibility(View.GONE);
            findViewById(R.id.noItemFound).setVisibility(View.VISIBLE);
        }

        mCategoriesListViewAdapter = new CategoriesListViewAdapter(categories);
        mCategoriesListView.setAdapter(mCategoriesListViewAdapter);

    }

    @Override
    public void onResume() {
        super.onResume();
        updateToolbarCartIcon();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_product, menu);

        mMenu = menu;
        updateToolbarCartIcon();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selected;
        switch (item.getItemId()) {
            // Start the shopping cart activity when it was selected from the menu
            case R.id.shopping_cart:
                Intent shoppingCartIntent = new Intent(this, CartActivity.class);
                startActivity(shoppingCartIntent);
                selected = true;
                break;
            default:
                selected = super.onOptionsItemSelected(item);
                break;
        }
        return selected;
    }

    /**
     * Adapter over the flat list; isItemViewTypePinned marks the header type as the one
     * PinnedSectionListView pins.
     */
    public class CategoriesListViewAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;
        List<Category> mCategories;
        private LayoutInflater mInflater;

        CategoriesListViewAdapter(List<Category> categories) {
            this.mCategories = categories;
            // Calls the enclosing activity's getSystemService, which needs this to be an inner,
            // non-static class.
            mInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getViewTypeCount() {
            // Two view types, so ListView only hands getView a recycled view of the same type,
            // which the tag casts below depend on.
            return 2;
        }

        @Override
        public int getCount() {
            return mCategories.size();
        }

        @Override
        public Category getItem(int position) {
            return mCategories.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The list never changes after onCreate, so positions stay stable ids.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Parent 0 means header; this matches the build loop, where only top-level categories
            // start a section.
            return mCategories.get(position).getParent() == 0 ? TYPE_HEADER : TYPE_ITEM;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            final Category category = mCategories.get(position);

            ItemViewHolder itemViewHolder = null;
            HeaderViewHolder headerViewHolder = null;

            // A new view inflates the layout for its type and caches its child views in a holder
            // stored as the tag; a recycled view gives that holder back.
            if (convertView == null) {
                switch (type) {
                    case TYPE_HEADER:
                        headerViewHolder = new HeaderViewHolder();
                        convertView = mInflater.inflate(R.layout.sticky_categories_header, null);
                        headerViewHolder.mTitle = (TextView) convertView.findViewById(R.id.title);
                        convertView.setTag(headerViewHolder);
                        break;
                    case TYPE_ITEM:
                        itemViewHolder = new ItemViewHolder();
                        convertView = mInflater.inflate(R.layout.sticky_categories_item, null);
                        itemViewHolder.mContainer = convertView.findViewById(R.id.container);
                        itemViewHolder.mTitle = (TextView) convertView.findViewById(R.id.title);
                        itemViewHolder.mImage = (ImageView) convertView.findViewById(R.id.image);
                        convertView.setTag(itemViewHolder);
                        break;
                }
            } else {
                switch (type) {
                    case TYPE_HEADER:
                        headerViewHolder = (HeaderViewHolder) convertView.getTag();
                        break;
                    case TYPE_ITEM:
                        itemViewHolder = (ItemViewHolder) convertView.getTag();
                        break;
                }
            }

            // Exactly one of the two holders is non-null, chosen by the row's type.
            if (itemViewHolder != null) {
                itemViewHolder.mTitle.setText(category.getName());

                // A null or empty image leaves the ImageView INVISIBLE, so the row keeps its
                // space; otherwise Picasso loads the image into the view.
                if (category.getImage() != null && category.getImage().length() > 0) {
                    itemViewHolder.mImage.setVisibility(View.VISIBLE);
                    Picasso.with(mActivity)
                            .load(category.getImage())
                            .into(itemViewHolder.mImage);
                } else {
                    itemViewHolder.mImage.setVisibility(View.INVISIBLE);
                }

                // A new listener is set on every bind, replacing the one from the view's earlier
                // position.
                itemViewHolder.mContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Searches mAllCategories, not the built list, since the built list holds
                        // only two levels and would miss deeper children.
                        boolean categoryHasChild = false;
                        for (Category _category : mAllCategories) {
                            if (_category.getParent() == category.getId()) {
                                categoryHasChild = true;
                                break;
                            }
                        }
                        if (categoryHasChild) {
                            startActivity(Categories2Activity.newIntent(mActivity, category.getId(), category.getSlug(), category.getName()));
                        } else {
                            // A category with no children opens the shop sorted by recent,
                            // descending.
                            startActivity(ShopActivity.newIntent(mActivity, category.getId(), category.getName(), category.getSlug(), null, "recent", "desc"));
                        }
                    }
                });
            }

            if (headerViewHolder != null) {
                headerViewHolder.mTitle.setText(category.getName());
            }

            return convertView;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            return viewType == TYPE_HEADER;
        }

        class HeaderViewHolder {
            TextView mTitle;
        }

        class ItemViewHolder {
            View mContainer;
            TextView mTitle;
            ImageView mImage;
        }
    }

}
