package com.melleria.sdk.bean;

/**
 * A server answer: status, message, and data when there is any.
 */
public class BaseBean {

    private String status;
    private String message;
    private Object data;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
