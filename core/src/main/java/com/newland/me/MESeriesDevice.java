/*
 * A standalone mePos device that extends BaseDevice directly and, in its constructor, registers
 * fifteen standard modules plus one extension module under "FUIOU_ME31_EXTERNAL". Date,
 * parameters, power, echo, battery and reset each execute a command over the channel, while device
 * info and CSN go through the COMMON_SECURITY module. The application update reads the stream in
 * 1024-byte chunks and checks each one against the SHA-1 the device returns. It sends END in a
 * finally block and then destroys the device. Both module maps are private and only initModules
 * fills them, so the lists of supported modules stay fixed after construction.
 */
package com.newland.me;

import com.newland.me.cmd.ResetCommand;
import com.newland.me.cmd.confirm.IM81ConfirmCommand;
import com.newland.me.cmd.device.EchoCommand;
import com.newland.me.cmd.device.GetBatteryInfoCommand;
import com.newland.me.cmd.device.GetDeviceDateCommand;
import com.newland.me.cmd.device.GetDeviceParamsCommand;
import com.newland.me.cmd.device.PowerCommand;
import com.newland.me.cmd.device.SetDeviceDateCommand;
import com.newland.me.cmd.device.SetDeviceParamsCommand;
import com.newland.me.cmd.device.UpdateAppCommand;
import com.newland.me.fuiou.FuiouME31Module;
import com.newland.me.cardreader.CardReaderModule;
import com.newland.me.emv.EmvModuleImpl;
import com.newland.me.emv.QpbocModuleImpl;
import com.newland.me.pininput.PinInputModule;
import com.newland.me.fileio.FileIOModule;
import com.newland.me.iccard.ICCardModule2;
import com.newland.me.keyboard.KeyBoardModule;
import com.newland.me.lcd.LcdModule;
import com.newland.me.indicator.IndicatorLightModule;
import com.newland.me.module.nccard.NcCardModule;
import com.newland.me.module.printer.PrinterModule;
import com.newland.me.module.k.SecurityModuleImpl;
import com.newland.me.module.swiper.SwiperModule;
import com.newland.mtype.BatteryInfoResult;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.DeviceState;
import com.newland.mtype.Module;
import com.newland.mtype.ModuleType;
import com.newland.mtype.UpdateAppOrFirmwareResult;
import com.newland.mtype.UpdateAppRespCode;
import com.newland.mtype.UpdateAppState;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.security.SecurityModule;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.Dump;
import com.newland.mtypex.BaseDevice;
import com.newland.mtypex.comm.CommChannel;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * mePos 设备的硬件抽象类,负责模块的组织
 *
 */
public class MESeriesDevice extends BaseDevice{
	/**
	 * Static and keyed to this class, so all instances and subclasses share one logger.
	 */
	private static DeviceLogger logger = DeviceLoggerFactory.getLogger(MESeriesDevice.class);
	
	/**
	 * 标准模块映射表
	 */
	private final Map<ModuleType, Module> standardModules = new HashMap<ModuleType, Module>();
	
	
	/**
	 * 扩展模块表
	 */
	private final Map<String, Module> exModules = new HashMap<String, Module>();

	/**
	 * 构造
	 * @param comm 通讯通道
	 */
	public MESeriesDevice(CommChannel comm) {
		super(comm);
		// Field initializers have run by now, so both maps exist when initModules fills them.
		initModules();
	}

	/**
	 * 初始化模块支持表
	 */
	private void initModules() {
		standardModules.put(ModuleType.COMMON_LCD, new LcdModule(this));
		standardModules.put(ModuleType.COMMON_KEYBOARD, new KeyBoardModule(this));
		standardModules.put(ModuleType.COMMON_CARDREADER, new CardReaderModule(this));
		standardModules.put(ModuleType.COMMON_PRINTER, new PrinterModule(this));
		// Written out in full because the imported simple name PinInputModule is the
		// com.newland.me.pininput class used for EXTERNAL_PININPUT.
		standardModules.put(ModuleType.COMMON_PININPUT, new com.newland.me.pin.PinInputModule(this));
		standardModules.put(ModuleType.COMMON_SWIPER, new SwiperModule(this));
		standardModules.put(ModuleType.COMMON_INDICATOR_LIGHT, new IndicatorLightModule(this));
		standardModules.put(ModuleType.COMMON_ICCARD, new ICCardModule2(this));
		standardModules.put(ModuleType.COMMON_SECURITY, new SecurityModuleImpl(this));
		standardModules.put(ModuleType.COMMON_EMV, new EmvModuleImpl(this));
		standardModules.put(ModuleType.COMMON_NCCARD, new NcCardModule(this));
		standardModules.put(ModuleType.COMMON_QPBOC, new QpbocModuleImpl(this));
		standardModules.put(ModuleType.COMMON_FILEIO, new FileIOModule(this, this));
		standardModules.put(ModuleType.EXTERNAL_PININPUT, new PinInputModule(this));
		standardModules.put(ModuleType.COMMON_DEVICEMANAGER, new com.newland.me.manage.DeviceManagerModule(this));
		
		// The only extension module, so getExModule returns null for any other name.
		exModules.put("FUIOU_ME31_EXTERNAL", new FuiouME31Module(this));
	}

