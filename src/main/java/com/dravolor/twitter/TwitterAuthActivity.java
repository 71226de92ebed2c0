package com.dravolor.twitter;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dravolor.mwm.R;
import com.dravolor.util.LogUtils;
import com.dravolor.util.TwitterUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthException;
import oauth.signpost.signature.SignatureMethod;

/**
 * Signs the user in to Twitter (OAuth 1.0a): gets a request token, lets the user authorize it on
 * Twitter's page, then trades it for an access token, which is stored for the Twitter monitor.
 * Finishes with RESULT_OK once signed in, RESULT_CANCELED otherwise.
 */
public class TwitterAuthActivity extends Activity {
    private static final String TAG = LogUtils.makeLogTag(TwitterAuthActivity.class);

    private static final String REQUEST_TOKEN_URL = "https://api.twitter.com/oauth/request_token";
    private static final String ACCESS_TOKEN_URL = "https://api.twitter.com/oauth/access_token";
    private static final String AUTHORIZE_URL = "https://api.twitter.com/oauth/authorize";
    private static final String CALLBACK_URL = "mwm-twitter://callback";

    private static final String AUTH_CREDENTIALS_FILE = "twitter-auth";

    private OAuthConsumer mConsumer;
    private OAuthProvider mProvider;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);

        mConsumer = new DefaultOAuthConsumer(getString(R.string.twitter_consumer_key),
                getString(R.string.twitter_consumer_secret), SignatureMethod.HMAC_SHA1);
        mProvider = new DefaultOAuthProvider(mConsumer, REQUEST_TOKEN_URL, ACCESS_TOKEN_URL,
                AUTHORIZE_URL);

        mWebView = new WebView(this);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(CALLBACK_URL)) {
                    onAuthorized(Uri.parse(url).getQueryParameter("oauth_verifier"));
                    return true;
                }
                return false;
            }
        });
        setContentView(mWebView);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String authorizeUrl = mProvider.retrieveRequestToken(CALLBACK_URL);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.loadUrl(authorizeUrl);
                        }
                    });
                } catch (OAuthException e) {
                    fail(e);
                } catch (OAuthCommunicationException e) {
                    fail(e);
                }
            }
        }).start();
    }

    /**
     * Twitter sent the user back: without a verifier, the user declined.
     */
    private void onAuthorized(final String verifier) {
        if (verifier == null) {
            LogUtils.LOGD(TAG, "Authorization declined");
            finish();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mProvider.retrieveAccessToken(verifier);
                    saveAuthCredentials(new AuthCredentials(mConsumer.getConsumerKey(),
                            mConsumer.getConsumerSecret(), mConsumer.getToken(),
                            mConsumer.getTokenSecret()));
                    TwitterUtils.getInstance(TwitterAuthActivity.this);
                    TwitterUtils.initializeAndStart();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                } catch (OAuthException e) {
                    fail(e);
                } catch (OAuthCommunicationException e) {
                    fail(e);
                } catch (IOException e) {
                    fail(e);
                }
            }
        }).start();
    }

    private void saveAuthCredentials(AuthCredentials credentials) throws IOException {
        final ObjectOutputStream out = new ObjectOutputStream(
                new FileOutputStream(new File(getFilesDir(), AUTH_CREDENTIALS_FILE)));
        try {
            out.writeObject(credentials);
        } finally {
            out.close();
        }
    }

    private void fail(Exception e) {
        LogUtils.LOGE(TAG, "Twitter sign-in failed: " + e);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }
}
