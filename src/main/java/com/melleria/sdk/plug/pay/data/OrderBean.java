/*
 * Carries the order data and the Play purchase data of one payment, as a plain bean filled through
 * its setters.
 */
package com.melleria.sdk.plug.pay.data;

/**
 * One pay order, saved as <productId>.json until the pay server has taken its purchase.
 */
public class OrderBean {

    private String productId;
    private String productType;
    private String leitingNo;
    private String userId;
    private String googlePurchaseData;
    private String googleDataSignature;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getLeitingNo() {
        return leitingNo;
    }

    public void setLeitingNo(String leitingNo) {
        this.leitingNo = leitingNo;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getGooglePurchaseData() {
        return googlePurchaseData;
    }

    public void setGooglePurchaseData(String googlePurchaseData) {
        this.googlePurchaseData = googlePurchaseData;
    }

    public String getGoogleDataSignature() {
        return googleDataSignature;
    }

    public void setGoogleDataSignature(String googleDataSignature) {
        this.googleDataSignature = googleDataSignature;
    }
}
