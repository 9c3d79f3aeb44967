package com.lansatro.rigid.widget.pager;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the pages of a PagedView, one view per item.
 */
public abstract class PagedAdapter {

    /**
     * Holds the PagedViews showing this adapter. A PagedView registers when given the adapter and
     * unregisters when given another.
     */
    private final DataSetObservable mObservable = new DataSetObservable();

    public abstract int getCount();

    public abstract Object getItem(int position);

    public abstract long getItemId(int position);

    /**
     * Returns the page for position; convertView is the page's previous view, if any, to reuse.
     */
    public abstract View getView(int position, View convertView, ViewGroup parent);

    public void registerDataSetObserver(DataSetObserver observer) {
        mObservable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        mObservable.unregisterObserver(observer);
    }

    /**
     * Tells the views showing this adapter to build their pages again.
     */
    public void notifyDataSetChanged() {
        // Each registered PagedView rebuilds its pages, offering each page's current view for
        // reuse.
        mObservable.notifyChanged();
    }
}
