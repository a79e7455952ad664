/*
 * Process-wide publish/subscribe hub keyed by event name: on adds an observer to that name's list,
 * off removes it, and notify passes a payload to a snapshot of the list. The map is locked only
 * while it is read or changed. Observers run after the lock is released, on the thread that called
 * notify.
 */
package com.lanbero.gamesdk.common.foundation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 轻量级事件总线
 * <p>
 * 例如：SDK初始化成功，用户已经登录，广告开始展示，广告结束时...
 */
public class EventBus {

    /**
     * Created eagerly; with the private constructor, getInstance is the only way to reach the bus.
     */
    private static final EventBus sInstance = new EventBus();

    public static EventBus getInstance() {
        return sInstance;
    }

    private final Map<String, List<EventBusObserver>> mEventObservers = new HashMap<>();

    private EventBus() {
    }

    /**
     * Duplicates are not checked, so registering the same observer twice makes notify call it
     * twice per event.
     */
    public <T> void on(String event, EventBusObserver<T> observer) {
        synchronized (mEventObservers) {
            List<EventBusObserver> observers = mEventObservers.get(event);
            if (observers == null) {
                observers = new ArrayList<>();
                mEventObservers.put(event, observers);
            }
            observers.add(observer);
        }
    }

    /**
     * Removes only the first equal entry. An unknown event or observer is ignored, and a list
     * emptied here stays in the map.
     */
    public void off(String event, EventBusObserver observer) {
        synchronized (mEventObservers) {
            List<EventBusObserver> observers = mEventObservers.get(event);
            if (observers == null) {
                return;
            }
            observers.remove(observer);
        }
    }

    public <T> void notify(String event, T msg) {
        List<EventBusObserver> observers;
        synchronized (mEventObservers) {
            // 复制一份，避免回调中注册/注销观察者时并发修改
            List<EventBusObserver> current = mEventObservers.get(event);
            observers = current == null ? null : new ArrayList<>(current);
        }
        if (observers == null) {
            return;
        }

        // Each observer gets its own EventWrap around the shared payload object. A Throwable from
        // one observer is printed and the loop moves on to the rest.
        for (EventBusObserver observer : observers) {
            try {
                EventBus.EventWrap wrap = new EventBus.EventWrap<T>();
                wrap.event = event;
                wrap.payload = msg;
                observer.onEvent(wrap);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    public interface EventBusObserver<T> {
        void onEvent(EventWrap<T> eventWrap);
    }

    /**
     * 给 event 套一层 wrap
     *
     * @param <T>
     */
    public static class EventWrap<T> {
        public String event;
        public T payload;
    }
}
