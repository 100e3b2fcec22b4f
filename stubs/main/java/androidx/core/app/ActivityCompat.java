package androidx.core.app;

import android.app.Activity;

/**
 * Stand-in for androidx.core's ActivityCompat: hands on to the platform.
 */
public class ActivityCompat {

    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Calls the platform directly, so it needs API 23; androidx also works on older versions.
        activity.requestPermissions(permissions, requestCode);
    }
}
