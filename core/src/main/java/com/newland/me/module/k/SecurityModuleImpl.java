/*
 * Implements the standard security module over a device transport, turning each call into one or
 * two device requests sent through the inherited execute() and mapping their replies to results.
 * getDeviceInfo is the only method that depends on the reply: for ME30S models it sends a second
 * request for a text record and wraps the base info with a part number and an NFC flag.
 * Authentication calls turn a null reply into a FAILED result instead of throwing, and five update
 * or identify methods throw UnsupportedOperationException without reaching the device.
 */
package com.newland.me.module.k;

import com.newland.me.a.m.BidirectionalAuthenticationCommand;
import com.newland.me.a.m.DeviceIdentifyCommand;
import com.newland.me.a.m.GenerateAsymmetricDataCommand;
import com.newland.me.a.m.GetDeviceInfoByAudioCommand;
import com.newland.me.a.m.GetDeviceInfoCommand;
import com.newland.me.a.m.GetDeviceTextInfoCommand;
import com.newland.me.a.m.GetSecurityRandomCommand;
import com.newland.me.a.m.SetCommunicationModeCommand;
import com.newland.me.a.m.SetCsnCommand;
import com.newland.me.a.m.SetLanguageCommand;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.DeviceType;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.security.AuthDataMode;
import com.newland.mtype.module.common.security.AuthenticationResult;
import com.newland.mtype.module.common.security.AuthenticationType;
import com.newland.mtype.module.common.security.CertifiedModel;
import com.newland.mtype.module.common.security.CommunicationMode;
import com.newland.mtype.module.common.security.SecurityModule;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.BaseDevice;

/**
 * Standard security module; most calls send one request through execute() and read the reply as that
 * request's nested response type.
 */
public class SecurityModuleImpl extends AbstractDeviceModule implements SecurityModule {

	/**
	 * Hands the transport to the base class.
	 */
	public SecurityModuleImpl(BaseDevice deviceTransport){
		super(deviceTransport);
	}

	@Override
	public boolean isStandardModule() {
		return true;
	}

	@Override
	public ModuleType getStandardModuleType() {
		return ModuleType.COMMON_SECURITY;
	}

	@Override
	public String getExModuleType() {
		// A standard module has no extended type name, so null is returned here.
		return null;
	}

	@Override
	public DeviceInfo getDeviceInfo() {
		final GetDeviceInfoCommand.Response baseInfo = execute(new GetDeviceInfoCommand());
		// Only ME30S devices get the second text request; every other model skips it.
		if(baseInfo.getDeviceInfo().getPID() == DeviceType.ME30S){
			// Text record index 2 is read as the part number passed to the wrapper.
			final GetDeviceTextInfoCommand.Response pnInfo = execute(
					new GetDeviceTextInfoCommand(Integer.valueOf(2)));
			if(pnInfo.getText()!=null){
				// this part number is reported without NFC support
				if(pnInfo.getText().contains("Q6G-W1400806")){
					return wrapDeviceInfo(baseInfo.getDeviceInfo(),pnInfo.getText(),false);
				}
				return wrapDeviceInfo(baseInfo.getDeviceInfo(),pnInfo.getText(),true);
			}
			// With no text reply the device's own info is returned unwrapped, so getPN,
			// isSupportNFC and isSupportUSB come straight from the device here.
			return baseInfo.getDeviceInfo();
		}
		// Non-ME30S models are wrapped with a null part number and NFC reported as supported.
		return wrapDeviceInfo(baseInfo.getDeviceInfo(),null,true);
	}
	
