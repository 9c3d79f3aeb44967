/*
 * Saves a scene holding one character into the permanent saves folder, then works through the
 * landing screen's list of saved scenes. It checks the length label on the cell and that opening a
 * cell starts the editor. It then renames the save from the long-press menu and deletes it.
 * Renaming leaves the old file gone and one new file in the saved folder whose metadata carries
 * the new name. After the delete the list is empty and the landing shows its no-saves view.
 */
package com.lansatro.rigid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.lansatro.director.R;
import com.lansatro.rigid.content.Manifest;
import com.lansatro.rigid.scene.Scene;
import com.lansatro.rigid.scene.SceneHelper;
import com.lansatro.rigid.scene.Utils;
import com.lansatro.rigid.util.SaveUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SavedChooserFragmentTest {

    @Test
    public void savedScenesAreListedOpenedRenamedAndDeleted() throws Exception {
        Manifest.getInstance().loadAll();
        Scene scene = new Scene();
        Utils.setBackground(scene, "paper", true);
        Manifest.Item knight = Manifest.getInstance().findItemByFullName("mg:knight");
        scene.record.addChar(SceneHelper.loadCharacter(scene, knight,
                RigidApp.sInstance.getResources().getDisplayMetrics()));
        // 2000 ms of record is what the grid cell later labels as 0:02.
        scene.record.updateCurrent(2000);
        File save = new File(SaveUtils.permanentSavePath("first.zip"));
        SaveUtils.zipSave(scene, null, save.getPath(), 1280, 720, "mg");

        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(landing).getNextStartedActivity(); // the first-launch tutorial
        landing.findViewById(R.id.open_saved).performClick();
        GridView grid = (GridView) landing.findViewById(R.id.saved_grid);
        // The grid is measured and laid out by hand, because an AdapterView only creates its child
        // views during layout and getChildAt(0) needs one.
        grid.measure(300, 700);
        grid.layout(0, 0, 300, 700);
        assertEquals(1, grid.getCount());
        assertEquals("0:02", ((TextView) grid.getChildAt(0).findViewById(R.id.TextView01)).getText().toString());

        // Tapping a cell passes only the save's file name to the editor, not its full path.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent open = shadowOf(landing).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("first.zip", open.getStringExtra(EditActivity.EXTRA_SAVE_FILE));

        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        // The test relies on the long-press menu order: item 1 opens the rename dialog and item 2
        // below asks to delete.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(rename).getView()).setText("Knight walks");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(save.exists());
        // Exactly one file remains and it is not the old one, so the rename wrote a new file under
        // a new name.
        File[] saves = new File(RigidApp.SAVED_DIR).listFiles();
        assertEquals(1, saves.length);
        assertEquals("Knight walks", SaveUtils.getSaveMeta(saves[0].getPath()).name);

        // Laid out again so the grid's child reflects the renamed save before the delete.
        grid.measure(300, 700);
        grid.layout(0, 0, 300, 700);
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(saves[0].exists());
        // Once the delete has run, the landing shows its no-saves view.
        assertTrue(landing.findViewById(R.id.no_saves).isShown());
    }
}
