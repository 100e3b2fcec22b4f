/*
 * Builds one instance per Singleton object through double-checked locking; the volatile field lets
 * other threads see the finished instance.
 */
package com.mtl.framework.base;

/**
 * Creates its instance on the first get.
 */
public abstract class Singleton<T> {

    private volatile T mInstance;

    public abstract T create();

    public final T get() {
        if (mInstance == null) {
            synchronized (this) {
                if (mInstance == null) {
                    mInstance = create();
                }
            }
        }
        return mInstance;
    }
}
