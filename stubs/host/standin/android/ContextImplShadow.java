package standin.android;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Android's rule for implicit service intents: taken from apps that target an SDK before
 * Lollipop, as this app's manifest does (19). Robolectric runs the app at target 24 at least and
 * refuses them from all apps; here, an implicit intent for one of the app's own services is taken.
 */
@Implements(className = "android.app.ContextImpl")
public class ContextImplShadow extends ShadowContextImpl {

    @Override
    protected void validateServiceIntent(Intent service) {
        final String ownPackage = RuntimeEnvironment.getApplication().getPackageName();
        final android.content.pm.ResolveInfo resolved = RuntimeEnvironment.getApplication()
                .getPackageManager().resolveService(service, 0);
        if (resolved == null || !ownPackage.equals(resolved.serviceInfo.packageName)) {
            super.validateServiceIntent(service);
        }
    }
}
