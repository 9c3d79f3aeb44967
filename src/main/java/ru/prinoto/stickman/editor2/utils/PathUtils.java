/*
 * Declares an empty class with no fields or methods.
 */
package ru.prinoto.stickman.editor2.utils;

public class PathUtils {
}
