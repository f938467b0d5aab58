// Stand-in for Play services' ConnectionResult: the reason a GoogleApiClient failed to connect
// (the stand-in client never fails, so none is made here).
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean hasResolution() {
        return false;
    }

    // No resolution exists (hasResolution is false), so there is nothing to start.
    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
    }
}
