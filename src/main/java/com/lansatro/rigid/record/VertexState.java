/*
 * A timestamped vertex point; a null point marks the vertex as free at that time.
 */
package com.lansatro.rigid.record;

import com.lansatro.rigid.transform.Vector2D;

public class VertexState extends State<Vector2D> {

  public VertexState(Vector2D point, long time) {
    super(point, time);
  }

  public VertexState(long time) {
    super(null, time);
  }

  public boolean isFree() {
    return value == null;
  }
}
