package com.lansatro.rigid.widget.stickylistheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.Arrays;

/**
 * A ListView (wrapped in this FrameLayout) that shows a header row before each section of the
 * adapter, a section being a run of positions with the same getHeaderId. One more header view lies
 * over the top of the list and always shows the header of the first visible section; the next
 * section's header row pushes it up as it comes.
 */
public class StickyListHeadersListView extends FrameLayout {

    public interface OnHeaderClickListener {
        /**
         * @param itemPosition    adapter position of the first item of the header's section
         * @param currentlySticky true when the header clicked is the one over the top of the list
         */
        public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition,
                long headerId, boolean currentlySticky);
    }

    private ListView mList;
    private StickyListHeadersAdapter mAdapter;
    private RowsAdapter mRowsAdapter;
    // For each list row: the adapter position of its item, or -1 - (the section's first position) for a header row
    private int[] mRows = new int[0];
    // For each list row: the adapter position of the first item of its section
    private int[] mSections = new int[0];
    private View mStickyHeader;
    // Adapter position whose header mStickyHeader shows, -1 when it must be asked again
    private int mStickyPosition = -1;
    private OnHeaderClickListener mOnHeaderClickListener;
    private AdapterView.OnItemClickListener mOnItemClickListener;

    private DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Ask for the sticky header view again, since the header for the same position may
            // have changed.
            mStickyPosition = -1;
            updateRows();
        }

        @Override
        public void onInvalidated() {
            mStickyPosition = -1;
            // The rows are rebuilt before the list is told, so it reads the new counts.
            buildRows();
            mRowsAdapter.notifyDataSetInvalidated();
        }
    };

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mList = new ListView(context);
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                updateStickyHeader();
            }
        });
        // Header rows go to the header listener, item rows to the item listener with adapter positions.
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int row, long id) {
                // row indexes the list, and mRows turns it into an adapter position.
                int position = mRows[row];
                if (position < 0) {
                    // A header row reports the first position of its section.
                    position = mSections[row];
                    if (mOnHeaderClickListener != null) {
                        mOnHeaderClickListener.onHeaderClick(StickyListHeadersListView.this, view,
                                position, mAdapter.getHeaderId(position), false);
                    }
                } else if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(parent, view, position,
                            mAdapter.getItemId(position));
                }
            }
        });
        addView(mList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(StickyListHeadersAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        // The old sticky header came from the previous adapter and is not offered to the new one
        // for reuse.
        if (mStickyHeader != null) {
            removeView(mStickyHeader);
            mStickyHeader = null;
        }
        mStickyPosition = -1;
        // Rows are built before the list gets its adapter, so its counts match the new adapter.
        // With no adapter they are empty.
        buildRows();
        if (adapter == null) {
            mRowsAdapter = null;
        } else {
            adapter.registerDataSetObserver(mObserver);
            mRowsAdapter = new RowsAdapter();
        }
        mList.setAdapter(mRowsAdapter);
        updateStickyHeader();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnHeaderClickListener(OnHeaderClickListener listener) {
        mOnHeaderClickListener = listener;
    }

    /**
     * True when the section's items are left out of the list (its header row stays); no section
     * is collapsed here.
     */
    boolean isHeaderCollapsed(long headerId) {
        return false;
    }

    /**
     * Rebuilds the rows after the adapter or the collapsed sections changed.
     */
    void updateRows() {
        buildRows();
        if (mRowsAdapter != null) {
            mRowsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A header row opens each section, then comes one row per item unless the section is
     * collapsed. Header ids A, A, B, B, B give mRows [-1, 0, 1, -3, 2, 3, 4] and mSections [0, 0,
     * 0, 2, 2, 2, 2].
     */
    private void buildRows() {
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        // There are at most two rows per item, when every item starts its own section. The arrays
        // are cut to n afterwards.
        int[] rows = new int[count * 2];
        int[] sections = new int[count * 2];
        int n = 0;
        int section = 0;
        long headerId = 0;
        for (int i = 0; i < count; i++) {
            long id = mAdapter.getHeaderId(i);
            // i == 0 opens the first section whatever its id, so the starting value of headerId
            // does not matter.
            if (i == 0 || id != headerId) {
                headerId = id;
                section = i;
                // -1 - i keeps header rows negative even for position 0.
                rows[n] = -1 - i;
                sections[n++] = i;
            }
            if (!isHeaderCollapsed(id)) {
                rows[n] = i;
                sections[n++] = section;
            }
        }
        mRows = Arrays.copyOf(rows, n);
        mSections = Arrays.copyOf(sections, n);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A sticky header added or changed while the list laid out its rows missed this pass.
        if (mStickyHeader != null && mStickyHeader.isLayoutRequested()) {
            measureChild(mStickyHeader, MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
            mStickyHeader.layout(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + mStickyHeader.getMeasuredWidth(),
                    getPaddingTop() + mStickyHeader.getMeasuredHeight());
        }
        updateStickyHeader();
    }

    private void updateStickyHeader() {
        int first = mList.getFirstVisiblePosition();
        // An empty list, or a first row not yet in mRows, shows no sticky header.
        if (mList.getChildCount() == 0 || first >= mRows.length) {
            if (mStickyHeader != null) {
                mStickyHeader.setVisibility(View.GONE);
            }
            return;
        }
        int section = mSections[first];
        // The header view is asked for only when the section changes, with the current view
        // offered for reuse.
        if (section != mStickyPosition) {
            View header = mAdapter.getHeaderView(section, mStickyHeader, this);
            if (header != mStickyHeader) {
                if (mStickyHeader != null) {
                    removeView(mStickyHeader);
                }
                mStickyHeader = header;
                if (header.getLayoutParams() == null) {
                    header.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                }
                // Added after the list, the header is drawn over it.
                addView(header);
                header.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mOnHeaderClickListener != null) {
                            // mStickyPosition is read at click time. The listener is set only when
                            // the view changes, and a reused view can show later sections.
                            mOnHeaderClickListener.onHeaderClick(StickyListHeadersListView.this,
                                    view, mStickyPosition, mAdapter.getHeaderId(mStickyPosition), true);
                        }
                    }
                });
            }
            mStickyPosition = section;
        }
        mStickyHeader.setVisibility(View.VISIBLE);
        // The next header row in view pushes the sticky header up once it reaches its bottom.
        int height = mStickyHeader.getHeight();
        int offset = 0;
        // Row 0 lies under the header. The search stops at the first row whose top is below the
        // header's bottom.
        for (int i = 1; i < mList.getChildCount() && first + i < mRows.length; i++) {
            int childTop = mList.getChildAt(i).getTop();
            if (childTop >= height) {
                break;
            }
            if (mRows[first + i] < 0) {
                // A header height of 60 and the next header row's top at 40 shift the header up by
                // 20.
                offset = childTop - height;
                break;
            }
        }
        mStickyHeader.setTranslationY(offset);
    }

    /**
     * The list's own adapter: header rows and the items of expanded sections.
     */
    private class RowsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mRows.length;
        }

        @Override
        public Object getItem(int row) {
            return mRows[row] < 0 ? null : mAdapter.getItem(mRows[row]);
        }

        @Override
        public long getItemId(int row) {
            // A header row's id is its section's header id.
            return mRows[row] < 0 ? mAdapter.getHeaderId(mSections[row]) : mAdapter.getItemId(mRows[row]);
        }

        @Override
        public int getViewTypeCount() {
            // Header rows get the type after the adapter's own, numbered getViewTypeCount(), so
            // they are never recycled as item views.
            return mAdapter.getViewTypeCount() + 1;
        }

        @Override
        public int getItemViewType(int row) {
            return mRows[row] < 0 ? mAdapter.getViewTypeCount() : mAdapter.getItemViewType(mRows[row]);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int row) {
            // Header rows are always enabled, so their clicks reach onItemClick.
            return mRows[row] < 0 || mAdapter.isEnabled(mRows[row]);
        }

        @Override
        public View getView(int row, View convertView, ViewGroup parent) {
            if (mRows[row] < 0) {
                return mAdapter.getHeaderView(mSections[row], convertView, parent);
            }
            return mAdapter.getView(mRows[row], convertView, parent);
        }
    }
}
