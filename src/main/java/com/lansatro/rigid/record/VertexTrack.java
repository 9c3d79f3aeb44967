/*
 * Ordered VertexState history for one vertex index of one character id. thriftyClone builds new
 * VertexState objects for another character id but reuses the same Vector2D values.
 */
package com.lansatro.rigid.record;

import java.util.LinkedList;
import java.util.List;

public class VertexTrack {
  public final int vertex;
  public final int charId;
  public final List<VertexState> points = new LinkedList<VertexState>();

  public VertexTrack(int vertex, int charId) {
    this.vertex = vertex;
    this.charId = charId;
  }

  public void addPoint(VertexState vs) {
    points.add(vs);
  }

  public VertexTrack thriftyClone(int charId) {
    VertexTrack cpy = new VertexTrack(vertex, charId);
    for (VertexState state : points) {
      cpy.addPoint(new VertexState(state.value, state.time));
    }
    return cpy;
  }

}
