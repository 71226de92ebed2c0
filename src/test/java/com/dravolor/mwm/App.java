package com.dravolor.mwm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dravolor.core.MWMService;
import com.dravolor.protocol.Packet;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.util.List;

import standin.android.Host;
import standin.watch.StandInWatch;

/**
 * The app as its launcher starts it, in a new process, with the stand-in watch switched on; and
 * what its user does with it.
 */
public class App {
    public final Application app;
    public final StandInWatch watch;
    public final ActivityController<? extends Activity> main;

    /** The app started by its launcher activity. */
    public App(Class<? extends Activity> launcher) {
        Host.newProcess();
        app = RuntimeEnvironment.getApplication();
        watch = StandInWatch.switchOn(app);
        main = Robolectric.buildActivity(launcher).setup();
        Host.idle();
    }

    public App() {
        this(MainTabViewActivity.class);
    }

    public Activity tab(int index) {
        ((MainTabViewActivity) main.get()).getTabHost().setCurrentTab(index);
        Host.idle();
        return ((MainTabViewActivity) main.get()).getCurrentActivity();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Connects on the watch screen, picking the watch when asked, and forgets what it got. */
    public App connect() {
        connecting();
        Host.waitUntil("the widget list", () ->
                !watch.getReceived(Packet.Type.SET_WIDGET_LIST_MESSAGE).isEmpty());
        settle();
        watch.clearReceived();
        return this;
    }

    /** Taps connect on the watch screen, and picks the watch when asked. */
    public void connecting() {
        (main.get() instanceof MainTabViewActivity ? tab(0) : main.get())
                .findViewById(R.id.connect_button).performClick();
        final Intent picker = shadowOf(app).peekNextStartedActivity();
        if (picker != null && "android.bluetooth.devicepicker.action.LAUNCH".equals(picker.getAction())) {
            shadowOf(app).getNextStartedActivity();
            app.sendBroadcast(new Intent("android.bluetooth.devicepicker.action.DEVICE_SELECTED")
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, watch.getDevice()));
        }
    }

    /** Waits until the app has sent all it had to send. */
    public void settle() {
        int count = -1;
        while (count != watch.getReceived().size() || !MWMService.sendQueue.isEmpty()) {
            count = watch.getReceived().size();
            SystemClock.sleep(700);
            Host.idle();
        }
    }

    /** A finger on the view: down, then up this far to the left (a tap when 0). */
    public static void swipe(View view, float left) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200 - left, 50, 0));
        Host.idle();
    }

    /** The activity the app started comes to the front. */
    public <T extends Activity> ActivityController<T> open(Class<T> type) {
        final Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        main.pause();
        final ActivityController<T> activity = Robolectric.buildActivity(type, intent).setup();
        main.stop();
        return activity;
    }

    /** The activity in front finished: the app's screen comes back. */
    public void back(ActivityController<? extends Activity> activity) {
        activity.pause();
        main.restart().resume();
        activity.stop().destroy();
        Host.idle();
    }

    /**
     * Light text on a dark band: in the rectangle of the watch's 1-bit pixels (pixel i is bit
     * i % 8 of byte i / 8, set when dark), some pixels are light and some dark.
     */
    public static boolean showsLightText(byte[] bits, int width, int left, int top, int right,
            int bottom) {
        int light = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                light += (bits[(y * width + x) / 8] >> ((y * width + x) % 8) & 1) ^ 1;
            }
        }
        return light > 0 && light < (right - left) * (bottom - top);
    }

    /** The rows of the widget's bitmap that the watch got last. */
    public byte[] widgetBitmap(int widgetId) {
        final List<Packet> frames = watch.getReceived(Packet.Type.WRITE_LCD_BUFFER);
        final byte[][] rows = new byte[96][];
        int count = 0;
        for (Packet frame : frames) {
            final byte[] payload = frame.getPayload();
            if ((frame.getOptions() & 0xff) == 0x80 && payload[0] == widgetId) {
                rows[payload[1] / 2] = java.util.Arrays.copyOfRange(payload, 2, 14);
                count = Math.max(count, payload[1] / 2 + 1);
            }
        }
        final ByteArrayOutputStream bitmap = new ByteArrayOutputStream();
        for (int i = 0; i < count && rows[i] != null; i++) {
            bitmap.write(rows[i], 0, 12);
        }
        return bitmap.toByteArray();
    }
}
