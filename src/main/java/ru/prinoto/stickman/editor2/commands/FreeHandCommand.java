package ru.prinoto.stickman.editor2.commands;

import ru.prinoto.stickman.editor2.tools.shapes.FreehandLine2;

/**
 * A freehand stroke; once drawn it is edited like any Bezier curve.
 */
public class FreeHandCommand extends BezierCommand {

    /**
     * The line goes straight to BezierCommand. Nothing freehand-specific is kept here.
     */
    public FreeHandCommand(FreehandLine2 line) {
        super(line);
    }
}
