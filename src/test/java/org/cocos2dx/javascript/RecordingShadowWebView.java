/*
 * Shadows WebView in Robolectric tests so that each script passed to evaluateJavascript is kept,
 * in call order, in one shared list.
 */
package org.cocos2dx.javascript;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Robolectric's WebView shadow that also keeps every script the app runs in the page.
 */
@Implements(WebView.class)
public class RecordingShadowWebView extends ShadowWebView {

    /**
     * Static and never cleared here, so scripts from earlier tests stay until a test clears it;
     * synchronized because any thread may add.
     */
    public static final List<String> SCRIPTS = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        SCRIPTS.add(script);
        // Still hands the script to ShadowWebView, so its own handling of the script and callback
        // keeps working.
        super.evaluateJavascript(script, callback);
    }
}
