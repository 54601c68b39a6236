/*
 * Keys are loaded first: a main key with loadMainKey, then working keys under a main key index
 * with loadWorkingKey. The entry, encrypt, decrypt and MAC calls then name a working key through
 * WorkingKey. Entry results arrive as a PinInputEvent, either returned by the blocking form or
 * passed to a listener. A listener may first see ENTER and BACKSPACE notifications in state
 * PROCESSING before the final event, and cancelPinInput ends a running entry.
 */
package com.newland.mtype.module.common.pin;

import com.newland.mtype.Module;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.cardreader.PeripheralMonitor;

import java.util.concurrent.TimeUnit;

/**
 * PIN pad of the device: PIN entry, encryption, MAC and key loading. Blocking entry returns null
 * when the user cancels.
 */
public interface PinInput extends Module {

    /**
     * Blocking form: returns the finished event itself, and takes no key sound, monitors or
     * listener.
     */
    PinInputEvent startStandardPinInput(WorkingKey workingKey, PinManageType pinManageType,
            AccountInputType accountInputType, String accountNumber, int pinTryValidTimes,
            byte[] supportLengths, PinConfirmType pinConfirmType, String applicationMessage,
            long timeout, TimeUnit timeUnit);

    /** Entry with key notifications; the monitors let a swipe or an inserted card end it. */
    void startStandardPinInput(WorkingKey workingKey, PinManageType pinManageType,
            AccountInputType accountInputType, String accountNumber, int pinTryValidTimes,
            byte[] supportLengths, PinConfirmType pinConfirmType, String applicationMessage,
            long timeout, TimeUnit timeUnit, KeySoundParams keySoundParams, PeripheralMonitor[] scanners,
            DeviceEventListener<PinInputEvent> listener);

    /**
     * Takes the same arguments as the listener form of startStandardPinInput, with monitors in
     * place of scanners.
     */
    void startChinaumsPinInput(WorkingKey workingKey, PinManageType pinManageType,
            AccountInputType accountInputType, String accountNumber, int pinTryValidTimes,
            byte[] supportLengths, PinConfirmType pinConfirmType, String applicationMessage,
            long timeout, TimeUnit timeUnit, KeySoundParams keySoundParams, PeripheralMonitor[] monitors,
            DeviceEventListener<PinInputEvent> listener);

    /** PIN entry of at most maxLength digits, result with random and MAC. */
    void startPinInput(int maxLength, long timeout, TimeUnit timeUnit, DeviceEventListener<PinInputEvent> listener);

    /** As above; needPassword false lets the cardholder skip the PIN. */
    void startPinInput(int maxLength, long timeout, TimeUnit timeUnit, DeviceEventListener<PinInputEvent> listener,
            boolean needPassword);

    /**
     * Takes the same arguments as the first startPinInput.
     */
    void startPinInputWithNonBlock(int maxLength, long timeout, TimeUnit timeUnit,
            DeviceEventListener<PinInputEvent> listener);

    void cancelPinInput();

    byte[] encrypt(WorkingKey workingKey, EncryptType encryptType, byte[] txnInfo, byte[] block);

    byte[] decrypt(WorkingKey workingKey, EncryptType encryptType, byte[] txnInfo, byte[] block);

    byte[] calcMac(MacAlgorithm macAlgorithm, WorkingKey workingKey, byte[] block);

    /**
     * Unlike the three-argument calcMac, this names the key scheme. Under DUKPT the matching KSN
     * matters, and calcMacWithKsn returns it in a MacResult.
     */
    byte[] calcMac(MacAlgorithm macAlgorithm, PinManageType pinManageType, WorkingKey wk, byte[] block);

    MacResult calcMacWithKsn(MacAlgorithm macAlgorithm, PinManageType pinManageType, WorkingKey wk, byte[] block);

    /** MAC with a random number that goes into the calculation. */
    MacResult calcMacByRandom(MacAlgorithm macAlgorithm, PinManageType pinManageType, WorkingKey wk, byte[] block,
            int random);

    /** @return the check value of the loaded key */
    byte[] loadWorkingKey(WorkingKeyType workingKeyType, int mainKeyIndex, int keyIndex, byte[] wkInEncrypted);

    /** Loads a working key and has the device verify it against the check value vk. */
    byte[] loadWorkingKeyAndVerfy(LoadKeyType loadKeyType, WorkingKeyType workingKeyType, int mainKeyIndex,
            int keyIndex, byte[] wkInEncrypted, byte[] vk);

    /** @return the check value of the loaded key */
    byte[] loadMainKey(KekUsingType kekUsingType, int kekIndex, byte[] masterKeyEncrypted);

    /**
     * Same as the three-argument form, plus a checkMode number passed on to the device.
     */
    byte[] loadMainKey(KekUsingType kekUsingType, int kekIndex, byte[] masterKeyEncrypted, int checkMode);

    /**
     * Like loadMainKey with checkMode, but also hands the expected check value vk to the device.
     */
    byte[] loadMainKeyAndVerfy(KekUsingType kekUsingType, int kekIndex, byte[] masterKeyEncrypted, int checkMode,
            byte[] vk);
}
