/*
 * NORMAL is the only search rule defined here.
 */
package com.newland.mtype.module.common.cardreader;

/** How the K21 reader searches the opened readers for a card. */
public enum SearchCardRule {
    NORMAL
}
