/*
 * Requests encrypted track data from the swiper and converts the answer into a SwipResult. encode
 * sends the key index always and the other fields only when non-null, reusing ReadTrackCommand's
 * helpers for the model list. decode checks the result type first. It builds a full SwipResult
 * only on SUCCESS; any other type yields a SwipResult holding just that type.
 */
package com.newland.me.command.swiper;

import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtype.module.common.swiper.TrackSecurityPaddingType;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

import java.nio.charset.StandardCharsets;

/**
 * Read encrypted tracks (0x0D03): request 01=models (one ordinal byte each), 02=working key index
 * (one byte), 03=encrypt algorithm (ASCII), 04=random, 05=padding type (ordinal byte); answer
 * 01=result type (ordinal byte), 02=track 1, 03=track 2, 04=track 3, 05=account number (ASCII),
 * 06=expiry date YYMM (ASCII), 07=service code (ASCII), 08=KSN.
 */
public class ReadEncryptResultCommand extends DeviceCommand<ReadEncryptResultCommand.Response> {
	public static final int CODE = 0x0D03;

	public static class Response extends CommandResponse {
		private final SwipResult result;

		public Response(SwipResult result) {
			this.result = result;
		}

		public SwipResult getResult() {
			return result;
		}
	}

	private final SwiperReadModel[] models;
	private final int keyIndex;
	private final String encryptAlgorithm;
	private final byte[] random;
	private final TrackSecurityPaddingType paddingType;

	public ReadEncryptResultCommand(SwiperReadModel[] models, int keyIndex, String encryptAlgorithm, byte[] random,
			TrackSecurityPaddingType paddingType) {
		super(CODE);
		this.models = models;
		this.keyIndex = keyIndex;
		this.encryptAlgorithm = encryptAlgorithm;
		this.random = random;
		this.paddingType = paddingType;
	}

	@Override
	public byte[] encode() {
		TLVPackage pack = ISOUtils.newTlvPackage();
		if (models != null) {
			pack.append(0x01, ReadTrackCommand.encodeModels(models));
		}
		// The key index is always sent, cut to one byte, so an index of 256 would go out as 0.
		pack.append(0x02, new byte[] { (byte) keyIndex });
		if (encryptAlgorithm != null) {
			pack.append(0x03, encryptAlgorithm.getBytes(StandardCharsets.US_ASCII));
		}
		if (random != null) {
			pack.append(0x04, random);
		}
		if (paddingType != null) {
			pack.append(0x05, new byte[] { (byte) paddingType.ordinal() });
		}
		return pack.pack();
	}

	@Override
	public Response decode(byte[] data) {
		TLVPackage pack = ISOUtils.newTlvPackage();
		pack.unpack(data);
		// number gives 0 when tag 01 is absent, so a missing type maps to SwipResultType's first
		// constant. A value beyond the enum's range makes the lookup throw.
		SwipResultType type = SwipResultType.values()[ReadTrackCommand.number(pack, 0x01)];
		if (type != SwipResultType.SUCCESS) {
			return new Response(new SwipResult(type));
		}
		String acctNo = ReadTrackCommand.ascii(pack, 0x05);
		// The read models come from this command's own request, not from the answer. The tracks
		// and KSN are the raw values of tags 02 to 04 and 08. The account, expiry and service code
		// are decoded as ASCII, and each is null when its tag is absent.
		return new Response(new SwipResult(models, pack.getValue(0x02), pack.getValue(0x03), pack.getValue(0x04), null,
				null, new SwipResult.Account(acctNo), ReadTrackCommand.ascii(pack, 0x06),
				ReadTrackCommand.ascii(pack, 0x07), pack.getValue(0x08)));
	}
}
