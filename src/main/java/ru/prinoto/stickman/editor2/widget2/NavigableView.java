/*
 * Keeps the same pan-and-zoom matrix and inverse as the surface-view variant, but for an
 * ImageView. Each method that edits the matrix also inverts it, so inverseTransform maps screen
 * touches back to content coordinates, and init, not called by these constructors, must run to set
 * the viewport and base scale.
 */
package ru.prinoto.stickman.editor2.widget2;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

import ru.prinoto.stickman.editor2.utils.ScrProps;

public abstract class NavigableView extends ImageView {

    private static final int DEF_VIEWPORT_W = ScrProps.screenWidth;
    private static final int DEF_VIEWPORT_H = ScrProps.screenHeight;
    public static float MAX_ZOOM = 2.1f;
    public static float MIN_ZOOM = 0.6f;

    protected static float ZOOM_KOEFF = 1.1f;
    protected static float UNZOOM_KOEFF = 0.9f;

    /**
     * Current zoom level, bounded between MIN_ZOOM and MAX_ZOOM by zoom's and unzoom's checks.
     */
    public float mScaleKoeff = 1;
    protected Matrix mMatrix = new Matrix();
    protected Matrix mInvertMatrix = new Matrix();

    protected float[] mViewport = new float[2];

    //in the case we want our matrix to keep some offset no matter what
    protected int mConstantXOffset = 0;
    protected int mConstantYOffset = 0;

    /**
     * Set from ScrProps in both constructors; init, resetViewport and simpleScale build the matrix
     * scale on it.
     */
    protected float mDefaultMultiplier = 1.0f;

    protected void init() {
        mViewport = new float[] {DEF_VIEWPORT_W, DEF_VIEWPORT_H};
        mMatrix.setScale(mDefaultMultiplier, mDefaultMultiplier);

        mMatrix.invert(mInvertMatrix);
    }

    protected float getMultiplier() {
        return ScrProps.getMultiplier();
    }

    public NavigableView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mDefaultMultiplier = getMultiplier();
    }

    public NavigableView(Context context) {
        super(context);

        mDefaultMultiplier = getMultiplier();
    }

    public void shift(float x, float y) {
        //stop panning once the translation is more than half a screen past an edge
        float[] values = new float[9];
        mMatrix.getValues(values);
        // Truncated to int before the checks below, so a translation of 540.9 counts as 540.
        int xtrans = (int)values[Matrix.MTRANS_X];
        int ytrans = (int)values[Matrix.MTRANS_Y];

        // With screenWidth 1080, a positive dx is dropped past 540 and a negative dx below -540,
        // so panning can always return toward the screen.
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
        // Offsets are added after scaling, so they stay in screen pixels whatever the multiplier.
        mMatrix.postTranslate(mConstantXOffset, mConstantYOffset);
        mMatrix.invert(mInvertMatrix);
        // postInvalidate may be called off the UI thread, unlike the invalidate used elsewhere.
        postInvalidate();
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
        // An absolute level, not a step; the current translation is discarded when the scale is
        // set below.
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
        // Example: multiplier 1, identity start matrix, focus (50, 80), scalePerc 2 gives before
        // (50, 80) and after (100, 160), so a shift of (-50, -80) keeps the focus in place.
        startMatrix.mapPoints(before);

        float[] after = new float[] {focus[0], focus[1]};
        mMatrix.mapPoints(after);

        float dx = before[0] - after[0];
        float dy = before[1] - after[1];

        mMatrix.postTranslate(dx, dy);
        mMatrix.invert(mInvertMatrix);

        invalidate();
    }

    public void setScale(float f) {
        mScaleKoeff = f;
        mMatrix.setScale(mScaleKoeff, mScaleKoeff);
        // Centres the scaled viewport: screen and viewport 1080 wide with f 0.5 gives delta_x =
        // (1080 - 540) / 2 = 270.
        float delta_x = ((float)ScrProps.screenWidth - mViewport[0]*mScaleKoeff)/2.0f;
        float delta_y = ((float)ScrProps.screenHeight - mViewport[1]*mScaleKoeff)/2.0f;
        mMatrix.postTranslate(delta_x, delta_y);
        mMatrix.invert(mInvertMatrix);
        invalidate();
    }
}
