package ru.prinoto.stickman.editor2;

/**
 * Made by BonePainter and kept unused; the surface handles its own touches with its inner
 * listener.
 */
public class DrawingSurfaceListener {
}
