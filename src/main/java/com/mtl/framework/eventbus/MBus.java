/*
 * Delivers events by reflection. On each post, every stored subscriber's public methods are
 * scanned for @Subscribe methods whose single parameter accepts the event.
 */
package com.mtl.framework.eventbus;

import android.os.Handler;
import android.os.Looper;

import com.mtl.framework.log.MLog;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's event bus: post hands an event to every registered @Subscribe method whose parameter
 * type accepts it.
 */
public class MBus {

    private static final MBus DEFAULT = new MBus();

    private final List<Object> mSubscribers = new CopyOnWriteArrayList<>();

    public static MBus getDefault() {
        return DEFAULT;
    }

    public void register(Object subscriber) {
        // Registering the same object twice, judged by equals, keeps a single entry, so it is not
        // called twice per event.
        if (!mSubscribers.contains(subscriber)) {
            mSubscribers.add(subscriber);
        }
    }

    public void unregister(Object subscriber) {
        mSubscribers.remove(subscriber);
    }

    public void post(Object event) {
        for (Object subscriber : mSubscribers) {
            for (Method method : subscriber.getClass().getMethods()) {
                Subscribe subscribe = method.getAnnotation(Subscribe.class);
                // Matching uses isInstance, so a parameter of a supertype such as Object receives
                // every event, and a null event matches nothing.
                if (subscribe == null || method.getParameterTypes().length != 1
                        || !method.getParameterTypes()[0].isInstance(event)) {
                    continue;
                }
                Runnable call = () -> {
                    try {
                        method.invoke(subscriber, event);
                    } catch (Exception e) {
                        MLog.e("MBus | " + method, e);
                    }
                };
                // MAIN, when posted from another thread, queues the call on the main thread to run
                // later. On the main thread, and for POSTING, the call runs before post returns.
                if (subscribe.threadMode() == ThreadMode.MAIN && Looper.myLooper() != Looper.getMainLooper()) {
                    new Handler(Looper.getMainLooper()).post(call);
                } else {
                    call.run();
                }
            }
        }
    }
}
