/*
 * Callback receiving the previous and new recording state after each accepted action.
 */
package com.lansatro.rigid.record;

public interface StateListener {
  void onStateChanged(RecordState.State from, RecordState.State to);
}
