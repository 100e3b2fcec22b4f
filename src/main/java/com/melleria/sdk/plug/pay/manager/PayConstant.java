package com.melleria.sdk.plug.pay.manager;

import com.melleria.config.ConfigService;

/**
 * The key that signs pay orders and purchase notices: the settings' keyConfig.payKey.
 */
public class PayConstant {

    public static final String G_1 = ConfigService.getService().getConfigInfo().getKeyConfig().getPayKey();
}
