/*
 * Each constructor fixes a process state together with the fields that state uses. Cancel and
 * failure carry nothing, and a notification carries only its step. Success carries what ended the
 * entry, the PIN length, the encrypted PIN and the KSN. Fields a state does not set stay null or
 * zero, so the getters must be read according to the state. The two three-argument success
 * constructors differ only in argument order, and both assume PIN_ENTER.
 */
package com.newland.mtype.module.common.pin;

import com.newland.mtype.event.AbstractProcessDeviceEvent;

/**
 * Outcome of a PIN entry, or a key notification (ENTER, BACKSPACE) while it runs. A notification
 * is in state PROCESSING and carries only its step.
 */
public class PinInputEvent extends AbstractProcessDeviceEvent {

    /**
     * Used by every state, notifications included, so listeners must check the process state
     * rather than the name.
     */
    private static final String EVENT_NAME = "EVENT_PININPUT_FINISH";

    /** Key step reported while entry runs. */
    public enum NotifyStep {
        ENTER, BACKSPACE
    }

    /** What ended the entry: a PIN, a card swipe or an IC card insertion. */
    public enum PinState {
        PIN_ENTER, SWIPCARD, ICCARD
    }

    private NotifyStep notifyStep;
    private PinState pinState;
    private int inputLen;
    private byte[] encrypPin;
    private byte[] ksn;
    private byte[] randomNum;
    private byte[] mac;
    private byte[] macRandom;

    /** User cancel. */
    public PinInputEvent() {
        super(EVENT_NAME, ProcessState.USER_CANCELED, null);
    }

    public PinInputEvent(Throwable e) {
        super(EVENT_NAME, ProcessState.FAILED, e);
    }

    public PinInputEvent(NotifyStep notifyStep) {
        super(EVENT_NAME, ProcessState.PROCESSING, null);
        this.notifyStep = notifyStep;
    }

    public PinInputEvent(PinState pinState, int inputLen, byte[] encrypPin, byte[] ksn) {
        super(EVENT_NAME, ProcessState.SUCCESS, null);
        this.pinState = pinState;
        this.inputLen = inputLen;
        this.encrypPin = encrypPin;
        this.ksn = ksn;
    }

    /**
     * Gives the same result as the next constructor; only the order of inputLen and encrypPin
     * differs.
     */
    public PinInputEvent(int inputLen, byte[] encrypPin, byte[] ksn) {
        this(PinState.PIN_ENTER, inputLen, encrypPin, ksn);
    }

    public PinInputEvent(byte[] encrypPin, int inputLen, byte[] ksn) {
        this(PinState.PIN_ENTER, inputLen, encrypPin, ksn);
    }

    /** PIN entry that also returns the device random and a MAC over it. */
    public PinInputEvent(byte[] encrypPin, int inputLen, byte[] randomNum, byte[] macRandom, byte[] mac) {
        // Delegating with a null ksn leaves the KSN empty, and the three extra arrays are added
        // afterwards.
        this(PinState.PIN_ENTER, inputLen, encrypPin, null);
        this.randomNum = randomNum;
        this.macRandom = macRandom;
        this.mac = mac;
    }

    public NotifyStep getNotifyStep() {
        return notifyStep;
    }

    public PinState getPinState() {
        return pinState;
    }

    public int getInputLen() {
        return inputLen;
    }

    public byte[] getEncrypPin() {
        return encrypPin;
    }

    public byte[] getKsn() {
        return ksn;
    }

    public byte[] getRandomNum() {
        return randomNum;
    }

    public byte[] getMacRandom() {
        return macRandom;
    }

    public byte[] getMac() {
        return mac;
    }
}