	@Override
	public DeviceInfo getDeviceInfo() {
		// No null check: initModules always registers COMMON_SECURITY, and nothing in this class
		// removes it.
		return ((SecurityModule) standardModules.get(ModuleType.COMMON_SECURITY)).getDeviceInfo();
	}

	@Override
	public DeviceState getDeviceState() {
		// The device state is not queried; callers always get null.
		return null;
	}

	@Override
	public Date getDeviceDate() {
		GetDeviceDateCommand.Response resp = execute(new GetDeviceDateCommand());
		return resp.getDate();
	}

	@Override
	public void setDeviceDate(Date date) {
		execute(new SetDeviceDateCommand(date));
	}

	@Override
	public ModuleType[] getSupportStandardModule() {
		Set<ModuleType> keySet = standardModules.keySet();
		// Array order follows HashMap iteration, not registration order; the length is the fifteen
		// registered types.
		ModuleType[] moduleTypes = new ModuleType[keySet.size()];
		keySet.toArray(moduleTypes);
		return moduleTypes;
	}

	@Override
	public Module getStandardModule(ModuleType moduleType) {
		return standardModules.get(moduleType);
	}

	@Override
	public String[] getSupportExModule() {
		Set<String> keySet = exModules.keySet();
		String[] retArr = new String[keySet.size()];
		return keySet.toArray(retArr);
	}

	@Override
	public Module getExModule(String exModuleName) {
		return exModules.get(exModuleName);
	}
	
	@Override
	public void setDeviceParams(TLVPackage params) {
		// The TLV package is packed into bytes before it goes into the command.
		SetDeviceParamsCommand p = new SetDeviceParamsCommand(params.pack());
		execute(p);
	}

	@Override
	public TLVPackage getDeviceParams(int... tags) {
		GetDeviceParamsCommand p = new GetDeviceParamsCommand(tags);
		GetDeviceParamsCommand.Response res = execute(p);
		return res.getParams();
	}

	@Override
	public void reset() {
		// Cancelling first stops any command in flight; the finally block still runs the reset if
		// cancel throws.
		try{
			// 先发送取消指令，再执行复位指令
			connection.cancel();
		}finally{ 
			ResetCommand reset = new ResetCommand();
			// Run through execute, so any failure propagates, and an exception here replaces one
			// thrown by cancel.
			execute(reset);
		}
	}

	@Override
	public void sleep() {
		execute(PowerCommand.sleep());
	}
	@Override
	public void shutdown() {
		execute(PowerCommand.shutdown());
	}

	@Override
	public void cancelCurrentExecute() {
		connection.cancel();
	}

	private void sendFirmwareChunk(UpdateAppCommand req, byte[] firmwareBuffer, int offset, int length)
			throws NoSuchAlgorithmException {
		// The expected digest is taken from the buffer before the chunk is executed.
		byte[] dataSHA = sha1Digest(firmwareBuffer, offset, length);
		UpdateAppCommand.Response fwResp = execute(req);
		if (fwResp.getRespCode() != UpdateAppRespCode.SUCCESS) {
			throw new DeviceInvokeException(fwResp.getRespCode().toString(), "failed to invode update!");
		}
		byte[] respSHA = fwResp.getSha1();
		// Arrays.equals is false for a missing device digest, so no SHA-1 counts as a mismatch.
		if (!Arrays.equals(dataSHA, respSHA)) {
			throw new DeviceInvokeException("expected sha-1 :" + Dump.getHexDump(dataSHA) + ", but actually is: "
					+ Dump.getHexDump(respSHA));
		}
	}

