package com.melleria.sdk.overseaui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melleria.sdk.base.account.UserManager;
import com.melleria.sdk.js.BaseObject;
import com.mtl.framework.callback.SingleCall;

/**
 * The SDK's page screen: the account center, the account-deleting page and the policy pages, in a
 * WebView whose page gets BaseObject as "BaseObject". A close callback, when given, runs once the
 * screen is gone.
 */
public class SdkWebActivity extends Activity {

    public static final String EXTRA_URL = "url";

    private static SingleCall<Object> sOnClose;

    public static void start(Activity activity, String url, SingleCall<Object> onClose) {
        sOnClose = onClose;
        activity.startActivity(new Intent(activity, SdkWebActivity.class).putExtra(EXTRA_URL, url));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        BaseObject.reloadUrl = getIntent().getStringExtra(EXTRA_URL);
        webView.addJavascriptInterface(new BaseObject(this, webView, UserManager.getInstance().getLoginUser()), "BaseObject");
        setContentView(webView);
        webView.loadUrl(BaseObject.reloadUrl);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SingleCall<Object> onClose = sOnClose;
        sOnClose = null;
        if (onClose != null) {
            onClose.call(null);
        }
    }
}
