package ru.prinoto.stickman.editor2.skeleton;

/**
 * An edge not yet attached to the unit; the user drags it onto a point to attach it.
 */
public class FreeEdge extends EditEdge {

    /**
     * Nothing of its own to set up; all state comes from EditEdge's no-argument constructor.
     */
    public FreeEdge() {
    }
}
