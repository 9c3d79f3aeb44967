/*
 * Draws a straight gradient bar with a round pointer and turns touches along it into a position
 * from 0 to 1. Its sizes come from the ColorBars attributes, falling back to dimension resources.
 * Subclasses supply the gradient colours and may build them from mBaseColor, which the linked
 * ColorPicker sets through setColor. When the user drags, the bar stores the new position,
 * redraws, and calls the picker's onBarChanged so the picker can recompute its colour and pass new
 * base colours to the other bars.
 */
package ru.prinoto.stickman.editor2.holocolorpicker;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ru.prinoto.stickman.editor2.R;

/**
 * A gradient bar with a pointer, sized by the ColorBars attributes. Its position (0 at the start,
 * 1 at the end) is read by the linked ColorPicker.
 */
abstract class ColorBar extends View {

    protected int mThickness;
    protected int mLength;
    protected int mPointerRadius;
    protected int mPointerHaloRadius;
    protected boolean mHorizontal;

    /**
     * Pointer position along the bar, from 0 at the start to 1 at the end; touches keep it in that
     * range, while the constructor stores its argument as given.
     */
    protected float mPosition;
    protected int mBaseColor = Color.RED;
    protected ColorPicker mPicker;

    private Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mPointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mHaloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    ColorBar(Context context, AttributeSet attrs, float position) {
        super(context, attrs);
        Resources res = getResources();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColorBars);
        mThickness = a.getDimensionPixelSize(R.styleable.ColorBars_bar_thickness,
                res.getDimensionPixelSize(R.dimen.bar_thickness));
        mLength = a.getDimensionPixelSize(R.styleable.ColorBars_bar_length,
                res.getDimensionPixelSize(R.dimen.bar_length));
        mPointerRadius = a.getDimensionPixelSize(R.styleable.ColorBars_bar_pointer_radius,
                res.getDimensionPixelSize(R.dimen.bar_pointer_radius));
        mPointerHaloRadius = a.getDimensionPixelSize(R.styleable.ColorBars_bar_pointer_halo_radius,
                res.getDimensionPixelSize(R.dimen.bar_pointer_halo_radius));
        mHorizontal = a.getBoolean(R.styleable.ColorBars_bar_orientation_horizontal, true);
        a.recycle();

        mPosition = position;
        mHaloPaint.setColor(0x50000000);
        mPointerPaint.setColor(Color.WHITE);
    }

    /**
     * The colours along the bar, start to end.
     */
    protected abstract int[] gradientColors();

    void setColorPicker(ColorPicker picker) {
        mPicker = picker;
    }

    /**
     * The picker's colour before this bar's step.
     */
    void setColor(int color) {
        mBaseColor = color;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The halo radius is added at both ends so the pointer's halo fits at either extreme;
        // across the bar, the view is one halo diameter wide.
        int along = mLength + 2 * mPointerHaloRadius;
        int across = 2 * mPointerHaloRadius;
        if (mHorizontal) {
            setMeasuredDimension(resolveSize(along, widthMeasureSpec), resolveSize(across, heightMeasureSpec));
        } else {
            setMeasuredDimension(resolveSize(across, widthMeasureSpec), resolveSize(along, heightMeasureSpec));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float start = mPointerHaloRadius;
        float end = start + mLength;
        // The bar and pointer are centred across the view at the halo radius, which is the middle
        // of the measured cross size.
        float mid = mPointerHaloRadius;
        float half = mThickness / 2f;
        // Example: with a halo radius of 10 and a length of 100, a position of 0.5 puts the
        // pointer centre at 60 pixels.
        float pointer = start + mPosition * mLength;
        if (mHorizontal) {
            mBarPaint.setShader(new LinearGradient(start, 0, end, 0, gradientColors(), null, Shader.TileMode.CLAMP));
            canvas.drawRect(start, mid - half, end, mid + half, mBarPaint);
            canvas.drawCircle(pointer, mid, mPointerHaloRadius, mHaloPaint);
            canvas.drawCircle(pointer, mid, mPointerRadius, mPointerPaint);
        } else {
            mBarPaint.setShader(new LinearGradient(0, start, 0, end, gradientColors(), null, Shader.TileMode.CLAMP));
            canvas.drawRect(mid - half, start, mid + half, end, mBarPaint);
            canvas.drawCircle(mid, pointer, mPointerHaloRadius, mHaloPaint);
            canvas.drawCircle(mid, pointer, mPointerRadius, mPointerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // Keeps a scrolling parent from taking over a drag that started on the bar.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            float coord = mHorizontal ? event.getX() : event.getY();
            // Inverse of the pointer placement in onDraw: with halo 10 and length 100, a touch at
            // 60 gives 0.5, and touches at 5 or 200 clamp to 0 or 1.
            mPosition = Math.max(0, Math.min(1, (coord - mPointerHaloRadius) / mLength));
            invalidate();
            if (mPicker != null) {
                mPicker.onBarChanged();
            }
        }
        // Consuming every event keeps the rest of the gesture's move events coming to this bar.
        return true;
    }
}
