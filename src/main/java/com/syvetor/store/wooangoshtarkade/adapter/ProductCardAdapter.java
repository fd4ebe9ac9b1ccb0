/*
 * Shows products as cards, where a null entry in the product list stands for a loading row drawn
 * with a progress bar. The view type comes from the list entry, onCreateViewHolder builds the
 * matching holder, and onBindViewHolder branches on the holder class. A card shows the title, an
 * optional image, and a price with a struck-through regular price only for in-stock purchasable
 * items; otherwise it shows an out-of-stock view. Tapping a card opens the product screen. Shop
 * options are read from AppContainer once, at construction.
 */
package com.syvetor.store.wooangoshtarkade.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvetor.store.wooangoshtarkade.AppContainer;
import com.syvetor.store.wooangoshtarkade.R;
import com.syvetor.store.wooangoshtarkade.activity.ProductActivity;
import com.syvetor.store.wooangoshtarkade.model.Product;
import com.syvetor.store.wooangoshtarkade.model.ShopOptionsV2;
import com.syvetor.store.wooangoshtarkade.utils.ProgressBarHelper;
import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class ProductCardAdapter extends RecyclerView.Adapter {

    public static final int VIEW_TYPE_ITEM = 1;
    public static final int VIEW_TYPE_PROGRESS = 2;

    Context mContext;
    Activity mActivity;
    /**
     * Null elements are allowed and mean a loading row; for example, [p1, p2, null] gives two
     * cards followed by a spinner.
     */
    List<Product> mProducts;
    ShopOptionsV2 mShopOptions;

    public ProductCardAdapter(Context context, Activity activity, List<Product> products) {
        this.mContext = context;
        this.mActivity = activity;
        this.mProducts = products;
        // Needs the activity's Application to be an AppContainer; otherwise the cast throws.
        this.mShopOptions = ((AppContainer)mActivity.getApplication()).getShopOptions();
    }

    /**
     * Swaps the reference only; any null entries in the new list become loading rows.
     */
    public void setProducts(List<Product> products){
        this.mProducts = products;
    }

    @Override
    public int getItemCount() {
        return mProducts.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The null check alone decides the row kind, so adding or removing a null entry switches
        // between a card and a spinner.
        return mProducts.get(position) != null ? VIEW_TYPE_ITEM : VIEW_TYPE_PROGRESS;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int i) {

        // Branches on the holder class rather than the list entry, relying on getItemViewType and
        // onCreateViewHolder having paired each null entry with a ProgressViewHolder.
        if(vh instanceof CardViewHolder) {
            final Product product = mProducts.get(i);
            ((CardViewHolder)vh).mProductTitleTextView.setText(product.getTitle());

            //Loading images
            if (product.getFeaturedSrc() != null && product.getFeaturedSrc().length() > 0) {

                String imageUrl = product.getFeaturedSrc();
                Log.d("ShopImageUrl", imageUrl);
                // Keeps ALLOWED_URI_CHARS, including '%', so "a b.jpg" becomes "a%20b.jpg" and
                // existing escapes are not encoded twice.
                imageUrl = Uri.encode(imageUrl, AppContainer.ALLOWED_URI_CHARS);
                Log.d("ShopImageUrl", imageUrl);

                Picasso.with(mContext)
                        .load(imageUrl)
                        .into(((CardViewHolder)vh).img);
            } else {
                // A recycled holder drops the picture of the product it showed before, and its
                // load.
                Picasso.with(mContext).cancelRequest(((CardViewHolder)vh).img);
                ((CardViewHolder)vh).img.setImageDrawable(null);
            }

            //for displaying price
            NumberFormat ns = NumberFormat.getNumberInstance(Locale.ENGLISH);
            ns.setMaximumFractionDigits(0);

            // Prices appear only when the product is both in stock and purchasable; both price
            // views are hidden in every other case.
            if (product.isInStock() && product.isPurchaseable()) {

                ((CardViewHolder)vh).mProductPriceTextView.setVisibility(View.VISIBLE);
                ((CardViewHolder)vh).mProductPriceTextView.setText(product.getPriceText());

                // A sale product also shows its regular price, struck through by the flag set in
                // the holder.
                if (product.isOnSale()) {
                    ((CardViewHolder)vh).mProductRegularPriceTextView.setVisibility(View.VISIBLE);
                    ((CardViewHolder)vh).mProductRegularPriceTextView.setText(product.getRegularPriceText());
                } else {
                    ((CardViewHolder)vh).mProductRegularPriceTextView.setVisibility(View.GONE);
                }

            } else {
                ((CardViewHolder)vh).mProductPriceTextView.setVisibility(View.GONE);
                ((CardViewHolder)vh).mProductRegularPriceTextView.setVisibility(View.GONE);
            }


            // Set a click listener for the View object
            ((CardViewHolder)vh).mCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click handler captures this bind's product and is replaced on every
                    // bind, so reused cards open the product they currently show.
                    mContext.startActivity(ProductActivity.newIntent(mActivity, product.getId(), product.getTitle(), product.getFeaturedSrc()));
                }
            });


            // This is the inverse of the price condition, so a card shows either prices or the
            // out-of-stock view.
            if (product.isInStock() && product.isPurchaseable()) {
                ((CardViewHolder)vh).mOutOfStockView.setVisibility(View.GONE);
            } else {
                ((CardViewHolder)vh).mOutOfStockView.setVisibility(View.VISIBLE);
            }

        } else { // if viewholder is ProgressViewHolder
            ((ProgressViewHolder) vh).progressBar.setIndeterminate(true);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        RecyclerView.ViewHolder holder;

        // Any view type other than VIEW_TYPE_PROGRESS gets a card holder, so the card is the
        // fallback.
        if(viewType == VIEW_TYPE_PROGRESS) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.progressbar_item, viewGroup, false);

            holder = new ProgressViewHolder(v);
        } else {
            View itemView = LayoutInflater.
                    from(viewGroup.getContext()).
                    inflate(R.layout.product_card_item, viewGroup, false);

            holder = new CardViewHolder(itemView);
        }

        return holder;
    }

    public class CardViewHolder extends RecyclerView.ViewHolder {

        protected TextView mProductTitleTextView;
        protected TextView mProductPriceTextView;
        protected ImageView img;
        protected CardView mCardView;
        protected TextView mProductRegularPriceTextView;
        View mOutOfStockView;

        public CardViewHolder(View v) {

            super(v);
            mProductTitleTextView = (TextView) v.findViewById(R.id.product_title);
            mProductPriceTextView = (TextView) v.findViewById(R.id.product_price);
            img = (ImageView) v.findViewById(R.id.img);
            mCardView = (CardView) v.findViewById(R.id.card_view);

            mProductRegularPriceTextView = (TextView) v.findViewById(R.id.product_regular_price);
            // OR-ing keeps the existing paint flags; this is set once per holder since every
            // product bound into it strikes through the regular price.
            mProductRegularPriceTextView.setPaintFlags(mProductRegularPriceTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            mOutOfStockView = v.findViewById(R.id.product_out_of_stock);
        }
    }

    public class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
            // The guard means a progress layout without progressBar1 skips the tinting call.
            if(progressBar != null) {
                ProgressBarHelper.applyMainColorToProgressBar(mActivity, progressBar);
            }
        }
    }
}
