package com.melleria.config.entity;

/**
 * The login and pay server addresses.
 */
public class SdkDomainConfig {

    private String loginUrl;
    private String payUrl;

    public String getLoginUrl() {
        return loginUrl;
    }

    public String getPayUrl() {
        return payUrl;
    }
}
