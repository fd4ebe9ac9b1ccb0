/*
 * Lists orders as cards and can also show a loading row, choosing the row kind from each item's
 * type. An order card shows the order number, creation day, a total with the app currency, a
 * status title from AppContainer and a nested list of line items, and it opens the order detail
 * screen on tap. Each bind attaches a fresh inner line-item adapter to a nested RecyclerView whose
 * layout manager was set once when the holder was created. The inner adapter hides the separator
 * after the last line item.
 */
package com.syvetor.store.wooangoshtarkade.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvetor.store.wooangoshtarkade.AppContainer;
import com.syvetor.store.wooangoshtarkade.R;
import com.syvetor.store.wooangoshtarkade.activity.OrderDetailActivity;
import com.syvetor.store.wooangoshtarkade.model.Order;
import com.syvetor.store.wooangoshtarkade.model.OrderLineItem;
import com.syvetor.store.wooangoshtarkade.model.OrdersAdapterItem;
import com.syvetor.store.wooangoshtarkade.utils.ProgressBarHelper;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class OrdersAdapter extends RecyclerView.Adapter {

    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder.
     */
    public static final int VIEW_TYPE_ITEM = 1;
    public static final int VIEW_TYPE_PROGRESS = 2;
    Context mContext;
    Activity mActivity;
    List<OrdersAdapterItem> mItems;
    /**
     * Shared English-locale formatter with no fraction digits; for example, 1234.6 formats as
     * "1,235", so the total reads "1,235 " followed by the currency.
     */
    NumberFormat mNumberFormat;
    AppContainer mAppContainer;

    public OrdersAdapter(Context context, Activity activity, List<OrdersAdapterItem> items) {
        this.mContext = context;
        this.mActivity = activity;
        this.mItems = items;
        this.mNumberFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);
        mNumberFormat.setMaximumFractionDigits(0);
        // Casts the activity's Application, so constructing this adapter needs that object to be
        // an AppContainer; otherwise a ClassCastException is thrown.
        this.mAppContainer = (AppContainer)mActivity.getApplication();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {

        // ORDER maps to the card row and PROGRESS maps to the loading row; any other type yields
        // -1, a code that neither holder kind is built for.
        switch(mItems.get(position).getType()) {

            case ORDER:
                return VIEW_TYPE_ITEM;

            case PROGRESS:
                return VIEW_TYPE_PROGRESS;

            default:
                return -1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int i) {

        // Loading rows need no binding, so only order cards are filled.
        if (vh instanceof ItemViewHolder) {

            ItemViewHolder itemViewHolder = (ItemViewHolder) vh;
            final Order order = mItems.get(i).getOrder();
            itemViewHolder.mTextViewOrderNumber.setText(String.valueOf(order.getOrderNumber()));
            // A new formatter is made on every bind with the year-month-day pattern and the
            // device's default locale.
            String createdAt = new SimpleDateFormat("yyyy-MM-dd").format(order.getCreatedAt());
            itemViewHolder.mTextViewCreatedAt.setText(createdAt);
            itemViewHolder.mTextViewTotal.setText(mNumberFormat.format(order.getTotal()) + " " + AppContainer.sCurrency);

            //update line items
            LineItemsAdapter lineItemsAdapter = new LineItemsAdapter(order.getLineItems());
            // A new inner adapter on every bind means the nested list always shows this order's
            // items, even when the holder last showed another order.
            itemViewHolder.mRecyclerViewLineItems.setAdapter(lineItemsAdapter);

            itemViewHolder.mTextViewOrderStatus.setText(mAppContainer.getOrderStatusTitle(order.getStatus()));
            itemViewHolder.mCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the order captured at bind time, so a recycled card opens the order it
                    // currently displays.
                    mActivity.startActivity(OrderDetailActivity.newIntent(mActivity, order.getId()));
                }
            });
        }

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        // Stays null when the view type is neither code.
        RecyclerView.ViewHolder holder = null;

        switch (i) {

            case VIEW_TYPE_ITEM:
                View itemView = LayoutInflater.
                        from(viewGroup.getContext()).
                        inflate(R.layout.orders_list_item, viewGroup, false);

                holder = new ItemViewHolder(itemView);
                break;

            case VIEW_TYPE_PROGRESS:
                View v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.progressbar_item, viewGroup, false);
                holder = new ProgressViewHolder(v);
                break;
        }

        return holder;
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder{
        CardView mCardView;
        TextView mTextViewOrderNumber;
        TextView mTextViewCreatedAt;
        RecyclerView mRecyclerViewLineItems;
        TextView mTextViewTotal;
        TextView mTextViewOrderStatus;

        public ItemViewHolder(View v) {
            super(v);

            mCardView = (CardView) v.findViewById(R.id.card_view);
            mTextViewOrderNumber = (TextView) v.findViewById(R.id.text_view_order_number);
            mTextViewCreatedAt = (TextView) v.findViewById(R.id.text_view_created_at);
            mRecyclerViewLineItems = (RecyclerView) v.findViewById(R.id.recycler_view_line_items);
            // With nested scrolling off, the outer orders list handles the scroll gestures and the
            // line-item list moves with its card instead of scrolling on its own.
            mRecyclerViewLineItems.setNestedScrollingEnabled(false);
            mTextViewTotal = (TextView) v.findViewById(R.id.text_view_total);

            // Built once per holder; the adapter changes on each bind but this layout manager
            // stays.
            LinearLayoutManager lm = new LinearLayoutManager(mContext);
            mRecyclerViewLineItems.setLayoutManager(lm);

            mTextViewOrderStatus = (TextView)v.findViewById(R.id.text_view_order_status);
        }
    }

    public class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
            // The guard means a layout without progressBar1 skips the tinting call instead of
            // passing it null.
            if(progressBar != null) {
                ProgressBarHelper.applyMainColorToProgressBar(mActivity, progressBar);
            }
        }
    }


    /**
     * Adapter for one order's line items, built fresh for each bind of an order card and holding
     * that order's list by reference.
     */
    public class LineItemsAdapter extends RecyclerView.Adapter<LineItemsAdapter.ViewHolder> {

        List<OrderLineItem> mOrderLineItems;

        public LineItemsAdapter(List<OrderLineItem> orderLineItems) {
            mOrderLineItems = orderLineItems;
        }


        @Override
        public int getItemCount() {
            return mOrderLineItems.size();
        }

        @Override
        public LineItemsAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.order_products_list_item, viewGroup, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(LineItemsAdapter.ViewHolder vh, int i) {

            OrderLineItem orderLineItem = mOrderLineItems.get(i);

            vh.mProductTitle.setText(orderLineItem.getName());
            vh.mQty.setText(String.valueOf(orderLineItem.getQuantity()));

            // For n items only index n-1 hides the separator; for example, with 3 items rows 0 and
            // 1 show it and row 2 does not. Visibility is set both ways because inner holders are
            // reused.
            if(i == mOrderLineItems.size()-1) {
                vh.mSeparator.setVisibility(View.GONE);
            } else {
                vh.mSeparator.setVisibility(View.VISIBLE);
            }

        }

        class ViewHolder extends RecyclerView.ViewHolder {
            View mContainer;
            TextView mProductTitle;
            TextView mQty;
            View mSeparator;

            public ViewHolder(View v) {
                super(v);
                mContainer = v.findViewById(R.id.container);
                mProductTitle = (TextView)v.findViewById(R.id.product_title);
                mQty = (TextView)v.findViewById(R.id.qty);
                mSeparator = v.findViewById(R.id.separator);
            }
        }
    }

}
