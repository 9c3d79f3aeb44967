/*
 * Shows a hue wheel and combines the chosen hue with up to three linked bars into one colour. A
 * touch on the ring sets mHue; the SV bar supplies saturation and value, the value bar scales the
 * value further, and the opacity bar supplies alpha. After any change, update hands each bar the
 * colour that comes before its own step, redraws, and passes the result to the listener. The
 * centre circle shows the old colour on its left half and the current one on its right.
 */
package ru.prinoto.stickman.editor2.holocolorpicker;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ru.prinoto.stickman.editor2.R;

/**
 * Hue wheel with a draggable pointer. The centre shows the old colour (left half) and the new one
 * (right half). Linked bars add saturation, value and opacity to the hue.
 */
public class ColorPicker extends View {

    public interface OnColorChangedListener {
        public void onColorChanged(int color, Paint.Style mode);
    }

    /**
     * Red, yellow, green, cyan, blue, magenta and red again, one per 60 degrees, so the sweep
     * closes without a seam where 0 and 360 degrees meet.
     */
    private static final int[] HUES = new int[] {0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF,
            0xFF0000FF, 0xFFFF00FF, 0xFFFF0000};

    private int mWheelRadius;
    private int mWheelThickness;
    private int mCenterRadius;
    private int mCenterHaloRadius;
    private int mPointerRadius;
    private int mPointerHaloRadius;

    /**
     * Degrees, clockwise from the right; the same angle as on the wheel.
     */
    private float mHue = 0;
    private int mOldCenterColor = Color.RED;

    private SVBar mSVBar;
    private OpacityBar mOpacityBar;
    private ValueBar mValueBar;
    private OnColorChangedListener mListener;

