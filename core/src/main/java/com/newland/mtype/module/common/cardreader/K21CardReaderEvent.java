/*
 * Reports the end of a K21 card read through one of four constructors: no arguments for a user
 * cancel, a throwable for a failure, and a result or an ATR for a success.
 */
package com.newland.mtype.module.common.cardreader;

import com.newland.mtype.event.AbstractProcessDeviceEvent;

/**
 * Outcome of a K21 card read: the read result, or, when an IC card was powered on, its answer to
 * reset (ATR).
 */
public class K21CardReaderEvent extends AbstractProcessDeviceEvent {

    private static final String EVENT_NAME = "EVENT_K21_CARDREADER_FINISH";

    private OpenCardReaderResult result;
    private byte[] atr;

    /** User cancel. */
    public K21CardReaderEvent() {
        super(EVENT_NAME, ProcessState.USER_CANCELED, null);
    }

    public K21CardReaderEvent(Throwable e) {
        super(EVENT_NAME, ProcessState.FAILED, e);
    }

    public K21CardReaderEvent(OpenCardReaderResult result) {
        super(EVENT_NAME, ProcessState.SUCCESS, null);
        this.result = result;
    }

    /**
     * A success event built from an ATR has a null result, and one built from a result has a null
     * ATR, so a listener must check both getters.
     */
    public K21CardReaderEvent(byte[] atr) {
        super(EVENT_NAME, ProcessState.SUCCESS, null);
        this.atr = atr;
    }

    public OpenCardReaderResult getResult() {
        return result;
    }

    public byte[] getAtr() {
        return atr;
    }
}
