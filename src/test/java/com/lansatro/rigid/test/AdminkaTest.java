/*
 * Drives the Adminka activity's product list and checks that its add and delete buttons change
 * what DbUtils reports as unlocked. The list only has child rows after measure and layout, so
 * layout runs again after each change before rows are read.
 */
package com.lansatro.rigid.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lansatro.director.R;
import com.lansatro.rigid.billing.IAPUtils;
import com.lansatro.rigid.util.DbUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdminkaTest {

    /**
     * Searches only the laid-out children for a row whose name text equals the product. It throws
     * if none matches.
     */
    private static View row(ListView list, String product) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.adm_tw);
            if (name != null && product.equals(name.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + product);
    }

    /**
     * A fixed 1280 by 720 size makes the list lay out its rows.
     */
    private static void layout(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1280, 720);
    }

    @Test
    public void unlocksAndRemovesProductsInThePurchaseDatabase() {
        Adminka adminka = Robolectric.buildActivity(Adminka.class).setup().get();
        ListView list = (ListView) ((ViewGroup) adminka.findViewById(android.R.id.content)).getChildAt(0);
        layout(list);
        // a header and one row per known product
        assertEquals(4, list.getAdapter().getCount());

        // Adding the all-products row must unlock it in the database, and only its checkbox
        // becomes checked.
        row(list, IAPUtils.PRODUCT_ALL).findViewById(R.id.adm_add).performClick();
        assertTrue(DbUtils.isUnlocked(adminka, IAPUtils.PRODUCT_ALL));
        layout(list);
        assertTrue(((CheckBox) row(list, IAPUtils.PRODUCT_ALL).findViewById(R.id.adm_sel)).isChecked());
        assertFalse(((CheckBox) row(list, IAPUtils.PRODUCT_NO_AD).findViewById(R.id.adm_sel)).isChecked());

        row(list, IAPUtils.PRODUCT_ALL).findViewById(R.id.adm_del).performClick();
        // The empty name is checked, which DbUtilsTest expects to be true once any product is
        // unlocked.
        assertFalse(DbUtils.isUnlocked(adminka, ""));
    }
}
