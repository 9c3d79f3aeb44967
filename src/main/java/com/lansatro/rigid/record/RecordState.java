/*
 * A small state machine for the recording mode, driven by Action values through a fixed transition
 * table. action looks up the pair (current state, action). A pair that is not listed returns false
 * and changes nothing. A listed pair notifies action listeners first, then switches state, then
 * notifies state listeners with the old and new state. For example, PAUSED + PLAY goes to PLAYING,
 * while PLAYING + PLAY returns false. INITIAL accepts only FINISH_CAST.
 */
package com.lansatro.rigid.record;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RecordState {

  public enum State {
    INITIAL,
    CASTING, PAUSED, PLAYING
  }

  public enum Action {
    FINISH_CAST, PLAY, PAUSE, CAST
  }

  /**
   * Every State has a row, so transitions.get(current) is never null and only the inner lookup can
   * miss.
   */
  public static final Map<State, Map<Action, State>> transitions = new ImmutableMap.Builder<State, Map<Action, State>>()
      .put(State.INITIAL, ImmutableMap.of(Action.FINISH_CAST, State.PLAYING))
      .put(State.CASTING, ImmutableMap.of(Action.FINISH_CAST, State.PAUSED))
      .put(State.PAUSED, ImmutableMap.of(Action.PLAY, State.PLAYING, Action.CAST, State.CASTING))
      .put(State.PLAYING, ImmutableMap.of(Action.PAUSE, State.PAUSED, Action.CAST, State.CASTING))
      .build();

  private final List<ActionListener> actLsnrs = new ArrayList<ActionListener>();
  private final List<StateListener> stLsnrs = new ArrayList<StateListener>();

  private State current;

  public RecordState(State init) {
    current = init;
  }

  public RecordState() {
    this(State.INITIAL);
  }

  public State current() {
    return current;
  }

  /**
   * True when current equals any argument; with no arguments it returns false.
   */
  public boolean in(State... states) {
    boolean found = false;
    for (State st : states) {
      if (current == st) found = true;
    }
    return found;
  }

  public boolean action(Action act) {
    State newState = transitions.get(current).get(act);
    if (newState != null) {
      // Action listeners run while current still holds the pre-transition state.
      notifyAction(act);
      State old = current;
      current = newState;
      notifyState(old, current);
      return true;
    }
    return false;
  }

  private void notifyState(State old, State current) {
    for (StateListener lsnr : stLsnrs) {
      lsnr.onStateChanged(old, current);
    }
  }

  private void notifyAction(Action act) {
    for (ActionListener lsnr : actLsnrs) {
      lsnr.onAction(act);
    }
  }

  public void addActionListener(ActionListener lsnr) {
    actLsnrs.add(lsnr);
  }

  public void removeActionListener(ActionListener lsnr) {
    actLsnrs.remove(lsnr);
  }

  public void addListener(StateListener lsnr) {
    stLsnrs.add(lsnr);
  }

  public void removeListener(StateListener lsnr) {
    stLsnrs.remove(lsnr);
  }
}
