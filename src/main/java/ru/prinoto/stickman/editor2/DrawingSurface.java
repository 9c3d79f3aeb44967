/*
 * Editing surface that paints the drawing held by the shared CommandManagerImplementation instance
 * under the view matrix inherited from NavigableView. It routes touches to the current
 * ToolsManager tool in scene coordinates and cuts a face crop through a mask bitmap. Touches go
 * first to a double-tap detector and are then mapped back through the view transform. One finger
 * drives the tool or drags the canvas, and two fingers zoom when multitouch is allowed. Zooming
 * sets mStopDrawing and the next up or cancel clears it. crop() temporarily swaps in mAdditMat so
 * onDraw can render into an off-screen canvas.
 */
package ru.prinoto.stickman.editor2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import ru.prinoto.stickman.editor2.commands.CommandManagerImplementation;
import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.utils.IOUtils;
import ru.prinoto.stickman.editor2.utils.ScrProps;
import ru.prinoto.stickman.editor2.widget2.NavigableView;

public class DrawingSurface extends NavigableView {

    protected static final int BACKGROUND_COLOR = 0xffcccccc;
    private GestureDetector mGestureDetector;
    private SceneScaleGestureListener mGestListener;

    private Bitmap mMask;
    public int mEdgeLength;
    private Paint mEdgePaint;
    private boolean mStopDrawing;
    private Path mClipPath;
    private DrawingSurfaceListener mSimpleListener = new DrawingSurfaceListener();
    public boolean mMovingCanvas = true;
    public boolean mNoMultitouch = true;
    /**
     * Set on every ACTION_DOWN; in shift mode the drag offset is measured from this down point.
     */
    private float mLastX = -Float.MIN_VALUE, mLastY = -Float.MIN_VALUE;
    private Rect mWorkingBitmapRect;
    private ScaleGestureDetector mScaleDetector;
    private Paint mFramePaint;
    private float[] mMatrixData = new float[9];
    public boolean mMakeScreenshot = false;
    int mScreenShotCount = 0;
    private boolean mCropMode = true;
    private int mMaskOffsetX;
    private int mMaskOffsetY;
    private Paint mClearPaint;
    private Bitmap mTop;
    private Paint mMaskPaint;

    /**
     * When non-null, onDraw uses this matrix instead of mMatrix, clears to transparent and draws
     * commands only; crop() sets it for its off-screen pass and resets it to null afterwards.
     */
    Matrix mAdditMat;

    public DrawingSurface(Context context) {
        super(context);
        init();
    }

    public DrawingSurface(Context context, AttributeSet attrSet) {
        super(context, attrSet);
        init();
    }

