package com.mtl.framework.eventbus;

/**
 * A typed message on MBus.
 */
public class MBusEvent<T> {

    private String msgType;
    private T data;

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
