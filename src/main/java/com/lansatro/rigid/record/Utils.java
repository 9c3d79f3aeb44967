/*
 * Static helpers for lists of State values ordered by time.
 */
package com.lansatro.rigid.record;

import java.util.Comparator;
import java.util.List;

public final class Utils {

  /**
   * True only for 0 <= index < size.
   */
  public static boolean hasIndex(List<?> l, int index) {
    return index < l.size() && index >= 0;
  }

  /**
   * Time comparator ignoring values.
   */
  public static final Comparator<State> TIME = new Comparator<State>() {
    @Override
    public int compare(State lhs, State rhs) {
      return Long.compare(lhs.time, rhs.time);
    }
  };

  /**
   * Removes all states with state.time > time.
   */
  public static void cut(List<? extends State> track, long time) {
    // The scan stops at the first state later than time and removes it and everything after it, so
    // the list must be in ascending time order. For example, times [0,100,200] cut at 100 leave
    // [0,100].
    int i = track.size();
    for (i = 0; i < track.size(); i++) {
      if (track.get(i).time > time)
        break;
    }
    for (int k = track.size() - 1; k >= i; k--) {
      track.remove(k);
    }
  }
}
