/*
 * Drives the IC card slots of the attached device by wrapping each request in a command object and
 * running it through the inherited execute helpers, keeping no state between calls. Power-on
 * returns the card's answer-to-reset. APDU exchange goes through call, which waits three seconds
 * beyond the caller's timeout and, when the card answers with status byte 0x61, sends one GET
 * RESPONSE built by sendGetResponse.
 */
package com.newland.me.iccard;

import com.newland.me.command.iccard.CmdApdu;
import com.newland.me.command.iccard.CmdCheckSlotsState;
import com.newland.me.command.iccard.CmdPowerOff;
import com.newland.me.command.iccard.CmdPowerOn;
import com.newland.me.command.iccard.CmdSetICCardType;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.iccard.ICCardModule;
import com.newland.mtype.module.common.iccard.ICCardSlot;
import com.newland.mtype.module.common.iccard.ICCardSlotState;
import com.newland.mtype.module.common.iccard.ICCardType;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.BaseDevice;
import com.newland.mtypex.AbstractDeviceModule;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ICCardModule2 extends AbstractDeviceModule implements ICCardModule {
	public ICCardModule2(BaseDevice device) {
		super(device);
	}

	@Override
	public boolean isStandardModule() {
		return true;
	}

	@Override
	public ModuleType getStandardModuleType() {
		return ModuleType.COMMON_ICCARD;
	}

	@Override
	public String getExModuleType() {
		return null;
	}

	@Override
	public void setICCardType(ICCardSlot slotNo, ICCardType cardType) {
		this.execute(new CmdSetICCardType(slotNo, cardType));
	}

	@Override
	public Map<ICCardSlot, ICCardSlotState> checkSlotsState() {
		CmdCheckSlotsState cmdCheckSlotsState = new CmdCheckSlotsState();
		CmdCheckSlotsState.Result ret = this
				.execute(cmdCheckSlotsState);
		return ret.getSlotStates();
	}

	@Override
	public byte[] powerOn(ICCardSlot slotNo, ICCardType cardType) {
		CmdPowerOn cmdPowerOn = new CmdPowerOn(slotNo, cardType);
		CmdPowerOn.Result ret = this.execute(cmdPowerOn);
		return ret.getAtr();
	}

	@Override
	public void powerOff(ICCardSlot slotNo, ICCardType cardType) {
		this.execute(new CmdPowerOff(slotNo, cardType));
	}

	@Override
	public byte[] call(ICCardSlot slotNo, ICCardType cardType, byte[] dataIn, long timeout, TimeUnit timeUnit) {
		// Truncates to whole seconds, so 1500 ms becomes 1. This value only feeds the host wait
		// below and is not sent with the APDU.
		int deviceTimeout = (int)timeUnit.toSeconds(timeout);
		// The host waits the caller's time plus 3 s, e.g. 10 s gives 13 s, for both the APDU and
		// any GET RESPONSE that follows.
		int hostTimeout = deviceTimeout + 3;
		CmdApdu.Result ret = this.executeWithTimeout(new CmdApdu(slotNo, cardType, dataIn), hostTimeout,TimeUnit.SECONDS);
		if(null == ret)
			throw new NullPointerException("response is null!");
		byte[] responseData = ret.getData();
		if(null == responseData)
			throw new NullPointerException("response is null!");
		//SW1 为 0x61 时，用 GET RESPONSE 取回剩余数据
		byte[] status = new byte[2];
		// The last two bytes are the status word SW1 SW2; a reply shorter than two bytes makes
		// arraycopy throw IndexOutOfBoundsException.
		System.arraycopy(responseData, responseData.length - 2, status, 0, 2);
		if(status[0] == 0x61) {
			// SW2 becomes the length byte of the follow-up. Its reply, with its own status word,
			// replaces the first reply entirely, and only one such round is made.
			responseData = sendGetResponse(slotNo, cardType, hostTimeout, TimeUnit.SECONDS,new byte[]{status[1]});
		}
		
		return responseData;
	}
	
	/**
	 * Appends commandSize to the fixed header 00 C0 00 00, so SW2 0x1A yields 00 C0 00 00 1A, and
	 * returns the raw reply including its status bytes.
	 */
	public byte[] sendGetResponse(ICCardSlot slotNo, ICCardType cardType,long timeout, TimeUnit timeUnit,byte[] commandSize) {
		byte[] dataIn = ISOUtils.hex2byte("00C00000");
		byte[] realDataIn = new byte[dataIn.length + commandSize.length];
		System.arraycopy(dataIn, 0, realDataIn, 0, dataIn.length);
		System.arraycopy(commandSize, 0, realDataIn, dataIn.length, commandSize.length);
		CmdApdu.Result ret = this.executeWithTimeout(new CmdApdu(slotNo, cardType, realDataIn), timeout,timeUnit);
		if(null == ret)
			throw new NullPointerException("response is null!");
		return ret.getData();
	}

}
