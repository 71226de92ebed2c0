package com.dravolor.utils.oauth;

import android.content.Context;
import android.os.AsyncTask;

import com.dravolor.utils.LogUtils;

import java.io.IOException;

/**
 * Fetches, in the background, an OAuth token of a Google account for a scope.
 */
public abstract class AbstractGetNameTask extends AsyncTask<Void, Void, String> {
    private static final String TAG = LogUtils.makeLogTag(AbstractGetNameTask.class);

    protected Context context;
    protected String mEmail;
    protected String mScope;
    protected int mRequestCode;

    public AbstractGetNameTask(Context context, String email, String scope, int requestCode) {
        this.context = context;
        this.mEmail = email;
        this.mScope = scope;
        this.mRequestCode = requestCode;
    }

    /**
     * @return the token, or null when none could be had
     */
    protected abstract String fetchToken() throws IOException;

    protected void onError(String message, Exception e) {
        LogUtils.LOGE(TAG, message + ": " + e);
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            return fetchToken();
        } catch (IOException e) {
            onError("Failed to fetch the token", e);
            return null;
        }
    }
}
