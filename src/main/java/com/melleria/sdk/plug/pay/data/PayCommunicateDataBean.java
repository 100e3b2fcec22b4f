package com.melleria.sdk.plug.pay.data;

import android.os.Bundle;

/**
 * A pay step posted on MBus from the order side to GooglePlayPay: actionType "1" launches the
 * purchase, "2" delivers an out-of-app purchase, "4" hands a result to the game.
 */
public class PayCommunicateDataBean {

    private String actionType;
    private String status;
    private String message;
    private String params;
    private Bundle dataBundle;

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public Bundle getDataBundle() {
        return dataBundle;
    }

    public void setDataBundle(Bundle dataBundle) {
        this.dataBundle = dataBundle;
    }
}
