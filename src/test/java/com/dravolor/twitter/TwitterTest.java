package com.dravolor.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.webkit.WebView;
import android.widget.ListAdapter;

import com.dravolor.core.ConnectedService;
import com.dravolor.core.MetaContract.Notifications;
import com.dravolor.core.MetaService;
import com.dravolor.monitor.TwitterMonitor;
import com.dravolor.mwm.R;
import com.dravolor.mwm.SettingsActivity;
import com.dravolor.protocol.Packet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import standin.HostRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import standin.android.Browser;
import standin.android.Host;
import standin.net.Network;
import standin.net.TwitterStandIn;

@RunWith(HostRunner.class)
public class TwitterTest {
    @After
    public void tearDown() {
        Host.endProcess();
    }


    public static TwitterStandIn twitter(Application app) {
        TwitterStandIn twitter = new TwitterStandIn(app.getString(R.string.twitter_consumer_key),
                app.getString(R.string.twitter_consumer_secret));
        Network.get().serve(TwitterStandIn.HOST, twitter);
        return twitter;
    }

    private static void click(SettingsActivity activity, Preference preference) {
        ListAdapter adapter = activity.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                activity.getListView().performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("No " + preference.getKey());
    }

    /** The Twitter row of the Settings tab; the sign-in the app starts, run as Android runs it. */
    private static int signIn(SettingsActivity settings, CheckBoxPreference row, boolean approve) throws Exception {
        click(settings, row);
        return signIn(settings, approve);
    }

    /** The sign-in the activity started, approved or left with back; its result goes back. */
    public static int signIn(Activity settings, boolean approve) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(TwitterAuthActivity.class.getName(), request.intent.getComponent().getClassName());
        ActivityController<TwitterAuthActivity> auth =
                Robolectric.buildActivity(TwitterAuthActivity.class, request.intent).setup();
        if (approve) {
            WebView page = (WebView) shadowOf(auth.get()).getContentView();
            Host.waitUntil("Twitter's authorize page", () -> shadowOf(page).getLastLoadedUrl() != null);
            Browser.follow(page);
            Host.waitUntil("signed in", () -> auth.get().isFinishing());
        } else {
            auth.get().onBackPressed();
        }
        int result = shadowOf(auth.get()).getResultCode();
        shadowOf(settings).receiveResult(request.intent, result, new Intent());
        return result;
    }

    @Test
    public void signingInEnablesTheTwitterNotificationAndSigningOutDisablesIt() throws Exception {
        Host.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        TwitterStandIn twitter = twitter(app);
        Host.startService(MetaService.class, "com.dravolor.core.IMWService");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBoxPreference row = (CheckBoxPreference) settings.findPreference("pref_key_social_media_twitter");

        assertEquals(Activity.RESULT_CANCELED, signIn(settings, row, false));
        assertFalse(row.isChecked());
        assertFalse(Notifications.isEnabled(app.getContentResolver(), "7"));

        assertEquals(Activity.RESULT_OK, signIn(settings, row, true));
        assertTrue(row.isChecked());
        assertTrue(Notifications.isEnabled(app.getContentResolver(), "7"));
        assertTrue(TwitterMonitor.getInstance(app).hasAuthCredentials());
        // request token, access token, then the first fetch of messages and mentions
        Host.waitUntil("the first fetch", () -> twitter.getSignedRequests() >= 4);

        click(settings, row);
        assertFalse(TwitterMonitor.getInstance(app).hasAuthCredentials());
        assertFalse(Notifications.isEnabled(app.getContentResolver(), "7"));
    }

    private static int notifications(ConnectedService s) {
        int rows = 0;
        for (Packet packet : s.watch.getReceived(Packet.Type.WRITE_LCD_BUFFER)) {
            if (packet.getOptions() == 2) {
                rows++;
            }
        }
        return rows / 48;
    }

    private static void pollTwitter() {
        Host.fireAlarm(intent -> "update_all".equals(intent.getAction()));
    }

    @Test
    public void newMessagesAndMentionsReachTheWatchOnce() throws Exception {
        Host.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        TwitterStandIn twitter = twitter(app);
        twitter.addDirectMessage(10, 7, "Old", "old", "Seen before the sign-in");
        String[] token = twitter.grantAccessToken();
        try (ObjectOutputStream out = new ObjectOutputStream(
                new FileOutputStream(new File(app.getFilesDir(), "twitter-auth")))) {
            out.writeObject(new AuthCredentials(app.getString(R.string.twitter_consumer_key),
                    app.getString(R.string.twitter_consumer_secret), token[0], token[1]));
        }
        ConnectedService s = new ConnectedService().connect();
        Notifications.setEnabled(app.getContentResolver(), "7", true);
        Host.waitUntil("the first fetch", () -> twitter.getSignedRequests() >= 4);
        Thread.sleep(500);
        Host.idle();
        assertEquals(0, notifications(s));

        twitter.addDirectMessage(11, 8, "Ann", "ann", "Lunch?");
        twitter.addDirectMessage(12, 9, "Bob", "bob", "Call me");
        twitter.addMention(20, 9, "Bob", "bob", "@me look at this");
        pollTwitter();
        Host.waitUntil("two Twitter notifications", () -> notifications(s) == 2);

        int requests = twitter.getSignedRequests();
        pollTwitter();
        Host.waitUntil("the second poll", () -> twitter.getSignedRequests() == requests + 2);
        Thread.sleep(500);
        Host.idle();
        assertEquals(2, notifications(s));
    }
}
