/*
 * Carries what the blocking openCardReader returns: the readers opened, the card result type and
 * an snr byte array. It has no setters, but the arrays are held by reference.
 */
package com.newland.mtype.module.common.cardreader;

import com.newland.mtype.ModuleType;

public class CardReaderResult {

    private ModuleType[] openedCardReaders;
    private CardResultType cardResultType;
    private byte[] snr;

    public CardReaderResult(ModuleType[] openedCardReaders, CardResultType cardResultType, byte[] snr){
        this.openedCardReaders = openedCardReaders;
        this.cardResultType = cardResultType;
        this.snr = snr;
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
