package com.mtl.framework.callback;

/**
 * A callback with one value.
 */
public interface SingleCall<T> {

    void call(T value);
}
