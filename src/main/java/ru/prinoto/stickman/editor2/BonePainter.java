/*
 * Lets the user draw shapes for one skeleton edge with tool buttons, then exports the drawn region
 * as a PNG plus offsets for the caller. onCreate wires the buttons, assigns a fresh command
 * manager to the static CommandManagerImplementation.sInstance, selects the selector tool, builds
 * display-sized bitmaps and, when started with an edge id, replays that edge's commands from
 * CommandsHeap. State is shared through static fields: sInstance, ToolsManager's current tool and
 * listener, and the command manager singleton. Apply stores the commands back under the edge id,
 * crops the screenshot to the joined bounding box, writes it to external storage and returns the
 * file path with padding measured from the edge's first point.
 */
package ru.prinoto.stickman.editor2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.editor2.commands.BaseCommand;
import ru.prinoto.stickman.editor2.commands.CommandManagerImplementation;
import ru.prinoto.stickman.editor2.commands.CommandsHeap;
import ru.prinoto.stickman.editor2.commands.PolygonCommand;
import ru.prinoto.stickman.editor2.skeleton.BitmapCropper;
import ru.prinoto.stickman.editor2.skeleton.IOUtils;
import ru.prinoto.stickman.editor2.tools.PolygonTool;
import ru.prinoto.stickman.editor2.tools.SelectorTool;
import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.utils.ScrProps;
import ru.prinoto.stickman.editor2.widget2.ColorButton;

public class BonePainter extends Activity implements View.OnClickListener {
	
	/**
	 * Assigned in onCreate, so it holds the most recently created activity.
	 */
	public static BonePainter sInstance;

	/**
	 * Intent extra keys, read in onCreate only when EXTRA_EDGE_ID is present.
	 */
	public static String EXTRA_EDGE_LENGTH = "edge_length";
	public static String EXTRA_EDGE_ID = "edge_id";
	public static String EXTRA_HEAP_ID = "commands_heap_id";
	
	/**
	 * Stays -1 without the edge id extra; saveCommands uses it as the CommandsHeap key, so that
	 * case stores commands under -1.
	 */
	private int mEdgeId = -1;

	private ImageButton mSelector;
	private ImageButton mBezier;
	private ImageButton mOval;
	private ImageButton mPolygon;
	private ImageButton mFreeHand;
	
	private ColorButton mFillButton;
	private ColorButton mStrokeButton;
	private Button mApply;
	private Button mUndo;
	private Button mTest;
	private Button mMakeChar;
	private Button mLevelDown;
	private Button mLevelUp;
	private Button mCopy;
	private Button mDelete;
	
	/**
	 * Tool buttons whose drawable level shows selection; iterated to clear every highlight before
	 * one is lit.
	 */
	private List<ImageButton> mToolBtns = new LinkedList<ImageButton>();

	private ToolListener mToolListener;
	
	public DrawingSurface mDrawingSurface;
	DrawingSurfaceListener mListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScrProps.initialize(this);
		setContentView(R.layout.painter);
		mDrawingSurface = (DrawingSurface) findViewById(R.id.surface);
		mApply = (Button) findViewById(R.id.sf_apply);
		mUndo = (Button) findViewById(R.id.sf_undo);
		mTest = (Button) findViewById(R.id.sf_test);
		mMakeChar = (Button) findViewById(R.id.makechar);
		mApply.setOnClickListener(this);
		mUndo.setOnClickListener(this);
		mTest.setOnClickListener(this);
		mMakeChar.setOnClickListener(this);
		
		mLevelUp = (Button) findViewById(R.id.level_up);
		mLevelDown = (Button) findViewById(R.id.level_down);
		mLevelUp.setOnClickListener(this);
		mLevelDown.setOnClickListener(this);
		
		mCopy = (Button) findViewById(R.id.copy);
		mCopy.setOnClickListener(this);
		
		mDelete = (Button) findViewById(R.id.delete);
		mDelete.setOnClickListener(this);
		
		mStrokeButton = (ColorButton) findViewById(R.id.tool_stroke);
		mFillButton = (ColorButton) findViewById(R.id.tool_fill);
		// Set before the tool listener and command manager are created.
		sInstance = this;

		mFillButton.setType(ColorButton.TYPE.FILL);
		mStrokeButton.setType(ColorButton.TYPE.STROKE);
		// Default colours in ARGB: opaque red fill and opaque blue stroke.
		mFillButton.setColor(0xFFFF0000);
		mStrokeButton.setColor(0xFF0000FF);
		
