/*
 * Only two outcomes exist; there is no partial or retry code.
 */
package com.newland.mtype;

/**
 * The device's answer to one update step.
 */
public enum UpdateAppRespCode {
	SUCCESS, FAILED
}
