/*
 * Runs PIN entry, key loading, encryption and MAC operations on the connected device by building
 * command objects and executing them through the base module. One PIN entry path blocks, and the
 * standard, Chinaums and random-PIN paths run asynchronously. Every entry path first stores its
 * command in pendingInput, so cancelPinInput can cancel the most recently started entry. The
 * asynchronous paths hand the base module an EventConverter, which turns each device response into
 * a PinInputEvent for the listener. That event marks a key notification, a cancel, a swiped or
 * inserted card, a finished PIN or an error. Key loads accept only answer code "00" and return the
 * device's check value.
 */
package com.newland.me.pin;

import com.newland.me.command.pin.CalcMacCommand;
import com.newland.me.command.pin.CalcMacCommand.MacResponse;
import com.newland.me.command.pin.ChinaumsPinInputCommand;
import com.newland.me.command.pin.DecryptCommand;
import com.newland.me.command.pin.DecryptCommand.DecryptResponse;
import com.newland.me.command.pin.EncryptCommand;
import com.newland.me.command.pin.EncryptCommand.EncryptResponse;
import com.newland.me.command.pin.LoadMainKeyCommand;
import com.newland.me.command.pin.LoadMainKeyCommand.MainKeyResponse;
import com.newland.me.command.pin.LoadWorkingKeyCommand;
import com.newland.me.command.pin.LoadWorkingKeyCommand.WorkingKeyResponse;
import com.newland.me.command.pin.PinConfigEncoder;
import com.newland.me.command.pin.RandomPinInputCommand;
import com.newland.me.cardreader.CardReaderModule;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.cardreader.PeripheralMonitor;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.EncryptType;
import com.newland.mtype.module.common.pin.KekUsingType;
import com.newland.mtype.module.common.pin.KeySoundParams;
import com.newland.mtype.module.common.pin.LoadKeyType;
import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.MacResult;
import com.newland.mtype.module.common.pin.PinConfirmType;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.PinInputEvent.NotifyStep;
import com.newland.mtype.module.common.pin.PinInputEvent.PinState;
import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.util.Dump;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.CommandInvoker;
import com.newland.mtypex.BaseDevice;
import com.newland.mtypex.command.CancelableCommand;
import com.newland.mtypex.command.CommandResponse;

import java.util.concurrent.TimeUnit;

public class PinInputModule extends AbstractDeviceModule implements PinInput {
    /**
     * Return codes checked against PIN results. The cancel code yields an empty event (or null
     * when blocking), and the other two report a card swipe or an IC card in place of a PIN.
     */
    private static final int USER_CANCEL_CODE = 0x06;
    private static final int SWIPE_CARD_CODE = 0x0B;
    private static final int ICC_CARD_CODE = 0x0C;
    /**
     * Used only for debug output of cancels and key check values.
     */
    private DeviceLogger logger = DeviceLoggerFactory.getLogger(PinInputModule.class);

    public PinInputModule(BaseDevice deviceConnectContext) {
        super(deviceConnectContext);
    }

    /**
     * The latest PIN entry command started. Each start method overwrites it, and only
     * cancelPinInput clears it.
     */
    private CancelableCommand pendingInput;

    @Override
    public boolean isStandardModule() {
        // Reported as not standard even though getStandardModuleType returns COMMON_PININPUT.
        return false;
    }


    @Override
    public ModuleType getStandardModuleType() {
        return ModuleType.COMMON_PININPUT;
    }

    @Override
    public String getExModuleType() {
        return null;
    }

