/*
 * Finds tag bindings by reflection: getRelativeTags walks from the class up through its
 * superclasses, stopping before Object, and collects the tag of every field annotated with
 * EmvTagDefined.
 */
package com.newland.mtype.module.common.emv;

import java.lang.reflect.Field;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base of the classes whose fields are bound to EMV tags with {@link EmvTagDefined}; the EMV
 * packager packs them to BER-TLV and back.
 */
public abstract class AbstractEmvPackage {

	/** The tags this package's fields are bound to. */
	public Set<Integer> getRelativeTags() {
		return getRelativeTags(getClass());
	}

	/** A new set of the tags the fields of the class and its superclasses are bound to. */
	public static Set<Integer> getRelativeTags(Class<?> cls) {
		// A LinkedHashSet keeps the tags in the order found, subclass before superclass, and drops
		// a duplicate when two fields share a tag.
		Set<Integer> tags = new LinkedHashSet<Integer>();
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				EmvTagDefined def = f.getAnnotation(EmvTagDefined.class);
				if (def != null) {
					tags.add(def.tag());
				}
			}
		}
		return tags;
	}
}
