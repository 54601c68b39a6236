/*
 * Immutable pairing of a key index with a tag set; the set is held by reference, so changing it
 * afterwards changes the configuration.
 */
package com.newland.mtype.module.common.emv;

import java.util.Set;

/**
 * Which data key encrypts which EMV tags of a qPBOC result.
 */
public class PBOCEncryConfig {
	private final int keyIndex;
	private final Set<Integer> encryptTags;

	public PBOCEncryConfig(int keyIndex, Set<Integer> encryptTags) {
		this.keyIndex = keyIndex;
		this.encryptTags = encryptTags;
	}

	public int getKeyIndex() {
		return keyIndex;
	}

	public Set<Integer> getEncryptTags() {
		return encryptTags;
	}
}