    @Override
    public PinInputEvent startStandardPinInput(WorkingKey workingKey, PinManageType pinManageType, AccountInputType accountInputType, String accountNumber, int pinTryValidTimes, byte[] supportLengths, PinConfirmType pinConfirmType, String applicationMessage, long timeout, TimeUnit timeUnit) {
        // The cast truncates toward whole seconds. A 60 s timeout gives the device 60 s and the
        // host 63 s, so the device's own timeout answer can arrive before the host gives up.
        int timeoutSec = (int) timeUnit.toSeconds(timeout);
        int hostTimeoutSec = (timeoutSec + 3);//设备超时时间增加3秒。
        PinConfigEncoder pinConfigEncoder = new PinConfigEncoder(
                workingKey, pinManageType, accountInputType, accountNumber, pinTryValidTimes, supportLengths, pinConfirmType, applicationMessage, timeoutSec);
        // The calling thread blocks in executeWithTimeout, so a cancel can only come from another
        // thread, and it finds the command through this field.
        pendingInput = pinConfigEncoder;
        CommandResponse response = executeWithTimeout(pinConfigEncoder, hostTimeoutSec, TimeUnit.SECONDS);
        // A missing response is reported as null, the same as a user cancel, so callers cannot
        // tell the two apart.
        if (response == null) {
            return null;
        } else if (response instanceof PinConfigEncoder.PinNotifyEvent) {
            logger.debug("not support notification using blocking method!");
            return null;
        }
        // Any response that is not a notification is treated as the final PIN result.
        PinConfigEncoder.PinResult pinResult = (PinConfigEncoder.PinResult) response;
        if (USER_CANCEL_CODE == pinResult.getReturnCode()) {//点取消键，返回null
            logger.debug("user cancel input:return code:" + pinResult.getReturnCode());
            return null;
        }

        // Success carries the PIN length, the encrypted PIN block and the KSN from the device.
        return new PinInputEvent(pinResult.getPinLength(), pinResult.getEncryptedPin(), pinResult.getKsn());
    }

    @Override
    public void startStandardPinInput(WorkingKey workingKey, PinManageType pinManageType, AccountInputType accountInputType, String accountNumber, int pinTryValidTimes, byte[] supportLengths, PinConfirmType pinConfirmType, String applicationMessage, long timeout, TimeUnit timeUnit, KeySoundParams keySoundParams, PeripheralMonitor[] scanners, DeviceEventListener<PinInputEvent> listener) {
        // Same timing as the blocking form: whole seconds for the device, plus 3 s for the host.
        int timeoutSec = (int) timeUnit.toSeconds(timeout);
        int hostTimeoutSec = (timeoutSec + 3);//设备超时时间增加3秒。
        PinConfigEncoder pinConfigEncoder = new PinConfigEncoder(
                workingKey, pinManageType, accountInputType, accountNumber, pinTryValidTimes, supportLengths, pinConfirmType, applicationMessage, timeoutSec, keySoundParams, scanners);
        // Set before the command starts, so a cancelPinInput right after this call reaches it.
        pendingInput = pinConfigEncoder;
        // The converter below turns each response for this command into the event given to
        // listener, so the caller gets its result through the listener.
        executeAsync(pinConfigEncoder, hostTimeoutSec, TimeUnit.SECONDS, listener, new CommandInvoker.EventConverter() {
            public PinInputEvent toPinInputEvent(CommandResponse response) {
                PinInputEvent ret = null;
                try {
                    // checkResponse may replace the response or throw. A throw lands in the catch
                    // below and becomes an error event.
                    response = PinInputModule.this.checkResponse(response);
                    if (response == null) {
                        // No response gives an empty event, the same shape as a user cancel.
                        ret = new PinInputEvent();
                    } else if (response instanceof PinConfigEncoder.PinNotifyEvent) {
                        PinConfigEncoder.PinNotifyEvent pinNotifyEvent = (PinConfigEncoder.PinNotifyEvent) response;
                        // Notification 0x0d maps to ENTER and 0x0a to BACKSPACE. Any other code
                        // becomes an error event whose message holds the code in hex.
                        if (pinNotifyEvent.getNotifyCode() == 0x0d) {
                            ret = new PinInputEvent(NotifyStep.ENTER);
                        } else if (pinNotifyEvent.getNotifyCode() == 0x0a) {
                            ret = new PinInputEvent(NotifyStep.BACKSPACE);
                        } else {
                            DeviceInvokeException ex = new DeviceInvokeException("unknown notification type!" + Dump.getHexDump(new byte[]{(byte) pinNotifyEvent.getNotifyCode()}));
                            ret = new PinInputEvent(ex);
                        }
                    } else {
                        PinConfigEncoder.PinResult pinResult = (PinConfigEncoder.PinResult) response;
                        if (USER_CANCEL_CODE == pinResult.getReturnCode()) {
                            logger.debug("user cancel input:return code:" + pinResult.getReturnCode());
                            ret = new PinInputEvent();
                        } else if (SWIPE_CARD_CODE == pinResult.getReturnCode()) {
                            // A swiped card ends PIN entry with length -1 and no PIN or KSN.
                            ret = new PinInputEvent(PinState.SWIPCARD, -1, null, null);
                        } else if (ICC_CARD_CODE == pinResult.getReturnCode()) {
                            ret = new PinInputEvent(PinState.ICCARD, -1, null, null);
                            // After an IC card report, the owner's card reader module is set to
                            // the IC card type only, through a cast to CardReaderModule.
                            CardReaderModule cardReader = (CardReaderModule) PinInputModule.this.getOwner().getStandardModule(ModuleType.COMMON_CARDREADER);
                            cardReader.setCardModuleTypes(new ModuleType[]{ModuleType.COMMON_ICCARD});
                        } else {
                            // Any return code other than the three above counts as a finished PIN
                            // entry.
                            ret = new PinInputEvent(PinState.PIN_ENTER, pinResult.getPinLength(), pinResult.getEncryptedPin(), pinResult.getKsn());
                        }
                    }
                } catch (Exception e) {
                    // Every failure, including a failed cast, is turned into an error event for
                    // the listener instead of being thrown from the converter.
                    ret = new PinInputEvent(e);
                }
                return ret;
            }

            @Override
            public DeviceEvent toDeviceEvent(CommandResponse response) {
                // The base module calls this method, and it delegates to toPinInputEvent above.
                return toPinInputEvent(response);
            }
        });
    }

