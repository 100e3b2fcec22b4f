package com.mtl.framework.http.callback;

/**
 * The answer of a request as text. onError gets the HTTP status, or -1 when there was none.
 */
public abstract class StringCallback {

    public abstract void onError(Throwable throwable, long status);

    public abstract void onResponse(String response, long status, double progress, double speed);
}