		mSelector = (ImageButton) findViewById(R.id.tool_sel);
		mBezier = (ImageButton) findViewById(R.id.tool_bezier);
		mOval = (ImageButton) findViewById(R.id.tool_circle);
		mPolygon = (ImageButton) findViewById(R.id.tool_square);
		mFreeHand = (ImageButton) findViewById(R.id.tool_freehand);
		
		mToolBtns.add(mSelector);
		mToolBtns.add(mBezier);
		mToolBtns.add(mOval);
		mToolBtns.add(mPolygon);
		mToolBtns.add(mFreeHand);
		
		mToolListener = new ToolListener();
		
		// A static listener, so highlighting follows tool changes made anywhere, not only button
		// taps; it clears all five buttons, then lights the one for the new tool, and an unmatched
		// tool leaves all of them off.
		ToolsManager.mOnToolChangedListener = new ToolsManager.OnToolChangedListener() {
			@Override
			public void onToolSelected(ToolsManager.TOOL tool) {
				for (ImageButton btn : mToolBtns) {
					switchButton(btn, false);
				}
				
				switch (tool) {
					case SELECTOR:
						switchButton(mSelector, true);
						break;
					case BEZIER:
						switchButton(mBezier, true);
						break;
					case FREEHAND:
						switchButton(mFreeHand, true);
						break;
					case POLYGON:
						switchButton(mPolygon, true);
						break;
					case OVAL:
						switchButton(mOval, true);
						break;
					default:
						break;
				}
			}
		};
		
		// Every tool button starts unhighlighted.
		for (ImageButton btn : mToolBtns) {
			btn.setOnClickListener(mToolListener);
			switchButton(btn, false);
		}
		
		// Selector is the starting tool, and the new manager replaces any earlier one, so earlier
		// commands come back only through CommandsHeap.
		ToolsManager.setTool(ToolsManager.TOOL.SELECTOR);
		CommandManagerImplementation.sInstance = new CommandManagerImplementation();
		
		mListener = new DrawingSurfaceListener();
		// Bitmaps are created before the saved commands are replayed below.
		initialiseNewBitmaps();
		
		// Without this extra, mEdgeId stays -1 and mEdgeLength is left untouched; the heap id is
		// passed on, but the lookup in loadCommandsHeap is keyed by mEdgeId.
		if (getIntent().hasExtra(EXTRA_EDGE_ID)) {
			Bundle xtrs = getIntent().getExtras();
			mEdgeId = xtrs.getInt(EXTRA_EDGE_ID);
			mDrawingSurface.mEdgeLength = xtrs.getInt(EXTRA_EDGE_LENGTH);
			int heapId = xtrs.getInt(EXTRA_HEAP_ID);
			loadCommandsHeap(heapId);
		}
		
