/*
 * Keeps a stack of BezierCurve snapshots: commit pushes a copy and undo pops the newest one. undo
 * returns null when the stack is empty.
 */
package ru.prinoto.stickman.editor2.commands;

import java.util.LinkedList;

import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;

public class UndoRedoManager {
    
    private final static int MAX_COMMANDS = 12;

    private LinkedList<BezierCurve> mStates = new LinkedList<BezierCurve>();

    public boolean hasCommands() {
        return mStates.size() != 0;
    }

    public synchronized BezierCurve undo() {
        return mStates.isEmpty() ? null : mStates.removeLast();
    }

    public synchronized void redo() {
        
    }
    
    public void commit(BezierCurve state) {       
        try {
            // Storing a clone keeps later edits to the live curve out of the saved state; if
            // cloning fails, nothing is stored and the stack trace is printed.
            mStates.add(state.clone());
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }



}
