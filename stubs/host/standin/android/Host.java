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

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * What Android does for the app under Robolectric that Robolectric leaves to its user: creating a
 * service when the app starts or binds it, and running the main thread while the app's own
 * threads work.
 */
public class Host {

    /**
     * The app starts in a new process: its singletons are gone. Robolectric gives each test a new
     * application but keeps the classes of the tests before it, and their static state.
     */
    public static void newProcess() {
        try {
            final File classes = new File(Host.class.getClassLoader()
                    .getResource("com/dravolor/core/MetaService.class").toURI())
                    .getParentFile().getParentFile().getParentFile().getParentFile();
            resetSingletons(classes, classes);
            sServices.clear();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to reset the app's singletons", e);
        }
    }

    private static void resetSingletons(File root, File dir) throws Exception {
        for (final File file : dir.listFiles()) {
            if (file.isDirectory()) {
                resetSingletons(root, file);
            } else if (file.getName().endsWith(".class")) {
                final String path = root.toURI().relativize(file.toURI()).getPath();
                final Class<?> type = Class.forName(
                        path.substring(0, path.length() - 6).replace('/', '.'), false,
                        Host.class.getClassLoader());
                for (final Field field : type.getDeclaredFields()) {
                    final int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)
                            && !field.getType().isPrimitive()
                            && (field.getType().isAssignableFrom(type)
                                    || field.getType() == android.content.Context.class)) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        }
    }

    private static final java.util.Map<Class<?>, Service> sServices =
            new java.util.HashMap<Class<?>, Service>();

    /** The app's own service an intent names, by its class or its action, or null. */
    static Class<?> resolveOwnService(Intent intent) {
        final Application app = RuntimeEnvironment.getApplication();
        String name = null;
        if (intent.getComponent() != null) {
            name = intent.getComponent().getClassName();
        } else {
            final android.content.pm.ResolveInfo resolved =
                    app.getPackageManager().resolveService(intent, 0);
            if (resolved != null && app.getPackageName().equals(resolved.serviceInfo.packageName)) {
                name = resolved.serviceInfo.name;
            }
        }
        try {
            return name == null ? null : Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Creates the app's service an intent names, unless it runs already, as Android does on its
     * first start or bind; binds to it reach its binder.
     */
    @SuppressWarnings("unchecked")
    static synchronized void createService(Intent intent) {
        final Class<?> type = resolveOwnService(intent);
        if (type == null || sServices.containsKey(type)) {
            return;
        }
        final Application app = RuntimeEnvironment.getApplication();
        final ServiceController<? extends Service> controller =
                Robolectric.buildService((Class<? extends Service>) type, new Intent(intent));
        sServices.put(type, null);
        final Service service = controller.create().get();
        sServices.put(type, service);
        final IBinder binder = service.onBind(intent);
        final ComponentName component = new ComponentName(app, type);
        if (intent.getComponent() == null) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(intent.getAction()), component, binder);
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, type), component, binder);
        controller.startCommand(0, 1);
    }

    /**
     * Starts the app's service as Android does on its first start: by the action of its intent
     * filter, when given, or by its class.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T startService(Class<T> serviceClass, String action) {
        final Application app = RuntimeEnvironment.getApplication();
        app.startService(action != null ? new Intent(action) : new Intent(app, serviceClass));
        return (T) sServices.get(serviceClass);
    }

    /**
     * Delivers a broadcast as Android does: one that names its receiver goes to a new instance
     * of it, which Robolectric does only for receivers whose intent filter matches.
     */
    public static void deliver(Intent intent) {
        final Application app = RuntimeEnvironment.getApplication();
        if (intent.getComponent() == null) {
            app.sendBroadcast(intent);
            return;
        }
        try {
            final android.content.BroadcastReceiver receiver = (android.content.BroadcastReceiver)
                    Class.forName(intent.getComponent().getClassName()).getDeclaredConstructor()
                            .newInstance();
            receiver.onReceive(app, intent);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No receiver " + intent.getComponent(), e);
        }
    }

    /**
     * The time of the app's alarm whose intent passes the test has come: AlarmManager sends its
     * broadcast.
     */
    public static void fireAlarm(java.util.function.Predicate<Intent> which) {
        final android.app.AlarmManager alarms = (android.app.AlarmManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ALARM_SERVICE);
        for (final org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.operation != null) {
                final Intent intent = shadowOf(alarm.operation).getSavedIntent();
                if (which.test(intent)) {
                    deliver(intent);
                    return;
                }
            }
        }
        throw new AssertionError("No such alarm");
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
