package ru.prinoto.stickman.editor2.skeleton;

/**
 * Colours of the skeleton editor.
 */
public class Colors {

    /**
     * Bones that are not selected.
     */
    public static final int DEFAULT_COLOR_DIM = 0xff9fa4b1;
}
