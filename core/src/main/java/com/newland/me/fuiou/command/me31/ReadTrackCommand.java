/*
 * Asks the ME31 to read a card with the given models, padding, keys and per-track reference tags,
 * and decodes what it read. The constructor gathers the four reference arrays into trackRefs so
 * encode can emit them in one loop. Every null field is left out of the request. ReadTrackResponse
 * parses the answer tags directly in its constructor.
 */
package com.newland.me.fuiou.command.me31;

import com.newland.me.command.pin.TlvFields;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtype.module.common.swiper.TrackSecurityPaddingType;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/**
 * ME31 track read (0x0902): request 01=readModels(ordinal bytes) 02=random 03=paddingType 04=trackKey
 * 05=encryptKeyIndex 06=disp 07=encryptType(ASCII) 08..0B=track 1..4 reference tags; answer 01=resultType(ordinal)
 * 02=readModels(ordinal bytes) 03=firstTrack 04=secondTrack 05=thirdTrack 06=extInfo.
 */
public class ReadTrackCommand extends DeviceCommand<ReadTrackCommand.ReadTrackResponse> {
	public static final int CODE = 0x0902;
	private final SwiperReadModel[] models;
	private final byte[] random;
	private final TrackSecurityPaddingType paddingType;
	private final WorkingKey trackKey;
	private final byte[] encryptKeyIndex;
	private final String disp;
	private final String encryptType;
	/**
	 * Always four entries, track 1 to 4 in order, and any of them may be null.
	 */
	private final byte[][] trackRefs;

	public ReadTrackCommand(SwiperReadModel[] models, byte[] random, TrackSecurityPaddingType paddingType, WorkingKey trackKey,
			byte[] encryptKeyIndex, String disp, String encryptType, byte[] track1Ref, byte[] track2Ref, byte[] track3Ref,
			byte[] track4Ref) {
		super(CODE);
		this.models = models;
		this.random = random;
		this.paddingType = paddingType;
		this.trackKey = trackKey;
		this.encryptKeyIndex = encryptKeyIndex;
		this.disp = disp;
		this.encryptType = encryptType;
		this.trackRefs = new byte[][]{track1Ref, track2Ref, track3Ref, track4Ref};
	}

	@Override
	public byte[] encode() {
		TLVPackage p = ISOUtils.newTlvPackage();
		TlvFields.putEnums(p, 0x01, models);
		TlvFields.put(p, 0x02, random);
		TlvFields.putEnum(p, 0x03, paddingType);
		TlvFields.putKey(p, 0x04, trackKey);
		TlvFields.put(p, 0x05, encryptKeyIndex);
		TlvFields.putString(p, 0x06, disp);
		TlvFields.putString(p, 0x07, encryptType);
		// The tag is 0x08 plus the position, so track3Ref goes under 0x0A. A null reference leaves
		// its own tag out without shifting the others.
		for (int i = 0; i < trackRefs.length; i++) {
			TlvFields.put(p, 0x08 + i, trackRefs[i]);
		}
		return p.pack();
	}

	@Override
	public ReadTrackResponse decode(byte[] data) {
		return new ReadTrackResponse(TlvFields.unpack(data));
	}

	public static class ReadTrackResponse extends CommandResponse {
		private final SwipResultType resultType;
		private final SwiperReadModel[] readModels;
		private final byte[] firstTrack;
		private final byte[] secondTrack;
		private final byte[] thirdTrack;
		private final byte[] extInfo;

		ReadTrackResponse(TLVPackage p) {
			// Tag 01 must be present and hold an ordinal inside SwipResultType. getInt returns -1
			// when the tag is missing, and values()[-1] throws ArrayIndexOutOfBoundsException.
			resultType = SwipResultType.values()[TlvFields.getInt(p, 0x01)];
			byte[] m = p.getValue(0x02);
			// An absent tag 02 gives an empty array rather than null. Each byte is read unsigned,
			// so 0x01 maps to the second SwiperReadModel constant.
			readModels = new SwiperReadModel[m == null ? 0 : m.length];
			for (int i = 0; i < readModels.length; i++) {
				readModels[i] = SwiperReadModel.values()[m[i] & 0xFF];
			}
			// The track and extra-info arrays are kept exactly as getValue returns them, with no
			// decoding.
			firstTrack = p.getValue(0x03);
			secondTrack = p.getValue(0x04);
			thirdTrack = p.getValue(0x05);
			extInfo = p.getValue(0x06);
		}

		public SwipResultType getResultType() {
			return resultType;
		}

		public SwiperReadModel[] getReadModels() {
			return readModels;
		}

		public byte[] getFirstTrack() {
			return firstTrack;
		}

		public byte[] getSecondTrack() {
			return secondTrack;
		}

		public byte[] getThirdTrack() {
			return thirdTrack;
		}

		public byte[] getExtInfo() {
			return extInfo;
		}
	}
}
