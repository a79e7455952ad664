/*
 * Process-wide registry of string-keyed handlers of two kinds. ICallbacks are one-shot: fire or
 * error removes and runs them. IObservers stay registered until unregister and run on each notify.
 * Each map is guarded by its own lock.
 */
package com.lanbero.gamesdk.common;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {
    private static volatile CallbackManager sInstance;
    /**
     * Double-checked lock; sInstance is volatile, so no thread sees it half built.
     */
    private static Object sLocker = new Object();
    private Map<String, ICallback> mCallbacks = new HashMap<>();
    private Map<String, IObserver> mObservers = new HashMap<>();

    public static CallbackManager getsInstance() {

        if (null == sInstance) {
            synchronized (sLocker) {
                if (null == sInstance) {
                    sInstance = new CallbackManager();
                }
            }
        }

        return sInstance;
    }

    private CallbackManager() {
    }

    /**
     * A second register under the same key replaces the first, which then never runs.
     */
    public void register(String key, ICallback callback) {
        synchronized (mCallbacks) {
            mCallbacks.put(key, callback);
        }
    }

    public void register(String key, IObserver observer) {
        synchronized (mObservers) {
            mObservers.put(key, observer);
        }
    }

    /**
     * Only observers are removed here; a pending callback leaves only when it is fired.
     */
    public void unregister(String key) {
        synchronized (mObservers) {
            mObservers.remove(key);
        }
    }

    public <T> void fire(String key, T extra) {
        fire(key, extra, null);
    }

    /**
     * Passes a null extra and the failing command to the callback.
     */
    public <T> void error(String key, Command cmd) {
        fire(key, null, cmd);
    }

    // 一次性回调：触发时即移除
    private <T> void fire(String key, T extra, Command cmd) {
        synchronized (mCallbacks) {
            // Removing before invoking means each registration runs at most once. The callback
            // runs while mCallbacks is locked, so other threads' register and fire calls wait
            // until it returns.
            ICallback callback = mCallbacks.remove(key);
            if (null != callback) {
                callback.onCompleted(extra, cmd);
            }
        }
    }

    /**
     * Unlike fire, observers stay registered; the observer runs outside the lock.
     */
    public <T> void notify(String key, T extra, Command cmd) {
        IObserver observer;
        synchronized (mObservers) {
            observer = mObservers.get(key);
        }
        if (null != observer) {
            observer.onCompleted(extra, cmd);
        }
    }
}
