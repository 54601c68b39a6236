/*
 * Card kind argument of powerOn and field of QPCardResult.
 */
package com.newland.mtype.module.common.qpcard;

/**
 * Kind of contactless card: Mifare One, or a CPU card of type A or B.
 */
public enum QPCardType {
	M1, CPU_A, CPU_B
}
