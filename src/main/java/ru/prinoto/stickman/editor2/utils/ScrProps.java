package ru.prinoto.stickman.editor2.utils;

/**
 * The editor's name for {@link com.lansatro.rigid.util.ScrProps}; all members are inherited.
 */
public class ScrProps extends com.lansatro.rigid.util.ScrProps {
}
