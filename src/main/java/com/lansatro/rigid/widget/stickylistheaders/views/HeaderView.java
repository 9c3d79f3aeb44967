package com.lansatro.rigid.widget.stickylistheaders.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text of a section header in the item chooser (text_view in expandable_list_header).
 */
public class HeaderView extends TextView {

    /**
     * The only constructor takes the layout attributes, as inflating from layout XML requires.
     */
    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
