/*
 * Shared drawing constants: stroke width bounds, two mutable boolean flags, and an accent color
 * parsed once at class load.
 */
package ru.prinoto.stickman.editor2.utils;

import android.graphics.Color;

public class Constants {


    public static final float MIN_STROKE_WIDTH = 5;
    public static final float MAX_STROKE_WIDTH = 30;

    public static boolean NO_CONTROL_POINTS = true;
    public static boolean NO_SMOOTHING = true;

    public static int CROP_BEZIER_COLOR = Color.parseColor("#ffab00");


}
