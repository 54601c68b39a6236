/*
 * Keys are loaded with loadMainKey and loadWorkingKey, and the other calls then name a key through
 * WorkingKey: either a stored index, or key bytes sent with the call. doExternalConnection sets up
 * the link to the pad with a stop bit count. PIN entry comes in two forms: one blocks and returns
 * the event, and the other reports to a listener. cancelPinInput stops a running entry.
 */
package com.newland.mtype.module.common.pin;

import com.newland.mtype.Module;
import com.newland.mtype.event.DeviceEventListener;

import java.util.concurrent.TimeUnit;

/** External PIN pad attached to the device. Blocking entry returns null when the user cancels. */
public interface ExternalPinInput extends Module {

    /**
     * Listener form: returns at once, and the finished PinInputEvent arrives through the listener.
     */
    void startExternalPinInput(WorkingKey workingKey, PinManageType pinManageType,
            AccountInputType accountNoInputMode, String accountNo, int minPinLength, byte[] pinWaitTip,
            boolean stopPinInput, long timeout, TimeUnit timeoutUnit, DeviceEventListener<PinInputEvent> listener);

    PinInputEvent startExternalPinInput(WorkingKey workingKey, PinManageType pinManageType,
            AccountInputType accountNoInputMode, String accountNo, int minPinLength, byte[] pinWaitTip,
            boolean stopPinInput, long timeout, TimeUnit timeoutUnit);

    void cancelPinInput();

    byte[] calcMac(MacAlgorithm algorithm, WorkingKey workingKey, byte[] macData);

    /** @return the check value of the loaded key */
    byte[] loadWorkingKey(WorkingKeyType wkType, int keyIndex, int emptyKeyIndex, byte[] workingKey);

    /** Sets up the link to the PIN pad. */
    void doExternalConnection(PinManageType pinManageType, WorkingKey workingKey, StopBitType stopBitType);

    /**
     * ivParamters is the initial vector used in CBC mode; ECB does no chaining.
     */
    byte[] encrypt(WorkingKey workingKey, EncryptType encryptType, byte[] inputData, byte[] ivParamters);

    byte[] decrypt(WorkingKey workingKey, EncryptType encryptType, byte[] inputData, byte[] ivParamters);

    /** @return the check value of the loaded key */
    byte[] loadMainKey(int keyIndex, byte[] mainKey);
}
