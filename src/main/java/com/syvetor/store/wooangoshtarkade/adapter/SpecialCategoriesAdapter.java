package com.syvetor.store.wooangoshtarkade.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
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
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * The home page's special categories, one full-width card each with the category's image above
 * its name. A tap opens a subcategory screen if any of the app's categories names this one as its
 * parent, and the category's products (newest first) otherwise.
 */
public class SpecialCategoriesAdapter extends RecyclerView.Adapter<SpecialCategoriesAdapter.CardViewHolder> {

    private List<Category> mCategories;
    private Context mContext;
    private Activity mActivity;

    public SpecialCategoriesAdapter(List<Category> categories, Context context, Activity activity) {
        this.mCategories = categories;
        this.mContext = context;
        this.mActivity = activity;
    }

    @Override
    public int getItemCount() {
        return mCategories.size();
    }

    @Override
    public void onBindViewHolder(final CardViewHolder vh, int i) {
        final Category category = mCategories.get(i);

        vh.mTitle.setText(category.getName());

        // Holders are recycled, so the image is cleared and its visibility set on every bind.
        Picasso.with(mContext).cancelRequest(vh.mImageView);
        vh.mImageView.setImageDrawable(null);
        if (category.getImage() != null && category.getImage().length() > 0) {
            vh.mImageView.setVisibility(View.VISIBLE);
            Picasso.with(mContext)
                    .load(Uri.encode(category.getImage(), "@#&=*+-_.,:!?()/~'%"))
                    .into(vh.mImageView);
        } else {
            vh.mImageView.setVisibility(View.GONE);
        }

        vh.mCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean categoryHasChild = false;
                List<Category> allCategories = ((AppContainer) mActivity.getApplication()).getCategories();
                if (allCategories != null) {
                    for (Category _category : allCategories) {
                        if (_category.getParent() == category.getId()) {
                            categoryHasChild = true;
                            break;
                        }
                    }
                }

                if (categoryHasChild) {
                    mContext.startActivity(Categories2Activity.newIntent(mActivity, category.getId(), category.getSlug(), category.getName()));
                } else {
                    mContext.startActivity(ShopActivity.newIntent(mActivity, category.getId(), category.getName(), category.getSlug(), null, "recent", "desc"));
                }
            }
        });
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.special_category_item, viewGroup, false);

        return new CardViewHolder(itemView);
    }

    public class CardViewHolder extends RecyclerView.ViewHolder {
        protected CardView mCardView;
        protected ImageView mImageView;
        protected TextView mTitle;

        public CardViewHolder(View v) {
            super(v);
            mCardView = (CardView) v.findViewById(R.id.card_view);
            mImageView = (ImageView) v.findViewById(R.id.img);
            mTitle = (TextView) v.findViewById(R.id.title);
        }
    }
}
