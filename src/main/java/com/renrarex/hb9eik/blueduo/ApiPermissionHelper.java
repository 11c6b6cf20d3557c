/*
 * Static helpers that forward permission checks, requests and rationale queries to MainActivity's
 * Android 6.0+ permission calls. The class-level target-API annotation covers every forwarded
 * call.
 */
package com.renrarex.hb9eik.blueduo;

import android.annotation.TargetApi;
import android.os.Build;

/**
 * Accesso ai permessi di Android (API 23+).
 */
@TargetApi(Build.VERSION_CODES.M)
final class ApiPermissionHelper {

    private ApiPermissionHelper() {
        // Metodi statici; nessuna istanza.
    }

    static int checkPermission(MainActivity activity, String permission) {
        return activity.checkSelfPermission(permission);
    }

    /**
     * The request code comes back in onRequestPermissionsResult, where code 100 shows an alert if
     * any permission is refused.
     */
    static void requestPermissions(MainActivity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    static boolean shouldShowRationale(MainActivity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
