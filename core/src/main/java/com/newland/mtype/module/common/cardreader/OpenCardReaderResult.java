/*
 * Adds nothing to CardReaderResult; it only gives the K21 reader's result its own type and passes
 * all three values to the superclass.
 */
package com.newland.mtype.module.common.cardreader;

import com.newland.mtype.ModuleType;

/** Result of a K21 card read: the readers where a card was found, its kind and snr. */
public class OpenCardReaderResult extends CardReaderResult {

    public OpenCardReaderResult(ModuleType[] openedCardReaders, CardResultType cardResultType, byte[] snr) {
        super(openedCardReaders, cardResultType, snr);
    }
}
