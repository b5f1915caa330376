// Stand-in for Google Play services' Status: a message, a code, and the start of the
// resolution of RESOLUTION_REQUIRED. The stand-in's resolution is the system's location
// settings screen, opened for result with the given request code (it returns no data).
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.provider.Settings;

/**
 * Does not implement Result here, unlike the Play services Status, whose getStatus returns the
 * Status itself.
 */
public final class Status {

    private final int code;
    private final String message;

    public Status(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getStatusMessage() {
        return message;
    }

    public int getStatusCode() {
        return code;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (code == CommonStatusCodes.RESOLUTION_REQUIRED) {
            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
        }
    }

    @Override
    public String toString() {
        return "Status{code=" + code + ", message=" + message + "}";
    }
}
