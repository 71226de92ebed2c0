package com.google.android.gms.auth;

/**
 * Stand-in for Google Play services' auth failure, which no registry serves.
 */
public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
