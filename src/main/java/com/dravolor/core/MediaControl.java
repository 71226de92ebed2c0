/*
 * Links the phone's music players and the watch in both directions: watch actions go to the audio
 * system or the default music app, and player broadcasts become display packets. Receiver reads
 * each player broadcast, keeps the last artist, track and album in a persistent table held in a
 * static field, and then, through the singleton, sends a play-state packet followed by two
 * rendered text strips. Both strips are 96 pixels wide; they are written to the watch buffer, and
 * then a display update is sent. Volume and mute act on the music stream through AudioManager,
 * while next and pause go out as press-and-release media key events.
 */
package com.dravolor.core;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.dravolor.controller.impl.ApplicationControllerImpl;
import com.dravolor.mwm.R;
import com.dravolor.protocol.Packet;
import com.dravolor.protocol.PacketBuilder;
import com.dravolor.util.AndroidPersistentHashTable;
import com.dravolor.util.FontCache;
import com.dravolor.util.LogUtils;
import com.dravolor.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class MediaControl {

    /** media button for Music */
    public static final int VOLUME_UP = 1;

    public static final int VOLUME_DOWN = 2;

    public static final int NEXT = 3;

    public static final int MUTE = 4;

    public static final int TOGGLE = 5;

    public static final String PLAYBACK_COMPLETE = "com.android.music.playbackcomplete";

    public static final String QUEUE_CHANGED = "com.android.music.queuechanged";

    private final static String META_CHANGED = "com.android.music.metachanged";
    private final static String PLAYSTATE_CHANGED = "com.android.music.playstatechanged";

    /**
     * Action strings of a second player; Receiver records that player as the current source when
     * either of these arrives.
     */
    private static final String SPOTIFY_META_CHANGED = "com.spotify.music.metadatachanged";
    private static final String SPOTIFY_PLAYSTATE_CHANGED = "com.spotify.music.playbackstatechanged";

    private static final String DEFAULT_PLAYER_PARAMETER = "default_player";
    private static final String ARTIST_PARAMETER = "artist";
    private static final String TRACK_PARAMETER = "track";
    private static final String ALBUM_PARAMETER = "album";
    private static final String PLAYING_PARAMETER = "playing";

    private static final String TAG = LogUtils.makeLogTag(MediaControl.class);

    private final Context mContext;

    private static MediaControl sInstance;

    /**
     * Created lazily by initializePersistentStorage and shared by every Receiver call, so stored
     * track data lasts from one broadcast to the next.
     */
    private static AndroidPersistentHashTable sPersistentStorage;

    private String mLastTrack;

    private MediaControl(Context context) {
        mContext = context;
    }

    /**
     * Returns the one instance, creating it with the given context on the first call; later calls
     * ignore their context argument.
     */
    public static MediaControl getInstance(Context context) {

        MediaControl result;

        if (sInstance == null) {

            result = new MediaControl(context);
            sInstance = result;
        } else {

            result = sInstance;
        }
        return result;
    }

    /**
     * Renders both strips, copies each into an int array row by row with a stride of 96, and sends
     * them as two LCD buffer writes followed by one display update; the track array holds 96 × 32
     * = 3072 pixels, the artist array 96 × 16 = 1536.
     */
    private void sendMusicInfo(String artist, String track) {

        Bitmap bitmap;
        int[] pixels;

        // The same 6 goes to drawTrackName, which cuts background rows 6 to 38, and to the first
        // buffer write; the artist strip is written with 59 and 16.
        bitmap = drawTrackName(track, 6, 32);
        pixels = new int[96 * 32];
        bitmap.getPixels(pixels, 0, 96, 0, 0, 96, 32);

        bitmap = drawArtistName(artist, 16);
        int[] pixels2 = new int[96 * 16];
        bitmap.getPixels(pixels2, 0, 96, 0, 0, 96, 16);

        List<Packet> packets = PacketBuilder.buildWriteLCDBuffer(3, pixels, 6, 32);

        packets.addAll(PacketBuilder.buildWriteLCDBuffer(3, pixels2, 59, 16));

        // The display update is appended last so it follows both buffer writes in one packet list.
        packets.add(PacketBuilder.buildUpdateLcdDisplay(3, 0, false));

        CoreUtils.broadcastPackets(mContext, new ArrayList<Packet>(packets));
    }

    private void sendPlayState(boolean playing) {

        LogUtils.LOGI(TAG, "sendPlayState");

        ArrayList<Packet> packets = new ArrayList<Packet>();

        packets.add(PacketBuilder.buildMusicPlayingState(playing));

        CoreUtils.broadcastPackets(mContext, packets);

    }

    public void volumeUp() {

        LogUtils.LOGI(TAG, "Volume up");

        AudioManager audioManager = (AudioManager) mContext
                .getSystemService(Context.AUDIO_SERVICE);

        // A volume reading of 0 triggers an unmute first; the stream is then raised one step with
        // no UI flags.
        int voulme = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        if (voulme == 0) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        }

        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_RAISE, 0);
    }

    public void volumeDown() {

        LogUtils.LOGI(TAG, "Volume down");

        AudioManager audioManager = (AudioManager) mContext
                .getSystemService(Context.AUDIO_SERVICE);

        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_LOWER, 0);
    }

    public void mute() {

        LogUtils.LOGI(TAG, "Mute");

        AudioManager audioManager = (AudioManager) mContext
                .getSystemService(Context.AUDIO_SERVICE);

        // Only mutes; the unmute happens in volumeUp when the volume reads 0.
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
    }

    public void next() {

        LogUtils.LOGI(TAG, "Play next track");

        // A full press is a down event followed by an up event, both sent to the music app so it
        // sees a complete click; togglePause does the same with the play/pause key.
        KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_MEDIA_NEXT);

        sendMediaKeyEventToDefaultApp(keyEvent);

        KeyEvent keyEventup = new KeyEvent(KeyEvent.ACTION_UP,
                KeyEvent.KEYCODE_MEDIA_NEXT);

        sendMediaKeyEventToDefaultApp(keyEventup);

    }

    public void togglePause() {

        LogUtils.LOGI(TAG, "Toggle pause");

        KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);

        sendMediaKeyEventToDefaultApp(keyEvent);

        KeyEvent keyEventup = new KeyEvent(KeyEvent.ACTION_UP,
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);

        sendMediaKeyEventToDefaultApp(keyEventup);

    }

    /**
     * Get and arrange needed informations for display music player in the
     * Watch.
     * 
     * @return Bitmap to draw
     */
    public Bitmap drawTrackName(String track, int y, int height) {

        // Draws on a 96-wide RGB_565 bitmap: a white fill, then rows y to y + height of
        // music_bg.bmp copied to the top, then the text. With y = 6 and height = 32, source rows 6
        // to 38 land on rows 0 to 32.
        Bitmap image = Bitmap.createBitmap(96, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(0xffffffff);

        android.text.TextPaint textPaint = new android.text.TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(FontCache.instance(mContext).Large.size);
        textPaint.setTypeface(FontCache.instance(mContext).Large.face);

        Bitmap bg_image = Utils.getBitmap(mContext, "music_bg.bmp");

        canvas.drawBitmap(bg_image,
                new Rect(0, y, 96, y + height),
                new Rect(0, 0, 96, height), null);

        /* StaticLayout needs a canvas to deal with */
        canvas.save();

        // A null or empty track leaves only the background. ellipsize trims the text to 164 pixels
        // (82 × 2), about two lines of the 82-pixel layout width, and adds an ellipsis at the end;
        // the layout then wraps it, and it is drawn 2 pixels in from the left.
        if (track != null && !track.equals("")) {

            StaticLayout text = new StaticLayout(TextUtils.ellipsize(track,
                    textPaint, 82 * 2, TextUtils.TruncateAt.END), textPaint,
                    82, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
            canvas.translate(2, 0);
            text.draw(canvas);
            canvas.restore();
        }

        return image;
    }
    
    public Bitmap drawArtistName(String artist, int height) {

        // Like drawTrackName, but with white text on a black fill and no background image; a null
        // or empty artist leaves a plain black strip. The text is ellipsized to 92 pixels (46 × 2)
        // and centred in a 92-pixel layout at the left edge, leaving 4 pixels on the right.
        Bitmap image = Bitmap.createBitmap(96, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(0xff000000);

        android.text.TextPaint textPaint = new android.text.TextPaint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(FontCache.instance(mContext).Large.size);
        textPaint.setTypeface(FontCache.instance(mContext).Large.face);

        /* StaticLayout needs a canvas to deal with */
        canvas.save();

        if (artist != null && !artist.equals("")) {

            StaticLayout text = new StaticLayout(TextUtils.ellipsize(artist,
                    textPaint, 46 * 2, TextUtils.TruncateAt.END), textPaint,
                    46 * 2, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);

            text.draw(canvas);
            canvas.restore();
        }

        return image;
    }

    /**
     * Send the original KeyEvent to the default app for music
     */
    private void sendMediaKeyEventToDefaultApp(KeyEvent event) {

        // Each component returned for the MUSIC type gets its own targeted broadcast of the same
        // Intent, with the component overwritten on each pass; with a null or empty list, the
        // Intent goes out unaddressed to any receiver of ACTION_MEDIA_BUTTON.
        List<ComponentName> defaultComponentName = getDefaultMusicAppComponentNames();

        Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON);
        i.putExtra(Intent.EXTRA_KEY_EVENT, event);

        if (defaultComponentName != null && defaultComponentName.size() > 0) {
            for (ComponentName name : defaultComponentName) {
                i.setComponent(name);
                mContext.sendBroadcast(i);
            }
        } else {
            mContext.sendBroadcast(i);
        }
    }

    /**
     * Initialize the sPersistentStorage variable at first demand.
     */
    private static void initializePersistentStorage(Context context) {
        // Keeps an existing table; the first call builds one named after the log tag, so all
        // callers share the same stored data.
        sPersistentStorage = sPersistentStorage != null ? sPersistentStorage
                : new AndroidPersistentHashTable(context, TAG);
    }

    /** Retrieves components interested on handling DEFAULT MUSIC application KeyEvents */
    private List<ComponentName> getDefaultMusicAppComponentNames() {
        return ApplicationControllerImpl.getInstance(mContext.getApplicationContext()).getDefaultComponentNameForType(
                "MUSIC");
    }

    public static final class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            LogUtils.LOGI(TAG, "onReceive: " + action);

            // A missing playing extra counts as true, so a broadcast without it is treated as
            // playing.
            Boolean playing = intent.getBooleanExtra(PLAYING_PARAMETER, true);
            String artist = intent.getStringExtra(ARTIST_PARAMETER);
            String track = intent.getStringExtra(TRACK_PARAMETER);
            String album = intent.getStringExtra(ALBUM_PARAMETER);

            LogUtils.LOGD(TAG, "playing: " + playing + ", " + track + ", "
                    + artist + ", " + album);

            initializePersistentStorage(context);

            // The stored marker is the second player's metadata action when either of its actions
            // arrives, and otherwise the stock metadata action. On the first broadcast the empty
            // default never matches, so the table is reset.
            String defaultPlayerFromIntent = META_CHANGED;
            if (SPOTIFY_META_CHANGED.equals(action)
                    || SPOTIFY_PLAYSTATE_CHANGED.equals(action)) {
                defaultPlayerFromIntent = SPOTIFY_META_CHANGED;
            }

            String defaultPlayerFromPreviousMessage = sPersistentStorage.get(
                    DEFAULT_PLAYER_PARAMETER, "");

            // Wipe out the data if the player changed
            if (!defaultPlayerFromIntent
                    .equalsIgnoreCase(defaultPlayerFromPreviousMessage)) {
                sPersistentStorage.reset();
            }

            sPersistentStorage.put(DEFAULT_PLAYER_PARAMETER,
                    defaultPlayerFromIntent);

            // don't erase the state if the incoming is empty
            if (!TextUtils.isEmpty(artist) || !TextUtils.isEmpty(track)
                    || !TextUtils.isEmpty(album)) {
                // Once any of the three is present, all three are overwritten, so a broadcast with
                // only a track also replaces the stored artist and album with whatever the Intent
                // holds for them.
                sPersistentStorage.put(ARTIST_PARAMETER, artist);
                sPersistentStorage.put(TRACK_PARAMETER, track);
                sPersistentStorage.put(ALBUM_PARAMETER, album);
            }

            // Only these four actions send packets; any other action only updates stored data.
            // When playing, the stored artist and track are sent, with the unknown string as each
            // lookup's default; when paused, the fixed placeholder artist and song-name strings
            // are sent.
            if (PLAYSTATE_CHANGED.equals(action)
                    || SPOTIFY_PLAYSTATE_CHANGED.equals(action)
                    || META_CHANGED.equals(action)
                    || SPOTIFY_META_CHANGED.equals(action)) {

                getInstance(context).sendPlayState(playing);

                if (playing) {
                    getInstance(context).sendMusicInfo(
                            sPersistentStorage.get(
                                    ARTIST_PARAMETER,
                                    context.getString(R.string.music_player_unknown)),
                            sPersistentStorage.get(
                                    TRACK_PARAMETER,
                                    context.getString(R.string.music_player_unknown)));
                } else {
                    getInstance(context).sendMusicInfo(
                            context.getString(R.string.music_player_artist),
                            context.getString(R.string.music_player_song_name));
                }
            }
        }
    }
}
