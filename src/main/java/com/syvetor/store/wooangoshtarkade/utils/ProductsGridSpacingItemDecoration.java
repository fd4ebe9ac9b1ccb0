package com.syvetor.store.wooangoshtarkade.utils;

import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Equal spacing for a product grid: the gaps between columns and rows and the outer edges are all
 * the same size, and every column loses the same width to it, so the cards stay equally wide. The
 * span count is read from the GridLayoutManager on each call, so a later setSpanCount is honoured;
 * any other layout manager is treated as a single column.
 */
public class ProductsGridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int mSpacing;

    public ProductsGridSpacingItemDecoration(int spacing) {
        this.mSpacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            outRect.set(0, 0, 0, 0);
            return;
        }

        int spanCount = 1;
        int column = 0;
        int row = position;
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            spanCount = gridLayoutManager.getSpanCount();
            GridLayoutManager.SpanSizeLookup spanSizeLookup = gridLayoutManager.getSpanSizeLookup();
            column = spanSizeLookup.getSpanIndex(position, spanCount);
            row = spanSizeLookup.getSpanGroupIndex(position, spanCount);
        }

        // Column c gets spacing - c * spacing / n before it and (c + 1) * spacing / n after it:
        // the two sides of each inner gap add up to spacing, and each column's total is the same.
        int start = mSpacing - column * mSpacing / spanCount;
        int end = (column + 1) * mSpacing / spanCount;
        // In a right-to-left layout column 0 is on the right, so the sides swap.
        if (ViewCompat.getLayoutDirection(parent) == ViewCompat.LAYOUT_DIRECTION_RTL) {
            outRect.left = end;
            outRect.right = start;
        } else {
            outRect.left = start;
            outRect.right = end;
        }
        outRect.top = row == 0 ? mSpacing : 0;
        outRect.bottom = mSpacing;
    }
}
