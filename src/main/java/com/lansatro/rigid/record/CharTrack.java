/*
 * Records one character's timeline: a start time, an optional hide time, position matrices and one
 * vertex track per vertex index. CharRewinder reads it back, cut truncates it at a given time, and
 * thriftyClone copies it onto another character.
 */
package com.lansatro.rigid.record;

import android.graphics.Matrix;

import com.lansatro.rigid.scene.Char;
import com.lansatro.rigid.transform.Vector2D;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CharTrack {

    public final Char ch;
    public long start;
    public long hide = -1;
    private final Map<Integer, VertexTrack> tracks = new HashMap<>();
    public final List<PositionState> posTrack = new ArrayList<>();

    public CharTrack(Char ch) {
        this.ch = ch;
    }

    /**
     * A new recording discards all earlier position and vertex data.
     */
    public void start(long start) {
        tracks.clear();
        posTrack.clear();
        this.start = start;
    }

    public void hide(long hide) {
        this.hide = hide;
    }

    public void cut(long cutTime) {
        Utils.cut(posTrack, cutTime);
        ArrayList<Integer> toRemove = new ArrayList<>();
        for (Map.Entry<Integer, VertexTrack> e : tracks.entrySet()) {
            List<VertexState> points = e.getValue().points;
            // Tracks that are empty or begin after the cut are dropped; removal waits until the
            // loop ends so the map is not modified while it is being iterated.
            if (points.isEmpty() || points.get(0).time > cutTime) {
                toRemove.add(e.getKey());
                continue;
            }
            Utils.cut(points, cutTime);
        }
        for (Integer i : toRemove) {
            tracks.remove(i);
        }
        // A hide time at or after the cut point is discarded.
        if (hide >= cutTime) {
            hide = -1;
        }
    }

    public void updatePos(Matrix m, long time) {
        // The matrix is copied, so later changes to the caller's m leave the recording unchanged.
        posTrack.add(new PositionState(new Matrix(m), time));
    }

    public void addBoundVertex(int vertex, long time, Vector2D coord) {
        VertexTrack t = tracks.get(vertex);
        if (t == null) {
            t = new VertexTrack(vertex, ch.id);
            tracks.put(vertex, t);
        }
        t.addPoint(new VertexState(coord, time));
    }

    /**
     * Only a bound point creates a track, so unbinding a never-bound vertex records nothing.
     */
    public void addUnboundVertex(int vertex, long time) {
        VertexTrack t = tracks.get(vertex);
        if (t != null) {
            t.addPoint(new VertexState(time));
        }
    }

    public Collection<VertexTrack> tracks() {
        return tracks.values();
    }

    @Override
    public String toString() {
        return "CharTrack{" +
                "ch=" + ch.id +
                ", start=" + start +
                '}';
    }

    public CharTrack thriftyClone(Char newChar) {
        CharTrack clone = new CharTrack(newChar);
        clone.hide = hide;
        clone.start = start;
        for (PositionState ps : posTrack) {
            clone.posTrack.add(ps.thriftyClone());
        }
        // Vertex tracks take the new character's id; cloned position states share their matrices
        // with this track.
        for (Map.Entry<Integer, VertexTrack> vte : tracks.entrySet()) {
            clone.tracks.put(vte.getKey(), vte.getValue().thriftyClone(newChar.id));
        }
        return clone;
    }
}
