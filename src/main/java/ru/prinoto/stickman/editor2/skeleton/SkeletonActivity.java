/*
 * Runs the skeleton editor screen: an EditView holds the current EditUnit, and buttons add a free
 * edge, open BonePainter to draw a bitmap for the active edge, undo, or move the active edge's
 * order up or down. Each press goes through onClick, which changes the editor's unit and then
 * redraws and re-enables Up and Down for the active edge. Undo snapshots are taken with the
 * editor's writeUndo and restored from the unit's undo manager. The drawn bitmap returns through
 * onActivityResult and is attached to whichever edge is active at that moment.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import java.util.Random;

import ru.prinoto.stickman.editor2.BonePainter;
import ru.prinoto.stickman.editor2.R;
import ru.prinoto.stickman.editor2.utils.ScrProps;

public class SkeletonActivity extends Activity implements View.OnClickListener {

    /**
     * Request code that onActivityResult uses to recognise the BonePainter result.
     */
    private static final int DRAW_REQUEST = 1;
    private EditView mEditor;
    private Button mAdd;
    private Button mDraw;
    private Button mUndo;
    private Button mUp;
    private Button mDown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this call
        // must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ScrProps.initialize(this);
        setContentView(R.layout.skeleton);

        mEditor = (EditView) findViewById(R.id.edit_view);
        mAdd = (Button) findViewById(R.id.add_edge);
        mDraw = (Button) findViewById(R.id.edit_draw);
        mUndo = (Button) findViewById(R.id.skel_undo);
        mUp = (Button) findViewById(R.id.move_up);
        mDown = (Button) findViewById(R.id.move_down);

        // Builds the starting unit before any listener is attached, so the click and selection
        // handlers always find a unit in the editor.
        makeNew(false);

        mAdd.setOnClickListener(this);
        mDraw.setOnClickListener(this);
        mUndo.setOnClickListener(this);
        mUp.setOnClickListener(this);
        mDown.setOnClickListener(this);
        mEditor.setOnSelectedCallback(new EditView.SelectedCallback() {
            @Override
            public void onUnselected() {
                mUp.setEnabled(false);
                mDown.setEnabled(false);
            }

            @Override
            public void onSelected(EditPoint point) {
                // Only a non-base point has an upper edge; when a base point is selected, Up and
                // Down are disabled.
                if (!point.isBase()) {
                    EditEdge edge = mEditor.mEditUnit.getUpperEdgeOf(point);
                    mUp.setEnabled(mEditor.mEditUnit.canMoveOrder(edge, true));
                    mDown.setEnabled(mEditor.mEditUnit.canMoveOrder(edge, false));
                } else {
                    onUnselected();
                }
            }
        });
    }

    /**
     * Replaces the editor's unit with a fresh one from EditUnit.makeInitUnit, centred in the view,
     * and adds one free edge from (50, 50) to (150, 50), a horizontal edge 100 units long.
     */
    private void makeNew(boolean addInitialEdge) {
        EditUnit unit = EditUnit.makeInitUnit(addInitialEdge);
        mEditor.moveUnitToCenter(unit);
        mEditor.setUnit(unit);
        mEditor.invalidate();

        FreeEdge fe = new FreeEdge();
        EditPoint ap = new EditPoint(50f, 50f);
        EditPoint bp = new EditPoint(150f, 50f);
        fe.setPoints(ap, bp);

        mEditor.mEditUnit.mFreeEdges.add(fe);
    }

    @Override
    public void onClick(View v) {
        EditUnit unit = mEditor.mEditUnit;

        if (v.getId() == R.id.add_edge) {
            FreeEdge fe = new FreeEdge();
            EditPoint ap = new EditPoint(50f, 50f);
            EditPoint bp = new EditPoint(150f, 50f);
            bp.setId(new Random().nextInt());
            fe.setPoints(ap, bp);

            // The snapshot is taken before the edge is added, so undo returns to the state without
            // it.
            mEditor.writeUndo();
            unit.mFreeEdges.add(fe);

        } else if (v.getId() == R.id.edit_draw && mEditor.getActiveEdge() != null) {
            // Snapshot first, so that the bitmap attached when BonePainter returns can be undone.
            mEditor.writeUndo();
            Intent i = new Intent(this, BonePainter.class);
            // The edge length is cast to int, so 99.7 becomes 99. Without an active edge Draw does
            // nothing.
            i.putExtra(BonePainter.EXTRA_EDGE_LENGTH, (int)mEditor.getActiveEdge().getLength());
            i.putExtra(BonePainter.EXTRA_HEAP_ID, mEditor.getActiveEdge().getId());
            i.putExtra(BonePainter.EXTRA_EDGE_ID, mEditor.getActiveEdge().getId());
            startActivityForResult(i, DRAW_REQUEST);

        } else if (v.getId() == R.id.skel_undo) {
            // A null result means no frames are stored; returning here skips the redraw and the
            // button update.
            EditUnit eu = unit.mUndoManager.undo();
            if (eu == null) {
                return;
            }

            mEditor.setUnit(eu);

        } else if (v.getId() == R.id.move_up) {
            EditEdge active = mEditor.getActiveEdge();
            // Order moves are not recorded with writeUndo, so undo does not revert them.
            unit.doMoveOrder(active, true);

        } else if (v.getId() == R.id.move_down) {
            EditEdge active = mEditor.getActiveEdge();
            unit.doMoveOrder(active, false);

        }

        mEditor.invalidate();
        updateWidgets();
    }

    private void updateWidgets() {
        mEditor.invalidate();

        EditEdge active = mEditor.getActiveEdge();
        mUp.setEnabled(mEditor.mEditUnit.canMoveOrder(active, true));
        mDown.setEnabled(mEditor.mEditUnit.canMoveOrder(active, false));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled BonePainter run, or any other request code, leaves the edge unchanged.
        if (resultCode == RESULT_OK && requestCode == DRAW_REQUEST) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // The "bm" extra is a file path; if decodeFile cannot read it, it returns null and
            // nothing is attached.
            Bitmap bm = BitmapFactory.decodeFile(data.getStringExtra("bm"), opt);
            if (bm != null) {
                EditEdge edge = mEditor.getActiveEdge();
                if (edge != null) {
                    Bitmap mbm = BitmapUtils.convertToMutable(bm);
                    // The padding values default to 0 when BonePainter does not send them, and are
                    // passed with the mutable copy to the edge.
                    int ypad_top = data.getIntExtra("ypad_top", 0);
                    int xpad_left = data.getIntExtra("xpad_left", 0);
                    edge.setBitmap(mbm, xpad_left, ypad_top);
                }
            }
            mEditor.invalidate();
        }
    }
}
