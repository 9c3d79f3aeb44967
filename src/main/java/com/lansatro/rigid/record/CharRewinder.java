/*
 * Replays one recorded CharTrack onto its character at a given time. rewindTo hides the character
 * outside its start-to-hide window, applies the latest position matrix, pins or frees each vertex
 * by its latest state, then re-solves the mesh through the character's reshape. Cursors into the
 * tracks only move forward, so playing time backwards needs a new rewinder.
 */
package com.lansatro.rigid.record;

import android.graphics.Matrix;

import com.lansatro.rigid.mesh.Vertex;
import com.lansatro.rigid.scene.Scene;

import java.util.ArrayList;
import java.util.List;

public class CharRewinder {
    private int posIdx = -1;
    private final float[] OA = new float[9];
    private final float[] NA = new float[9];
    private final float[] D_TMP = new float[2];

    public final CharTrack rec;
    private final Scene scene;
    private VertexTrack[] vertexTracks;
    /**
     * Cursor per vertex track, parallel to vertexTracks; -1 means no point applied yet.
     */
    private int[] curIdxs;

    public CharRewinder(CharTrack rec, Scene s) {
        this.rec = rec;
        this.scene = s;
        vertexTracks = new VertexTrack[rec.tracks().size()];
        vertexTracks = rec.tracks().toArray(vertexTracks);
        curIdxs = new int[rec.tracks().size()];
        for (int i = 0; i < curIdxs.length; i++) {
            curIdxs[i] = -1;
        }
        rec.ch.boundHandles.clear();
    }

    public void rewindTo(long time) {
        if (time < rec.start) {
            rec.ch.visible = false;
            return;
        }
        rec.ch.visible = true;
        // A hide of -1 means the character is never hidden.
        if (rec.hide >= 0 && time >= rec.hide) {
            rec.ch.visible = false;
            return;
        }
        updatePos(time);
        for (int trackIdx = 0; trackIdx < vertexTracks.length; trackIdx++) {
            boolean updated = updateCurIdx(time, trackIdx);
            if (!updated) {
                continue;
            }
            VertexTrack track = vertexTracks[trackIdx];
            // Only tracks whose cursor moved are touched; other vertexes keep their last pin
            // state.
            VertexState state = track.points.get(curIdxs[trackIdx]);
            Vertex v = rec.ch.mesh.vertexByIdx(track.vertex);
            if (!state.isFree()) {
                v.x = state.value.x;
                v.y = state.value.y;
                // A bound state moves the vertex to the recorded point and pins it; a free state
                // only unpins it, leaving its position to the solver.
                if (!rec.ch.boundHandles.contains(v)) {
                    rec.ch.boundHandles.add(v);
                }
                continue;
            }
            if (rec.ch.boundHandles.contains(v)) {
                rec.ch.boundHandles.remove(v);
            }
        }
        if (rec.ch.boundHandles.isEmpty()) {
            return;
        }
        // compile skips its work when the pinned set is unchanged, but update runs on every call
        // that has pins.
        rec.ch.reshape.compile(new ArrayList<>(rec.ch.boundHandles));
        rec.ch.reshape.update();
    }

    /**
     * Advances the cursor past every point whose time is at or before the target. Example: points
     * at 0, 50 and 100 with cursor -1; time 60 moves it to 1 and returns true, and another call at
     * 60 returns false.
     */
    private boolean updateCurIdx(long time, int trackIdx) {
        VertexState nextItem;
        VertexTrack track = vertexTracks[trackIdx];
        if (Utils.hasIndex(track.points, curIdxs[trackIdx] + 1)) {
            nextItem = track.points.get(curIdxs[trackIdx] + 1);
        } else {
            nextItem = null;
        }
        boolean updated = false;
        while (nextItem != null && nextItem.time <= time) {
            curIdxs[trackIdx]++;
            rec.ch.shapeChanged = true;
            if (Utils.hasIndex(track.points, curIdxs[trackIdx] + 1)) {
                nextItem = track.points.get(curIdxs[trackIdx] + 1);
            } else {
                nextItem = null;
            }
            updated = true;
        }
        return updated;
    }

    private void updatePos(long time) {
        PositionState nextItem;
        if (Utils.hasIndex(rec.posTrack, posIdx + 1)) {
            nextItem = rec.posTrack.get(posIdx + 1);
        } else {
            nextItem = null;
        }
        boolean updated = false;
        Matrix old;
        if (Utils.hasIndex(rec.posTrack, posIdx)) {
            old = rec.posTrack.get(posIdx).value;
        } else {
            old = null;
        }
        while (nextItem != null && nextItem.time <= time) {
            posIdx++;
            if (Utils.hasIndex(rec.posTrack, posIdx + 1)) {
                nextItem = rec.posTrack.get(posIdx + 1);
            } else {
                nextItem = null;
            }
            updated = true;
        }
        // Compares the position in use before this step with the one this step applies.
        if (updated && checkDiff(old, rec.posTrack.get(posIdx).value)) {
            rec.ch.shapeChanged = true;
        }
        if (updated) {
            PositionState state = rec.posTrack.get(posIdx);
            rec.ch.setPos(state.value, scene.pos);
        }
    }

    /**
     * Reports a change only when both matrices exist, are different objects and differ in entries
     * 0, 1, 3 or 4; entries 2 and 5 do not affect the result. The first applied position (old
     * null) never counts as a change.
     */
    private boolean checkDiff(Matrix old, Matrix next) {
        boolean changed = false;
        if (old != null && next != null && old != next) {
            old.getValues(OA);
            next.getValues(NA);
            D_TMP[0] = NA[2] - OA[2];
            D_TMP[1] = NA[5] - OA[5];
            // make "scale+rotate+move" diff to "rotate & move" diff.
            rec.ch.scenePos.mapVectors(D_TMP);
            if (OA[0] != NA[0] || OA[1] != NA[1]
                    || OA[4] != NA[4] || OA[3] != NA[3]) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * True if the position track or any vertex track has a point later than after. Every one of
     * those lists must be non-empty, since its last element is read unguarded.
     */
    public boolean hasRecord(long after) {
        if (rec.posTrack.get(rec.posTrack.size() - 1).time > after) {
            return true;
        }
        for (VertexTrack vertexTrack : vertexTracks) {
            List<VertexState> points = vertexTrack.points;
            if (points.get(points.size() - 1).time > after) {
                return true;
            }
        }
        return false;
    }
}
