package com.dravolor.protocol;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dravolor.widget.Widget;
import com.dravolor.widget.resident.ClockWidget;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Builds the packets the phone sends to the watch. The layouts are the ones of the older
 * ProtocolHelper; the frame (marker, length, CRC) is made by {@link Packet}.
 */
public class PacketBuilder {

    /** Bytes of one LCD row of 96 pixels. */
    private static final int LCD_ROW_BYTES = 12;

    /** Bytes of one widget row of 48 pixels. */
    private static final int WIDGET_ROW_BYTES = 6;

    private static final int WIDGETS_PER_MESSAGE = 7;

    public static Packet buildGetDeviceTypeRequest() {
        return new Packet(Packet.Type.GET_DEVICE_TYPE_REQUEST);
    }

    public static Packet buildGetVersionInfoRequest() {
        return new Packet(Packet.Type.GET_VERSION_INFO_REQUEST);
    }

    public static Packet buildGetBatteryStatusMessage() {
        return new Packet(Packet.Type.GET_BATTERY_STATUS_REQUEST);
    }

    /**
     * Year (high byte first), month 1-12, day, day of week (0 = Sunday), hour, minute, second.
     */
    public static Packet buildSetRtc(Date date) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        final int year = calendar.get(Calendar.YEAR);
        final byte[] payload = new byte[] {
                (byte) (year >> 8), (byte) year,
                (byte) (calendar.get(Calendar.MONTH) + 1),
                (byte) calendar.get(Calendar.DAY_OF_MONTH),
                (byte) (calendar.get(Calendar.DAY_OF_WEEK) - 1),
                (byte) calendar.get(Calendar.HOUR_OF_DAY),
                (byte) calendar.get(Calendar.MINUTE),
                (byte) calendar.get(Calendar.SECOND)
        };
        return new Packet(Packet.Type.SET_RTC, (byte) 0, payload);
    }

    /**
     * Shows a display mode (0 idle, 2 notification, 3 music); in idle mode, page is the idle page
     * and changePage tells the watch to switch to it.
     */
    public static Packet buildUpdateLcdDisplay(int mode, int page, boolean changePage) {
        final int options = (mode == 0 ? 0x80 : 0) | (changePage ? 1 : 0) << 5 | page << 2 | mode;
        return new Packet(Packet.Type.UPDATE_LCD_DISPLAY, (byte) options);
    }

    public static Packet buildUpdateLcdDisplay(int mode, int page, int changePage) {
        return buildUpdateLcdDisplay(mode, page, changePage != 0);
    }

    /**
     * Writes rows of 96 pixels into a display buffer, two rows a packet. A pixel darker than
     * mid-grey is set.
     */
    public static List<Packet> buildWriteLCDBuffer(int mode, int[] pixels, int firstRow,
            int rowCount) {
        final byte[] rows = compactPixels(pixels);
        final List<Packet> packets = new ArrayList<Packet>();
        for (int i = 0; i < rowCount; i += 2) {
            final byte[] payload = new byte[2 * (LCD_ROW_BYTES + 1)];
            payload[0] = (byte) (firstRow + i);
            System.arraycopy(rows, i * LCD_ROW_BYTES, payload, 1, LCD_ROW_BYTES);
            payload[LCD_ROW_BYTES + 1] = (byte) (firstRow + i + 1);
            if ((i + 2) * LCD_ROW_BYTES <= rows.length) {
                System.arraycopy(rows, (i + 1) * LCD_ROW_BYTES, payload, LCD_ROW_BYTES + 2,
                        LCD_ROW_BYTES);
            }
            packets.add(new Packet(Packet.Type.WRITE_LCD_BUFFER, (byte) mode, payload));
        }
        return packets;
    }

    /**
     * A 96x96 bitmap into the notification buffer (2).
     */
    public static List<Packet> buildSendNotification(Bitmap bitmap) {
        final int[] pixels = new int[96 * 96];
        bitmap.getPixels(pixels, 0, 96, 0, 0, 96, 96);
        return buildWriteLCDBuffer(2, pixels, 0, 96);
    }

    /**
     * The bitmap of a widget instance, in rows of 48 pixels, two rows a packet: 1Q takes 24
     * packets, 2QH and 2QV 48, 4Q 96.
     */
    public static List<Packet> sendWidgetBitmap(Long id, Bitmap bitmap) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        final byte[] data = compactPixels(pixels);

        final List<Packet> packets = new ArrayList<Packet>();
        for (int row = 0; row * WIDGET_ROW_BYTES < data.length; row += 2) {
            final byte[] payload = new byte[2 + 2 * WIDGET_ROW_BYTES];
            payload[0] = (byte) (id & 0xFF);
            payload[1] = (byte) row;
            System.arraycopy(data, row * WIDGET_ROW_BYTES, payload, 2,
                    Math.min(2 * WIDGET_ROW_BYTES, data.length - row * WIDGET_ROW_BYTES));
            packets.add(new Packet(Packet.Type.WRITE_LCD_BUFFER, (byte) 0x80, payload));
        }
        return packets;
    }

    public static Packet buildSetVibrateMode(int onDuration, int offDuration, int cycles) {
        final byte[] payload = new byte[] {
                1,
                (byte) onDuration, (byte) (onDuration >> 8),
                (byte) offDuration, (byte) (offDuration >> 8),
                (byte) cycles
        };
        return new Packet(Packet.Type.SET_VIBRATE_MODE, (byte) 0, payload);
    }

    public static Packet buildMusicPlayingState(boolean playing) {
        return new Packet(Packet.Type.MUSIC_PLAYING_STATE, (byte) (playing ? 1 : 0));
    }

    /**
     * Asks the watch to report a button of a display mode as a message of msgType carrying code.
     */
    public static Packet buildEnableButton(int button, byte mode, int pressType, byte msgType,
            int code) {
        final byte[] payload = new byte[] {
                mode, (byte) button, (byte) pressType, msgType, (byte) code
        };
        return new Packet(Packet.Type.ENABLE_BUTTON, (byte) 0, payload);
    }

    /**
     * One entry of two bytes per instance: its id, then inverted (bit 6), page (bits 4-5),
     * layout (bits 2-3) and position (bits 0-1). The options give the number of messages, here
     * one, and the index of this one. The watch draws the clock (widget 1) itself: its entry
     * carries the face in place of the id, the stored one or else the big clock.
     */
    public static Packet buildSetWidgetListMessage(List<Widget.Instance> instances) {
        final byte[] payload = new byte[instances.size() * 2];
        int i = 0;
        for (final Widget.Instance instance : instances) {
            final boolean inverted = instance.isInverted() != null && instance.isInverted();
            final boolean clock = Long.valueOf(1L).equals(instance.getWidgetId());
            final ClockWidget.Settings face = clock ? (ClockWidget.Settings) instance.getSettings() : null;
            payload[i++] = (byte) (!clock ? instance.getId() & 0xFF
                    : face != null ? face.clockFaceId : ClockWidget.CLOCK_FACE_BIG_CLOCK);
            payload[i++] = (byte) ((inverted ? 1 : 0) << 6 | instance.getPage() << 4
                    | instance.getLayout() << 2 | instance.getPosition());
        }
        return new Packet(Packet.Type.SET_WIDGET_LIST_MESSAGE, (byte) (1 << 2), payload);
    }

    /**
     * An empty widget list.
     */
    public static Packet buildResetWidgetList() {
        return new Packet(Packet.Type.SET_WIDGET_LIST_MESSAGE, (byte) (1 << 2), new byte[] {0});
    }

    /**
     * 12 or 24 hours, day or month first, seconds, separation lines and the automatic
     * backlight, one bit each.
     */
    public static Packet buildWatchPropertyOperationRequest(boolean is24H, boolean dayFirst,
            boolean seconds, boolean separationLines, boolean autoBacklight) {
        int options = 0;
        options |= is24H ? 0 : 0x01;
        options |= dayFirst ? 0 : 0x02;
        options |= seconds ? 0x04 : 0;
        options |= separationLines ? 0x08 : 0;
        options |= autoBacklight ? 0x10 : 0;
        return new Packet(Packet.Type.WATCH_PROPERTY_OPERATION_REQUEST, (byte) options);
    }

    /** Lighter than mid-grey: off on the watch, so anti-aliased white text on black stays white. */
    public static boolean isLight(int pixel) {
        return Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) > 3 * 255 / 2;
    }

    /**
     * Pixel i of the array is bit i % 8 of byte i / 8; a pixel lighter than mid-grey is off.
     */
    private static byte[] compactPixels(int[] pixels) {
        final byte[] bytes = new byte[pixels.length / 8];
        for (int i = 0; i < bytes.length * 8; i++) {
            if (!isLight(pixels[i])) {
                bytes[i / 8] |= 1 << (i % 8);
            }
        }
        return bytes;
    }
}
