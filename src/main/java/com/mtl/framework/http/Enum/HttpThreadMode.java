package com.mtl.framework.http.Enum;

/**
 * The thread a request's callback runs on.
 */
public enum HttpThreadMode {
    MAIN,
    BACKGROUND
}
