/*
 * Empty class with no fields or methods.
 */
package com.lansatro.rigid.record;

public class ScenePos {
}
