package standin.android;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.concurrent.atomic.AtomicBoolean;

import static org.robolectric.Shadows.shadowOf;

/**
 * Android's rules for the app's own services, which Robolectric leaves out:
 * - a service is created when it is first started, or bound with BIND_AUTO_CREATE, and each
 *   start reaches its onStartCommand;
 * - implicit service intents are taken from apps that target an SDK before Lollipop, as this
 *   app's manifest does (19). Robolectric runs the app at target 24 at least and refuses them
 *   from all apps; here, an implicit intent for one of the app's own services is taken;
 * - a receiver that is unregistered gets none of the broadcasts still pending for it, as when it
 *   unregisters in its onReceive while a second registration's delivery waits. Robolectric
 *   delivers them all.
 */
@Implements(className = "android.app.ContextImpl")
public class ContextImplShadow extends ShadowContextImpl {

    @Override
    protected void validateServiceIntent(Intent service) {
        if (Host.resolveOwnService(service) == null) {
            super.validateServiceIntent(service);
        }
    }

    @Override
    @Implementation
    protected ComponentName startService(Intent service) {
        Host.startCommand(service);
        return super.startService(service);
    }

    @Override
    @Implementation
    protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
        if ((flags & Context.BIND_AUTO_CREATE) != 0) {
            Host.createService(service);
        }
        return super.bindService(service, connection, flags);
    }

    @Override
    @Implementation
    protected void unregisterReceiver(BroadcastReceiver receiver) {
        super.unregisterReceiver(receiver);
        ((ReceiverShadow) Shadow.extract(receiver)).mForgotten = true;
    }

    /** Drops a pending broadcast for a receiver that was unregistered since it was sent. */
    @Implements(BroadcastReceiver.class)
    public static class ReceiverShadow extends ShadowBroadcastReceiver {
        @org.robolectric.annotation.RealObject
        private BroadcastReceiver mReceiver;
        private boolean mForgotten;

        @Override
        public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
            if (mForgotten && shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()
                    .stream().noneMatch(wrapper -> wrapper.broadcastReceiver == mReceiver)) {
                return;
            }
            super.onReceive(context, intent, abort);
        }
    }
}
