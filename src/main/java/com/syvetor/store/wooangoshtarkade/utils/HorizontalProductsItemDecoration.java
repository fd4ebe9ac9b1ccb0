package com.syvetor.store.wooangoshtarkade.utils;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spacing for a horizontal strip of product cards: every card gets the same space on all four
 * sides, so neighbouring cards are twice that apart and the strip keeps the same margin at both
 * ends in either layout direction.
 */
public class HorizontalProductsItemDecoration extends RecyclerView.ItemDecoration {
    private final int mSpace;

    public HorizontalProductsItemDecoration(int space) {
        this.mSpace = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(mSpace, mSpace, mSpace, mSpace);
    }
}
