/*
 * Turns touch pointers on one character into edits. Pins can be caught and dragged to reshape its
 * mesh, the whole body can be dragged, two fingers scale and rotate it, and flip, delete and move
 * buttons are drawn around its screen bounds and respond to taps. The owning view passes each
 * MotionEvent to handleEvent, which dispatches by action to handleDown, handleMove or handleUp and
 * returns the pointer ids this handler now claims. Gesture state lives in caught, dragHandle and
 * scaleHandle: a down sets it, moves read it and push changes into the character and the Record,
 * and an up clears it. Most changes first call player.updateTo with the event time.
 */
package com.lansatro.rigid.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;

import com.lansatro.director.R;
import com.lansatro.rigid.mesh.Vertex;
import com.lansatro.rigid.record.Player;
import com.lansatro.rigid.record.Record;
import com.lansatro.rigid.record.RecordState;
import com.lansatro.rigid.scene.Char;
import com.lansatro.rigid.scene.Scene;
import com.lansatro.rigid.util.MathUtils;
import com.lansatro.rigid.util.ScrProps;
import com.lansatro.rigid.util.UIUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CharTouchHandler {

    private static final int PINS_ALPHA = 255;
    public static final int UNPINNED_COLOR = Color.DKGRAY;
    public static final int PINNED_COLOR = Color.parseColor("#008eff");
    public static final int PIN_OUTRANGED_COLOR = Color.parseColor("#ff4100");

    // Maximum distance a pin may move from its initial position, relative to the larger character dimension.
    // Pins pulled further are held at this distance and shown as restricted.
    public static final float V_MAX_SHIFT_RATIO = 0.7f;

    /**
     * Catch radius in dp; catchRadius converts it to pixels once, and closestInView only accepts
     * handles closer than that in view space.
     */
    protected static final float PIN_CATCH_RADIUS_DP = 40;
    private static final float catchRadius = ScrProps.scale(PIN_CATCH_RADIUS_DP);

    /**
     * Static, so it totals pin movement across every handler: saveVertex adds the Manhattan
     * distance of each vertex update.
     */
    public static float sTotalMovedDistance;

    public final Char character;

    private final SceneView sv;
    private final Record rec;

    /**
     * One translation applied by moveChar, tagged with what caused it, so calcMoveVector can sum
     * only handle-driven moves.
     */
    private static class Move {
        public final MoveSource source;
        public final float[] delta;

        private Move(MoveSource source, float[] delta) {
            this.source = source;
            this.delta = delta;
        }
    }

    private static final int MAX_MOVE_HIST_SIZE = 50;
    /**
     * Bounded move history: offer drops the oldest entry once 50 are held, so the 51st move evicts
     * the first.
     */
    private final LinkedList<Move> hist = new LinkedList<Move>() {
        @Override
        public boolean offer(Move o) {
            if (this.size() >= MAX_MOVE_HIST_SIZE) {
                this.poll();
            }
            return super.offer(o);
        }
    };

    private enum MoveSource {
        PINS,
        BODY,
        HANDLE
    }

    /**
     * Vertices unpinned by a double tap while a pointer may still hold them; moveHandle ignores
     * them until that pointer lifts and handleUp removes them.
     */
    private final Set<Vertex> justFree = new HashSet<>();
    /**
     * Largest allowed distance, in character coordinates, between a pin and its ix/iy position;
     * zero for non-dynamic characters.
     */
    private final float maxVertexShift;
    /**
     * Each pair holds a pointer id and that pointer's last view coordinates; moves are computed as
     * deltas from the stored coordinates.
     */
    private Pair<Integer, float[]> dragHandle, scaleHandle;
    private MoveSource dragSource;

    // buffer structures to reduce allocations
    private final Matrix mOpsMatrix = new Matrix();
    private final float[] mOpsVec = new float[2];
    private final float[] mOpsVecPair = new float[4];
    /**
     * Pivot for scaling and rotation, kept in character coordinates.
     */
    private float[] rotationCenter = new float[2];

    private long lastScaleUpdate = 0;

    /**
     * Pointer id to the pin vertex that pointer holds; caughtViewCoords keeps each pointer's
     * latest view coordinates for relativeRecord.
     */
    private Map<Integer, Vertex> caught = new HashMap<>();
    private Map<Integer, float[]> caughtViewCoords = new HashMap<>();

    private final ControlButton flip, del, move;
    private static final boolean V_DEBUG = false;
    private static final int FLIP_DETECTION_FRAME = 5;
    private static final double MIN_FLIP_ANGLE = Math.PI / 6;

    private final Paint pinBoundPaint = new Paint();
    private final Paint pinOutrangedPaint = new Paint();
    private final Paint pinUnboundPaint = new Paint();
    private static final int[] NOTHING = new int[0];
    /**
     * Pointer ids this handler claims. It is replaced by a new array on each change, so arrays
     * returned earlier keep their contents.
     */
    private int[] assocPointers = NOTHING;

    private final Scene scene;
    private final Player player;
    /**
     * Centroid in view coordinates of the pointers holding pins. It is null when fewer than two
     * pins are held or a drag is active, and then multi-pin moves do not translate the body.
     */
    private PointF lastCenter = null;

    public CharTouchHandler(SceneView sv, Char c, Record r, Scene scene, Player p, Bitmap flipBmp, Bitmap delBmp, Bitmap moveBmp) {
        this.sv = sv;
        this.character = c;
        this.rec = r;
        this.scene = scene;
        this.player = p;

        // Buttons are null in demo mode, and the move button is also null for non-dynamic
        // characters; the drawFlip, drawDelete and drawMove checks test for null, so those buttons
        // are never drawn or hit.
        flip = sv.mDemo ? null : new ControlButton(flipBmp, 0);
        del = sv.mDemo ? null : new ControlButton(delBmp, 1);
        move = sv.mDemo || !c.dynamic() ? null : new ControlButton(moveBmp, 2);

        if (c.dynamic()) {
            RectF bounds = c.bounds();
            // For example, bounds 200 wide and 100 tall give a limit of 200 * 0.7 = 140.
            maxVertexShift = Math.max(bounds.height(), bounds.width()) * V_MAX_SHIFT_RATIO;
        } else {
            maxVertexShift = 0;
        }

        pinBoundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        pinBoundPaint.setColor(PINNED_COLOR);
        pinBoundPaint.setAlpha(PINS_ALPHA);
        pinBoundPaint.setAntiAlias(true);

        pinOutrangedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        pinOutrangedPaint.setColor(PIN_OUTRANGED_COLOR);
        pinOutrangedPaint.setAlpha(PINS_ALPHA);
        pinOutrangedPaint.setAntiAlias(true);

        pinUnboundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        pinUnboundPaint.setColor(UNPINNED_COLOR);
        pinUnboundPaint.setAlpha(PINS_ALPHA);
        pinUnboundPaint.setAntiAlias(true);
    }

    /**
     * Returns true when the tap lands within catchRadius of a handle. A bound pin is unpinned
     * unless exactly three remain, in which case a toast is shown instead; a free handle instead
     * makes the scale handlers visible.
     */
    public boolean handleDoubleTap(float[] viewCoords) {
        boolean res = false;
        if (character.visible) {
            if (character.dynamic()) {
                Vertex v = closestInView(viewCoords);
                if (v != null) {
                    if (character.boundHandles.contains(v)) {
                        if (character.boundHandles.size() == 3) {
                            UIUtils.toast((Activity) sv.getContext(), sv.getContext().getString(R.string.min_pins));
                        } else {
                            // The player is updated first so that the unbinding is recorded at the
                            // current time.
                            player.updateTo(SystemClock.uptimeMillis());
                            character.boundHandles.remove(v);
                            rec.unboundCharHandle(character, v);
                            // The pointer that may still hold this vertex stops moving it until it
                            // lifts.
                            justFree.add(v);
                            // The reshape is recompiled from the remaining pins before update, so
                            // the mesh follows the smaller pin set.
                            character.reshape.compile(new ArrayList<>(character.boundHandles));
                            character.reshape.update();
                            sv.postInvalidate();
                            if (sv.mPinCallback != null) {
                                sv.mPinCallback.onUnpinned(this);
                            }
                        }
                    } else {
                        character.mScaleHandlersVisible = true;
                    }
                    res = true;
                }
            }
        }
        return res;
    }

    /**
     * Returns the pointer ids this handler claims after the event; a hidden character claims
     * nothing. Actions other than down, up and move, such as cancel, drop the pointer.
     */
    public int[] handleEvent(int pointerId, float[] viewCords, MotionEvent ev, Map<Integer, CharTouchHandler> curHandlers) {
        int[] res;
        if (!character.visible) {
            res = NOTHING;
        } else {
            long ts = ev.getEventTime();

            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN: {
                    res = handleDown(pointerId, viewCords, ev, curHandlers, ts);
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    res = handleUp(pointerId, viewCords, ev, ts);
                    break;
                case MotionEvent.ACTION_MOVE: {
                    res = handleMove(pointerId, viewCords, ev, ts);
                    break;
                }
                default:
                    res = removePointer(pointerId);
            }
        }

        return res;
    }

    /**
     * Tries targets in a fixed order: flip button, delete button, move button, a pin under the
     * finger, the body, and finally a second finger joining a drag or pin hold. The first match
     * decides. Touches outside every target drop the pointer.
     */
    private int[] handleDown(int pointerId, float[] viewCords, MotionEvent ev, Map<Integer, CharTouchHandler> curHandlers, long ts) {
        int[] res;
        if (drawFlip(curHandlers) && flip.inside(viewCords[0], viewCords[1])) {
            flip(ts);
            res = addPointer(pointerId);
        } else if (rec.state.in(RecordState.State.INITIAL, RecordState.State.CASTING)
                && drawDelete(curHandlers) && del.inside(viewCords[0], viewCords[1])) {
            sv.removeCharacter(character);
            res = addPointer(pointerId);
        } else if (drawMove(curHandlers) && move.inside(viewCords[0], viewCords[1])) {
            // Outside CASTING a touch selects the character. During CASTING, selection is left
            // alone, and the touch only proceeds if the character is already selected.
            if (!scene.record.state.in(RecordState.State.CASTING)) {
                scene.selectCharacter(character);
            }
            if (character.selected) {
                enterDrag(pointerId, viewCords, MoveSource.HANDLE, ts);
                res = addPointer(pointerId);
            } else {
                res = removePointer(pointerId);
            }
        } else {
            Vertex c = closestInView(viewCords);
            if (c != null
                    && (sv.getMode() == SceneView.EditMode.DEFAULT || sv.getMode() == SceneView.EditMode.ADD_CHAR)) {
                if (!scene.record.state.in(RecordState.State.CASTING)) {
                    scene.selectCharacter(character);
                }
                if (character.selected) {
                    player.updateTo(ts);
                    // Called before catchVertex, so for the first pin caught is still empty and
                    // checkCharCut can fire; later pins in the same gesture see morphing() true.
                    checkCharCut();
                    catchVertex(pointerId, viewCords, ev, c);
                    rec.boundCharHandle(character, c);
                    res = addPointer(pointerId);
                } else {
                    res = removePointer(pointerId);
                }
            } else if (!inDrag() && character.inside(viewCords)) {
                if (!scene.record.state.in(RecordState.State.CASTING)) {
                    scene.selectCharacter(character);
                }
                if (character.selected) {
                    // Dragging or scaling the selected character
                    if (sv.getMode() != SceneView.EditMode.DELETE && sv.getMode() != SceneView.EditMode.FLIP) {
                        // When two fingers land together on an untouched character, the other
                        // finger becomes the scale handle and this one the drag handle, so scaling
                        // starts without a separate down.
                        if (ev.getPointerCount() == 2 && curHandlers.isEmpty()) {
                            int outPointerIdx = otherIdx(ev, pointerId);
                            int outPointerId = ev.getPointerId(outPointerIdx);
                            float[] outViewCoords = new float[2];
                            outViewCoords[0] = ev.getX(outPointerIdx);
                            outViewCoords[1] = ev.getY(outPointerIdx);
                            enterScale(outPointerId, outViewCoords);
                            addPointer(outPointerId);
                        }
                        enterDrag(pointerId, viewCords, MoveSource.BODY, ts);
                    } else {
                        sv.invalidate();
                    }
                    res = addPointer(pointerId);
                } else {
                    res = removePointer(pointerId);
                }
            } else if ((inDrag() || !caught.isEmpty()) && !inScale() && curHandlers.size() == 1
                    && ev.getPointerCount() == 2) {
                player.updateTo(ts);
                lastCenter = null;
                // A single held pin is released and turned into a drag handle at the pin's
                // position. The pin position minus the pointer shift is the finger's spot in
                // character coordinates; it becomes the rotation center, and mapping it through
                // scenePos gives the view position.
                if (!inDrag() && caught.size() == 1) {
                    Map.Entry<Integer, Vertex> ce = caught.entrySet().iterator().next();
                    caught.clear();
                    caughtViewCoords.clear();
                    Vertex cv = ce.getValue();
                    float[] dragPos = new float[]{(float) (cv.x - cv.pointerShiftX), (float) (cv.y - cv.pointerShiftY)};
                    rotationCenter[0] = dragPos[0];
                    rotationCenter[1] = dragPos[1];
                    character.scenePos.mapPoints(dragPos);
                    dragHandle = new Pair<>(ce.getKey(), dragPos);
                    dragSource = MoveSource.BODY;
                }
                enterScale(pointerId, viewCords);
                res = addPointer(pointerId);
            } else {
                res = removePointer(pointerId);
            }
        }
        return res;
    }

    /**
     * In FLIP or DELETE mode a selected character keeps the pointer but nothing moves. Otherwise a
     * held pin takes priority, then a plain drag (only while no scale handle exists), then the
     * scale pointer. A pointer matching none of them is dropped.
     */
    private int[] handleMove(int pointerId, float[] viewCords, MotionEvent ev, long ts) {
        int[] res;
        if (character.selected && (sv.getMode() == SceneView.EditMode.FLIP || sv.getMode() == SceneView.EditMode.DELETE)) {
            res = addPointer(pointerId);
        } else {
            Vertex n = moveHandle(pointerId, viewCords, ev, ts, false);
            if (n != null) {
                res = addPointer(pointerId);
            } else {
                boolean handled = false;

                if (dragHandle != null && scaleHandle == null && pointerId == dragHandle.first) {
                    moveChar(viewCords[0] - dragHandle.second[0],
                            viewCords[1] - dragHandle.second[1], dragSource, ts);
                    // The drag anchor advances to the new position, so the next move applies only
                    // the increment.
                    dragHandle = new Pair<>(pointerId, viewCords);
                    handled = true;
                }

                if (scaleHandle != null && pointerId == scaleHandle.first) {
                    // The scale pointer's move drives both fingers, because handleScaleGesture
                    // reads every pointer in the event.
                    handleScaleGesture(ev, ts);
                    handled = true;
                }
                res = handled ? addPointer(pointerId) : removePointer(pointerId);
            }
        }
        return res;
    }

    /**
     * In FLIP or DELETE mode, lifting over the selected character flips or hides it and clears the
     * selection. Lifting anywhere else in those modes only clears the selection, then falls
     * through to normal release handling.
     */
    private int[] handleUp(int pointerId, float[] viewCords, MotionEvent ev, long ts) {
        if (character.selected && character.inside(viewCords)) {
            switch (sv.getMode()) {
                case FLIP:
                    flip(ts);
                    scene.selectCharacter(null);
                    return addPointer(pointerId);

                case DELETE:
                    sv.hideCharacter(character);
                    scene.selectCharacter(null);
                    return addPointer(pointerId);
            }
        } else if (sv.getMode() == SceneView.EditMode.DELETE || sv.getMode() == SceneView.EditMode.FLIP) {
            scene.selectCharacter(null);
        }

        Vertex n = moveHandle(pointerId, viewCords, ev, ts, true);
        int[] res;
        if (n != null) {
            // The caught entry is removed before currentCenter runs, so the new centroid excludes
            // the lifted finger.
            caught.remove(pointerId);
            caughtViewCoords.remove(pointerId);
            justFree.remove(n);
            n.restricted = false;
            lastCenter = currentCenter(ev);
            res = removePointer(pointerId);
        } else {
            // Lifting the drag finger applies its last delta and any pending scale step, then ends
            // both drag and scale.
            if (dragHandle != null && pointerId == dragHandle.first) {
                moveChar(viewCords[0] - dragHandle.second[0],
                        viewCords[1] - dragHandle.second[1], dragSource, ts);
                handleScaleGesture(ev, ts);
                dragHandle = null;
                dragSource = null;
                scaleHandle = null;
            } else if (scaleHandle != null && pointerId == scaleHandle.first) {
                handleScaleGesture(ev, ts);
                // When the scale finger lifts, the remaining drag finger tries to re-catch the
                // nearest pin at its last position. If one is found the drag becomes a pin hold;
                // otherwise the drag continues alone.
                if (dragHandle != null) {
                    Vertex v = closestInView(dragHandle.second);
                    if (v != null) {
                        catchVertex(dragHandle.first, dragHandle.second, ev, v);
                        dragHandle = null;
                        dragSource = null;
                    }
                }
                scaleHandle = null;
            }
            res = removePointer(pointerId);
        }
        return res;
    }


    /**
     * Appends the id only if absent, so duplicates never occur; it returns the current array
     * either way.
     */
    private int[] addPointer(int pointerId) {
        int idx = -1;
        for (int i = 0; i < assocPointers.length; i++) {
            if (assocPointers[i] == pointerId) {
                idx = i;
                break;
            }
        }
        if (idx < 0) {
            assocPointers = Arrays.copyOf(assocPointers, assocPointers.length + 1);
            assocPointers[assocPointers.length - 1] = pointerId;
        }
        return assocPointers;
    }

    /**
     * Removes the id by shifting the tail left. For example, removing 7 from [3, 7, 9] copies [3,
     * 7], then moves 9 into slot 1, giving [3, 9]. An absent id leaves the array unchanged.
     */
    private int[] removePointer(int pointerId) {
        int idx = -1;
        for (int i = 0; i < assocPointers.length; i++) {
            if (assocPointers[i] == pointerId) {
                idx = i;
                break;
            }
        }

        if (idx >= 0) {
            int[] newAssoc = Arrays.copyOf(assocPointers, assocPointers.length - 1);
            if (idx != assocPointers.length - 1) {
                System.arraycopy(assocPointers, idx + 1, newAssoc, idx, assocPointers.length - 1 - idx);
            }
            assocPointers = newAssoc;
        }

        return assocPointers;
    }

    /**
     * checkCharCut runs before dragHandle is set, so inDrag() is still false and the cut can
     * happen at the start of the drag.
     */
    private void enterDrag(int pointerId, float[] viewCords, MoveSource ms, long ts) {
        player.updateTo(ts);
        checkCharCut();

        lastCenter = null;
        dragHandle = new Pair<>(pointerId, viewCords);
        dragSource = ms;
        // The pivot becomes the touch point in character coordinates, so scaling and rotation
        // happen around where the drag finger landed.
        character.revScenePos.mapPoints(rotationCenter, viewCords);
    }

    private void enterScale(int pointerId, float[] viewCords) {
        scaleHandle = new Pair<>(pointerId, viewCords);
        if (sv.mScaleCallback != null)
            sv.mScaleCallback.onStartScale();
    }

    /**
     * Stores the offset between the vertex and the finger in character coordinates, so the vertex
     * keeps that offset instead of jumping under the finger. A vertex that was not yet bound is
     * added and the reshape recompiled.
     */
    private void catchVertex(int pointerId, float[] viewCords, MotionEvent ev, Vertex c) {
        character.revScenePos.mapPoints(mOpsVec, viewCords);

        c.pointerShiftX = (float) (c.x - mOpsVec[0]);
        c.pointerShiftY = (float) (c.y - mOpsVec[1]);

        if (!character.boundHandles.contains(c)) {
            character.boundHandles.add(c);
            character.reshape.compile(new ArrayList<>(character.boundHandles));
        }

        caught.put(pointerId, c);
        caughtViewCoords.put(pointerId, viewCords);

        // During a drag the centroid stays null, so pin moves do not also translate the body.
        lastCenter = inDrag() ? null : currentCenter(ev);
    }

    /**
     * Calls rec.cutChar only outside CASTING and only when no pin, scale or drag gesture is
     * active, so a gesture triggers it once at its start.
     */
    private void checkCharCut() {
        if (!rec.state.in(RecordState.State.CASTING) && !morphing() && !inDrag()) {
            rec.cutChar(character);
        }
    }

    /**
     * Averages the view positions of event pointers that hold pins. For example, pins held at (10,
     * 20) and (30, 40) give (20, 30). It returns null for a null event or fewer than two holding
     * pointers.
     */
    private PointF currentCenter(MotionEvent ev) {
        PointF f = null;
        if (ev != null) {
            int cnt = 0;
            float xsum = 0;
            float ysum = 0;
            for (int i = 0; i < ev.getPointerCount(); i++) {
                int id = ev.getPointerId(i);
                if (caught.containsKey(id)) {
                    cnt++;
                    xsum += ev.getX(i);
                    ysum += ev.getY(i);
                }
            }
            if (cnt > 1) {
                f = new PointF(xsum / cnt, ysum / cnt);
            }
        }
        return f;
    }


    public boolean morphing() {
        return !caught.isEmpty() || inScale();
    }

    /**
     * Each handle gets a faint disc of half the catch radius, plus a dot of a quarter radius: blue
     * when bound, orange when bound and restricted, grey when free. The alpha of 64 set on the
     * unbound paint also applies to the grey dot. Flip and delete buttons need selection; the move
     * button does not.
     */
    public void drawControls(Canvas c, Map<Integer, CharTouchHandler> curHandlers) {
        for (Vertex n : character.handles) {
            pinUnboundPaint.setAlpha(64);
            c.drawCircle((float) n.sx, (float) n.sy, catchRadius / 2, pinUnboundPaint);
            if (character.boundHandles.contains(n)) {
                if (n.restricted) {
                    c.drawCircle((float) n.sx, (float) n.sy, catchRadius / 4, pinOutrangedPaint);
                } else {
                    c.drawCircle((float) n.sx, (float) n.sy, catchRadius / 4, this.pinBoundPaint);
                }
            } else {
                c.drawCircle((float) n.sx, (float) n.sy, catchRadius / 4, pinUnboundPaint);
            }
        }

        if (character.selected && drawFlip(curHandlers)) {
            flip.draw(c);
        }
        if (character.selected && drawDelete(curHandlers)) {
            del.draw(c);
        }
        if (drawMove(curHandlers)) {
            move.draw(c);
        }
    }

    private boolean drawMove(Map<Integer, CharTouchHandler> curHandlers) {
        return move != null && !hasActiveHandlers(curHandlers);
    }

    private boolean drawDelete(Map<Integer, CharTouchHandler> curHandlers) {
        return del != null && !hasActiveHandlers(curHandlers) && sv.isOnCastingStage();
    }

    private boolean drawFlip(Map<Integer, CharTouchHandler> curHandlers) {
        return flip != null && !hasActiveHandlers(curHandlers) && sv.isOnCastingStage();
    }

    /**
     * True if any active pointer is already mapped to a handler of this same character; the
     * buttons hide and ignore hits while it is being touched.
     */
    private boolean hasActiveHandlers(Map<Integer, CharTouchHandler> curHandlers) {
        boolean found = false;
        for (Map.Entry<Integer, CharTouchHandler> e : curHandlers.entrySet()) {
            if (e.getValue().character == character) {
                found = true;
                break;
            }
        }
        return found;
    }

    public boolean inDrag() {
        return dragHandle != null;
    }

    /**
     * Scaling counts only while both a scale and a drag handle exist.
     */
    public boolean inScale() {
        return scaleHandle != null && dragHandle != null;
    }

    private void handleScaleGesture(MotionEvent ev, long ts) {
        // For recorded gesture events, there can be multiple events generated within a single recorded
        // event time (i.e. screen frame), so prevent applying the update more then once.
        if (lastScaleUpdate != ev.getEventTime() && dragHandle != null && scaleHandle != null) {
            Pair<Integer, float[]> newDrag = null, newScale = null;
            for (int idx = 0; idx < ev.getPointerCount(); idx++) {
                int id = ev.getPointerId(idx);
                float[] newPos = new float[]{ev.getX(idx), ev.getY(idx)};

                // The drag finger's move translates the body first; the scale step then uses both
                // old and new positions of both fingers.
                if (dragHandle.first == id) {
                    newDrag = new Pair<>(id, newPos);
                    moveChar(newPos[0] - dragHandle.second[0],
                            newPos[1] - dragHandle.second[1], dragSource, ts);
                } else if (scaleHandle.first == id) {
                    newScale = new Pair<>(id, newPos);
                }
            }

            // The anchors advance only when both fingers appear in the event, so a step is never
            // computed from one stale position.
            if (newDrag != null && newScale != null) {
                try {
                    updateScaleAndRotation(dragHandle.second, scaleHandle.second, newDrag.second, newScale.second, ts);
                } catch (RuntimeException e) {
                    Log.w("transform", "Failed to update scale/rotation, skipping this update.", e);
                }
                lastScaleUpdate = ev.getEventTime();
                dragHandle = newDrag;
                scaleHandle = newScale;
            }
        }
    }

    /**
     * Mirrors the character and then shifts it so its screen bounds' left edge returns to where it
     * was. For example, if the left edge moves from 100 to -300, dx is -400 and the translate
     * moves it right by 400.
     */
    public void flip(long ts) {
        player.updateTo(ts);
        checkCharCut();

        RectF bounds = character.screenBounds();
        character.updatePos(MathUtils.Y_MIRROR, scene.pos);
        // Need to update position afterwards so that flipped character does not change its screen position (mirroring the image with respect to [0,0]).
        float dx = character.screenBounds().left - bounds.left;
        mOpsMatrix.set(MathUtils.EQ);
        mOpsMatrix.postTranslate(-dx, 0);
        character.updatePos(mOpsMatrix, scene.pos);
        rec.updateCharPos(character);
        character.shapeChanged = true;
        sv.postInvalidate();
    }

    /**
     * The angle change is measured on the finger-to-finger vector mapped into character space,
     * while the length ratio uses view-space distances. For example, fingers 100 apart moving to
     * 150 apart give a scale of 1.5. That scale is applied only if the scaled width and the scaled
     * height both stay within ScrProps.minDim().
     */
    private void updateScaleAndRotation(float[] p1, float[] p2, float[] n1, float[] n2, long ts) {
        mOpsVecPair[0] = p1[0] - p2[0];
        mOpsVecPair[1] = p1[1] - p2[1];
        mOpsVecPair[2] = n1[0] - n2[0];
        mOpsVecPair[3] = n1[1] - n2[1];
        character.revScenePos.mapVectors(mOpsVecPair);

        double prevAngle = Math.atan2(mOpsVecPair[1], mOpsVecPair[0]);
        double newAngle = Math.atan2(mOpsVecPair[3], mOpsVecPair[2]);

        double prevLen = Math.hypot(p1[1] - p2[1], p1[0] - p2[0]),
                newLen = Math.hypot(n1[1] - n2[1], n1[0] - n2[0]);


        // prevLen can be zero if both fingers share a point, giving an infinite or NaN scale. Such
        // a value fails the size check below, because comparisons with NaN are false.
        float scale = (float) (newLen / prevLen);

        RectF charBounds = character.screenBounds();

        if (charBounds.width() * scale <= ScrProps.minDim() && charBounds.height() * scale <= ScrProps.minDim()) {

            // start from the inverse of the current local->global transformation
            character.pos.invert(mOpsMatrix);

            // scale and rotate in local coordinate space around a fixed rotation center
            mOpsMatrix.postScale(scale, scale, rotationCenter[0], rotationCenter[1]);
            // Rotation is the difference between the new and old vector angles, converted to
            // degrees for Matrix.
            mOpsMatrix.postRotate((float) Math.toDegrees(newAngle - prevAngle), rotationCenter[0], rotationCenter[1]);

            // get back to global coordinate space
            mOpsMatrix.postConcat(character.pos);

            player.updateTo(ts);
            character.updatePos(mOpsMatrix, scene.pos);
            rec.updateCharPos(character);
            character.shapeChanged = true;
            sv.postInvalidate();
        }
    }


    /**
     * Records the view-space delta in the history. While PLAYING, it may flip the character when
     * handle-driven movement opposes its facing. It then maps the delta into scene space as a
     * vector, so translation parts of invPos are ignored, and applies it as a translation.
     */
    private void moveChar(float dx, float dy, MoveSource ms, long ts) {
        mOpsVec[0] = dx;
        mOpsVec[1] = dy;

        hist.offer(new Move(ms, Arrays.copyOf(mOpsVec, 2)));

        if (scene.record.state.in(RecordState.State.PLAYING)) {
            float[] movVector = calcMoveVector();
            float[] faceDir = character.faceDirection();

            // Horizontal movement below 1% of the larger screen dimension is ignored, so small
            // jitters do not flip; for example, 19.2 px on a 1920 px screen.
            float minDx = ScrProps.maxDim() * 0.01f;
            if (faceDir != null && Math.abs(movVector[0]) > minDx) {
                double mv = Math.abs(MathUtils.angle(movVector));
                double cf = Math.abs(MathUtils.angle(faceDir));
                // The flip triggers when one of the absolute angles from MathUtils.angle is below
                // 30 degrees (pi/6) and the other is above 150 degrees, that is, the movement and
                // the facing direction point in roughly opposite horizontal directions.
                if ((mv < MIN_FLIP_ANGLE && cf > Math.PI - MIN_FLIP_ANGLE)
                        || (mv > Math.PI - MIN_FLIP_ANGLE && cf < MIN_FLIP_ANGLE)) {
                    flip(ts);
                }
            }
        }

        scene.invPos.mapVectors(mOpsVec);
        mOpsMatrix.setTranslate(mOpsVec[0], mOpsVec[1]);
        player.updateTo(ts);

        character.updatePos(mOpsMatrix, scene.pos);
        rec.updateCharPos(character);
        sv.postInvalidate();
    }

    /**
     * Sums the deltas of up to the four newest history entries, since the loop stops above size -
     * 5, counting only those caused by the move button.
     */
    private float[] calcMoveVector() {
        float dx = 0, dy = 0;
        for (int i = this.hist.size() - 1; i >= 0 && i >= this.hist.size() - FLIP_DETECTION_FRAME + 1; i--) {
            Move m = this.hist.get(i);
            if (m.source == MoveSource.HANDLE) {
                dx += m.delta[0];
                dy += m.delta[1];
            }

        }
        return new float[]{dx, dy};
    }

    /**
     * Returns the vertex held by this pointer even when it is in justFree and left unmoved, so
     * callers still treat the pointer as handled. It returns null when the pointer holds no pin.
     */
    private Vertex moveHandle(int pointerId, float[] viewCords, MotionEvent ev, long ts, boolean up) {
        Vertex target = caught.get(pointerId);

        if (target != null) {
            if (!justFree.contains(target)) {
                caughtViewCoords.put(pointerId, viewCords);
                PointF curCenter = currentCenter(ev);
                if (curCenter != null && lastCenter != null) {
                    // With several pins held, the body first follows the centroid's movement, and
                    // then each pin is placed relative to the moved body.
                    moveChar(curCenter.x - lastCenter.x, curCenter.y - lastCenter.y, MoveSource.PINS, ts);
                    lastCenter = curCenter;
                }

                float[] origCords = viewToChar(viewCords);

                origCords[0] += target.pointerShiftX;
                origCords[1] += target.pointerShiftY;

                // A target beyond maxVertexShift from ix/iy is pulled back onto that circle along
                // the same direction. For example, an offset of (300, 400) has length 500; with a
                // limit of 140 the ratio is 0.28, giving (84, 112).
                if (MathUtils.length(target.ix, target.iy, origCords[0], origCords[1]) > maxVertexShift) {
                    double dx = origCords[0] - target.ix;
                    double dy = origCords[1] - target.iy;
                    double dLength = Math.hypot(dx, dy);
                    // update the target position but limit movement by maxVertexShift
                    double maxShiftRatio = maxVertexShift / dLength;
                    origCords[0] = (float) (target.ix + dx * maxShiftRatio);
                    origCords[1] = (float) (target.iy + dy * maxShiftRatio);
                    saveVertex(target, origCords, ts);
                    // The restricted mark, which drawControls shows in orange, is not set on the
                    // final up step; handleUp also clears it after release.
                    if (!up) {
                        target.restricted = true;
                    }
                    updateMesh();
                } else {
                    saveVertex(target, origCords, ts);
                    updateMesh();
                }
            }
        }
        return target;
    }

    /**
     * Counts other bound handles closer than minDistance to origCords in character coordinates,
     * marking both vertices restricted unless this is an up event.
     */
    private int countHandleOverlaps(boolean up, Vertex target, float[] origCords, float minDistance) {
        int overlapCnt = 0;
        for (Vertex v : character.boundHandles) {
            if (v.index != target.index) {
                if (MathUtils.length(origCords[0], origCords[1], (float) v.x, (float) v.y) < minDistance) {
                    if (!up) {
                        target.restricted = true;
                        v.restricted = true;
                    }
                    overlapCnt++;
                }
            }
        }
        return overlapCnt;
    }

    /**
     * Moves origCords onto the circle of radius minDistance around v, keeping its direction from
     * v.
     */
    private static void setHandlesTouchPosition(float[] origCords, float minDistance, Vertex v) {
        double dx = origCords[0] - v.x;
        double dy = origCords[1] - v.y;
        double dLength = Math.hypot(dx, dy);
        double distRatio = minDistance / dLength;
        origCords[0] = (float) (v.x + dx * distRatio);
        origCords[1] = (float) (v.y + dy * distRatio);
    }

    /**
     * Writes the new character-space position into the vertex and records the pin in the Record at
     * the player's updated time.
     */
    private void saveVertex(Vertex target, float[] newCords, long ts) {
        player.updateTo(ts);
        sTotalMovedDistance += Math.abs(newCords[0] - target.x) + Math.abs(newCords[1] - target.y);
        target.x = newCords[0];
        target.y = newCords[1];
        rec.boundCharHandle(character, target);
    }

    private float[] viewToChar(float[] viewCords) {
        float[] origCords = new float[2];
        character.revScenePos.mapPoints(origCords, viewCords);
        return origCords;
    }

    /**
     * Uses the shared mOpsVec scratch array, overwriting its contents.
     */
    private float viewDistance(Vertex v, float[] viewCords) {
        this.mOpsVec[0] = (float) v.x;
        this.mOpsVec[1] = (float) v.y;
        character.scenePos.mapPoints(mOpsVec);
        float dx = mOpsVec[0] - viewCords[0];
        float dy = mOpsVec[1] - viewCords[1];
        return (float) Math.hypot(dx, dy);
    }

    /**
     * Returns the nearest handle strictly within catchRadius view pixels, or null when none is
     * that close.
     */
    private Vertex closestInView(float[] viewCords) {
        Vertex res = null;
        float min = Float.MAX_VALUE;

        for (Vertex n : character.handles) {
            float d = viewDistance(n, viewCords);
            if (d < min && d < catchRadius) {
                min = d;
                res = n;
            }
        }
        return res;
    }

    /**
     * Hit test covering the body and the move and flip buttons; the delete button is not included.
     */
    public boolean inside(float[] p, Map<Integer, CharTouchHandler> curHandlers) {
        boolean insideMove = drawMove(curHandlers) && move.inside(p[0], p[1]);
        boolean flipInside = drawFlip(curHandlers) && flip.inside(p[0], p[1]);
        return character.inside(p) || insideMove || flipInside;
    }

    protected void updateMesh() {

        List<Vertex> bound = new ArrayList<>(character.boundHandles);

        // The mesh is reshaped only when at least one pin is bound.
        if (!bound.isEmpty()) {
            character.reshape.update();
            character.shapeChanged = true;
            sv.postInvalidate();
        }
    }

    private class ControlButton {
        private final Bitmap buttonBm;
        private final int order;
        private final Rect src;

        private ControlButton(Bitmap buttonBm, int order) {
            this.buttonBm = buttonBm;
            this.order = order;
            this.src = new Rect(0, 0, buttonBm.getWidth(), buttonBm.getHeight());
        }

        /**
         * Buttons sit just above the character's screen bounds. Order 0 is at the left edge; order
         * 1 is 1.1 button widths further right, so a 40 px button starts at left + 44. Order 2 is
         * horizontally centred and placed 50 px below the bottom edge.
         */
        private RectF getBox() {
            RectF bb = character.screenBounds();
            float x = 0;
            float y = bb.top - buttonBm.getHeight();
            switch (this.order) {
                case 0:
                    x = bb.left;
                    break;
                case 1:
                    x = bb.left + buttonBm.getWidth() * 1.1f;
                    break;
                case 2:
                    x = bb.right - bb.width() / 2 - buttonBm.getWidth() / 2;
                    y = bb.bottom + 50;
                    break;
            }
            return new RectF(x, y, x + buttonBm.getWidth(), y + buttonBm.getHeight());
        }

        public void draw(Canvas canvas) {
            canvas.drawBitmap(this.buttonBm, this.src, getBox(), null);
        }

        public boolean inside(float x, float y) {
            return getBox().contains(x, y);
        }
    }

    /**
     * Replays each held pointer's last view coordinates through handleMove with a null event.
     * currentCenter then returns null, so only the pins are repositioned and the body is not
     * translated.
     */
    public void relativeRecord(long ts) {
        for (int id : caught.keySet()) {
            if (caughtViewCoords.containsKey(id)) {
                this.handleMove(id, caughtViewCoords.get(id), null, ts);
            }
        }
    }

    /**
     * Recomputes each held pin's pointer shift after the scene transform changes. Each finger
     * point in character coordinates is mapped through pos, then prev, then revScenePos, and the
     * shift is reset from the vertex to that new point.
     */
    public void onSceneMoved(Matrix prev) {
        float[] desired = new float[caught.size() * 2];
        Matrix oldMap = new Matrix(character.pos);
        oldMap.postConcat(prev);
        oldMap.postConcat(character.revScenePos);
        int k = 0;
        for (Vertex v : caught.values()) {
            desired[k++] = (float) (v.x - v.pointerShiftX);
            desired[k++] = (float) (v.y - v.pointerShiftY);
        }
        oldMap.mapPoints(desired);
        int j = 0;
        for (Vertex v : caught.values()) {
            v.pointerShiftX = (float) (v.x - desired[j++]);
            v.pointerShiftY = (float) (v.y - desired[j++]);
        }
    }

    /**
     * Returns the index of the first pointer whose id differs from pointerId, or 0 if every
     * pointer has that id.
     */
    private static int otherIdx(MotionEvent ev, int pointerId) {
        for (int idx = 0; idx < ev.getPointerCount(); idx++) {
            int id = ev.getPointerId(idx);
            if (id != pointerId) {
                return idx;
            }
        }
        return 0;
    }
}
