package com.dravolor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import com.dravolor.core.ProtocolHelper;
import com.dravolor.utils.FontCache;
import com.dravolor.utils.Utils;

/**
 * Control the playback status of the music the player of the phone.
 * Additionally it has functionality to interact with the music player,
 * such as the next song, pause...
 */
public class MediaControl extends BroadcastReceiver {
	public static final byte NEXT = 3;
	public static final byte MUTE = 4;
	public static final byte TOGGLE = 5;
	public static final byte VOLUME_UP = 1;
	public static final byte VOLUME_DOWN = 2;
	/**
	 * Track last drawn on the watch. It is static so it persists across broadcasts, and it stays
	 * null until the first play-state or meta change.
	 */
	public static String mLastMusic = null;

    /**
     * Only PLAYSTATE_CHANGED and META_CHANGED are handled in onReceive; the other two are declared
     * but not acted on here.
     */
    public static final String META_CHANGED = "com.android.music.metachanged";
    public static final String QUEUE_CHANGED = "com.android.music.queuechanged";
    public static final String PLAYSTATE_CHANGED = "com.android.music.playstatechanged";
    public static final String PLAYBACK_COMPLETE = "com.android.music.playbackcomplete";
    
    public static final String NEXT_ACTION = "com.android.music.musicservicecommand.next";
    public static final String PREVIOUS_ACTION = "com.android.music.musicservicecommand.previous";
    public static final String PAUSE_ACTION = "com.android.music.musicservicecommand.pause";
    public static final String TOGGLEPAUSE_ACTION = "com.android.music.musicservicecommand.togglepause";

    /**
     * Sends a broadcast telling any music player to go to the next song
     * @param c            	Application context
     */
    public static void next(Context c) {
        Log.i("MediaControl", "next button pressed");

    	// Implicit broadcast: any receiver registered for this action may handle it, and no result
    	// comes back.
    	Intent bintent = new Intent(NEXT_ACTION);
    	c.sendBroadcast(bintent);
    	
    }
    
    /**
     * Sends a broadcast telling any music player to start/stop playing music
     * @param c            	Application context
     */
    public static void togglePause(Context c) {
        Log.i("MediaControl", "play/pause button pressed");

    	Intent bintent = new Intent(TOGGLEPAUSE_ACTION);
    	c.sendBroadcast(bintent);
    }
    
    /**
     * Lower the music stream output
     * @param audio        	Application AudioManager
     */
    public static void volumeDown(AudioManager audio) {
        Log.i("MediaControl", "volume down button pressed");
    	// Flags 0 means no volume panel or sound is shown on the phone.
    	audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
    }
    
    /**
     * Elevate the music stream output. If the stream volume is mute, it is first
     * unsilenced and then rise up.
     * @param audio        	Application AudioManager
     */
    public static void volumeUp(AudioManager audio) {
        Log.i("MediaControl", "volume up button pressed");
		int currentvolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		// A muted stream reads as 0, so the mute set by setMute is cleared before the volume is
		// raised.
		if (currentvolume==0)
			audio.setStreamMute(AudioManager.STREAM_MUSIC, false);
    	audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
    }
    
    /**
     * Mutes the music stream output.
     * @param audio        	Application AudioManager
     */
    public static void setMute(AudioManager audio) {
        Log.i("MediaControl", "set mute button pressed");
		audio.setStreamMute(AudioManager.STREAM_MUSIC, true);
    }

    /**
     * Send info to the watch about the music player state in order to display in the
     * watch the song name and the artist that is playing in the phone
     * @param context        	Application context
     * @param songname        	Name of the song that is playing/stopped
     * @param artistname        Name of the artist that is playing/stopped
     */
    private static void sendMusicInfo(Context context, String songname, String artistname)
    {
    	Log.i("MediaControl", "sendMusicInfo()");
    	// Check the song name bitmap array
    	int [] musicPicData = drawMusicSongname(context,songname,6,32);
    	ProtocolHelper.sendSpecifiedData((byte)3,musicPicData,6,32);
    	// Check the artist name bitmap array
    	musicPicData = drawMusicArtistname(context,artistname,24);
    	ProtocolHelper.sendSpecifiedData((byte)3,musicPicData,59,16);
    }

