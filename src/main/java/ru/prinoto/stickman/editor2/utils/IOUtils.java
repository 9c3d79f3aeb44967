package ru.prinoto.stickman.editor2.utils;

/**
 * The editor's name for {@link com.lansatro.rigid.util.IOUtils}; all members are inherited.
 */
public class IOUtils extends com.lansatro.rigid.util.IOUtils {
}
