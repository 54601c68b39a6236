/*
 * Requests device information with an empty body and wraps the TLV answer in a DeviceInfo view.
 * The Response constructor unpacks the answer once. The Info view then looks its tag up on each
 * getter call, turning text tags into ASCII strings and flag tags into booleans, and returning raw
 * bytes for the rest. A tag absent from the answer gives null for strings and byte arrays and
 * false for flags.
 */
package com.newland.me.a.m;

import com.newland.mtype.DeviceInfo;
import com.newland.mtype.DeviceType;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

import java.nio.charset.StandardCharsets;

/**
 * Get device info (0x0C04): request none; answer 01=SN, 02=factory model, 03=firmware ver, 04=udid,
 * 05=app ver, 06=CSN, 07=KSN, 08=PID (DeviceType ordinal), 09=PID nums, 0A=VID, 0B=custom SN,
 * 0C=boot ver, 0D=PN, 0E..17=supports audio, bluetooth, USB, offline, mag card, IC card, quick pass,
 * print, LCD, NFC, 18..1B=main key, working key, DUKPT key, AES key loaded, 1C=production
 * configuration bytes (texts ASCII, flags 0/1).
 */
public class GetDeviceInfoCommand extends DeviceCommand<GetDeviceInfoCommand.Response> {
	public static final int CODE = 0x0C04;

	public GetDeviceInfoCommand() {
		super(CODE);
	}

	@Override
	public byte[] encode() {
		return new byte[0];
	}

	@Override
	public Response decode(byte[] data) {
		return new Response(data);
	}

	public static class Response extends CommandResponse {
		private final DeviceInfo info;

		public Response(byte[] data) {
			TLVPackage tlv = ISOUtils.newTlvPackage();
			tlv.unpack(data);
			// Any error from unpack surfaces when the Response is built, not when a getter is
			// called.
			info = new Info(tlv);
		}

		public DeviceInfo getDeviceInfo() {
			return info;
		}
	}

	/** Device info read from the answer's TLV list. */
	private static class Info implements DeviceInfo {
		/**
		 * Keeps the unpacked package rather than copying values out, so each getter reads its tag
		 * again.
		 */
		private final TLVPackage tlv;

		Info(TLVPackage tlv) {
			this.tlv = tlv;
		}

		private String text(int tag) {
			byte[] v = tlv.getValue(tag);
			// Returns null for an absent tag; bytes outside ASCII become the decoder's replacement
			// character.
			return v == null ? null : new String(v, StandardCharsets.US_ASCII);
		}

		private boolean flag(int tag) {
			byte[] v = tlv.getValue(tag);
			// Only the first byte counts: any nonzero value is true, so 0x02 reads as true, and an
			// empty value is false.
			return v != null && v.length > 0 && v[0] != 0;
		}

		public String getSN() { return text(0x01); }
		/**
		 * Tag 02 is read as a flag, not as text.
		 */
		public boolean isFactoryModel() { return flag(0x02); }
		public String getFirmwareVer() { return text(0x03); }
		public String getUdid() { return text(0x04); }
		public String getAppVer() { return text(0x05); }
		public String getCSN() { return text(0x06); }
		public String getKSN() { return text(0x07); }

		public DeviceType getPID() {
			byte[] v = tlv.getValue(0x08);
			DeviceType[] types = DeviceType.values();
			// An absent, empty or out-of-range PID falls back to DeviceType.UNKNOWN instead of
			// throwing. For example, 0xFF reads as 255, which is past the end of the enum unless
			// it has more than 255 constants.
			return v == null || v.length == 0 || (v[0] & 0xFF) >= types.length ? DeviceType.UNKNOWN : types[v[0] & 0xFF];
		}

		public byte[] getPIDNums() { return tlv.getValue(0x09); }
		public String getVID() { return text(0x0A); }
		public String getCustomSN() { return text(0x0B); }
		public String getBootVersion() { return text(0x0C); }
		public String getPN() { return text(0x0D); }
		public boolean isSupportAudio() { return flag(0x0E); }
		public boolean isSupportBlueTooth() { return flag(0x0F); }
		public boolean isSupportUSB() { return flag(0x10); }
		public boolean isSupportOffLine() { return flag(0x11); }
		public boolean isSupportMagCard() { return flag(0x12); }
		public boolean isSupportICCard() { return flag(0x13); }
		public boolean isSupportQuickPass() { return flag(0x14); }
		public boolean isSupportPrint() { return flag(0x15); }
		public boolean isSupportLCD() { return flag(0x16); }
		public boolean isSupportNFC() { return flag(0x17); }
		public boolean isMainkeyLoaded() { return flag(0x18); }
		public boolean isWorkingkeyLoaded() { return flag(0x19); }
		public boolean isDUKPTkeyLoaded() { return flag(0x1A); }
		public boolean isAESkeyLoaded() { return flag(0x1B); }
		public byte[] getProdAllocation() { return tlv.getValue(0x1C); }
	}
}
