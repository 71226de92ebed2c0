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
 * service when the app starts or binds it, starting and ending the app's process, delivering an
 * alarm's or an explicit broadcast, and running the main thread while the app's own threads work.
 */
public class Host {

    /**
     * The app's process ends: its services stop, and with them their threads. Call it at the end
     * of a test that started them, while the test's application is still there.
     */
    public static void endProcess() {
        for (final ServiceController<? extends Service> service : sServices.values()) {
            try {
                service.destroy();
            } catch (IllegalArgumentException e) {
                // A test before did not end it: its application, and what it registered, are gone.
            }
        }
        sServices.clear();
    }

    /**
     * The app starts in a new process: its classes start with their static state anew.
     * Robolectric gives each test a new application but keeps the classes of the tests before it,
     * and their static state. Call it first in a test.
     */
    public static void newProcess() {
        endProcess();
        try {
            final File classes = new File(Host.class.getClassLoader()
                    .getResource("com/dravolor/core/MetaService.class").toURI())
                    .getParentFile().getParentFile().getParentFile().getParentFile();
            restoreStatics(classes, classes);
            // The process's own broadcasts start anew too, with no receiver of the old one.
            final Field localBroadcasts = android.support.v4.content.LocalBroadcastManager.class
                    .getDeclaredField("mInstance");
            localBroadcasts.setAccessible(true);
            localBroadcasts.set(null, null);
            // A phone without a SIM names no SIM operator: Android gives "", Robolectric null.
            shadowOf((android.telephony.TelephonyManager) RuntimeEnvironment.getApplication()
                    .getSystemService(android.content.Context.TELEPHONY_SERVICE)).setSimOperatorName("");
            // The process starts with its application.
            RuntimeEnvironment.getApplication().onCreate();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to start a new process", e);
        }
    }

    /** Each static field of the app's classes, with the value it had as the process started. */
    private static java.util.Map<Field, Object> sStart;