    /**
     * Draw a bitmap with a specific song name over the music background.
     * @param context       The MWMService's context.
     * @param text       	The Text to paint in the bitmap array.
     * @param startRow      First mapped in the watch row to show the song name.
     * @return int			Bitmap array.
     */
    private static int[] drawMusicSongname(Context context, String text, int startRow, int maxRows) {
    	Log.i("MediaControl", "drawMusicSongname()");

    	// Rows are 96 pixels wide, so the array holds maxRows full rows, e.g. 96 * 32 = 3072 ints
    	// for the song name.
    	int[] pixeldata = new int[96 * maxRows];
    	 
    	Bitmap b = Bitmap.createBitmap(96, maxRows, Bitmap.Config.RGB_565);
    	
    	Canvas canvas = new Canvas(b);
    	
    	canvas.drawColor(0xFFFFFFFF);
    	
    	TextPaint paint = new TextPaint();
    	paint.setColor(0xff000000);
    	paint.setTextSize(FontCache.instance(context).Large.size);
    	paint.setTypeface(FontCache.instance(context).Large.face);
    	
    	// get music background bitmap
    	Bitmap backBitmap = Utils.getBitmap(context, "music_bg.bmp");
    	// Copies rows startRow to startRow+maxRows of music_bg.bmp to the top of b, e.g. rows 6 to
    	// 38 for the song name.
    	int srcWidth=96;
    	
    	// draw background
    	canvas.drawBitmap(backBitmap, new Rect(0, startRow, srcWidth, startRow+maxRows), new Rect(0,0,srcWidth,maxRows), null);

    	// draw text over background
    	canvas.save();
    	// Adds one ellipses '...' at the end of the string if it is larger than expected.
    	StaticLayout textLayout = new StaticLayout(TextUtils.ellipsize(text, paint, 164, TextUtils.TruncateAt.END), paint, 82, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
    	// The text is cut with "..." at 164 px and wrapped at 82 px, so a long title takes about
    	// two lines. The right 14 px of background stay uncovered.
    	canvas.translate(0, 0); // position where the bitmap will be drawn
    	textLayout.draw(canvas);
    	canvas.restore();
    	
    	// Pixels are written row by row with stride 96, filling the 96 * maxRows array from index
    	// 0.
    	b.getPixels(pixeldata, 0, 96, 0, 0, 96, maxRows);
    	return pixeldata;
    }

    /**
     * Draw a bitmap with a specific artist name over a black rectangle.
     * @param context       The MWMService's context.
     * @param text       	The Text to paint in the bitmap array.
     * @return int			Bitmap array.
     */
    public static int[] drawMusicArtistname(Context context, String text,int maxRows) {
    	Log.i("MediaControl", "drawMusicArtistName()");

    	int[] pixeldata = new int[96 * maxRows];

    	Bitmap b = Bitmap.createBitmap(96, 14, Bitmap.Config.RGB_565);
    	
    	Canvas canvas = new Canvas(b);
    	
    	// White text on black, the reverse of the song name.
    	canvas.drawColor(0xFF000000);

    	TextPaint paint = new TextPaint();
    	paint.setColor(0xffffffff);
    	paint.setTextSize(FontCache.instance(context).Large.size);
    	paint.setTypeface(FontCache.instance(context).Large.face);

    	// draw text over background
    	canvas.save();
    	// Adds one ellipses '...' at the end of the string 
    	StaticLayout textLayout = new StaticLayout(TextUtils.ellipsize(text, paint, 96, TextUtils.TruncateAt.END), paint, 96, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
    	// Cut and wrapped at the same 96 px and centred, so the artist always fits on one line.
    	textLayout.draw(canvas);
    	canvas.restore();
    	
    	b.getPixels(pixeldata, 0, 96, 0, 0, 96, 14);
    	return pixeldata;
    }
    
 
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("MediaControl", "onReceive()");

		String action = intent.getAction(); 
		String artistName = intent.getStringExtra("artist");
		String track = intent.getStringExtra("track");
	    // A missing or empty artist or track falls back to the platform's unknown-name string.
	    // sendMusicInfo and mLastMusic.equals never receive null.
	    if (TextUtils.isEmpty(artistName)) {
	        artistName = context.getString(android.R.string.unknownName);
	    }
	    if (TextUtils.isEmpty(track)) {
	        track = context.getString(android.R.string.unknownName);
	    }
	    
		boolean playing = intent.getBooleanExtra("playing", false);

	    String album=intent.getStringExtra("album");
	    // duration and position feed only the log text below; their defaults of 3000 and 1000 are
	    // never sent.
	    Long duration=intent.getLongExtra("duration", 3000);
	    Long position=intent.getLongExtra("position", 1000);
	    if(PLAYSTATE_CHANGED.equals(action))
	    {
	    	// On a play-state change, song and artist are redrawn only when the track differs from
	    	// the last one drawn. The play state itself is always sent.
	    	if(mLastMusic==null)
	    	{
	    		mLastMusic=track;
	    		sendMusicInfo(context,track,artistName);
	    		// The display refresh comes after both parts have been sent, using the same value
	    		// 3.
	    		ProtocolHelper.updateLcdDisplay(3,false,0,false);
	    		mLastMusic=track;
	    	}
	    	else if(!mLastMusic.equals(track)) {
	    		Log.d("MediaControl","Hello:"+mLastMusic+"current track:"+track);
	    		
	    		sendMusicInfo(context,track,artistName);
				ProtocolHelper.updateLcdDisplay(3,false,0,false);
    			mLastMusic=track;
			}
	    	ProtocolHelper.sendMusicPlayState(playing);
	    	System.out.println("playstate changed");
	    }
	    else if(META_CHANGED.equals(action))
	    {
    		// A meta change always redraws, even when the track is unchanged.
    		sendMusicInfo(context,track,artistName);
    		ProtocolHelper.updateLcdDisplay(3,false,0,false);
	    	System.out.println("meta change action");
	    	mLastMusic=track;
	    }
	    String artistText="artistName\u00a3\u00ba"+artistName+"\t"+",album\u00a3\u00ba"+album+"\t"+",playing:"+playing+"\t"
	            +",track:"+track+"\t"+",duration:"+duration+"\t"
	            +",position:"+position;
	    artistText="action:"+action+"\n"+artistText;
	    System.out.println(artistText);

		} // onReceive()

}
