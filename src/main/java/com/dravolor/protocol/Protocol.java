/*
 * Groups integer codes of the watch protocol into nested constant interfaces, whose fields are
 * implicitly public, static and final. MessageType repeats many codes of Packet.Type, for example
 * SET_RTC 0x26 and CONTROL_FULL_SCREEN 0x42, and adds others such as the light sensor and
 * accelerometer codes.
 */
package com.dravolor.protocol;

public interface Protocol {
	public interface DisplayMode {
		final int IDLE = 0;
		final int APPLICATION = 1;
		final int NOTIFICATION = 2;
		final int MUSIC = 3;
	}

	public interface ButtonEvent {
		final int CODE_0X1 = 0x01;
		final int CODE_0X2 = 0x02;
		final int CODE_0X3 = 0x03;
		final int CODE_0X4 = 0x04;
		final int CODE_0X5 = 0x05;
	}

	public interface ButtonPressType {
		final int IMMEDIATE = 0x00;
		final int PRESS_AND_RELEASE = 0x01;
		final int HOLD_AND_RELEASE = 0x02;
	}

	/**
	 * Index values skip 0x04: BUTTON_D is 0x03 and BUTTON_E is 0x05.
	 */
	public interface ButtonIndex {
		final int BUTTON_A = 0x00;
		final int BUTTON_B = 0x01;
		final int BUTTON_C = 0x02;
		final int BUTTON_D = 0x03;
		final int BUTTON_E = 0x05;
		final int BUTTON_F = 0x06;
	}

	public interface DrawingBufferType {
		final int LCD_BUFFER = 0x00;
		final int WIDGET_BUFFER = 0x01;
		final int SRAM_BUFFER = 0x02;
	}

	/**
	 * Codes above 0x7f, such as 0xe0 and 0xa1, do not fit a signed byte and turn negative when
	 * cast to byte the way Packet.Type stores its codes.
	 */
	public interface MessageType {
		final int GET_DEVICE_TYPE_REQUEST = 0x01;
		final int GET_DEVICE_TYPE_RESPONSE = 0x02;
		final int GET_VERSION_INFO_REQUEST = 0x03;
		final int GET_VERSION_INFO_RESPONSE = 0x04;
		final int LOAD_TEMPLATE = 0x44;
		final int GET_LIGHT_SENSOR_VALUE_REQUEST = 0x58;
		final int GET_LIGHT_SENSOR_VALUE_RESPONSE = 0x59;
		final int ACCELEROMETER_DATA_RESPONSE = 0xe0;
		final int SETUP_ACCELEROMETER_REQUEST = 0xe1;
		final int SET_BATTERY_WARNING_LEVEL = 0x53;
		final int LOW_BATTERY_WARNING_MESSAGE = 0x54;
		final int LOW_BATTERY_BLUETOOTH_OFF_MESSAGE = 0x55;
		final int BUTTON_ENABLE = 0x46;
		final int BUTTON_DISABLE = 0x47;
		final int BUTTON_EVENT_MESSAGE = 0x34;
		final int WRITE_LCD_BUFFER = 0x40;
		final int UPDATE_LCD_DISPLAY = 0x43;
		final int SET_RTC = 0x26;
		final int GET_BATTERY_STATUS_REQUEST = 0x56;
		final int GET_BATTERY_STATUS_RESPONSE = 0x57;
		final int SET_WIDGET_LIST = 0xa1;
		final int CONTROL_FULL_SCREEN = 0x42;
		final int SET_VIBRATE_MODE = 0x23;
		final int MUSIC_PLAYING_STATE = 0x18;
		final int DRAW_CHARACTERS_MEESAGE = 0x19;
		final int WATCH_PROPERTY_OPERATION_REQUEST = 0x30;
		final int WATCH_PROPERTY_OPERATION_RESPONSE = 0x31;
		final int STATUS_CHANGE_EVENT = 0x33;
	}
}
