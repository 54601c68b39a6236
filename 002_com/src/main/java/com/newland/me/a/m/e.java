package com.newland.me.a.m;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.DeviceCommand;

/** Get device info over audio (0x0C05): request 01=data; answer as get device info (0x0C04). */
public class e extends DeviceCommand<e.a> {
	public static final int CODE = 0x0C05;
	private final byte[] data;

	public e(byte[] data) {
		super(CODE);
		this.data = data;
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		if (data != null) {
			tlv.append(0x01, data);
		}
		return tlv.pack();
	}

	@Override
	public a decode(byte[] data) {
		return new a(data);
	}

	public static class a extends d.a {
		public a(byte[] data) {
			super(data);
		}
	}
}
