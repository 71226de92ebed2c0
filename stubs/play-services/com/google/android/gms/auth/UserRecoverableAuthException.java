package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Stand-in for Google Play services' auth failure that the user can resolve, which no registry
 * serves.
 */
public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    /** The screen that lets the user resolve the failure, or null when there is none. */
    public Intent getIntent() {
        return mIntent;
    }
}
