package com.lansatro.rigid.widget.stickylistheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * A ListAdapter that also supplies a header view and a header id for each adapter position. A null
 * convertView means a new header view must be created.
 */
public interface StickyListHeadersAdapter extends ListAdapter {

    /**
     * Вызывается, когда WrapperView хочет, чтоб View был с позиции position
     *
     * @param position       позиция в адаптере
     * @param convertView    нужный заголовок, или null, тогда его надо создать
     * @param parent         WrapperView
     * @return View расположенный на позиции position в адаптере
     */
    public View getHeaderView(int position, View convertView, ViewGroup parent);

    /**
     * Вызывается, когда WrapperView хочет получить id заголовка
     *
     * @param position позиция в адаптере
     * @return id заголовка. 
     */
    public long getHeaderId(int position);
}