	private void performUpdate(InputStream inputStream) throws IOException, NoSuchAlgorithmException {
		// A 1500-byte stream goes out as START 1024, UPDATING 476, then END; an empty stream sends
		// only END.
		byte[] tmp = new byte[1024];
		int chunkLength = -1;
		boolean isFirstPackage = true;
		try {
			// tmp is reused, so each chunk is sent and verified before the next read overwrites
			// it.
			while ((chunkLength = inputStream.read(tmp)) > 0) {
				UpdateAppCommand req = null;
				if (isFirstPackage) {
					req = new UpdateAppCommand(UpdateAppState.START, tmp, 0, chunkLength);
					isFirstPackage = false;
				} else {
					req = new UpdateAppCommand(UpdateAppState.UPDATING, tmp, 0, chunkLength);
				}
				this.sendFirmwareChunk(req, tmp, 0, chunkLength);
			}
		} finally {
			// Runs even after a failed chunk; if END fails, its exception replaces any earlier one
			// and destroy is skipped.
			UpdateAppCommand req = new UpdateAppCommand(UpdateAppState.END, null, -1, -1);
			UpdateAppCommand.Response fwResp = execute(req);
			if (fwResp.getRespCode() != UpdateAppRespCode.SUCCESS) {
				throw new DeviceInvokeException(fwResp.getRespCode().toString(), "failed to invode update!");
			}
			logger.info("update firmware finished! bluetooth disconnected!");
			// Reached only after a successful END, even when an earlier chunk's exception is still
			// propagating.
			this.destroy();
		}
	}
	
	@Override
	public void updateApp(InputStream inputStream) {
		
		try {
			this.performUpdate(inputStream);
		} catch (DeviceInvokeException e) {
			// Device errors pass through unchanged; IO, digest and other exceptions are wrapped
			// with the cause kept.
			throw e;
		} catch (Exception e) {
			throw new DeviceInvokeException("failed to update app!", e);
		}

	}

	private byte[] sha1Digest(byte[] data, int offset, int length) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.update(data, offset, length);
		return md.digest();
	}

	@Override
	public void updateFirmware(InputStream inputStream) {
		throw new UnsupportedOperationException("not supported yet!");
	}

	@Override
	public boolean echo(byte[] testData) {
		EchoCommand e = new EchoCommand(testData);
		EchoCommand.Response result = execute(e);
		// True only for a byte-for-byte identical reply; a different length gives false.
		return Arrays.equals(testData, result.getData());
	}

	@Override
	public void setCSN(String csn) {
		SecurityModule securityModule = (SecurityModule) standardModules.get(ModuleType.COMMON_SECURITY);
		if(securityModule != null)
			securityModule.setCSN(csn);
		else 
			throw new UnsupportedOperationException("not support this method!");
	}

	@Override
	public void confirmForIM81() {
		IM81ConfirmCommand command = new IM81ConfirmCommand();
		// The confirmation is sent without reading a response; IO and interrupt failures are
		// thrown as DeviceInvokeException.
		try {
			connection.send(command);
		} catch (IOException e) {
			throw new DeviceInvokeException("failed to send IM81 confirmation!", e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching the exception cleared, so callers up the
			// thread can still see it.
			Thread.currentThread().interrupt();
			throw new DeviceInvokeException("failed to send IM81 confirmation!", e);
		}
	}

	@Override
	public BatteryInfoResult getBatteryInfo() {
		GetBatteryInfoCommand.Response resp = execute(new GetBatteryInfoCommand());
		// A null response becomes DeviceInvokeException rather than a null result.
		if(resp != null){
			return new BatteryInfoResult(resp.getLevel(),resp.getChargeState(),resp.getVoltage());
		}else {
			throw new DeviceInvokeException("failed to invode getBatteryInfo!");
		}
	}

	@Override
	public UpdateAppOrFirmwareResult UpdateAppOrFirmware(UpdateAppState state, byte[] content) {
		// One protocol step chosen by the caller, who compares the returned SHA-1; nothing here
		// verifies it or calls destroy.
		UpdateAppCommand p = new UpdateAppCommand(state, content);
		UpdateAppCommand.Response res = execute(p);
		return new UpdateAppOrFirmwareResult(res.getState(),res.getRespCode(),res.getSha1());
	}

	@Override
	public void turnoffKeySound() {
		// Key sound cannot be toggled on this device; both switches throw.
		throw new UnsupportedOperationException();
	}

	@Override
	public void turnOnKeySound() {
		throw new UnsupportedOperationException();
	}
	

}
