/*
 * Event passed to the listener of CardReader's non-blocking openCardReader calls. Every instance
 * is named EVENT_OPEN_CARDREADER_FINISH. The constructor picks the process state: no arguments
 * means user-canceled, a Throwable means failed, and reader arrays or a CardReaderResult mean
 * success.
 */
package com.newland.mtype.module.common.cardreader;

import com.newland.mtype.ModuleType;
import com.newland.mtype.event.AbstractProcessDeviceEvent;

public class OpenCardReaderEvent extends AbstractProcessDeviceEvent {

    private ModuleType[] openedCardReaders;
    private CardResultType cardResultType;
    private byte[] snr;

    public OpenCardReaderEvent() {
        super("EVENT_OPEN_CARDREADER_FINISH",
                ProcessState.USER_CANCELED, null);

    }

    /**
     * Keeps e as the failure cause, and the three fields stay null.
     */
    public OpenCardReaderEvent(Throwable e) {
        super("EVENT_OPEN_CARDREADER_FINISH",
                ProcessState.FAILED, e);
    }

    /**
     * Success without card data, so cardResultType and snr stay null.
     */
    public OpenCardReaderEvent(ModuleType[] openedCardReaders) {
        super("EVENT_OPEN_CARDREADER_FINISH",
                ProcessState.SUCCESS, null);
        this.openedCardReaders = openedCardReaders;
    }

    public OpenCardReaderEvent(ModuleType[] openedCardReaders,
            CardResultType cardResultType, byte[] snr) {
        super("EVENT_OPEN_CARDREADER_FINISH",
                ProcessState.SUCCESS, null);
        this.openedCardReaders = openedCardReaders;
        this.cardResultType = cardResultType;
        this.snr = snr;
    }

    /** Success taking the three fields from a read result. */
    public OpenCardReaderEvent(CardReaderResult result) {
        // Throws NullPointerException for a null result, because its getters run before anything
        // else.
        this(result.getOpenedCardReaders(), result.getCardResultType(), result.getSnr());
    }

    public ModuleType[] getOpenedCardReaders() {
        return openedCardReaders;
    }

    public CardResultType getCardResultType() {
        return cardResultType;
    }

    public byte[] getSnr() {
        return snr;
    }

}
