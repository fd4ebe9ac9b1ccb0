/*
 * Lists product reviews, with each row showing the reviewer name and the review text and a
 * separator below every row but the last. The list is an ArrayList held by reference; the getter
 * returns that same instance, and the setter swaps it without raising a change notification.
 */
package com.syvetor.store.wooangoshtarkade.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvetor.store.wooangoshtarkade.R;
import com.syvetor.store.wooangoshtarkade.model.ProductReview;

import java.util.ArrayList;

public class ProductReviewsAdapter extends RecyclerView.Adapter<ProductReviewsAdapter.ReviewViewHolder> {

    ArrayList<ProductReview> mProductReviews;

    public ProductReviewsAdapter(ArrayList<ProductReview> productReviews) {
        this.mProductReviews = productReviews;
    }

    @Override
    public int getItemCount() {
        return mProductReviews.size();
    }

    @Override
    public void onBindViewHolder(ReviewViewHolder vh, int i) {

        ProductReview productReview = mProductReviews.get(i);
        vh.mReviewerNameTextView.setText(productReview.getReviewerName());

        vh.mReviewTextView.setText(productReview.getReview());

        // For example, with 4 reviews, rows 0 to 2 show the separator and row 3 hides it;
        // visibility is set both ways because holders are reused.
        if(i == mProductReviews.size() - 1) {
            vh.mSeparator.setVisibility(View.GONE);
        } else {
            vh.mSeparator.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public ReviewViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.product_review_list_item, viewGroup, false);

        return new ReviewViewHolder(itemView);
    }

    /**
     * Returns the held list itself, not a copy, so changes made through it change what the adapter
     * shows.
     */
    public ArrayList<ProductReview> getProductReviews() {
        return mProductReviews;
    }

    public void setProductReviews(ArrayList<ProductReview> productReviews) {
        this.mProductReviews = productReviews;
    }

    public class ReviewViewHolder extends RecyclerView.ViewHolder {
        protected TextView mReviewerNameTextView;
        protected TextView mReviewTextView;
        protected View mSeparator;

        public ReviewViewHolder(View v) {
            super(v);
            mReviewerNameTextView =  (TextView) v.findViewById(R.id.reviewer_name);
            mReviewTextView =  (TextView) v.findViewById(R.id.review);
            mSeparator = v.findViewById(R.id.separator);
        }
    }

}