	/**
	 * Returns a view that forwards each getter to deviceInfo except getPN, isSupportNFC and
	 * isSupportUSB, which return the given pn, the given flag and true.
	 */
	private DeviceInfo wrapDeviceInfo(final DeviceInfo deviceInfo,final String pn,final boolean supportNfc){
		return new DeviceInfo(){
			@Override
			public String getSN() {
				return deviceInfo.getSN();
			}

			@Override
			public boolean isFactoryModel() {
				return deviceInfo.isFactoryModel();
			}

			@Override
			public String getUdid() {
				return deviceInfo.getUdid();
			}

			@Override
			public String getFirmwareVer() {
				return deviceInfo.getFirmwareVer();
			}

			@Override
			public String getAppVer() {
				return deviceInfo.getAppVer();
			}

			@Override
			public String getCSN() {
				return deviceInfo.getCSN();
			}

			@Override
			public String getKSN() {
				return deviceInfo.getKSN();
			}

			@Override
			public DeviceType getPID() {
				return deviceInfo.getPID();
			}

			@Override
			public String getVID() {
				return deviceInfo.getVID();
			}

			@Override
			public String getCustomSN() {
				return deviceInfo.getCustomSN();
			}

			@Override
			public String toString() {
				// Built from this wrapper's own getters, so the overridden part number, NFC and
				// USB values are what get printed.
				StringBuilder bd = new StringBuilder();
				bd.append("deviceInfo:[");
				bd.append("sn:" + getSN() + ",");
				bd.append("isFactoryModel:" + isFactoryModel() + ",");
				bd.append("isMainkeyLoaded:" + isMainkeyLoaded() + ",");
				bd.append(
						"isWorkingkeyLoaded:" + isWorkingkeyLoaded() + ",");
				bd.append("isDUKPTkeyLoaded" + isDUKPTkeyLoaded() + ",");
				bd.append("isAESkeyLoaded" + isAESkeyLoaded() + ",");
				bd.append("udid:" + getUdid() + ",");
				bd.append("appVer:" + getAppVer() + ",");
				bd.append("csn:" + getCSN() + ",");
				bd.append("ksn:" + getKSN() + ",");
				bd.append("pid:" + getPID() + ",");
				bd.append("vid:" + getVID() + ",");
				bd.append("customSN:" + getCustomSN() + ",");

				bd.append("isSupportAudio:" + isSupportAudio() + ",");
				bd.append("isSupportBlueTooth:" + isSupportBlueTooth() + ",");
				bd.append("isSupportUSB:" + isSupportUSB() + ",");
				bd.append("isSupportMagCard:" + isSupportMagCard() + ",");
				bd.append("isSupportICCard:" + isSupportICCard() + ",");
				bd.append("isSupportQuickPass:" + isSupportQuickPass() + ",");
				bd.append("isSupportPrint:" + isSupportPrint() + ",");
				bd.append("isSupportLCD:" + isSupportLCD() + ",");
				bd.append("firmwareVer:" + getFirmwareVer() + ",");
				bd.append("getPN:" + getPN() + ",");
				bd.append("isSupportNFC:" + isSupportNFC() + "]");
				return bd.toString();
			}

			@Override
			public boolean isSupportAudio() {
				return deviceInfo.isSupportAudio();
			}

			@Override
			public boolean isSupportBlueTooth() {
				return deviceInfo.isSupportBlueTooth();
			}

			@Override
			public boolean isSupportUSB() {
				// Reports USB as supported for every wrapped device, whatever the underlying info
				// says.
				return true;
			}

			@Override
			public boolean isSupportMagCard() {
				return deviceInfo.isSupportMagCard();
			}

			@Override
			public boolean isSupportICCard() {
				return deviceInfo.isSupportICCard();
			}

			@Override
			public boolean isSupportQuickPass() {
				return deviceInfo.isSupportQuickPass();
			}

			@Override
			public boolean isSupportPrint() {
				return deviceInfo.isSupportPrint();
			}

			@Override
			public boolean isSupportLCD() {
				return deviceInfo.isSupportLCD();
			}

			@Override
			public byte[] getPIDNums() {
				return deviceInfo.getPIDNums();
			}

			@Override
			public String getBootVersion() {
				return deviceInfo.getBootVersion();
			}

			@Override
			public boolean isSupportOffLine() {
				return deviceInfo.isSupportOffLine();
			}

			@Override
			public boolean isMainkeyLoaded() {
				return deviceInfo.isMainkeyLoaded();
			}

			@Override
			public boolean isWorkingkeyLoaded() {
				return deviceInfo.isWorkingkeyLoaded();
			}

			@Override
			public boolean isDUKPTkeyLoaded() {
				return deviceInfo.isDUKPTkeyLoaded();
			}

			@Override
			public boolean isAESkeyLoaded() {
				return deviceInfo.isAESkeyLoaded();
			}

			@Override
			public String getPN() {
				return pn;
			}

			@Override
			public boolean isSupportNFC() {
				return supportNfc;
			}

			@Override
			public byte[] getProdAllocation() {
				return deviceInfo.getProdAllocation();
			}
		};
	}

