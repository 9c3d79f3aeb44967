/*
 * Runs a finger-painting screen that draws either a square item picture or a background picture.
 * The activity wires tool buttons, a width seek bar and colour fragments to a DrawView, which
 * draws onto a screen-sized offscreen bitmap. DrawView turns each finished touch gesture into a
 * path, paints it on that bitmap and keeps it in a history list, so undo can rebuild the bitmap
 * from the starting image and replay what is left. When the user confirms, getResult crops the
 * framed working area and the activity writes it out, either as a zip holding one PNG or as a
 * background image plus a thumbnail. onCreate must set DRAW_CHAR_SIZE, the background flag and any
 * starting bitmap before resetBitmap, because the working-area layout reads all three.
 */
package ru.prinoto.stickman.editor2.raster;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.prinoto.stickman.editor2.BrushSetupListener;
import ru.prinoto.stickman.editor2.R;
import ru.prinoto.stickman.editor2.holocolorpicker.ColorPicker;
import ru.prinoto.stickman.editor2.holocolorpicker.PaletteFragment;
import ru.prinoto.stickman.editor2.holocolorpicker.PickerFragment;
import ru.prinoto.stickman.editor2.utils.IOUtils;
import ru.prinoto.stickman.editor2.utils.ScrProps;

/**
 * Intent contract: EXTRA_BG chooses background mode, EXTRA_BG_DIR is the folder backgrounds are
 * written to, and EXTRA_EDIT_ITEM or EXTRA_EDIT_BG give a file path to start from. In item mode
 * the activity finishes with RESULT_OK and a "path" extra pointing at the saved zip, or
 * RESULT_CANCELED when nothing was drawn.
 */
public class FingerPaint extends Activity implements BrushSetupListener, View.OnClickListener, View.OnLongClickListener {

    private DrawView mDrawView;
    private PickerFragment mPickerFragment;
    private PaletteFragment mPaletteFragment;
    private SeekBar mSeekBrushWidth;
    private LinearLayout mControlsPanel;
    private LinearLayout mToolsString;
    private ImageButton mUndo;
    private ImageButton mBrush;
    private ToolStringButton mFill;
    private ImageButton mEraser;
    private ToolStringButton mCircle;
    private ToolStringButton mSquare;
    private ImageButton mBg;
    private ImageButton mDoCreate;

    private LinearLayout mColorContainer;
    private LinearLayout mPaletteContainer;

    private ImageButton mOpenBrushSettings;
    private ImageButton mCloseBrushSettings;

    /**
     * Static so that the static nested DrawView can read it; onCreate sets it to 7/8 of the
     * smaller screen dimension, which is the side of the square item area.
     */
    private static int DRAW_CHAR_SIZE;

    private static final int FINAL_CHAR_SIZE = 512;

    public static final String EXTRA_BG = "draw_bg";
    public static final String EXTRA_BG_DIR = "save_dir";
    public static final String EXTRA_EDIT_ITEM = "edit_item";
    public static final String EXTRA_EDIT_BG = "edit_bg";

    /**
     * Picks how a touch gesture builds its path in DrawView and how that path is filled or
     * stroked, both in the live preview and on commit.
     */
    enum DRAW_MODE {
        BRUSH,
        FILL,
        ERASE,
        SQUARE,
        CIRCLE,
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrProps.initialize(this);
        setContentView(R.layout.raster);

        mDrawView = new DrawView(this);
        FrameLayout frame = (FrameLayout) findViewById(R.id.raster_frame);
        FrameLayout.LayoutParams pars = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        frame.addView(mDrawView, pars);

        // Must run before resetBitmap below, because setupWorkingAreas sizes the item square from
        // this value.
        DRAW_CHAR_SIZE = ScrProps.minDim() * 7 / 8;

        mBrush = (ImageButton) findViewById(R.id.raster_brush);
        mBrush.setOnClickListener(this);

        mFill = (ToolStringButton) findViewById(R.id.raster_fill);
        mFill.setOnClickListener(this);
        mFill.setOnLongClickListener(this);

        mCircle = (ToolStringButton) findViewById(R.id.raster_circle);
        mCircle.setOnClickListener(this);
        mCircle.setOnLongClickListener(this);

        mSquare = (ToolStringButton) findViewById(R.id.raster_square);
        mSquare.setOnClickListener(this);
        mSquare.setOnLongClickListener(this);

        mEraser = (ImageButton) findViewById(R.id.raster_erase);
        mEraser.setOnClickListener(this);

        mBg = (ImageButton) findViewById(R.id.raster_bg);
        mBg.setOnClickListener(this);

        mUndo = (ImageButton) findViewById(R.id.raster_undo);
        mUndo.setOnClickListener(this);

