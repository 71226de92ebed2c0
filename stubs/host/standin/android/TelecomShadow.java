package standin.android;

import android.content.Context;
import android.content.Intent;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's side of ending a call, which Robolectric leaves out: the ringing or current call
 * ends, the phone goes idle and says so with the PHONE_STATE broadcast.
 */
@Implements(TelecomManager.class)
public class TelecomShadow extends ShadowTelecomManager {

    @Override
    @Implementation
    public boolean endCall() {
        final Context context = RuntimeEnvironment.getApplication();
        final TelephonyManager telephony =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            return false;
        }
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        return true;
    }

    @Override
    @Implementation
    protected void silenceRinger() {
    }
}
