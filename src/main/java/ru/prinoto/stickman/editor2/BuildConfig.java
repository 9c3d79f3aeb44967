package ru.prinoto.stickman.editor2;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
