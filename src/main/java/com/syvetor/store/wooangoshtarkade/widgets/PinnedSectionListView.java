package com.syvetor.store.wooangoshtarkade.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose section rows stay pinned: once the row that starts the current section scrolls
 * off the top, a copy of it is drawn at the top of the list until the next section row pushes it
 * up and takes its place. Which rows start a section is told by the adapter, which must implement
 * PinnedSectionListAdapter; with any other adapter this is a plain ListView.
 *
 * A tap on the pinned copy clicks its section row instead of the row hidden under it, and a drag
 * that starts on it scrolls the list as usual.
 */
public class PinnedSectionListView extends ListView {

    /**
     * A list adapter that marks the view types whose rows are pinned section rows.
     */
    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    private final int mTouchSlop;

    /**
     * The copy of the current section row, bound to mPinnedPosition, or null when none is shown.
     */
    private View mPinnedView;
    private int mPinnedPosition = -1;
    private int mPinnedViewType = -1;
    /**
     * How far the pinned copy is pushed up by the next section row; zero or negative.
     */
    private int mPinnedOffset;

    private boolean mTouchOnPinnedView;
    private MotionEvent mDownEvent;

    private ListAdapter mObservedAdapter;
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Rows may have moved or changed, so the pinned copy is bound again on the next draw.
            mPinnedPosition = -1;
        }

        @Override
        public void onInvalidated() {
            mPinnedPosition = -1;
        }
    };

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mObservedAdapter != null) {
            mObservedAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mObservedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mDataSetObserver);
        }
        mPinnedView = null;
        mPinnedPosition = -1;
        mPinnedViewType = -1;
        super.setAdapter(adapter);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The copy was measured for the old width, so it is bound and measured again.
        mPinnedPosition = -1;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View pinnedView = updatePinnedView();
        if (pinnedView != null) {
            canvas.save();
            canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            canvas.translate(getPaddingLeft(), getPaddingTop() + mPinnedOffset);
            pinnedView.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Finds the section of the first visible row, binds the pinned copy to that section's row if
     * it is not already, and works out how far the next section row pushes it up. Returns null
     * when nothing is to be pinned: no pinning adapter, no section above the first visible row, or
     * the section row itself still fully in view at the top.
     */
    private View updatePinnedView() {
        ListAdapter adapter = getAdapter();
        int childCount = getChildCount();
        if (!(adapter instanceof PinnedSectionListAdapter) || childCount == 0) {
            return null;
        }
        PinnedSectionListAdapter pinnedAdapter = (PinnedSectionListAdapter) adapter;

        int firstVisiblePosition = getFirstVisiblePosition();
        int sectionPosition = -1;
        for (int position = Math.min(firstVisiblePosition, adapter.getCount() - 1); position >= 0; position--) {
            if (pinnedAdapter.isItemViewTypePinned(adapter.getItemViewType(position))) {
                sectionPosition = position;
                break;
            }
        }
        if (sectionPosition == -1
                || (sectionPosition == firstVisiblePosition && getChildAt(0).getTop() >= getPaddingTop())) {
            return null;
        }

        if (mPinnedView == null || sectionPosition != mPinnedPosition) {
            int viewType = adapter.getItemViewType(sectionPosition);
            // The previous copy is offered for reuse only when it has the same view type.
            View convertView = viewType == mPinnedViewType ? mPinnedView : null;
            View pinnedView = adapter.getView(sectionPosition, convertView, this);
            // The copy is never attached to the list, so it is given the list's direction to lay
            // out its start and end sides like the real row.
            ViewCompat.setLayoutDirection(pinnedView, ViewCompat.getLayoutDirection(this));
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            ViewGroup.LayoutParams layoutParams = pinnedView.getLayoutParams();
            if (layoutParams != null && layoutParams.height > 0) {
                heightSpec = MeasureSpec.makeMeasureSpec(layoutParams.height, MeasureSpec.EXACTLY);
            }
            pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
            pinnedView.layout(0, 0, pinnedView.getMeasuredWidth(), pinnedView.getMeasuredHeight());
            mPinnedView = pinnedView;
            mPinnedPosition = sectionPosition;
            mPinnedViewType = viewType;
        }

        // The first visible section row below the pinned one pushes it up as it reaches it.
        mPinnedOffset = 0;
        int pinnedBottom = getPaddingTop() + mPinnedView.getHeight();
        for (int i = 1; i < childCount; i++) {
            int position = firstVisiblePosition + i;
            if (position >= adapter.getCount()) {
                break;
            }
            if (pinnedAdapter.isItemViewTypePinned(adapter.getItemViewType(position))) {
                int nextSectionTop = getChildAt(i).getTop();
                if (nextSectionTop < pinnedBottom) {
                    mPinnedOffset = nextSectionTop - pinnedBottom;
                }
                break;
            }
        }
        return mPinnedView;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN && isOnPinnedView(ev.getX(), ev.getY())) {
            // Held back from the rows, which would otherwise take a tap on the row under the copy.
            mTouchOnPinnedView = true;
            clearDownEvent();
            mDownEvent = MotionEvent.obtain(ev);
            return true;
        }

        if (mTouchOnPinnedView) {
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    if (Math.abs(ev.getY() - mDownEvent.getY()) > mTouchSlop
                            || Math.abs(ev.getX() - mDownEvent.getX()) > mTouchSlop) {
                        // A drag: the list gets the whole gesture from its start and scrolls.
                        mTouchOnPinnedView = false;
                        super.dispatchTouchEvent(mDownEvent);
                        clearDownEvent();
                        return super.dispatchTouchEvent(ev);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    mTouchOnPinnedView = false;
                    clearDownEvent();
                    if (mPinnedView != null && isOnPinnedView(ev.getX(), ev.getY())) {
                        playSoundEffect(SoundEffectConstants.CLICK);
                        performItemClick(mPinnedView, mPinnedPosition, getAdapter().getItemId(mPinnedPosition));
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    mTouchOnPinnedView = false;
                    clearDownEvent();
                    return true;
                default:
                    return true;
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    private boolean isOnPinnedView(float x, float y) {
        if (mPinnedView == null || updatePinnedView() == null) {
            return false;
        }
        float top = getPaddingTop() + mPinnedOffset;
        float left = getPaddingLeft();
        return x >= left && x < left + mPinnedView.getWidth() && y >= top && y < top + mPinnedView.getHeight();
    }

    private void clearDownEvent() {
        if (mDownEvent != null) {
            mDownEvent.recycle();
            mDownEvent = null;
        }
    }
}
