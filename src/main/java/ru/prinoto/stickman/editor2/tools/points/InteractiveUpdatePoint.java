package ru.prinoto.stickman.editor2.tools.points;

import android.graphics.PointF;

import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;

/**
 * A grabbed spot on a curve segment; dragging it bends the segment.
 */
public class InteractiveUpdatePoint extends DraggablePoint {

    /**
     * The segment being bent; holdPoint is measured along this segment.
     */
    public BezierCurve.Segment segment;

    /**
     * Curve parameter t of the grabbed spot, 0 at the segment start and 1 at its end.
     */
    public float holdPoint;

    /**
     * t is stored as given, with no clamp to [0, 1].
     */
    public InteractiveUpdatePoint(PointF point, BezierCurve.Segment segment, float t) {
        super(point);
        this.segment = segment;
        this.holdPoint = t;
    }

    @Override
    public TYPE getType() {
        return TYPE.INTERACTIVE;
    }
}
