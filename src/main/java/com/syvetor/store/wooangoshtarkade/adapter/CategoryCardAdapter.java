/*
 * Fills one card per entry of the displayed category list with the category name and, when it has
 * an image URL, a picture loaded through Picasso. A second list holding every category is read
 * only when a card is tapped. If any category names the tapped one as its parent, the
 * child-category screen opens; otherwise the product list for that category opens. The two lists
 * are separate references, so the displayed list can be a subset of the full one. Each holder also
 * draws a random entry from the shared color-and-text list when it is created.
 */
package com.syvetor.store.wooangoshtarkade.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvetor.store.wooangoshtarkade.AppContainer;
import com.syvetor.store.wooangoshtarkade.R;
import com.syvetor.store.wooangoshtarkade.activity.Categories2Activity;
import com.syvetor.store.wooangoshtarkade.activity.ShopActivity;
import com.syvetor.store.wooangoshtarkade.model.Category;
import com.syvetor.store.wooangoshtarkade.utils.MaterialDesign;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Random;

public class CategoryCardAdapter extends RecyclerView.Adapter<CategoryCardAdapter.CardViewHolder> {

    /**
     * Rows that are shown; getItemCount and binding read only this list.
     */
    private List<Category> mCategories;
    /**
     * Full category set, used only for the child lookup on tap, so it may hold entries that are
     * not displayed.
     */
    private List<Category> mAllCategories;
    private Context mContext;
    private Activity mActivity;
    /**
     * Fetched once per adapter and must be non-empty, because every new holder calls
     * Random.nextInt on its size, which throws IllegalArgumentException for zero.
     */
    private List<BackColorAndTextSet> mBackColorAndTextList;


    public CategoryCardAdapter(Context context, Activity activity, List<Category> categories, List<Category> allCategories) {
        this.mCategories = categories;
        this.mAllCategories = allCategories;
        this.mContext = context;
        this.mActivity = activity;
        mBackColorAndTextList = MaterialDesign.getBackColorAndTextList();

    }


    /**
     * Only swaps the reference and raises no change notification, so the caller decides when the
     * list redraws.
     */
    public void setCategories(List<Category> categories){
        this.mCategories = categories;
    }

    public void setAllCategories(List<Category> categories) { this.mAllCategories = categories;}

    @Override
    public int getItemCount() {
        return mCategories.size();
    }

    @Override
    public void onBindViewHolder(final CardViewHolder vh, final int i) {
        final Category category = mCategories.get(i);

        vh.mImageView.setVisibility(View.GONE);
        // A picture is shown only for a non-null, non-empty URL; otherwise the view stays GONE, so
        // a recycled card never keeps space for a missing image.
        if(category.getImage() != null && category.getImage().length() > 0) {
            Log.d("CCA", "Category Image URL: " + category.getImage());
            // Uri.encode leaves ALLOWED_URI_CHARS alone, so URL structure and existing
            // %-escapes survive while spaces and non-ASCII text are encoded, e.g. "a b.jpg"
            // becomes "a%20b.jpg".
            Picasso.with(mContext)
                    .load(Uri.encode(category.getImage(), AppContainer.ALLOWED_URI_CHARS))
                    .into(vh.mImageView);

            vh.mImageView.setVisibility(View.VISIBLE);
        } else {
            vh.mImageView.setVisibility(View.GONE);
        }


        // The name is set on every bind, so a reused holder always shows the category at this
        // position.
        vh.mTitle.setText(category.getName());

        // Set a click listener for this item
        vh.mCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("CCA", " I: " + i);
                Log.d("CCA", " CAT ID: " + mCategories.get(i).getId());

                // Linear scan over every category that stops at the first child found; for
                // example, tapping id 5 finds a child if any category has parent 5, otherwise the
                // loop runs to the end and the card is treated as a leaf.
                boolean categoryHasChild = false;
                for(Category _category: mAllCategories) {
                    if(_category.getParent() == category.getId()) {
                        categoryHasChild = true;
                        break;
                    }
                }


                if(categoryHasChild) {
                    //if it has children, launch Categories2Activity
                    mContext.startActivity(Categories2Activity.newIntent(mActivity, category.getId(), category.getSlug(), category.getName()));
                } else {
                    //else launch ShopActivity to show list of products for the selected category
                    mContext.startActivity(ShopActivity.newIntent(mActivity, category.getId(), category.getName(), category.getSlug(), null, "recent", "desc"));
                }
            }
        });
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated against the parent for layout params but not attached, since RecyclerView adds
        // the view itself.
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.category_card_item, viewGroup, false);

        return new CardViewHolder(itemView);
    }

    public class CardViewHolder extends RecyclerView.ViewHolder {
        protected ImageView mImageView;
        protected TextView mTitle;
        protected View mContentFrame;
        protected CardView mCardView;

        /**
         * Runs once per created holder, not per bind, so the random color index is chosen when the
         * holder is made and is kept while it is reused.
         */
        public CardViewHolder(View v) {
            super(v);
            mImageView = (ImageView) v.findViewById(R.id.img);
            mTitle = (TextView)  v.findViewById(R.id.lbl1);
            mCardView = (CardView) v.findViewById(R.id.card_view);

            //Pick a random color set and log it
            int index = new Random().nextInt(mBackColorAndTextList.size());
            BackColorAndTextSet backColorAndText = mBackColorAndTextList.get(index);

            Log.d("TAG", "Color Index: " + index + ", back: " + backColorAndText.getBackgroundColor());

        }
    }
}