	@Override
	public byte[] getSecurityRandom() {
		return execute(new GetSecurityRandomCommand()).getRandom();
	}

	@Override
	public String deviceIdentify(CertifiedModel model, byte[] authData) {
		DeviceIdentifyCommand.Response result = execute(new DeviceIdentifyCommand(model, authData));
		// A missing reply or missing identify data gives null rather than an exception.
		if (null == result || null == result.getIdentifyData()) {
			return null;
		}
		// The raw identify bytes go back to the caller as a hex string.
		return ISOUtils.hexString(result.getIdentifyData());
	}

	@Override
	public void serverIdentify(CertifiedModel model, byte[] authData) {
		// Each of these five methods throws on every call and sends nothing to the device.
		throw new UnsupportedOperationException("not support this method yet!");
	}

	@Override
	public void updateIdentifySecurity(CertifiedModel model,
			byte[] securityFileData) {
		throw new UnsupportedOperationException("not support this method yet!");
	}

	@Override
	public void updateDeviceInfo(byte[] deviceInfo) {
		throw new UnsupportedOperationException("not support this method yet!");
	}

	@Override
	public void updateTrackPublicKey(byte[] trackPublicKey) {
		throw new UnsupportedOperationException("not support this method yet!");
	}

	@Override
	public void updatePinPublicKey(byte[] pinPublicKey) {
		throw new UnsupportedOperationException("not support this method yet!");
	}

	@Override
	public void setCSN(String csn) {
		// The reply is discarded; the method gives no sign of whether the device kept the value.
		execute(new SetCsnCommand(csn));

	}

	@Override
	public DeviceInfo getDeviceInfoByAudio() {
		// The request carries a single zero byte as its payload, and only the info part of the
		// reply is returned.
		return execute(new GetDeviceInfoByAudioCommand(new byte[] { 0 })).getDeviceInfo();
	}

	@Override
	public AuthenticationResult bidirectionalAuthentication(
			AuthenticationType authenticationType, AuthDataMode authDataMode,
			int keyIndex, int keyVersion, byte[] data, byte[] encryptedData,
			byte[] reservedData) {
		BidirectionalAuthenticationCommand.Response authResult = execute(new BidirectionalAuthenticationCommand(authenticationType, authDataMode, keyIndex,
				keyVersion, data, encryptedData, reservedData));
		// A null reply is mapped to a FAILED result with no data, so callers can always check the
		// result code.
		if (null == authResult) {
			return new AuthenticationResult(
					AuthenticationResult.ResultCode.FAILED, null);
		}
		return new AuthenticationResult(authResult.getResultCode(), authResult.getData());
	}

	@Override
	public AuthenticationResult generateAsymmetricData(int keyIndex, int keyLen,
			int keyVersion) {
		// The sign type is fixed at 2 for every call; callers can't choose it.
		byte signType = 2;
		GenerateAsymmetricDataCommand.Response result = execute(
				new GenerateAsymmetricDataCommand(signType, keyIndex, keyLen,
						keyVersion));
		if (null == result) {
			return new AuthenticationResult(
					AuthenticationResult.ResultCode.FAILED, null);
		}
		// On success the result carries both the public key and the signature from the reply.
		return new AuthenticationResult(result.getResultCode(), result.getPublicKey(), result.getSignature());
	}

	@Override
	public boolean setCommunicationMode(CommunicationMode communicationMode) {
		// The enum is turned into the one-byte code sent to the device, and the same byte is kept
		// for the check below.
		byte mode = SetCommunicationModeCommand.modeByte(
				communicationMode);
		SetCommunicationModeCommand.Response resp = execute(
				new SetCommunicationModeCommand(mode));
		// True only if the device echoes back the mode byte that was sent; a different echoed byte
		// gives false without throwing.
		return resp.getMode() == mode;
	}

	@Override
	public void setLanguageType(String language) {
		// As with setCSN, the reply is not inspected.
		execute(new SetLanguageCommand(language));

	}

}
