/*
 * Two-valued outcome of storing a record on the device.
 */
package com.newland.mtype.module.common.storage;

/**
 * The outcome of storing a record on the device.
 */
public enum StorageResult {
	SUCCESS, FAILED
}
