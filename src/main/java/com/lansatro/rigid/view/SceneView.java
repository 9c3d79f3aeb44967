/*
 * Displays a scene of characters, hands each touch pointer to a per-character CharTouchHandler,
 * pans and zooms the scene background with gestures, and drives playback through a Player that
 * follows the record's state. bind sets up the scene, player, gesture detectors and drawer, so it
 * has to run before any drawing or touch handling. charHandlers holds one handler per registered
 * character, and curHandlers maps each captured pointer id to the handler that holds it. onDraw
 * advances the player to the current uptime and then draws the scene and each character's
 * controls. A state listener starts or pauses the player and keeps a repeating length check alive
 * while the record is playing.
 */
package com.lansatro.rigid.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.google.common.primitives.Ints;
import com.lansatro.director.R;
import com.lansatro.rigid.EditActivity;
import com.lansatro.rigid.RigidApp;
import com.lansatro.rigid.Settings;
import com.lansatro.rigid.content.Manifest;
import com.lansatro.rigid.mesh.Vertex;
import com.lansatro.rigid.record.Player;
import com.lansatro.rigid.record.RecordState;
import com.lansatro.rigid.record.StateListener;
import com.lansatro.rigid.scene.Char;
import com.lansatro.rigid.scene.Scene;
import com.lansatro.rigid.scene.SceneHelper;
import com.lansatro.rigid.util.HintUtils;
import com.lansatro.rigid.util.ScrProps;
import com.lansatro.rigid.util.UIUtils;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SceneView extends ImageView {
    public static String SCENE_VIEW_PREFS = "SceneView.prefs";
    /**
     * Downscale factor that SceneDrawer applies to characters for which downscaled() returns true;
     * bind picks the LOW value when RigidApp.sLowQuality is set.
     */
    public static float DEF_DRAG_DOWNSCALE = .5f;
    public static float DEF_DRAG_DOWNSCALE_LOW = .3f;

    /**
     * HandlerSet calls this whenever a pointer is bound to or released from a handler; cnt is the
     * number of captured pointers after the change, and 0 on clear.
     */
    public interface CaptureCallback {
        void onHandlerAdded(CharTouchHandler handler, int cnt);

        void onHandlerRemoved(CharTouchHandler handler, int cnt);
    }

    public interface PinCallback {
        void onPinned(CharTouchHandler handler);

        void onUnpinned(CharTouchHandler handler);
    }

    public interface ScaleCallback {
        void onStartScale();

        void onEndScale();
    }

    public Scene scene;
    private SceneDrawer sceneDrawer;

    private EditActivity mHostActivity;
    public ScaleCallback mScaleCallback;
    public PinCallback mPinCallback;

    private static final int CHAR_LEFT_PADDING_DP = 160;
    private static final int NEXT_CHAR_SHIFT_DP = 64;

    /**
     * NO makes onTouch return false so touches are not consumed; DEFAULT and ADD_CHAR let a
     * capture on a paused record start playback, and they are the only modes in which onDraw draws
     * character controls.
     */
    public static enum EditMode {
        DEFAULT, DELETE, FLIP, ADD_CHAR, NO
    }

    private EditMode mEditMode = EditMode.DEFAULT;


    private GestureDetector gestureDetector = null;
    private ScaleGestureDetector scaleGestureDetector = null;

    /**
     * registerCharacter rebuilds this map so that the newest character comes first, and hit tests
     * walk it in that order, so on overlap the most recently registered character is tried first.
     */
    private final LinkedHashMap<Char, CharTouchHandler> charHandlers = new LinkedHashMap<Char, CharTouchHandler>();
    /**
     * Several pointer ids can map to the same handler when more than one finger holds one
     * character; callHandler stops capturing new pointers once the size reaches maxHandles.
     */
    private final HandlerSet curHandlers = new HandlerSet();

    /**
     * HashMap that reports each capture change to mCallback, so listeners see every pointer bound
     * to or freed from a handler.
     */
    private class HandlerSet extends HashMap<Integer, CharTouchHandler> {
        CaptureCallback mCallback;

        @Override
        public void clear() {
            // The values are copied before clearing so that each removed handler can be reported
            // once the map is already empty.
            ArrayList<CharTouchHandler> removed = new ArrayList<CharTouchHandler>(values());
            super.clear();
            if (mCallback != null)
                for (CharTouchHandler han : removed)
                    mCallback.onHandlerRemoved(han, 0);
        }

        @Override
        public CharTouchHandler remove(Object key) {
            CharTouchHandler han = super.remove(key);
            if (mCallback != null)
                mCallback.onHandlerRemoved(han, size());
            return han;
        }

        @Override
        public CharTouchHandler put(Integer key, CharTouchHandler value) {
            CharTouchHandler han = super.put(key, value);
            // A handler that is already scaling or dragging is not reported again when it takes
            // one more pointer.
            if (mCallback != null && !value.inScale() && !value.inDrag())
                mCallback.onHandlerAdded(value, size());
            return han;
        }

        @Override
        public void putAll(Map<? extends Integer, ? extends CharTouchHandler> map) {
            // Unlike put, this reports every value with no scale or drag check.
            super.putAll(map);
            if (mCallback != null)
                for (CharTouchHandler han : map.values())
                    mCallback.onHandlerAdded(han, size());
        }
    }

    /**
     * Stays 1 until bind replaces it.
     */
    private float dragDownscale = 1;

    private final Paint fpsPaint = new Paint();
    /**
     * fCnt counts frames since lastFpsUpdate, and fps is recomputed only once at least a second
     * has passed.
     */
    private double fps = 0;
    private long lastFpsUpdate = 0;
    private int fCnt = 0;

    /**
     * True while rewindTo is scrubbing (last == false); it makes downscaled() true for every
     * character.
     */
    private boolean inRewind = false;

    /**
     * Set when a down or move event leaves no pointer captured, i.e. the touch is on the
     * background; it gates the gesture detectors and hides controls in onDraw.
     */
    private boolean bkgTouch = false;

    /**
     * Grows by one scaled NEXT_CHAR_SHIFT_DP on every registration, so characters placed without a
     * position cascade diagonally: the first goes to padding plus one shift across and one shift
     * down, the second to padding plus two shifts and two shifts down.
     */
    private float charShift = 0;
    private float charLeftPadding = 0;

    public Player player;

    public SceneView(Context context) {
        super(context);
    }

    public SceneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Creating

    public void bind(Scene sc) {
        getContext().getSharedPreferences(
                SCENE_VIEW_PREFS, Context.MODE_PRIVATE);
        dragDownscale = RigidApp.sLowQuality ? DEF_DRAG_DOWNSCALE_LOW
                : DEF_DRAG_DOWNSCALE;
        // In the layout editor preview none of the setup runs, and onDraw skips drawing as well.
        if (!isInEditMode()) {
            scene = sc;
            // Upper limit on pointers captured at once, default 2, read from the hosting
            // Activity's preferences; the cast requires the context to be an Activity.
            maxHandles = ((Activity) getContext()).getPreferences(
                    Context.MODE_PRIVATE).getInt(
                    "max_touch_handles", 2);
            charLeftPadding = ScrProps.scale(CHAR_LEFT_PADDING_DP);
            // postInvalidate can be called from any thread, so the player can ask for a redraw
            // without being on the UI thread.
            player = new Player(scene, scene.record, new Runnable() {
                @Override
                public void run() {
                    postInvalidate();
                }
            });
            player.addListener(new Player.Listener() {

                @Override
                public void onSceneMoved(Matrix prev) {
                    // When playback moves the scene, each captured handler gets the previous scene
                    // matrix so it can keep its pointer in place.
                    for (CharTouchHandler h : curHandlers.values())
                        h.onSceneMoved(prev);
                }

                @Override
                public void onCurTimeUpdate(long cur) {
                }
            });
            // Touches go to this listener first; it feeds the gesture detectors only selectively
            // instead of them seeing every event.
            TouchListener touchListener = new TouchListener();
            setOnTouchListener(touchListener);
            GestureListener gestureListener = new GestureListener();
            gestureDetector = new GestureDetector(getContext(), gestureListener);
            scaleGestureDetector = new ScaleGestureDetector(getContext(), gestureListener);
            sceneDrawer = new SceneDrawer(scene, new SceneDrawer.Downscaled() {
                @Override
                public float downscale(Char c) {
                    return downscaled(c) ? dragDownscale : 1f;
                }
            });

            // reset needs the player, so it runs only after the player has been created.
            reset();

            fpsPaint.setColor(Color.RED);
            fpsPaint.setTextSize(30);
            fpsPaint.setTextAlign(Paint.Align.RIGHT);

            mFlipButtonBm = BitmapFactory.decodeResource(getResources(),
                    R.drawable.flip_simple);
            mDeleteButtonBm = BitmapFactory.decodeResource(getResources(),
                    R.drawable.delete_simple);
            mMoveButtonBm = BitmapFactory
                    .decodeResource(getResources(), R.drawable.move);

            // mHostActivity stays null otherwise, and onDragEvent, hideCharacter and the timeline
            // hint in lengthCheck all call it.
            if (getContext() instanceof EditActivity)
                mHostActivity = (EditActivity) getContext();
        }
    }

    public void stop() {
        // Pausing goes through the record state, and mStateLsnr then pauses the player.
        scene.record.state.action(RecordState.Action.PAUSE);
    }

    public void reset() {
        charHandlers.clear();
        curHandlers.clear();
        if (scene != null) {
            player.reset();
            scene.record.state.addListener(mStateLsnr);
        }
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        // The clip description label carries the item's full name, which is looked up in the
        // Manifest; the new character is centred on the drop point. Returning true for every drag
        // action keeps this view receiving the drag events that follow.
        if (event.getAction() == DragEvent.ACTION_DROP) {
            String fullName = event.getClipData().getDescription().getLabel()
                    .toString();
            Manifest.Item iitem = Manifest.getInstance().findItemByFullName(
                    fullName);
            Char c = addItem(iitem, new float[] { event.getX(), event.getY() });
            mHostActivity.onItemAdded(iitem, c);
        }
        return true;
    }

    public Char addItem(Manifest.Item iitem, float[] initialPos) {
        // loadCharacter may return null, in which case nothing is added, nothing is redrawn and
        // null is returned.
        Char c = SceneHelper.loadCharacter(scene, iitem, getResources()
                .getDisplayMetrics());
        if (c != null) {
            scene.record.addChar(c);
            registerCharacter(c, initialPos);

            invalidate();
        }
        return c;
    }

    public void moveChar(Char character, float dx, float dy, long ts) {
        Matrix matrix = new Matrix();
        float[] vec = { dx, dy };
        // dx and dy are view pixels; mapVectors ignores translation, so only the inverse scale and
        // rotation of the scene turn them into scene units before the character is moved.
        scene.invPos.mapVectors(vec);
        matrix.setTranslate(vec[0], vec[1]);
        character.updatePos(matrix, scene.pos);

        // The player is advanced to ts before the new position is written to the record.
        player.updateTo(ts);
        scene.record.updateCharPos(character);
        invalidate();
    }

    public void registerCharacter(Char c, float[] initialPos) {
        registerCharacter(c, true, initialPos);
    }

    public void registerCharacter(Char c, boolean updateScenePos,
            float[] initialPos) {
        // A character that is not in scene.characters is only logged and gets no handler.
        if (!scene.characters.contains(c))
            Log.w("touch",
                    "Attempt to register character from outside of scene: " + c);
        else {
            // Clearing and refilling the LinkedHashMap puts c at the front. If c already had a
            // handler, the old handler is put back over the new one and keeps the front position.
            ArrayList<CharTouchHandler> tmp = new ArrayList<CharTouchHandler>(
                    charHandlers.values());
            charHandlers.clear();
            charHandlers.put(
                    c,
                    new CharTouchHandler(this, c, scene.record, scene, player,
                            mFlipButtonBm, mDeleteButtonBm, mMoveButtonBm));
            for (CharTouchHandler h : tmp)
                charHandlers.put(h.character, h);
            // The shift grows on every registration, even when initialPos is given and the shift
            // is not used.
            charShift += ScrProps.scale(NEXT_CHAR_SHIFT_DP);

            if (updateScenePos) {
                // With initialPos the bounding box is centred on it: a drop at (500, 300) for a
                // 200×100 box gives a target top-left of (400, 250), and moveChar receives (400 −
                // bb.left, 250 − bb.top).
                RectF bb = c.screenBounds();
                float[] shiftVec;
                if (initialPos != null)
                    shiftVec = new float[] {
                            initialPos[0] - bb.width() / 2f,
                            initialPos[1] - bb.height() / 2f };
                else
                    shiftVec = new float[] { charLeftPadding + charShift,
                            charShift };
                moveChar(c, shiftVec[0] - bb.left, shiftVec[1] - bb.top,
                        SystemClock.uptimeMillis());
            }
        }
    }

    /**
     * Pans the scene on scroll, zooms it on pinch, and passes double taps on to the character
     * handlers.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
        /**
         * Factors below this make onScale return false, so ScaleGestureDetector keeps accumulating
         * change until a step is accepted.
         */
        private static final float MIN_CHANGE = .001f;
        /**
         * The focus point taken at the start of the pinch, kept fixed for the whole gesture so the
         * pivot does not drift with the fingers.
         */
        float [] mCenter;
        private boolean mSkipScroll = false;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (bkgScrollDisabled()) return true;
            if (mCenter == null)
                mCenter = new float[] { detector.getFocusX(), detector.getFocusY() };
            if (detector.getScaleFactor() >= MIN_CHANGE) {
                // The square root damps the zoom: a reported factor of 1.21 scales the scene by
                // 1.1.
                float scale = (float) Math.sqrt(detector.getScaleFactor());
                Matrix testUpd = new Matrix();
                float [] pivot = {mCenter[0], mCenter[1]};
                testUpd.postScale(scale, scale, pivot[0], pivot[1]);
                // boundAfter tests a trial matrix and returns a bitmask of the background edges it
                // would hit; each hit edge turns on its fade flag.
                int bounds = scene.bkg.boundAfter(testUpd);
                fadeTop = (bounds & Background.TOP) != 0;
                fadeBottom = (bounds & Background.BOTTOM) != 0;
                fadeLeft = (bounds & Background.LEFT) != 0;
                fadeRight = (bounds & Background.RIGHT) != 0;
                // If two opposite edges would both be hit, moving the pivot cannot help, so the
                // scale is dropped and only the fades are redrawn.
                if (fadeTop && fadeBottom || fadeLeft && fadeRight)
                    invalidate();
                else {
                    // Pin the scale pivot to the edge that was hit
                    if (fadeLeft)
                        pivot[0] = 0;
                    if (fadeRight)
                        pivot[0] = scene.bkg.viewSize.right;
                    if (fadeTop)
                        pivot[1] = 0;
                    if (fadeBottom)
                        pivot[1] = scene.bkg.viewSize.bottom;

                    // Scaling about a point on the hit edge keeps that edge fixed: hitting the
                    // left edge puts the pivot at x = 0.
                    Matrix upd = new Matrix();
                    upd.postScale(scale, scale, pivot[0], pivot[1]);
                    updateScenePos(upd);
                }
            } else return false;
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Fading edges are switched on here and switched off again by stopHover in onScaleEnd.
            mCenter = new float[] { detector.getFocusX(), detector.getFocusY() };
            setHorizontalFadingEdgeEnabled(true);
            setVerticalFadingEdgeEnabled(true);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            mCenter = null;
            // The first scroll after a pinch ends is dropped, so the fingers lifting does not also
            // pan the scene.
            mSkipScroll = true;

            for (Char c : scene.characters)
                c.shapeChanged = true;

            stopHover();

            invalidate();
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
            if (mSkipScroll) {
                mSkipScroll = false;
                return true;
            }
            if (bkgScrollDisabled())
                return true;

            // A full pan is tried first, then vertical only, then horizontal only, so a diagonal
            // drag into an edge still slides along it. Only the full attempt updates the fade
            // flags.
            if (attemptTranslate(-distanceX, -distanceY, true))
                return true;
            else if (attemptTranslate(0, -distanceY, false))
                return true;
            else if (attemptTranslate(-distanceX, 0, false))
                return true;

            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            float[] viewCords = { e.getX(), e.getY() };
            // Handlers are tried in charHandlers order, newest character first, until one accepts
            // the tap.
            for (CharTouchHandler h : charHandlers.values())
                if (h.handleDoubleTap(viewCords))
                    break;
            return true;
        }

        /**
         * Returns whether updateScenePos accepted the move; checkHover only controls whether the
         * fade flags and fading edges are updated beforehand.
         */
        private boolean attemptTranslate(float dx, float dy,
                boolean checkHover) {
            Matrix m = new Matrix();
            m.postTranslate(dx, dy);

            if (checkHover) {
                if (scene != null && scene.bkg != null) {
                    int bounds = scene.bkg.boundAfter(m);
                    fadeTop = (bounds & Background.TOP) != 0;
                    fadeBottom = (bounds & Background.BOTTOM) != 0;
                    fadeLeft = (bounds & Background.LEFT) != 0;
                    fadeRight = (bounds & Background.RIGHT) != 0;
                    if (fadeTop || fadeBottom || fadeLeft || fadeRight) {
                        setHorizontalFadingEdgeEnabled(true);
                        setVerticalFadingEdgeEnabled(true);
                        invalidate();
                    }
                }
            }
            return updateScenePos(m);
        }

    }

    private class TouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent ev) {
            boolean result = false;
            // Once the record passes 180000 ms, which matches the 180 passed to the limit message
            // in lengthCheck, touches are no longer consumed.
            if (scene.record.curTime < 180000L) {
                if (getMode() == EditMode.NO)
                    return false;
                // Every captured character's handle vertices are reset to unrestricted before each
                // event is dispatched.
                for (CharTouchHandler cth : curHandlers.values())
                    for (Vertex v : cth.character.handles)
                        v.restricted = false;

                // A move event carries every active pointer, so each one is dispatched; other
                // actions concern only the pointer at the action index.
                if (ev.getActionMasked() == MotionEvent.ACTION_MOVE)
                    for (int idx = 0; idx < ev.getPointerCount(); idx++)
                        callHandler(ev, idx);
                else
                    callHandler(ev, ev.getActionIndex());

                // This is computed after dispatch, so a pointer captured by this very event does
                // not count as a background touch.
                bkgTouch = (ev.getActionMasked() == MotionEvent.ACTION_MOVE
                        || ev.getActionMasked() == MotionEvent.ACTION_DOWN || ev
                        .getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)
                        && curHandlers.isEmpty();

                // Besides background touches, single-pointer down and up events still reach
                // GestureDetector, which needs them to detect double taps over characters.
                if (!scene.record.state.in(RecordState.State.PAUSED)
                        && (bkgTouch || potentialGesture(ev))) {
                    // While a pinch is in progress, GestureDetector is not fed, so scrolling does
                    // not mix with scaling.
                    scaleGestureDetector.onTouchEvent(ev);
                    if (!scaleGestureDetector.isInProgress())
                        gestureDetector.onTouchEvent(ev);
                }

                if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    stopHover();
                    invalidate();
                }

                result = true;
            }
            return result;
        }

        private boolean potentialGesture(MotionEvent ev) {
            return ev.getPointerCount() == 1
                    && (ev.getActionMasked() == MotionEvent.ACTION_DOWN || ev
                            .getActionMasked() == MotionEvent.ACTION_UP);
        }

        /**
         * A captured pointer goes straight to its handler. Otherwise, if fewer than maxHandles
         * pointers are captured, handlers of visible characters under the point are tried first,
         * then any handler may claim it; at the limit, new pointers are ignored.
         */
        private void callHandler(MotionEvent ev, int idx) {
            int pointerId = ev.getPointerId(idx);
            float[] viewCords = { ev.getX(idx), ev.getY(idx) };

            if (curHandlers.containsKey(pointerId)) {
                CharTouchHandler h = curHandlers.get(pointerId);
                tryCallHandler(h, ev, pointerId, viewCords);
            } else if (curHandlers.size() < maxHandles) {
                for (Map.Entry<Char, CharTouchHandler> e : charHandlers
                        .entrySet()) {
                    if (!e.getKey().visible)
                        continue;
                    CharTouchHandler h = e.getValue();
                    boolean inside = h.inside(viewCords, curHandlers);
                    if (inside) {
                        if (tryCallHandler(h, ev, pointerId, viewCords)) {
                            // A capture while paused in DEFAULT or ADD_CHAR mode sends PLAY to the
                            // record state.
                            if (scene.record.state.current() == RecordState.State.PAUSED
                                    && (getMode() == EditMode.DEFAULT || getMode() == EditMode.ADD_CHAR))
                                scene.record.state.action(RecordState.Action.PLAY);
                            return;
                        }
                    }
                }

                // No handler hit directly: let any handler claim the pointer
                try {
                    // If charHandlers changes while this loop walks it, the
                    // ConcurrentModificationException ends the pass with no capture.
                    for (Map.Entry<Char, CharTouchHandler> e : charHandlers
                            .entrySet()) {
                        CharTouchHandler h = e.getValue();
                        if (tryCallHandler(h, ev, pointerId, viewCords)) {
                            if (scene.record.state.current() == RecordState.State.PAUSED
                                    && (getMode() == EditMode.DEFAULT || getMode() == EditMode.ADD_CHAR))
                                scene.record.state.action(RecordState.Action.PLAY);
                            return;
                        }
                    }
                } catch (ConcurrentModificationException e) {
                }
            }
        }

        /**
         * handleEvent returns the pointer ids the handler holds after the event; the call counts
         * as a success only if at least one of them is newly captured.
         */
        private boolean tryCallHandler(CharTouchHandler handler, MotionEvent ev,
                int pointerId, float[] viewCords) {
            return updateCurrentHandlers(
                    handler,
                    handler.handleEvent(pointerId, viewCords, ev, curHandlers));
        }

        private boolean updateCurrentHandlers(CharTouchHandler handler,
                int[] pointers) {
            // Example: a first call with {3} and an empty map stores 3 and returns true; later
            // moves also return {3}, which is already stored, so they return false while the
            // capture stays.
            boolean put = false;
            for (int p : pointers) {
                if (!curHandlers.containsKey(p)) {
                    put = true;
                    curHandlers.put(p, handler);
                }
            }

            // Drop pointers this handler no longer holds; through curHandlers.remove, so the
            // capture callback hears of it
            Iterator<Map.Entry<Integer, CharTouchHandler>> i = new ArrayList<>(curHandlers
                    .entrySet()).iterator();
            while (i.hasNext()) {
                Map.Entry<Integer, CharTouchHandler> e = i.next();
                if (e.getValue() == handler
                        && !Ints.contains(pointers, e.getKey()))
                    curHandlers.remove(e.getKey());
            }
            return put;
        }

    }

    /**
     * During playback or rewind every character is downscaled; otherwise only one whose captured
     * handler reports morphing. When several pointers hold one character, the last matching
     * handler found decides.
     */
    public boolean downscaled(Char c) {
        if (scene.record.state.in(RecordState.State.PLAYING) || inRewind)
            return true;
        CharTouchHandler h = null;
        for (CharTouchHandler t : curHandlers.values())
            if (t.character == c)
                h = t;
        return h != null && h.morphing();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isInEditMode()) {
            // The view size is pushed to the scene on every frame; the original size is stored
            // only while it is still −1, i.e. on the first draw.
            scene.updateViewSize(getWidth(), getHeight());
            if (scene.origWidth == -1 || scene.origHeight == -1) {
                scene.origWidth = getWidth();
                scene.origHeight = getHeight();
            }

            long playbackTs = SystemClock.uptimeMillis();

            if (player.initialized()) {
                Player.Update updResult = player.updateTo(playbackTs);
                // When playback changed the scene, captured handlers are rebased to the playback
                // time and every shape is marked for rebuilding.
                if (updResult == Player.Update.UPDATED_SCENE) {
                    for (CharTouchHandler cth : curHandlers.values())
                        cth.relativeRecord(playbackTs);
                    for (Char c : scene.characters)
                        c.shapeChanged = true;
                }
            }

            sceneDrawer.drawScene(canvas, Settings.DRAW_MESH, getMode());

            if (Settings.DRAW_FPS) {
                fCnt++;
                long fpsTs = SystemClock.uptimeMillis();
                long timePassed = fpsTs - lastFpsUpdate;

                if (timePassed >= 1000) {
                    // Example: 45 frames over 1500 ms gives 30.0 fps, drawn right-aligned 30 px
                    // from the right edge with its baseline at y = 30.
                    fps = fCnt * 1000. / timePassed;
                    lastFpsUpdate = fpsTs;
                    fCnt = 0;
                }
                canvas.drawText(String.format("%2.1f", fps),
                        canvas.getWidth() - 30, 30, fpsPaint);
            }

            // While casting or paused, pins are drawn for every visible character; otherwise only
            // for characters the player has no record for.
            boolean drawAllPins = scene.record.state.in(RecordState.State.CASTING,
                    RecordState.State.PAUSED);
            // Controls are hidden while a background pan is under way and allowed.
            if (!(bkgTouch && !bkgScrollDisabled())
                    && (getMode() == EditMode.DEFAULT || getMode() == EditMode.ADD_CHAR))
                for (Char c : scene.characters) {
                    CharTouchHandler h = charHandlers.get(c);
                    if (c.visible && (drawAllPins || !player.hasRecord(c))
                            && h != null)
                        h.drawControls(canvas, curHandlers);
                }
        }
    }

    // Fading edges

    private boolean fadeTop;
    private boolean fadeBottom;
    private boolean fadeLeft;
    private boolean fadeRight;

    /**
     * Each edge fades at strength 0.8 only while its flag is set; the fading edges also have to be
     * enabled, which scale begin and edge-hitting pans do and stopHover undoes.
     */
    @Override
    protected float getTopFadingEdgeStrength() {
        return fadeTop ? (float) 0.8 : 0;
    }

    @Override
    protected float getBottomFadingEdgeStrength() {
        return fadeBottom ? (float) 0.8 : 0;
    }

    @Override
    protected float getLeftFadingEdgeStrength() {
        return fadeLeft ? (float) 0.8 : 0;
    }

    @Override
    protected float getRightFadingEdgeStrength() {
        return fadeRight ? (float) 0.8 : 0;
    }

    /**
     * Ignored while casting. last == false marks a scrub in progress; shapes are marked changed
     * only when inRewind actually flips, not on every scrub step.
     */
    public void rewindTo(int time, boolean last) {
        if (scene != null && scene.record.state.current() != RecordState.State.CASTING) {
            if (inRewind != !last) {
                for (Char c : scene.characters)
                    c.shapeChanged = true;
            }
            inRewind = last ? false : true;
            player.set(time);

            invalidate();
        }
    }

    private final List<Char> charsWithPins = new ArrayList<Char>();
    private int maxHandles;
    private Bitmap mFlipButtonBm;
    private Bitmap mDeleteButtonBm;
    private Bitmap mMoveButtonBm;

    /**
     * While the record is PLAYING it reposts itself every LENGTH_CHECK_DELAY ms; on reaching
     * 180000 ms it pauses and shows the limit message, and when a timeline hint is due it pauses
     * and asks the host activity to show it.
     */
    private final Runnable lengthCheck = new Runnable() {
        @Override
        public void run() {
            if (scene.record.state.in(RecordState.State.PLAYING)) {
                if (scene.record.curTime >= 180000L) {
                    stop();

                    String text = String.format(
                            getContext().getString(R.string.demo_restriction),
                            180);
                    UIUtils.toast((Activity) getContext(), text);
                } else if (HintUtils.shouldShowHint(HintUtils.HINT.TIMELINE,
                        SceneView.this)) {
                    stop();
                    mHostActivity.triggerFsHint();
                    HintUtils.onHintShown(HintUtils.HINT.TIMELINE);
                }
                postDelayed(lengthCheck, LENGTH_CHECK_DELAY);
            }
        }
    };

    /**
     * When true, bkgScrollDisabled returns true whatever the record state.
     */
    public boolean mDemo = false;

    public static final int LENGTH_CHECK_DELAY = 200;
    /**
     * A pan or zoom outside the casting stage sends PLAY, and the player is brought to the current
     * time before cutPos is called. If scene.updatePos rejects the matrix, nothing is recorded or
     * redrawn and false is returned, which the fallback order in onScroll depends on.
     */
    private boolean updateScenePos(Matrix upd) {
        if (!isOnCastingStage())
            scene.record.state.action(RecordState.Action.PLAY);
        player.updateTo(SystemClock.uptimeMillis());
        scene.record.cutPos();
        boolean result = false;
        if (scene.updatePos(upd)) {
            scene.record.updatePos(scene.pos);
            result = true;

            invalidate();
        }
        return result;
    }

    public boolean isOnCastingStage() {
        // The casting stage covers the INITIAL and CASTING states.
        return scene != null
                && scene.record.state
                        .in(RecordState.State.INITIAL, RecordState.State.CASTING);
    }

    private void stopHover() {
        setHorizontalFadingEdgeEnabled(false);
        setVerticalFadingEdgeEnabled(false);
        fadeTop = false;
        fadeBottom = false;
        fadeLeft = false;
        fadeRight = false;
    }

    /**
     * Keeps the player in step with the record state; it is registered in reset.
     */
    private final StateListener mStateLsnr = new StateListener() {

        @Override
        public void onStateChanged(RecordState.State prev, RecordState.State cur) {
            if (scene == null || player == null) {
                Log.w("SceneView", "State listener called for uninitialized SceneView");
                return;
            }
            switch (cur) {
            case PLAYING:
                // A record already at the limit is rewound to 0 before playback restarts.
                if (scene.record.curTime >= 180000L)
                    rewindTo(0, true);
                long ts = SystemClock.uptimeMillis();
                // The start is set back by curTime so that record time lines up with the current
                // uptime: with curTime 5000 at uptime 100000 the player starts at 95000.
                player.init(ts - scene.record.curTime);
                player.updateTo(ts);

                postDelayed(lengthCheck, LENGTH_CHECK_DELAY);
                break;
            case CASTING:
            case PAUSED:
                player.pause();
                // Marks every shape changed after the pause so they are rebuilt at the paused
                // time.
                for (Char c : scene.characters)
                    c.shapeChanged = true;
                break;
            default:
                break;
            }
        }

    };

    /**
     * Removes the character from the scene and from charHandlers, and releases its pointers
     * through curHandlers so the capture callback hears of it; a copy is walked so removing
     * entries during the loop is possible.
     */
    public void removeCharacter(Char c) {
        scene.removeCharacter(c);
        charHandlers.remove(c);

        Iterator<Map.Entry<Integer, CharTouchHandler>> i = new ArrayList<>(curHandlers
                .entrySet()).iterator();
        while (i.hasNext()) {
            Map.Entry<Integer, CharTouchHandler> e = i.next();
            if (e.getValue().character == c)
                curHandlers.remove(e.getKey());
        }
    }

    void hideCharacter(Char c) {
        // Used outside casting: the player is advanced to now, the hide is written to the record
        // and the character's pointers are released, then the host leaves delete mode, which
        // requires mHostActivity.
        player.updateTo(SystemClock.uptimeMillis());
        c.visible = false;
        scene.record.hideChar(c);

        Iterator<Map.Entry<Integer, CharTouchHandler>> i = new ArrayList<>(curHandlers
                .entrySet()).iterator();
        while (i.hasNext()) {
            Map.Entry<Integer, CharTouchHandler> e = i.next();
            if (e.getValue().character == c)
                curHandlers.remove(e.getKey());
        }

        mHostActivity.toggleDeleteMode(false);
    }

    public void removeActiveCharacters() {
        // With several captured pointers the handler picked follows HashMap iteration order, not
        // touch order.
        CharTouchHandler han = first(curHandlers.values());
        if (han != null) {
            if (scene.record.state.in(RecordState.State.CASTING))
                removeCharacter(han.character);
            else
                hideCharacter(han.character);
        }
    }

    public void flipActiveCharacter() {
        CharTouchHandler han = first(curHandlers.values());
        if (han != null)
            han.flip(SystemClock.uptimeMillis());
    }

    /**
     * Returns null when the iterable is empty.
     */
    private static <T> T first(Iterable<? extends T> c) {
        Iterator<? extends T> it = c.iterator();
        return it.hasNext() ? it.next() : null;
    }

    /**
     * Registers a callback to be invoked when a CharTouchHandler instance is
     * added or removed from the current handlers.
     *
     * @param cb The callback that will run
     */
    public void setHandlersCallback(CaptureCallback cb) {
        // Set on curHandlers, so the callback hears every put, remove and clear, including those
        // from reset and freeScene.
        curHandlers.mCallback = cb;
    }

    public void setPinCallback(PinCallback cb) {
        mPinCallback = cb;
    }

    public void setScaleCallback(ScaleCallback cb) {
        mScaleCallback = cb;
    }

    public void setMode(EditMode mode) {
        // Redraws because which controls onDraw shows depends on the mode.
        mEditMode = mode;
        invalidate();
    }

    public EditMode getMode() {
        return mEditMode;
    }

    public void freeScene() {
        // The pending length check is cancelled before scene is nulled, since it reads scene; bind
        // has to run again before the view is drawn or touched.
        removeCallbacks(lengthCheck);
        scene = null;
        sceneDrawer = null;
        player = null;
        charHandlers.clear();
        curHandlers.clear();
    }

    /**
     * Demo mode disables background scrolling, and the INITIAL state always allows it; in any
     * other state, CASTING or lockBackground disables it.
     */
    private boolean bkgScrollDisabled() {
        return mDemo
                || (!scene.record.state
                        .in(RecordState.State.INITIAL)
                        && (scene.record.state
                                .in(RecordState.State.CASTING) || lockBackground));
    }

    public boolean lockBackground;
}
