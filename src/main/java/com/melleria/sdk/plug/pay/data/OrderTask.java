/*
 * Holds the state of resending one saved order: the order, where its file lies, a failure count,
 * two flags and a callback. It only stores values; whoever runs the task sets and reads them, and
 * toString gives a log line of its path and state.
 */
package com.melleria.sdk.plug.pay.data;

import com.mtl.framework.callback.SingleCall;

/**
 * A resend of one saved order: its file, the tries left, and the callback told whether it ended.
 */
public class OrderTask {

    private OrderBean orderInfo;
    /**
     * A plain count that only the setter changes; nothing here caps it.
     */
    private int failTimes;
    private String fileName;
    private String fileDirPath;
    private boolean locking;
    private boolean isNewTask;
    private boolean done;
    /**
     * A raw SingleCall, so the type of the value it is called with is not fixed here.
     */
    private SingleCall callBack;

    public OrderBean getOrderInfo() {
        return orderInfo;
    }

    public void setOrderInfo(OrderBean orderInfo) {
        this.orderInfo = orderInfo;
    }

    public int getFailTimes() {
        return failTimes;
    }

    public void setFailTimes(int failTimes) {
        this.failTimes = failTimes;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileDirPath() {
        return fileDirPath;
    }

    public void setFileDirPath(String fileDirPath) {
        this.fileDirPath = fileDirPath;
    }

    public void setLocking(boolean locking) {
        this.locking = locking;
    }

    public boolean isNewTask() {
        return isNewTask;
    }

    public void setIsNewTask(boolean isNewTask) {
        this.isNewTask = isNewTask;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public SingleCall getCallBack() {
        return callBack;
    }

    public void setCallBack(SingleCall callBack) {
        this.callBack = callBack;
    }

    @Override
    public String toString() {
        // The path prints as fileDirPath/fileName, together with the failure count and the locking
        // and done flags, which have no getters.
        return "OrderTask{" + fileDirPath + "/" + fileName + ", failTimes=" + failTimes + ", locking=" + locking + ", done=" + done + "}";
    }
}
