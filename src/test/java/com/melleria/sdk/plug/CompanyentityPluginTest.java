/*
 * Checks the company entity getters through the router: the default login URL, the language URL
 * built from a given base or from a default when the base is null, the default helper email, and
 * null for an unknown function.
 */
package com.melleria.sdk.plug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melleria.SdkTestBase;
import com.mtl.framework.plug.PlugRouter;

import org.junit.Test;

public class CompanyentityPluginTest extends SdkTestBase {

    @Test
    public void gettersAnswerThroughTheRouter() {
        PlugRouter router = PlugRouter.getRouter();
        assertEquals("https://sdkoverseas.studio.example", router.executeSDKFuncSync("CompanyentityPlugin", "getLoginDefaultUrl"));
        assertEquals("https://cfg.example/language", router.executeSDKFuncSync("CompanyentityPlugin", "getLanguageUrl", "https://cfg.example"));
        assertEquals("https://cfgsdkos.studio.example/studio/language", router.executeSDKFuncSync("CompanyentityPlugin", "getLanguageUrl", (Object) null));
        // This getter is called by its function name alone, with no plugin name.
        assertEquals("support@studio.example", router.executeSDKFuncSync("getDefaultHelperEmail"));
        assertNull(router.executeSDKFuncSync("CompanyentityPlugin", "getNoSuchUrl"));
    }
}
