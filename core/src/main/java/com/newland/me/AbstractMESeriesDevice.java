/*
 * Provides the device-level operations shared by the mePos family on top of a communication
 * channel. Date, parameters, power, echo, battery, reset and application update each go to the
 * device as commands through execute or connection. Card, PIN, security and other features are
 * reached through module objects that subclasses register in initModules, which the constructor
 * calls once the channel is attached. getDeviceInfo and setCSN delegate to whatever is registered
 * under COMMON_SECURITY. The update path streams the input in chunks, checks each chunk against a
 * SHA-1 returned by the device, sends an END step in a finally block, and then destroys the
 * device.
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
public abstract  class AbstractMESeriesDevice extends BaseDevice{
	/**
	 * Named after the runtime class, so log lines show the concrete subclass rather than this
	 * abstract one.
	 */
	private DeviceLogger logger = DeviceLoggerFactory.getLogger(this.getClass().getName());
	
	/**
	 * 标准模块映射表
	 */
	protected final Map<ModuleType, Module> standardModules = new HashMap<ModuleType, Module>();
	
	
	/**
	 * 扩展模块表
	 */
	protected final Map<String, Module> exModules = new HashMap<String, Module>();

	/**
	 * 构造
	 * @param comm 通讯通道
	 */
	public AbstractMESeriesDevice(CommChannel comm) {
		super(comm);
		// This class's field initializers have already run, so both maps exist here; a subclass's
		// own fields are not yet initialized when its override runs, so overrides should use only
		// state inherited from this class.
		initModules();
	}

	/**
	 * 初始化模块支持表
	 */
	protected abstract void initModules();

	@Override
	public DeviceInfo getDeviceInfo() {
		// Only a module registered under COMMON_SECURITY can answer; a subclass that registers
		// none makes this throw UnsupportedOperationException.
		SecurityModule securityModule = (SecurityModule) standardModules.get(ModuleType.COMMON_SECURITY);
		if (securityModule != null) {
			return securityModule.getDeviceInfo();
		}
		throw new UnsupportedOperationException("not support this method!");
	}

	@Override
	public DeviceState getDeviceState() {
		throw new UnsupportedOperationException("not support this method");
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
	public Module getStandardModule(ModuleType moduleType) {
		return standardModules.get(moduleType);
	}

	@Override
	public ModuleType[] getSupportStandardModule() {
		// Array order follows HashMap iteration, not the order initModules added entries; an empty
		// map gives an empty array.
		Set<ModuleType> keySet = standardModules.keySet();
		ModuleType[] moduleTypes = new ModuleType[keySet.size()];
		keySet.toArray(moduleTypes);
		return moduleTypes;
	}

	@Override
	public Module getExModule(String exModuleName) {
		return exModules.get(exModuleName);
	}

	@Override
	public String[] getSupportExModule() {
		Set<String> keySet = exModules.keySet();
		String[] retArr = new String[keySet.size()];
		return keySet.toArray(retArr);
	}
	
	@Override
	public void setDeviceParams(TLVPackage params) {
		// The TLV package is packed into its byte form before it goes into the command.
		SetDeviceParamsCommand p = new SetDeviceParamsCommand(params.pack());
		execute(p);
	}

	@Override
	public TLVPackage getDeviceParams(int... tags) {
		// All requested tags go out in one command, and the device's reply comes back as a single
		// TLV package.
		GetDeviceParamsCommand p = new GetDeviceParamsCommand(tags);
		GetDeviceParamsCommand.Response res = execute(p);
		return res.getParams();
	}

	@Override
	public void reset() {
		
			
			// Cancelling first stops any command in flight; the finally block still sends the
			// reset if cancel throws, and that exception then reaches the caller after the send.
			try{
				//1.取消当前命令的执行
				connection.cancel();
			}finally{
				try{
					//2.发送复位命令
					ResetCommand p = new ResetCommand();
					// Sent without reading a reply, and any failure is swallowed, so reset returns
					// normally even when the device cannot be reached.
					connection.send(p);
				}catch(Exception e){}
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
		// The expected digest is taken from the caller's buffer before the command runs.
		byte[] dataSHA = sha1Digest(firmwareBuffer, offset, length);
		UpdateAppCommand.Response fwResp = execute(req);
		if (fwResp.getRespCode() != UpdateAppRespCode.SUCCESS) {
			throw new DeviceInvokeException(fwResp.getRespCode().toString(), "failed to invode update!");
		}
		byte[] respSHA = fwResp.getSha1();
		// Arrays.equals is false when the device returns no digest, so a missing SHA-1 counts as a
		// mismatch and aborts the update.
		if (!Arrays.equals(dataSHA, respSHA)) {
			throw new DeviceInvokeException("expected sha-1 :" + Dump.getHexDump(dataSHA) + ", but actually is: "
					+ Dump.getHexDump(respSHA));
		}
	}

	private void performUpdate(InputStream inputStream) throws IOException, NoSuchAlgorithmException {
		// Chunks are at most 1024 bytes: a 2500-byte stream goes out as START 1024, UPDATING 1024,
		// UPDATING 452, then END; an empty stream sends only END.
		byte[] tmp = new byte[1024];
		int chunkLength = -1;
		boolean isFirstPackage = true;
		try {
			while ((chunkLength = inputStream.read(tmp)) > 0) {
				UpdateAppCommand req = null;
				if (isFirstPackage) {
					req = new UpdateAppCommand(UpdateAppState.START, tmp, 0, chunkLength);
					isFirstPackage = false;
				} else {
					req = new UpdateAppCommand(UpdateAppState.UPDATING, tmp, 0, chunkLength);
				}
				// Each chunk is sent and verified before the loop reads again, because the next
				// read overwrites tmp.
				sendFirmwareChunk(req, tmp, 0, chunkLength);
			}
		} finally {
			// Runs even when a chunk or the stream fails; if this END step itself fails, its
			// exception replaces any earlier one and destroy is skipped.
			UpdateAppCommand req = new UpdateAppCommand(UpdateAppState.END, null, -1, -1);
			UpdateAppCommand.Response fwResp = execute(req);
			if (fwResp.getRespCode() != UpdateAppRespCode.SUCCESS) {
				throw new DeviceInvokeException(fwResp.getRespCode().toString(), "failed to invode update!");
			}
			logger.info("update firmware finished! bluetooth disconnected!");
			// Reached only after a successful END, including when an earlier chunk failed and its
			// exception is still on its way to the caller.
			destroy();
		}
	}

	@Override
	public void updateApp(InputStream inputStream) {
		try {
			performUpdate(inputStream);
		} catch (DeviceInvokeException e) {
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
		throw new UnsupportedOperationException("not supported this method!");
	}

	@Override
	public boolean echo(byte[] testData) {
		EchoCommand e = new EchoCommand(testData);
		EchoCommand.Response result = execute(e);
		// True only when the device returns exactly the bytes sent; a reply of a different length
		// gives false.
		return Arrays.equals(testData, result.getData());
	}

	@Override
	public void setCSN(String csn) {
		SecurityModule securityModule = (SecurityModule) standardModules.get(ModuleType.COMMON_SECURITY);
		// Without a security module the call fails instead of silently doing nothing.
		if (securityModule != null) {
			securityModule.setCSN(csn);
		}else
			throw new UnsupportedOperationException("not support this method!");

	}
	
	@Override
	public BatteryInfoResult getBatteryInfo() {
		GetBatteryInfoCommand.Response resp = execute(new GetBatteryInfoCommand());
		// A null response becomes DeviceInvokeException, so callers never receive a null result.
		if (resp != null) {
            return new BatteryInfoResult(resp.getLevel(),resp.getChargeState(),resp.getVoltage());
        }else {
            throw new DeviceInvokeException("failed to invode getBatteryInfo!");
        }
	}
	
	@Override
	public void confirmForIM81() {
		IM81ConfirmCommand command = new IM81ConfirmCommand();
		try {
			// The confirmation is sent without reading a response; IO and interrupt failures are
			// thrown as DeviceInvokeException.
			connection.send(command);
		} catch (IOException e) {
			throw new DeviceInvokeException("failed to send IM81 confirmation!", e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching the exception cleared, so code higher up
			// the thread can still see it.
			Thread.currentThread().interrupt();
			throw new DeviceInvokeException("failed to send IM81 confirmation!", e);
		}
	}
	@Override
	public UpdateAppOrFirmwareResult UpdateAppOrFirmware(UpdateAppState state, byte[] content) {
		// One step of the update protocol: the caller chooses the state sequence and compares the
		// returned SHA-1 itself, since nothing here checks it or calls destroy.
		UpdateAppCommand p = new UpdateAppCommand(state, content);
		UpdateAppCommand.Response res = execute(p);
		return new UpdateAppOrFirmwareResult(res.getState(),res.getRespCode(),res.getSha1());
	}
	

	
}
