/*
 * Manages the device's AID table through one command code, with the operation chosen by a one-byte
 * field. The private constructor is reachable only through the factories, so each operation gets
 * just the fields it needs. Clear, add and delete send an algorithm type; fetch and fetch-all do
 * not. decode always builds an AidResponse, which holds an empty list when the answer has no tag
 * 0x01, as after clear, add or delete.
 */
package com.newland.me.command.emv;

import com.newland.mtype.module.common.emv.AIDConfig;
import com.newland.mtype.module.common.emv.EmvAlgorithmType;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * AID table (0x0A01): request 01=operation(1: 1 clear all, 2 add, 3 delete, 4 fetch one, 5 fetch all)
 * 02=algorithmType(1) 03=aid 04=AID config (EMV TLV); answer 01=AID configs, each a 2-byte length
 * and its EMV TLV (fetch only).
 */
public class AidCommand extends DeviceCommand<AidCommand.AidResponse> {
	public static final int CODE = 0x0A01;
	private static final int OP_CLEAR_ALL = 1;
	private static final int OP_ADD = 2;
	private static final int OP_DELETE = 3;
	private static final int OP_FETCH = 4;
	private static final int OP_FETCH_ALL = 5;

	/**
	 * Holds one of the OP_ constants, sent as a single byte.
	 */
	private final int operation;
	private final EmvAlgorithmType algorithmType;
	private final byte[] aid;
	private final byte[] config;

	private AidCommand(int operation, EmvAlgorithmType algorithmType, byte[] aid, byte[] config) {
		super(CODE);
		this.operation = operation;
		this.algorithmType = algorithmType;
		this.aid = aid;
		this.config = config;
	}

	public static AidCommand clearAll(EmvAlgorithmType algorithmType) {
		return new AidCommand(OP_CLEAR_ALL, algorithmType, null, null);
	}

	public static AidCommand add(EmvAlgorithmType algorithmType, AIDConfig aidConfig) {
		// The AIDConfig is packed into its EMV TLV form here, once, so encode only has to append
		// the bytes.
		return new AidCommand(OP_ADD, algorithmType, null, ISOUtils.newEmvPackager().pack(aidConfig));
	}

	/** Adds an AID config given as its EMV TLV. */
	public static AidCommand addRaw(EmvAlgorithmType algorithmType, byte[] config) {
		return new AidCommand(OP_ADD, algorithmType, null, config);
	}

	public static AidCommand delete(EmvAlgorithmType algorithmType, byte[] aid) {
		return new AidCommand(OP_DELETE, algorithmType, aid, null);
	}

	public static AidCommand fetch(byte[] aid) {
		// Fetch sends only the AID, so tags 0x02 and 0x04 are absent from the request.
		return new AidCommand(OP_FETCH, null, aid, null);
	}

	public static AidCommand fetchAll() {
		return new AidCommand(OP_FETCH_ALL, null, null, null);
	}

	@Override
	public byte[] encode() {
		TLVPackage p = ISOUtils.newTlvPackage();
		p.append(0x01, new byte[]{(byte) operation});
		if (algorithmType != null) {
			// The algorithm type travels as its ordinal byte, so the order of the EmvAlgorithmType
			// constants fixes the wire values.
			p.append(0x02, new byte[]{(byte) algorithmType.ordinal()});
		}
		if (aid != null) {
			p.append(0x03, aid);
		}
		if (config != null) {
			p.append(0x04, config);
		}
		return p.pack();
	}

	@Override
	public AidResponse decode(byte[] data) {
		return new AidResponse(data);
	}

	public static class AidResponse extends CommandResponse {
		private final List<AIDConfig> aids;

		/**
		 * Package-private, so only decode creates responses. Parsing happens once here instead of
		 * in each getter.
		 */
		AidResponse(byte[] data) {
			TLVPackage p = ISOUtils.newTlvPackage();
			p.unpack(data);
			byte[] v = p.getValue(0x01);
			// The 2 is the width of the length prefix before each config, as the class comment
			// describes. A missing tag gives an empty list, never null.
			aids = v == null ? new ArrayList<AIDConfig>() : ISOUtils.newEmvPackager().unpackList(v, AIDConfig.class, 2);
		}

		/** The fetched AID config; null when the device holds none for the AID. */
		public AIDConfig getAid() {
			// For fetch-all, this returns just the first of the configs; getAids has the full
			// list.
			return aids.isEmpty() ? null : aids.get(0);
		}

		public List<AIDConfig> getAids() {
			return aids;
		}
	}
}
