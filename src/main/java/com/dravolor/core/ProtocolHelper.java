/*
 * Builds fixed-layout byte messages for a 96×96 one-bit watch display and its settings, and
 * appends them to the shared blocking queue MWMService.sendQueue; nothing here writes to a
 * connection directly. Each message starts with 0x01, a length byte equal to the array length plus
 * two, a message-type byte and an option byte, followed by the payload. Screen images pass from
 * sendLcdBitmap through sendLcdArray, which packs eight pixels per byte, into sendLcdBuffer, which
 * splits them into two-row messages and records each one in LCDDiffBuffer. Widget layouts are
 * packed two bytes per widget and split across up to three SetWidgetList messages, and
 * resetWidgets, sendWidgetList, sendWidget and sendWidgetBitmap all end by queueing an
 * updateLcdDisplay message.
 */
package com.dravolor.core;

import android.content.Context;
import android.graphics.Bitmap;

import com.dravolor.mwm.SettingsActivity;
import com.dravolor.protocol.PacketBuilder;
import com.dravolor.mwm.adapters.WatchPageAdapter;
import com.dravolor.utils.LogUtils;
import com.dravolor.utils.ProtocolConstants;
import com.dravolor.utils.Utils;
import com.dravolor.widgets.WidgetDisplay;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ProtocolHelper {

	/**
	 * The two-byte gap between these values matches the length byte used throughout: a message
	 * whose array is only the four header bytes announces a length of 6.
	 */
	private static final int PACKET_FRAME_LEN = 6;
	private static final int PACKET_HEADER_LEN = 4;

	private static final String TAG = LogUtils.makeLogTag(ProtocolHelper.class);

	/**
	 * One slot per buffer number 0–2, each holding the 48 two-row messages of 30 bytes last queued
	 * by sendLcdBuffer; the slots are replaced by reference, not copied into.
	 */
	private static byte[][][] LCDDiffBuffer = new byte[3][48][30];

	/**
	 * Indexed by a 4-bit nibble (0–15) in encode.
	 */
	protected static final byte[] Hexhars = { 0x30, 0x31, 0x32, 0x33, 0x34, 0x35,
			0x36, 0x37, 0x38, 0x39, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46 };

	// CRC-CCITT (polynomial 0x1021), bits of each byte taken least significant first
	public static byte[] crc(byte[] bytes) {
		// An empty input skips the loop and returns the initial value 0xFFFF as two 0xFF bytes.
		byte[] result = new byte[2];
		short crc = (short) 0xFFFF;
		for (int j = 0; j < bytes.length; j++) {
			byte c = bytes[j];
			for (int i = 7; i >= 0; i--) {
				// The short is promoted to a sign-extended int, but after the shift by 15 and the
				// mask only bit 15 of the register remains.
				boolean c15 = ((crc >> 15 & 1) == 1);
				crc <<= 1;
				if (c15 ^ ((c >> (7 - i) & 1) == 1)) crc ^= 0x1021;
			}
		}
		// turn the sign-extended short into a positive value before splitting it
		int crcValue = crc + 0x10000;
		// Low byte first. The added 0x10000 makes both signs split correctly: a register of 0x8001
		// (short -32767) becomes 32769, giving 0x01 then 0x80, and a positive 0x1234 becomes
		// 0x11234, whose bytes are still 0x34 then 0x12 after the byte casts.
		result[0] = (byte) (crcValue % 256);
		result[1] = (byte) (crcValue / 256);
		return result;
	}

	public static String encode(byte[] b) {
		// Each byte produces a space and two characters, so n bytes give 3n characters; the
		// builder grows past its initial 2n capacity as needed.
		StringBuilder s = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			int v = b[i] & 0xff;
			s.append(" ");
			s.append((char) Hexhars[v >> 4]);
			s.append((char) Hexhars[v & 0xf]);
		}
		return s.toString();
	}

	// vibrate right now, repeat a few times
	public static void vibrate(int duration1, int pause, int duration2) {
		LogUtils.LOGV(TAG, "vibrate()");
		// Only the last byte is changed below; every other byte of this message stays fixed.
		byte message[] = new byte[] { 0x01, 0x0c, ProtocolConstants.SetVibrateMode.msg,
				0x00, 0x01, (byte) 0xC8, 0x00, (byte) 0xf4, 0x01, 0x01 };
		// The value is cast to a byte, so durations above 255 wrap around.
		message[message.length - 1] = (byte) duration2;
		enqueue(message);
	}

	public static void enableButton(final byte buttonId, final byte mode,
			final byte workingRate, final byte waitRate) {
		// Byte 7 stays 0x34, and the four arguments fill bytes 4, 5, 6 and 8 in that order.
		byte message[] = new byte[] { 0x01, 0x0b, (byte) 'F', 0x00, 0x00, 0x00, 0x00, 0x34, 0x00 };
		message[4] = buttonId;
		message[5] = mode;
		message[6] = workingRate;
		message[8] = waitRate;
		enqueue(message);
	}

	public static void sendMusicPlayState(boolean playing) {
		byte message[] = new byte[]{0x01, 0x06, 0x18, 0x01};
		// Byte 3 is 1 while playing and 0 otherwise.
		if (!playing) message[3] = 0x00;
		enqueue(message);
	}

	// add msg to the end of the queue
	public static void enqueue(byte[] msg) {
		// Every sender in this class except updateWatchSettings appends here, so messages leave in
		// the order their methods were called.
		MWMService.sendQueue.add(msg);
	}

	// configure watch to use full screen mode
	public static void setWatchControlFullScreen() {
		byte message[] = new byte[] { 0x01, 0x07, ProtocolConstants.ConfigureIdleBufferSize.msg,
				0x00, 0x01};
		enqueue(message);
	}

	public static void sendRTC(Context context) {

		try {
			LogUtils.LOGV(TAG, "sendRTC()");
			Date date = new Date();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			// The year is split big-endian into two bytes, so 2024 (0x07E8) is sent as 0x07 then
			// 0xE8.
			int year = calendar.get(Calendar.YEAR);
			// Calendar months start at 0, hence the +1. DAY_OF_WEEK starts at Sunday = 1, so
			// Sunday is sent as 0.
			byte message[] = new byte[] {0x01, 0x0e, ProtocolConstants.SetRealTimeClock.msg,
					0x00,
					// year
					(byte) ((year & 0xFF00) / 0x100), (byte) (year & 0xFF),
					// month
					(byte) (calendar.get(Calendar.MONTH) + 1),
					// day
					(byte) (calendar.get(Calendar.DAY_OF_MONTH)),
					// day of week
					(byte) (calendar.get(Calendar.DAY_OF_WEEK) - 1),
					// hour
					(byte) (calendar.get(Calendar.HOUR_OF_DAY)),
					// minute
					(byte) (calendar.get(Calendar.MINUTE)),
					// second
					(byte) (calendar.get(Calendar.SECOND)) };

			// If building the message throws, the exception is swallowed and nothing is queued.
			enqueue(message);
		} catch (Exception e) {
		}
	}

	/**
	 * Moves every queued message into tmpList, adds msg to the now-empty queue, then appends the
	 * drained messages back, so msg goes first and the rest keep their relative order.
	 */
	public static void pushFirstPosOfQueue(byte[] msg) {
		List<byte[]> tmpList = new ArrayList<byte[]>();
		MWMService.sendQueue.drainTo(tmpList);
		MWMService.sendQueue.add(msg);
		MWMService.sendQueue.addAll(tmpList);
	}

	public static void updateLcdDisplay(int mode, boolean showGrid, int pageId, boolean shouldChange) {

		LogUtils.LOGV(TAG, "updateLcdDisplay mode: " + mode + " pageId: " + pageId + " showGrid: "
				+ (showGrid == true ? 0 : 1) + " Should Change: " + shouldChange);
		byte message[] = new byte[] { 0x01, 0x06, (byte) 'C', (byte) 0x00 };

		int bitPixelDepth = 0;

		if (mode == 0)
			bitPixelDepth = 0x80;

		// The option byte packs 0x80 when mode is 0, the change flag in bit 5, pageId in bits 2–3
		// and mode in the low bits. For example, mode 0, pageId 1 and shouldChange true give 0x80
		// | 0x20 | 0x04 = 0xA4. A pageId above 3 spills into the higher flag bits.
		byte lineColor = (byte) ((shouldChange == true ? 1 : 0) << 5);

		byte messageByte = (byte) ((bitPixelDepth | lineColor | pageId << 2 | mode) & 0xFF);

		message[3] = messageByte;

		enqueue(message);
	}

	public static void updateWatchSettings(boolean is24HourFormat, boolean showDayBeforeMonth,
			boolean showSeconds, boolean showSeparationLines) {
		LogUtils.LOGV(TAG, "updateWatchSettings()");

		byte message[] = new byte[] { 0x01, 0x06, ProtocolConstants.NvalOperationMsg.msg, (byte) 0x00 };
		// Bit 0 is set for 12-hour time, bit 1 for month before day, bit 2 to show seconds and bit
		// 3 for separation lines. For example, 24-hour time, day first, seconds on and no lines
		// gives 0x04.
		byte messageByte = 0x00;

		// 12,24
		messageByte += is24HourFormat ? 0x00 : 0x01;

		// Day month
		messageByte += showDayBeforeMonth ? 0x00 : 0x02;

		// Show seconds
		messageByte += showSeconds ? 0x04 : 0x00;

		// show separation lines
		messageByte += showSeparationLines ? 0x08 : 0x00;

		message[3] = messageByte;
		// Placed ahead of everything already waiting, unlike the other senders, which append.
		pushFirstPosOfQueue(message);
	}

	public static boolean sendLcdBitmap(Bitmap src, int bufferNumber) {
		boolean success = false;
		LogUtils.LOGV(TAG, "sendLcdBitmap()");
		// Any other size returns false without queueing anything, because the packing below
		// assumes exactly 9216 pixels in 96-pixel rows.
		if (src != null && src.getWidth() == 96 && src.getHeight() == 96) { // check for empty
																			// bitmap
			int[] pixels = new int[96 * 96];
			src.getPixels(pixels, 0, 96, 0, 0, 96, 96);
			success = sendLcdArray(pixels, bufferNumber);
		} else {
			LogUtils.LOGW(TAG, "Protocol.sendLcdBitmap - null or non 96px bitmap!");
		}

		return success;
	}

	static boolean sendLcdArray(int[] pixels, int bufferNumber) {
		LogUtils.LOGV(TAG, "sendLcdArray()");
		// 96 rows of 12 bytes each gives 1152 bytes. Pixel d*8+i lands in bit i of byte d, so a
		// dark first pixel followed by seven light ones gives 0x01.
		byte[] send = new byte[96 * 96 / 8];
		int b[] = new int[8];
		for (int d = 0; d < send.length; d++) { // for every byte of the array
			for (int i = 0; i < 8; i++) { // for every pixel
				// A pixel lighter than mid-grey is off; a darker one sets the bit.
				if (PacketBuilder.isLight(pixels[d * 8 + i]))
					b[i] = 0;
				else
					b[i] = 1;
			}
			// set the current byte as sum of the pixels, first pixel in the lowest bit
			send[d] = (byte) (b[7] * 128 + b[6] * 64 + b[5] * 32 + b[4] * 16 + b[3] * 8 + b[2] * 4
					+ b[1] * 2 + b[0] * 1);

		}
		return sendLcdBuffer(send, bufferNumber);
	}

	/**
	 * bufferNumber must be 0–2, because it indexes LCDDiffBuffer as well as filling byte 3 of each
	 * message.
	 */
	static boolean sendLcdBuffer(byte[] src, int bufferNumber) {
		LogUtils.LOGV(TAG, "sendLcdBuffer()");
		int sum = 0;
		// Produces 48 messages of two rows each. The layout is: bytes 0–3 header, byte 4 row i,
		// bytes 5–16 that row, byte 17 row i+1, bytes 18–29 that row. The counter ends at 96, so
		// the result is true whenever the loop finishes.
		for (int i = 0; i < 96; i += 2) {

			byte message[] = new byte[30];
			message[0] = 0x01;
			message[1] = (byte) (message.length + 2);
			message[2] = ProtocolConstants.WriteBuffer.msg;
			message[3] = (byte) bufferNumber;
			message[4] = (byte) i;
			for (int c = 0; c < 12; c++)
				// line 1
				message[c + 5] = src[i * 12 + c];
			message[17] = (byte) (i + 1);
			for (int c = 0; c < 12; c++)
				// line 2
				message[c + 5 + 13] = src[i * 12 + c + 12];
			enqueue(message);

			LCDDiffBuffer[bufferNumber][i / 2] = message;

			sum += 2;
		}

		LogUtils.LOGD(TAG, "Sent " + sum + "/96");
		return sum <= 0 ? false : true;
	}

	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// A Byte argument to %X is shown unsigned in two digits with a trailing space, so
			// {0x0A, (byte) 0xFF} gives "0A FF ".
			sb.append(String.format("%02X ", b));
		}
		return sb.toString();
	}

	public static void resetWidgets() {
		WatchPageAdapter.resetWidgets();
		// The option byte 0x04 is the same count-and-index form as in sendWidgetList (one message,
		// index 0), followed by a single zero payload byte. The redraw afterwards passes
		// shouldChange true.
		byte message[] = new byte[] { 0x01, 0x07, ProtocolConstants.SetWidgetList.msg,
				0x04, 0x00 };
		enqueue(message);
		updateLcdDisplay(0, SettingsActivity.isShowSeparationLines(), 0, true);
	}

	public static void sendWidgetList(String[][] widgets) {
		LogUtils.LOGV(TAG, "sendWidgetList()");
		// The layout comes from WatchPageAdapter; the widgets argument is used only for the final
		// updateWidgets call. An empty or null layout falls back to the same steps as
		// resetWidgets.
		final String widgetList[][] = WatchPageAdapter.getWidgetList();
		if (widgetList == null || widgetList.length == 0) {
			WatchPageAdapter.resetWidgets();
			byte message[] = new byte[] { 0x01, 0x07, ProtocolConstants.SetWidgetList.msg,
					0x04, 0x00 };
			enqueue(message);
			updateLcdDisplay(0, SettingsActivity.isShowSeparationLines(), 0, true);
			return;
		}

		int numberOfWidgets = widgetList.length;
		byte[] packets = null;
		Integer cellId;
		Integer widgetShape;
		Boolean inverse;
		Integer widgetId;
		Integer pageId;
		packets = new byte[numberOfWidgets * 2];
		int iCurrentByte = 0;
		for (int i = 0; i < numberOfWidgets; i++) {
			try {
				if (widgetList[i] != null) {
					// Each entry is read as page, cell, shape, inverse flag, type and id. A null
					// entry is skipped without advancing iCurrentByte, so later pairs shift
					// forward and the unused pairs at the end stay zero.
					pageId = Integer.parseInt(widgetList[i][0]);
					cellId = Integer.parseInt(widgetList[i][1]);
					widgetShape = Integer.parseInt(widgetList[i][2]);
					inverse = Boolean.parseBoolean(widgetList[i][3]);
					int widgetType = Integer.parseInt(widgetList[i][4]);
					widgetId = Integer.parseInt(widgetList[i][5]);

					// Moves the cell to the first cell a multi-cell shape covers: shape 2 maps 1→0
					// and 3→2, shape 3 maps 2→0 and 3→1, shape 4 always uses 0, and shape 1 keeps
					// its cell.
					if (widgetShape == 2) {
						if (cellId == 1) cellId = 0;
						else if (cellId == 3) cellId = 2;
					} else if (widgetShape == 3) {
						if (cellId == 2) cellId = 0;
						else if (cellId == 3) cellId = 1;
					} else if (widgetShape == 4) cellId = 0;

					LogUtils.LOGD(TAG, "widget - inv: " + inverse + " page: " + pageId + " shape: "
							+ widgetShape + " cellId: " + cellId + " widgetId: " + widgetId);

					// For example, page 1, cell 3, shape 2, inverse true and id 5 give cell 2 and
					// data 0x40 | 0x10 | 0x04 | 0x02 = 0x56, stored as the pair 0x05, 0x56.
					int data = (inverse == true ? 1 : 0) << 6 | pageId << 4 | (widgetShape - 1) << 2
							| cellId;

					// byte 1 is widget ID
					packets[iCurrentByte] = (byte) (widgetId & 0xFF);
					++iCurrentByte;
					// byte 2 is the inversed (1bit), pageNumber (2bits), (widgetShape (-1) (2bit) and
					// cellId(2bit))
					packets[iCurrentByte] = (byte) data;
					++iCurrentByte;
				}
			} catch (Exception e) {
				Utils.showErrors("Error: >" + e.getMessage());
				// A parse failure stops packing, but the send loop below still sends
				// numberOfWidgets pairs, with the rest left zero.
				break;
			}
		}

		int bytesSent = 0;
		// bytesSent counts widgets, each two bytes in packets. With 10 widgets, message 0 carries
		// 7 with option (2<<2)|0 = 0x08 and length 20, message 1 carries 3 with option 0x09 and
		// length 12, and message 2 is skipped. Widgets beyond 21 are never sent.
		for (int nMessages = 0; nMessages <= 2; nMessages++) { // 3x: offset+0-2, number of messages
			int bytesToSend = 7; // 7*2byte payload + 6byte header
			if (numberOfWidgets - bytesSent <= 7) bytesToSend = numberOfWidgets - bytesSent;
			if (bytesToSend > 0) {
				byte message[] = new byte[bytesToSend * 2 + 4];
				message[0] = 0x01;
				message[1] = (byte) (bytesToSend * 2 + 6);
				message[2] = ProtocolConstants.SetWidgetList.msg;
				message[3] = (byte) (((int) Math.ceil(numberOfWidgets / 7.0) << 2) | nMessages);
				for (int iByte = 0; iByte < bytesToSend * 2; iByte++) {
					LogUtils.LOGD(TAG, "Packet: " + packets[bytesSent * 2 + iByte]);
					message[iByte + 4] = packets[bytesSent * 2 + iByte];
				}
				enqueue(message);
				bytesSent += bytesToSend;
				try {
					// Blocks the calling thread 100 ms per message. An interrupt is only printed,
					// and the loop carries on.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		updateLcdDisplay(0, SettingsActivity.isShowSeparationLines(), 0, false);
		if (widgets != null) {
			updateWidgets(widgets);
		}
	}

	public static void sendWidget(String[] widget) {
		LogUtils.LOGV(TAG, "sendWidgetList widgets: " + widget);

		int numberOfWidgets = 1;
		byte[] packets = null;
		Integer cellId;
		Integer widgetShape;
		Boolean inverse;
		Integer widgetId;
		Integer pageId;

		// Uses the same cell remapping and two-byte encoding as sendWidgetList. Only the first
		// pass of the loop below sends anything: 2 payload bytes, length 8, option 0x04, and no
		// sleep. After a parse error the pair stays zero but is still queued.
		packets = new byte[numberOfWidgets * 2];
		int iCurrentByte = 0;
		try {
			pageId = Integer.parseInt(widget[0]);
			cellId = Integer.parseInt(widget[1]);
			widgetShape = Integer.parseInt(widget[2]);
			inverse = Boolean.parseBoolean(widget[3]);
			int widgetType = Integer.parseInt(widget[4]);
			widgetId = Integer.parseInt(widget[5]);

			if (widgetShape == 2) {
				if (cellId == 1) cellId = 0;
				else if (cellId == 3) cellId = 2;
			} else if (widgetShape == 3) {
				if (cellId == 2) cellId = 0;
				else if (cellId == 3) cellId = 1;
			} else if (widgetShape == 4) cellId = 0;

			LogUtils.LOGD(TAG, "sendingWidget - inv: " + inverse + " page: " + pageId + " shape: "
					+ widgetShape + " cellId: " + cellId + " widgetId: " + widgetId);

			int data = (inverse == true ? 1 : 0) << 6 | pageId << 4 | (widgetShape - 1) << 2
					| cellId;

			// byte 1 is widget ID
			packets[iCurrentByte] = (byte) (widgetId & 0xFF);
			++iCurrentByte;
			// byte 2 is the inversed (1bit), pageNumber (2bits), (widgetShape (-1) (2bit) and
			// cellId(2bit))
			packets[iCurrentByte] = (byte) data;
			++iCurrentByte;
		} catch (Exception e) {
			Utils.showErrors("Error: >" + e.getMessage());
		}

		int bytesSent = 0;
		for (int nMessages = 0; nMessages <= 2; nMessages++) { // 3x: offset+0-2, number of messages
			int bytesToSend = 7; // 7*2byte payload + 6byte header
			if (numberOfWidgets - bytesSent <= 7) bytesToSend = numberOfWidgets - bytesSent;
			if (bytesToSend > 0) {
				byte message[] = new byte[bytesToSend * 2 + 4];
				message[0] = 0x01;
				message[1] = (byte) (bytesToSend * 2 + 6);
				message[2] = ProtocolConstants.SetWidgetList.msg;
				message[3] = (byte) (((int) Math.ceil(numberOfWidgets / 7.0) << 2) | nMessages);
				for (int iByte = 0; iByte < bytesToSend * 2; iByte++) {
					message[iByte + 4] = packets[bytesSent * 2 + iByte];
				}
				enqueue(message);
				bytesSent += bytesToSend;
			}
		}
		updateLcdDisplay(0, SettingsActivity.isShowSeparationLines(), 0, false);
		updateWidget(widget);
	}

	public static void updateWidgets(String[][] widgets) {
		for (String[] widget : widgets) {
			updateWidget(widget);
		}
	}

	/**
	 * Uses the unmapped cell from the entry. A non-numeric page or cell throws
	 * NumberFormatException to the caller.
	 */
	public static void updateWidget(String[] widget) {
		int page = Integer.parseInt(widget[0]);
		int cellId = Integer.parseInt(widget[1]);
		WidgetDisplay.updateWidgetDisplay(page, cellId);
	}

	public static void sendWidgetBitmap(int pageId, int cellId, int[] pixels) {
		// These array lookups run before the null check, so bad indices throw even when pixels is
		// null.
		final int widgetId = WatchPageAdapter.widgetIds[pageId][cellId];
		final int shape = WatchPageAdapter.widgetShape[pageId][cellId];
		LogUtils.LOGV(TAG, "sendWidgetBitmap(id: " + widgetId + " shape: " + shape + ")");

		if (pixels == null) return;
		int pixelRows = 0;
		switch (shape) {
			case 1:
				pixelRows = 48;
				break;
			case 2:
			case 3:
				pixelRows = 96;
				break;
			case 4:
				pixelRows = 192;
				break;
			default:
				pixelRows = 48;
		}
		// Rows here are 6 bytes (48 pixels), so pixels needs at least pixelRows × 48 entries.
		// Shape 2 sends 48 messages, the last reading data bytes 564–575.
		byte[] data = getCompactPixels(pixels);

		for (int y = 0; y < pixelRows; y += 2) {
			// The layout is: header bytes 0–3, widget id in byte 4, start row in byte 5, then 12
			// bytes covering two rows.
			byte message[] = new byte[18];
			message[0] = 0x01;
			message[1] = 20;
			message[2] = 64;
			message[3] = (byte) 0x80;
			message[4] = (byte) widgetId;
			message[5] = (byte) (y & 0xFF);

			System.arraycopy(data, y * 6, message, 6, 12);
			enqueue(message);
		}

		updateLcdDisplay(0, SettingsActivity.isShowSeparationLines(), 0, false);
	}

	public static byte[] getCompactPixels(int[] pixels) {
		// Integer division drops any trailing pixels past a multiple of 8; 13 pixels give one
		// byte.
		byte[] r = new byte[pixels.length / 8];
		for (int d = 0; d < r.length; d++) { // for every byte of the array
			byte b = 0;
			for (int i = 0; i < 8; i++) {
				// Shifting 0 is a no-op, so light pixels leave their bit clear. This packs the
				// same way as sendLcdArray.
				if (PacketBuilder.isLight(pixels[d * 8 + i])) b |= (0 << i);
				else b |= (1 << i);
			}

			r[d] = b;
		}

		return r;
	}

	public static boolean sendSpecifiedData(byte bufferType, int[] pixels, int overallLineNumStart,
			int lineNum) {
		LogUtils.LOGV(TAG, "sendSpecifiedData: " + pixels);
		byte[] src = getCompactPixels(pixels);
		int bytesSent = 0;

		// Rows are read from the start of pixels but numbered from overallLineNumStart. With a
		// start of 10 and lineNum 4, rows 10/11 take src bytes 0–23 and rows 12/13 take bytes
		// 24–47. An odd lineNum reads one row past it. These messages do not update LCDDiffBuffer.
		int nowLineNumber = overallLineNumStart;
		for (int i = 0; i < lineNum; i += 2) {
			byte message[] = new byte[30];
			message[0] = 0x01;
			message[1] = 32;
			message[2] = 64;
			message[3] = bufferType;
			message[4] = (byte) (nowLineNumber);

			// copy one line (12 bytes) into message
			System.arraycopy(src, i * 12, message, 5, 12);

			message[17] = (byte) (nowLineNumber + 1);
			System.arraycopy(src, (i + 1) * 12, message, 18, 12);

			enqueue(message);
			bytesSent += 2;
			nowLineNumber += 2;
		}

		LogUtils.LOGD(TAG, "Sent " + bytesSent + "/" + lineNum);
		// The counter advances in rows, so this is false only when lineNum is 0 or less.
		return bytesSent <= 0 ? false : true;
	}

	public static void getVersionInfoRequest() {
		LogUtils.LOGV(TAG, "Get version info");
		enqueue(new byte[]{0x01, 0x06, 0x03, 0x00});
	}

	public static void setWWZDoneTime(Date date) {
		// A null date throws here, before anything is queued. Otherwise the layout is the same as
		// sendRTC, with type 0xCE and the given time.
		LogUtils.LOGV(TAG, "sendWWZDoneTime(" + date.toString() + ")");

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		int year = calendar.get(Calendar.YEAR);
		byte message[] = new byte[] { 0x01, 0x0e,
				(byte) 0xCE,
				0x00,
				// year
				(byte) ((year & 0xFF00) / 0x100), (byte) (year & 0xFF),
				// month
				(byte) (calendar.get(Calendar.MONTH) + 1),
				// day
				(byte) (calendar.get(Calendar.DAY_OF_MONTH)),
				// day of week
				(byte) (calendar.get(Calendar.DAY_OF_WEEK) - 1),
				// hour
				(byte) (calendar.get(Calendar.HOUR_OF_DAY)),
				// minute
				(byte) (calendar.get(Calendar.MINUTE)),
				// second
				(byte) (calendar.get(Calendar.SECOND)) };

		enqueue(message);
	}

	/**
	 * The only synchronized method in the class; the other senders reach the queue without holding
	 * the class lock.
	 */
	public static synchronized void sendEnableHeartbeat() {
		LogUtils.LOGV(TAG, "sendEnableHeartbeat()");
		byte message[] = new byte[]{ 0x01, 0x09, (byte) 0xB0, 0x00, 0x3c, 0x00, (byte) 0xFF };

		enqueue(message);
	}

}
