/*
 * Carries a pay result as seven string fields filled only through setters; the class has no
 * getters, and an unset field stays null.
 */
package com.melleria.sdk.bean;

/**
 * The data of a pay result given to the game.
 */
public class PayBackBean {

    private String status;
    private String resultMsg;
    private String leitingNo;
    /**
     * money is a string, not a number, so no rounding or scaling happens here; currency travels
     * beside it as given.
     */
    private String money;
    private String currency;
    private String gameOrder;
    private String productId;

    public void setStatus(String status) {
        this.status = status;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    public void setLeitingNo(String leitingNo) {
        this.leitingNo = leitingNo;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setGameOrder(String gameOrder) {
        this.gameOrder = gameOrder;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }
}
