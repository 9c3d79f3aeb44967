/*
 * Keeps a pan-and-zoom matrix for a SurfaceView plus its inverse, which every method that edits
 * the matrix recomputes right afterwards so inverseTransform can map screen touches back to
 * content coordinates. init, not called by these constructors, sets the viewport to screen size
 * and the scale to the base multiplier. shift, zoom, unzoom, simpleScale, setScale and
 * resetViewport all edit that one matrix.
 */
package ru.prinoto.stickman.editor2.widget2;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.SurfaceView;

import ru.prinoto.stickman.editor2.utils.ScrProps;

public abstract class NavigableSurfaceView extends SurfaceView {

    /**
     * Read once when this class initializes, so later changes to ScrProps do not reach these
     * values.
     */
    private static final int DEF_VIEWPORT_W = ScrProps.screenWidth;
    private static final int DEF_VIEWPORT_H = ScrProps.screenHeight;
    public static float MAX_ZOOM = 2.1f;
    public static float MIN_ZOOM = 0.6f;

    protected static float ZOOM_KOEFF = 1.1f;
    protected static float UNZOOM_KOEFF = 0.9f;

    public float mScaleKoeff = 1;
    protected Matrix mMatrix = new Matrix();
    protected Matrix mInvertMatrix = new Matrix();

    protected float[] mViewport = new float[2];

    //in the case we want our matrix to keep some offset no matter what
    protected int mConstantXOffset = 0;
    protected int mConstantYOffset = 0;

    protected float mDefaultMultiplier = 1.0f;

    protected void init() {
        mViewport = new float[] {DEF_VIEWPORT_W, DEF_VIEWPORT_H};
        mMatrix.setScale(mDefaultMultiplier, mDefaultMultiplier);

        // If the matrix cannot be inverted, for example with a zero multiplier, invert returns
        // false and leaves the old inverse in place.
        mMatrix.invert(mInvertMatrix);
    }

    protected float getMultiplier() {
        return ScrProps.getMultiplier();
    }

    public NavigableSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mDefaultMultiplier = getMultiplier();
    }

    public NavigableSurfaceView(Context context) {
        super(context);

        mDefaultMultiplier = getMultiplier();
    }

    public void shift(float x, float y) {
        //stop panning once the translation is more than half a screen past an edge
        float[] values = new float[9];
        mMatrix.getValues(values);
        int xtrans = (int)values[Matrix.MTRANS_X];
        int ytrans = (int)values[Matrix.MTRANS_Y];

        // With screenWidth 1080 the limit is 540: a rightward move is dropped once x translation
        // exceeds 540, a leftward one once it is below -540, while moves back toward the screen
        // stay allowed.
        boolean b1 = xtrans > ScrProps.screenWidth - ScrProps.screenWidth * 0.5 && x > 0;
        boolean b2 = xtrans < -ScrProps.screenWidth * 0.5 && x < 0;
        x = b1 || b2 ? 0 : x;

        boolean b3 = ytrans > ScrProps.screenHeight - ScrProps.screenHeight * 0.5 && y > 0;
        boolean b4 = ytrans < -ScrProps.screenHeight * 0.5 && y < 0;
        y = b3 || b4 ? 0 : y;

        mMatrix.postTranslate(x, y);
        mMatrix.invert(mInvertMatrix);
        invalidate();
    }

    public void resetViewport() {
        mScaleKoeff = 1f;

        mMatrix.reset();
        mMatrix.setScale(mDefaultMultiplier, mDefaultMultiplier);
        mMatrix.postTranslate(mConstantXOffset, mConstantYOffset);
        mMatrix.invert(mInvertMatrix);
        postInvalidate();
    }

    public boolean zoom() {
        // From 1.0, seven steps succeed (1.1^7 is about 1.95); the eighth would give about 2.14,
        // so it returns false and changes nothing.
        if (mScaleKoeff*ZOOM_KOEFF > MAX_ZOOM) {
            return false;
        }

        mScaleKoeff = mScaleKoeff*ZOOM_KOEFF;
        // postScale without a pivot scales about the screen origin, so content also drifts toward
        // or away from the top-left corner.
        mMatrix.postScale(ZOOM_KOEFF, ZOOM_KOEFF);
        mMatrix.invert(mInvertMatrix);
        invalidate();

        return true;
    }

    public boolean unzoom() {
        // From 1.0, four steps reach about 0.656; a fifth would give about 0.59, below 0.6, and is
        // refused.
        if (mScaleKoeff*UNZOOM_KOEFF < MIN_ZOOM) {
            return false;
        }

        mScaleKoeff = mScaleKoeff*UNZOOM_KOEFF;
        mMatrix.postScale(UNZOOM_KOEFF, UNZOOM_KOEFF);
        mMatrix.invert(mInvertMatrix);
        invalidate();

        return true;
    }

    protected void transform(float[] point) {
        mMatrix.mapPoints(point);
    }

    public void inverseTransform(float[] point) {
        mInvertMatrix.mapPoints(point);
    }

    public void simpleScale(float scalePerc, float[] focus, Matrix startMatrix) {
        if (startMatrix == null) {
            return;
        }
        // scalePerc is an absolute level, not a step: the matrix scale becomes scalePerc times the
        // base multiplier, and the current translation is dropped.
        mScaleKoeff = scalePerc;

        float[] vals = new float[9];
        mMatrix.getValues(vals);
        float tx = vals[2];
        float ty = vals[5];

        // scale
            mMatrix.setScale(mScaleKoeff * mDefaultMultiplier,
                    mScaleKoeff * mDefaultMultiplier);

        //keep the focus point where the start matrix put it
        float[] before = new float[] {focus[0], focus[1]};
        // With base multiplier 1, an identity start matrix, focus (100, 100) and scalePerc 2,
        // before is (100, 100) and after is (200, 200), so translating by (-100, -100) keeps the
        // focus fixed on screen.
        startMatrix.mapPoints(before);

        float[] after = new float[] {focus[0], focus[1]};
        mMatrix.mapPoints(after);

        float dx = before[0] - after[0];
        float dy = before[1] - after[1];

        mMatrix.postTranslate(dx, dy);
        mMatrix.invert(mInvertMatrix);
    }

    public void setScale(float f) {
        mScaleKoeff = f;
        mMatrix.setScale(mScaleKoeff, mScaleKoeff);
        // Centres the scaled viewport without the base multiplier: with screen and viewport 1080
        // wide and f 0.5, delta_x is (1080 - 540) / 2 = 270; before init the viewport is zero,
        // giving half the screen.
        float delta_x = ((float)ScrProps.screenWidth - mViewport[0]*mScaleKoeff)/2.0f;
        float delta_y = ((float)ScrProps.screenHeight - mViewport[1]*mScaleKoeff)/2.0f;
        mMatrix.postTranslate(delta_x, delta_y);
        mMatrix.invert(mInvertMatrix);
        invalidate();
    }
}
