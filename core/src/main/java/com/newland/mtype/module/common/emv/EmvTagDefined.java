/*
 * Runtime retention is required because AbstractEmvPackage reads this annotation by reflection;
 * without it every tag set would be empty.
 */
package com.newland.mtype.module.common.emv;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a field of an {@link AbstractEmvPackage} to the EMV tag whose value it holds.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface EmvTagDefined {
	int tag();
}