    @Override
    protected void init() {
        super.init();

        mWorkingBitmapRect = new Rect();
        mFramePaint = new Paint();
        mFramePaint.setColor(0xFF00FF00);
        mFramePaint.setStyle(Paint.Style.STROKE);
        
        mClearPaint = new Paint();
        mClearPaint.setColor(0xFFFF0000);
        mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        mEdgePaint = new Paint();
        mEdgePaint.setColor(Color.WHITE);
        mEdgePaint.setStrokeWidth(3f);

        mScaleDetector = new ScaleGestureDetector(getContext(), new SceneScaleGestureListener());
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        	
        	@Override
        	public boolean onDoubleTap(MotionEvent e) {
	        	// Converts the screen tap to scene coordinates for the tool; returning true makes
	        	// onTouchEvent stop early for this event.
	        	float[] touch = new float[] {e.getX(), e.getY()};
	        	inverseTransform(touch);
	        	ToolsManager.getCurrentTool().onDoubleTap(new PointF(touch[0], touch[1]));
        		return true;
        	}
        });
        
        mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMaskPaint.setColor(0xFF000000);
        mMaskPaint.setAlpha(150);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Decoded as ARGB_8888 so the bitmap keeps an alpha channel for setMaskBitmap to extract.
        Bitmap squareFace = BitmapFactory.decodeResource(getResources(), R.drawable.face_mask, options);
        setMaskBitmap(squareFace);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	if (mGestureDetector.onTouchEvent(event)) {
    		return true;
    	}
    	
        float[] sceneTouch = new float[] {event.getX(), event.getY()};
        inverseTransform(sceneTouch);
        // Rewriting the event location means the scale detector and DrawingSurfaceListener both
        // receive scene coordinates, so the listener applies no transform of its own.
        event.setLocation(sceneTouch[0], sceneTouch[1]);

        if (event.getPointerCount() >= 2) {

            // With multitouch off, extra fingers are swallowed. Otherwise zooming switches to the
            // selector tool and sets mStopDrawing, so leftover single-finger moves don't draw.
            if (mNoMultitouch)
                return true;

            mScaleDetector.onTouchEvent(event);
            ToolsManager.setTool(ToolsManager.TOOL.SELECTOR);
            mStopDrawing = true;
        } else {
            mSimpleListener.onTouch(this, event);
        }

        return true;
    }

    public void resetBitmaps(Bitmap firstLayer, Bitmap secondLayer) {
        CommandManagerImplementation.sInstance.setBitmapsPair(firstLayer, secondLayer);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isInEditMode()) {
            canvas.drawColor(Color.BLUE);
            return;
        }

        if (mAdditMat == null) {
            canvas.setMatrix(mMatrix);
            // mMatrixData[0] is the x scale entry of the view matrix, handed to the command
            // manager on each normal frame.
            mMatrix.getValues(mMatrixData);
            CommandManagerImplementation.sInstance.setScaleFactor(mMatrixData[0]);
        } else {
            canvas.setMatrix(mAdditMat);
        }

        // Gray behind the normal view, transparent during crop so the crop bitmap holds only drawn
        // content.
        canvas.drawColor((mAdditMat == null) ? BACKGROUND_COLOR : Color.TRANSPARENT);

        super.onDraw(canvas);
        
        if (mAdditMat == null) {
            CommandManagerImplementation.sInstance.draw(canvas);
        } else {
        	CommandManagerImplementation.sInstance.drawCommandsOnly(canvas);
        }

        // making screenshot
        if (mMakeScreenshot) {
            // The screenshot is drawn at screen size without the view matrix after a full redraw
            // and saved as scr0.png, scr1.png and so on. The flag is cleared afterwards, so one
            // frame is saved per request, even when the file can't be opened.
            final Bitmap bm = Bitmap.createBitmap(ScrProps.screenWidth, ScrProps.screenHeight, Bitmap.Config.ARGB_8888);
            Canvas cn = new Canvas(bm);

            CommandManagerImplementation.sInstance.redraw();
            CommandManagerImplementation.sInstance.draw(cn);


            File f = new File(Environment.getExternalStorageDirectory(), "scr" + mScreenShotCount++ + ".png");
            try {
                FileOutputStream fos = new FileOutputStream(f);
                bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
                IOUtils.closeQuietly(fos);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            mMakeScreenshot = false;
        }

        // A 4 px black line under a 2 px white one keeps the edge marker visible on light and dark
        // content; it is also drawn into crop()'s off-screen pass.
        Point[] edge = edgeDrawingPoints();
        mEdgePaint.setColor(Color.BLACK);
        mEdgePaint.setStrokeWidth(4f);
        canvas.drawLine(edge[0].x, edge[0].y, edge[1].x, edge[1].y, mEdgePaint);
        mEdgePaint.setColor(Color.WHITE);
        mEdgePaint.setStrokeWidth(2f);
        canvas.drawLine(edge[0].x, edge[0].y, edge[1].x, edge[1].y, mEdgePaint);
        
        if (pMask != null)
        	canvas.drawBitmap(pMask, 0, 0, mFramePaint);
        
    }

    /**
     * Centers a horizontal segment of mEdgeLength on the primary bitmap: for an 800x600 bitmap and
     * length 200 the points are (300, 300) and (500, 300).
     */
    public Point[] edgeDrawingPoints() {
        Bitmap bm = CommandManagerImplementation.sInstance.mPrimaryBitmap;
        int x1 = (bm.getWidth() - mEdgeLength) / 2;
        int x2 = x1 + mEdgeLength;
        int y = bm.getHeight() / 2;
        Point p1 = new Point(x1, y);
        Point p2 = new Point(x2, y);
        return new Point[]{p1, p2};
    }

    Bitmap pMask;
    
    public void setMaskBitmap(Bitmap cropMask) {
    	// Keeps only the mask's alpha and places it horizontally centered, one sixth of the screen
    	// height from the top. mClipPath covers the screen around that window with four
    	// rectangles: on a 1080x1920 screen with a 600x600 mask the window spans x 240 to 840 and
    	// y 320 to 920.
    	mMask = cropMask.extractAlpha();
    	int mwidth = mMask.getWidth();
    	int mheight = mMask.getHeight();
    	mMaskOffsetX = ScrProps.screenWidth/2 - mwidth/2;
    	mMaskOffsetY = ScrProps.screenHeight/6;
    	
    	int width = ScrProps.screenWidth;
    	int height = ScrProps.screenHeight;
    	mClipPath = new Path();
    	mClipPath.addRect(0, 0, width, mMaskOffsetY, Path.Direction.CW);
    	mClipPath.addRect(0, mMaskOffsetY, mMaskOffsetX, mMaskOffsetY + mheight, Path.Direction.CW);
    	mClipPath.addRect(mMaskOffsetX + mwidth, mMaskOffsetY, width, mMaskOffsetY + mheight, Path.Direction.CW);
    	mClipPath.addRect(0, mMaskOffsetY + mheight, width, height, Path.Direction.CW);
    }
    
    public Bitmap crop() {
    	mCropMode = true;
    	
    	// The scene is first rendered through onDraw with the mask offset undone, so squareFace
    	// holds exactly the screen area under the mask window.
    	Bitmap squareFace = Bitmap.createBitmap(mMask.getWidth(), mMask.getHeight(), Bitmap.Config.ARGB_8888);
    	Canvas canvas = new Canvas(squareFace);
    	Matrix m = new Matrix();
    	m.setTranslate(-mMaskOffsetX, -mMaskOffsetY);
    	
    	mAdditMat = m;
    	
    	canvas.setMatrix(m);
    	mMaskPaint.setAlpha(0);
		onDraw(canvas);
        mMaskPaint.setAlpha(128);
		
    	int width = mMask.getWidth();
    	int height = mMask.getHeight();
    	Bitmap face = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    	Canvas faceCanvas = new Canvas(face);
    	
        // save the clean slate
    	final int count = faceCanvas.saveLayer(0, 0, width, height, null, Canvas.ALL_SAVE_FLAG);

    	Paint paint = new Paint();
        faceCanvas.drawBitmap(squareFace, 0, 0, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT) );
        faceCanvas.drawBitmap(mMask, 0, 0, paint);
        paint.setXfermode(null);
        if (mTop != null) {
        	faceCanvas.drawBitmap(mTop, 0, 0, paint);
        }

        faceCanvas.restoreToCount(count);

        // Clearing mAdditMat lets the next regular onDraw use mMatrix and the gray background
        // again.
        mCropMode = false;
    	mAdditMat = null;
    	
    	return face;
    }

    private class DrawingSurfaceListener implements View.OnTouchListener {
        private final int BLOCKING_TIME = 250_000_000;
        /**
         * True when the current gesture drags the canvas instead of feeding the tool.
         */
        private boolean mShiftMode = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean handled = false;
            PointF touchPoint = new PointF(event.getX(), event.getY());
            float[] sceneTouch = new float[] {event.getX(), event.getY()};
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mLastX = sceneTouch[0];
                    mLastY = sceneTouch[1];
                    handled = ToolsManager.getCurrentTool().handleDown(touchPoint);
                    // A down the tool doesn't claim turns the whole gesture into a canvas drag.
                    mShiftMode = !handled;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!mStopDrawing) {
                        if (mShiftMode) {
                            if (mMovingCanvas) {
                                // mLastX and mLastY are only set on ACTION_DOWN, so each move
                                // shifts by the offset from the down point.
                                shift(sceneTouch[0] - mLastX, sceneTouch[1] - mLastY);
                            }
                        }else {
                            ToolsManager.getCurrentTool().handleMove(touchPoint);
                        }
                    } else {
                        // After a zoom, moves are dropped until the finger lifts.
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (!mStopDrawing) {
                        // Cancel is treated like up. The tool only gets the up if no zoom
                        // interrupted the gesture, and the flag clears here so the next gesture
                        // draws again.
                        ToolsManager.getCurrentTool().handleUp(touchPoint);
                    }
                    mStopDrawing = false;
                    break;
            }
            invalidate();

            return true;
        }

    }

    private class SceneScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

        float[] mCenter;
        Matrix mStartScaleMatrix;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();

            // we don't want to scale it too much
            float factorSqr = FloatMath.sqrt(factor);

            // Zoom proceeds inside (MIN_ZOOM, MAX_ZOOM), or outside that range only in the
            // direction back toward it. At exactly MIN_ZOOM or MAX_ZOOM none of the three holds,
            // so the step is skipped.
            boolean isInRange = mScaleKoeff < MAX_ZOOM && mScaleKoeff > MIN_ZOOM;
            boolean isTooSmall = mScaleKoeff < MIN_ZOOM && factor > 1;
            boolean isTooHuge = mScaleKoeff > MAX_ZOOM && factor < 1;

            if (isInRange || isTooSmall || isTooHuge) {
                if (mCenter == null)
                    mCenter = new float[]{detector.getFocusX(), detector.getFocusY()};
                // The focus captured in onScaleBegin is reused, so the pivot doesn't follow the
                // fingers during one gesture, and each step starts from mStartScaleMatrix.
                simpleScale(mScaleKoeff * factorSqr, mCenter, mStartScaleMatrix);
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Trivial commands are deleted before zooming starts, and the matrix at that moment is
            // kept as the base for every onScale call.
            CommandManagerImplementation.sInstance.deleteTrivialCommands();
            mStartScaleMatrix = new Matrix(mMatrix);
            mCenter = new float[]{detector.getFocusX(), detector.getFocusY()};
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Ending a zoom blocks drawing until the next up or cancel and drops the per-gesture
            // pivot and base matrix.
            mStopDrawing = true;
            mCenter = null;
            mStartScaleMatrix = null;
        }
    }
}