    @Override
    public void startChinaumsPinInput(WorkingKey workingKey, PinManageType pinManageType, AccountInputType accountInputType, String accountNumber, int pinTryValidTimes, byte[] supportLengths, PinConfirmType pinConfirmType, String applicationMessage, long timeout, TimeUnit timeUnit, KeySoundParams keySoundParams, PeripheralMonitor[] monitors, DeviceEventListener<PinInputEvent> listener) {
        int timeoutSec = (int) timeUnit.toSeconds(timeout);
        int hostTimeoutSec = (timeoutSec + 3);//设备超时时间增加3秒。
        // Mirrors the standard asynchronous path step for step, but uses the Chinaums command and
        // its own notification and result types.
        ChinaumsPinInputCommand chinaumsPinInputCommand = new ChinaumsPinInputCommand(
                workingKey, pinManageType, accountInputType, accountNumber, pinTryValidTimes, supportLengths, pinConfirmType, applicationMessage, timeoutSec, keySoundParams, monitors);
        // Stored before execution for the same cancel reason as in the standard path.
        pendingInput = chinaumsPinInputCommand;
        executeAsync(chinaumsPinInputCommand, hostTimeoutSec, TimeUnit.SECONDS, listener, new CommandInvoker.EventConverter() {
            public PinInputEvent toPinInputEvent(CommandResponse response) {
                PinInputEvent ret = null;
                try {
                    response = PinInputModule.this.checkResponse(response);
                    if (response == null) {
                        ret = new PinInputEvent();
                    } else if (response instanceof ChinaumsPinInputCommand.ChinaumsNotifyEvent) {
                        ChinaumsPinInputCommand.ChinaumsNotifyEvent pinNotifyEvent = (ChinaumsPinInputCommand.ChinaumsNotifyEvent) response;
                        if (pinNotifyEvent.getNotifyCode() == 0x0d) {
                            ret = new PinInputEvent(NotifyStep.ENTER);
                        } else if (pinNotifyEvent.getNotifyCode() == 0x0a) {
                            ret = new PinInputEvent(NotifyStep.BACKSPACE);
                        } else {
                            DeviceInvokeException ex = new DeviceInvokeException("unknown notification type!" + Dump.getHexDump(new byte[]{(byte) pinNotifyEvent.getNotifyCode()}));
                            ret = new PinInputEvent(ex);
                        }
                    } else {
                        ChinaumsPinInputCommand.ChinaumsPinResult pinResult = (ChinaumsPinInputCommand.ChinaumsPinResult) response;
                        if (USER_CANCEL_CODE == pinResult.getReturnCode()) {
                            logger.debug("user cancel input:return code:" + pinResult.getReturnCode());
                            ret = new PinInputEvent();
                        } else if (SWIPE_CARD_CODE == pinResult.getReturnCode()) {
                            ret = new PinInputEvent(PinState.SWIPCARD, -1, null, null);
                        } else if (ICC_CARD_CODE == pinResult.getReturnCode()) {
                            // As in the standard path, an IC card result also restricts the card
                            // reader module to IC card reads.
                            ret = new PinInputEvent(PinState.ICCARD, -1, null, null);
                            CardReaderModule cardReader = (CardReaderModule) PinInputModule.this.getOwner().getStandardModule(ModuleType.COMMON_CARDREADER);
                            cardReader.setCardModuleTypes(new ModuleType[]{ModuleType.COMMON_ICCARD});
                        } else {
                            ret = new PinInputEvent(PinState.PIN_ENTER, pinResult.getPinLength(), pinResult.getEncryptedPin(), pinResult.getKsn());
                        }
                    }
                } catch (Exception e) {
                    // Failures become error events here too, so the listener always gets an event.
                    ret = new PinInputEvent(e);
                }
                return ret;
            }

            @Override
            public DeviceEvent toDeviceEvent(CommandResponse response) {
                return toPinInputEvent(response);
            }
        });
    }

