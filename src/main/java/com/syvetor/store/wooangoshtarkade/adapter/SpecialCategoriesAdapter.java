package com.syvetor.store.wooangoshtarkade.adapter;

import android.app.Activity;
import android.content.Context;

import com.syvetor.store.wooangoshtarkade.AppContainer;
import com.syvetor.store.wooangoshtarkade.model.Category;

import java.util.List;

/**
 * The home page's special categories, as category cards: a tap opens the subcategories when the
 * app's categories hold any, and the category's products otherwise.
 */
public class SpecialCategoriesAdapter extends CategoryCardAdapter {

    public SpecialCategoriesAdapter(List<Category> categories, Context context, Activity activity) {
        super(context, activity, categories, ((AppContainer) activity.getApplication()).getCategories());
    }
}
