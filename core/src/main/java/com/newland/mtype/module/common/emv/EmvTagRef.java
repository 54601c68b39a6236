/*
 * Immutable descriptor pairing a tag number with the bound field's name and Java type, for example
 * 0x5A, "cardNo" and String as in EmvCardInfo.
 */
package com.newland.mtype.module.common.emv;

/**
 * An EMV tag the SDK knows: its number, the name of the field bound to it and that field's type.
 */
public class EmvTagRef {
	private final int tag;
	private final String name;
	private final Class<?> valueType;

	public EmvTagRef(int tag, String name, Class<?> valueType) {
		this.tag = tag;
		this.name = name;
		this.valueType = valueType;
	}

	public int getTag() {
		return tag;
	}

	public String getName() {
		return name;
	}

	public Class<?> getValueType() {
		return valueType;
	}
}
