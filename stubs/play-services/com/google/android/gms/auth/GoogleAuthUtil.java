package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for Google Play services' GoogleAuthUtil, which no registry serves: the token comes
 * from the platform's account manager, as Google accounts give it.
 */
public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        try {
            final String token = AccountManager.get(context).blockingGetAuthToken(
                    new Account(accountName, "com.google"), scope, false);
            if (token == null) {
                throw new UserRecoverableAuthException("Consent needed for " + scope);
            }
            return token;
        } catch (OperationCanceledException e) {
            throw new GoogleAuthException("Cancelled: " + e.getMessage());
        } catch (AuthenticatorException e) {
            throw new GoogleAuthException(e.getMessage());
        }
    }
}
