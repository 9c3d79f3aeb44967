/*
 * Path command that keeps its own copy of an Oval, so later changes to the caller's oval do not
 * reach it. Cloning throws CloneNotSupportedException.
 */
package ru.prinoto.stickman.editor2.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.tools.shapes.Oval;

public class OvalCommand extends PathCommand {

    protected Oval mOval;

    public OvalCommand(Oval oval) {
        // oval must not be null; copy is called on it right away.
        mOval = oval.copy();
    }

    @Override
    public void run(Canvas canvas, Bitmap bitmap) {
    }


    @Override
    public ToolsManager.TOOL getType() {
        return ToolsManager.TOOL.BEZIER;
    }

    @Override
    public OvalCommand clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
