package com.google.android.gms.auth;

/**
 * Stand-in for Google Play services' auth failure that the user can resolve, which no registry
 * serves.
 */
public class UserRecoverableAuthException extends GoogleAuthException {
    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
