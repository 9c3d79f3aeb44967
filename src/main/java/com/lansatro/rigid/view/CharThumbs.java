/*
 * Lays out as a LinearLayout and keeps a list of name strings that starts empty; addChar and
 * removeChar leave both the list and the layout as they are.
 */
package com.lansatro.rigid.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.LinkedList;
import java.util.List;

public class CharThumbs extends LinearLayout {

    private List<String> mChars;

    public CharThumbs(Context context, AttributeSet attrs) {
        super(context, attrs);
        mChars = new LinkedList<String>();
    }

    public void addChar(String name) {
    }

    public void removeChar(String name) {
    }
}
