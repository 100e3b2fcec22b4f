/*
 * Hands other plugins fixed strings through the plug router: a corporate name, several default
 * endpoint URLs and a support email address. No method reads fields or depends on init, so they
 * can be called in any order. The lifecycle overrides do nothing.
 */
package com.melleria.sdk.plug;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.melleria.base.utils.PreCheck;
import com.mtl.framework.plug.Plug;
import com.mtl.framework.plug.annotation.APlug;
import com.mtl.framework.plug.annotation.APlugFunc;

@APlug
public class CompanyentityPlugin extends Plug {

    @Override
    public void init(Context context) {

    }

    @Override
    public void initOnApplication(Application application) {

    }


    @Override
    public void onResume() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @APlugFunc
    public String getCorporateName() {
        return "studio";
    }

    @APlugFunc
    public String getConfigUrl() {
        return "https://cfgsdkos.studio.example";
    }

    /**
     * Appends "/language" to a non-blank argument, so a base "x" gives "x/language". A null or
     * blank argument returns a fixed default instead, so the result is never blank.
     */
    @APlugFunc
    public String getLanguageUrl(String url) {
        if (!PreCheck.isAnyBlankOrNull(url)) {
            url = url + "/language";
        } else {
            url = "https://cfgsdkos.studio.example/studio/language";
        }
        return url;
    }

    @APlugFunc
    public String getProtocolUrl() {
        return "https://agreement.studio.example";
    }

    @APlugFunc
    public String getShuShuDefaultUrl() {
        return "https://studiosdkosshushu.publisher.example/sync_data";
    }

    @APlugFunc
    public String getLoginDefaultUrl() {
        return "https://sdkoverseas.studio.example";
    }

    /**
     * Login and pay return the same host, so moving one service means changing only its own
     * method.
     */
    @APlugFunc
    public String getPayDefaultUrl() {
        return "https://sdkoverseas.studio.example";
    }

    @APlugFunc
    public String getFlyingDefaultUrl() {
        return "https://adsapi.publisher.example/api/monetize_data/ironsource_v2";
    }

    @APlugFunc
    public String getFlyingPayPerfDefaultUrl() {
        return "https://adsapi.publisher.example/api/pay_optimize/search";
    }

    /**
     * Returns only the host shared by the two full-path endpoints above.
     */
    @APlugFunc
    public String getFlyingDomainUrl() {
        return "https://adsapi.publisher.example";
    }

    @APlugFunc
    public String getDestroyAccountUrl() {
        return "https://sdkos.studio.example/logout/index";
    }

    @APlugFunc
    public String getCancelDestroyAccountUrl() {
        return "https://loginwebos.studio.example";
    }

    @APlugFunc
    public String getDefaultHelperEmail() {
        return "support@studio.example";
    }
}
