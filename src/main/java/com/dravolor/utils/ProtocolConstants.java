package com.dravolor.utils;

/**
 * Message type codes of the watch protocol used by the older ProtocolHelper.
 */
public enum ProtocolConstants {
    SetVibrateMode(0x23),
    SetRealTimeClock(0x26),
    NvalOperationMsg(0x30),
    WriteBuffer(0x40),
    ConfigureIdleBufferSize(0x42),
    SetWidgetList(0xa1);

    public final byte msg;

    ProtocolConstants(int msg) {
        this.msg = (byte) msg;
    }
}
