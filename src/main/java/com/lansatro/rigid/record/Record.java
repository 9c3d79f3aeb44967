/*
 * Records timed edits of a scene so they can be replayed: one CharTrack per character, keyed by
 * Char, plus a list of timestamped copies of a position matrix. Callers first set the clock with
 * updateCurrent, and every later add, bind, hide or update call stamps its event with that
 * curTime. Most character methods look the track up with tracks.get, so addChar (or a track filled
 * in some other way) must come before them for that character. The RecordState field holds the
 * recording mode, and clear resets everything to a given mode.
 */
package com.lansatro.rigid.record;

import android.graphics.Matrix;

import com.lansatro.rigid.mesh.Vertex;
import com.lansatro.rigid.scene.Char;
import com.lansatro.rigid.transform.Vector2D;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Record {

  /**
   * Replaced by clear and by thriftyClone, so listeners added to the old instance are not carried
   * over.
   */
  public RecordState state = new RecordState();
  /**
   * Char equality and hash use only its id, so a cloned Char with a new id maps to a separate
   * entry.
   */
  public final Map<Char, CharTrack> tracks = new HashMap<Char, CharTrack>();
  public final List<PositionState> posTrack = new ArrayList<PositionState>();
  /**
   * Furthest time reached; clear sets it to -1 so that a following updateCurrent(0) raises it to
   * 0.
   */
  public long end = 0;
  public long curTime = 0;

  public Record() {
  }

  /**
   * Restarts every existing track at time 0 with the character's current pos, while the bound
   * handles are stamped with curTime rather than 0.
   */
  public void boundChars() {
    for (Map.Entry<Char, CharTrack> e : tracks.entrySet()) {
      e.getValue().start(0);
      e.getValue().updatePos(e.getKey().pos, 0);
      for (Vertex v : e.getKey().boundHandles) {
        boundCharHandle(e.getKey(), v);
      }
    }
  }

  /**
   * end only grows: with end=500, updateCurrent(200) sets curTime to 200 and leaves end at 500.
   */
  public void updateCurrent(long time) {
    curTime = time;
    if (end < curTime) end = curTime;
  }

  /**
   * Drops position snapshots later than curTime, so recording after a rewind replaces what
   * followed.
   */
  public void cutPos() {
    Utils.cut(posTrack, curTime);
  }

  public void cutChar(Char ch) {
    CharTrack tr = tracks.get(ch);
    if (tr != null) tr.cut(curTime);
  }

  public void addChar(Char ch) {
    CharTrack newCt = new CharTrack(ch);
    tracks.put(ch, newCt);
    newCt.start(curTime);
    newCt.updatePos(ch.pos, curTime);
    for (Vertex v : ch.boundHandles) {
      boundCharHandle(ch, v);
    }
  }

  public void hideChar(Char ch) {
    tracks.get(ch).hide(curTime);
  }

  public void removeChar(Char ch) {
    tracks.remove(ch);
  }

  public void boundCharHandle(Char ch, Vertex vertex) {
    tracks.get(ch).addBoundVertex(vertex.index, curTime, new Vector2D(vertex.x, vertex.y));
  }

  public void unboundCharHandle(Char ch, Vertex vertex) {
    tracks.get(ch).addUnboundVertex(vertex.index, curTime);
  }

  public void updateCharPos(Char ch) {
    tracks.get(ch).updatePos(ch.pos, curTime);
  }

  /**
   * Stores a copy of the matrix, so later changes to the caller's matrix leave this snapshot
   * unchanged.
   */
  public void updatePos(Matrix pos) {
    posTrack.add(new PositionState(new Matrix(pos), curTime));
  }

  public void clear(RecordState.State initState) {
    end = -1;
    curTime = 0;
    tracks.clear();
    posTrack.clear();
    state = new RecordState(initState);
  }

  /**
   * The copy gets a fresh RecordState in the same mode; a Char missing from oldToNew becomes a
   * null key.
   */
  public Record thriftyClone(Map<Char, Char> oldToNew) {
    Record cpy = new Record();
    cpy.state = new RecordState(state.current());
    cpy.end = end;
    cpy.curTime = curTime;
    for (Map.Entry<Char, CharTrack> ch : tracks.entrySet()) {
      Char newChar = oldToNew.get(ch.getKey());
      CharTrack newTrack = ch.getValue().thriftyClone(newChar);
      cpy.tracks.put(newChar, newTrack);
    }
    for (PositionState pos : posTrack) {
      cpy.posTrack.add(pos.thriftyClone());
    }
    return cpy;
  }
}