    @Override
    public void startPinInput(int maxLength, long timeout, TimeUnit timeUnit, DeviceEventListener<PinInputEvent> listener) {
        // Defaults: a password is required and key notifications are off.
        startRandomPinInput(maxLength, timeout, timeUnit, listener, true, false);
    }

    @Override
    public void startPinInput(int maxLength, long timeout, TimeUnit timeUnit, DeviceEventListener<PinInputEvent> listener, boolean needPassword) {
        startRandomPinInput(maxLength, timeout, timeUnit, listener, needPassword, false);
    }

    @Override
    public void startPinInputWithNonBlock(int maxLength, long timeout, TimeUnit timeUnit, DeviceEventListener<PinInputEvent> listener) {
        // The only public entry that turns key notifications on.
        startRandomPinInput(maxLength, timeout, timeUnit, listener, true, true);
    }

    /** PIN entry whose result carries the device random and MAC; notifyKeys asks for ENTER/BACKSPACE notifications. */
    private void startRandomPinInput(int maxLength, long timeout, TimeUnit timeUnit, DeviceEventListener<PinInputEvent> listener, boolean needPassword, boolean notifyKeys) {
        int timeoutSec = (int) timeUnit.toSeconds(timeout);
        RandomPinInputCommand command = new RandomPinInputCommand(maxLength, timeoutSec, needPassword, notifyKeys);
        pendingInput = command;
        // The host waits 3 s beyond the device timeout, as in the other entry paths.
        executeAsync(command, timeoutSec + 3, TimeUnit.SECONDS, listener, new CommandInvoker.EventConverter() {
            @Override
            public DeviceEvent toDeviceEvent(CommandResponse response) {
                try {
                    response = PinInputModule.this.checkResponse(response);
                    if (response == null) {
                        return new PinInputEvent();
                    } else if (response instanceof PinConfigEncoder.PinNotifyEvent) {
                        int code = ((PinConfigEncoder.PinNotifyEvent) response).getNotifyCode();
                        if (code == 0x0d) {
                            return new PinInputEvent(NotifyStep.ENTER);
                        } else if (code == 0x0a) {
                            return new PinInputEvent(NotifyStep.BACKSPACE);
                        }
                        return new PinInputEvent(new DeviceInvokeException("unknown notification type!" + Dump.getHexDump(new byte[]{(byte) code})));
                    }
                    RandomPinInputCommand.Result result = (RandomPinInputCommand.Result) response;
                    // Only the cancel code is checked here. Card codes get no special handling, so
                    // every other code produces a PIN event.
                    if (USER_CANCEL_CODE == result.getReturnCode()) {
                        return new PinInputEvent();
                    }
                    // The event carries the encrypted PIN, the input length, the device random,
                    // the MAC random and the MAC, so the receiver can verify the PIN block.
                    return new PinInputEvent(result.getEncryptedPin(), result.getInputLength(), result.getRandom(), result.getMacRandom(), result.getMac());
                } catch (Exception e) {
                    return new PinInputEvent(e);
                }
            }
        });
    }

