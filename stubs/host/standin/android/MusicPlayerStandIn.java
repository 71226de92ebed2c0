package standin.android;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a music player installed on the phone, another program: a player activity and a
 * receiver of media buttons, as the package manager lists them.
 */
public class MusicPlayerStandIn {
    public static final String PACKAGE = "org.example.player";
    public static final ComponentName PLAYER = new ComponentName(PACKAGE, PACKAGE + ".Player");
    public static final ComponentName BUTTONS = new ComponentName(PACKAGE, PACKAGE + ".MediaButtons");

    public static PackageInfo install() throws Exception {
        final ShadowPackageManager pm =
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(PLAYER);
        pm.addReceiverIfNotPresent(BUTTONS);
        pm.addIntentFilterForActivity(PLAYER, new IntentFilter(MediaStore.INTENT_ACTION_MUSIC_PLAYER));
        pm.addIntentFilterForReceiver(BUTTONS, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
        return RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(PACKAGE, 0);
    }
}
