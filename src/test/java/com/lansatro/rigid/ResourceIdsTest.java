/*
 * Checks that the built app's resource ids equal the constants in three committed R classes. It
 * takes each static int field of every nested type class, skipping styleable, and looks its name
 * up under the app's package. Any id the lookup returns must equal the field's value, and names
 * the build does not define (lookup result 0) are skipped. The final count check stops the test
 * from passing when no name matched at all.
 */
package com.lansatro.rigid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The committed R classes are the only R: every resource the apk defines must keep their ids.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void builtResourcesKeepTheCommittedIds() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (Class<?> r : new Class<?>[] {com.lansatro.director.R.class,
                ru.prinoto.stickman.editor2.R.class, com.lansatro.newvp.R.class}) {
            for (Class<?> type : r.getDeclaredClasses()) {
                for (Field f : type.getDeclaredFields()) {
                    // Skips int[] arrays and instance fields; only static int constants are ids.
                    if (f.getType() != int.class || !Modifier.isStatic(f.getModifiers())) {
                        continue;
                    }
                    String typeName = type.getSimpleName();
                    // Styleable int fields are indexes into attribute arrays, not resource ids, so
                    // getIdentifier has nothing to compare them with.
                    if (typeName.equals("styleable")) {
                        continue;
                    }
                    // All three R classes are resolved under the one package
                    // com.lansatro.director, the package the resources are built for.
                    int built = res.getIdentifier(f.getName(), typeName, "com.lansatro.director");
                    if (built != 0) {
                        assertEquals(r.getName() + "." + typeName + "." + f.getName(),
                                getInt(f), built);
                        checked++;
                    }
                }
            }
        }
        assertTrue("no resource was checked", checked > 0);
    }

    /**
     * Reads a static field, hence the null receiver. An access failure becomes an AssertionError,
     * so the test fails without needing a checked throws clause.
     */
    private static int getInt(Field f) {
        try {
            return f.getInt(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