    @Override
    public void cancelPinInput() {
        if (pendingInput != null) {
            // The field is cleared before cancel() runs, so a second call finds null and does
            // nothing, and the field stays clear even if cancel() throws.
            CancelableCommand pending = pendingInput;
            pendingInput = null;
            pending.cancel();
        }
    }

    @Override
    public byte[] encrypt(WorkingKey workingKey, EncryptType encryptType, byte[] txnInfo, byte[] block) {
        // Blocks on the device and returns only the encrypted data. decrypt below has the same
        // shape.
        EncryptResponse response = execute(new EncryptCommand(workingKey, encryptType, txnInfo, block));
        return response.getEncryptedData();
    }

    @Override
    public byte[] decrypt(WorkingKey workingKey, EncryptType encryptType, byte[] txnInfo, byte[] block) {
        DecryptResponse response = execute(new DecryptCommand(workingKey, encryptType, txnInfo, block));
        return response.getDecryptedData();
    }

    @Override
    public byte[] calcMac(MacAlgorithm macAlgorithm, WorkingKey workingKey, byte[] block) {
        // Uses the key form without a PIN management type. The overload below passes one through.
        MacResponse response = execute(new CalcMacCommand(macAlgorithm, workingKey, block));
        return response.getMac();
    }

    @Override
    public byte[] calcMac(MacAlgorithm macAlgorithm, PinManageType pinManageType, WorkingKey wk, byte[] block) {
        MacResponse response = execute(new CalcMacCommand(macAlgorithm, pinManageType, wk, block));
        return response.getMac();
    }

    @Override
    public byte[] loadWorkingKey(WorkingKeyType workingKeyType, int mainKeyIndex, int keyIndex, byte[] wkInEncrypted) {
        WorkingKeyResponse response = execute(new LoadWorkingKeyCommand(workingKeyType,
                mainKeyIndex, keyIndex, wkInEncrypted));
        // Only answer "00" is accepted. Any other answer throws DeviceRTException with code -103
        // and the answer in the message.
        String answerCode = response.getAnswerCode();
        if (!answerCode.equals("00")) {
            throw new DeviceRTException(-103, "load working key failed: AnswerCode = " + answerCode);
        }
        // The check value comes back to the caller and is logged in hex.
        byte[] wkCheck = response.getCheckValue();
        logger.debug("load wk check:" + Dump.getHexDump(wkCheck));
        return wkCheck;
    }

