/*
 * AesUtil.keys reads it: signKey backs G1, payCookieKey backs G3, aesKey feeds aesEncrypt and must
 * be 16, 24 or 32 UTF-8 bytes, desKey feeds DesUtil.decrypt and needs at least 8.
 */
package com.melleria.config.entity;

/**
 * The signing and encryption keys of this deployment.
 */
public class KeyConfig {

    private String signKey;
    private String payCookieKey;
    private String payKey;
    private String aesKey;
    private String desKey;

    public String getSignKey() {
        return signKey;
    }

    public String getPayCookieKey() {
        return payCookieKey;
    }

    public String getPayKey() {
        return payKey;
    }

    public String getAesKey() {
        return aesKey;
    }

    public String getDesKey() {
        return desKey;
    }
}
