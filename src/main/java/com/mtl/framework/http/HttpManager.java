package com.mtl.framework.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Makes request builders; every request runs on this manager's threads.
 */
public class HttpManager {

    private static final HttpManager INSTANCE = new HttpManager();

    final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public static HttpManager getInstanse() {
        return INSTANCE;
    }

    public HttpRequest httpRequest() {
        return new HttpRequest(this);
    }
}
