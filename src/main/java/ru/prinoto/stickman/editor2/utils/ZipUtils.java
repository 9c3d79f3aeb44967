package ru.prinoto.stickman.editor2.utils;

/**
 * The editor's name for {@link com.lansatro.rigid.util.ZipUtils}; all members are inherited.
 */
public class ZipUtils extends com.lansatro.rigid.util.ZipUtils {
}