    private Paint mWheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mPointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mHaloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF mCenterRect = new RectF();

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = getResources();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColorPicker);
        mWheelRadius = a.getDimensionPixelSize(R.styleable.ColorPicker_color_wheel_radius,
                res.getDimensionPixelSize(R.dimen.color_wheel_radius));
        mWheelThickness = a.getDimensionPixelSize(R.styleable.ColorPicker_color_wheel_thickness,
                res.getDimensionPixelSize(R.dimen.color_wheel_thickness));
        mCenterRadius = a.getDimensionPixelSize(R.styleable.ColorPicker_color_center_radius,
                res.getDimensionPixelSize(R.dimen.color_center_radius));
        mCenterHaloRadius = a.getDimensionPixelSize(R.styleable.ColorPicker_color_center_halo_radius,
                res.getDimensionPixelSize(R.dimen.color_center_halo_radius));
        mPointerRadius = a.getDimensionPixelSize(R.styleable.ColorPicker_color_pointer_radius,
                res.getDimensionPixelSize(R.dimen.color_pointer_radius));
        mPointerHaloRadius = a.getDimensionPixelSize(R.styleable.ColorPicker_color_pointer_halo_radius,
                res.getDimensionPixelSize(R.dimen.color_pointer_halo_radius));
        a.recycle();

        // The sweep gradient is centred at the origin because onDraw translates the canvas to the
        // view centre before drawing the ring.
        mWheelPaint.setShader(new SweepGradient(0, 0, HUES, null));
        mWheelPaint.setStyle(Paint.Style.STROKE);
        mWheelPaint.setStrokeWidth(mWheelThickness);
        mHaloPaint.setColor(0x50000000);
        mCenterPaint.setStyle(Paint.Style.FILL);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mListener = listener;
    }

    public void addSVBar(SVBar bar) {
        mSVBar = bar;
        bar.setColorPicker(this);
        // Passing false gives the new bar its base colour without reporting a colour change to the
        // listener.
        update(false);
    }

    public void addOpacityBar(OpacityBar bar) {
        mOpacityBar = bar;
        bar.setColorPicker(this);
        update(false);
    }

    public void addValueBar(ValueBar bar) {
        mValueBar = bar;
        bar.setColorPicker(this);
        update(false);
    }

    public void setOldCenterColor(int color) {
        mOldCenterColor = color;
        invalidate();
    }

    /**
     * The hue with the bars applied, opacity included.
     */
    public int getColor() {
        float[] hsv = currentHsv();
        // Without an opacity bar the colour is fully opaque.
        int alpha = mOpacityBar != null ? mOpacityBar.getOpacity() : 0xFF;
        return Color.HSVToColor(alpha, hsv);
    }

    private float[] currentHsv() {
        float s = 1;
        float v = 1;
        if (mSVBar != null) {
            s = mSVBar.getSaturation();
            v = mSVBar.getValue();
        }
        if (mValueBar != null) {
            // The value bar multiplies rather than replaces: an SV value of 0.8 and a value bar at
            // 0.5 give 0.4.
            v *= mValueBar.getValue();
        }
        return new float[] {mHue, s, v};
    }

    /**
     * Called by a linked bar after the user moved it.
     */
    void onBarChanged() {
        update(true);
    }

    /**
     * Gives every bar the colour before its own step, then redraws and reports the colour.
     */
    private void update(boolean notify) {
        float[] hsv = currentHsv();
        if (mSVBar != null) {
            // The SV bar starts from the pure hue at full saturation and value.
            mSVBar.setColor(Color.HSVToColor(new float[] {mHue, 1, 1}));
        }
        if (mValueBar != null) {
            // The value bar gets the SV bar's value before its own factor is applied, so moving it
            // does not change its own gradient.
            float v = mSVBar != null ? mSVBar.getValue() : 1;
            mValueBar.setColor(Color.HSVToColor(new float[] {mHue, hsv[1], v}));
        }
        if (mOpacityBar != null) {
            // HSVToColor without an alpha argument gives an opaque colour, so the opacity bar's
            // base never carries the current opacity.
            mOpacityBar.setColor(Color.HSVToColor(hsv));
        }
        invalidate();
        if (notify && mListener != null) {
            // The listener is always given STROKE as the style.
            mListener.onColorChanged(getColor(), Paint.Style.STROKE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = 2 * (mWheelRadius + mPointerHaloRadius);
        // The smaller resolved side is used for both, keeping the view square so the wheel is
        // round and centred.
        int side = Math.min(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
        setMeasuredDimension(side, side);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.save();
        canvas.translate(cx, cy);
        canvas.drawCircle(0, 0, mWheelRadius, mWheelPaint);

        // Angles grow clockwise on screen because y points down, matching the sweep gradient, so
        // the pointer sits on the colour of its hue.
        double rad = Math.toRadians(mHue);
        float px = (float) (mWheelRadius * Math.cos(rad));
        float py = (float) (mWheelRadius * Math.sin(rad));
        canvas.drawCircle(px, py, mPointerHaloRadius, mHaloPaint);
        mPointerPaint.setColor(Color.HSVToColor(new float[] {mHue, 1, 1}));
        canvas.drawCircle(px, py, mPointerRadius, mPointerPaint);

        canvas.drawCircle(0, 0, mCenterHaloRadius, mHaloPaint);
        mCenterRect.set(-mCenterRadius, -mCenterRadius, mCenterRadius, mCenterRadius);
        mCenterPaint.setColor(mOldCenterColor);
        // Arcs start at 90 degrees, the bottom, and sweep 180 clockwise through the left, so the
        // old colour fills the left half and the arc from 270 fills the right.
        canvas.drawArc(mCenterRect, 90, 180, true, mCenterPaint);
        mCenterPaint.setColor(getColor());
        canvas.drawArc(mCenterRect, 270, 180, true, mCenterPaint);
        canvas.restore();
    }

    /**
     * A touch outside the centre turns the pointer to the touch's angle.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
            // ACTION_DOWN has no break and falls through, so the first touch also sets the hue.
            case MotionEvent.ACTION_MOVE:
                // Touches inside the centre circle leave the hue unchanged.
                if (Math.hypot(dx, dy) > mCenterRadius) {
                    // atan2 gives -180 to 180 degrees; adding 360 and taking the remainder maps it
                    // to 0 to 360, so a touch straight above the centre (dx 0, dy -10) gives -90
                    // and then 270.
                    mHue = ((float) Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360;
                    update(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lets the parent intercept touches again once the gesture ends.
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        return true;
    }
}
