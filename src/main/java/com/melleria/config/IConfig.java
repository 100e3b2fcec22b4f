/*
 * Holds the configInfo section of the settings, bound by Gson in ConfigService.init; each
 * feature's settings are reached through the getter for its field.
 */
package com.melleria.config;

import com.melleria.config.entity.AgentConfig;
import com.melleria.config.entity.AppsflyerConfig;
import com.melleria.config.entity.BirthyearConfig;
import com.melleria.config.entity.CommunityConfig;
import com.melleria.config.entity.CustomerServiceConfig;
import com.melleria.config.entity.FlyingAdLogConfig;
import com.melleria.config.entity.FlyingPayPerfConfig;
import com.melleria.config.entity.GooglePlayPayConfig;
import com.melleria.config.entity.IPResolutionConfig;
import com.melleria.config.entity.KeyConfig;
import com.melleria.config.entity.MainlandInterceptConfig;
import com.melleria.config.entity.OfficialAdConfig;
import com.melleria.config.entity.PrivacyConfig;
import com.melleria.config.entity.SdkDomainConfig;
import com.melleria.config.entity.ShushuConfig;
import com.melleria.config.entity.SilentLoginConfig;

/**
 * The SDK settings, one entity per feature; an entity missing from the settings is null.
 */
public class IConfig {

    /**
     * Gson fills these private fields by reflection from keys named after them under its default
     * naming, so renaming a field means renaming its key in the settings file too.
     */
    private CustomerServiceConfig customerServiceConfig;
    private MainlandInterceptConfig mainlandInterceptConfig;
    private PrivacyConfig privacyConfig;
    private AgentConfig agentConfig;
    private CommunityConfig communityConfig;
    private FlyingPayPerfConfig flyingPayPerfConfig;
    private FlyingAdLogConfig flyingAdLogConfig;
    /**
     * The key is ipResolutionConfig, as the field, while the getter is spelled
     * getIPResolutionConfig.
     */
    private IPResolutionConfig ipResolutionConfig;
    /**
     * The key is officialSeaAdConfig, as the field, not a name taken from the OfficialAdConfig
     * type.
     */
    private OfficialAdConfig officialSeaAdConfig;
    private SdkDomainConfig sdkDomainConfig;
    private BirthyearConfig birthyearConfig;
    private SilentLoginConfig silentLoginConfig;
    /**
     * When absent, AesUtil.G1 and G3 throw NullPointerException, while aesEncrypt and
     * DesUtil.decrypt catch it and return empty text.
     */
    private KeyConfig keyConfig;
    private ShushuConfig shushuConfig;
    private GooglePlayPayConfig googlePlayPayConfig;

    private AppsflyerConfig appsflyerConfig;

    public CustomerServiceConfig getCustomerServiceConfig() {
        return customerServiceConfig;
    }

    public MainlandInterceptConfig getMainlandInterceptConfig() {
        return mainlandInterceptConfig;
    }

    public PrivacyConfig getPrivacyConfig() {
        return privacyConfig;
    }

    public AgentConfig getAgentConfig() {
        return agentConfig;
    }

    public CommunityConfig getCommunityConfig() {
        return communityConfig;
    }

    public FlyingPayPerfConfig getFlyingPayPerfConfig() {
        return flyingPayPerfConfig;
    }

    public FlyingAdLogConfig getFlyingAdLogConfig() {
        return flyingAdLogConfig;
    }

    public IPResolutionConfig getIPResolutionConfig() {
        return ipResolutionConfig;
    }

    public OfficialAdConfig getOfficialSeaAdConfig() {
        return officialSeaAdConfig;
    }

    public SdkDomainConfig getSdkDomainConfig() {
        return sdkDomainConfig;
    }

    public BirthyearConfig getBirthyearConfig() {
        return birthyearConfig;
    }

    public SilentLoginConfig getSilentLoginConfig() {
        return silentLoginConfig;
    }

    public KeyConfig getKeyConfig() {
        return keyConfig;
    }

    public ShushuConfig getShushuConfig() {
        return shushuConfig;
    }

    public GooglePlayPayConfig getGooglePlayPayConfig() {
        return googlePlayPayConfig;
    }

    public AppsflyerConfig getAppsflyerConfig() {
        return appsflyerConfig;
    }
}
