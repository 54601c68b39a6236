/*
 * Encodes an indicator light request in which the blink period, colour and duration go out as TLV
 * fields; the device's answer is not read.
 */
package com.newland.me.command.indicator;

import com.newland.mtype.module.common.lcd.Color;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/**
 * Indicator light (0x0301): request 01=blink period in ms, 02=colour, 03=how long to light in ms
 * (ints 4 bytes); answer none.
 */
public class IndicatorLightCommand extends DeviceCommand<CommandResponse> {
	public static final int CODE = 0x0301;
	private final int period;
	private final Color color;
	private final int timeToLastMillis;

	public IndicatorLightCommand(int period, Color color, int timeToLastMillis) {
		super(CODE);
		this.period = period;
		this.color = color;
		this.timeToLastMillis = timeToLastMillis;
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		// Period and duration are always sent as four-byte integers, even when zero; only the
		// colour is optional.
		tlv.append(0x01, ISOUtils.intToBytes(period, true));
		if (color != null) {
			// The colour is its enum ordinal in one byte, so the order of Color's constants is
			// part of the wire format.
			tlv.append(0x02, new byte[]{(byte) color.ordinal()});
		}
		tlv.append(0x03, ISOUtils.intToBytes(timeToLastMillis, true));
		return tlv.pack();
	}

	@Override
	public CommandResponse decode(byte[] data) {
		return new CommandResponse();
	}
}
