package com.mtl.framework.eventbus;

/**
 * POSTING runs a subscriber on the posting thread, MAIN on the main thread.
 */
public enum ThreadMode {
    POSTING,
    MAIN
}