    private static void restoreStatics(File root, File dir) throws Exception {
        if (sStart == null) {
            // The first process: its classes as they start.
            final java.util.List<Class<?>> types = new java.util.ArrayList<Class<?>>();
            classes(root, dir, types);
            sStart = new java.util.HashMap<Field, Object>();
            for (final Class<?> type : types) {
                Class.forName(type.getName(), true, type.getClassLoader());
                for (final Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                        field.setAccessible(true);
                        sStart.put(field, copy(field.get(null)));
                    }
                }
            }
        }
        for (final java.util.Map.Entry<Field, Object> start : sStart.entrySet()) {
            final Field field = start.getKey();
            if (!Modifier.isFinal(field.getModifiers())) {
                field.set(null, copy(start.getValue()));
            } else if (start.getValue() != null && start.getValue().getClass().isArray()) {
                restore(field.get(null), start.getValue());
            }
        }
    }

    /** A new copy of a start value: arrays and collections are filled anew, the rest is kept. */
    @SuppressWarnings("unchecked")
    private static Object copy(Object value) throws Exception {
        if (value == null) {
            return null;
        } else if (value.getClass().isArray()) {
            final int length = java.lang.reflect.Array.getLength(value);
            final Object copy = java.lang.reflect.Array.newInstance(
                    value.getClass().getComponentType(), length);
            for (int i = 0; i < length; i++) {
                java.lang.reflect.Array.set(copy, i, copy(java.lang.reflect.Array.get(value, i)));
            }
            return copy;
        }
        // A collection that can change: a new one with the same content.
        try {
            if (value instanceof java.util.Collection) {
                final java.util.Collection<Object> copy = (java.util.Collection<Object>)
                        value.getClass().getConstructor().newInstance();
                copy.addAll((java.util.Collection<Object>) value);
                return copy;
            } else if (value instanceof java.util.Map) {
                final java.util.Map<Object, Object> copy = (java.util.Map<Object, Object>)
                        value.getClass().getConstructor().newInstance();
                copy.putAll((java.util.Map<Object, Object>) value);
                return copy;
            }
        } catch (NoSuchMethodException e) {
            // One that can't.
        }
        return value;
    }

    /** A final array takes its start values back. */
    private static void restore(Object array, Object start) throws Exception {
        for (int i = 0; i < java.lang.reflect.Array.getLength(start); i++) {
            final Object value = java.lang.reflect.Array.get(start, i);
            if (value != null && value.getClass().isArray()) {
                java.lang.reflect.Array.set(array, i, copy(value));
            } else {
                java.lang.reflect.Array.set(array, i, value);
            }
        }
    }

    private static void classes(File root, File dir, java.util.List<Class<?>> types) throws Exception {
        for (final File file : dir.listFiles()) {
            if (file.isDirectory()) {
                classes(root, file, types);
            } else if (file.getName().endsWith(".class")) {
                final String path = root.toURI().relativize(file.toURI()).getPath();
                final Class<?> type = Class.forName(
                        path.substring(0, path.length() - 6).replace('/', '.'), false,
                        Host.class.getClassLoader());
                types.add(type);
            }
        }
    }

    /** The app's services that have been created, by their class. */
    private static final java.util.Map<Class<?>, ServiceController<? extends Service>> sServices =
            new java.util.LinkedHashMap<Class<?>, ServiceController<? extends Service>>();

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
        // Known before its onCreate runs, so that a start or bind meanwhile makes no second one.
        sServices.put(type, controller);
        final Service service = controller.create().get();
        final IBinder binder = service.onBind(intent);
        final ComponentName component = new ComponentName(app, type);
        if (intent.getComponent() == null) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(intent.getAction()), component, binder);
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, type), component, binder);
    }

    private static int sStartId;

    /** The app starts its service: created if need be, the intent reaches its onStartCommand. */
    static synchronized void startCommand(Intent intent) {
        createService(intent);
        final ServiceController<? extends Service> controller = sServices.get(resolveOwnService(intent));
        if (controller != null) {
            controller.withIntent(new Intent(intent)).startCommand(0, ++sStartId);
        }
    }

    /** Whether the app's service has been created. */
    public static boolean isRunning(Class<? extends Service> serviceClass) {
        return sServices.containsKey(serviceClass);
    }

    /**
     * Starts the app's service as Android does on its first start: by the action of its intent
     * filter, when given, or by its class.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T startService(Class<T> serviceClass, String action) {
        final Application app = RuntimeEnvironment.getApplication();
        app.startService(action != null ? new Intent(action) : new Intent(app, serviceClass));
        return (T) sServices.get(serviceClass).get();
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

    /** The app's alarm whose intent passes the test, or null while none is set. */
    public static org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm scheduledAlarm(
            java.util.function.Predicate<Intent> which) {
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm found = null;
        for (final org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((android.app.AlarmManager) RuntimeEnvironment.getApplication()
                        .getSystemService(android.content.Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // The app's threads may set alarms meanwhile.
            if (alarm != null && alarm.operation != null
                    && which.test(shadowOf(alarm.operation).getSavedIntent())) {
                found = alarm;
            }
        }
        return found;
    }

    /**
     * The time of the app's alarm whose intent passes the test has come: AlarmManager sends its
     * broadcast.
     */
    public static void fireAlarm(java.util.function.Predicate<Intent> which) {
        final org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm[] due =
                new org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm[1];
        waitUntil("the alarm", () -> (due[0] = scheduledAlarm(which)) != null, 5000);
        deliver(shadowOf(due[0].operation).getSavedIntent());
    }

    /**
     * Waits, running the main thread, until the time of the app's alarm whose intent passes the
     * test; then AlarmManager drops it, as it does a one-shot alarm that goes off, and sends its
     * broadcast.
     */
    public static void fireAlarmAtItsTime(java.util.function.Predicate<Intent> which,
            long timeoutMillis) {
        final org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm[] due =
                new org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm[1];
        waitUntil("the alarm's time", () -> (due[0] = scheduledAlarm(which)) != null
                && System.currentTimeMillis() >= due[0].triggerAtTime, timeoutMillis);
        ((android.app.AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.ALARM_SERVICE)).cancel(due[0].operation);
        deliver(shadowOf(due[0].operation).getSavedIntent());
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
