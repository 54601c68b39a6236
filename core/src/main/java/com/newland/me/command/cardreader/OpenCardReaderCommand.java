/*
 * Opens the named card readers with a timeout and an optional account number, and returns which
 * readers actually opened. The package-private packTypes and unpackTypes helpers define how module
 * types travel: one ordinal byte each. The other card-reader commands in this package reuse them,
 * so every command sends module types the same way.
 */
package com.newland.me.command.cardreader;

import com.newland.mtype.ModuleType;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CancelableCommand;
import com.newland.mtypex.command.CommandResponse;

import java.nio.charset.StandardCharsets;

/**
 * Open card reader (0x0701): request 01=module types (one byte each), 02=timeout in seconds
 * (4 bytes), 03=account number (ASCII, when given); answer 01=module types of the readers that
 * opened.
 */
public class OpenCardReaderCommand extends CancelableCommand<OpenCardReaderCommand.OpenCardReaderResponse> {
	public static final int CODE = 0x0701;
	private final ModuleType[] moduleTypes;
	private final int timeoutSeconds;
	private final String accountNo;

	public OpenCardReaderCommand(ModuleType[] moduleTypes, int timeoutSeconds) {
		// Convenience form with no account number, so tag 0x03 is left out.
		this(moduleTypes, timeoutSeconds, null);
	}

	public OpenCardReaderCommand(ModuleType[] moduleTypes, int timeoutSeconds, String accountNo) {
		super(CODE);
		this.moduleTypes = moduleTypes;
		this.timeoutSeconds = timeoutSeconds;
		this.accountNo = accountNo;
	}

	/**
	 * One byte per type, in array order. The ModuleType ordinal is the wire value, so reordering
	 * that enum changes every command that uses this helper.
	 */
	static byte[] packTypes(ModuleType[] types) {
		byte[] v = new byte[types.length];
		for (int i = 0; i < types.length; i++) {
			v[i] = (byte) types[i].ordinal();
		}
		return v;
	}

	static ModuleType[] unpackTypes(byte[] v) {
		// Absence maps to an empty array, which callers can loop over without a null check.
		if (v == null) {
			return new ModuleType[0];
		}
		ModuleType[] types = new ModuleType[v.length];
		for (int i = 0; i < v.length; i++) {
			// Masking keeps bytes 0x80 to 0xFF as indexes 128 to 255 instead of negative numbers.
			// A value beyond the enum's size still throws.
			types[i] = ModuleType.values()[v[i] & 0xFF];
		}
		return types;
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		if (moduleTypes != null) {
			tlv.append(0x01, packTypes(moduleTypes));
		}
		// The timeout is always present; only the account number is optional.
		tlv.append(0x02, ISOUtils.intToBytes(timeoutSeconds, true));
		if (accountNo != null) {
			tlv.append(0x03, accountNo.getBytes(StandardCharsets.US_ASCII));
		}
		return tlv.pack();
	}

	@Override
	public OpenCardReaderResponse decode(byte[] data) {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		tlv.unpack(data);
		return new OpenCardReaderResponse(unpackTypes(tlv.getValue(0x01)));
	}

	public static class OpenCardReaderResponse extends CommandResponse {
		private final ModuleType[] moduleTypes;

		public OpenCardReaderResponse(ModuleType[] moduleTypes) {
			this.moduleTypes = moduleTypes;
		}

		public ModuleType[] getModuleTypes() {
			return moduleTypes;
		}
	}
}
