/*
 * Chosen by the caller of the openCardReader overloads that take a CardRule.
 */
package com.newland.mtype.module.common.cardreader;

public enum CardRule {

    /**
     * 允许小于规定长度的卡片接入
     */
    ALLOW_LOWER,


    /**
     * 不允许小于规定长度的卡片接入
     */
    UN_ALLOW_LOWER,
    ;
}
