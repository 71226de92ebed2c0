package standin.android;

import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.robolectric.Shadows.shadowOf;

/**
 * The part of a WebView that Robolectric leaves out: loading the page the app asked for and,
 * where the page sends the browser on, offering the next address to the app's WebViewClient. A
 * user who approves what the page asks is what a sign-in page sees.
 */
public class Browser {

    /** Loads the WebView's last page; returns the address it was sent on to, if any. */
    public static String follow(WebView view) throws Exception {
        final String url = shadowOf(view).getLastLoadedUrl();
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        final int status = connection.getResponseCode();
        final String location = connection.getHeaderField("Location");
        connection.disconnect();
        if (status / 100 == 3 && location != null
                && !shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, location)) {
            view.loadUrl(location);
        }
        return location;
    }
}
