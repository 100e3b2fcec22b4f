package com.mtl.framework.callback;

/**
 * Result of an SDK function: onComplete with the result and any extra values, or onError.
 */
public interface OptCallBack<T> {

    void onComplete(T result, Object... extras);

    void onError(Throwable throwable);
}
