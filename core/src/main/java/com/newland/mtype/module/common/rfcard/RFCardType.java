/*
 * Contactless card kinds, a set separate from QPCardType.
 */
package com.newland.mtype.module.common.rfcard;

/**
 * Contactless card kinds: ISO 14443 type A and type B CPU cards, Mifare One.
 */
public enum RFCardType {
	A_CARD, B_CARD, M1_CARD
}
