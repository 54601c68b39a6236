/*
 * Packs the MAC algorithm, management type, working key, data and optional random value into tags
 * 01 to 05 through the TlvFields helpers. The raw answer goes to MacResponse, which unpacks the
 * MAC, KSN and extra data itself. The shorter constructors fill the missing arguments with null
 * and all chain to the five-argument one.
 */
package com.newland.me.command.pin;

import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/** Calc MAC (0x0805): request 01=macAlgorithm 02=pinManageType 03=workingKey 04=data 05=random(BCD); answer 01=mac 02=ksn 03=extraData. */
public class CalcMacCommand extends DeviceCommand<CalcMacCommand.MacResponse> {
	public static final int CODE = 0x0805;
	private final MacAlgorithm macAlgorithm;
	private final PinManageType pinManageType;
	private final WorkingKey workingKey;
	private final byte[] data;
	private final byte[] random;

	public CalcMacCommand(MacAlgorithm macAlgorithm, WorkingKey workingKey, byte[] data) {
		// Passes null for both the management type and the random value.
		this(macAlgorithm, null, workingKey, data, null);
	}

	public CalcMacCommand(MacAlgorithm macAlgorithm, PinManageType pinManageType, WorkingKey workingKey, byte[] data) {
		// Only the random value is null here.
		this(macAlgorithm, pinManageType, workingKey, data, null);
	}

	public CalcMacCommand(MacAlgorithm macAlgorithm, PinManageType pinManageType, WorkingKey workingKey, byte[] data, byte[] random) {
		super(CODE);
		this.macAlgorithm = macAlgorithm;
		this.pinManageType = pinManageType;
		this.workingKey = workingKey;
		this.data = data;
		this.random = random;
	}

	@Override
	public byte[] encode() {
		TLVPackage p = ISOUtils.newTlvPackage();
		TlvFields.putEnum(p, 0x01, macAlgorithm);
		TlvFields.putEnum(p, 0x02, pinManageType);
		TlvFields.putKey(p, 0x03, workingKey);
		TlvFields.put(p, 0x04, data);
		// The tags go in ascending order, 01 through 05, every time encode runs.
		TlvFields.put(p, 0x05, random);
		return p.pack();
	}

	@Override
	public MacResponse decode(byte[] data) {
		// Unpacking happens in the MacResponse constructor, so other commands can build the same
		// answer from raw bytes.
		return new MacResponse(data);
	}

	/** A MAC answer; also the answer of the ME31 MAC command. */
	public static class MacResponse extends CommandResponse {
		private final byte[] mac;
		private final byte[] ksn;
		private final byte[] extraData;

		/** Reads answer data 01=mac 02=ksn 03=extraData. */
		public MacResponse(byte[] data) {
			// Each field holds what getValue returned for its tag; nothing is copied or checked
			// for length.
			TLVPackage p = TlvFields.unpack(data);
			mac = p.getValue(0x01);
			ksn = p.getValue(0x02);
			extraData = p.getValue(0x03);
		}

		public byte[] getMac() {
			return mac;
		}

		public byte[] getKsn() {
			return ksn;
		}

		public byte[] getExtraData() {
			return extraData;
		}
	}
}
