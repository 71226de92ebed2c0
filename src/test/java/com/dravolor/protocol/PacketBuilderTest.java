package com.dravolor.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import standin.HostRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

@RunWith(HostRunner.class)
public class PacketBuilderTest {

    /** Writes packets as the app does and reads them back as the watch does. */
    private static Packet roundTrip(Packet packet) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new PacketOutputStream(bytes).writePacket(packet);
        return new PacketInputStream(new ByteArrayInputStream(bytes.toByteArray())).readPacket();
    }

    @Test
    public void builtPacketsAreValidFramesThatReadBack() throws IOException {
        Packet rtc = PacketBuilder.buildSetRtc(new java.util.Date(0));
        Packet read = roundTrip(rtc);
        assertArrayEquals(rtc.getBuffer(), read.getBuffer());
        assertEquals(Packet.Type.SET_RTC.getCode(), read.getType());
        assertEquals(8, read.getPayload().length);
        // A recomputed CRC equals the one sent.
        assertArrayEquals(rtc.getCrc(), new Packet(read.getBuffer().clone(), true).getCrc());

        assertEquals(6, roundTrip(PacketBuilder.buildGetVersionInfoRequest()).size());
    }

    @Test
    public void lcdDisplayOptionsCarryModePageAndChange() {
        assertEquals((byte) 0xA4, PacketBuilder.buildUpdateLcdDisplay(0, 1, true).getOptions());
        assertEquals((byte) 0x80, PacketBuilder.buildUpdateLcdDisplay(0, 0, 0).getOptions());
        assertEquals((byte) 0x02, PacketBuilder.buildUpdateLcdDisplay(2, 0, 0).getOptions());
    }

    @Test
    public void vibrateModeIsLittleEndian() {
        assertArrayEquals(new byte[] {1, (byte) 0xF4, 1, (byte) 0xF4, 1, 2},
                PacketBuilder.buildSetVibrateMode(500, 500, 2).getPayload());
    }

    @Test
    public void watchSettingsAreOneBitEach() {
        // 12 hours, month first, seconds, lines, backlight
        assertEquals(0x1F, PacketBuilder.buildWatchPropertyOperationRequest(false, false, true, true, true).getOptions());
        assertEquals(0x00, PacketBuilder.buildWatchPropertyOperationRequest(true, true, false, false, false).getOptions());
    }

    @Test
    public void notificationBitmapIsSentAsTwoRowsAPacket() throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.RGB_565);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(9, 3, Color.BLACK);
        List<Packet> packets = PacketBuilder.buildSendNotification(bitmap);
        assertEquals(48, packets.size());
        Packet second = roundTrip(packets.get(1));
        assertEquals(2, second.getOptions());
        byte[] payload = second.getPayload();
        assertEquals(2, payload[0]);
        assertEquals(3, payload[13]);
        // Pixel 9 of row 3 is bit 1 of its second byte.
        assertEquals(0x02, payload[14 + 1]);
    }

    @Test
    public void widgetBitmapRowsDependOnTheLayout() {
        Bitmap quarter = Bitmap.createBitmap(48, 48, Bitmap.Config.RGB_565);
        Bitmap half = Bitmap.createBitmap(48, 96, Bitmap.Config.RGB_565);
        Bitmap full = Bitmap.createBitmap(96, 96, Bitmap.Config.RGB_565);
        assertEquals(24, PacketBuilder.sendWidgetBitmap(103L, quarter).size());
        assertEquals(48, PacketBuilder.sendWidgetBitmap(103L, half).size());
        List<Packet> packets = PacketBuilder.sendWidgetBitmap(103L, full);
        assertEquals(96, packets.size());
        assertEquals(103, packets.get(95).getPayload()[0]);
        assertEquals((byte) 190, packets.get(95).getPayload()[1]);
    }
}