		setToolsListeners();
	}
	
	/**
	 * Commits the edge's stored commands to the manager in list order; if the last one is a
	 * PolygonCommand, it is reopened for editing through the current tool cast to PolygonTool.
	 */
	private void loadCommandsHeap(int heapId) {
		BaseCommand last = null;
		// An edge with no stored list commits nothing and leaves last null, so no editing starts.
		if (CommandsHeap.sCommands.containsKey(mEdgeId))
			for (BaseCommand comm :CommandsHeap.sCommands.get(mEdgeId)) {
				CommandManagerImplementation.sInstance.commitCommand(comm);
				last = comm;
			}
		
		if (last instanceof PolygonCommand) {
			((PolygonTool)ToolsManager.getCurrentTool()).editCommand((PolygonCommand) last);
		}
	}
	
	/**
	 * Level 0 draws the button as selected and level 1 as unselected; a drawable that is not a
	 * LevelListDrawable makes the cast throw ClassCastException.
	 */
	private void switchButton(ImageButton btn, boolean on) {
		LevelListDrawable bmap = (LevelListDrawable)btn.getDrawable();
		bmap.setLevel(on ? 0 : 1);
	}
	
	/**
	 * Handles the five tool buttons: clears every highlight, then switches tool only when the
	 * tapped one differs from the current tool.
	 */
	private class ToolListener implements View.OnClickListener {

		@Override
		public void onClick(View button) {

			// Only the OnToolChangedListener lights a button again, so a tap that changes no tool
			// leaves all five unlit.
			switchButton(mFreeHand, false);
			switchButton(mOval, false);
			switchButton(mSelector, false);
			switchButton(mPolygon, false);
			switchButton(mBezier, false);
			
			if (button.getId() == R.id.tool_sel) {
				if (ToolsManager.getCurrentTool().getType() != ToolsManager.TOOL.SELECTOR) {
					// preToolChange runs before setTool so the manager deals with the outgoing
					// tool first.
					CommandManagerImplementation.sInstance.preToolChange();
					ToolsManager.setTool(ToolsManager.TOOL.SELECTOR);
				}
				
			} else if (button.getId() == R.id.tool_bezier) {
				if (ToolsManager.getCurrentTool().getType() != ToolsManager.TOOL.BEZIER) {
					CommandManagerImplementation.sInstance.preToolChange();
					ToolsManager.setTool(ToolsManager.TOOL.BEZIER);
					// Bezier, polygon and freehand each create and immediately commit a new
					// command when picked.
					ToolsManager.getCurrentTool().createNewCommand();
					ToolsManager.getCurrentTool().commitNewCommand();
				}
				
			} else if (button.getId() == R.id.tool_square) {
				if (ToolsManager.getCurrentTool().getType() != ToolsManager.TOOL.POLYGON) {
					CommandManagerImplementation.sInstance.preToolChange();
					ToolsManager.setTool(ToolsManager.TOOL.POLYGON);
					ToolsManager.getCurrentTool().createNewCommand();
					ToolsManager.getCurrentTool().commitNewCommand();
				}
				
			} else if (button.getId() == R.id.tool_circle) {
				// the oval tool is not enabled
				if (ToolsManager.getCurrentTool().getType() == ToolsManager.TOOL.OVAL) {
				}
			} else if (button.getId() == R.id.tool_freehand) {
				if (ToolsManager.getCurrentTool().getType() != ToolsManager.TOOL.FREEHAND) {
					CommandManagerImplementation.sInstance.preToolChange();
					ToolsManager.setTool(ToolsManager.TOOL.FREEHAND);
					ToolsManager.getCurrentTool().createNewCommand();
					ToolsManager.getCurrentTool().commitNewCommand();
				}
			}
			
		}
		
	}
	
	/**
	 * Enables level down and level up only for a non-null selection the manager can move that way;
	 * a null selection disables both.
	 */
	private void setToolsListeners() {
		SelectorTool selTool = (SelectorTool) ToolsManager.getTool(ToolsManager.TOOL.SELECTOR);
		selTool.mListener = new SelectorTool.OnSelectionChanged() {

			@Override
			public void onSelected(BaseCommand command) {
				boolean canGoDown = true;
				
				if (command == null || !CommandManagerImplementation.sInstance.canGoDown(command)) {
					canGoDown = false;
				}
				
				BonePainter.this.mLevelDown.setEnabled(canGoDown);
				
				boolean canGoUp = true;
				
				if (command == null || !CommandManagerImplementation.sInstance.canGoUp(command)) {
					canGoUp = false;
				}
				
				BonePainter.this.mLevelUp.setEnabled(canGoUp);
			}
		};
	}

    /**
     * Two display-sized ARGB_8888 bitmaps, the second a mutable copy of the first; a 1080x1920
     * display gives 8,294,400 bytes each at 4 bytes per pixel.
     */
    protected void initialiseNewBitmaps()
    {
    	Display display = getWindowManager().getDefaultDisplay(); 
    	// The float sizes are cast back to int when the bitmap is created.
    	float width = display.getWidth();
    	float height = display.getHeight();

        Bitmap primaryBm = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
        Bitmap secondaryBm = primaryBm.copy(Bitmap.Config.ARGB_8888, true);
        mDrawingSurface.resetBitmaps(primaryBm, secondaryBm);
    }

	@Override
	public void onClick(View v) {
		if (v.getId()==R.id.sf_undo) {
			ToolsManager.sCurrentTool.undo();
			CommandManagerImplementation.sInstance.redraw();
		} else if (v.getId()==R.id.sf_apply) {
			// Commands are stored in CommandsHeap first, so reopening this edge replays what was
			// applied.
			saveCommands();
			Bitmap orig = CommandManagerImplementation.sInstance.screenshot();
			RectF joinedBB = CommandManagerImplementation.sInstance.calculateJoinedBB();
			// Coordinates are truncated to int, e.g. left 10.7 and width 50.9 become 10 and 50;
			// createBitmap throws if the box is empty or runs past the screenshot.
			Bitmap drawnPart = Bitmap.createBitmap(orig, (int)joinedBB.left, (int)joinedBB.top, (int)joinedBB.width(), (int)joinedBB.height());
			
			BitmapCropper.Crop crop1 = new BitmapCropper.Crop();
			crop1.mBm = drawnPart;
			crop1.mCropTop = (int) joinedBB.top;
			// Margins measure from each screenshot edge; a 1080-wide screenshot with box right 600
			// gives mCropRight 480.
			crop1.mCropBottom = (int) (orig.getHeight() - joinedBB.bottom);
			crop1.mCropLeft = (int) joinedBB.left;
			crop1.mCropRight = (int) (orig.getWidth() - joinedBB.right);
			Log.e("CROP1", crop1.toString());
			Matrix m = new Matrix();
			Intent i = new Intent();
			
			if (orig != null) {
				// The same file name is overwritten on every apply.
				File f = new File(Environment.getExternalStorageDirectory(),"~pic.png");
				FileOutputStream fos = null;
				try {
					// The inner finally closes the stream even if compress fails; only a failed
					// open reaches the catch, which cancels and finishes without a result intent.
					try {
					fos = new FileOutputStream(f);
					drawnPart.compress(Bitmap.CompressFormat.PNG, 100, fos);
					}
					finally {
						IOUtils.closeQuietly(fos);
					}
				} catch (FileNotFoundException ex) {
					ex.printStackTrace();
					setResult(RESULT_CANCELED);
					finish();
					return;
				}

				// Padding is the crop's top-left minus the edge's first drawing point; crop left
				// 200 with point x 150 gives xpad_left 50, and it goes negative when the crop
				// starts before the point.
				Point[] edgePoints = mDrawingSurface.edgeDrawingPoints();
				int ypad_top = crop1.mCropTop - edgePoints[0].y;
				int xpad_left = crop1.mCropLeft - edgePoints[0].x;
				Log.e(">>>", ypad_top + " " + xpad_left);
				i.putExtra("bm", f.getAbsolutePath());
				i.putExtra("xpad_left", xpad_left);
				i.putExtra("ypad_top", ypad_top);
				setResult(RESULT_OK, i);

			} else {
				setResult(RESULT_CANCELED, i);
			}
			finish();
		} else if (v.getId()==R.id.sf_test) {
			// Commits the current tool's work and invalidates the surface to redraw it.
			ToolsManager.sCurrentTool.commit();
			mDrawingSurface.invalidate();
		} else if (v.getId() == R.id.level_down) {
			// Moves the selected command down; up is then always enabled and down is checked
			// again.
			SelectorTool selTool = (SelectorTool) ToolsManager.getTool(ToolsManager.TOOL.SELECTOR);
			CommandManagerImplementation.sInstance.goDown(selTool.mCommand);
			boolean canGoDown = CommandManagerImplementation.sInstance.canGoDown(selTool.mCommand);
			mLevelDown.setEnabled(canGoDown);
			mLevelUp.setEnabled(true);
		} else if (v.getId() == R.id.level_up) {
			// Mirror of level down: up is checked again and down is always enabled.
			SelectorTool selTool = (SelectorTool) ToolsManager.getTool(ToolsManager.TOOL.SELECTOR);
			CommandManagerImplementation.sInstance.goUp(selTool.mCommand);
			boolean canGoUp = CommandManagerImplementation.sInstance.canGoUp(selTool.mCommand);
			mLevelUp.setEnabled(canGoUp);
			mLevelDown.setEnabled(true);
		} else if (v.getId() == R.id.copy) {
			CommandManagerImplementation.sInstance.copyCurrent();
		} else if (v.getId() == R.id.delete) {
			// Acts on the current tool's command and does nothing when it is null; the redraw and
			// stopEditCommand follow the deletion.
			BaseCommand curr = ToolsManager.getCurrentTool().mCommand;
			if (curr != null) {
				CommandManagerImplementation.sInstance.deleteCommand(curr);
				CommandManagerImplementation.sInstance.redraw();
				ToolsManager.getCurrentTool().stopEditCommand();
			}
		} else if (v.getId() == R.id.makechar) {
			// Writes the cropped surface to src.png and starts CharMaker in this package with its
			// path; a failed open is only logged and the activity still starts.
			Bitmap bm = mDrawingSurface.crop();
			File f = new File(Environment.getExternalStorageDirectory(), "src.png");
			try {
				bm.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(f));
			} catch (FileNotFoundException ex) {
				ex.printStackTrace();
			}
			Intent i = new Intent();
			i.setClassName(getPackageName(), "com.lansatro.rigid.CharMaker");
			i.putExtra("src", f.getAbsolutePath());
			
			startActivity(i);
		}
		
	}	
	
	/**
	 * Replaces the edge's list with a new one, rewinds mCommandIndex to 0, and appends
	 * getNextCommand results until it returns null, keeping the manager's order.
	 */
	private void saveCommands() {
		CommandsHeap.sCommands.put(mEdgeId, new LinkedList<BaseCommand>());
		CommandManagerImplementation.sInstance.mCommandIndex = 0;
		while (true) {
			BaseCommand command = CommandManagerImplementation.sInstance.getNextCommand();
			if (command != null) 
				CommandsHeap.sCommands.get(mEdgeId).add(command);
			else
				break;
		}
	}
}
