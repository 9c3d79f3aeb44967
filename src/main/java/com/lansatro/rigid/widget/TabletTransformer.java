package com.lansatro.rigid.widget;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Page effect that turns pages about their vertical axis as they scroll, like panels of a
 * folding stand: the page in front faces the viewer, its neighbours are turned away by up to
 * MAX_ANGLE degrees.
 */
public class TabletTransformer implements ViewPager.PageTransformer {

	private static final float MAX_ANGLE = 30f;

	@Override
	public void transformPage(View page, float position) {
		// position is -1 for the page on the left, 0 in front, 1 on the right.
		float p = Math.max(-1f, Math.min(1f, position));
		page.setPivotX(page.getWidth() * 0.5f);
		page.setPivotY(page.getHeight() * 0.5f);
		// p = 0.5 turns the page -15 degrees, and p = -1 turns it 30.
		page.setRotationY(-MAX_ANGLE * p);
	}
}
