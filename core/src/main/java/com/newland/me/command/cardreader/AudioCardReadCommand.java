/*
 * Asks the device to read and rewrite a magnetic card, then builds a SwipResult from the answer.
 * encode always sends the read command and rewrite count, and adds the optional fields only when
 * set. Module types are packed by OpenCardReaderCommand's shared helper. decode looks at the
 * result type first. Only a SUCCESS answer is searched for track, account and key data; otherwise
 * the result carries the type alone.
 */
package com.newland.me.command.cardreader;

import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

import java.nio.charset.StandardCharsets;

/**
 * Read and rewrite a magnetic card (0x0706): request 01=module types (one byte each), 02=read
 * command (4 bytes), 03=timeout setting (ASCII), 04=rewrite count, 05=prompt text, 06=working key
 * index (4 bytes), 07=working key (when given), 08=key index bytes, 09..0B=track 1..3 data;
 * answer 01=result (SwipResultType), 02=tracks read (SwiperReadModel, one byte each), 03..05=track
 * 1..3 data, 06=extra info, 07=track 2 and 3 data, 08=account number, 09=expiry date, 0A=service
 * code (ASCII), 0B=KSN.
 */
public class AudioCardReadCommand extends DeviceCommand<AudioCardReadCommand.Response> {
	public static final int CODE = 0x0706;
	private final ModuleType[] moduleTypes;
	private final int readCommand;
	private final String timeoutSetting;
	private final byte rewriteCount;
	private final String title;
	private final WorkingKey workingKey;
	private final byte[] keyIndex;
	/**
	 * Holds tracks 1 to 3 in order; the index i maps to request tag 0x09 + i.
	 */
	private final byte[][] tracks;

	public AudioCardReadCommand(ModuleType[] moduleTypes, int readCommand, String timeoutSetting, byte rewriteCount,
			String title, WorkingKey workingKey, byte[] keyIndex, byte[] track1, byte[] track2, byte[] track3) {
		super(CODE);
		this.moduleTypes = moduleTypes;
		this.readCommand = readCommand;
		this.timeoutSetting = timeoutSetting;
		this.rewriteCount = rewriteCount;
		this.title = title;
		this.workingKey = workingKey;
		this.keyIndex = keyIndex;
		this.tracks = new byte[][]{track1, track2, track3};
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		if (moduleTypes != null) {
			tlv.append(0x01, OpenCardReaderCommand.packTypes(moduleTypes));
		}
		// Always sent as 4 bytes, even when zero, unlike the optional fields around it.
		tlv.append(0x02, ISOUtils.intToBytes(readCommand, true));
		if (timeoutSetting != null) {
			tlv.append(0x03, timeoutSetting.getBytes(StandardCharsets.US_ASCII));
		}
		// The rewrite count is a single byte and is always included.
		tlv.append(0x04, new byte[]{rewriteCount});
		if (title != null) {
			tlv.append(0x05, title.getBytes(StandardCharsets.UTF_8));
		}
		if (workingKey != null) {
			// The working key index goes out whenever a working key is given. The raw key bytes
			// under 0x07 follow only when isUsingOutWK is true.
			tlv.append(0x06, ISOUtils.intToBytes(workingKey.getIndex(), true));
			if (workingKey.isUsingOutWK()) {
				tlv.append(0x07, workingKey.getWk());
			}
		}
		if (keyIndex != null) {
			tlv.append(0x08, keyIndex);
		}
		// Null tracks are skipped without shifting the others. With only track 3 set, only tag
		// 0x0B is sent.
		for (int i = 0; i < tracks.length; i++) {
			if (tracks[i] != null) {
				tlv.append(0x09 + i, tracks[i]);
			}
		}
		return tlv.pack();
	}

	@Override
	public Response decode(byte[] data) {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		tlv.unpack(data);
		// The first byte of tag 0x01 is masked to 0..255 and used as the SwipResultType index. A
		// missing tag or an out-of-range value makes decode throw.
		SwipResultType type = SwipResultType.values()[tlv.getValue(0x01)[0] & 0xFF];
		if (type != SwipResultType.SUCCESS) {
			// On any non-success result, the other answer tags are ignored even when present.
			return new Response(new SwipResult(type));
		}
		byte[] models = tlv.getValue(0x02);
		// A missing tag 0x02 gives an empty read-model array instead of null.
		SwiperReadModel[] readModels = new SwiperReadModel[models == null ? 0 : models.length];
		for (int i = 0; i < readModels.length; i++) {
			readModels[i] = SwiperReadModel.values()[models[i] & 0xFF];
		}
		byte[] acct = tlv.getValue(0x08);
		// Answer tags 0x03 to 0x07 and 0x0B pass through as raw bytes. Only the account, expiry
		// and service code are turned into ASCII strings, and each stays null when its tag is
		// absent.
		return new Response(new SwipResult(readModels, tlv.getValue(0x03), tlv.getValue(0x04), tlv.getValue(0x05),
				tlv.getValue(0x06), tlv.getValue(0x07),
				acct == null ? null : new SwipResult.Account(new String(acct, StandardCharsets.US_ASCII)),
				text(tlv.getValue(0x09)), text(tlv.getValue(0x0A)), tlv.getValue(0x0B)));
	}

	/**
	 * Keeps null for a missing tag, so the SwipResult can tell an absent field from an empty one.
	 */
	private static String text(byte[] v) {
		return v == null ? null : new String(v, StandardCharsets.US_ASCII);
	}

	public static class Response extends CommandResponse {
		private final SwipResult result;

		public Response(SwipResult result) {
			this.result = result;
		}

		public SwipResult getResult() {
			return result;
		}
	}
}
