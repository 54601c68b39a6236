/*
 * Reads track data from the swiper and maps the answer onto ReadSwiperResult. encodeModels, ascii
 * and number are package-visible so ReadEncryptResultCommand can share them. The protected
 * constructor lets ReadTrackWithFactorCommand reuse the same encoding and decoding under its own
 * command code.
 */
package com.newland.me.command.swiper;

import com.newland.mtype.module.common.swiper.ReadSwiperResult;
import com.newland.mtype.module.common.swiper.SwipRespCode;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

import java.nio.charset.StandardCharsets;

/**
 * Read track (0x0D01): request 01=models (one ordinal byte each), 02=account mask; answer
 * 01=result code, 02=PAN (ASCII), 03=track 1 length, 04=track 2 length, 05=track 3 length (one
 * byte each), 06=service code (ASCII), 07=expiry date YYMM (ASCII), 08=KSN, 09=random,
 * 0A=encrypted track 1, 0B=encrypted track 2 and 3.
 */
public class ReadTrackCommand extends DeviceCommand<ReadTrackCommand.Response> {
	public static final int CODE = 0x0D01;

	public static class Response extends CommandResponse {
		private final ReadSwiperResult result;

		public Response(ReadSwiperResult result) {
			this.result = result;
		}

		public ReadSwiperResult getResult() {
			return result;
		}
	}

	private final SwiperReadModel[] models;
	private final byte[] acctMask;

	public ReadTrackCommand(SwiperReadModel[] models, byte[] acctMask) {
		this(CODE, models, acctMask);
	}

	/**
	 * Takes the command code, so subclasses send the same request layout under a different code.
	 */
	protected ReadTrackCommand(int code, SwiperReadModel[] models, byte[] acctMask) {
		super(code);
		this.models = models;
		this.acctMask = acctMask;
	}

	static byte[] encodeModels(SwiperReadModel[] models) {
		// Writes one byte per model ordinal, in the caller's order. Both the array and its
		// elements must be non-null.
		byte[] b = new byte[models.length];
		for (int i = 0; i < models.length; i++) {
			b[i] = (byte) models[i].ordinal();
		}
		return b;
	}

	static String ascii(TLVPackage pack, int tag) {
		byte[] v = pack.getValue(tag);
		return v == null ? null : new String(v, StandardCharsets.US_ASCII);
	}

	static int number(TLVPackage pack, int tag) {
		byte[] v = pack.getValue(tag);
		// The value is read across its full length, so 0x01 0x02 gives 258. A missing tag gives 0,
		// unlike TlvFields.getInt, which returns -1.
		return v == null ? 0 : ISOUtils.bytesToInt(v, 0, v.length, true);
	}

	@Override
	public byte[] encode() {
		TLVPackage pack = ISOUtils.newTlvPackage();
		if (models != null) {
			pack.append(0x01, encodeModels(models));
		}
		if (acctMask != null) {
			pack.append(0x02, acctMask);
		}
		return pack.pack();
	}

	@Override
	public Response decode(byte[] data) {
		TLVPackage pack = ISOUtils.newTlvPackage();
		pack.unpack(data);
		// A missing result code becomes 0, the first SwipRespCode constant. The three track
		// lengths likewise default to 0, and ASCII fields to null.
		SwipRespCode code = SwipRespCode.values()[number(pack, 0x01)];
		return new Response(new ReadSwiperResult(code, ascii(pack, 0x02), number(pack, 0x03), number(pack, 0x04),
				number(pack, 0x05), ascii(pack, 0x06), ascii(pack, 0x07), pack.getValue(0x08), pack.getValue(0x09),
				pack.getValue(0x0A), pack.getValue(0x0B)));
	}
}
