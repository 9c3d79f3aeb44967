package ru.prinoto.stickman.editor2.tools.shapes;

/**
 * A closed curve drawn by the oval tool.
 */
public class Oval extends BezierCurve {

    public Oval(BezierCurve another) {
        super(another);
    }

    /**
     * The copy is still an Oval and is built through BezierCurve's copy constructor.
     */
    public Oval copy() {
        return new Oval(this);
    }
}
