/*
 * Maps EMV objects to TLV bytes and back by reflection. tagFields collects the annotated instance
 * fields of a class and its superclasses, superclass fields first, and makes them accessible. pack
 * and unpack walk that list and convert each value through toBytes and fromBytes. unpackList
 * splits length-prefixed entries and unpacks each one into a new instance. getTagRefs builds a
 * static tag index once from the SUPPORTED classes.
 */
package com.newland.mtypex.iso.emv.packager;

import com.newland.mtype.module.common.emv.AID;
import com.newland.mtype.module.common.emv.AIDConfig;
import com.newland.mtype.module.common.emv.AbstractEmvPackage;
import com.newland.mtype.module.common.emv.CAPublicKey;
import com.newland.mtype.module.common.emv.EmvCardInfo;
import com.newland.mtype.module.common.emv.EmvTagDefined;
import com.newland.mtype.module.common.emv.EmvTagRef;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.emv.TerminalConfig;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Packs the {@link EmvTagDefined} fields of an {@link AbstractEmvPackage} to BER-TLV and back.
 * Values: byte[] as is, String as UTF-8, int/Integer big-endian in the fewest bytes (at least one),
 * byte/Byte one byte. Null fields are left out; when two fields share a tag, the first non-null
 * one is packed and unpacking sets both.
 */
public class EmvPackager {
	/**
	 * Scanned in this order by buildTagRefs; when two classes bind the same tag, the index keeps
	 * the field of the earlier class.
	 */
	private static final Class<?>[] SUPPORTED = {EmvTransInfo.class, EmvCardInfo.class, AIDConfig.class,
			CAPublicKey.class, TerminalConfig.class, SecondIssuanceRequest.class, AID.class};
	/**
	 * Static and built lazily; it is only read or written under the EmvPackager class lock in
	 * getTagRefs.
	 */
	private static Map<Integer, EmvTagRef> tagRefs;

	/** Every tag bound by the SDK's EMV classes, with the first field bound to it. */
	public Map<Integer, EmvTagRef> getTagRefs() {
		// The lock is on the class because the cache is static, so concurrent callers on different
		// instances still build it only once.
		synchronized (EmvPackager.class) {
			return tagRefs != null ? tagRefs : (tagRefs = buildTagRefs());
		}
	}

	private static Map<Integer, EmvTagRef> buildTagRefs() {
		Map<Integer, EmvTagRef> refs = new LinkedHashMap<Integer, EmvTagRef>();
		for (Class<?> cls : SUPPORTED) {
			for (Field f : tagFields(cls)) {
				int tag = f.getAnnotation(EmvTagDefined.class).tag();
				// The first binding wins: a tag seen again in a later field or class keeps its
				// first EmvTagRef.
				if (!refs.containsKey(tag)) {
					refs.put(tag, new EmvTagRef(tag, f.getName(), f.getType()));
				}
			}
		}
		return Collections.unmodifiableMap(refs);
	}

	public byte[] pack(AbstractEmvPackage obj) {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		// Set.add returns false for a tag already written, so when two non-null fields share a
		// tag, only the first in tagFields order is appended.
		Set<Integer> packed = new HashSet<Integer>();
		try {
			for (Field f : tagFields(obj.getClass())) {
				int tag = f.getAnnotation(EmvTagDefined.class).tag();
				Object value = f.get(obj);
				if (value != null && packed.add(tag)) {
					tlv.append(tag, toBytes(value));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("failed to pack " + obj.getClass().getName(), e);
		}
		return tlv.pack();
	}

	/** Sets the fields of target from the TLV data; tags target does not bind are skipped. */
	public <T extends AbstractEmvPackage> T unpack(byte[] data, T target) {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		tlv.unpack(data);
		try {
			for (Field f : tagFields(target.getClass())) {
				// Every field bound to a tag that is present gets set, so fields sharing a tag all
				// receive the value; a field whose tag is absent keeps its current value.
				byte[] v = tlv.getValue(f.getAnnotation(EmvTagDefined.class).tag());
				if (v != null) {
					f.set(target, fromBytes(v, f.getType()));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("failed to unpack " + target.getClass().getName(), e);
		}
		return target;
	}

	/** Decodes a list whose entries are each their TLV data preceded by its length in lenBytes bytes. */
	public <T extends AbstractEmvPackage> List<T> unpackList(byte[] data, Class<T> cls, int lenBytes) {
		List<T> list = new ArrayList<T>();
		int i = 0;
		// Loops while a whole length prefix fits. With lenBytes 2, a prefix holding 3, three
		// bytes, then a prefix holding 1 and one byte give two entries; a trailing run shorter
		// than lenBytes is ignored.
		while (i + lenBytes <= data.length) {
			int len = ISOUtils.bytesToInt(data, i, lenBytes, true);
			i += lenBytes;
			// A length that runs past the end of the data throws rather than copying a short
			// entry.
			if (i + len > data.length) {
				throw new IllegalArgumentException("entry length " + len + " exceeds the data");
			}
			byte[] entry = new byte[len];
			System.arraycopy(data, i, entry, 0, len);
			i += len;
			try {
				// Each entry fills a new instance from the no-argument constructor; a class
				// without one fails with IllegalArgumentException.
				list.add(unpack(entry, cls.getDeclaredConstructor().newInstance()));
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException("cannot create " + cls.getName(), e);
			}
		}
		return list;
	}

	private static List<Field> tagFields(Class<?> cls) {
		List<Field> fields = new ArrayList<Field>();
		// Recursing first puts inherited fields ahead of the class's own, so they come first in
		// pack order and win a shared tag.
		if (cls.getSuperclass() != null) {
			fields.addAll(tagFields(cls.getSuperclass()));
		}
		for (Field f : cls.getDeclaredFields()) {
			if (f.isAnnotationPresent(EmvTagDefined.class) && !Modifier.isStatic(f.getModifiers())) {
				f.setAccessible(true);
				fields.add(f);
			}
		}
		return fields;
	}

	private static byte[] toBytes(Object value) {
		if (value instanceof byte[]) {
			return (byte[]) value;
		} else if (value instanceof String) {
			return ((String) value).getBytes(StandardCharsets.UTF_8);
		} else if (value instanceof Byte) {
			return new byte[]{(Byte) value};
		} else if (value instanceof Integer) {
			int v = (Integer) value;
			// Uses the fewest bytes that hold v: 0x7F takes 1, 0x1234 takes 2, 0x012345 takes 3,
			// and any negative value has its top byte set and takes 4.
			int len = (v & 0xFFFFFF00) == 0 ? 1 : (v & 0xFFFF0000) == 0 ? 2 : (v & 0xFF000000) == 0 ? 3 : 4;
			return ISOUtils.packIntToBytes(v, len, true);
		}
		throw new IllegalArgumentException("unsupported EMV field type: " + value.getClass().getName());
	}

	private static Object fromBytes(byte[] v, Class<?> type) {
		if (type == byte[].class) {
			return v;
		} else if (type == String.class) {
			return new String(v, StandardCharsets.UTF_8);
		} else if (type == byte.class || type == Byte.class) {
			// An empty value reads as 0 rather than failing on v[0].
			return v.length == 0 ? (byte) 0 : v[0];
		} else if (type == int.class || type == Integer.class) {
			// Only the first four bytes count; a longer value has the rest ignored.
			return ISOUtils.bytesToInt(v, 0, Math.min(v.length, 4), true);
		}
		throw new IllegalArgumentException("unsupported EMV field type: " + type.getName());
	}
}
