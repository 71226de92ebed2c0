/*
 * Fetches an OAuth token in the foreground for the email and scope passed to the constructor. A
 * user-recoverable auth failure launches the recovery screen for the user instead of failing. Any
 * other auth failure goes to onError. In both failure cases the method returns null.
 */
package com.dravolor.utils.oauth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

public class GetNameInForeground extends AbstractGetNameTask {

    public GetNameInForeground(Context context, String email, String scope, int requestCode) {
        super(context, email, scope, requestCode);
    }

    @Override
    protected String fetchToken() throws IOException {
        String token = null;
        try {
            // An IOException from this call is not caught and propagates to the caller.
            token = GoogleAuthUtil.getToken(context, mEmail, mScope);
        } catch (UserRecoverableAuthException userRecoverableException) {        	
        	// GooglePlayServicesAvailabilityException will be a special type of
            // UserRecoverableAuthException; both are resolved by launching the recovery intent
            Intent recoveryIntent = userRecoverableException.getIntent();
            if (recoveryIntent != null) {
                // NEW_TASK lets the recovery intent start from a context that is not an Activity.
                recoveryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(recoveryIntent);
            } else {
                onError("Recoverable error " + userRecoverableException.getMessage(), userRecoverableException);
            }
        } catch (GoogleAuthException fatalException) {
            onError("Unrecoverable error " + fatalException.getMessage(), fatalException);
        }
        return token;
    }

}
