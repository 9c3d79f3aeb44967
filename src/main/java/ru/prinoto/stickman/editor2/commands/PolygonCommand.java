/*
 * Wraps a Polygon as a command that reports the polygon's bounding box and the POLYGON tool type.
 * It stores the caller's polygon itself, so edits to that polygon change what getBB returns.
 * Cloning always throws.
 */
package ru.prinoto.stickman.editor2.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.tools.shapes.BoundingBox;
import ru.prinoto.stickman.editor2.tools.shapes.Polygon;

public class PolygonCommand extends BaseCommand {


    public Polygon mPoly;
    
    public PolygonCommand(Polygon poly) {
        mPoly = poly;
    }

    @Override
    public BoundingBox getBB() {
        // Returns the polygon's box as it is, without recomputing it first.
        return mPoly.getBb();
    }

    @Override
    public void run(Canvas canvas, Bitmap bitmap) {
    }
    
    @Override
    public ToolsManager.TOOL getType() {
        return ToolsManager.TOOL.POLYGON;
    }

    @Override
    public PolygonCommand clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
