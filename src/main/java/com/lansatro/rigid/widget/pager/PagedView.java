/*
 * Lays the adapter's views side by side, each exactly the group's size, and shows one page by
 * scrolling the group itself. setAdapter registers an observer whose callbacks rerun populate,
 * which reuses or replaces children in place and keeps mCurrentPage in range. Once a horizontal
 * move passes the touch slop, onInterceptTouchEvent takes the gesture; onTouchEvent then scrolls
 * by finger movement and on release picks a page. snapTo starts the Scroller, and computeScroll
 * moves the scroll position each frame. mCurrentPage and mDragging are shared by interception,
 * touch handling and layout.
 */
package com.lansatro.rigid.widget.pager;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontal row of full-size pages taken from a PagedAdapter. A swipe moves to the next or
 * previous page; a drag released past half a page, or a fling, snaps to that page.
 */
public class PagedView extends ViewGroup
{
    private static final int SNAP_DURATION = 300;

    private PagedAdapter mAdapter;
    private int mCurrentPage = 0;
    private final Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private float mDownX, mLastX;
    private boolean mDragging;

    /**
     * Any change or invalidation of the adapter rebuilds the pages from scratch against the
     * current children.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    public PagedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
    }

    public void setAdapter(PagedAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        // A new adapter always starts on its first page.
        mCurrentPage = 0;
        removeAllViews();
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
            populate();
        }
    }

    /**
     * Builds a page for each item, giving the adapter the page's previous view to reuse.
     */
    private void populate() {
        int count = mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            // The child at the same index is offered for reuse, so page order and index stay
            // aligned.
            View old = i < getChildCount() ? getChildAt(i) : null;
            View page = mAdapter.getView(i, old, this);
            if (page != old) {
                if (old != null) {
                    // The replaced view is removed before the new one is inserted, so the new page
                    // lands at index i.
                    removeViewAt(i);
                }
                addView(page, i);
            }
        }
        // Children beyond the new count are dropped; a count of zero removes them all.
        if (getChildCount() > count) {
            removeViews(count, getChildCount() - count);
        }
        // With no items this clamps to 0, since min(page, -1) gives -1 and max(0, -1) gives 0.
        mCurrentPage = Math.max(0, Math.min(mCurrentPage, count - 1));
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(i * width, 0, (i + 1) * width, height);
        }
        // While a snap is running, layout leaves the scroll alone so the animation is not cut
        // short by a jump.
        if (mScroller.isFinished()) {
            scrollTo(mCurrentPage * width, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                // A touch during a snap catches the pages where they are.
                mDragging = !mScroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    mDragging = true;
                    // The drag is measured from the point where the slop was crossed, so the pages
                    // do not leap by the slop distance.
                    mLastX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The tracker is obtained on first use and recycled in endDrag after each release or
        // cancel.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.abortAnimation();
                mDownX = mLastX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    mDragging = true;
                }
                if (mDragging) {
                    // Three pages 1000 pixels wide allow scrolling from 0 to 2000.
                    int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
                    // Moving the finger left lowers ev.getX below mLastX and so raises the scroll
                    // offset, revealing later pages.
                    int x = (int) Math.max(0, Math.min(maxScroll, getScrollX() + mLastX - ev.getX()));
                    scrollTo(x, 0);
                }
                mLastX = ev.getX();
                break;
            case MotionEvent.ACTION_UP:
                // Velocity is in pixels per second; a positive value means the finger moved right,
                // toward earlier pages.
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocity = mVelocityTracker.getXVelocity();
                int page;
                if (velocity > mMinFlingVelocity && mDragging) {
                    page = mCurrentPage - 1;
                } else if (velocity < -mMinFlingVelocity && mDragging) {
                    page = mCurrentPage + 1;
                } else {
                    // Without a fling the page nearest the scroll position wins: width 1000 and
                    // scrollX 1400 give (1400 + 500) / 1000 = 1, while scrollX 1600 gives page 2.
                    page = getWidth() > 0 ? (getScrollX() + getWidth() / 2) / getWidth() : 0;
                }
                snapTo(page);
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                snapTo(mCurrentPage);
                endDrag();
                break;
        }
        return true;
    }

    private void endDrag() {
        mDragging = false;
        mVelocityTracker.recycle();
        mVelocityTracker = null;
    }

    private void snapTo(int page) {
        // A fling past either end is pulled back, so page -1 becomes 0.
        mCurrentPage = Math.max(0, Math.min(page, getChildCount() - 1));
        int dx = mCurrentPage * getWidth() - getScrollX();
        // Page 2 at width 1000 with scrollX 1700 animates by dx = 300.
        mScroller.startScroll(getScrollX(), 0, dx, 0, SNAP_DURATION);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            // Each frame asks for another until computeScrollOffset reports the scroll finished.
            postInvalidate();
        }
    }
}
