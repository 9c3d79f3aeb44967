/*
 * Lets the user edit a unit's skeleton of points and edges, and the bitmaps attached to those
 * edges, by touch on a pannable, zoomable scene. Touches go first to a gesture detector, which
 * handles double taps, then to a scale detector when two or more fingers are down, and otherwise
 * to one of two single-finger handlers. The point-editing handler drags points, and the free-edge
 * handler drags detached edges and tries to reattach them on release. The unit's free-edge list
 * picks the mode, so detaching or reattaching an edge changes both how later touches are routed
 * and how the unit is drawn. The handlers share capture state (mCaptured, mTouchOffset,
 * mLastX/mLastY, mStopMoving) that each ACTION_DOWN sets and each ACTION_UP clears. The selection
 * lives in this view and is mirrored into the unit.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import java.util.Set;

import ru.prinoto.stickman.editor2.utils.ScrProps;
import ru.prinoto.stickman.editor2.widget2.NavigableView;

/**
 * This view shows a skeleton and bitmaps to be edited
 */

public class EditView extends NavigableView {
    
    /**
     * Grab radius in scene coordinates, because every touch is passed through inverseTransform
     * before it is compared against this value.
     */
    public static final int CAPTURE_RAD = 60;
    
    /**
     * Set only when a free edge is grabbed by its body, and cleared on ACTION_UP; while set,
     * onDraw marks free-edge starts and unit points as drop targets.
     */
    private boolean mExposeVacantPoints = false; // for unattached edges edition
    
    /**
     * Only drawUnit reads this flag; makeThumb sets it so that bitmaps are drawn through the plain
     * paint.
     */
    private boolean mPreviewMode = false;
    
    public EditUnit mEditUnit;
    private SelectedCallback mSelectedCallback;
    
    /** Attached edge that may be moved or rotated */
    private EditEdge mActiveUnitEdge;
    
    /** Moved free edge */
    private EditEdge mActiveFreeEdge;
        
    private Paint mPaint;
    private Paint mGrayscalePaint;
    
    /** 
     * Currently active point, under finger (PC)
     */    
    private EditPoint mSelectedPoint;
    
    private ScaleGestureDetector mScaleGestureDetector;
        
    /** Last touch coords for view translation */
    private float mLastX = -1;
    private float mLastY = -1;
    
    /**
     * The point being dragged during the current gesture, set on ACTION_DOWN and cleared on
     * ACTION_UP; it is kept apart from mSelectedPoint, which outlives the gesture.
     */
    private EditPoint mCaptured;    
    /**
     * Finger position minus the grabbed point's position at touch down, so a drag keeps the point
     * at the same distance from the finger instead of jumping under it.
     */
    private float[] mTouchOffset = new float[] {0f, 0f};
    
    /**
     * Set when a pinch ends so that the finger still down neither drags nor pans; the next
     * ACTION_UP clears it.
     */
    private boolean mStopMoving;
    /**
     * Lower-right corner of the page rectangle drawn behind the unit, in scene coordinates.
     */
    private float[] mBorderBottomRight;
    /**
     * Adds bitmap filtering to every paint used on the canvas, so scaled bitmaps are drawn
     * smoothed.
     */
    private PaintFlagsDrawFilter mPaintFilter;
    
    private GestureDetector mGestureDetector;
    
    private Shader mBG;
    private Canvas mCanvas = new Canvas();
    
    public void updateSettings() {
        setBackgroundColor(Color.parseColor("#dbdce1"));
    }
        
    public EditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public EditView(Context context) {
        super(context);
        init();
    }
    
    @Override
    protected float getMultiplier() {
        // this view starts with the same dimensions as a device
        // but has all the level's canvas, so we need multiplier to have
        // both original sizes and appropriate scale level
        return FloatMath.sqrt(super.getMultiplier());
    }
    
    @Override
    protected void init() {
        super.init();

        // Must be set before the border and screenCenter values are computed, since both divide
        // the screen size by it.
        mDefaultMultiplier = getMultiplier();
        
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3f);
        mPaint.setColor(Color.RED);
        
        mGrayscalePaint = new Paint();
        mGrayscalePaint.setAntiAlias(true);
        mGrayscalePaint.setStyle(Paint.Style.STROKE);
        mGrayscalePaint.setStrokeWidth(3f);
        mGrayscalePaint.setColor(Color.RED);
        // Saturation 0 turns everything drawn with this paint gray; it is used for the dimmed unit
        // in attaching mode.
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorFilter f = new ColorMatrixColorFilter(cm);
        mGrayscalePaint.setColorFilter(f);
        
