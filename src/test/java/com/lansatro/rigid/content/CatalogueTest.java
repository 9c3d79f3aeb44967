package com.lansatro.rigid.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lansatro.rigid.RigidApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    @Test
    public void appStartCopiesThePacksAndTheCatalogueListsThem() {
        assertTrue(new File(RigidApp.CUSTOM_ITEMS_DIR, "mg/knight.zip").isFile());

        Manifest manifest = Manifest.getInstance();
        manifest.loadAll();
        Manifest.Item knight = manifest.findItemByFullName("mg:knight");
        assertNotNull(knight);
        assertEquals("characters", knight.mSubpackName);
        assertTrue(new File(knight.getFullPath()).isFile());
        assertNull(manifest.findItemByFullName("mg:nobody"));

        Manifest.Pack mg = manifest.getPack("mg");
        assertEquals(4, mg.size());
        assertTrue(mg.mSubpacksNames.contains("characters"));
        assertTrue(mg.mSubpacksNames.contains("animals"));
        List<String> faceable = new ArrayList<>();
        for (Manifest.Item item : manifest.getAllTemplates()) {
            faceable.add(item.getFullName());
        }
        assertTrue(faceable.contains("mg:spaceman"));
        // the custom pack holds only the editor entry until something is made
        assertEquals(1, manifest.getPack(Manifest.CUSTOM_PACK_SUBST).size());
    }
}
