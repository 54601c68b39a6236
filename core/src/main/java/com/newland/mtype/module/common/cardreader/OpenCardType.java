/*
 * Card kinds passed as an array to the openCardReader overloads that take a CardRule.
 */
package com.newland.mtype.module.common.cardreader;

public enum OpenCardType {
    SWIPER,ICCARD,NCCARD,ACARD,BCARD,M1CARD;
}