        mScaleGestureDetector = new ScaleGestureDetector(getContext(), new SceneScaleGestureListener());
        
        // Example: if super.getMultiplier() is 4, the multiplier here is 2, and a 720x1280 screen
        // gives a border corner of (365, 645).
        float yy = ScrProps.screenHeight / mDefaultMultiplier + 5f;
        float xx = ScrProps.screenWidth / mDefaultMultiplier + 5f;

        mBorderBottomRight = new float[] { xx, yy };
        
        mPaintFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
        
        mGestureDetector = new GestureDetector(new EditorGestureListener());
        
        updateSettings();
    }
    
            
    /**
     * Clears the active edge and the selected point, so that no selection from the previous unit
     * can point into the new one.
     */
    public void setUnit(EditUnit unit) {
        mEditUnit = unit;
        mActiveUnitEdge = null;
        mSelectedPoint = null;
        mEditUnit.updateAssets();
        invalidate();
    }
    
    /**
     * Any free edge switches the view into attaching mode, which changes touch routing in
     * onTouchEvent and makes the unit draw grayed.
     */
    public boolean isAttachingMode() {
        return mEditUnit.mFreeEdges.size() != 0;
    }
    
    
    /**
     * Moves the unit so that its base point is in the screen center
     */
    public void moveUnitToCenter(EditUnit unit) {
        // Subtracts the base point and then adds the center, so the base lands exactly on the
        // center; a base at (30, 40) with a center of (180, 320) ends at (180, 320).
        float[] center = screenCenter();
        unit.moveWhole(-unit.getBasePoint().x, -unit.getBasePoint().y);
        unit.moveWhole(center[0], center[1]);
        unit.updateAssets();
        invalidate();
    }

    /**
     * Each onScale call scales from the matrix saved at onScaleBegin, so the scale factors do not
     * compound on top of one another between callbacks.
     */
    class SceneScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

        private Matrix mStartScaleMatrix;
        float[] mCenter;
        
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The square root damps the pinch, so a detector factor of 1.21 applies as 1.1.
            float koeff = FloatMath.sqrt(detector.getScaleFactor());
            // Zooming works freely strictly between MIN_ZOOM and MAX_ZOOM; outside that range,
            // only a change that moves back toward the range is allowed.
            final boolean in = mScaleKoeff < MAX_ZOOM && mScaleKoeff > MIN_ZOOM;
            final boolean out = mScaleKoeff < MIN_ZOOM && koeff > 1;
            final boolean out2 = mScaleKoeff > MAX_ZOOM && koeff < 1;            
            
            if (in || out  || out2) {
                // The focus is fixed at onScaleBegin, so the pinch scales around where it started
                // rather than following the fingers.
                if (mCenter == null) {
                    mCenter = new float[] {detector.getFocusX(), detector.getFocusY()};
                }                
                simpleScale(mScaleKoeff * koeff, mCenter, mStartScaleMatrix);  
            }           
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mStartScaleMatrix = new Matrix(mMatrix);
            mCenter = new float[] {detector.getFocusX(), detector.getFocusY()};
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Keeps the remaining finger from dragging or panning after the pinch until it is
            // lifted.
            mStopMoving = true;
            mCenter = null;
            mStartScaleMatrix = null;
        }
        
    }
    
    
    /**
     * Bitmaps & points editor
     * @param event
     */
    private void processPointEditingTouch(MotionEvent event) {
        // Touch coordinates are converted to scene coordinates first, so that capture distances
        // and moves match the positions of the points.
        float[] pressedXY = {event.getX(), event.getY()};
        inverseTransform(pressedXY);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handleCommonTouchDown(pressedXY);
                break;
                
            case MotionEvent.ACTION_UP:
                // ACTION_UP clears mStopMoving, so the next gesture can move things again.
                mStopMoving = false;
                // onUpAction must run before mCaptured is cleared, because it updates the edges
                // around the captured point.
                onUpAction();
                mCaptured = null;
                mTouchOffset[0] = 0;
                mTouchOffset[1] = 0;
                break;
                
            case MotionEvent.ACTION_MOVE:
                if (mStopMoving) {
                    return;
                }
                
                if (mCaptured != null) {
                    // track prev point and move only captured
                    float dx = pressedXY[0] - mTouchOffset[0];
                    float dy = pressedXY[1] - mTouchOffset[1];
                    moveSelected(dx, dy);
                    // During the drag the edges are updated with the flag false; ACTION_UP repeats
                    // the update with the flag true through onUpAction.
                    updateRelativeEdges(mCaptured, false);
                } else if (mLastX != -1 || mLastY != -1) {
                    // we didn't capture anything = no point selected,
                    // just translate
                    shift(pressedXY[0] - mLastX, pressedXY[1] - mLastY);
                }
                break;
        }
        invalidate();
    }
    
    private void moveFreeEdgeByPoint(float dx, float dy) {
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        
        // A consumed event, such as the one where a double tap is detected, goes no further.
        if (!mGestureDetector.onTouchEvent(event)) {
            if (event.getPointerCount() >= 2) {
                try {
                    // An IllegalArgumentException from the scale detector is dropped, and the
                    // event still counts as handled.
                    mScaleGestureDetector.onTouchEvent(event);
                } catch (IllegalArgumentException iae) {
                }
            } else if (event.getPointerCount() <= 2) {
                // The mode is checked on every event, so after a double-tap detach the following
                // touches edit free edges.
                if (isAttachingMode()) {
                    processFreeEdgeTouch(event);
                } else {
                    processPointEditingTouch(event);
                }
            }
        }
        return true;
    }
    

    
    private void processFreeEdgeTouch(MotionEvent event) {
        float[] pressedXY = {event.getX(), event.getY()};
        inverseTransform(pressedXY);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handleFreeEdgeTouchDown(pressedXY);
                break;
                
            case MotionEvent.ACTION_UP:
                mStopMoving = false;
                mExposeVacantPoints = false;
                // An end-point drag has changed the edge's shape, so its box is updated before the
                // capture is cleared.
                if (mCaptured != null) {
                    mActiveFreeEdge.updateBb();
                    mCaptured = null;
                }
                mTouchOffset[0] = 0;
                mTouchOffset[1] = 0;
                
                if (mActiveFreeEdge != null) {
                    // The index is read before the attach attempt and is used to remove the edge
                    // from the free list only when tryAttach reports success.
                    int indx = mEditUnit.mFreeEdges.indexOf(mActiveFreeEdge);
                    if (mEditUnit.tryAttach(mActiveFreeEdge)) {
                        mEditUnit.mFreeEdges.remove(indx);
                    }
                    // This runs whether or not the attach succeeded, so the edge's box matches
                    // where it was left.
                    mActiveFreeEdge.updateBb();
                    mActiveFreeEdge = null;
                }
                break;
                
            case MotionEvent.ACTION_MOVE:
                if (mStopMoving) {
                    return;
                }
                
                // captured the end
                // captured the whole edge
                // nothing is captured
                float dx = pressedXY[0] - mTouchOffset[0];
                float dy = pressedXY[1] - mTouchOffset[1];

                // moving free edge
                if (mActiveFreeEdge != null) {
                    if (mCaptured != null) {
                        // A captured end follows the finger directly, while the start stays where
                        // it was.
                        mActiveFreeEdge.moveEndPoint(pressedXY[0], pressedXY[1]);
                    } else {
                        // Without an end capture, the whole edge moves; dx and dy are the finger
                        // position minus the offset of the start that was stored at touch down.
                        mActiveFreeEdge.move(dx, dy);
                    }
                    mActiveFreeEdge.updateBb();
                } else if (mLastX != -1 || mLastY != -1) {
                    // we didn't capture anything = no point selected,
                    // just translate
                    shift(pressedXY[0] - mLastX, pressedXY[1] - mLastY);
                }
                break;
        }
        invalidate();
    }


    /**
     * Tests are tried in order, and the first match wins: an end point within CAPTURE_RAD, then
     * the widened box around an edge, then a start point within CAPTURE_RAD. When nothing matches,
     * the press becomes a pan anchor.
     */
    private void handleFreeEdgeTouchDown(float[] pressedXY) {

        for (EditEdge free : mEditUnit.mFreeEdges) {
            if (free.mEnd.distance(pressedXY[0], pressedXY[1]) < CAPTURE_RAD) {
                // The undo snapshot is taken before any change, once per grab.
                writeUndo();
                mActiveFreeEdge = free;
                mCaptured = free.mEnd;
                // Setting -1 on both disables panning for this gesture.
                mLastX = -1;
                mLastY = -1;
                mTouchOffset[0] = pressedXY[0] - mActiveFreeEdge.mStart.x;
                mTouchOffset[1] = pressedXY[1] - mActiveFreeEdge.mStart.y;
                return;
            }
        }
        
        EditEdge act = findFreeEdgeInPoint(pressedXY);
        if (act != null) {
            writeUndo();
            mActiveFreeEdge = act;
            mLastX = -1;
            mLastY = -1;
            mTouchOffset[0] = pressedXY[0] - mActiveFreeEdge.mStart.x;
            mTouchOffset[1] = pressedXY[1] - mActiveFreeEdge.mStart.y;
            // Grabbing an edge by its body marks the vacant points, so the user can see where it
            // may be dropped.
            mExposeVacantPoints = true;
            return;
        }

        for (EditEdge free : mEditUnit.mFreeEdges) {
            if (free.mStart.distance(pressedXY[0], pressedXY[1]) < CAPTURE_RAD) {
                writeUndo();
                mActiveFreeEdge = free;
                mLastX = -1;
                mLastY = -1;
                mTouchOffset[0] = pressedXY[0] - mActiveFreeEdge.mStart.x;
                mTouchOffset[1] = pressedXY[1] - mActiveFreeEdge.mStart.y;
                return;
            }
        }

        // Nothing was hit, so the press position becomes the pan anchor that ACTION_MOVE measures
        // from.
        mActiveFreeEdge = null;
        mLastX = pressedXY[0];
        mLastY = pressedXY[1];
    }



    /**
     * When the unit has no points, nothing here changes, and the capture and pan state from before
     * remain.
     */
    private void handleCommonTouchDown(float[] pressedXY) {
        // searching for selected point
        EditPoint sel = findNearestPoint(pressedXY[0], pressedXY[1]);
        if (sel != null) {
            // Only the nearest point is tested, so a press at most CAPTURE_RAD away can grab it
            // and no other point.
            if (MathUtils.getLength(pressedXY[0], pressedXY[1], sel.x, sel.y) < CAPTURE_RAD) {
                mLastX = -1;
                mLastY = -1;
                mTouchOffset[0] = pressedXY[0] - sel.x;
                mTouchOffset[1] = pressedXY[1] - sel.y;
                mCaptured = sel;
                selectPoint(mCaptured);
                // The snapshot is taken once per drag, at touch down, so a whole drag undoes as
                // one step.
                writeUndo();
            } else {
                // to search the leaf edges
                setActiveEdge(null);
                mCaptured = null;
                selectPoint(null);
                mLastX = pressedXY[0];
                mLastY = pressedXY[1];
            }
        }               
    }

    
    private void onUpAction() {
        if (mCaptured != null) {
            updateRelativeEdges(mCaptured, true);
        }
    }
    

    /**
     * Update prev edge and all the children
     * @param p the moved point
     * @param countAttributes
     */
    private void updateRelativeEdges(EditPoint p, boolean countAttributes) {
           // also update upper edge since it is also from one point
           Set<EditEdge> rels = mEditUnit.getAllBottomEdgesOf(p);
           for (EditEdge sb : rels) {
               sb.updateBb();
           }
           
           EditEdge upper = mEditUnit.getUpperEdgeOf(p);
           if (upper != null) {
               upper.updateBb();
           }
    }
    
    
    public void moveSelected(float dx, float dy) {
        // The move acts on mCaptured, while the guard checks mSelectedPoint; handleCommonTouchDown
        // always sets both together.
        if (mSelectedPoint != null) {
            mCaptured.getOwnUnit().move(mCaptured, dx, dy);
        }        
    }
    
    
    /**
     * A linear scan by Euclidean distance; ties keep the earlier point because the comparison is
     * strict, and an empty point list gives null.
     */
    private EditPoint findNearestPoint(float x, float y) {
        EditPoint res = null;
        for (EditPoint p : mEditUnit.mPoints) {
            if (res == null) {
                res = p;
                continue;
            }
            
            if (Math.hypot(p.x - x, p.y - y) < Math.hypot(res.x - x, res.y - y)) {
                res = p;
            }
        }
        return res;
    }

    
    private EditEdge findFreeEdgeInPoint(float[] pointXY) {
        for (EditEdge edge : mEditUnit.mFreeEdges) {
            // The box of the edge's two points, widened by the grab radius on every side.
            RectF rect = new RectF(edge.mStart.x, edge.mStart.y, edge.mEnd.x, edge.mEnd.y);
            // Example: a start of (100, 100) and an end of (40, 200) sort to (40, 100, 100, 200),
            // and widening by 60 gives (-20, 40, 160, 260).
            rect.sort();
            rect.inset(-CAPTURE_RAD, -CAPTURE_RAD);
            // The first edge in list order whose box holds the point is returned, even if boxes
            // overlap.
            if (rect.contains(pointXY[0], pointXY[1])) {
                return edge;
            }
        }
        return null;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        
        if (isInEditMode()) {
            return;
        }
                
        // bitmap filtering
        canvas.setDrawFilter(mPaintFilter);
        
        // scene
        canvas.setMatrix(mMatrix);
                
        // The page is filled and then outlined with the shared paint; later draw calls change that
        // paint's style and color, so each one sets what it needs.
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.parseColor("#f1f4f5"));
        canvas.drawRect(0, 0, mBorderBottomRight[0], mBorderBottomRight[1] , mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2f);        
        mPaint.setColor(Color.parseColor("#9fa4b1"));
        canvas.drawRect(0, 0, mBorderBottomRight[0], mBorderBottomRight[1] , mPaint);
        
        // Drawing order sets the layering: bitmaps at the bottom, then free edges, then the
        // skeleton, and the vacant-point markers on top.
        drawUnit(canvas);
        drawFreeEdges(canvas);
        drawUnitSkeleton(canvas);
        
        if(mExposeVacantPoints) {
            drawVacantPoints(canvas);
        }
    }

    
    /**
     * Blue markers show free-edge starts and red markers show unit points, both translucent; the
     * alpha goes back to 255 at the end because mPaint is shared by every later draw.
     */
    private void drawVacantPoints(Canvas canvas) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.BLUE);
        mPaint.setAlpha(100);
        for (EditEdge edge : mEditUnit.mFreeEdges) {
            canvas.drawCircle(edge.mStart.x, edge.mStart.y, 35, mPaint);
        }
        
        mPaint.setColor(Color.RED);
        mPaint.setAlpha(100);
        for (EditPoint p : mEditUnit.mPoints) {
            canvas.drawCircle(p.x, p.y, 35, mPaint);
        }
        mPaint.setAlpha(255);
        
    }
    
    private void drawUnit(Canvas canvas) {
        if (mPreviewMode) {
            for(EditEdge edge : mEditUnit.mEdges) {
                if (edge.mBitmap != null) {
                    canvas.drawBitmap(edge.mBitmap, edge.mBitmapMatrix, mPaint);
                }
            }     
            return;
        }
        
        Paint paint = mPaint;
        // In attaching mode, the attached bitmaps are grayed and faded to alpha 60, so that the
        // free edges stand out.
        if (isAttachingMode()) {
            paint = mGrayscalePaint;
            paint.setAlpha(60);
        }
        for(EditEdge edge : mEditUnit.mEdges) {
            if (edge.mBitmap != null) {
                canvas.drawBitmap(edge.mBitmap, edge.mBitmapMatrix, paint);   
            }        
        }     
    }

    private void drawFreeEdges(Canvas canvas) {
        for (EditEdge edge : mEditUnit.mFreeEdges) {
            drawFreeEdge(canvas, mPaint, edge);
        }        
    }

    private void drawFreeEdge(Canvas canvas, Paint paint, EditEdge ue) {
        if (ue.mBitmap != null) {
            // The bitmap always uses mPaint, not the paint that is passed in, so it draws at
            // mPaint's current alpha.
            canvas.drawBitmap(ue.mBitmap, ue.mBitmapMatrix, mPaint);
        }   
        
        final boolean highlightPoints = ue == mActiveUnitEdge;
        
        canvas.drawLine(ue.mStart.x, ue.mStart.y, ue.mEnd.x, ue.mEnd.y, paint);
        drawPoint(canvas, paint, ue.mStart, highlightPoints);
        drawPoint(canvas, paint, ue.mEnd, highlightPoints);
        
    }
    
    
    /**
     * Moves through the edges in list order and wraps at both ends. With 5 edges, going -1 from
     * index 0 gives 4, and going +1 from 4 gives 5 % 5 = 0. Any step below 0 lands on the last
     * edge, and an active edge missing from the list counts as -1.
     */
    public void moveSelection(int direction) {
        if (mEditUnit.mEdges.size() != 0) {
            int indx = 0;
            if (mActiveUnitEdge != null) {
                indx = mEditUnit.mEdges.indexOf(mActiveUnitEdge);
            }
            indx += direction;
            if (indx < 0) {
                indx = mEditUnit.mEdges.size() - 1;
            }
            indx = indx % mEditUnit.mEdges.size();
            
            setActiveEdge(mEditUnit.mEdges.get(indx));
            // The newly active edge has its box updated before the redraw.
            mActiveUnitEdge.updateBb();
            invalidate();
        }
    }


    public void drawUnitSkeleton(Canvas canvas) {

        Paint paint = mPaint;
        if (isAttachingMode()) {
            paint = mGrayscalePaint;
            paint.setAlpha(60);
        }
        // setColor overwrites alpha, so the alpha set above is put back after it.
        final int alpha = paint.getAlpha();

        for (EditEdge sk_edge : mEditUnit.mEdges) {
            boolean isActive = sk_edge == mActiveUnitEdge;

            // The active edge is red and every other edge uses the dim color; drawPoint then
            // changes the paint color per point, which is why the color is set again on each pass.
            paint.setColor(isActive ? Color.RED : Colors.DEFAULT_COLOR_DIM);
            paint.setAlpha(alpha);
            canvas.drawLine(sk_edge.mStart.x, sk_edge.mStart.y, sk_edge.mEnd.x, sk_edge.mEnd.y, paint);

            drawPoint(canvas, paint, sk_edge.mStart, isActive);
            drawPoint(canvas, paint, sk_edge.mEnd, isActive);
        }

        EditPoint base = mEditUnit.getBasePoint();

        // The cross is drawn with the color and style that drawPoint left for the base point.
        drawPoint(canvas, paint, base, false);
        canvas.drawLine(base.x - 8, base.y - 8, base.x + 8, base.y + 8, paint);
        canvas.drawLine(base.x - 8, base.y + 8, base.x + 8, base.y - 8, paint);
    }

    
    private void drawPoint(Canvas canvas, Paint paint, 
            EditPoint pt, boolean active) 
    {
        // setColor also sets alpha, so the faded alpha of attaching mode is saved here and
        // restored after each color change.
        int alpha = paint.getAlpha();
        // A master point draws green, a slave yellow, and any other point red.
        if (pt.mAttachable == EditPoint.ATTACHABLE_MASTER) {
            paint.setColor(Color.GREEN);
            paint.setAlpha(alpha);
        } else if (pt.mAttachable == EditPoint.ATTACHABLE_SLAVE) {
            paint.setColor(Color.YELLOW);
            paint.setAlpha(alpha);
        } else {
            paint.setColor(Color.RED);
            paint.setAlpha(alpha);
        }
        
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        
        // Fixed points get no dot and show only the selection ring. A base point's dot has radius
        // 5 and any other dot radius 3, while rings have radius 7 around fixed points and 9 around
        // the rest.
        if (!pt.isFixed()) {
            canvas.drawCircle(pt.x, pt.y, pt.isBase() ? 5 : 3, paint);
        }        
        if (mSelectedPoint == pt) {
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(pt.x, pt.y, pt.isFixed() ? 7 : 9, paint);
        }
    }
    
    
        
    public void deleteSelected() {
        // The base point can never be deleted; for any other point an undo snapshot is written
        // before the deletion, and the selection is cleared after it.
        if (isPointDeletable(mSelectedPoint)) {
            writeUndo();
            mEditUnit.deletePoint(mSelectedPoint);
            selectPoint(null);
            setActiveEdge(null);
            invalidate();
        }
    }
    
    private boolean isPointDeletable(EditPoint pt) {
        return pt != null && !pt.isBase();
    }
    
    
    public EditPoint getSelectedPoint() {
        return mSelectedPoint;
    }   
    
    
    
    /**
     * @param selectedPoint the point to select
     */
    public void selectPoint(EditPoint selectedPoint) {
        // The callback hears the change before the edge selection follows it.
        mSelectedPoint = selectedPoint;
        if (mSelectedCallback != null) {
            if (mSelectedPoint == null) {
                mSelectedCallback.onUnselected();
            } else {
                mSelectedCallback.onSelected(mSelectedPoint);
            }
        }
        
        // if we pick a point, we also select its edge
        if (selectedPoint != null) {
            // A base point has no upper edge, so one of its immediate lower edges becomes active,
            // taken in the set's iteration order. Any other point activates the edge above it,
            // which may be null.
            if (selectedPoint.isBase()) {
                Set<EditEdge> bot = mEditUnit.getImmediateBottomEdgesOf(selectedPoint);
                if (bot.size() != 0) {
                    setActiveEdge(bot.iterator().next());
                }
            } else {
                setActiveEdge(mEditUnit.getUpperEdgeOf(selectedPoint));    
            }
        }        
    }
    
    public EditEdge getActiveEdge() {
        return mActiveUnitEdge;
    }
    
    /**
     * Simply set selection
     * @param edge 
     */
    public void setActiveEdge(EditEdge edge) {
        mActiveUnitEdge = edge;
        // The selection is copied into the unit so that the unit works with the same active edge
        // as this view.
        mEditUnit.mActiveEdge = edge;
    }


    private float[] screenCenter() {
        // Half the screen size in scene units; the border corner is this value doubled plus 5.
        return new float[] {
                ScrProps.screenWidth  / (mDefaultMultiplier * 2),
                ScrProps.screenHeight / (mDefaultMultiplier * 2)};
    }
    
    
    public static interface SelectedCallback {
        public void onSelected(EditPoint newSelected);
        public void onUnselected();
    }
    
        
    
    public void setOnSelectedCallback(SelectedCallback scb) {
        mSelectedCallback = scb;
    }

    /**
     * Makes a square bitmap of the given size with the unit drawn on it.
     */
    public Bitmap makeThumb(int size) {
        // RGB_565 has no alpha channel, so transparent areas of the thumbnail come out opaque.
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(b);
        
        setPreviewMode(true);
        // The matrix is shifted by the constant offsets and by the base point's coordinates before
        // drawing, and the same shifts are added back afterwards, so the view's matrix is left as
        // it was apart from the resetViewport calls.
        mMatrix.postTranslate(-mConstantXOffset, -mConstantYOffset);
        mMatrix.postTranslate(-mEditUnit.getBasePoint().x, -mEditUnit.getBasePoint().y);
        c.setMatrix(mMatrix);
        
        // onDraw applies mMatrix to the canvas itself, so the shifted matrix is what it draws
        // with.
        onDraw(c);
        
        mMatrix.postTranslate(mConstantXOffset, mConstantYOffset);
        mMatrix.postTranslate(mEditUnit.getBasePoint().x, mEditUnit.getBasePoint().y);
        
        setPreviewMode(false);
        
        return b;
    }

    private void setPreviewMode(boolean b) {
        mPreviewMode = b;
        // Each mode change resets the viewport through the parent view.
        resetViewport();
    }

    
    public boolean hasSelected() {
        return mSelectedPoint != null || mActiveUnitEdge != null;
    }

    public void editSelectedPoint() {
        if (mSelectedPoint != null) {
            EditPointDialog dialog = new EditPointDialog(this.getContext(), mSelectedPoint);
            dialog.show();
        }        
    }

    private void detachActive() {
        EditEdge act = getActiveEdge();
        // The edge goes onto the free list before it is detached; after this, isAttachingMode is
        // true and touches go to the free-edge handler.
        mEditUnit.mFreeEdges.add(act);
        mEditUnit.detach(act);
        act.updateBb();
        
    }
    
    public void writeUndo() {
        mEditUnit.writeUndo();
    }
    
    class EditorGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.e("!!!!", "DOUBLE TAP");
            EditEdge act = getActiveEdge();
            // Only an attached leaf edge can be detached, so edges that other edges hang from stay
            // in place.
            if (act != null && !act.isFree()) {
                if (mEditUnit.isLeaf(act)) {
                    detachActive();
                    invalidate();
                }
            }
            // Returning true consumes the event, so the second tap is not also handled as a touch
            // down.
            return true;
        }
        
        @Override
        public void onLongPress(MotionEvent e) {
        }
    }
    
    
    
    
    public static interface IContextMenuCallback {
        void addMenuItems(ContextMenu contextMenu);
        void onContextItemSelected(MenuItem item);
    }
}
