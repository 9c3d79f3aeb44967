/*
 * An image button that paints a circle in its chosen colour over its normal drawing, filled or as
 * a ring depending on the type.
 */
package ru.prinoto.stickman.editor2.widget2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Button showing a colour: a filled disc for FILL, a ring for STROKE.
 */
public class ColorButton extends ImageButton {

    public enum TYPE {FILL, STROKE}

    private TYPE mType = TYPE.FILL;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setType(TYPE type) {
        mType = type;
        invalidate();
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A quarter of the shorter side, so a 96 by 64 px button gives 16.
        float radius = Math.min(getWidth(), getHeight()) / 4f;
        if (mType == TYPE.FILL) {
            mPaint.setStyle(Paint.Style.FILL);
        } else {
            mPaint.setStyle(Paint.Style.STROKE);
            // A third of the radius, so a 16 px radius draws a ring about 5.3 px thick.
            mPaint.setStrokeWidth(radius / 3);
        }
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mPaint);
    }
}
