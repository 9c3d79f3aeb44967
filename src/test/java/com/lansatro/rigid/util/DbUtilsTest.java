/*
 * Checks which product names DbUtils reports as unlocked. The empty name is false before any
 * unlock and true after one. A pack unlock does not grant "everything", but unlocking "all" does.
 */
package com.lansatro.rigid.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbUtilsTest {

    @Test
    public void unlockedProductsAreRemembered() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertFalse(DbUtils.isUnlocked(ctx, ""));

        DbUtils.unlock(ctx, "pack_russkie");
        assertTrue(DbUtils.isUnlocked(ctx, "pack_russkie"));
        assertFalse(DbUtils.isUnlocked(ctx, "everything"));
        assertTrue(DbUtils.isUnlocked(ctx, ""));

        DbUtils.unlock(ctx, "all");
        assertTrue(DbUtils.isUnlocked(ctx, "everything"));
    }
}
