package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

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
            final Bundle result = AccountManager.get(context).getAuthToken(
                    new Account(accountName, "com.google"), scope, null, false, null, null)
                    .getResult();
            final String token = result.getString(AccountManager.KEY_AUTHTOKEN);
            if (token == null) {
                throw new UserRecoverableAuthException("Consent needed for " + scope,
                        (Intent) result.getParcelable(AccountManager.KEY_INTENT));
            }
            return token;
        } catch (OperationCanceledException e) {
            throw new GoogleAuthException("Cancelled: " + e.getMessage());
        } catch (AuthenticatorException e) {
            throw new GoogleAuthException(e.getMessage());
        }
    }
}