    @Override
    public byte[] loadWorkingKeyAndVerfy(LoadKeyType loadKeyType, WorkingKeyType workingKeyType, int mainKeyIndex, int keyIndex, byte[] wkInEncrypted, byte[] vk) {
        // Same as loadWorkingKey, but also sends the load type and the verification data vk.
        WorkingKeyResponse response = execute(new LoadWorkingKeyCommand(loadKeyType, workingKeyType,
                mainKeyIndex, keyIndex, wkInEncrypted, vk));
        String answerCode = response.getAnswerCode();
        if (!answerCode.equals("00")) {
            throw new DeviceRTException(-103, "load working key failed: AnswerCode = " + answerCode);
        }
        byte[] wkCheck = response.getCheckValue();
        logger.debug("load wk check:" + Dump.getHexDump(wkCheck));
        return wkCheck;
    }

    @Override
    public byte[] loadMainKey(KekUsingType kekUsingType, int kekIndex, byte[] masterKeyEncrypted) {
        // Main key loads use a fixed 5 s host timeout instead of the default used by execute.
        MainKeyResponse response = executeWithTimeout(new LoadMainKeyCommand(kekUsingType, kekIndex, masterKeyEncrypted), 5, TimeUnit.SECONDS);
        String answerCode = response.getAnswerCode();
        if (!"00".equals(answerCode)) {
            throw new DeviceRTException(-103, "load main key failed: AnswerCode = " + answerCode);
        }
        byte[] mkCheck = response.getCheckValue();
        logger.debug("load mk check:" + Dump.getHexDump(mkCheck));
        return mkCheck;
    }

    @Override
    public MacResult calcMacWithKsn(MacAlgorithm macAlgorithm, PinManageType pinManageType, WorkingKey wk, byte[] block) {
        MacResponse response = execute(new CalcMacCommand(macAlgorithm, pinManageType, wk, block));
        // The MAC, KSN and extra data are copied from one response into the result.
        return new MacResult(response.getMac(), response.getKsn(), response.getExtraData());
    }

    @Override
    public byte[] loadMainKey(KekUsingType kekUsingType, int kekIndex, byte[] masterKeyEncrypted, int checkMode) {
        // The checkMode is passed to the command; the answer check and return value are as in the
        // other main key loads.
        MainKeyResponse response = executeWithTimeout(new LoadMainKeyCommand(kekUsingType, kekIndex, masterKeyEncrypted, checkMode), 5, TimeUnit.SECONDS);
        String answerCode = response.getAnswerCode();
        if (!"00".equals(answerCode)) {
            throw new DeviceRTException(-103, "load main key failed: AnswerCode = " + answerCode);
        }
        byte[] mkCheck = response.getCheckValue();
        logger.debug("load mk check:" + Dump.getHexDump(mkCheck));
        return mkCheck;
    }

    @Override
    public byte[] loadMainKeyAndVerfy(KekUsingType kekUsingType, int kekIndex, byte[] masterKeyEncrypted, int checkMode, byte[] vk) {
        // Adds the verification data vk to the checkMode load, with the same 5 s wait and "00"
        // rule.
        MainKeyResponse response = executeWithTimeout(new LoadMainKeyCommand(kekUsingType, kekIndex, masterKeyEncrypted, checkMode, vk), 5, TimeUnit.SECONDS);
        String answerCode = response.getAnswerCode();
        if (!"00".equals(answerCode)) {
            throw new DeviceRTException(-103, "load main key failed: AnswerCode = " + answerCode);
        }
        byte[] mkCheck = response.getCheckValue();
        logger.debug("load mk check:" + Dump.getHexDump(mkCheck));
        return mkCheck;
    }

    @Override
    public MacResult calcMacByRandom(MacAlgorithm macAlgorithm, PinManageType pinManageType, WorkingKey wk, byte[] block, int random) {
        // The int random is converted to BCD by ISOUtils and sent with the block in the MAC
        // command.
        byte[] randomData = ISOUtils.intToBCD(random, 4, true);
        MacResponse response = execute(new CalcMacCommand(macAlgorithm, pinManageType, wk, block, randomData));
        return new MacResult(response.getMac(), response.getKsn(), response.getExtraData());
    }
}
