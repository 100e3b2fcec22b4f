package com.mtl.framework.plug;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.mtl.framework.plug.annotation.APlug;

/**
 * Base of every plug. The router calls initOnApplication once the application starts, init with
 * the game activity, then hands on each lifecycle event.
 */
public abstract class Plug {

    public String getPlugName() {
        APlug aPlug = getClass().getAnnotation(APlug.class);
        return aPlug == null || aPlug.name().isEmpty() ? getClass().getSimpleName() : aPlug.name();
    }

    public void initOnApplication(Application application) {
    }

    public void init(Context context) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onRestart() {
    }

    public void onDestroy() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }
}
