/*
 * Plays back a Record: it builds one CharRewinder per character track, turns timestamps into
 * record time, and on each step moves the scene to the latest recorded position and rewinds every
 * character. A daemon timer only calls invalidate every 2*PLAYBACK_STEP ms; stepping itself
 * happens in updateTo and set. init must run before updateTo has any effect, and reset returns to
 * the uninitialized state.
 */
package com.lansatro.rigid.record;

import android.graphics.Matrix;

import com.lansatro.rigid.scene.Char;
import com.lansatro.rigid.scene.Scene;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Player {
    public interface Listener {
        void onCurTimeUpdate(long time);
        void onSceneMoved(Matrix prev);
    }

    public enum Update { SKIPPED, UPDATED_CHAR, UPDATED_SCENE }

    private List<Listener> lsnrs = new ArrayList<>(5);
    private List<CharRewinder> rewinders;
    /**
     * Index of the last applied scene position in rec.posTrack; -1 means none.
     */
    private int posIdx = -1;
    private final Scene scene;
    public long playbackStart;
    public long prevTs;
    private boolean paused;
    private Timer playbackTimer;
    private TimerTask task;
    public static final int PLAYBACK_STEP = 10;
    private final Record rec;
    private final Runnable invalidate;

    public Player(Scene scene, Record rec, Runnable invalidate) {
        this.scene = scene;
        this.rec = rec;
        this.invalidate = invalidate;
    }

    public void addListener(Listener l) {
        lsnrs.add(l);
    }

    public void init(long ts) {
        reset();
        playbackStart = ts;
        prevTs = ts;
        rewinders = new ArrayList<>(rec.tracks.size());
        for (CharTrack t : rec.tracks.values()) {
            rewinders.add(new CharRewinder(t, scene));
        }
        scheduleTask();
        updateTo(ts, true);
    }

    public void set(long time) {
        // Rewinders only advance, so a backward seek, or a seek before init, rebuilds them after
        // reset zeroes curTime and posIdx; reset also cancels the timer task.
        if (time < rec.curTime || !initialized()) {
            reset();
            rewinders = new ArrayList<>(rec.tracks.size());
            for (CharTrack t : rec.tracks.values()) {
                rewinders.add(new CharRewinder(t, scene));
            }
        }
        rec.updateCurrent(time);
        fireCurTimeUpdate(rec.curTime);
        rewindToCurTime();
        paused = true;
    }

    public void reset() {
        cancelTask();
        rec.curTime = 0;
        posIdx = -1;
        paused = false;
        rewinders = null;
    }

    public void pause() {
        cancelTask();
        paused = true;
        // Pausing past the recorded end extends rec.end to the current time.
        if (rec.curTime > rec.end) {
            rec.end = rec.curTime;
        }
    }

    public Update updateTo(long ts) {
        return initialized() ? updateTo(ts, false) : Update.SKIPPED;
    }

    public boolean hasRecord(Char c) {
        if (rewinders == null) {
            return false;
        }
        for (CharRewinder r : rewinders) {
            if (r.rec.ch == c) {
                return r.hasRecord(rec.curTime);
            }
        }
        return false;
    }

    private Update updateTo(long ts, boolean forced) {
        if (ts == prevTs && !forced) {
            return Update.SKIPPED;
        }
        long dt = ts - prevTs;
        // While paused, playbackStart moves forward by each dt so ts - playbackStart stays fixed.
        // Example: playbackStart 1000, paused at ts 1500 (time 500); a call at 1700 makes
        // playbackStart 1200, so time is still 500.
        if (paused) {
            prevTs = ts;
            playbackStart += dt;
            return Update.SKIPPED;
        }
        rec.updateCurrent(ts - playbackStart);
        // Rewinding happens only after at least PLAYBACK_STEP ms since the last rewind; a smaller
        // dt still moves curTime.
        if (forced || dt >= PLAYBACK_STEP) {
            prevTs = ts;
            fireCurTimeUpdate(rec.curTime);
            return rewindToCurTime();
        }
        // prevTs is kept, so dt keeps growing across calls until it reaches PLAYBACK_STEP.
        return Update.SKIPPED;
    }

    private Update rewindToCurTime() {
        boolean posUpdated = updatePos(rec.curTime);
        for (CharRewinder rewinder : rewinders) {
            rewinder.rewindTo(rec.curTime);
        }
        // UPDATED_CHAR is returned whenever the scene cursor did not move, even if no character
        // changed.
        return posUpdated ? Update.UPDATED_SCENE : Update.UPDATED_CHAR;
    }

    public boolean initialized() {
        return rewinders != null;
    }

    private boolean updatePos(long ts) {
        int startIdx = posIdx;
        PositionState nextItem;
        if (Utils.hasIndex(rec.posTrack, posIdx + 1)) {
            nextItem = rec.posTrack.get(posIdx + 1);
        } else {
            nextItem = null;
        }
        while (nextItem != null && nextItem.time <= ts) {
            posIdx++;
            if (Utils.hasIndex(rec.posTrack, posIdx + 1)) {
                nextItem = rec.posTrack.get(posIdx + 1);
            } else {
                nextItem = null;
            }
        }
        // Once any position has been reached, the scene is set and listeners receive a copy of the
        // previous matrix on every call, even when the cursor did not move.
        if (posIdx >= 0) {
            Matrix prev = new Matrix(scene.pos);
            scene.setPos(rec.posTrack.get(posIdx).value);
            fireSceneMoved(prev);
        }
        return posIdx != startIdx;
    }

    private void cancelTask() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void scheduleTask() {
        if (playbackTimer == null) {
            playbackTimer = new Timer("playback-timer", true);
        }
        // At most one task is scheduled at a time; cancelTask clears it so the next call creates a
        // new one, and invalidate runs on the timer thread.
        if (task == null) {
            task = new TimerTask() {
                @Override
                public void run() {
                    invalidate.run();
                }
            };
            playbackTimer.schedule(task, PLAYBACK_STEP * 2, PLAYBACK_STEP * 2);
        }
    }

    private void fireCurTimeUpdate(long cur) {
        for (Listener l : lsnrs) {
            l.onCurTimeUpdate(cur);
        }
    }

    private void fireSceneMoved(Matrix prev) {
        for (Listener l : lsnrs) {
            l.onSceneMoved(prev);
        }
    }
}
