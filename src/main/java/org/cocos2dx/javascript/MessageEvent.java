package org.cocos2dx.javascript;

/**
 * An app event on EventBus, e.g. "INIT" once the first login answered.
 */
public class MessageEvent {

    private final String message;

    public MessageEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
