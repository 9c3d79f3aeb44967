/*
 * An immutable pair of a timestamp and a value of type T; the value may be null.
 */
package com.lansatro.rigid.record;

public class State<T> {

  public final long time;

  public final T value;

  public <S extends T> State(S t, long time) {
    this.value = t;
    this.time = time;
  }

  @Override
  public String toString() {
    return "State{" +
        "time=" + time +
        ", value=" + value +
        '}';
  }
}
