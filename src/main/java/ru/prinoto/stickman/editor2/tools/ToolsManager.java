/*
 * Keeps one shared instance of each tool, keyed by TOOL and built once in a static initializer,
 * and tracks which one is current. POLYGON is served by PolygonTool2, and the other four values
 * each have their own tool. setTool switches the current tool and notifies the listener, and
 * getCurrentTool returns null until setTool has been called.
 */
package ru.prinoto.stickman.editor2.tools;

import java.util.HashMap;
import java.util.Map;

public class ToolsManager {

    public static enum TOOL {
        SELECTOR,
        FREEHAND,
        POLYGON,
        OVAL,
        BEZIER
    }

    public interface OnToolChangedListener {
        public void onToolSelected(TOOL tool);
    }

    public static OnToolChangedListener mOnToolChangedListener;
    
    public static BaseTool sCurrentTool;

    /**
     * Each tool is a single instance, so its state carries over when the user switches away and
     * back.
     */
    private static Map<TOOL, BaseTool> sTools = new HashMap<TOOL, BaseTool>(5);

    static {
        sTools.put(TOOL.SELECTOR, new SelectorTool());
        sTools.put(TOOL.POLYGON, new PolygonTool2());
        sTools.put(TOOL.OVAL, new OvalTool());
        sTools.put(TOOL.BEZIER, new BezierTool());
        sTools.put(TOOL.FREEHAND, new DrawTool2());
    }

    public static void setTool(TOOL tool) {
        // Compares instances, so selecting the tool that is already current fires no callback.
        if (sCurrentTool != getTool(tool)) {
            sCurrentTool = getTool(tool);
            if (mOnToolChangedListener != null) {
                mOnToolChangedListener.onToolSelected(tool);
            }
        }
    }

    public static BaseTool getCurrentTool() {
        return sCurrentTool;
    }

    public static BaseTool getTool(TOOL tool) {
        return sTools.get(tool);
    }
}
