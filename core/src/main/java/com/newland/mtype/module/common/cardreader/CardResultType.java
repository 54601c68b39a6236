/*
 * Outcomes a card read can report: a magnetic swipe that succeeded or failed, or a contactless A,
 * B or M1 card.
 */
package com.newland.mtype.module.common.cardreader;

public enum CardResultType {
    SWIPE_CARD_SUCCESS("磁卡刷卡成功"),SWIPE_CARD_FAILED("磁卡刷卡完成，但是刷卡失败"), NCCARD_ACARD("非接卡为A卡"),NCCARD_BCARD("非接卡为B卡"),NCCARD_M1CARD("非接卡为M1卡");
    private String description;
    private CardResultType(String description){
        this.description = description;
    }
    /**
     * Returns the Chinese description rather than the constant name.
     */
    @Override
    public String toString(){
        return this.description;
    }
}