        mDoCreate = (ImageButton) findViewById(R.id.do_create_item);
        mDoCreate.setOnClickListener(this);

        mColorContainer = (LinearLayout) findViewById(R.id.color_container);
        mPaletteContainer = (LinearLayout) findViewById(R.id.palette_cont);

        mToolsString = (LinearLayout) findViewById(R.id.tools_string);

        mOpenBrushSettings = (ImageButton) findViewById(R.id.open_brush_sett);
        mOpenBrushSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBrushSettings();
            }
        });

        mCloseBrushSettings = (ImageButton) findViewById(R.id.close_brush_sett);
        mCloseBrushSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideBrushSettings();
            }
        });

        mControlsPanel = (LinearLayout) findViewById(R.id.controls_raster);

        // The flag has to reach the view before resetBitmap, since it decides whether the working
        // area is a square item frame or a wide background frame.
        boolean isBg = getIntent().getBooleanExtra(EXTRA_BG, false);
        mDrawView.mBackground = isBg;
        if (!isBg && getIntent().hasExtra(EXTRA_EDIT_ITEM)) {
            String bmpath = getIntent().getStringExtra(EXTRA_EDIT_ITEM);
            Bitmap bm = BitmapFactory.decodeFile(bmpath);
            // A file that cannot be decoded shows a short message, and drawing starts on an empty
            // canvas instead.
            if (bm == null) {
                Toast.makeText(this, "cannot read bitmap", Toast.LENGTH_SHORT).show();
            } else {
                mDrawView.mInitialBitmap = bm;
            }
        } else if (isBg && getIntent().hasExtra(EXTRA_EDIT_BG)) {
            String bmpath = getIntent().getStringExtra(EXTRA_EDIT_BG);
            Bitmap bm = BitmapFactory.decodeFile(bmpath);
            if (bm == null) {
                Toast.makeText(this, "cannot read bitmap", Toast.LENGTH_SHORT).show();
            } else {
                mDrawView.mInitialBitmap = bm;
                // With a background image to edit, the background-colour button is hidden.
                mBg.setVisibility(View.GONE);
            }
        }

        // Creates the working bitmap, lays out the working area and copies any starting bitmap
        // into its top-left corner.
        mDrawView.resetBitmap();

        mPaletteFragment = new PaletteFragment(this, this);
        mPickerFragment = new PickerFragment();
        getFragmentManager().beginTransaction().add(R.id.color_frag, mPaletteFragment).commit();

        mSeekBrushWidth = (SeekBar) findViewById(R.id.seek_brush_width);
        // While the thumb is dragged, the view shows a sample stroke at the current width and
        // colour, and it hides the sample once the drag ends.
        mSeekBrushWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                onWidthChanged(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mDrawView.mDrawDemoLine = true;
                mDrawView.invalidate();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mDrawView.mDrawDemoLine = false;
                mDrawView.invalidate();
            }
        });
        // Starts the bar at its midpoint; the change listener turns that progress into the first
        // brush width.
        mSeekBrushWidth.setProgress(mSeekBrushWidth.getMax() / 2);

        // The picker reports which colour it edited through the style: FILL means the background
        // colour and any other style means the brush colour.
        mPickerFragment.mColorCallback = new ColorPicker.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color, Paint.Style what) {
                if (what == Paint.Style.FILL) {
                    mDrawView.updateBgColor(color);
                } else {
                    mDrawView.updateBrushColor(color);
                }
                mDrawView.invalidate();
            }
        };

        if (mDrawView.mBackground) {
            mPickerFragment.mBgMode = true;
        } else {
            mBg.setVisibility(View.GONE);
        }

        mFill.mShowTriangle = true;
        // Runs the click handler for the brush button, so the activity opens in brush mode with
        // the settings panel shown.
        mBrush.performClick();
    }

    @Override
    public void onClick(View view) {
        // Each tool branch sets the view's mode through a setXMode helper. The fill, circle and
        // square branches also reorder the tool strip so that the chosen shape tool is the one
        // left visible.
        if (view.getId() == R.id.raster_bg) {
            mPickerFragment.mBgMode = true;
            mPickerFragment.show(getFragmentManager(), "picker");
        } else if (view.getId() == R.id.raster_fill) {
            setFillMode();
            rearrangeToolsString(DRAW_MODE.FILL);
            showBrushSettings();
        } else if (view.getId() == R.id.raster_brush) {
            setBrushMode();
            showBrushSettings();
        } else if (view.getId() == R.id.raster_erase) {
            setEraseMode();
            showBrushSettings();
        } else if (view.getId() == R.id.raster_undo) {
            mDrawView.undo();
        } else if (view.getId() == R.id.do_create_item) {
            create();
        } else if (view.getId() == R.id.raster_circle) {
            rearrangeToolsString(DRAW_MODE.CIRCLE);
            setCircleMode();
        } else if (view.getId() == R.id.raster_square) {
            rearrangeToolsString(DRAW_MODE.SQUARE);
            setSquareMode();
        }
    }

    /**
     * A long press on any of the three shape tools shows all three again, so the user can switch
     * shape; returning true consumes the press and stops a click from following.
     */
    @Override
    public boolean onLongClick(View view) {
        mFill.setVisibility(View.VISIBLE);
        mCircle.setVisibility(View.VISIBLE);
        mSquare.setVisibility(View.VISIBLE);

        if (view.getId() == R.id.raster_circle) {

        } else if (view.getId() == R.id.raster_fill) {

        } else if (view.getId() == R.id.raster_square) {

        }

        return true;
    }

    /**
     * In background mode saveBackground finishes the activity itself. In item mode a null path
     * means nothing was drawn, which gives a cancelled result, and the activity finishes either
     * way.
     */
    private void create() {
        try {
            if (mDrawView.mBackground) {
                saveBackground();
            } else {
                String path = saveItem();
                if (path == null) {
                    Toast.makeText(this, R.string.cannot_item, Toast.LENGTH_SHORT).show();
                    setResult(RESULT_CANCELED);
                } else {
                    Intent data = new Intent();
                    data.putExtra("path", path);
                    setResult(RESULT_OK, data);
                }
                finish();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps seek-bar progress to pixels as (progress + 10) * 1.2, truncated: progress 0 gives 12
     * px, and progress 50 gives 72 px.
     */
    @Override
    public void onWidthChanged(int width) {
        mDrawView.mBrushWidth = (int) (((width + 10) * 1.2));
        mDrawView.mPaint.setStrokeWidth(mDrawView.mBrushWidth);
        mDrawView.invalidate();
    }

    @Override
    public void onColorChanged(int color, Paint.Style what) {
        mDrawView.mBrushColor = color;
        mDrawView.mPaint.setColor(mDrawView.mBrushColor);
        mDrawView.invalidate();
    }

    /**
     * Opens the full picker in brush-colour mode, so the colour chosen there goes to the brush and
     * not the background.
     */
    @Override
    public void addColor() {
        mPickerFragment.mBgMode = false;
        mPickerFragment.show(getFragmentManager(), "picker");
    }

    /**
     * Draws and records strokes. mWorkingBitmap is screen sized and holds all committed drawing;
     * mPath holds the gesture in progress, and mHistory holds one Command per finished gesture for
     * undo and final rendering. The working area sits at (mBmX, mBmY) with size mBmWidth x
     * mBmHeight, and everything outside it is covered by mDimArea.
     */
    public static class DrawView extends ImageView {
        private DRAW_MODE mMode = DRAW_MODE.BRUSH;

        private static final float MINP = 0.25f;
        private static final float MAXP = 0.75f;
        private Path mPath = new Path();
        private Path mHelpingPath = new Path();
        /**
         * Four rectangles covering everything outside the working area; they are drawn over the
         * canvas so only the framed part looks active.
         */
        private Path mDimArea = new Path();
        private Paint mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        private Canvas mOffscreenCanvas;
        private Bitmap mWorkingBitmap;
        private Bitmap mInitialBitmap;
        private Paint mPaint = new Paint();
        private Paint mDimPaint = new Paint();
        private Paint mErasePaint = new Paint();
        private static final int DIM = 0xff444444;
        private int mBmWidth;
        private int mBmHeight;
        private int mBmX;
        private int mBmY;
        private boolean mFullScreen = false;

        /**
         * Drawn under the working bitmap on every frame, so pixels cleared by the eraser show this
         * colour.
         */
        private int mBgColor = 0xffeeeeee;
        private int mBrushColor = Color.RED;
        private float mBrushWidth = 30f;

        private LinkedList<Command> mHistory = new LinkedList<>();
        private Path mBrushDemo = new Path();
        private Path mBrushDemoDim = new Path();
        public boolean mDrawDemoLine = false;

        /**
         * Repeating checkerboard used to preview the eraser on the sample stroke, since an erase
         * stroke has no colour of its own.
         */
        private Shader mCheckersShader;

        private boolean mBackground = false;

        public DrawView(Context context) {
            super(context);
            init();
        }

        public DrawView(Context context, AttributeSet set) {
            super(context);
            init();
        }

        private void init() {
            mBitmapPaint = new Paint(Paint.DITHER_FLAG);
            mPaint.setAntiAlias(true);
            mPaint.setDither(true);
            mPaint.setColor(Color.RED);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeWidth(12);

            mDimPaint.setColor(DIM);
            mDimPaint.setStyle(Paint.Style.FILL);

            // The checkers drawable is tiled in both directions by the shader.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.checkers);
            mCheckersShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }

        /**
         * Recycles the previous bitmap and creates a fresh one at full screen size.
         * setupWorkingAreas must run before the starting bitmap is drawn, because it supplies mBmX
         * and mBmY. The starting bitmap is copied at its own size, without scaling.
         */
        private void resetBitmap() {
            if (mWorkingBitmap != null) {
                mWorkingBitmap.recycle();
            }
            mWorkingBitmap = Bitmap.createBitmap(ScrProps.screenWidth, ScrProps.screenHeight, Bitmap.Config.ARGB_8888);
            setupWorkingAreas();

            if (mInitialBitmap!=null) {
                Canvas canvas = new Canvas(mWorkingBitmap);
                canvas.drawBitmap(mInitialBitmap, mBmX, mBmY, null);
            }

            mOffscreenCanvas = new Canvas(mWorkingBitmap);
        }

        private void setupWorkingAreas() {
            mDimArea.reset();

            // Background frame: a 250 px margin on the left and right, and a top and bottom margin
            // scaled by the screen ratio so the frame keeps the screen's shape. On a 1920x1080
            // screen the ratio is about 1.78, offsetY is 140.625, the area is 1420 x 798 and it
            // sits at (250, 140).
            if (mBackground) {
                final float BUFFER = 250f;
                float scrRatio = (float) ScrProps.screenWidth / ScrProps.screenHeight;
                float offsetX = BUFFER;
                float offsetY = offsetX / scrRatio;

                mBmWidth = (int) (ScrProps.screenWidth - offsetX * 2);
                mBmHeight = (int) (ScrProps.screenHeight - offsetY * 2);

                mDimArea.addRect(0, 0, ScrProps.screenWidth, offsetY, Path.Direction.CCW);
                mDimArea.addRect(0, 0, offsetX, ScrProps.screenHeight, Path.Direction.CCW);
                mDimArea.addRect(0, mBmHeight+offsetY, ScrProps.screenWidth, ScrProps.screenHeight, Path.Direction.CCW);
                mDimArea.addRect(mBmWidth+offsetX, 0, ScrProps.screenWidth, ScrProps.screenHeight, Path.Direction.CCW);

                mBmX = (int) offsetX;
                mBmY = (int) offsetY;
            } else {
                // Item frame: a square DRAW_CHAR_SIZE wide, placed 250 px from the right edge and
                // centred vertically. On 1920x1080, a size of 945 gives x = 725 and y of about 67.
                // On a portrait 1080x1920 screen x becomes 1080 − 945 − 250 = −115, which
                // getResult later clamps.
                mBmWidth = DRAW_CHAR_SIZE;
                mBmHeight = DRAW_CHAR_SIZE;
                final float BUFFER = 250f;

                float x = ScrProps.screenWidth - DRAW_CHAR_SIZE - BUFFER;
                float y = (ScrProps.screenHeight - mBmHeight) / 2;

                mDimArea.addRect(0, 0, ScrProps.screenWidth, y, Path.Direction.CCW);
                mDimArea.addRect(0, 0, x, ScrProps.screenHeight, Path.Direction.CCW);
                mDimArea.addRect(0, y+mBmHeight, ScrProps.screenWidth, ScrProps.screenHeight, Path.Direction.CCW);
                mDimArea.addRect(x+mBmWidth, 0, ScrProps.screenWidth, ScrProps.screenHeight, Path.Direction.CCW);

                mBmX = (int) x;
                mBmY = (int) y;
            }

            // Sample stroke for the width bar: a cubic curve from the origin to (3r, 0), with r =
            // 150, so it is 450 px long. It is shifted so its middle lies at the screen centre.
            mBrushDemo.reset();
            float r = DrawView.TOUCH_TOLERANCE*50f;
            mBrushDemo.cubicTo(r, -r, r*2, r, r*3, 0);
            Matrix transf = new Matrix();
            transf.setTranslate(ScrProps.screenWidth / 2 - 3*r/2, ScrProps.screenHeight / 2);
            mBrushDemo.transform(transf);
            RectF demorect = new RectF();
            mBrushDemo.computeBounds(demorect, false);
            // The curve's bounds grow by 50 px on every side to make the white panel drawn behind
            // the sample.
            int demorectoffset = 50;
            demorect.left -= demorectoffset;
            demorect.top -= demorectoffset;
            demorect.right += demorectoffset;
            demorect.bottom += demorectoffset;
            mBrushDemoDim.reset();
            mBrushDemoDim.addRect(demorect, Path.Direction.CCW);
        }

        /**
         * Repeats the layout when the view is resized; the sizes come from ScrProps and not from w
         * and h.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            setupWorkingAreas();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (isInEditMode()) {
                return;
            }

            // Layer order: background colour, then committed drawing, then the gesture in
            // progress, then the dim frame, then the width sample on top.
            canvas.drawColor(mBgColor);

            canvas.drawBitmap(mWorkingBitmap, 0, 0, mBitmapPaint);

            // The eraser preview uses the background colour, so it looks just like the cleared
            // pixels will look after commit.
            mPaint.setColor(mMode == DRAW_MODE.ERASE ? mBgColor : mBrushColor);

            switch (mMode) {
                // The fill preview draws the closed helping path and not mPath, so the user sees
                // the shape closed back to the start point while still drawing.
                case FILL:
                    mPaint.setStyle(Paint.Style.FILL);
                    canvas.drawPath(mHelpingPath, mPaint);
                    mPaint.setStyle(Paint.Style.STROKE);
                    canvas.drawPath(mHelpingPath, mPaint);
                    break;
                case SQUARE:
                    mPaint.setStyle(Paint.Style.FILL);
                    canvas.drawPath(mPath, mPaint);
                    mPaint.setStyle(Paint.Style.STROKE);
                    canvas.drawPath(mPath, mPaint);
                    break;
                case CIRCLE:
                    mPaint.setStyle(Paint.Style.FILL);
                    canvas.drawPath(mPath, mPaint);
                    break;
                case BRUSH:
                case ERASE:
                    mPaint.setStyle(Paint.Style.STROKE);
                    canvas.drawPath(mPath, mPaint);
                    break;
            }

            if (!mFullScreen) {
                canvas.drawPath(mDimArea, mDimPaint);
            }

            if (mDrawDemoLine) {
                // The shared dim paint is set to white for the panel and then set back, because
                // mDimArea is drawn with this same paint on the next frame.
                mDimPaint.setColor(0xffffffff);
                canvas.drawPath(mBrushDemoDim, mDimPaint);
                mDimPaint.setColor(DIM);

                if (mMode == DRAW_MODE.ERASE) {
                    mPaint.setShader(mCheckersShader);
                }
                canvas.drawPath(mBrushDemo, mPaint);
                // The shader is cleared so it does not leak into later preview or commit drawing
                // with mPaint.
                mPaint.setShader(null);
            }
        }

        /**
         * Last accepted touch point, and the point where the gesture started; square and circle
         * measure from the start point.
         */
        private float mX, mY;
        private float mStartX, mStartY;
        /**
         * Also scales the width sample, through r = TOUCH_TOLERANCE * 50.
         */
        private static final float TOUCH_TOLERANCE = 3;

        /**
         * Starts a new gesture: both paths restart at the touch point so the fill preview and the
         * stroke share one origin.
         */
        private void onTouchDown(float x, float y) {
            mPath.reset();
            mHelpingPath.reset();
            mPath.moveTo(x, y);
            mHelpingPath.set(mPath);
            mX = x;
            mY = y;
            mStartX = mX;
            mStartY = mY;
        }

        private void onTouchMove(float x, float y) {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);
            // Moves of less than 3 px on both axes are skipped, so mX and mY stay at the last
            // point that was accepted.
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                switch (mMode) {
                    case ERASE:
                    case BRUSH:
                    case FILL:
                        // Smooths the freehand line: the last point is the control point and the
                        // curve ends halfway to the new point. From (100,100) to (110,104) the
                        // curve runs to (105,102).
                        mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                        break;
                    case SQUARE:
                        mPath.reset();
                        // Rebuilt on every move, so the rectangle always spans from the start
                        // point to the finger.
                        mPath.addRect(mStartX, mStartY, x, y, Path.Direction.CCW);
                        mPath.close();
                        break;
                    case CIRCLE:
                        mPath.reset();
                        // The radius uses only horizontal distance: with a start of (200,200) and
                        // the finger at (260,400), the radius is 60.
                        mPath.addCircle(mStartX, mStartY, Math.abs(mStartX - x), Path.Direction.CCW);
                        mPath.close();
                        break;
                }
                mX = x;
                mY = y;
            }
            // Runs on every move, including skipped ones, so the closed preview always matches
            // mPath.
            if (mMode == DRAW_MODE.FILL) {
                mHelpingPath.set(mPath);
                mHelpingPath.close();
            }
        }

        /**
         * Commits the gesture to the offscreen bitmap and records it. Freehand modes first draw a
         * line to the last accepted point, finishing the final half segment; a tap with no
         * movement leaves a zero-length line that the round cap draws as a dot.
         */
        private void onTouchUp() {
            Paint curPaint = mPaint;
            if (mMode == DRAW_MODE.ERASE) {
                mPath.lineTo(mX, mY);
                // The eraser paints with CLEAR on a copy of the paint, so committed erasing makes
                // pixels transparent without changing mPaint's transfer mode.
                mErasePaint = new Paint(mPaint);
                mErasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                curPaint = mErasePaint;
            } else if (mMode == DRAW_MODE.BRUSH || mMode == DRAW_MODE.FILL) {
                mPath.lineTo(mX, mY);
            }
            switch (mMode) {
                case FILL:
                    mPaint.setStyle(Paint.Style.FILL);
                    mOffscreenCanvas.drawPath(mHelpingPath, curPaint);
                    mPaint.setStyle(Paint.Style.STROKE);
                    mOffscreenCanvas.drawPath(mHelpingPath, curPaint);
                    mHelpingPath.reset();
                    // mPath is closed before it is copied into history, so a replay draws the same
                    // closed shape the helping path showed.
                    mPath.close();
                    break;
                case SQUARE:
                    mPaint.setStyle(Paint.Style.FILL);
                    mOffscreenCanvas.drawPath(mPath, curPaint);
                    mPaint.setStyle(Paint.Style.STROKE);
                    mOffscreenCanvas.drawPath(mPath, curPaint);
                    break;
                case CIRCLE:
                    mPaint.setStyle(Paint.Style.FILL);
                    mOffscreenCanvas.drawPath(mPath, curPaint);
                    break;
                case BRUSH:
                case ERASE:
                    mPaint.setStyle(Paint.Style.STROKE);
                    mOffscreenCanvas.drawPath(mPath, curPaint);
                    break;
                default:
                    break;
            }
            Command command = new Command();
            // The path is copied because mPath is reset right after and reused by the next
            // gesture.
            command.mPath = new Path(mPath);
            command.mColor = curPaint.getColor();
            command.mWidth = curPaint.getStrokeWidth();
            command.mMode = mMode;
            mHistory.add(command);

            mPath.reset();
        }

        private void updateBrushColor(int color) {
            mBrushColor = color;
        }

        private void updateBgColor(int color) {
            mBgColor = color;
        }

        private class Command {
            float mWidth;
            int mColor;
            Path mPath;
            DRAW_MODE mMode;

            @Override
            public String toString() {
                StringBuilder builder = new StringBuilder();
                builder.append("color ").append(Integer.toHexString(mColor)).append(", ");
                builder.append("width ").append(mWidth).append(", ");
                builder.append("mode ").append(mMode.name());
                return builder.toString();
            }
        }

        /**
         * Returns false when the history is empty. Otherwise it rebuilds the bitmap from the
         * starting image alone, drops the newest command, replays the rest and returns whether any
         * commands remain.
         */
        public boolean undo() {
            if (mHistory.size() == 0) {
                return false;
            }
            resetBitmap();
            mHistory.pollLast();
            drawCommands(mOffscreenCanvas);
            invalidate();
            return mHistory.size() != 0;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            // Returning true for every event keeps the view receiving the rest of the gesture
            // after ACTION_DOWN.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    onTouchDown(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    onTouchMove(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    onTouchUp();
                    invalidate();
                    break;
            }
            return true;
        }

        /**
         * Renders the starting image and every command onto a fresh screen-sized bitmap and crops
         * the working area. An item with no commands gives null, while a background is always
         * produced, even when blank.
         */
        public Bitmap getResult() {
            boolean noDrawings = mHistory == null || mHistory.size() == 0;
            if (!mBackground && noDrawings) {
                return null;
            }

            Bitmap bitmap;
            // RGB_565 has no alpha, which is enough for an opaque background; items use ARGB_8888
            // so erased and untouched pixels stay transparent.
            if (mBackground) {
                bitmap = Bitmap.createBitmap(mWorkingBitmap.getWidth(), mWorkingBitmap.getHeight(), Bitmap.Config.RGB_565);
            } else {
                bitmap = Bitmap.createBitmap(mWorkingBitmap.getWidth(), mWorkingBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            }
            // createBitmap refuses negative origins, so a frame that starts off screen, such as x
            // = −115 on a portrait screen, is cropped from 0 instead. The clamped value also stays
            // in the view's fields.
            mBmX = mBmX <= 0 ? 0 : mBmX;
            mBmY = mBmY > 0 ? mBmY : 0;

            Canvas canvas = new Canvas(bitmap);
            if (mBackground) {
                // As on screen, the picture lies over the background colour: it is drawn in a layer
                // of its own, where erased pixels become clear and show that colour.
                bitmap.eraseColor(mBgColor);
                canvas.saveLayer(null, null);
            }
            if (mInitialBitmap != null) {
                canvas.drawBitmap(mInitialBitmap, mBmX, mBmY, null);
            }

            drawCommands(canvas);
            // Pops the layer saved in background mode, compositing the drawing over the background
            // colour; in item mode no layer was saved and this does nothing.
            canvas.restoreToCount(1);

            return Bitmap.createBitmap(bitmap, mBmX, mBmY, mBmWidth, mBmHeight);
        }

        private void drawCommands(Bitmap targetBm) {
            Canvas canvas = new Canvas(targetBm);
            drawCommands(canvas);
        }

        /**
         * Starts from a copy of mPaint so anti-aliasing, joins and caps match the live drawing,
         * then sets each command's own colour, width and transfer mode. Erase commands use CLEAR,
         * so when they are replayed over the starting image they still punch holes in it.
         */
        private void drawCommands(Canvas canvas) {
            Paint mTmpPaint = new Paint(mPaint);
            for (Command command : mHistory) {
                mTmpPaint.setColor(command.mColor);
                mTmpPaint.setStrokeWidth(command.mWidth);
                mTmpPaint.setXfermode(command.mMode == DRAW_MODE.ERASE ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
                switch (command.mMode) {
                    case BRUSH:
                    case ERASE:
                        mTmpPaint.setStyle(Paint.Style.STROKE);
                        canvas.drawPath(command.mPath, mTmpPaint);
                        break;
                    case CIRCLE:
                        mTmpPaint.setStyle(Paint.Style.FILL);
                        canvas.drawPath(command.mPath, mTmpPaint);
                        break;
                    case FILL:
                    case SQUARE:
                        mTmpPaint.setStyle(Paint.Style.FILL);
                        canvas.drawPath(command.mPath, mTmpPaint);
                        mTmpPaint.setStyle(Paint.Style.STROKE);
                        canvas.drawPath(command.mPath, mTmpPaint);
                        break;
                }
            }
        }
    }

    /**
     * Crops a centred 256 x 256 square; a 1420 x 798 background gives an origin of (582, 271). A
     * source smaller than 256 on either side gives a negative origin, which createBitmap rejects.
     */
    private static Bitmap makeThumb(Bitmap src) {
        final int THUMB_SIZE = 256;
        int x = (src.getWidth() - THUMB_SIZE) / 2;
        int y = (src.getHeight() - THUMB_SIZE) / 2;
        return Bitmap.createBitmap(src, x, y, THUMB_SIZE, THUMB_SIZE);
    }

    /**
     * Writes the image and a thumbnail named after the current time, both compressed as JPEG at
     * quality 90, and returns the shared base name. The thumbnail must be cut before res is
     * recycled, and both bitmaps are unusable after this call.
     */
    private String doSaveBg(String path, Bitmap res) throws FileNotFoundException {
        Bitmap thumb = makeThumb(res);

        String name = "bg" + System.currentTimeMillis();
        File cf = new File(path, name + ".png");
        File ct = new File(path, "thumb_" + name + ".png");

        FileOutputStream out = new FileOutputStream(cf);
        res.compress(Bitmap.CompressFormat.JPEG, 90, out);
        IOUtils.closeQuietly(out);
        res.recycle();

        out = new FileOutputStream(ct);
        thumb.compress(Bitmap.CompressFormat.JPEG, 90, out);
        IOUtils.closeQuietly(out);
        thumb.recycle();

        return name;
    }

    /**
     * With no folder in the intent it returns without a result and without finishing. Otherwise it
     * finishes whether or not the write worked, and sets RESULT_OK only when it did.
     */
    private void saveBackground() {
        String saveDir = getIntent().getStringExtra(EXTRA_BG_DIR);
        if (TextUtils.isEmpty(saveDir)) {
            return;
        }
        try {
            doSaveBg(saveDir, mDrawView.getResult());
            setResult(RESULT_OK);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        finish();
    }

    /**
     * Returns null when nothing was drawn. Otherwise it writes one zip entry, src.png, to a fixed
     * file in the external storage root; opening the stream truncates any earlier file of that
     * name. PNG ignores the quality value, so the picture is stored losslessly.
     */
    private String saveItem() throws IOException {
        Bitmap result = mDrawView.getResult();
        if (result == null) {
            return null;
        }

        File save = new File(Environment.getExternalStorageDirectory(), "static_item.zip");
        save.createNewFile();

        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(save), 1024*32));
            zos.putNextEntry(new ZipEntry("src.png"));
            result.compress(Bitmap.CompressFormat.PNG, 100, zos);
            zos.closeEntry();
        } finally {
            IOUtils.closeQuietly(zos);
        }
        return save.getAbsolutePath();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Selection is inverted in this class: unselectAllButtons marks every tool selected, then the
     * active tool is set unselected.
     */
    private void setBrushMode() {
        unselectAllButtons();
        mBrush.setSelected(false);
        mDrawView.mMode = DRAW_MODE.BRUSH;
        mDrawView.mPaint.setColor(mDrawView.mBrushColor);
    }

    /**
     * Colour is left alone here, because onDraw uses the background colour for the eraser preview.
     */
    private void setEraseMode() {
        unselectAllButtons();
        mEraser.setSelected(false);
        mDrawView.mMode = DRAW_MODE.ERASE;
    }

    /**
     * Hides the other two shape tools, so only the chosen one remains in the strip until a long
     * press shows all three again.
     */
    private void setFillMode() {
        unselectAllButtons();

        mSquare.setVisibility(View.GONE);
        mCircle.setVisibility(View.GONE);

        mFill.setSelected(false);
        mDrawView.mMode = DRAW_MODE.FILL;
        mDrawView.mPaint.setColor(mDrawView.mBrushColor);
    }

    private void setSquareMode() {
        unselectAllButtons();

        mFill.setVisibility(View.GONE);
        mCircle.setVisibility(View.GONE);

        mSquare.setSelected(false);
        mDrawView.mMode = DRAW_MODE.SQUARE;
        mDrawView.mPaint.setColor(mDrawView.mBrushColor);
    }

    private void setCircleMode() {
        unselectAllButtons();

        mSquare.setVisibility(View.GONE);
        mFill.setVisibility(View.GONE);

        mCircle.setSelected(false);
        mDrawView.mMode = DRAW_MODE.CIRCLE;
        mDrawView.mPaint.setColor(mDrawView.mBrushColor);
    }

    private void unselectAllButtons() {
        mBrush.setSelected(true);
        mEraser.setSelected(true);
        mFill.setSelected(true);
        mSquare.setSelected(true);
        mCircle.setSelected(true);
    }

    /**
     * Reorders the strip so the chosen shape tool comes last, and marks only that tool with the
     * corner triangle.
     */
    private void rearrangeToolsString(DRAW_MODE mode) {
        mToolsString.removeAllViews();

        if (mode == DRAW_MODE.FILL) {
            mToolsString.addView(mCircle);
            mToolsString.addView(mSquare);
            mToolsString.addView(mFill);
            mFill.mShowTriangle = true;
            mSquare.mShowTriangle = false;
            mCircle.mShowTriangle = false;
        } else if (mode == DRAW_MODE.CIRCLE) {
            mToolsString.addView(mSquare);
            mToolsString.addView(mFill);
            mToolsString.addView(mCircle);
            mFill.mShowTriangle = false;
            mSquare.mShowTriangle = false;
            mCircle.mShowTriangle = true;
        } else if (mode == DRAW_MODE.SQUARE) {
            mToolsString.addView(mFill);
            mToolsString.addView(mCircle);
            mToolsString.addView(mSquare);
            mFill.mShowTriangle = false;
            mSquare.mShowTriangle = true;
            mCircle.mShowTriangle = false;
        }
    }

    /**
     * Back closes the brush settings panel first; only a second press leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (mColorContainer.getVisibility() == View.VISIBLE) {
            hideBrushSettings();
        } else {
            super.onBackPressed();
        }
    }

    public void showBrushSettings() {
        mColorContainer.setVisibility(View.VISIBLE);
        // The palette is hidden for the eraser, which clears pixels and uses no colour.
        if (mDrawView.mMode == DRAW_MODE.ERASE) {
            mPaletteContainer.setVisibility(View.GONE);
        } else {
            mPaletteContainer.setVisibility(View.VISIBLE);
        }
    }

    public void hideBrushSettings() {
        mColorContainer.setVisibility(View.GONE);
    }

    /**
     * Image button that can draw a small triangle bitmap in its lower-left corner, 8 px in from
     * the left and bottom edges. It is built from the layout through the attribute constructor.
     */
    public static class ToolStringButton extends ImageButton {

        public boolean mShowTriangle = false;
        private Bitmap mTriangle;

        public ToolStringButton(Context context, AttributeSet attrs) {
            super(context, attrs);
            mTriangle = BitmapFactory.decodeResource(context.getResources(), R.drawable.triangle);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (mShowTriangle) {
                int x = 8;
                int y = getHeight() - mTriangle.getHeight() - 8;
                canvas.drawBitmap(mTriangle, x, y, null);
            }
        }
    }
}
