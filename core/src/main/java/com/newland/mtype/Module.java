/*
 * Common contract of device modules: each is either standard, identified by ModuleType, or an
 * extension.
 */
package com.newland.mtype;

/**
 * A function of a device, such as its keyboard or card reader.
 */
public interface Module {
	boolean isStandardModule();

	ModuleType getStandardModuleType();

	/** The name of an extension module; null for a standard one. */
	String getExModuleType();
}
