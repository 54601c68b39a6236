/*
 * Builds the device request that manages CA public keys and reads back any keys the device
 * returns. Callers choose an operation through one of the static factories, and each factory fills
 * only the fields that operation needs. encode writes field 01 and then each non-null field as a
 * TLV entry, so the nulls a factory passes decide which entries appear. The response unpacks field
 * 01 into a list of CAPublicKey, and an absent field gives an empty list instead of null.
 */
package com.newland.me.command.emv;

import com.newland.mtype.module.common.emv.CAPublicKey;
import com.newland.mtype.module.common.emv.EmvAlgorithmType;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * CA public keys (0x0A02): request 01=operation(1: 1 clear all, 2 add, 3 delete, 4 fetch one,
 * 5 fetch all) 02=algorithmType(1) 03=rid 04=index(1) 05=key (EMV TLV of CAPublicKey); answer
 * 01=keys, each a 2-byte length and its EMV TLV (fetch only).
 */
public class CaPublicKeyCommand extends DeviceCommand<CaPublicKeyCommand.CaPublicKeyResponse> {
	public static final int CODE = 0x0A02;
	private static final int OP_CLEAR_ALL = 1;
	private static final int OP_ADD = 2;
	private static final int OP_DELETE = 3;
	private static final int OP_FETCH = 4;
	private static final int OP_FETCH_ALL = 5;

	private final int operation;
	private final EmvAlgorithmType algorithmType;
	private final byte[] rid;
	private final Integer index;
	private final byte[] key;

	/**
	 * Private, so every command is built through a factory that pairs the operation code with its
	 * fields. index is boxed so that null can mean the field is not sent.
	 */
	private CaPublicKeyCommand(int operation, EmvAlgorithmType algorithmType, byte[] rid, Integer index, byte[] key) {
		super(CODE);
		this.operation = operation;
		this.algorithmType = algorithmType;
		this.rid = rid;
		this.index = index;
		this.key = key;
	}

	public static CaPublicKeyCommand clearAll(EmvAlgorithmType algorithmType, byte[] rid) {
		return new CaPublicKeyCommand(OP_CLEAR_ALL, algorithmType, rid, null, null);
	}

	public static CaPublicKeyCommand add(EmvAlgorithmType algorithmType, byte[] rid, CAPublicKey key) {
		// The key is packed to its EMV TLV once, here, and encode sends those bytes.
		return new CaPublicKeyCommand(OP_ADD, algorithmType, rid, null, ISOUtils.newEmvPackager().pack(key));
	}

	/** Adds a key given as its EMV TLV. */
	public static CaPublicKeyCommand addRaw(EmvAlgorithmType algorithmType, byte[] key) {
		// Unlike add, this sends no RID field, so the given bytes are all the device receives
		// about the key.
		return new CaPublicKeyCommand(OP_ADD, algorithmType, null, null, key);
	}

	public static CaPublicKeyCommand delete(EmvAlgorithmType algorithmType, byte[] rid, int index) {
		return new CaPublicKeyCommand(OP_DELETE, algorithmType, rid, index, null);
	}

	public static CaPublicKeyCommand fetch(byte[] rid, int index) {
		return new CaPublicKeyCommand(OP_FETCH, null, rid, index, null);
	}

	public static CaPublicKeyCommand fetchAll() {
		return new CaPublicKeyCommand(OP_FETCH_ALL, null, null, null, null);
	}

	@Override
	public byte[] encode() {
		TLVPackage p = ISOUtils.newTlvPackage();
		p.append(0x01, new byte[]{(byte) operation});
		if (algorithmType != null) {
			// The byte is the enum's declaration position, so reordering EmvAlgorithmType changes
			// what the device receives.
			p.append(0x02, new byte[]{(byte) algorithmType.ordinal()});
		}
		if (rid != null) {
			p.append(0x03, rid);
		}
		if (index != null) {
			// Only the low 8 bits are sent, so an index of 0x105 goes out as 0x05.
			p.append(0x04, new byte[]{(byte) index.intValue()});
		}
		if (key != null) {
			p.append(0x05, key);
		}
		return p.pack();
	}

	@Override
	public CaPublicKeyResponse decode(byte[] data) {
		return new CaPublicKeyResponse(data);
	}

	public static class CaPublicKeyResponse extends CommandResponse {
		private final List<CAPublicKey> keys;

		CaPublicKeyResponse(byte[] data) {
			TLVPackage p = ISOUtils.newTlvPackage();
			p.unpack(data);
			byte[] v = p.getValue(0x01);
			// The last argument is the 2-byte length that starts each entry in field 01. An absent
			// field gives an empty list, so neither getter sees null.
			keys = v == null ? new ArrayList<CAPublicKey>() : ISOUtils.newEmvPackager().unpackList(v, CAPublicKey.class, 2);
		}

		/** The fetched key; null when the device holds none for the RID and index. */
		public CAPublicKey getPublicKey() {
			// For a fetch-all answer this returns only the first key.
			return keys.isEmpty() ? null : keys.get(0);
		}

		public List<CAPublicKey> getPublicKeys() {
			return keys;
		}
	}
}
