package standin.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Android's rules for the app's own services, which Robolectric leaves out:
 * - a service is created when it is first started, or bound with BIND_AUTO_CREATE, and each
 *   start reaches its onStartCommand;
 * - implicit service intents are taken from apps that target an SDK before Lollipop, as this
 *   app's manifest does (19). Robolectric runs the app at target 24 at least and refuses them
 *   from all apps; here, an implicit intent for one of the app's own services is taken.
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
}
