package standin.android;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * What Android does for the app under Robolectric that Robolectric leaves to its user: creating a
 * service when the app starts or binds it, and running the main thread while the app's own
 * threads work.
 */
public class Host {

    /**
     * Creates the service as Android does on its first start, and hands its binder to the binds
     * that name it: by the action of its intent filter, when given, or by its class.
     */
    public static <T extends Service> T startService(Class<T> serviceClass, String action) {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent intent = action != null ? new Intent(action) : new Intent(app, serviceClass);
        final ServiceController<T> controller = Robolectric.buildService(serviceClass, intent).create();
        final T service = controller.get();
        final IBinder binder = service.onBind(intent);
        final ComponentName component = new ComponentName(app, serviceClass);
        if (action != null) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action),
                    component, binder);
        } else {
            shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
        }
        controller.startCommand(0, 1);
        return service;
    }

    /** Runs what is due on the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main thread until the condition holds, while the app's threads work.
     */
    public static void waitUntil(String what, Callable<Boolean> condition, long timeoutMillis) {
        final long deadline = System.currentTimeMillis() + timeoutMillis;
        try {
            while (true) {
                idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("Timed out waiting for " + what);
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError("Failed waiting for " + what, e);
        }
    }

    public static void waitUntil(String what, Callable<Boolean> condition) {
        waitUntil(what, condition, 10000);
    }
}
