/*
 * Pairs a string message type with a typed payload to post on MBus.
 */
package com.mtl.framework.eventbus;

/**
 * A typed message on MBus.
 */
public class MBusEvent<T> {

    private String msgType;
    private T data;

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public void setData(T data) {
        this.data = data;
    }
}
