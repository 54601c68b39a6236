/*
 * Asks the ME31 for a MAC over caller-supplied data, using a chosen algorithm and working key.
 * encode leaves out any null field. It packs the working key as its index byte, plus the key
 * itself when the key is given from outside. decode hands the whole raw answer to
 * CalcMacCommand.MacResponse, which is where the answer's tags are read.
 */
package com.newland.me.fuiou.command.me31;

import com.newland.me.command.pin.CalcMacCommand;
import com.newland.me.command.pin.TlvFields;
import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.DeviceCommand;

/** ME31 MAC over tagged data (0x0903): request 01=macAlgorithm 02=workingKey 03=data 04=lengthInfo(TLV of tag→2-byte offset+2-byte length); answer 01=mac 02=ksn 03=extraData. */
public class Me31MacCommand extends DeviceCommand<CalcMacCommand.MacResponse> {
	public static final int CODE = 0x0903;
	private final MacAlgorithm macAlgorithm;
	private final WorkingKey workingKey;
	private final byte[] data;
	private final byte[] lengthInfo;

	public Me31MacCommand(MacAlgorithm macAlgorithm, WorkingKey workingKey, byte[] data, byte[] lengthInfo) {
		super(CODE);
		this.macAlgorithm = macAlgorithm;
		this.workingKey = workingKey;
		this.data = data;
		this.lengthInfo = lengthInfo;
	}

	@Override
	public byte[] encode() {
		TLVPackage p = ISOUtils.newTlvPackage();
		TlvFields.putEnum(p, 0x01, macAlgorithm);
		TlvFields.putKey(p, 0x02, workingKey);
		// data and lengthInfo pass through unchanged. The caller builds the lengthInfo TLV itself,
		// and nothing here checks it against data.
		TlvFields.put(p, 0x03, data);
		TlvFields.put(p, 0x04, lengthInfo);
		return p.pack();
	}

	@Override
	public CalcMacCommand.MacResponse decode(byte[] data) {
		return new CalcMacCommand.MacResponse(data);
	}
}
