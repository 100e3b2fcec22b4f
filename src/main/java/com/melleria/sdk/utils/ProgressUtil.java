package com.melleria.sdk.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

/**
 * The SDK's waiting dialogs: one while logging in, one while a payment is processed.
 */
public class ProgressUtil {

    private static ProgressDialog sProgress;
    private static ProgressDialog sPayTip;

    /**
     * Shown on the main thread, since a bridge call starts the login on the WebView's thread.
     */
    public static void show(Activity activity, String message, DialogInterface.OnCancelListener cancelListener) {
        activity.runOnUiThread(() -> {
            dismiss();
            sProgress = create(activity, message);
            sProgress.setOnCancelListener(cancelListener);
            sProgress.show();
        });
    }

    public static void dismiss() {
        if (sProgress != null) {
            sProgress.dismiss();
            sProgress = null;
        }
    }

    public static void showPayTip(Activity activity, String tip) {
        dismissPayTip();
        sPayTip = create(activity, tip);
        sPayTip.show();
    }

    public static void dismissPayTip() {
        if (sPayTip != null) {
            sPayTip.dismiss();
            sPayTip = null;
        }
    }

    private static ProgressDialog create(Activity activity, String message) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        return dialog;
    }
}
