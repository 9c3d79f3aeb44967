package com.lansatro.rigid.util;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.LruCache;

import com.lansatro.rigid.RigidApp;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A memory cache whose values are created in the background. Until a value is ready,
 * {@link #get} returns a stub; when it is ready, a local broadcast with the action given to the
 * constructor is sent. Values are created one at a time on a single worker thread. Null values
 * are not stored.
 */
public abstract class AsyncLruCache<K, V> {
    private static final String TAG = "AsyncLruCache";

    private final LruCache<K, V> mCache;
    private final String mBroadcastAction;
    /** Keys whose values are being created in the background; guarded by itself. */
    private final Set<K> mPending = new HashSet<>();
    private final ExecutorService mExecutor;

    /**
     * @param maxSize the number of values kept; Integer.MAX_VALUE keeps all
     * @param broadcastAction the action of the broadcast sent when a value is ready
     */
    public AsyncLruCache(int maxSize, final String broadcastAction) {
        // A plain LruCache counts each entry as 1, so maxSize is a number of values, not bytes.
        mCache = new LruCache<>(maxSize);
        mBroadcastAction = broadcastAction;
        mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, TAG + " " + broadcastAction);
                // Daemon, so the worker never keeps the VM alive on its own.
                t.setDaemon(true);
                return t;
            }
        });
    }

    /**
     * Creates the value for key; called on the worker thread, or on the caller's thread by
     * {@link #createSync}.
     */
    public abstract V createValue(K key);

    /**
     * The placeholder that {@link #get} returns while the value for key is being created.
     */
    public abstract V createStub(K key);

    /**
     * The cached value for key, or else the stub while the value is created in the background.
     */
    public V get(K key) {
        V value = mCache.get(key);
        if (value != null) {
            return value;
        }
        // The stub is built fresh on each miss and never cached; repeated misses for one key still
        // queue at most one creation.
        schedule(key);
        return createStub(key);
    }

    /**
     * Creates the value for key on the calling thread, stores it and returns it.
     */
    public V createSync(K key) {
        V value = createValue(key);
        if (value != null) {
            mCache.put(key, value);
        }
        return value;
    }

    private void schedule(final K key) {
        synchronized (mPending) {
            // A value stored since the caller looked, or a creation already queued, needs no task.
            if (mCache.get(key) != null || !mPending.add(key)) {
                return;
            }
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Stays null if creation throws or returns null; the key is then dropped from
                // mPending, so a later get tries again.
                V value = null;
                try {
                    value = createValue(key);
                } catch (RuntimeException e) {
                    Log.e(TAG, "Failed to create value for " + key, e);
                } finally {
                    // The put and the removal happen under the same lock as the check in schedule,
                    // so no caller sees the key as neither cached nor pending and queues it a
                    // second time.
                    synchronized (mPending) {
                        if (value != null) {
                            mCache.put(key, value);
                        }
                        mPending.remove(key);
                    }
                }
                // Sent outside the lock and only when a value was stored, so a receiver that calls
                // get finds the value.
                if (value != null) {
                    notifyReady();
                }
            }
        });
    }

    private void notifyReady() {
        // Without an application instance the value stays cached; only the broadcast is skipped.
        if (RigidApp.sInstance == null) {
            Log.w(TAG, "No application instance, broadcast " + mBroadcastAction + " not sent");
            return;
        }
        LocalBroadcastManager.getInstance(RigidApp.sInstance)
                .sendBroadcast(new Intent(mBroadcastAction));
    }
}
