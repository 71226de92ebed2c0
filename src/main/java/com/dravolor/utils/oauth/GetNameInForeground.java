package com.dravolor.utils.oauth;

import android.content.Context;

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
            token = GoogleAuthUtil.getToken(context, mEmail, mScope);
        } catch (UserRecoverableAuthException userRecoverableException) {        	
        	// GooglePlayServicesAvailabilityException will be a special type of
            // UserRecoverableAuthException; both are ignored here
        } catch (GoogleAuthException fatalException) {
            onError("Unrecoverable error " + fatalException.getMessage(), fatalException);
        }
        return token;
    }

}
