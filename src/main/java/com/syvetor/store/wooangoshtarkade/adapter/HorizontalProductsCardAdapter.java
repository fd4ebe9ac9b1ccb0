/*
 * Binds products into compact cards with a title, an optional featured image, prices and an
 * out-of-stock marker, and opens the product screen on tap. The price block and the out-of-stock
 * marker use the same test, in stock and purchasable, so a card shows either prices or the marker,
 * never both. Every visibility and image is set in both branches on each bind because holders are
 * reused for other products. The product list is held by reference and replaced through
 * setProducts.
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
import android.widget.TextView;

import com.syvetor.store.wooangoshtarkade.AppContainer;
import com.syvetor.store.wooangoshtarkade.R;
import com.syvetor.store.wooangoshtarkade.activity.ProductActivity;
import com.syvetor.store.wooangoshtarkade.model.Product;
import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class HorizontalProductsCardAdapter extends RecyclerView.Adapter<HorizontalProductsCardAdapter.CardViewHolder> {

    Context mContext;
    Activity mActivity;
    /**
     * Held by reference; getItemCount reads its size directly, so the list must not be null.
     */
    List<Product> mProducts;


    public HorizontalProductsCardAdapter(Context context, Activity activity, List<Product> products) {
        this.mContext = context;
        this.mActivity = activity;
        this.mProducts = products;
    }

    /**
     * Swaps the reference only; this adapter raises no change notification here.
     */
    public void setProducts(List<Product> products){
        this.mProducts = products;
    }

    @Override
    public int getItemCount() {
        return mProducts.size();
    }

    @Override
    public void onBindViewHolder(final CardViewHolder vh, int i) {
        // Position i indexes straight into the held list, so the list has to match the count
        // RecyclerView last saw.
        final Product product = mProducts.get(i);
        vh.mProductTitleTextView.setText(product.getTitle());

        //Loading images
        if(product.getFeaturedSrc() != null && product.getFeaturedSrc().length() > 0) {

            String imageUrl = product.getFeaturedSrc();
            Log.d("ShopImageUrl", imageUrl);
            // Keeps ALLOWED_URI_CHARS, including '%', so "a b.jpg" becomes "a%20b.jpg" and an
            // already encoded "%20" stays as it is.
            imageUrl = Uri.encode(imageUrl, AppContainer.ALLOWED_URI_CHARS);
            Log.d("ShopImageUrl", imageUrl);

            Picasso.with(mContext)
                    .load(imageUrl)
                    .into(vh.img);
        } else {
            // A recycled holder drops the picture of the product it showed before, and its load.
            Picasso.with(mContext).cancelRequest(vh.img);
            vh.img.setImageDrawable(null);
        }

        //for displaying price
        NumberFormat ns = NumberFormat.getNumberInstance(Locale.ENGLISH);
        ns.setMaximumFractionDigits(0);

        // Prices appear only when the product is both in stock and purchasable; for example, an
        // in-stock item that cannot be purchased shows neither price and gets the out-of-stock
        // view below.
        if(product.isInStock() && product.isPurchaseable()) {

            vh.mProductPriceTextView.setVisibility(View.VISIBLE);
            vh.mProductPriceTextView.setText(product.getPriceText());

            // A sale item also shows its regular price, struck through by the paint flag set in
            // the holder, beside the current price text.
            if(product.isOnSale()) {
                vh.mProductRegularPriceTextView.setVisibility(View.VISIBLE);
                vh.mProductRegularPriceTextView.setText(product.getRegularPriceText());
            } else {
                vh.mProductRegularPriceTextView.setVisibility(View.GONE);
            }

        } else {
            vh.mProductPriceTextView.setVisibility(View.GONE);
            vh.mProductRegularPriceTextView.setVisibility(View.GONE);
        }


        // Set a click listener for the View object
        vh.mCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener captures this bind's final product and is replaced on every bind,
                // so a recycled card opens the product it currently shows.
                mContext.startActivity(ProductActivity.newIntent(mActivity, product.getId(), product.getTitle(), product.getFeaturedSrc()));
            }
        });

        // The same condition as the price block, inverted: the marker is visible exactly when the
        // prices are hidden.
        if(product.isInStock() && product.isPurchaseable()) {
            vh.mOutOfStockView.setVisibility(View.GONE);
        } else {
            vh.mOutOfStockView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.horizontal_product_card_item, viewGroup, false);

        return new CardViewHolder(itemView);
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
            mProductTitleTextView =  (TextView) v.findViewById(R.id.product_title);
            mProductPriceTextView = (TextView) v.findViewById(R.id.product_price);
            img = (ImageView) v.findViewById(R.id.img);
            mCardView = (CardView) v.findViewById(R.id.card_view);

            mProductRegularPriceTextView = (TextView) v.findViewById(R.id.product_regular_price);
            // OR-ing the flag keeps the view's other paint flags; it is set once per holder
            // because every product bound into it shows its regular price struck through.
            mProductRegularPriceTextView.setPaintFlags(mProductRegularPriceTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            mOutOfStockView = v.findViewById(R.id.product_out_of_stock);
        }
    }
}
