package com.lansatro.rigid.widget.stickylistheaders;

import android.content.Context;
import android.util.AttributeSet;

import java.util.HashSet;
import java.util.Set;

/**
 * A StickyListHeadersListView whose sections can be collapsed by header id: the items of a collapsed
 * section are hidden, its header stays.
 */
public class ExpandableStickyListHeadersListView extends StickyListHeadersListView {

    /**
     * Header ids of collapsed sections. All sections start expanded.
     */
    private Set<Long> mCollapsed = new HashSet<Long>();

    public ExpandableStickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isHeaderCollapsed(long headerId) {
        return mCollapsed.contains(headerId);
    }

    public void expand(long headerId) {
        // The rows are rebuilt only when the set changed, so repeated calls do nothing.
        if (mCollapsed.remove(headerId)) {
            updateRows();
        }
    }

    public void collapse(long headerId) {
        if (mCollapsed.add(headerId)) {
            updateRows();
        }
    }
}
