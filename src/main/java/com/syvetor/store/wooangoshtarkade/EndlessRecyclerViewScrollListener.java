package com.syvetor.store.wooangoshtarkade;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page (1, 2, 3, ...) whenever the last visible row comes within a few rows of
 * the end of the list. Page 0 is left to the caller, which loads it itself when the screen opens.
 *
 * After each request the listener waits until the list grows past the size it had right after
 * onLoadMore returned, so a loading row that the caller appends at once is not taken for the new
 * page. A page that adds nothing therefore ends the paging. If the list shrinks below the size
 * of the last loaded page (for example it is cleared for a new sort order), paging starts over:
 * an empty list waits for the caller's new page 0, and a refilled one counts as page 0.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
    /**
     * Rows left below the last visible one when the next page is asked for. For a grid this is
     * multiplied by the span count, so it counts rows of cards.
     */
    private static final int VISIBLE_THRESHOLD = 5;

    private final LinearLayoutManager mLayoutManager;
    private int mCurrentPage = 0;
    /**
     * Item count once the last requested page had arrived.
     */
    private int mPreviousTotalItemCount = 0;
    /**
     * Item count right after the last onLoadMore call, including any loading row it added.
     */
    private int mItemCountAfterRequest = 0;
    /**
     * True while a page is awaited, starting with the caller's own page 0.
     */
    private boolean mLoading = true;

    /**
     * Takes the layout manager of the RecyclerView it is added to; a GridLayoutManager works too.
     * Rows that the list already holds, such as the loading row of the caller's page 0, are not
     * taken for that page.
     */
    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        this.mLayoutManager = layoutManager;
        this.mItemCountAfterRequest = layoutManager.getItemCount();
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = mLayoutManager.getItemCount();
        int lastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition();

        if (totalItemCount < mPreviousTotalItemCount) {
            mCurrentPage = 0;
            mPreviousTotalItemCount = totalItemCount;
            mItemCountAfterRequest = totalItemCount;
            mLoading = totalItemCount == 0;
        }

        if (mLoading && totalItemCount > mItemCountAfterRequest) {
            mLoading = false;
            mPreviousTotalItemCount = totalItemCount;
        }

        int visibleThreshold = VISIBLE_THRESHOLD;
        if (mLayoutManager instanceof GridLayoutManager) {
            visibleThreshold *= ((GridLayoutManager) mLayoutManager).getSpanCount();
        }

        if (!mLoading && lastVisibleItemPosition != RecyclerView.NO_POSITION
                && lastVisibleItemPosition + visibleThreshold > totalItemCount) {
            mCurrentPage++;
            mLoading = true;
            onLoadMore(mCurrentPage, totalItemCount);
            mItemCountAfterRequest = mLayoutManager.getItemCount();
        }
    }

    /**
     * Called on the UI thread with the page to load (1 for the first page after the caller's page
     * 0) and the item count at the time of the call.
     */
    public abstract void onLoadMore(int page, int totalItemsCount);
}
